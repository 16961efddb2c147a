/*
 * Keeps the client's copy of synced bookmark strings and connects server updates, a local bookmark
 * file and the JEI runtime. A server list arrives through applyServerBookmarks, which stores it
 * and writes it through BookmarkFileWatcher. About a second later, on the client thread, it asks
 * JEI by reflection to reload its bookmarks. Local add and remove callbacks are checked against
 * lastKnownBookmarks and sent as BookmarkUpdatePacket messages, but only after a server list has
 * been applied; clearRuntime closes that gate again. All state is static, so every caller shares
 * one copy per client, and ItemStacks convert to and from an "id#count@components" string form.
 */
package com.gardatia.jeibookmarksync.client;

import com.gardatia.jeibookmarksync.JEIBookmarkSync;
import com.gardatia.jeibookmarksync.network.packets.BookmarkUpdatePacket;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mezz.jei.api.runtime.IBookmarkOverlay;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side handler for applying and managing bookmarks.
 */
public class ClientBookmarkHandler {
    
    /**
     * Null until setJeiRuntime runs and again after clearRuntime; reloadJEIBookmarks and the parse
     * loop in applyServerBookmarks skip their JEI work while it is null.
     */
    private static IJeiRuntime jeiRuntime;
    /**
     * Replaced with a new set on every server update rather than changed in place, so a reference
     * taken earlier from getServerBookmarks keeps the old contents.
     */
    private static Set<String> serverBookmarks = new HashSet<>();
    /**
     * Baseline for the add and remove callbacks: a string is sent only when its membership here
     * changes, so repeating the same add or remove sends one packet.
     */
    private static Set<String> lastKnownBookmarks = new HashSet<>();
    /**
     * Gate for onBookmarkAdded and onBookmarkRemoved; applyServerBookmarks sets it on both its
     * empty and non-empty paths, and clearRuntime clears it.
     */
    private static boolean initialSyncComplete = false;
    
    /**
     * Set the JEI runtime for bookmark operations.
     */
    public static void setJeiRuntime(IJeiRuntime runtime) {
        jeiRuntime = runtime;
        JEIBookmarkSync.LOGGER.info("JEI Runtime connected");
    }
    
    /**
     * Clear the JEI runtime (on disconnect).
     */
    public static void clearRuntime() {
        jeiRuntime = null;
        // Closing the gate here means local bookmark edits made after disconnect are not sent
        // until the next server list is applied.
        initialSyncComplete = false;
    }
    
