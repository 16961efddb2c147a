/*
 * A payload with no fields that asks the server to send the player's stored bookmarks again. Its
 * unit codec writes no bytes and always decodes to one fixed instance. The handler moves the work
 * onto the main server thread through enqueueWork, so BookmarkDataManager is not called from the
 * network thread.
 */
package com.gardatia.jeibookmarksync.network.packets;

import com.gardatia.jeibookmarksync.JEIBookmarkSync;
import com.gardatia.jeibookmarksync.data.BookmarkDataManager;
import com.gardatia.jeibookmarksync.network.NetworkHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RequestSyncPacket() implements CustomPacketPayload {
    
    public static final CustomPacketPayload.Type<RequestSyncPacket> TYPE = 
        new CustomPacketPayload.Type<>(NetworkHandler.id("request_sync"));
    
    public static final StreamCodec<FriendlyByteBuf, RequestSyncPacket> STREAM_CODEC =
        StreamCodec.unit(new RequestSyncPacket());
    
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handle(RequestSyncPacket packet, IPayloadContext context) {
        // Server receives this
        context.enqueueWork(() -> {
            JEIBookmarkSync.LOGGER.info("Player requested bookmark sync");
            // context.player() is the sender, so the reply goes only to the player who asked.
            BookmarkDataManager.sendBookmarksToPlayer(context.player());
        });
    }
}
