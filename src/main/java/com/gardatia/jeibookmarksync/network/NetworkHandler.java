/*
 * Registers the mod's six custom network payloads with NeoForge, pairing each payload type with
 * its stream codec and a handler lambda. BookmarkUpdatePacket, RequestSyncPacket and
 * BulkBookmarkPacket are registered as play-to-server, and BookmarkSyncPacket, RequestPushPacket
 * and RequestWhichFilePacket as play-to-client. Each lambda only forwards to the record's static
 * handle method. The id helper supplies the shared namespace from which every payload TYPE in the
 * packets package builds its identifier.
 */
package com.gardatia.jeibookmarksync.network;

import com.gardatia.jeibookmarksync.JEIBookmarkSync;
import com.gardatia.jeibookmarksync.network.packets.BookmarkSyncPacket;
import com.gardatia.jeibookmarksync.network.packets.BookmarkUpdatePacket;
import com.gardatia.jeibookmarksync.network.packets.BulkBookmarkPacket;
import com.gardatia.jeibookmarksync.network.packets.RequestPushPacket;
import com.gardatia.jeibookmarksync.network.packets.RequestSyncPacket;
import com.gardatia.jeibookmarksync.network.packets.RequestWhichFilePacket;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Subscribing on the MOD bus is required because RegisterPayloadHandlersEvent is posted there, so
 * a listener on the game bus would never receive it.
 */
@EventBusSubscriber(modid = "jeibookmarksync", bus = EventBusSubscriber.Bus.MOD)
public class NetworkHandler {
    
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar is scoped to the jeibookmarksync namespace and tagged with version 1.0.0.
        // Client and server compare this string when negotiating the channel, so it should change
        // whenever any codec below changes its wire format.
        PayloadRegistrar registrar = event.registrar("jeibookmarksync")
            .versioned("1.0.0");
        
        // Register packets
        registrar.playToServer(
            BookmarkUpdatePacket.TYPE,
            BookmarkUpdatePacket.STREAM_CODEC,
            (payload, context) -> BookmarkUpdatePacket.handle(payload, context)
        );
        
        // Play-to-client handlers run on the receiving client. Each handle method queues its own
        // work onto the main thread, so the lambdas here do nothing but forward.
        registrar.playToClient(
            BookmarkSyncPacket.TYPE,
            BookmarkSyncPacket.STREAM_CODEC,
            (payload, context) -> BookmarkSyncPacket.handle(payload, context)
        );
        
        registrar.playToServer(
            RequestSyncPacket.TYPE,
            RequestSyncPacket.STREAM_CODEC,
            (payload, context) -> RequestSyncPacket.handle(payload, context)
        );
        
        registrar.playToClient(
            RequestPushPacket.TYPE,
            RequestPushPacket.STREAM_CODEC,
            (payload, context) -> RequestPushPacket.handle(payload, context)
        );
        
        registrar.playToServer(
            BulkBookmarkPacket.TYPE,
            BulkBookmarkPacket.STREAM_CODEC,
            (payload, context) -> BulkBookmarkPacket.handle(payload, context)
        );
        
        registrar.playToClient(
            RequestWhichFilePacket.TYPE,
            RequestWhichFilePacket.STREAM_CODEC,
            (payload, context) -> RequestWhichFilePacket.handle(payload, context)
        );
        
        JEIBookmarkSync.LOGGER.info("JEI Bookmark Sync: Network packets registered");
    }
    
    // Helper to create resource locations
    public static ResourceLocation id(String path) {
        // Produces identifiers such as jeibookmarksync:bookmark_sync. Every TYPE constant in the
        // packets package goes through here, so all payloads share the namespace the registrar was
        // opened with.
        return ResourceLocation.fromNamespaceAndPath("jeibookmarksync", path);
    }
}
