/*
 * Drives each player task end to end through TestGame. An index is served over the local HTTP
 * server, the library is opened by its key, labels found in rendered frames are clicked, and the
 * tests wait until the expected text is drawn. The client, the served files and the user prefs are
 * shared by every test in the run, so each test uses its own entry ids, such as j5a, to keep
 * favorites and ratings apart. Tests that resize the client set it back to 960 x 540, because
 * other tests click at fixed coordinates.
 */
package dev.lantaria.Library.client;

import static dev.lantaria.Library.client.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_2960;
import net.minecraft.class_407;
import net.minecraft.class_437;

/** One test for each job a player runs, through the client as the game drives it. */
class JobsTest {
    /**
     * Four block bytes in a 2 x 1 x 2 volume: two stone, one oak log and one air. That is why the
     * details test waits for "3 blocks", since air is not counted.
     */
    private static final byte[] SCHEMATIC = schematic(2, 1, 2,
            Map.of("minecraft:air", 0, "minecraft:stone", 1, "minecraft:oak_log[axis=y]", 2), new byte[]{1, 1, 2, 0}, true);

    /**
     * A fresh empty folder for each test, used as the download target.
     */
    @TempDir
    Path folder;

    /**
     * Returns names in the order their lines were drawn, so comparing to a list checks the sort
     * order too. The closing quote in the prefix keeps "Hut" from matching a longer name that
     * starts with it.
     */
    private static List<String> names(List<String> lines, String... names) {
        List<String> drawn = new ArrayList<>();
        for (String line : lines) {
            for (String name : names) {
                if (line.startsWith("text \"" + name + "\"")) drawn.add(name);
            }
        }
        return drawn;
    }

    private static class_437 screen() {
        return CLIENT.field_1755;
    }

    /**
     * Returns the first frame that shows the index loaded, so callers can inspect it without
     * another render.
     */
    private static List<String> openWith(LibraryEntry... entries) {
        serveIndex(entries);
        openLibrary();
        return await("Featured builds loaded");
    }

    @Test
    void keyOpensTheLibraryOnlyWhenNoScreenIsOpen() {
        serveIndex();
        openLibrary();
        class_437 opened = screen();
        assertInstanceOf(LibraryScreen.class, opened);
        // The library is already open, so the same key press must leave the very same screen
        // instance in place.
        pressKey(346);
        assertSame(opened, screen());
    }

    @Test
    void listsTheBuildsSortedByNameOrTellsWhyNot() {
        // Served as beta, Alpha, gamma and drawn as Alpha, beta, gamma, so the sort ignores case.
        // The counter reads shown/total.
        List<String> lines = openWith(entry("j2a", "beta", null), entry("j2b", "Alpha", null), entry("j2c", "gamma", null));
        assertEquals(List.of("Alpha", "beta", "gamma"), names(lines, "Alpha", "beta", "gamma"));
        assertTrue(drawn(lines, "text \"Loaded (3/3)\""));

        // An empty body with status 500 makes the error text carry the status code.
        serve("/library.json", 500, new byte[0]);
        openLibrary();
        await("Failed to load featured builds: Library index HTTP 500");
    }

    @Test
    void refreshFetchesTheIndexAgain() {
        openWith(entry("j3a", "First", null));
        // The new index is served before Refresh, so "Loaded (2/2)" proves that a new request was
        // made.
        serveIndex(entry("j3a", "First", null), entry("j3b", "Second", null));
        clickLabel("Refresh");
        assertEquals(List.of("First", "Second"), names(await("Loaded (2/2)"), "First", "Second"));
    }

    @Test
    void searchMatchesNameAuthorCategoryAndDescriptionInAnyCase() {
        LibraryEntry keep = entry("j4a", "Keep", null);
        keep.description = "Built of STONE";
        LibraryEntry hut = entry("j4b", "Hut", null);
        hut.author = "Stonemason";
        LibraryEntry quarry = entry("j4c", "Quarry", null);
        quarry.category = "stoneworks";
        openWith(keep, hut, quarry, entry("j4d", "Tree", null));
        // 90,15 lands in the search field, which resize test frames draw at 86,10, 220x18. Each of
        // the three hits matches in a different field and case. Tree matches none, which gives 3
        // of 4.
        typeInto(90, 15, "sToNe");
        assertEquals(List.of("Hut", "Keep", "Quarry"), names(await("Loaded (3/4)"), "Hut", "Keep", "Quarry", "Tree"));
    }

