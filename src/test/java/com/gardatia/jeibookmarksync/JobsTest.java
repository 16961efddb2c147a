/*
 * Runs each job of the mod end to end: every test starts the launcher class
 * net.minecraft.client.main.Main as a child JVM in its own temporary game directory, types lines
 * to it and waits for text in its output. A test can seed or check either side on disk: the
 * client's config/jei/bookmarks.json, or the server's per-player JSON list of strings under
 * saves/world/jei_bookmarks. Closing the input makes the launcher leave, stop the server and exit,
 * after which the files are checked.
 */
package com.gardatia.jeibookmarksync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of the mod, each run from the stand-in launcher in a fresh JVM and game directory, as a user starts it. */
class JobsTest {
    /**
     * Three item bookmarks in JEI's JSON form; a pushed file is stored as one string, the whole
     * array, so storedOnServer() is List.of(JSON) while messages count its three entries.
     */
    static final String JSON = "[{\"bookmarkType\":\"item\",\"value\":\"minecraft:stone\"},"
            + "{\"bookmarkType\":\"item\",\"value\":\"minecraft:dirt\"},{\"bookmarkType\":\"item\",\"value\":\"minecraft:diamond\"}]";
    /**
     * The UUID Main gives its default player name Dev, built the same way, so serverFile() names
     * that player's file.
     */
    static final UUID DEV = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));

    @TempDir
    Path dir;

    Path localFile() {
        return dir.resolve("config/jei/bookmarks.json");
    }

    Path serverFile() {
        return dir.resolve("saves/world/jei_bookmarks/" + DEV + ".json");
    }

    /** A file cut in the middle of a character, as while it is still being written: it can't be read. */
    void writeHalf(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        // Files.readString on this file throws MalformedInputException, the failure that the push
        // and watcher tests expect the mod to report.
        Files.write(file, new byte[] {'[', '{', (byte) 0xC3});
    }

    void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    void storeOnServer(String... bookmarks) throws IOException {
        // The varargs become the list, so storeOnServer(JSON) stores one string holding the whole
        // array, as a push does.
        write(serverFile(), new Gson().toJson(List.of(bookmarks)));
    }

    List<String> storedOnServer() throws IOException {
        return new Gson().fromJson(Files.readString(serverFile()), new TypeToken<List<String>>() {}.getType());
    }

    /** The launcher, typed to through its standard input. */
    class Game {
        final Path output = dir.resolve("output.txt");
        final Process process;
        final Writer input;
        /**
         * Index just past the last awaited text, so a repeated message must appear again: in the
         * pull test the second "Loaded 3 bookmarks from server" must follow "Bookmarks pulled from
         * server!".
         */
        int seen;

        Game(String... args) throws IOException {
            // Same java and class path as this test, so the child loads the mod and the launcher,
            // with all static state new.
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main", "--gameDir", dir.toString()));
            command.addAll(List.of(args));
            process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
            input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        }

        void type(String line) throws IOException {
            input.write(line + "\n");
            // The launcher reads whole lines, so without the flush a typed line could stay in this
            // writer's buffer and never arrive.
            input.flush();
        }

        /** Waits up to 10 seconds for the text to show after what was awaited before. */
        void await(String text) throws Exception {
            for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                int at = Files.readString(output).indexOf(text, seen);
                if (at >= 0) {
                    seen = at + text.length();
                    return;
                }
            }
            fail("Not shown: " + text + "\n" + Files.readString(output));
        }

        /** Ends the input: the player leaves and the server stops. */
        String stop() throws Exception {
            // Closing standard input ends the launcher's read loop, which then runs stop on its
            // game thread and exits with status 0.
            input.close();
            assertEquals(0, process.waitFor());
            return Files.readString(output);
        }
    }

    @Test
    void loadRegistersEverythingAndMakesTheBookmarkFolder() throws Exception {
        // Stops without typing: the registrations and the server start all happen in Main's
        // constructor, before any input is read.
        String output = new Game().stop();
        for (String shown : List.of("Network packets registered", "keybind registered (F8)", "commands registered", "JEI Runtime connected")) {
            assertTrue(output.contains(shown), shown);
        }
        assertTrue(Files.isDirectory(dir.resolve("saves/world/jei_bookmarks")));
    }

    @Test
    void joinWithNoneStoredLeavesTheLocalFileAlone() throws Exception {
        write(localFile(), JSON);
        Game game = new Game();
        // With nothing stored the server sends this message and no bookmarks, so the file below
        // must stay byte for byte.
        game.await("[Action bar] [JEI Sync] Server has no bookmarks. Use /jeisync push to upload yours!");
        game.stop();
        assertEquals(JSON, Files.readString(localFile()));
    }

    @Test
    void joinWritesTheStoredBookmarksAndReloadsJei() throws Exception {
        storeOnServer(JSON);
        Game game = new Game();
        game.await("Bookmark file watcher started");
        game.await("[Action bar] [JEI Sync] Loaded 3 bookmarks from server");
        // Logged by JEI's overlay as it reads config/jei/bookmarks.json, showing that the written
        // file was reloaded into JEI.
        game.await("Loaded 3 bookmarks from " + localFile());
        game.await("Successfully reloaded JEI bookmarks via loadBookmarks!");
        game.stop();
        assertEquals(JSON, Files.readString(localFile()));
    }

    @Test
    void aChangedJsonFileIsPushedInBulk() throws Exception {
        write(localFile(), JSON);
        Game game = new Game();
        game.await("Bookmark file watcher started");
        // An unreadable rewrite must be reported and skipped; the check after stop shows it was
        // never pushed as an empty list.
        writeHalf(localFile());
        game.await("Failed to read bookmark file");
        String changed = "[{\"bookmarkType\":\"item\",\"value\":\"minecraft:oak_planks\"}]";
        write(localFile(), changed);
        game.await("[Chat] [JEI Sync] Pushed 1 bookmarks to server!");
        assertFalse(game.stop().contains("Pushed 0 bookmarks"));
        assertEquals(List.of(changed), storedOnServer());
    }

    @Test
    void aChangedIniFileSendsItsAddedAndRemovedLines() throws Exception {
        Path ini = dir.resolve("config/jei/bookmarks.ini");
        // Legacy ini, one bookmark per line: going from {stone, dirt} to {dirt, diamond} removes
        // stone and adds diamond, hence 1 added and 1 removed, and 2 on the server.
        write(ini, "minecraft:stone\nminecraft:dirt\n");
        Game game = new Game();
        game.type("/jeisync push");
        game.await("Pushed 2 bookmarks to server!");
        write(ini, "minecraft:dirt\nminecraft:diamond\n");
        game.await("Synced 1 added and 1 removed bookmarks");
        game.type("/jeisync status");
        game.await("Server bookmarks: 2");
        game.stop();
        assertEquals(Set.of("minecraft:dirt", "minecraft:diamond"), new HashSet<>(storedOnServer()));
    }

    @Test
    void pushSendsTheLocalFileOrSaysItIsMissing() throws Exception {
        Game game = new Game();
        game.type("/jeisync push");
        game.await("[Chat] [JEI Sync] Could not find bookmarks.json! Check logs.");
        writeHalf(localFile());
        game.type("/jeisync push");
        game.await("[Chat] [JEI Sync] Could not read bookmarks file! Check logs.");
        write(localFile(), JSON);
        game.type("/jeisync push");
        game.await("[Chat] [JEI Sync] Pushed 3 bookmarks to server!");
        game.stop();
        assertEquals(List.of(JSON), storedOnServer());
    }

    @Test
    void pullSendsTheStoredBookmarksAgain() throws Exception {
        storeOnServer(JSON);
        Game game = new Game();
        game.await("Loaded 3 bookmarks from server");
        Files.delete(localFile());
        game.type("/jeisync pull");
        game.await("[Chat] Bookmarks pulled from server!");
        game.await("[Action bar] [JEI Sync] Loaded 3 bookmarks from server");
        game.stop();
        assertEquals(JSON, Files.readString(localFile()));
    }

    @Test
    void statusCountsTheServersBookmarks() throws Exception {
        storeOnServer(JSON);
        Game game = new Game();
        game.type("/jeisync status");
        game.await("[Chat] Server bookmarks: 3");
        game.stop();
    }

    @Test
    void clearEmptiesTheServersBookmarks() throws Exception {
        storeOnServer(JSON);
        Game game = new Game();
        game.type("/jeisync clear");
        game.await("[Chat] Server bookmarks cleared!");
        game.stop();
        assertEquals(List.of(), storedOnServer());
    }

    @Test
    void whichShowsTheServerAndTheFileOfItsFolderBeforeANewerOne() throws Exception {
        // The folder for play.example.net:25565 is play_example_net; the default file is a minute
        // newer, yet this folder's file is chosen and its three entries counted.
        Path serverFolderFile = dir.resolve("config/jei/world/server/play_example_net/bookmarks.json");
        write(serverFolderFile, JSON);
        write(localFile(), "[]");
        assertTrue(localFile().toFile().setLastModified(serverFolderFile.toFile().lastModified() + 60_000));
        Game game = new Game("--server", "play.example.net:25565");
        game.type("/jeisync which");
        game.await("[Chat] Server: play.example.net:25565");
        game.await("[Chat] Watching: Yes");
        game.await("[Chat] File: " + serverFolderFile);
        game.await("[Chat] Local bookmarks: 3");
        game.stop();
    }

    @Test
    void f8RequestsTheStoredBookmarks() throws Exception {
        storeOnServer(JSON);
        Game game = new Game();
        game.await("Loaded 3 bookmarks from server");
        Files.delete(localFile());
        // Main turns this line into a press of the F8 key mapping on the client thread.
        game.type("F8");
        game.await("[Action bar] [JEI Sync] Requesting bookmarks from server...");
        game.await("[Action bar] [JEI Sync] Loaded 3 bookmarks from server");
        game.stop();
        assertEquals(JSON, Files.readString(localFile()));
    }

    @Test
    void theServerConsoleCannotRunTheCommands() throws Exception {
        Game game = new Game();
        // No leading slash: Main runs it as the server console, a source with no player.
        game.type("jeisync status");
        game.await("[Server] This command can only be run by a player");
        game.stop();
    }

    @Test
    void leaveAndStopKeepTheBookmarksForTheNextStart() throws Exception {
        write(localFile(), JSON);
        Game game = new Game();
        game.type("/jeisync push");
        game.await("Pushed 3 bookmarks to server!");
        String output = game.stop();
        // Leaving stops the watcher and stopping the server saves the data, which the restarted
        // game below reads on join.
        assertTrue(output.contains("Bookmark file watcher stopped"));
        assertTrue(output.contains("Saved all bookmark data"));

        Files.delete(localFile());
        Game restarted = new Game();
        restarted.await("[Action bar] [JEI Sync] Loaded 3 bookmarks from server");
        restarted.stop();
        assertEquals(JSON, Files.readString(localFile()));
    }
}
