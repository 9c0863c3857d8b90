/*
 * Keeps the player's favorites, per-entry ratings and download folder in library/user_prefs.json
 * under the game directory. The static initializer reads the file once, when the class is first
 * used. Every setter that changes a value rewrites the whole file straight away. Read errors fall
 * back to empty preferences and write errors are ignored, so callers never see an exception from
 * here.
 */
package dev.lantaria.Library.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class LibraryUserPrefs {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance()
            .getGameDir()
            .resolve("library")
            .resolve("user_prefs.json");

    @Environment(EnvType.CLIENT)
    private static final class Data {
        /**
         * A fresh Data starts with these defaults. Fields loaded from JSON can still be null, and
         * load() repairs them.
         */
        Set<String> favorites = new HashSet<>();
        Map<String, Integer> ratings = new HashMap<>();
        String downloadPath = "";
    }

    private static Data data = new Data();

    static {
        load();
    }

    private LibraryUserPrefs() {}

    // =====================================================
    // Favorites
    // =====================================================

    public static boolean isFavorite(String id) {
        return id != null && data.favorites.contains(id);
    }

    public static void toggleFavorite(String id) {
        // Blank ids are ignored, so this method never adds them as favorites.
        if (id == null || id.isBlank()) return;

        if (data.favorites.contains(id)) {
            data.favorites.remove(id);
        } else {
            data.favorites.add(id);
        }

        save();
    }

    // =====================================================
    // Ratings
    // =====================================================

    public static int getRating(String id) {
        if (id == null || id.isBlank()) return 0;
        return data.ratings.getOrDefault(id, 0);
    }

    public static void setRating(String id, int value) {
        if (id == null || id.isBlank()) return;

        // A rating of 0 removes the entry, which matches an unrated id because getRating also
        // returns 0. Any other value, negative ones included, is stored as given.
        if (value == 0) {
            data.ratings.remove(id);
        } else {
            data.ratings.put(id, value);
        }

        save();
    }

    // =====================================================
    // Download path
    // =====================================================

    public static String getDownloadPath() {
        return data.downloadPath == null ? "" : data.downloadPath;
    }

    public static void setDownloadPath(String path) {
        // Input is trimmed and null becomes empty, so " /tmp/x " is stored as /tmp/x. Setting the
        // current value again skips the file write.
        String normalized = path == null ? "" : path.trim();
        if (normalized.equals(getDownloadPath())) {
            return;
        }

        data.downloadPath = normalized;
        save();
    }

    // =====================================================
    // IO
    // =====================================================

    private static void load() {
        try {
            // A missing file, unreadable JSON or any other exception leaves fresh defaults. After
            // a load, each null field is replaced, so the getters need no further null checks.
            if (!Files.exists(FILE)) {
                data = new Data();
                return;
            }

            try (Reader reader = Files.newBufferedReader(FILE)) {
                Data loaded = GSON.fromJson(reader, Data.class);
                data = (loaded != null) ? loaded : new Data();
            }

            if (data.favorites == null) {
                data.favorites = new HashSet<>();
            }

            if (data.ratings == null) {
                data.ratings = new HashMap<>();
            }

            if (data.downloadPath == null) {
                data.downloadPath = "";
            }
        } catch (Exception ignored) {
            data = new Data();
        }
    }

    private static void save() {
        try {
            // The parent folder is created first because it may not exist yet. A failed write
            // loses the change without notice.
            Files.createDirectories(FILE.getParent());

            try (Writer writer = Files.newBufferedWriter(FILE)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception ignored) {
        }
    }
}
