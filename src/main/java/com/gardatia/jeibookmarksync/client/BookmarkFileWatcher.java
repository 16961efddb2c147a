package com.gardatia.jeibookmarksync.client;

import com.gardatia.jeibookmarksync.JEIBookmarkSync;
import com.gardatia.jeibookmarksync.network.packets.BookmarkUpdatePacket;
import com.gardatia.jeibookmarksync.network.packets.BulkBookmarkPacket;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "jeibookmarksync", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class BookmarkFileWatcher {

	private static WatchService watchService;
	private static ScheduledExecutorService executor;
	private static Path bookmarkFilePath;
	private static Set<String> lastKnownBookmarks = new HashSet<>();
	private static boolean isWatching = false;
	private static long lastModified = 0;

	@SubscribeEvent
	public static void onPlayerJoin(ClientPlayerNetworkEvent.LoggingIn event) {
		startWatching();
	}

	@SubscribeEvent
	public static void onPlayerLeave(ClientPlayerNetworkEvent.LoggingOut event) {
		stopWatching();
	}

	public static synchronized void startWatching() {
		if (isWatching) return;

		try {
			Path configDir = Minecraft.getInstance().gameDirectory
					.toPath()
					.resolve("config")
					.resolve("jei");

			// Find the most recently modified bookmark file
			bookmarkFilePath = findMostRecentBookmarkFile(configDir);

			if (bookmarkFilePath == null) {
				JEIBookmarkSync.LOGGER.warn("Could not find JEI bookmark file! Checked: {}", configDir);
				JEIBookmarkSync.LOGGER.warn("Bookmarks will be detected when you run /jeisync push");

				// Try to list what's actually in the config dir
				if (Files.exists(configDir)) {
					try (java.util.stream.Stream<Path> stream = Files.walk(configDir, 4)) {
						stream.forEach(p -> JEIBookmarkSync.LOGGER.info("  Found: {}", p));
					}
				}
			} else {
				JEIBookmarkSync.LOGGER.info("Watching JEI bookmarks at: {}", bookmarkFilePath);

				// Read initial bookmarks
				if (Files.exists(bookmarkFilePath)) {
					Set<String> initialBookmarks = readBookmarksFromFile();
					if (initialBookmarks != null) lastKnownBookmarks = initialBookmarks;
					lastModified = Files.getLastModifiedTime(bookmarkFilePath).toMillis();
					JEIBookmarkSync.LOGGER.info("Initial bookmark count: {}", lastKnownBookmarks.size());
				}
			}

			// Always create executor and start checking
			executor = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "JEI-Bookmark-Watcher");
				t.setDaemon(true);
				return t;
			});

			// Check for changes every 2 seconds
			executor.scheduleAtFixedRate(BookmarkFileWatcher::checkForChanges, 2, 2, TimeUnit.SECONDS);

			isWatching = true;
			JEIBookmarkSync.LOGGER.info("Bookmark file watcher started");

		} catch (Exception e) {
			JEIBookmarkSync.LOGGER.error("Failed to start bookmark watcher", e);
		}
	}


	public static synchronized void stopWatching() {
		isWatching = false;

		if (executor != null) {
			executor.shutdown();
			executor = null;
		}

		lastKnownBookmarks.clear();
		JEIBookmarkSync.LOGGER.info("Bookmark file watcher stopped");
	}

	private static synchronized void checkForChanges() {
		if (!isWatching || bookmarkFilePath == null) return;

		try {
			if (!Files.exists(bookmarkFilePath)) return;

			long currentModified = Files.getLastModifiedTime(bookmarkFilePath).toMillis();
			if (currentModified <= lastModified) return;

			// A failed read is tried again on the next check
			Set<String> currentBookmarks = readBookmarksFromFile();
			if (currentBookmarks == null) return;

			lastModified = currentModified;
			String fileName = bookmarkFilePath.getFileName().toString();

			if (fileName.endsWith(".json")) {
				if (!currentBookmarks.equals(lastKnownBookmarks)) {
					if (Minecraft.getInstance().getConnection() != null) {
						List<String> bookmarkList = new ArrayList<>(currentBookmarks);
						PacketDistributor.sendToServer(new BulkBookmarkPacket(bookmarkList));
						JEIBookmarkSync.LOGGER.info("Auto-synced JSON bookmarks to server");
					}
				}
			} else {
				Set<String> added = new HashSet<>(currentBookmarks);
				added.removeAll(lastKnownBookmarks);

				Set<String> removed = new HashSet<>(lastKnownBookmarks);
				removed.removeAll(currentBookmarks);

				// Send individual updates only while connected
				if (Minecraft.getInstance().getConnection() != null) {
					for (String bookmark : added) {
						PacketDistributor.sendToServer(new BookmarkUpdatePacket(bookmark, true));
						JEIBookmarkSync.LOGGER.debug("Synced added bookmark: {}", bookmark);
					}

					for (String bookmark : removed) {
						PacketDistributor.sendToServer(new BookmarkUpdatePacket(bookmark, false));
						JEIBookmarkSync.LOGGER.debug("Synced removed bookmark: {}", bookmark);
					}

					if (!added.isEmpty() || !removed.isEmpty()) {
						JEIBookmarkSync.LOGGER.info("Synced {} added and {} removed bookmarks", added.size(), removed.size());
					}
				}
			}

			lastKnownBookmarks = currentBookmarks;

		} catch (Exception e) {
			JEIBookmarkSync.LOGGER.error("Error checking bookmark file", e);
		}
	}

	/** Returns null when the file could not be read. */
	private static Set<String> readBookmarksFromFile() {
		Set<String> bookmarks = new HashSet<>();

		try {
			if (bookmarkFilePath == null || !Files.exists(bookmarkFilePath)) {
				JEIBookmarkSync.LOGGER.warn("Bookmark file not found: {}", bookmarkFilePath);
				return bookmarks;
			}

			String content = Files.readString(bookmarkFilePath);
			String fileName = bookmarkFilePath.getFileName().toString();

			JEIBookmarkSync.LOGGER.info("Reading bookmark file: {} ({} bytes)", fileName, content.length());

			if (fileName.endsWith(".json")) {
				if (!content.trim().isEmpty() && !content.trim().equals("[]")) {
					bookmarks.add(content);
					int count = countJsonBookmarks(content);
					JEIBookmarkSync.LOGGER.info("Loaded JSON bookmark file with {} bookmarks", count);
				}
			} else {
				List<String> lines = Files.readAllLines(bookmarkFilePath);
				JEIBookmarkSync.LOGGER.info("Reading {} lines from legacy bookmark file", lines.size());

				for (String line : lines) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
						continue;
					}
					// Log first few bookmark lines for debugging
					if (bookmarks.size() < 3) {
						JEIBookmarkSync.LOGGER.info("Sample bookmark line: {}", line);
					}
					if (!line.isEmpty()) {
						bookmarks.add(line);
					}
				}

				JEIBookmarkSync.LOGGER.info("Parsed {} bookmarks from legacy file", bookmarks.size());
			}
		} catch (IOException e) {
			JEIBookmarkSync.LOGGER.error("Failed to read bookmark file", e);
			return null;
		}

		return bookmarks;
	}

	private static int countJsonBookmarks(String jsonContent) {
		try {
			int count = 0;
			String searchTerm = "\"bookmarkType\"";

			// Count "bookmarkType" occurrences
			int index = 0;
			while ((index = jsonContent.indexOf(searchTerm, index)) != -1) {
				count++;
				index += searchTerm.length();
			}

			// If no bookmarkType found, count the objects directly inside the top-level array
			if (count == 0) {
				int depth = 0;
				boolean inString = false;
				boolean escaped = false;

				for (int i = 0; i < jsonContent.length(); i++) {
					char c = jsonContent.charAt(i);

					if (escaped) {
						escaped = false;
						continue;
					}

					if (c == '\\') {
						escaped = true;
						continue;
					}

					if (c == '"') {
						inString = !inString;
						continue;
					}

					if (!inString) {
						if (c == '[' || c == '{') {
							depth++;
							if (depth == 2 && c == '{') {
								count++; // Count each object at array level
							}
						} else if (c == ']' || c == '}') {
							depth--;
						}
					}
				}
			}

			return count;
		} catch (Exception e) {
			JEIBookmarkSync.LOGGER.error("Error counting JSON bookmarks", e);
			return 0;
		}
	}

	public static int getCurrentBookmarkCount() {
		if (lastKnownBookmarks.isEmpty()) {
			return 0;
		}
		if (lastKnownBookmarks.size() == 1) {
			String content = lastKnownBookmarks.iterator().next();
			if (content.trim().startsWith("[")) {
				return countJsonBookmarks(content);
			}
		}
		return lastKnownBookmarks.size();
	}

	public static synchronized void writeBookmarksToFile(Set<String> bookmarks) {
		if (bookmarkFilePath == null) {
			Path configDir = Minecraft.getInstance().gameDirectory
					.toPath()
					.resolve("config")
					.resolve("jei");
			bookmarkFilePath = configDir.resolve("bookmarks.json");
		}

		try {
			Files.createDirectories(bookmarkFilePath.getParent());

			String fileName = bookmarkFilePath.getFileName().toString();
			if (fileName.endsWith(".json")) {
				if (bookmarks.size() == 1) {
					String content = bookmarks.iterator().next();
					if (content.trim().startsWith("[") || content.trim().startsWith("{")) {
						Files.writeString(bookmarkFilePath, content);
						JEIBookmarkSync.LOGGER.info("Wrote JSON bookmarks to file");
					} else {
						Files.writeString(bookmarkFilePath, "[]");
						JEIBookmarkSync.LOGGER.info("Wrote empty JSON bookmarks (content wasn't JSON)");
					}
				} else if (bookmarks.isEmpty()) {
					Files.writeString(bookmarkFilePath, "[]");
					JEIBookmarkSync.LOGGER.info("Wrote empty JSON bookmarks");
				} else {
					Files.writeString(bookmarkFilePath, "[]");
					JEIBookmarkSync.LOGGER.warn("Multiple bookmark entries for JSON file - wrote empty array");
				}
			} else {
				List<String> lines = new ArrayList<>();
				lines.add("# JEI Bookmark file - synced from server");
				lines.add("# Do not edit while the game is running");
				lines.add("");

				for (String bookmark : bookmarks) {
					lines.add(bookmark);
				}

				Files.write(bookmarkFilePath, lines);
				JEIBookmarkSync.LOGGER.info("Wrote {} bookmarks to legacy INI file", bookmarks.size());
			}

			lastModified = Files.getLastModifiedTime(bookmarkFilePath).toMillis();
			lastKnownBookmarks = new HashSet<>(bookmarks);

		} catch (IOException e) {
			JEIBookmarkSync.LOGGER.error("Failed to write bookmark file", e);
		}
	}

	public static synchronized void pushAllBookmarksToServer() {
		JEIBookmarkSync.LOGGER.info("Push requested. Current bookmark file path: {}", bookmarkFilePath);

		// Always do a fresh search at push time
		Path configDir = Minecraft.getInstance().gameDirectory
				.toPath()
				.resolve("config")
				.resolve("jei");

		Path foundPath = findMostRecentBookmarkFile(configDir);

		if (foundPath == null) {
			JEIBookmarkSync.LOGGER.error("Cannot find bookmark file anywhere!");
			JEIBookmarkSync.LOGGER.error("Checked: {}", configDir);

			// List what's actually in the config/jei folder for debugging
			if (Files.exists(configDir)) {
				try (java.util.stream.Stream<Path> stream = Files.walk(configDir, 4)) {
					JEIBookmarkSync.LOGGER.info("Contents of config/jei:");
					stream.forEach(p -> JEIBookmarkSync.LOGGER.info("  {}", p));
				} catch (IOException e) {
					JEIBookmarkSync.LOGGER.error("Error listing config dir", e);
				}
			}

			// Tell user in chat
			if (Minecraft.getInstance().player != null) {
				Minecraft.getInstance().player.displayClientMessage(
						Component.literal("§c[JEI Sync] §7Could not find bookmarks.json! Check logs."),
						false
				);
			}
			return;
		}

		bookmarkFilePath = foundPath;

		// Just read and push - don't reinitialize the watcher
		Set<String> bookmarks = readBookmarksFromFile();
		if (bookmarks == null) {
			if (Minecraft.getInstance().player != null) {
				Minecraft.getInstance().player.displayClientMessage(
						Component.literal("§c[JEI Sync] §7Could not read bookmarks file! Check logs."),
						false
				);
			}
			return;
		}

		// Update tracking to match what we read and push
		lastKnownBookmarks = bookmarks;
		int actualCount = getCurrentBookmarkCount();

		JEIBookmarkSync.LOGGER.info("Read {} bookmarks from: {}", actualCount, foundPath);

		if (Minecraft.getInstance().getConnection() != null) {
			List<String> bookmarkList = new ArrayList<>(bookmarks);
			PacketDistributor.sendToServer(new BulkBookmarkPacket(bookmarkList));
			JEIBookmarkSync.LOGGER.info("Pushed {} bookmarks to server", actualCount);
		} else {
			JEIBookmarkSync.LOGGER.warn("Cannot push bookmarks - not connected to server");
		}
	}

	private static Path findMostRecentBookmarkFile(Path configDir) {
		List<Path> candidates = new ArrayList<>();
		String serverAddress = getCurrentServerAddress();
		Path matchedServerFile = null;

		// Check world/server/* for server bookmarks.json
		Path worldServerDir = configDir.resolve("world").resolve("server");
		if (Files.exists(worldServerDir)) {
			try (java.util.stream.Stream<Path> stream = Files.list(worldServerDir)) {
				// Collect directories first, then process them
				List<Path> serverDirs = stream
						.filter(Files::isDirectory)
						.toList();

				// Now process the list of paths
				for (Path serverDir : serverDirs) {
					Path bookmarksFile = serverDir.resolve("bookmarks.json");
					if (Files.exists(bookmarksFile)) {
						candidates.add(bookmarksFile);

						// Check if this folder matches our current server
						if (serverAddress != null && matchedServerFile == null) {
							String folderName = serverDir.getFileName().toString().toLowerCase();
							if (folderNameMatchesServer(folderName, serverAddress)) {
								matchedServerFile = bookmarksFile;
								JEIBookmarkSync.LOGGER.info("Found matching server folder: {} for server: {}", folderName, serverAddress);
							}
						}
					}
				}
			} catch (IOException e) {
				JEIBookmarkSync.LOGGER.error("Error scanning world/server", e);
			}
		}

		// If we found a matching server file, use it immediately
		if (matchedServerFile != null) {
			JEIBookmarkSync.LOGGER.info("Using matched server bookmark file: {}", matchedServerFile);
			return matchedServerFile;
		}

		// Check world/local/*/bookmarks.json for single player
		Path worldLocalDir = configDir.resolve("world").resolve("local");
		if (Files.exists(worldLocalDir)) {
			try (java.util.stream.Stream<Path> stream = Files.list(worldLocalDir)) {
				stream.filter(Files::isDirectory)
						.forEach(worldDir -> {
							Path bookmarksFile = worldDir.resolve("bookmarks.json");
							if (Files.exists(bookmarksFile)) {
								candidates.add(bookmarksFile);
							}
						});
			} catch (IOException e) {
				JEIBookmarkSync.LOGGER.error("Error scanning world/local", e);
			}
		}

		// Check worldSettings/*/bookmarks.json
		Path worldSettingsDir = configDir.resolve("worldSettings");
		if (Files.exists(worldSettingsDir)) {
			try (java.util.stream.Stream<Path> stream = Files.list(worldSettingsDir)) {
				stream.filter(Files::isDirectory)
						.forEach(settingsDir -> {
							Path bookmarksFile = settingsDir.resolve("bookmarks.json");
							if (Files.exists(bookmarksFile)) {
								candidates.add(bookmarksFile);
							}
						});
			} catch (IOException e) {
				JEIBookmarkSync.LOGGER.error("Error scanning worldSettings", e);
			}
		}

		// Check root bookmarks.json (fallback)
		Path rootBookmarks = configDir.resolve("bookmarks.json");
		if (Files.exists(rootBookmarks)) {
			candidates.add(rootBookmarks);
		}

		// Also check legacy locations
		Path iniBookmarks = configDir.resolve("bookmarks.ini");
		if (Files.exists(iniBookmarks)) {
			candidates.add(iniBookmarks);
		}

		if (candidates.isEmpty()) {
			return null;
		}

		Path mostRecent = null;
		long mostRecentTime = 0;

		for (Path candidate : candidates) {
			try {
				long modTime = Files.getLastModifiedTime(candidate).toMillis();
				JEIBookmarkSync.LOGGER.info("Found bookmark file: {} (modified: {})", candidate, modTime);
				if (modTime > mostRecentTime) {
					mostRecentTime = modTime;
					mostRecent = candidate;
				}
			} catch (IOException e) {
				JEIBookmarkSync.LOGGER.error("Error getting modified time for {}", candidate, e);
			}
		}

		if (mostRecent != null) {
			JEIBookmarkSync.LOGGER.info("Using most recent bookmark file (no server match found): {}", mostRecent);
		}

		return mostRecent;
	}

	private static String getCurrentServerAddress() {
		try {
			Minecraft mc = Minecraft.getInstance();
			if (mc.getCurrentServer() == null) {
				return null;
			}

			// Get the server IP/address
			String address = mc.getCurrentServer().ip;
			JEIBookmarkSync.LOGGER.info("Current server address: {}", address);
			return address;
		} catch (Exception e) {
			JEIBookmarkSync.LOGGER.error("Error getting server address", e);
			return null;
		}
	}

	private static boolean folderNameMatchesServer(String folderName, String serverAddress) {
		// Remove common separators and compare
		String normalizedFolder = folderName.toLowerCase()
				.replace("_", "")
				.replace("-", "")
				.replace(".", "");

		String normalizedAddress = serverAddress.toLowerCase()
				.replace("_", "")
				.replace("-", "")
				.replace(".", "")
				.replace(":", "");

		// Check for exact match or contains
		if (normalizedFolder.contains(normalizedAddress)) {
			return true;
		}

		// Check the address parts joined without separators
		String[] addressParts = serverAddress.split("[.:]");
		if (addressParts.length >= 2) {
			String ipPart = String.join("", addressParts);
			if (normalizedFolder.contains(ipPart)) {
				return true;
			}
		}

		// Check if folder contains just the domain/hostname
		String serverName = serverAddress.split(":")[0]; // Remove port
		String normalizedName = serverName.toLowerCase()
				.replace("_", "")
				.replace("-", "")
				.replace(".", "");

		if (normalizedFolder.contains(normalizedName) && normalizedName.length() > 3) {
			return true;
		}

		return false;
	}

	public static String getWatchedFilePath() {
		return bookmarkFilePath != null ? bookmarkFilePath.toString() : null;
	}

	public static boolean isCurrentlyWatching() {
		return isWatching;
	}
}