    /**
     * Apply bookmarks received from the server.
     */
    public static void applyServerBookmarks(List<String> bookmarks) {
        // Stored before the empty check, so even an empty server list replaces the cached server
        // set.
        serverBookmarks = new HashSet<>(bookmarks);
        
        int actualCount = countActualBookmarks(bookmarks);
        JEIBookmarkSync.LOGGER.info("Received {} bookmarks from server", actualCount);
        
        // An empty list leaves the bookmark file and lastKnownBookmarks as they were but still
        // opens the gate, so later local edits go to the server one add or remove at a time.
        if (bookmarks.isEmpty()) {
            JEIBookmarkSync.LOGGER.info("Server has no bookmarks - keeping local bookmarks intact");
            if (Minecraft.getInstance().player != null) {
                // Passing true shows the message on the action bar rather than in chat; the same
                // holds for the success message below.
                Minecraft.getInstance().player.displayClientMessage(
                    Component.literal("§e[JEI Sync] §7Server has no bookmarks. Use /jeisync push to upload yours!"),
                    true
                );
            }
            initialSyncComplete = true;
            return;
        }
        
        // The file is written here, before the reload is scheduled, so the delayed reload always
        // runs after the new contents are written.
        BookmarkFileWatcher.writeBookmarksToFile(serverBookmarks);
        
        // The one-second wait runs on its own named thread so the caller is not blocked, and
        // Minecraft.execute hands the reload back to the client's main thread; an interrupt only
        // cuts the wait short.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {}
            
            Minecraft.getInstance().execute(() -> {
                reloadJEIBookmarks();
            });
        }, "JEI-Bookmark-Reload-Delay").start();
        
        if (jeiRuntime != null) {
            // This loop only parses and logs each string; the parsed stacks are not kept, and one
            // failure is logged without stopping the rest.
            for (String bookmarkStr : bookmarks) {
                try {
                    ItemStack stack = parseItemStack(bookmarkStr);
                    if (!stack.isEmpty()) {
                        JEIBookmarkSync.LOGGER.debug("Parsed bookmark: {}", bookmarkStr);
                    }
                } catch (Exception e) {
                    JEIBookmarkSync.LOGGER.warn("Failed to parse bookmark: {}", bookmarkStr, e);
                }
            }
        }
        
        // The new baseline equals the server's list, so later callbacks send only changes made
        // after this sync.
        lastKnownBookmarks = new HashSet<>(bookmarks);
        initialSyncComplete = true;
        
        if (Minecraft.getInstance().player != null) {
            Minecraft.getInstance().player.displayClientMessage(
                Component.literal("§a[JEI Sync] §7Loaded " + actualCount + " bookmarks from server"),
                true
            );
        }
    }
    
    /**
     * Count actual bookmarks - some may be bundled as JSON array strings.
     */
    private static int countActualBookmarks(List<String> bookmarks) {
        if (bookmarks.isEmpty()) {
            return 0;
        }
        
        // A single element starting with "[" is treated as a bundled array and counted by
        // occurrences of the quoted key "bookmarkType"; one string holding three such keys gives
        // 3, and one holding none falls back to the list size, 1.
        if (bookmarks.size() == 1) {
            String content = bookmarks.get(0);
            if (content.trim().startsWith("[")) {
                int count = 0;
                String searchTerm = "\"bookmarkType\"";
                int index = 0;
                while ((index = content.indexOf(searchTerm, index)) != -1) {
                    count++;
                    // Moving past the match keeps indexOf from finding the same occurrence again.
                    index += searchTerm.length();
                }
                if (count > 0) {
                    return count;
                }
            }
        }
        
        return bookmarks.size();
    }
    
    /**
     * Attempt to reload JEI bookmarks by directly calling loadBookmarks via reflection.
     */
    public static void reloadJEIBookmarks() {
        JEIBookmarkSync.LOGGER.info("Attempting to reload JEI bookmarks...");
        
        if (jeiRuntime == null) {
            JEIBookmarkSync.LOGGER.info("JEI runtime not available, bookmarks will load on rejoin");
            return;
        }
        
        try {
            IBookmarkOverlay bookmarkOverlay = jeiRuntime.getBookmarkOverlay();
            if (bookmarkOverlay == null) {
                JEIBookmarkSync.LOGGER.warn("BookmarkOverlay not available");
                return;
            }
            
            JEIBookmarkSync.LOGGER.info("Got BookmarkOverlay: {}", bookmarkOverlay.getClass().getName());
            
            // Follows a chain of fields, read by name through getFieldValue, from the overlay to
            // its bookmark list and then to the bookmark config; any missing link ends the attempt
            // with a warning.
            Object bookmarkList = getFieldValue(bookmarkOverlay, "bookmarkList");
            if (bookmarkList == null) {
                JEIBookmarkSync.LOGGER.warn("bookmarkList field not found");
                return;
            }
            
            JEIBookmarkSync.LOGGER.info("Got BookmarkList: {}", bookmarkList.getClass().getName());
            
            Object bookmarkConfig = getFieldValue(bookmarkList, "bookmarkConfig");
            if (bookmarkConfig == null) {
                JEIBookmarkSync.LOGGER.warn("bookmarkConfig field not found");
                return;
            }
            
            JEIBookmarkSync.LOGGER.info("Got bookmarkConfig: {}", bookmarkConfig.getClass().getName());
            
            // These six values, plus the bookmark list itself, become the seven arguments to
            // loadBookmarks.
            Object recipeManager = getFieldValue(bookmarkList, "recipeManager");
            Object focusFactory = getFieldValue(bookmarkList, "focusFactory");
            Object guiHelper = getFieldValue(bookmarkList, "guiHelper");
            Object ingredientManager = getFieldValue(bookmarkList, "ingredientManager");
            Object registryAccess = getFieldValue(bookmarkList, "registryAccess");
            Object codecHelper = getFieldValue(bookmarkList, "codecHelper");
            
            JEIBookmarkSync.LOGGER.info("Fields - recipeManager: {}, focusFactory: {}, guiHelper: {}, ingredientManager: {}, registryAccess: {}, codecHelper: {}",
                recipeManager != null, focusFactory != null, guiHelper != null, ingredientManager != null, registryAccess != null, codecHelper != null);
            
            if (recipeManager == null || focusFactory == null || guiHelper == null || 
                ingredientManager == null || registryAccess == null || codecHelper == null) {
                JEIBookmarkSync.LOGGER.warn("Could not get all required fields from BookmarkList");
                return;
            }
            
            JEIBookmarkSync.LOGGER.info("Looking for loadBookmarks method...");
            // getMethods lists public methods, inherited ones included; only an overload with
            // exactly seven parameters is invoked, with the bookmark list in sixth position.
            for (Method method : bookmarkConfig.getClass().getMethods()) {
                if (method.getName().equals("loadBookmarks")) {
                    JEIBookmarkSync.LOGGER.info("Found loadBookmarks with {} params", method.getParameterCount());
                    if (method.getParameterCount() == 7) {
                        method.setAccessible(true);
                        method.invoke(bookmarkConfig, recipeManager, focusFactory, guiHelper, 
                                     ingredientManager, registryAccess, bookmarkList, codecHelper);
                        JEIBookmarkSync.LOGGER.info("Successfully reloaded JEI bookmarks via loadBookmarks!");
                        return;
                    }
                }
            }
            
            // The second pass uses getDeclaredMethods, which also reaches non-public methods
            // declared on the config's own class; each is made accessible before its parameter
            // count is checked.
            for (Method method : bookmarkConfig.getClass().getDeclaredMethods()) {
                if (method.getName().equals("loadBookmarks")) {
                    JEIBookmarkSync.LOGGER.info("Found declared loadBookmarks with {} params", method.getParameterCount());
                    method.setAccessible(true);
                    if (method.getParameterCount() == 7) {
                        method.invoke(bookmarkConfig, recipeManager, focusFactory, guiHelper,
                                     ingredientManager, registryAccess, bookmarkList, codecHelper);
                        JEIBookmarkSync.LOGGER.info("Successfully reloaded JEI bookmarks!");
                        return;
                    }
                }
            }
            
            JEIBookmarkSync.LOGGER.warn("loadBookmarks method not found on bookmarkConfig");
            
        } catch (Exception e) {
            // Any reflection failure, including an exception thrown inside loadBookmarks, is
            // logged here and falls through to the closing message.
            JEIBookmarkSync.LOGGER.error("Failed to reload JEI bookmarks via reflection", e);
        }
        
        // Reached on every path except a successful invoke, which returns early.
        JEIBookmarkSync.LOGGER.info("Could not reload JEI bookmarks - rejoin server to see changes");
    }
    
    /**
     * Looks for a declared field of that name on the object's class, then on each superclass in
     * turn, so inherited fields are found. It returns null when no class has the field, when
     * access is refused, or when the field holds null, and callers cannot tell these cases apart.
     */
    private static Object getFieldValue(Object obj, String fieldName) {
        Class<?> currentClass = obj.getClass();
        while (currentClass != null) {
            try {
                Field field = currentClass.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                currentClass = currentClass.getSuperclass();
            } catch (IllegalAccessException e) {
                JEIBookmarkSync.LOGGER.error("Cannot access field: {}", fieldName, e);
                return null;
            }
        }
        return null;
    }
    
    /**
     * Convert an ItemStack to a string representation.
     */
    public static String itemStackToString(ItemStack stack) {
        // An empty stack maps to an empty string, which parseItemStack maps back to an empty
        // stack.
        if (stack.isEmpty()) {
            return "";
        }
        
        // Builds the registry id, then "#count" only when count exceeds 1, then a bare
        // "@components" marker when the component patch is non-empty; five stone with no
        // components gives "minecraft:stone#5". The component data itself is not written, so
        // parsing cannot restore it.
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        StringBuilder sb = new StringBuilder(itemId.toString());
        
        if (stack.getCount() > 1) {
            sb.append("#").append(stack.getCount());
        }
        
        if (stack.getComponentsPatch() != null && !stack.getComponentsPatch().isEmpty()) {
            sb.append("@components");
        }
        
        return sb.toString();
    }
    
    /**
     * Parse an ItemStack from a string representation.
     */
    public static ItemStack parseItemStack(String str) {
        if (str == null || str.isEmpty()) {
            return ItemStack.EMPTY;
        }
        
        try {
            String itemPart = str;
            int count = 1;
            
            // A '#' counts as the separator only past index 0; "minecraft:stone#5@components"
            // gives item part "minecraft:stone" and count text "5@components", which is cut at '@'
            // to "5".
            int hashIndex = str.indexOf('#');
            if (hashIndex > 0) {
                itemPart = str.substring(0, hashIndex);
                String countPart = str.substring(hashIndex + 1);
                int atIndex = countPart.indexOf('@');
                if (atIndex > 0) {
                    countPart = countPart.substring(0, atIndex);
                }
                count = Integer.parseInt(countPart);
            }
            
            // Handles a marker with no count, turning "minecraft:stone@components" into
            // "minecraft:stone".
            int atIndex = itemPart.indexOf('@');
            if (atIndex > 0) {
                itemPart = itemPart.substring(0, atIndex);
            }
            
            ResourceLocation itemId = ResourceLocation.parse(itemPart);
            Item item = BuiltInRegistries.ITEM.get(itemId);
            
            if (item != null) {
                return new ItemStack(item, count);
            }
        } catch (Exception e) {
            // A malformed id or a non-numeric count ends up here and gives an empty stack instead
            // of throwing.
            JEIBookmarkSync.LOGGER.warn("Failed to parse item: {}", str, e);
        }
        
        return ItemStack.EMPTY;
    }
    
    /**
     * Called when a bookmark is added.
     */
    public static void onBookmarkAdded(String bookmarkStr) {
        // Changes made before the first server list, or after disconnect, are dropped rather than
        // queued.
        if (!initialSyncComplete) {
            return;
        }
        
        if (!lastKnownBookmarks.contains(bookmarkStr)) {
            lastKnownBookmarks.add(bookmarkStr);
            
            // The baseline is updated even when there is no connection, so this add is not sent
            // later.
            if (Minecraft.getInstance().getConnection() != null) {
                PacketDistributor.sendToServer(new BookmarkUpdatePacket(bookmarkStr, true));
                JEIBookmarkSync.LOGGER.debug("Sent bookmark add to server: {}", bookmarkStr);
            }
        }
    }
    
    /**
     * Called when a bookmark is removed.
     */
    public static void onBookmarkRemoved(String bookmarkStr) {
        if (!initialSyncComplete) {
            return;
        }
        
        // Only strings in the baseline are sent as removals, so removing an unknown bookmark sends
        // nothing.
        if (lastKnownBookmarks.contains(bookmarkStr)) {
            lastKnownBookmarks.remove(bookmarkStr);
            
            if (Minecraft.getInstance().getConnection() != null) {
                PacketDistributor.sendToServer(new BookmarkUpdatePacket(bookmarkStr, false));
                JEIBookmarkSync.LOGGER.debug("Sent bookmark remove to server: {}", bookmarkStr);
            }
        }
    }
    
    /**
     * Returns the field itself, not a copy.
     */
    public static Set<String> getServerBookmarks() {
        return serverBookmarks;
    }
    
    public static boolean isInitialSyncComplete() {
        return initialSyncComplete;
    }
}
