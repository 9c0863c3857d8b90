/*
 * Calls LibraryManager directly and blocks on the futures it returns. Responses come from the
 * local server that TestGame starts. The tests cover how the index is read, how download files are
 * named, that failed downloads leave no file and make no needless request, and how preview
 * textures are cached. failure() unwraps the cause that a failed future throws and returns its
 * message.
 */
package dev.lantaria.Library.client;

import static dev.lantaria.Library.client.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_2960;

class LibraryManagerTest {
    static {
        // Forces TestGame's setup before LibraryManager is first used, so library.url and the game
        // folder point at the test values.
        TestGame.start();
    }

    private static final byte[] BODY = {1, 2, 3};

    @TempDir
    Path folder;

    private static String failure(Future<?> future) {
        return assertThrows(ExecutionException.class, future::get).getCause().getMessage();
    }

    @Test
    void indexTakesOnlyStatus200AndNeverGivesNull() throws Exception {
        serve("/library.json", 201, "{}".getBytes());
        // Only status 200 is accepted, so 201 fails even with a valid body.
        assertEquals("Library index HTTP 201", failure(LibraryManager.fetchIndex()));
        serve("/library.json", 200, "null".getBytes());
        // A body of "null" and a null schematics list both give an empty list, never null.
        assertTrue(LibraryManager.fetchIndex().get().schematics.isEmpty());
        serve("/library.json", 200, "{\"schematics\": null}".getBytes());
        assertTrue(LibraryManager.fetchLibrary().get().isEmpty());
    }

    @Test
    void downloadNamesTheFileFromFileNameElseNameAndType() throws Exception {
        LibraryEntry named = entry("m2a", "Ignored", BODY);
        named.fileName = "a b/c.schem";
        LibraryEntry typed = entry("m2b", "My Build", BODY);
        typed.fileType = "litematic";
        LibraryEntry plain = entry("m2c", "Castle", BODY);
        // "a b/c.schem" becomes "a_b_c.schem": the slash is replaced, so the file lands directly
        // in the folder.
        assertEquals(folder.resolve("a_b_c.schem"), LibraryManager.downloadSchematic(named, folder.toString()).get());
        assertEquals(folder.resolve("My_Build.litematic"), LibraryManager.downloadSchematic(typed, folder.toString()).get());
        assertEquals(folder.resolve("Castle.schem"), LibraryManager.downloadSchematic(plain, folder.toString()).get());
        assertArrayEquals(BODY, Files.readAllBytes(folder.resolve("Castle.schem")));
    }

    @Test
    void failedDownloadsWriteNothing() throws Exception {
        LibraryEntry empty = entry("m3", "Empty", new byte[0]);
        assertTrue(failure(LibraryManager.downloadSchematic(empty, folder.toString())).startsWith("Downloaded file is empty"));
        // An empty body fails the download and leaves no file behind.
        assertFalse(Files.exists(folder.resolve("Empty.schem")));

        Files.write(folder.resolve("file"), BODY);
        int requests = REQUESTS.get();
        String blocked = folder.resolve("file").resolve("sub").toString();
        // A regular file blocks the folder path. The request count stays the same, so the folder
        // is checked before anything is fetched.
        assertTrue(failure(LibraryManager.downloadSchematic(empty, blocked)).startsWith("Failed to create folder"));
        assertEquals(requests, REQUESTS.get());
        // An entry with no downloadUrl fails with its own message, even with a null folder.
        assertTrue(failure(LibraryManager.downloadSchematic(new LibraryEntry(), null)).contains("Missing downloadUrl"));
    }

    @Test
    void previewsAreKeptByEntryIdElseByUrl() throws Exception {
        serve("/m4.png", 200, png());
        LibraryEntry entry = entry("m4", "Pictured", null);
        entry.previewUrl = url("/m4.png");
        class_2960 byId = LibraryManager.fetchPreviewTexture(entry).get();
        assertEquals(byId, LibraryManager.getCachedPreviewTexture(entry));

        int requests = REQUESTS.get();
        LibraryEntry moved = entry("m4", "Pictured", null);
        moved.previewUrl = url("/moved.png");
        // The same id with another URL returns the cached texture, and no request is made.
        assertEquals(byId, LibraryManager.fetchPreviewTexture(moved).get());
        assertEquals(requests, REQUESTS.get());

        LibraryEntry withoutId = new LibraryEntry();
        withoutId.previewUrl = url("/m4.png");
        class_2960 byUrl = LibraryManager.fetchPreviewTexture(withoutId).get();
        // Without an id the cache key is the URL, which is trimmed, so the padded URL finds the
        // same texture.
        assertNotEquals(byId, byUrl);
        assertEquals(byUrl, LibraryManager.fetchPreviewTextureFromUrl(" " + url("/m4.png") + " ").get());
    }

    @Test
    void aFailedPreviewIsFetchedAgainAndATinyOneRefused() throws Exception {
        LibraryEntry entry = entry("m5", "Later", null);
        entry.previewUrl = url("/m5.png");
        // A failure is not cached: each later call fetches again, as the changed messages show.
        // Seven bytes are refused as too small.
        assertTrue(failure(LibraryManager.fetchPreviewTexture(entry)).startsWith("Preview HTTP 404"));
        sleep(100);
        serve("/m5.png", 200, new byte[7]);
        assertTrue(failure(LibraryManager.fetchPreviewTexture(entry)).startsWith("Preview response too small"));
        sleep(100);
        serve("/m5.png", 200, png());
        assertNotNull(LibraryManager.fetchPreviewTexture(entry).get());
    }
}
