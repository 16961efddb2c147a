/*
 * Client-to-server payload carrying the player's whole bookmark list, which goes to
 * BookmarkDataManager.setBookmarks under the player's UUID. After saving, the handler counts
 * bookmarks the same way BookmarkSyncPacket does, logs the count and tells the player in chat how
 * many were pushed. The list may hold one string per bookmark or a single JSON array text.
 */
package com.gardatia.jeibookmarksync.network.packets;

import com.gardatia.jeibookmarksync.JEIBookmarkSync;
import com.gardatia.jeibookmarksync.data.BookmarkDataManager;
import com.gardatia.jeibookmarksync.network.NetworkHandler;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BulkBookmarkPacket(List<String> bookmarks) implements CustomPacketPayload {
    
    public static final CustomPacketPayload.Type<BulkBookmarkPacket> TYPE = 
        new CustomPacketPayload.Type<>(NetworkHandler.id("bulk_bookmark"));
    
    /**
     * Uses the same length-prefixed UTF-8 list encoding as BookmarkSyncPacket's codec.
     */
    public static final StreamCodec<FriendlyByteBuf, BulkBookmarkPacket> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()),
            BulkBookmarkPacket::bookmarks,
            BulkBookmarkPacket::new
        );
    
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handle(BulkBookmarkPacket packet, IPayloadContext context) {
        // The work is queued onto the server thread. If the sender is not a ServerPlayer, nothing
        // is saved, logged or sent back.
        context.enqueueWork(() -> {
            Player player = context.player();
            // The received list goes to setBookmarks as it is, including when it is empty.
            if (player instanceof ServerPlayer serverPlayer) {
                // Save all bookmarks
                BookmarkDataManager.setBookmarks(serverPlayer.getUUID(), packet.bookmarks());
                
                // Count properly
                int actualCount = countActualBookmarks(packet.bookmarks());
                // The section signs in the chat text below are Minecraft formatting codes: green
                // for the tag and gray for the message.
                JEIBookmarkSync.LOGGER.info("Received {} bookmarks from {} (bulk push)", 
                    actualCount, serverPlayer.getName().getString());
                
                // Send confirmation message to player
                serverPlayer.sendSystemMessage(
                    Component.literal("§a[JEI Sync] §7Pushed " + actualCount + " bookmarks to server!")
                );
            }
        });
    }
    
    // Counts bookmarks, whether sent as separate entries or as one JSON array string
    private static int countActualBookmarks(List<String> bookmarks) {
        // An empty list returns 0, so the chat message then reports that 0 bookmarks were pushed.
        if (bookmarks.isEmpty()) {
            return 0;
        }
        
        // If it's a single string that looks like JSON array, count bookmarkType occurrences
        if (bookmarks.size() == 1) {
            String content = bookmarks.get(0);
            // Example: a single entry '[{"bookmarkType":1},{"bookmarkType":2},{"bookmarkType":3}]'
            // yields 3. Because of trim, leading whitespace before the bracket still counts as an
            // array.
            if (content.trim().startsWith("[")) {
                int count = 0;
                String searchTerm = "\"bookmarkType\"";
                int index = 0;
                // Each match moves index past the quoted key, so hits never overlap.
                while ((index = content.indexOf(searchTerm, index)) != -1) {
                    count++;
                    index += searchTerm.length();
                }
                if (count > 0) {
                    return count;
                }
            }
        }
        
        // Reached for lists with several entries, for a single non-array entry, and for a single
        // array with no bookmarkType key, which yields 1.
        return bookmarks.size();
    }
}
