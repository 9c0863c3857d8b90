// Stand-in for Minecraft's InputUtil (class_3675), not part of the mod.
package net.minecraft;

public final class class_3675 {
    private class_3675() {}

    /** InputUtil.Type */
    public enum class_307 {
        field_1668 // KEYSYM
    }
}
