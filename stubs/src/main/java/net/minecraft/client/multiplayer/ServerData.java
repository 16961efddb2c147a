// Stand-in for Minecraft's ServerData (not the real game): the address of the server joined.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
