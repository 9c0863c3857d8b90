/*
 * Checks that user_prefs.json survives damage and drops empty values. Each test writes or edits
 * the file and then reloads it as a new game start would.
 */
package dev.lantaria.Library.client;

import static dev.lantaria.Library.client.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LibraryUserPrefsTest {
    static {
        TestGame.start();
    }

    @Test
    void aBrokenOrPartialFileFallsBackToDefaults() throws Exception {
        LibraryUserPrefs.toggleFavorite("u1");
        // Unparseable JSON resets to defaults, so the favorite set just before is lost.
        Files.writeString(prefsFile(), "{ not json");
        reloadPrefs();
        assertFalse(LibraryUserPrefs.isFavorite("u1"));

        // A null ratings object and a missing download path still load, and the favorites are
        // kept.
        Files.writeString(prefsFile(), "{\"favorites\": [\"u1\"], \"ratings\": null}");
        reloadPrefs();
        assertTrue(LibraryUserPrefs.isFavorite("u1"));
        assertEquals("", LibraryUserPrefs.getDownloadPath());
        LibraryUserPrefs.setRating("u1", -1);
        reloadPrefs();
        assertEquals(-1, LibraryUserPrefs.getRating("u1"));
    }

    @Test
    void ratingZeroIsRemovedAndBlankIdsAreIgnored() throws Exception {
        LibraryUserPrefs.setRating("u2", 1);
        // Setting 0 removes the id from the file. A blank id is never stored, and its rating reads
        // 0.
        LibraryUserPrefs.setRating("u2", 0);
        LibraryUserPrefs.toggleFavorite(" ");
        LibraryUserPrefs.setRating(" ", 1);
        String saved = Files.readString(prefsFile());
        assertFalse(saved.contains("u2"), saved);
        assertFalse(saved.contains("\" \""), saved);
        assertEquals(0, LibraryUserPrefs.getRating(" "));
    }
}
