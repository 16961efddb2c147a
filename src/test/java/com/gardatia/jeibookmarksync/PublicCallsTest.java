/*
 * Calls ClientBookmarkHandler directly inside this JVM: first its conversions between item stacks
 * and bookmark text, then its add and remove hooks in a game that Main builds here but never ticks
 * on its own. Each tick() runs the client's queue and then the server's, so the test decides
 * exactly when packets are delivered.
 */
package com.gardatia.jeibookmarksync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gardatia.jeibookmarksync.client.ClientBookmarkHandler;
import com.gardatia.jeibookmarksync.data.BookmarkDataManager;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.main.Main;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The public calls of ClientBookmarkHandler, in the game that the launcher starts in this JVM. */
class PublicCallsTest {
    @TempDir
    Path dir;

    @Test
    void itemStacksTurnIntoBookmarkTextAndBack() {
        Item diamond = BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:diamond"));
        ItemStack named = new ItemStack(diamond, 2, new DataComponentPatch(Map.of("custom_name", "Shiny")));
        // Count 2 and the component patch show as "#2" and "@components"; the name itself is not
        // in the text, so parsing gives back only the item and count.
        assertEquals("minecraft:diamond#2@components", ClientBookmarkHandler.itemStackToString(named));
        assertEquals("minecraft:diamond", ClientBookmarkHandler.itemStackToString(new ItemStack(diamond, 1)));
        assertEquals("", ClientBookmarkHandler.itemStackToString(ItemStack.EMPTY));

        ItemStack parsed = ClientBookmarkHandler.parseItemStack("minecraft:diamond#2@components");
        assertSame(diamond, parsed.getItem());
        assertEquals(2, parsed.getCount());
        // An unknown id or a count that is not a number gives an empty stack, not an exception.
        assertTrue(ClientBookmarkHandler.parseItemStack("minecraft:no_such_item").isEmpty());
        assertTrue(ClientBookmarkHandler.parseItemStack("minecraft:diamond#many").isEmpty());
    }

    @Test
    void updatesReachTheServerOnlyAfterTheFirstSync() throws Exception {
        Main game = new Main("--gameDir", dir.toString());
        ClientBookmarkHandler.onBookmarkAdded("minecraft:stone");
        game.tick(); // the first sync reaches the client
        ClientBookmarkHandler.onBookmarkAdded("minecraft:dirt");
        game.tick();
        // Stone was added before the first sync arrived and so was never sent; only dirt reached
        // the server.
        assertEquals(Set.of("minecraft:dirt"), BookmarkDataManager.getBookmarks(game.serverPlayer.getUUID()));

        ClientBookmarkHandler.onBookmarkRemoved("minecraft:dirt");
        game.tick();
        assertEquals(Set.of(), BookmarkDataManager.getBookmarks(game.serverPlayer.getUUID()));
    }
}
