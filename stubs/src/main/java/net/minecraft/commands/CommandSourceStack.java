// Stand-in for Minecraft's CommandSourceStack (not the real game): a player's replies go to its chat, the console's to standard output.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class CommandSourceStack {
    /** The player who ran the command, or null for the server console. */
    private final Entity entity;

    public CommandSourceStack(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * broadcastToOps is ignored here, unlike Minecraft, which also informs operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        reply(message.get());
    }

    public void sendFailure(Component message) {
        reply(message);
    }

    private void reply(Component message) {
        if (entity instanceof Player player) {
            player.sendSystemMessage(message);
        } else {
            System.out.println("[Server] " + message.getString().replaceAll("§.", ""));
        }
    }
}