    @Test
    void filtersShowFavoritesLikedAndDisliked() {
        LibraryUserPrefs.toggleFavorite("j5a");
        LibraryUserPrefs.setRating("j5b", 1);
        LibraryUserPrefs.setRating("j5c", -1);
        openWith(entry("j5a", "Fav", null), entry("j5b", "Liked one", null), entry("j5c", "Disliked one", null));
        String[] names = {"Fav", "Liked one", "Disliked one"};
        clickLabel("Favorites");
        // Each filter on its own shows exactly one of the three entries.
        assertEquals(List.of("Fav"), names(await("Loaded (1/3)"), names));
        clickLabel("Liked");
        assertEquals(List.of("Liked one"), names(await("Loaded (1/3)"), names));
        clickLabel("Disliked");
        assertEquals(List.of("Disliked one"), names(await("Loaded (1/3)"), names));
        clickLabel("All");
        await("Loaded (3/3)");
    }

    @Test
    void togglesAreSavedAtOnceAndReadBackOnTheNextStart() throws Exception {
        openWith(entry("j6", "Rated", null));
        // Favoriting with this button and rating up with the arrow write the file at once. It is
        // parsed right after the clicks, with no reload.
        clickLabel("\u2606");
        clickLabel("\u2191");
        JsonObject saved = JsonParser.parseString(Files.readString(prefsFile())).getAsJsonObject();
        assertTrue(saved.getAsJsonArray("favorites").toString().contains("\"j6\""));
        assertEquals(1, saved.getAsJsonObject("ratings").get("j6").getAsInt());
        clickLabel("\u2193");
        // The down arrow changes the rating from 1 to -1, and reloading confirms that both values
        // persisted.
        reloadPrefs();
        assertTrue(LibraryUserPrefs.isFavorite("j6"));
        assertEquals(-1, LibraryUserPrefs.getRating("j6"));

        clickLabel("Info");
        // On the details screen, up from -1 gives 1, and up again gives 0. Pressing the active
        // rating clears it.
        clickLabel("\u2191");
        assertEquals(1, LibraryUserPrefs.getRating("j6"));
        clickLabel("\u2191");
        reloadPrefs();
        assertEquals(0, LibraryUserPrefs.getRating("j6"));
        clickLabel("\u2605");
        assertFalse(LibraryUserPrefs.isFavorite("j6"));
    }

    @Test
    void downloadsFromACardIntoTheFolderInThePathField() throws Exception {
        LibraryEntry named = entry("j7a", "A house", SCHEMATIC);
        // Sanitized to "My_House__v2_.schem": the space and both parentheses become underscores,
        // and the dots stay.
        named.fileName = "My House (v2).schem";
        openWith(named, entry("j7b", "B missing", null));
        typeInto(12, 520, folder.toString());
        // Typing into 12,520, the folder field, just before this click makes the download use that
        // folder.
        clickLabel("Download", 0);
        await("Downloaded to My_House__v2_.schem");
        assertArrayEquals(SCHEMATIC, Files.readAllBytes(folder.resolve("My_House__v2_.schem")));
        // B missing has no served body, so its URL answers 404.
        clickLabel("Download", 1);
        await("Download failed: Download HTTP 404");

        LibraryEntry typed = entry("j7c", "C typed", SCHEMATIC);
        typed.fileType = "application/x-schem";
        // Cards sort A, B, C, so index 2 is the typed entry. Its name and fileType give
        // "C_typed.application_x-schem", with the slash replaced.
        openWith(named, entry("j7b", "B missing", null), typed);
        clickLabel("Download", 2);
        await("Downloaded to C_typed.application_x-schem");
        assertTrue(Files.exists(folder.resolve("C_typed.application_x-schem")));
    }

    @Test
    void theFolderIsSavedRestoredAndOpened() {
        openWith();
        Path chosen = folder.resolve("new").resolve("builds");
        typeInto(12, 520, chosen.toString());
        // The folder does not exist yet. Open creates it, then prints what it opens.
        assertTrue(clickAndCapture("Open").contains("[open] " + chosen));
        assertTrue(Files.isDirectory(chosen));
        openLibrary();
        // Reopening the library shows the typed folder, so it was saved.
        await("field \"" + chosen + "\"");

        typeInto(12, 520, "");
        Path fallback = GAME_DIR.resolve("library").resolve("schematics");
        // An empty field falls back to library/schematics under the game folder, and that fallback
        // is also saved as the download path.
        assertTrue(clickAndCapture("Open").contains("[open] " + fallback));
        assertEquals(fallback.toString(), LibraryUserPrefs.getDownloadPath());
        await("field \"" + fallback + "\"");
    }

