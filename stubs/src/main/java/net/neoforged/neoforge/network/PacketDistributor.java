// Stand-in for NeoForge's PacketDistributor (not the real loader): encodes a payload with its registered codec,
// decodes it on the other side of the integrated game, and calls the handler registered for that direction.
package net.neoforged.neoforge.network;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class PacketDistributor {
    public static void sendToServer(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + ": not connected to a server");
        }
        deliver(PayloadRegistrar.TO_SERVER, payload, connection.serverPlayer, connection.serverPlayer.server);
    }

    /**
     * The player argument is ignored, so the payload always goes to the one local client, while
     * NeoForge sends it over that player's connection.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        deliver(PayloadRegistrar.TO_CLIENT, payload, client.player, client);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> handlers,
                                                                T payload, Player receiver, BlockableEventLoop receivingThread) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) handlers.get(payload.type());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for this direction");
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        // The handler runs at once on the sending thread in this stub, while NeoForge runs it on
        // the receiving side after the packet crosses the connection.
        registration.handler().handle(registration.codec().decode(buffer), new Context(receiver, receivingThread));
    }

    private record Context(Player player, BlockableEventLoop receivingThread) implements IPayloadContext {
        @Override
        public void enqueueWork(Runnable task) {
            receivingThread.execute(task);
        }
    }
}
