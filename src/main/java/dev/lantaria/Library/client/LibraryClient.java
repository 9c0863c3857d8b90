/*
 * Registers the key binding that opens the library screen and checks it at the end of every client
 * tick. The binding is created once in onInitializeClient and kept in a static field that the tick
 * callback reads.
 */
package dev.lantaria.Library.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;

@Environment(EnvType.CLIENT)
public final class LibraryClient implements ClientModInitializer {

    private static final class_304.class_11900 LIBRARY_CATEGORY =
            class_304.class_11900.method_74698(class_2960.method_60655("library", "general"));

    private static class_304 OPEN_LIBRARY_KEY;

    @Override
    public void onInitializeClient() {
        OPEN_LIBRARY_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.library.open_library",
                class_3675.class_307.field_1668,
                346, // GLFW right Alt
                LIBRARY_CATEGORY
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Loops while method_1436 returns true, and opens a LibraryScreen only when
            // client.field_1755 is null.
            while (OPEN_LIBRARY_KEY.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new LibraryScreen());
                }
            }
        });
    }
}