    @Test
    void discordLinkAsksFirstAndReturnsEitherWay() {
        openWith();
        class_437 library = screen();
        clickLabel("Discord");
        // The link first opens a confirmation screen of type class_407. Yes opens the link and No
        // opens nothing, and both return to the same library instance.
        assertInstanceOf(class_407.class, screen());
        assertTrue(clickAndCapture("Yes").contains("[open] https://discord.example/invite"));
        assertSame(library, screen());
        clickLabel("Discord");
        assertFalse(clickAndCapture("No").contains("[open]"));
        assertSame(library, screen());
    }

    @Test
    void theGridScrollsByButtonsWheelAndScrollBar() {
        List<LibraryEntry> entries = new ArrayList<>();
        // 14 entries named n01 to n14, so the names sort in number order.
        for (int i = 1; i <= 14; i++) entries.add(entry("j10-" + i, String.format("n%02d", i), null));
        openWith(entries.toArray(new LibraryEntry[0]));
        clickLabel("\u25bc");
        // One press moves the first card from n01 to n05, and the button then draws inactive.
        await("text \"n05\" at 16,63");
        await("button \"\u25bc\" at 422,10 18x18 inactive");
        scroll(300, 300, 1);
        await("text \"n01\" at 16,63");
        // The thumb draws at 58 for 0 and at 472 for 1, so the track starts at 58 with a travel of
        // 414. A click at 500 gives (500-58-16)/414, above 1, so it clamps to 1. A drag to 60
        // gives a value below 0, so it clamps to 0.
        await("scroller.png\" at 938,58");
        click(944, 500);
        await("scroller.png\" at 938,472");
        drag(944, 60);
        await("text \"n01\" at 16,63");
        await("scroller.png\" at 938,58");

        // At the smaller size the bar sits at a new place, and a click near its bottom end puts
        // the thumb at 172.
        CLIENT.resize(426, 240);
        click(410, 200);
        await("scroller.png\" at 404,172");
        CLIENT.resize(960, 540);
    }

    @Test
    void cardsShowTheirPreviewsOrWhyNot() {
        // Three cards: a real PNG, bytes that are not an image, and no preview URL. Each shows its
        // own result.
        serve("/j11.png", 200, png());
        serve("/j11-bad.png", 200, "not an image at all".getBytes());
        LibraryEntry shown = entry("j11a", "Shown", null);
        shown.previewUrl = url("/j11.png");
        LibraryEntry broken = entry("j11b", "Broken", null);
        broken.previewUrl = url("/j11-bad.png");
        serveIndex(shown, broken, entry("j11c", "None", null));
        openLibrary();
        await("Preview failed: [Preview Decode Error]");
        List<String> lines = await("texture \"library:preview/");
        assertTrue(lines.contains("text \"No Preview\" at 252,116"), lines::toString);
    }

    @Test
    void closeReleasesThePreviewTextures() {
        serve("/j12.png", 200, png());
        LibraryEntry entry = entry("j12", "Pictured", null);
        entry.previewUrl = url("/j12.png");
        openWith(entry);
        // Takes the texture id from the first quoted part of the drawn texture line.
        String line = await("texture \"library:preview/").stream().filter(l -> l.startsWith("texture \"library:")).findFirst().get();
        class_2960 id = class_2960.method_12829(line.split("\"")[1]);
        assertNotNull(CLIENT.method_1531().getTexture(id));
        clickLabel("Close");
        assertNull(screen());
        // Close clears the screen, and the preview texture is no longer registered.
        assertNull(CLIENT.method_1531().getTexture(id));
    }

    @Test
    void resizeKeepsTheSearchAndTheFolder() {
        openWith(entry("j13a", "Tower", null), entry("j13b", "Wall", null));
        typeInto(90, 15, "tow");
        typeInto(12, 520, folder.toString());
        CLIENT.resize(800, 400);
        List<String> lines = await("Loaded (1/2)");
        // After resizing to 800 x 400, both fields keep their text at the new positions, and the
        // search still filters to 1 of 2.
        assertTrue(lines.contains("field \"tow\" at 86,10 220x18"));
        assertTrue(lines.contains("field \"" + folder + "\" at 10,378 632x18"));
        CLIENT.resize(960, 540);
    }

