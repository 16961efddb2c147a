// Stand-in for Minecraft's client (not the real game): one instance, the joined player and server, the client thread's queue.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.thread.BlockableEventLoop;

public class Minecraft extends BlockableEventLoop {
    private static final Minecraft INSTANCE = new Minecraft();

    /**
     * Assignable here; final in the game.
     */
    public File gameDirectory = new File(".");
    /** Null until joined. */
    public LocalPlayer player;
    public ClientPacketListener connection;
    /** Null in single player. */
    public ServerData currentServer;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }
}
