// Stand-in for Minecraft's NarrationMessageBuilder (class_6382), not part of the mod: there is no narrator.
package net.minecraft;

public interface class_6382 {
}
