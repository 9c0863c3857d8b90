/*
 * Talks to the library over one shared HttpClient. fetchIndex downloads and parses the JSON index,
 * the preview methods download images and register them as textures, and downloadSchematic saves
 * an entry's file to disk. Every network call is asynchronous and returns a CompletableFuture that
 * fails on a non-200 status. Preview results are tracked by cache key in two maps: finished ids in
 * PREVIEW_TEXTURE_CACHE and running loads in PREVIEW_LOADS, so a repeated request for the same key
 * reuses the earlier one. Image decoding and texture registration are handed to the client thread
 * through class_310.method_1551().execute.
 */
package dev.lantaria.Library.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Fetches the library index, preview images and schematic downloads;
 * downloads are stored in .minecraft/library/schematics unless a custom folder is given.
 */
@Environment(EnvType.CLIENT)
public final class LibraryManager {

    /**
     * Read once when the class loads, so setting the library.url system property before then
     * points every index fetch at another location.
     */
    public static final String LIBRARY_URL = System.getProperty("library.url",
            "https://library.example/public-library/main/library.json");

    private static final Gson GSON = new GsonBuilder().create();

    /**
     * All requests share this client, which follows every redirect. Each request sets its own
     * overall timeout: 20 s for the index and previews, 40 s for downloads.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .build();

    /**
     * Maps a cache key to the id of a preview texture that is already registered. Concurrent maps
     * are used because entries are written both by callers and by completion callbacks.
     */
    private static final Map<String, class_2960> PREVIEW_TEXTURE_CACHE = new ConcurrentHashMap<>();
    /**
     * Holds loads that have started but not finished. An entry is removed as soon as its future
     * completes, whether it succeeds or fails.
     */
    private static final Map<String, CompletableFuture<class_2960>> PREVIEW_LOADS = new ConcurrentHashMap<>();

    private LibraryManager() {}

    // ---------------------------------------------------------
    // Index / list
    // ---------------------------------------------------------

    public static CompletableFuture<LibraryIndex> fetchIndex() {
        HttpRequest req = HttpRequest.newBuilder(URI.create(LIBRARY_URL))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "Mozilla/5.0")
                .header("Accept", "application/json,text/plain,*/*")
                .GET()
                .build();

