package com.gardatia.jeibookmarksync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gardatia.jeibookmarksync.client.BookmarkFileWatcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which local file the client watches, and the forms it writes the server's bookmarks in. */
class BookmarkFileRulesTest {
    @TempDir
    Path dir;

    @BeforeEach
    void gameDirectory() {
        Minecraft.getInstance().gameDirectory = dir.toFile();
    }

    @AfterEach
    void stopWatching() {
        BookmarkFileWatcher.stopWatching();
    }

    Path write(String file, String content, long modified) throws IOException {
        Path path = dir.resolve("config/jei").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
        assertTrue(path.toFile().setLastModified(modified));
        return path;
    }

    @Test
    void withoutAMatchingServerFolderTheNewestFileIsWatched() throws IOException {
        Minecraft.getInstance().currentServer = new ServerData("play.example.net:25565");
        write("world/server/other_host/bookmarks.json", "[]", 1_000_000);
        write("bookmarks.json", "[]", 2_000_000);
        Path newest = write("worldSettings/abc/bookmarks.json", "[]", 3_000_000);
        write("bookmarks.ini", "", 1_500_000);
        BookmarkFileWatcher.startWatching();
        assertEquals(newest.toString(), BookmarkFileWatcher.getWatchedFilePath());
    }

    @Test
    void jsonIsWrittenAsItIsAndTheLegacyIniLineByLine() throws IOException {
        Path json = write("bookmarks.json", "[]", 1_000_000);
        BookmarkFileWatcher.startWatching();
        String objects = "[{\"value\":\"minecraft:stone\"},{\"value\":{\"id\":\"minecraft:dirt\"}}]";
        BookmarkFileWatcher.writeBookmarksToFile(Set.of(objects));
        assertEquals(objects, Files.readString(json));
        assertEquals(2, BookmarkFileWatcher.getCurrentBookmarkCount());
        BookmarkFileWatcher.writeBookmarksToFile(Set.of("minecraft:stone", "minecraft:dirt"));
        assertEquals("[]", Files.readString(json));
        BookmarkFileWatcher.stopWatching();

        Files.delete(json);
        Path ini = write("bookmarks.ini", "", 1_000_000);
        BookmarkFileWatcher.startWatching();
        BookmarkFileWatcher.writeBookmarksToFile(Set.of("minecraft:stone"));
        assertEquals(List.of("# JEI Bookmark file - synced from server", "# Do not edit while the game is running", "",
                "minecraft:stone"), Files.readAllLines(ini));
    }
}
