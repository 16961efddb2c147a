// Stand-in for JEI's bookmark overlay internals (not the real JEI): the bookmarkList and bookmarkConfig fields and the
// 7-parameter loadBookmarks that ClientBookmarkHandler.reloadJEIBookmarks reaches by reflection.
package mezz.jei.gui.bookmarks;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.runtime.IBookmarkOverlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookmarkOverlay implements IBookmarkOverlay {
    private static final Logger LOGGER = LoggerFactory.getLogger("JEI");

    private final BookmarkList bookmarkList;

    public BookmarkOverlay(Path bookmarkFile) {
        bookmarkList = new BookmarkList(new BookmarkConfig(bookmarkFile));
    }

    public static class BookmarkList {
        private final BookmarkConfig bookmarkConfig;
        private final Object recipeManager = new Object();
        private final Object focusFactory = new Object();
        private final Object guiHelper = new Object();
        private final Object ingredientManager = new Object();
        private final Object registryAccess = new Object();
        private final Object codecHelper = new Object();
        private final List<JsonElement> bookmarks = new ArrayList<>();

        BookmarkList(BookmarkConfig bookmarkConfig) {
            this.bookmarkConfig = bookmarkConfig;
        }
    }

    public static class BookmarkConfig {
        private final Path bookmarkFile;

        BookmarkConfig(Path bookmarkFile) {
            this.bookmarkFile = bookmarkFile;
        }

        public void loadBookmarks(Object recipeManager, Object focusFactory, Object guiHelper, Object ingredientManager,
                                  Object registryAccess, BookmarkList bookmarkList, Object codecHelper) throws IOException {
            bookmarkList.bookmarks.clear();
            if (Files.exists(bookmarkFile)) {
                // Entries are kept as raw JSON, with no decoding; JEI decodes each into a bookmark
                // through its codecs.
                JsonParser.parseString(Files.readString(bookmarkFile)).getAsJsonArray().forEach(bookmarkList.bookmarks::add);
            }
            LOGGER.info("Loaded {} bookmarks from {}", bookmarkList.bookmarks.size(), bookmarkFile);
        }
    }
}
