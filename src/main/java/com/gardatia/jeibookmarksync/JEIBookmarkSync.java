/*
 * Ties the mod's server-side bookmark store to the server's life: BookmarkDataManager is
 * initialized with the server as it starts, each player who logs in is sent their stored
 * bookmarks, and all bookmark data is saved as the server stops.
 */
package com.gardatia.jeibookmarksync;

import com.gardatia.jeibookmarksync.data.BookmarkDataManager;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("jeibookmarksync")
public class JEIBookmarkSync {
    public static final Logger LOGGER = LoggerFactory.getLogger("jeibookmarksync");

    public JEIBookmarkSync(IEventBus modEventBus) {
        // The instance is registered, so the game bus finds the non-static @SubscribeEvent methods
        // below; registering the class would find only static ones.
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        BookmarkDataManager.initialize(event.getServer());
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // First sync: the client sends no bookmark updates before it
        BookmarkDataManager.sendBookmarksToPlayer(event.getEntity());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        BookmarkDataManager.saveAll();
    }
}
