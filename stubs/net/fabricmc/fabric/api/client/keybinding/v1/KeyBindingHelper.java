// Stand-in for Fabric API's KeyBindingHelper, not part of the mod. The stand-in key binding takes
// presses from its constructor on, as Minecraft's does, so registering hands it back as it is.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        return keyBinding;
    }
}
