// Stand-in for Minecraft's BuiltInRegistries (not the real game): a defaulted item registry holding a few vanilla items.
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class BuiltInRegistries {
    public static final ItemRegistry ITEM = new ItemRegistry("air", "stone", "dirt", "oak_planks", "iron_ingot", "diamond");

    public static class ItemRegistry {
        private final Map<ResourceLocation, Item> byId = new HashMap<>();
        private final Map<Item, ResourceLocation> byItem = new HashMap<>();
        private final Item defaultItem;

        ItemRegistry(String defaultName, String... names) {
            defaultItem = register(defaultName);
            for (String name : names) {
                register(name);
            }
        }

        /**
         * Registering a name twice replaces the earlier item in this stub, while the game's
         * registry throws on a duplicate key.
         */
        private Item register(String name) {
            Item item = new Item();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", name);
            byId.put(id, item);
            byItem.put(item, id);
            return item;
        }

        /** Unknown ids give the default item (air), as in the game. */
        public Item get(ResourceLocation id) {
            return byId.getOrDefault(id, defaultItem);
        }

        public ResourceLocation getKey(Item item) {
            return byItem.getOrDefault(item, byItem.get(defaultItem));
        }

        public Item getDefault() {
            return defaultItem;
        }
    }
}
