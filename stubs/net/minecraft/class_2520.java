// Stand-in for Minecraft's NbtElement (class_2520), not part of the mod.
package net.minecraft;

public interface class_2520 {
}
