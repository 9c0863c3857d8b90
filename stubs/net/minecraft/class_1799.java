// Stand-in for Minecraft's ItemStack (class_1799), not part of the mod: one block's item.
package net.minecraft;

public final class class_1799 {
    private final class_2248 block;

    public class_1799(class_2248 block) {
        this.block = block;
    }

    /** The air blocks have no item. */
    public boolean method_7960() {
        return block == class_2246.field_10124 || block == class_2246.field_10543 || block == class_2246.field_10243;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