        // The body is streamed into Gson rather than buffered. On a non-200 status the stream is
        // closed first, and the thrown exception fails the returned future.
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(res -> {
                    if (res.statusCode() != 200) {
                        try {
                            res.body().close();
                        } catch (Exception ignored) {}
                        throw new RuntimeException("Library index HTTP " + res.statusCode());
                    }

                    try (InputStreamReader reader = new InputStreamReader(res.body(), StandardCharsets.UTF_8)) {
                        LibraryIndex index = GSON.fromJson(reader, LibraryIndex.class);
                        // Gson returns null for an empty body, so an empty index is used instead.
                        // The list is also replaced when the JSON lacks schematics or sets it to
                        // null, so a successful result always has a non-null list.
                        if (index == null) index = new LibraryIndex();
                        if (index.schematics == null) index.schematics = new ArrayList<>();
                        return index;
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to parse library index", e);
                    }
                });
    }

    public static CompletableFuture<List<LibraryEntry>> fetchLibrary() {
        return fetchIndex().thenApply(index ->
                index.schematics != null ? index.schematics : new ArrayList<>()
        );
    }

    // ---------------------------------------------------------
    // Preview images
    // ---------------------------------------------------------

    public static CompletableFuture<class_2960> fetchPreviewTexture(LibraryEntry entry) {
        // A missing entry or a blank preview URL gives a future already completed with null rather
        // than a failed one, so callers must treat null as no image.
        if (entry == null || entry.previewUrl == null || entry.previewUrl.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }

        // The key prefers the entry id, so two entries that share an image still get separate
        // textures. Only an entry with no id falls back to its URL.
        final String cacheKey = buildEntryPreviewCacheKey(entry);
        return fetchPreviewTextureInternal(entry.previewUrl.trim(), cacheKey);
    }

    public static CompletableFuture<class_2960> fetchPreviewTextureFromUrl(String previewUrl) {
        if (previewUrl == null || previewUrl.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }

        final String normalizedUrl = previewUrl.trim();
        // The key uses the trimmed URL after the url: prefix. This is the same key an id-less
        // entry produces when its URL has no surrounding spaces.
        final String cacheKey = buildUrlPreviewCacheKey(normalizedUrl);
        return fetchPreviewTextureInternal(normalizedUrl, cacheKey);
    }

    private static CompletableFuture<class_2960> fetchPreviewTextureInternal(String previewUrl, String cacheKey) {
        // Lookups go to the finished cache first, then to running loads, then start a new
        // download. For example, a second call for entry:abc while its first download runs gets
        // the same future back.
        class_2960 cached = PREVIEW_TEXTURE_CACHE.get(cacheKey);
        if (cached != null) {
            System.out.println("[PreviewCache] HIT " + cacheKey + " -> " + cached);
            return CompletableFuture.completedFuture(cached);
        }

        CompletableFuture<class_2960> inFlight = PREVIEW_LOADS.get(cacheKey);
        if (inFlight != null) {
            System.out.println("[PreviewCache] IN-FLIGHT " + cacheKey);
            return inFlight;
        }

        System.out.println("[PreviewCache] MISS " + cacheKey + " url=" + previewUrl);

        // The future is recorded as in flight before the completion handler is attached. If the
        // load has already finished, whenComplete runs at once on this thread, still after the
        // put, so the removal never comes before the insertion.
        CompletableFuture<class_2960> future = fetchAndRegisterTexture(previewUrl, cacheKey);
        PREVIEW_LOADS.put(cacheKey, future);

        future.whenComplete((id, err) -> {
            PREVIEW_LOADS.remove(cacheKey);
            if (err == null && id != null) {
                System.out.println("[PreviewCache] STORE " + cacheKey + " -> " + id);
                PREVIEW_TEXTURE_CACHE.put(cacheKey, id);
            } else {
                System.out.println("[PreviewCache] FAIL " + cacheKey + " err=" + err);
                // A failure removes any id for the key, so the next request starts a fresh
                // download.
                PREVIEW_TEXTURE_CACHE.remove(cacheKey);
            }
        });

        return future;
    }

    /**
     * Returns null until a load for this entry has succeeded, without starting one. It sees only
     * keys built from an entry.
     */
    public static class_2960 getCachedPreviewTexture(LibraryEntry entry) {
        if (entry == null || entry.previewUrl == null || entry.previewUrl.isBlank()) {
            return null;
        }
        return PREVIEW_TEXTURE_CACHE.get(buildEntryPreviewCacheKey(entry));
    }

    private static CompletableFuture<class_2960> fetchAndRegisterTexture(String previewUrl, String cacheKey) {
        HttpRequest req = HttpRequest.newBuilder(URI.create(previewUrl))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "Mozilla/5.0")
                .header("Accept", "image/png,image/*,*/*")
                .GET()
                .build();

        // thenCompose is needed because registration returns its own future, completed later on
        // the client thread, and that future becomes the result.
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray())
                .thenCompose(resp -> {
                    System.out.println("[PreviewHTTP] " + previewUrl + " -> " + resp.statusCode());

                    if (resp.statusCode() != 200) {
                        return CompletableFuture.failedFuture(
                                new RuntimeException("Preview HTTP " + resp.statusCode() + " for " + previewUrl)
                        );
                    }

                    byte[] body = resp.body();
                    System.out.println("[PreviewHTTP] bytes=" + (body == null ? -1 : body.length) + " for " + previewUrl);

                    // A missing body, or one shorter than 8 bytes, is rejected before any decode
                    // is attempted.
                    if (body == null || body.length < 8) {
                        return CompletableFuture.failedFuture(
                                new RuntimeException("Preview response too small for " + previewUrl)
                        );
                    }

                    return registerTextureOnClientThread(previewUrl, cacheKey, body);
                });
    }

    /**
     * The returned future is completed by hand inside the task passed to mc.execute, so
     * class_1011.method_4309 and method_4616 run on the client thread.
     */
    private static CompletableFuture<class_2960> registerTextureOnClientThread(String previewUrl, String cacheKey, byte[] body) {
        CompletableFuture<class_2960> future = new CompletableFuture<>();

        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            try {
                class_1011 image = class_1011.method_4309(new ByteArrayInputStream(body));
                if (image == null) {
                    throw new RuntimeException("Image decode returned null");
                }

                class_2960 id = buildPreviewIdentifier(cacheKey);
                System.out.println("[PreviewRegister] " + previewUrl + " -> " + id);

                class_1043 texture = new class_1043(
                        () -> "library_preview_" + Integer.toHexString(cacheKey.hashCode()).toLowerCase(),
                        image
                );

                mc.method_1531().method_4616(id, texture);

                // The id is stored here as well as in the handler in fetchPreviewTextureInternal,
                // so it is already cached before anything waiting on the future runs.
                PREVIEW_TEXTURE_CACHE.put(cacheKey, id);

                future.complete(id);
            } catch (Exception e) {
                // Decode or registration errors are printed and turned into a failed future. The
                // handler in fetchPreviewTextureInternal then drops the key from the cache.
                e.printStackTrace();
                future.completeExceptionally(
                        new RuntimeException("[Preview Decode Error] imageUrl=\"" + previewUrl + "\"", e)
                );
            }
        });

        return future;
    }

    /**
     * The id path comes from the hex form of cacheKey.hashCode(); a hash of -1, for example, gives
     * preview/ffffffff. The texture's name supplier uses the same hex string.
     */
    private static class_2960 buildPreviewIdentifier(String cacheKey) {
        String hash = Integer.toHexString(cacheKey.hashCode()).toLowerCase();
        return class_2960.method_60655("library", "preview/" + hash);
    }

    // ---------------------------------------------------------
    // Downloads
    // ---------------------------------------------------------

    public static CompletableFuture<Path> downloadSchematic(LibraryEntry entry) {
        return downloadSchematic(entry, null);
    }

    /**
     * Validation, the file name and the folder are settled on the calling thread. Only the HTTP
     * request and the file write run asynchronously.
     */
    public static CompletableFuture<Path> downloadSchematic(LibraryEntry entry, String customFolderPath) {
        if (entry == null || entry.downloadUrl == null || entry.downloadUrl.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Missing downloadUrl"));
        }

        String fileName = entry.fileName;
        // Without a fileName the name comes from name plus fileType, defaulting to schem, both
        // sanitized. For example, name "Castle" with no type gives "Castle.schem".
        if (fileName == null || fileName.isBlank()) {
            String ext = (entry.fileType != null && !entry.fileType.isBlank()) ? sanitizeFileName(entry.fileType) : "schem";
            fileName = sanitizeFileName(entry.name != null ? entry.name : "library_file") + "." + ext;
        } else {
            // A supplied fileName is kept but still sanitized, so "My Castle!.schem" becomes
            // "My_Castle_.schem".
            fileName = sanitizeFileName(fileName);
        }

        final Path schemDir;
        // A non-blank custom folder wins. Otherwise files go to library/schematics under the game
        // directory.
        if (customFolderPath != null && !customFolderPath.isBlank()) {
            schemDir = Path.of(customFolderPath).toAbsolutePath().normalize();
        } else {
            schemDir = FabricLoader.getInstance()
                    .getGameDir()
                    .resolve("library")
                    .resolve("schematics")
                    .toAbsolutePath()
                    .normalize();
        }

        try {
            // The folder is created before any request is sent, so a folder that can't be created
            // fails the future without network traffic.
            Files.createDirectories(schemDir);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(new RuntimeException("Failed to create folder: " + schemDir, e));
        }

        // Files.write replaces any file of the same name in this folder.
        Path out = schemDir.resolve(fileName);

        HttpRequest req = HttpRequest.newBuilder(URI.create(entry.downloadUrl))
                .timeout(Duration.ofSeconds(40))
                .header("User-Agent", "Mozilla/5.0")
                .header("Accept", "*/*")
                .GET()
                .build();

        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(res -> {
                    // A non-200 status or an empty body fails the future before the write, so an
                    // existing file is left as it was.
                    if (res.statusCode() != 200) {
                        throw new RuntimeException("Download HTTP " + res.statusCode() + " for " + entry.downloadUrl);
                    }
                    byte[] body = res.body();
                    if (body == null || body.length == 0) {
                        throw new RuntimeException("Downloaded file is empty: " + entry.downloadUrl);
                    }

                    try {
                        Files.write(out, body);
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to save schematic to " + out, e);
                    }

                    return out;
                });
    }

    /**
     * On the client thread, each cached id is passed to method_4615, with errors for single ids
     * ignored, and then both maps are emptied. Running loads are not cancelled, and when one
     * finishes its id is put into the cache again.
     */
    public static void clearPreviewCache() {
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            for (class_2960 id : PREVIEW_TEXTURE_CACHE.values()) {
                try {
                    mc.method_1531().method_4615(id);
                } catch (Exception ignored) {}
            }
            PREVIEW_TEXTURE_CACHE.clear();
            PREVIEW_LOADS.clear();
        });
    }

    // ---------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------

    private static String buildEntryPreviewCacheKey(LibraryEntry entry) {
        // Keys look like entry:abc for an entry whose id is abc. An entry without an id gets url:
        // followed by its untrimmed preview URL.
        if (entry.id != null && !entry.id.isBlank()) {
            return "entry:" + entry.id;
        }
        return "url:" + entry.previewUrl;
    }

    private static String buildUrlPreviewCacheKey(String previewUrl) {
        return "url:" + previewUrl;
    }

    /**
     * Every character other than letters, digits, dot, underscore and hyphen becomes an
     * underscore. A null or blank value becomes unnamed.
     */
    private static String sanitizeFileName(String s) {
        if (s == null || s.isBlank()) return "unnamed";
        return s.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
