/*
 * Polls the sync keybinding at the end of each client tick. A press while a player and a server
 * connection exist sends a RequestSyncPacket and shows a status line on the action bar. Nothing
 * else happens here, and presses are consumed only once a player is present.
 */
package com.gardatia.jeibookmarksync.client;

import com.gardatia.jeibookmarksync.JEIBookmarkSync;
import com.gardatia.jeibookmarksync.network.packets.RequestSyncPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Handles client-side tick events for bookmark synchronization.
 */
@EventBusSubscriber(modid = "jeibookmarksync", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
class ClientTickHandler {
    
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        
        // Returning before consumeClick means presses are not consumed while no player exists.
        if (mc.player == null) {
            return;
        }
        
        // Handle keybind press for manual sync
        if (ClientKeyHandler.SYNC_KEY.consumeClick()) {
            // The click is already consumed at this point, so a press without a connection is
            // dropped without sending anything.
            if (mc.getConnection() != null) {
                PacketDistributor.sendToServer(new RequestSyncPacket());
                mc.player.displayClientMessage(
                        Component.literal("§a[JEI Sync] §7Requesting bookmarks from server..."),
                        true
                );
                JEIBookmarkSync.LOGGER.info("Manual bookmark sync requested");
            }
        }
    }
}
