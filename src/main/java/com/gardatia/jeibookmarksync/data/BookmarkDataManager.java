/*
 * Keeps each player's bookmark strings in memory, keyed by UUID, and mirrors them to one
 * pretty-printed JSON array file per player under a jei_bookmarks folder in the world directory.
 * initialize must run first, because loading resolves file paths against the folder it sets and
 * saving is skipped while that folder is null. Reads are lazy: getBookmarks and
 * sendBookmarksToPlayer load a player's file on first access. addBookmark and setBookmarks, and
 * removeBookmark for a cached player, rewrite that player's whole file at once.
 * sendBookmarksToPlayer ships the stored set to the client as a BookmarkSyncPacket.
 */
package com.gardatia.jeibookmarksync.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.gardatia.jeibookmarksync.JEIBookmarkSync;
import com.gardatia.jeibookmarksync.network.packets.BookmarkSyncPacket;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;

public class BookmarkDataManager {
    /**
     * Pretty printing writes each bookmark on its own line in the saved file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The TypeToken keeps the List<String> element type, which erasure would otherwise lose, so
     * Gson can parse the file back into strings.
     */
    private static final Type BOOKMARK_LIST_TYPE = new TypeToken<List<String>>() {}.getType();
    
    private static MinecraftServer server;
    private static Path bookmarkFolder;
    
    /**
     * The inner sets drop duplicate strings and keep no order, so the order saved and sent can
     * differ from the order received.
     */
    private static final Map<UUID, Set<String>> playerBookmarks = new ConcurrentHashMap<>();

    public static void initialize(MinecraftServer minecraftServer) {
        server = minecraftServer;
        bookmarkFolder = server.getWorldPath(LevelResource.ROOT).resolve("jei_bookmarks");
        
        try {
            // createDirectories does not fail if the folder already exists; any other failure is
            // only logged, and later saves will log their own errors.
            Files.createDirectories(bookmarkFolder);
        } catch (IOException e) {
            JEIBookmarkSync.LOGGER.error("Failed to create bookmark folder", e);
        }
        
        JEIBookmarkSync.LOGGER.info("Bookmark data folder: {}", bookmarkFolder);
    }

    public static void sendBookmarksToPlayer(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            UUID uuid = serverPlayer.getUUID();
            
            // A file that failed to parse leaves no map entry, so each later call tries to load it
            // again.
            if (!playerBookmarks.containsKey(uuid)) {
                loadPlayerData(uuid);
            }
            
            // When nothing was cached, a fresh empty set is used here but is not stored in the
            // map.
            Set<String> bookmarks = playerBookmarks.getOrDefault(uuid, new HashSet<>());
            List<String> bookmarkList = new ArrayList<>(bookmarks);
            
            // Count actual bookmarks (handle case where array is stored as single element)
            int actualCount = countActualBookmarks(bookmarkList);
            JEIBookmarkSync.LOGGER.info("Sending {} bookmarks to player {}", actualCount, serverPlayer.getName().getString());
            
            PacketDistributor.sendToPlayer(serverPlayer, new BookmarkSyncPacket(bookmarkList));
        }
    }
    
    /**
     * Count actual bookmarks, accounting for potential array-as-single-string issue.
     */
    private static int countActualBookmarks(List<String> bookmarks) {
        // A single element starting with "[" and containing the "bookmarkType" key twice counts as
        // 2; an empty list counts as 0; any other list counts as its size.
        if (bookmarks.isEmpty()) return 0;
        if (bookmarks.size() == 1) {
            String content = bookmarks.get(0);
            if (content.trim().startsWith("[")) {
                // Count bookmarkType occurrences
                int count = 0;
                String searchTerm = "\"bookmarkType\"";
                int index = 0;
                while ((index = content.indexOf(searchTerm, index)) != -1) {
                    count++;
                    index += searchTerm.length();
                }
                if (count > 0) return count;
            }
        }
        return bookmarks.size();
    }

    public static void addBookmark(UUID playerUuid, String bookmark) {
        playerBookmarks.computeIfAbsent(playerUuid, k -> new HashSet<>()).add(bookmark);
        savePlayerData(playerUuid);
    }

    public static void removeBookmark(UUID playerUuid, String bookmark) {
        // If the player has no cached set, this does nothing and writes nothing.
        Set<String> bookmarks = playerBookmarks.get(playerUuid);
        if (bookmarks != null) {
            bookmarks.remove(bookmark);
            savePlayerData(playerUuid);
        }
    }

    public static void setBookmarks(UUID playerUuid, List<String> bookmarks) {
        // The list is copied into a new set, so later changes to the caller's list do not affect
        // the stored data, and duplicate strings collapse.
        playerBookmarks.put(playerUuid, new HashSet<>(bookmarks));
        savePlayerData(playerUuid);
    }

    public static Set<String> getBookmarks(UUID playerUuid) {
        if (!playerBookmarks.containsKey(playerUuid)) {
            loadPlayerData(playerUuid);
        }
        return playerBookmarks.getOrDefault(playerUuid, new HashSet<>());
    }

    public static void loadPlayerData(UUID playerUuid) {
        // The file name is the UUID's standard string form followed by .json.
        Path playerFile = bookmarkFolder.resolve(playerUuid + ".json");
        
        if (Files.exists(playerFile)) {
            try {
                String json = Files.readString(playerFile);
                // Gson returns null for an empty file, which leaves the player uncached, the same
                // as after a parse error.
                List<String> bookmarks = GSON.fromJson(json, BOOKMARK_LIST_TYPE);
                if (bookmarks != null) {
                    playerBookmarks.put(playerUuid, new HashSet<>(bookmarks));
                    
                    // Count actual bookmarks (handle case where array is stored as single string)
                    int actualCount = countActualBookmarks(bookmarks);
                    JEIBookmarkSync.LOGGER.info("Loaded {} bookmarks for player {}", actualCount, playerUuid);
                }
            } catch (IOException | JsonParseException e) {
                JEIBookmarkSync.LOGGER.error("Failed to load bookmarks for player {}", playerUuid, e);
            }
        } else {
            // Caching an empty set for a missing file stops later calls from checking the disk
            // again.
            playerBookmarks.put(playerUuid, new HashSet<>());
        }
    }

    public static void savePlayerData(UUID playerUuid) {
        if (bookmarkFolder == null) return;
        
        Path playerFile = bookmarkFolder.resolve(playerUuid + ".json");
        Set<String> bookmarks = playerBookmarks.get(playerUuid);
        
        // A player who was never cached or loaded has nothing to write, so no file is created.
        if (bookmarks == null) return;
        
        try {
            // The set is copied to a list so Gson writes it as a JSON array, the format that
            // loadPlayerData reads back.
            String json = GSON.toJson(new ArrayList<>(bookmarks));
            // writeString creates the file, or truncates and replaces its existing contents.
            Files.writeString(playerFile, json);
            int actualCount = countActualBookmarks(new ArrayList<>(bookmarks));
            JEIBookmarkSync.LOGGER.debug("Saved {} bookmarks for player {}", actualCount, playerUuid);
        } catch (IOException e) {
            JEIBookmarkSync.LOGGER.error("Failed to save bookmarks for player {}", playerUuid, e);
        }
    }

    public static void saveAll() {
        // Every player ever cached in this session is rewritten, including players whose data was
        // only loaded and never changed.
        for (UUID uuid : playerBookmarks.keySet()) {
            savePlayerData(uuid);
        }
        JEIBookmarkSync.LOGGER.info("Saved all bookmark data");
    }
}
