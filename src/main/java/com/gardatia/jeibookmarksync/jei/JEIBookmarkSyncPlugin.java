/*
 * JEI finds this class through @JeiPlugin and calls it on the client. It passes JEI's runtime to
 * ClientBookmarkHandler when the runtime becomes available, and tells the handler to clear it when
 * the runtime goes away, logging both events.
 */
package com.gardatia.jeibookmarksync.jei;

import com.gardatia.jeibookmarksync.JEIBookmarkSync;
import com.gardatia.jeibookmarksync.client.ClientBookmarkHandler;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public class JEIBookmarkSyncPlugin implements IModPlugin {
    private static final ResourceLocation PLUGIN_ID = 
            ResourceLocation.fromNamespaceAndPath("jeibookmarksync", "plugin");

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_ID;
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        JEIBookmarkSync.LOGGER.info("JEI Runtime available - initializing bookmark sync");
        ClientBookmarkHandler.setJeiRuntime(jeiRuntime);
    }

    @Override
    public void onRuntimeUnavailable() {
        JEIBookmarkSync.LOGGER.info("JEI Runtime unavailable");
        ClientBookmarkHandler.clearRuntime();
    }
}
