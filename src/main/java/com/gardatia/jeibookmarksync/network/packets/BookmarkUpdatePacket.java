/*
 * Client-to-server payload that adds or removes one bookmark string for the sending player, with
 * the boolean flag choosing the operation. The handler resolves the sender on the server thread
 * and forwards the string to BookmarkDataManager, keyed by the player's UUID. Each change is
 * logged at debug level.
 */
package com.gardatia.jeibookmarksync.network.packets;

import com.gardatia.jeibookmarksync.JEIBookmarkSync;
import com.gardatia.jeibookmarksync.data.BookmarkDataManager;
import com.gardatia.jeibookmarksync.network.NetworkHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BookmarkUpdatePacket(String bookmarkData, boolean isAdd) implements CustomPacketPayload {
    
    public static final CustomPacketPayload.Type<BookmarkUpdatePacket> TYPE = 
        new CustomPacketPayload.Type<>(NetworkHandler.id("bookmark_update"));
    
    /**
     * On the wire the UTF-8 string comes first, followed by a single boolean. The composite
     * decoder reads them back in the same order to call the record constructor.
     */
    public static final StreamCodec<FriendlyByteBuf, BookmarkUpdatePacket> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            BookmarkUpdatePacket::bookmarkData,
            ByteBufCodecs.BOOL,
            BookmarkUpdatePacket::isAdd,
            BookmarkUpdatePacket::new
        );
    
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handle(BookmarkUpdatePacket packet, IPayloadContext context) {
        // Server receives this
        context.enqueueWork(() -> {
            // Here context.player() is the sender. Because of the instanceof guard, nothing is
            // added or removed unless that sender is a ServerPlayer.
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                // True adds the string and false removes it. Both paths key on the player's UUID
                // rather than the name, which appears only in the log.
                if (packet.isAdd()) {
                    BookmarkDataManager.addBookmark(serverPlayer.getUUID(), packet.bookmarkData());
                    JEIBookmarkSync.LOGGER.debug("Added bookmark for {}: {}", 
                        serverPlayer.getName().getString(),
                        packet.bookmarkData());
                } else {
                    BookmarkDataManager.removeBookmark(serverPlayer.getUUID(), packet.bookmarkData());
                    JEIBookmarkSync.LOGGER.debug("Removed bookmark for {}: {}", 
                        serverPlayer.getName().getString(),
                        packet.bookmarkData());
                }
            }
        });
    }
}
