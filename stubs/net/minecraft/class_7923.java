// Stand-in for Minecraft's Registries (class_7923), not part of the mod: the block registry answers
// one block for any id.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_7923 {
    public static final BlockRegistry field_41175 = new BlockRegistry();

    private class_7923() {}

    public static final class BlockRegistry {
        private final Map<class_2960, class_2248> blocks = new ConcurrentHashMap<>();

        public class_2248 method_63535(class_2960 id) {
            return blocks.computeIfAbsent(id, class_2248::new);
        }
    }
}
