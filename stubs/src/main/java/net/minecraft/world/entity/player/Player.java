// Stand-in for Minecraft's Player (not the real game): a system message shows in the one client's chat.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class Player extends Entity {
    public Player(UUID uuid, String name) {
        super(uuid, name);
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[Chat] " + message.getString().replaceAll("§.", ""));
    }
}
