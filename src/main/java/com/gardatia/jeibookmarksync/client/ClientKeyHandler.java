/*
 * Declares the manual-sync keybinding, F8 by default and active only in game, and registers it
 * during the mod bus key-mapping event; ClientTickHandler polls this same SYNC_KEY instance each
 * tick to detect presses.
 */
package com.gardatia.jeibookmarksync.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.gardatia.jeibookmarksync.JEIBookmarkSync;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

/**
 * Handles the client-side keybinding for manual sync refresh.
 */
@EventBusSubscriber(modid = "jeibookmarksync", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class ClientKeyHandler {
    
    /**
     * Keybind to manually request bookmark sync from server.
     * Default: F8
     */
    public static final KeyMapping SYNC_KEY = new KeyMapping(
            "key.jeibookmarksync.sync",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F8,
            "key.categories.jeibookmarksync"
    );
    
    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(SYNC_KEY);
        // The message names the default key; players may rebind it in the controls menu.
        JEIBookmarkSync.LOGGER.info("JEI Bookmark Sync keybind registered (F8)");
    }
}
