// Stand-in for Minecraft's Component (not the real game): plain text, with its § colour codes.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
