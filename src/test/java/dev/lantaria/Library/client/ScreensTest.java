/*
 * Screen tests for cases that combine two controls. They cover search together with a filter, the
 * scroll row shrinking when favorites are removed, and downloading when the folder field is empty.
 * Like JobsTest, they rely on the shared client and prefs from TestGame.
 */
package dev.lantaria.Library.client;

import static dev.lantaria.Library.client.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ScreensTest {
    static {
        TestGame.start();
    }

    @Test
    void searchAndFilterApplyTogether() {
        LibraryUserPrefs.toggleFavorite("r1a");
        LibraryUserPrefs.toggleFavorite("r1c");
        serveIndex(entry("r1a", "Red Barn", null), entry("r1b", "Red Hut", null), entry("r1c", "Blue Barn", null));
        openLibrary();
        await("Loaded (3/3)");
        clickLabel("Favorites");
        typeInto(90, 15, "red");
        List<String> lines = await("Loaded (1/3)");
        // Only Red Barn is both a favorite and a match for "red": Red Hut is not a favorite, and
        // Blue Barn does not match.
        assertTrue(drawn(lines, "text \"Red Barn\""));
    }

    @Test
    void theScrollRowIsClampedWhenTheListShrinks() {
        List<LibraryEntry> entries = new ArrayList<>();
        for (int i = 1; i <= 14; i++) {
            entries.add(entry("r2-" + i, String.format("r%02d", i), null));
            // Prefs persist for the whole run and toggleFavorite flips the state, so an id that is
            // already a favorite is not toggled.
            if (LibraryUserPrefs.isFavorite("r2-" + i)) continue;
            LibraryUserPrefs.toggleFavorite("r2-" + i);
        }
        serveIndex(entries.toArray(new LibraryEntry[0]));
        openLibrary();
        await("Loaded (14/14)");
        clickLabel("Favorites");
        clickLabel("\u25bc");
        await("text \"r05\" at 16,63");
        // Unfavoriting two cards under the Favorites filter leaves 12. The scroll row is clamped,
        // so the view returns to r01 and the down button draws inactive.
        clickLabel("\u2605");
        clickLabel("\u2605");
        await("text \"r01\" at 16,63");
        await("button \"\u25bc\" at 422,10 18x18 inactive");
    }

    @Test
    void anEmptyFolderFieldDownloadsToTheDefaultFolder() throws Exception {
        serveIndex(entry("r3", "Defaulted", new byte[]{9}));
        openLibrary();
        await("Featured builds loaded");
        // Clearing the field makes the download use library/schematics under the game folder. That
        // path is then saved.
        typeInto(12, 520, "");
        clickLabel("Download");
        await("Downloaded to Defaulted.schem");
        Path fallback = GAME_DIR.resolve("library").resolve("schematics");
        assertTrue(Files.exists(fallback.resolve("Defaulted.schem")));
        assertEquals(fallback.toString(), LibraryUserPrefs.getDownloadPath());
    }
}
