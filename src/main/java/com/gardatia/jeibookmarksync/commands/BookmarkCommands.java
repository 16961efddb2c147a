/*
 * Registers a /jeisync command with pull, push, status, clear and which subcommands on the
 * server's command dispatcher. Pull, status and clear work directly on server-side storage through
 * BookmarkDataManager. Push and which only send a request packet to the player's own client. Every
 * handler needs a ServerPlayer entity as the source: it returns 1 when it has one, and otherwise
 * sends a failure message and returns 0.
 */
package com.gardatia.jeibookmarksync.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.gardatia.jeibookmarksync.JEIBookmarkSync;
import com.gardatia.jeibookmarksync.data.BookmarkDataManager;
import com.gardatia.jeibookmarksync.network.packets.RequestPushPacket;
import com.gardatia.jeibookmarksync.network.packets.RequestWhichFilePacket;

import java.util.Collections;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "jeibookmarksync")
public class BookmarkCommands {

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        
        // Only the subcommand literals have executes, so a bare /jeisync is parsed but is not
        // runnable on its own.
        dispatcher.register(
                Commands.literal("jeisync")
                        .then(Commands.literal("pull")
                                .executes(BookmarkCommands::pullBookmarks))
                        .then(Commands.literal("push")
                                .executes(BookmarkCommands::pushBookmarks))
                        .then(Commands.literal("status")
                                .executes(BookmarkCommands::showStatus))
                        .then(Commands.literal("clear")
                                .executes(BookmarkCommands::clearBookmarks))
                        .then(Commands.literal("which")
                                .executes(BookmarkCommands::showWhichFile))
        );

        JEIBookmarkSync.LOGGER.info("JEI Bookmark Sync commands registered");
    }

    private static int pullBookmarks(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // A source with no entity, or with a non-player entity, fails the pattern match and falls
        // through to the failure message.
        if (source.getEntity() instanceof ServerPlayer player) {
            BookmarkDataManager.sendBookmarksToPlayer(player);
            // The false flag keeps the feedback from being broadcast to other operators; the
            // supplier builds the message only when it is actually sent.
            source.sendSuccess(() -> Component.literal("§aBookmarks pulled from server!"), false);
            return 1;
        }
        
        source.sendFailure(Component.literal("§cThis command can only be run by a player"));
        return 0;
    }

    private static int pushBookmarks(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (source.getEntity() instanceof ServerPlayer player) {
            // No server data changes here; the success text only confirms that the request packet
            // left the server.
            PacketDistributor.sendToPlayer(player, new RequestPushPacket());
            source.sendSuccess(() -> Component.literal("§ePushing local bookmarks to server..."), false);
            return 1;
        }
        
        source.sendFailure(Component.literal("§cThis command can only be run by a player"));
        return 0;
    }

    private static int showWhichFile(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (source.getEntity() instanceof ServerPlayer player) {
            // Nothing is written to the source on success, so this command prints no feedback of
            // its own.
            PacketDistributor.sendToPlayer(player, new RequestWhichFilePacket());
            return 1;
        }
        
        source.sendFailure(Component.literal("§cThis command can only be run by a player"));
        return 0;
    }

    private static int showStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (source.getEntity() instanceof ServerPlayer player) {
            // The first call for a player may read their JSON file from disk before returning the
            // cached set.
            var bookmarks = BookmarkDataManager.getBookmarks(player.getUUID());
            
            // Calculate actual count
            int actualCount = countServerBookmarks(bookmarks);
            
            source.sendSuccess(() -> Component.literal("§6JEI Bookmark Sync Status:"), false);
            source.sendSuccess(() -> Component.literal("§7Server bookmarks: §f" + actualCount), false);
            return 1;
        }
        
        source.sendFailure(Component.literal("§cThis command can only be run by a player"));
        return 0;
    }

    /**
     * Count actual bookmarks, accounting for potential array-as-single-string issue.
     */
    private static int countServerBookmarks(Set<String> bookmarks) {
        // A set holding one string such as [{"bookmarkType":…},{"bookmarkType":…}] counts as 2,
        // while three ordinary strings count as 3.
        if (bookmarks.isEmpty()) return 0;
        if (bookmarks.size() == 1) {
            String content = bookmarks.iterator().next();
            // The trim applies only to the bracket check; the search below runs over the untrimmed
            // string.
            if (content.trim().startsWith("[")) {
                // Count bookmarkType occurrences
                int count = 0;
                String searchTerm = "\"bookmarkType\"";
                int index = 0;
                while ((index = content.indexOf(searchTerm, index)) != -1) {
                    count++;
                    // Skipping past the match means occurrences are counted without overlap.
                    index += searchTerm.length();
                }
                // A single bracketed string with no "bookmarkType" key falls through and counts as
                // 1.
                if (count > 0) return count;
            }
        }
        return bookmarks.size();
    }

    private static int clearBookmarks(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (source.getEntity() instanceof ServerPlayer player) {
            // The empty list becomes an empty set, and the player's file is rewritten as an empty
            // JSON array.
            BookmarkDataManager.setBookmarks(player.getUUID(), Collections.emptyList());
            source.sendSuccess(() -> Component.literal("§aServer bookmarks cleared!"), false);
            return 1;
        }
        
        source.sendFailure(Component.literal("§cThis command can only be run by a player"));
        return 0;
    }
}
