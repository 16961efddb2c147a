/*
 * Empty server-to-client payload asking the client to send its bookmarks. On receipt the client
 * logs the request and calls BookmarkFileWatcher.pushAllBookmarksToServer on its main thread.
 */
package com.gardatia.jeibookmarksync.network.packets;

import com.gardatia.jeibookmarksync.JEIBookmarkSync;
import com.gardatia.jeibookmarksync.client.BookmarkFileWatcher;
import com.gardatia.jeibookmarksync.network.NetworkHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RequestPushPacket() implements CustomPacketPayload {
    
    public static final CustomPacketPayload.Type<RequestPushPacket> TYPE = 
        new CustomPacketPayload.Type<>(NetworkHandler.id("request_push"));
    
    /**
     * The unit codec writes no bytes, and decoding always returns this one instance. That works
     * because every instance of a record with no components is equal.
     */
    public static final StreamCodec<FriendlyByteBuf, RequestPushPacket> STREAM_CODEC =
        StreamCodec.unit(new RequestPushPacket());
    
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handle(RequestPushPacket packet, IPayloadContext context) {
        // Client receives this
        context.enqueueWork(() -> {
            JEIBookmarkSync.LOGGER.info("Server requested bookmark push");
            BookmarkFileWatcher.pushAllBookmarksToServer();
        });
    }
}
