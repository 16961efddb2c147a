// Stand-in for Minecraft's DataComponentPatch (not the real game): the components an item stack changes.
package net.minecraft.core.component;

import java.util.Map;

public record DataComponentPatch(Map<String, String> changes) {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    public boolean isEmpty() {
        return changes.isEmpty();
    }
}
