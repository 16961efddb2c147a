/*
 * Empty server-to-client payload that makes the client print a five-line status report in its own
 * chat. The report shows the connected server address, whether BookmarkFileWatcher is watching,
 * the watched path and the local bookmark count. Values are read from the watcher first and are
 * shown only if a local player exists.
 */
package com.gardatia.jeibookmarksync.network.packets;

import com.gardatia.jeibookmarksync.client.BookmarkFileWatcher;
import com.gardatia.jeibookmarksync.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RequestWhichFilePacket() implements CustomPacketPayload {
    
    public static final CustomPacketPayload.Type<RequestWhichFilePacket> TYPE = 
        new CustomPacketPayload.Type<>(NetworkHandler.id("request_which"));
    
    /**
     * Carries no data: the unit codec writes nothing and always decodes to this instance.
     */
    public static final StreamCodec<FriendlyByteBuf, RequestWhichFilePacket> STREAM_CODEC =
        StreamCodec.unit(new RequestWhichFilePacket());
    
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handle(RequestWhichFilePacket packet, IPayloadContext context) {
        // The work is queued onto the client main thread before it reads watcher and Minecraft
        // client state.
        context.enqueueWork(() -> {
            // Tell the player what file we're watching
            String watchedFile = BookmarkFileWatcher.getWatchedFilePath();
            boolean isWatching = BookmarkFileWatcher.isCurrentlyWatching();
            int bookmarkCount = BookmarkFileWatcher.getCurrentBookmarkCount();
            // getCurrentServer() is null when no server entry is set, and in that case the report
            // shows "Not connected" instead of an address.
            String serverAddress = Minecraft.getInstance().getCurrentServer() != null 
                ? Minecraft.getInstance().getCurrentServer().ip 
                : "Not connected";
            
            // Without a local player nothing is printed, and the values gathered above are
            // discarded.
            if (Minecraft.getInstance().player != null) {
                // Calling sendSystemMessage on the local player shows the line only in this
                // client's chat. The section codes are Minecraft formatting: a gold header, gray
                // labels and white values.
                Minecraft.getInstance().player.sendSystemMessage(Component.literal(
                    "§6[JEI Sync] File Watcher Status:"
                ));
                Minecraft.getInstance().player.sendSystemMessage(Component.literal(
                    "§7Server: §f" + serverAddress
                ));
                Minecraft.getInstance().player.sendSystemMessage(Component.literal(
                    "§7Watching: §f" + (isWatching ? "Yes" : "No")
                ));
                // A null watched path prints "None".
                Minecraft.getInstance().player.sendSystemMessage(Component.literal(
                    "§7File: §f" + (watchedFile != null ? watchedFile : "None")
                ));
                Minecraft.getInstance().player.sendSystemMessage(Component.literal(
                    "§7Local bookmarks: §f" + bookmarkCount
                ));
            }
        });
    }
}
