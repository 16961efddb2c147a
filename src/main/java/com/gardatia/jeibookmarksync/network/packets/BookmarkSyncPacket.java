/*
 * Server-to-client payload carrying a list of bookmark strings, which the client passes to
 * ClientBookmarkHandler after logging how many bookmarks it holds. The list may hold one entry per
 * bookmark or a single JSON array text. For that reason the logged count comes from
 * countActualBookmarks rather than from the list size.
 */
package com.gardatia.jeibookmarksync.network.packets;

import com.gardatia.jeibookmarksync.JEIBookmarkSync;
import com.gardatia.jeibookmarksync.client.ClientBookmarkHandler;
import com.gardatia.jeibookmarksync.network.NetworkHandler;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BookmarkSyncPacket(List<String> bookmarks) implements CustomPacketPayload {
    
    public static final CustomPacketPayload.Type<BookmarkSyncPacket> TYPE = 
        new CustomPacketPayload.Type<>(NetworkHandler.id("bookmark_sync"));
    
    /**
     * The wire form is a length-prefixed list of UTF-8 strings, each bounded by STRING_UTF8's
     * default maximum length. Decoding rebuilds the record from that list alone.
     */
    public static final StreamCodec<FriendlyByteBuf, BookmarkSyncPacket> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()),
            BookmarkSyncPacket::bookmarks,
            BookmarkSyncPacket::new
        );
    
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Called on the network thread. enqueueWork defers the logging and apply steps to the client
     * main thread, where client state is meant to be touched.
     */
    public static void handle(BookmarkSyncPacket packet, IPayloadContext context) {
        // Client receives this
        context.enqueueWork(() -> {
            int actualCount = countActualBookmarks(packet.bookmarks());
            JEIBookmarkSync.LOGGER.info("Received {} bookmarks from server", actualCount);
            
            // The raw list is passed on unchanged; the count computed above is used only for the
            // log line.
            ClientBookmarkHandler.applyServerBookmarks(packet.bookmarks());
        });
    }
    
    // Counts bookmarks, whether sent as separate entries or as one JSON array string
    private static int countActualBookmarks(List<String> bookmarks) {
        if (bookmarks.isEmpty()) {
            return 0;
        }
        
        // If it's a single string that looks like JSON array, count bookmarkType occurrences
        if (bookmarks.size() == 1) {
            String content = bookmarks.get(0);
            // Example: a single entry '[{"bookmarkType":...},{"bookmarkType":...}]' matches twice
            // and returns 2, while three plain entries skip this branch and return 3.
            if (content.trim().startsWith("[")) {
                int count = 0;
                String searchTerm = "\"bookmarkType\"";
                int index = 0;
                // The scan never overlaps, because each hit moves index past the quoted key. An
                // array with no occurrences, such as "[]", leaves count at 0 and falls through to
                // return 1.
                while ((index = content.indexOf(searchTerm, index)) != -1) {
                    count++;
                    index += searchTerm.length();
                }
                if (count > 0) {
                    return count;
                }
            }
        }
        
        // Otherwise, size of list = bookmark count
        return bookmarks.size();
    }
}
