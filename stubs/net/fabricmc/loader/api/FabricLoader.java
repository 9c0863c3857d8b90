// Stand-in for Fabric Loader's FabricLoader, not part of the mod: the game folder and the
// entrypoints of the fabric.mod.json files on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The folder that the host names in the system property fabric.gameDir, else the working folder. */
    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath();
    }

    /** One new instance of each class listed under the key in "entrypoints" of every fabric.mod.json. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        try {
            Enumeration<URL> mods = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject declared = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                    if (declared == null || !declared.has(key)) continue;
                    for (JsonElement className : declared.getAsJsonArray(key)) {
                        Object instance = Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
                        entrypoints.add(type.cast(instance));
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new RuntimeException("Failed to load the " + key + " entrypoints", e);
        }
        return entrypoints;
    }
}
