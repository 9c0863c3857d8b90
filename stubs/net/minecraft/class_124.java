// Stand-in for Minecraft's Formatting (class_124), not part of the mod.
package net.minecraft;

public enum class_124 {
    field_1080 // GRAY
}
