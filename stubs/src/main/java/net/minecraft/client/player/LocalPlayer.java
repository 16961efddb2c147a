// Stand-in for Minecraft's LocalPlayer (not the real game): the client's side of the joined player.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(UUID uuid, String name) {
        super(uuid, name);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            System.out.println("[Action bar] " + message.getString().replaceAll("§.", ""));
        } else {
            sendSystemMessage(message);
        }
    }
}