    @Test
    void detailsShowInfoPreviewAndGallery() {
        serve("/j14.png", 200, png());
        LibraryEntry entry = entry("j14", "Grand Hall", null);
        entry.author = "Ash";
        entry.category = "castle";
        entry.minecraftVersion = "1.21.9";
        entry.fileType = "litematic";
        entry.fileName = "hall.litematic";
        entry.description = "A hall for feasts, with long tables, banners on every wall and a throne at the far end.";
        entry.previewUrl = url("/j14.png");
        // The empty first gallery item still counts, so 1 plus 21 URLs gives the "1 / 22" counter.
        entry.gallery = new ArrayList<>(List.of(""));
        for (int i = 0; i < 21; i++) entry.gallery.add(url("/j14.png"));
        openWith(entry);
        clickLabel("Info");
        List<String> lines = await("texture \"library:preview/");
        // Waits until the gallery thumbnail at 103,400 is drawn before reading the frame.
        await("at 103,400 42x24");
        for (String drawn : List.of("Grand Hall", "Ash  -  castle", "Author:", "Ash", "castle", "1.21.9",
                "litematic", "hall.litematic", "1 / 22", "A hall for feasts, with long tables, banners", "on every wall and a throne at the far end.")) {
            assertTrue(drawn(lines, "text \"" + drawn + "\""), drawn);
        }
        // The click moves the counter from 1 to 3. After a wheel step of -1 at 100,400, the next
        // click reaches 11.
        click(154 + 24, 388 + 24);
        await("text \"3 / 22\"");
        scroll(100, 400, -1);
        click(46 + 24, 388 + 24);
        await("text \"11 / 22\"");
    }

    @Test
    void materialsAreCountedFromTheSchematicOrTellWhyNot() {
        Map<String, Integer> palette = new LinkedHashMap<>();
        // Kind k is written k+1 times, so 20 kinds fill 20*21/2 = 210 bytes. That gives 210 blocks
        // in all and 20 for block_19, the largest count. Every value is below 128, so each takes
        // one byte.
        byte[] data = new byte[20 * 21 / 2];
        int at = 0;
        for (int kind = 0; kind < 20; kind++) {
            palette.put(String.format("minecraft:block_%02d", kind), kind);
            for (int n = 0; n <= kind; n++) data[at++] = (byte) kind;
        }
        openWith(entry("j15a", "Many kinds", schematic(data.length, 1, 1, palette, data, true)), entry("j15b", "Unreadable", "junk".getBytes()));
        // Materials saves the file into this folder, as the later test shows when it deletes
        // Kept.schem.
        LibraryUserPrefs.setDownloadPath(folder.toString());
        clickLabel("Info", 0);
        clickLabel("Materials");
        List<String> lines = await("210 blocks");
        assertTrue(drawn(lines, "text \"20 materials\""), lines::toString);
        assertTrue(lines.contains("item \"minecraft:block_19\" at 638,176"), lines::toString);
        assertTrue(lines.contains("text \"x20\" at 880,179"), lines::toString);
        // Five wheel steps down show rows 4-20, and block_00 with count 1 ends up last, at
        // 638,432.
        for (int i = 0; i < 5; i++) scroll(700, 300, -1);
        await("text \"4-20 / 20\"");
        assertTrue(render().contains("item \"minecraft:block_00\" at 638,432"), () -> render().toString());

        clickLabel("Back");
        clickLabel("Info", 1);
        clickLabel("Materials");
        // The second entry's file is "junk", so reading it fails with the entry's file name in the
        // message.
        await("text \"Failed to read materials from");
    }

    @Test
    void downloadsFromTheDetailsScreen() throws Exception {
        LibraryUserPrefs.setDownloadPath(folder.toString());
        openWith(entry("j16a", "Kept", SCHEMATIC), entry("j16b", "Lost", null));
        clickLabel("Info", 0);
        clickLabel("Materials");
        await("3 blocks");
        // Materials already wrote Kept.schem, otherwise this delete would throw. Removing it
        // proves that Download writes the file again.
        Files.delete(folder.resolve("Kept.schem"));
        clickLabel("Download");
        await("Saved to Kept.schem");
        assertArrayEquals(SCHEMATIC, Files.readAllBytes(folder.resolve("Kept.schem")));
        clickLabel("Back");
        clickLabel("Info", 1);
        clickLabel("Download");
        await("Download failed: Download HTTP 404");
    }

    @Test
    void backAndCloseReturnToTheLibrary() {
        openWith(entry("j17", "Somewhere", null));
        class_437 library = screen();
        clickLabel("Info");
        assertInstanceOf(LibraryDetailsScreen.class, screen());
        clickLabel("Back");
        // Both Back and Close return to the same library instance, not to a new one.
        assertSame(library, screen());
        await("Featured builds loaded");
        clickLabel("Info");
        clickLabel("Close");
        assertSame(library, screen());
    }
}
