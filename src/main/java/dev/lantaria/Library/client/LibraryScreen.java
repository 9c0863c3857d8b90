/*
 * Shows a scrollable four-column grid of featured build entries fetched through LibraryManager. It
 * adds a search box, four filter modes, per-entry favorite, like and dislike toggles, and Download
 * and Info actions on each card. After the widgets are built, loadLibrary fills allEntries
 * asynchronously, and rebuildFiltered derives the sorted, filtered list that renderGrid draws
 * starting from listScrollRow. Each frame, renderGrid records the hit areas of every drawn card in
 * entryRects, and the click handler tests clicks against that list, so clicks act on the layout of
 * the last rendered frame. Results from fetches and downloads are posted back through
 * class_310.method_1551().execute before they change entries, previews or the shared status text.
 */
package dev.lantaria.Library.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_407;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

@Environment(EnvType.CLIENT)
public final class LibraryScreen extends class_437 {
    /**
     * Layout constants in pixels; PAD is the outer margin and GAP the spacing between cards, used
     * both between rows and between columns of the grid.
     */
    private static final int PAD = 10;
    private static final int GAP = 10;
    /**
     * Subtracted from the screen height to get mainH, the region above the bottom bar that holds
     * the header and the list.
     */
    private static final int BOTTOM_BAR_H = 26;
    private static final int SCROLLBAR_W = 12;

    /**
     * MAX_VISIBLE_ROWS caps the rows shown at once even on tall screens, MIN_CARD_H is the
     * smallest card height used to decide how many rows fit, and HEADER_TEXT_H is the fixed y
     * where the list starts.
     */
    private static final int MAX_VISIBLE_ROWS = 4;
    private static final int MIN_CARD_H = 112;
    private static final int HEADER_TEXT_H = 58;

    /**
     * LIST_COLS sets how many cards share a row; BTN_W and BTN_H size the Download and Info
     * buttons both when drawn and when hit-tested in EntryRect.
     */
    private static final int LIST_COLS = 4;
    private static final int BTN_H = 14;
    private static final int BTN_W = 52;

    /**
     * Assigned in method_25426 as screen height minus BOTTOM_BAR_H; every list-height calculation
     * reads it, so it must be set before initListScrollBar runs syncScrollControls and
     * getMaxScrollRow.
     */
    private int mainH;

    private class_4185 closeBtn;
    private class_4185 refreshBtn;
    private class_4185 upBtn;
    private class_4185 downBtn;
    private class_4185 browseBtn;
    private class_4185 discordBtn;

    private class_4185 filterAllBtn;
    private class_4185 filterFavBtn;
    private class_4185 filterLikedBtn;
    private class_4185 filterDislikedBtn;

    private SimpleScrollSlider listScrollSlider;

    private class_342 searchField;
    private class_342 downloadPathField;

    /**
     * allEntries holds the whole fetched index; filtered is replaced with a new list on every
     * rebuildFiltered and is what the grid, the counter and the scroll range read.
     */
    private final List<LibraryEntry> allEntries = new ArrayList<>();
    private List<LibraryEntry> filtered = new ArrayList<>();

    /**
     * Preview textures keyed by entry id; previewLoading holds ids with a fetch in flight so the
     * per-frame card drawing does not start duplicate requests for the same entry.
     */
    private final Map<String, class_2960> previewTextures = new HashMap<>();
    private final Set<String> previewLoading = new HashSet<>();

    /**
     * listScrollRow counts grid rows, not entries; the first drawn entry is listScrollRow *
     * LIST_COLS. visibleListRows is overwritten on each render.
     */
    private int listScrollRow = 0;
    private int visibleListRows = 5;

    /**
     * Shared status line written by the loading, preview, download and folder-open paths;
     * whichever writes last decides what is shown to the right of the down arrow.
     */
    private String statusText = "Loading featured builds...";
    private int statusColor = 0xFFAAAAAA;

    /**
     * Selects which preference condition rebuildFiltered applies after the text search; ALL adds
     * no condition.
     */
    private FilterMode filterMode = FilterMode.ALL;

    @Environment(EnvType.CLIENT)
    private enum FilterMode {
        ALL,
        FAVORITES,
        LIKED,
        DISLIKED
    }

    /**
     * Cleared and refilled during every render, one rect per drawn card, and read by the click
     * handler; entries scrolled out of view have no rect and cannot be clicked.
     */
    private final List<EntryRect> entryRects = new ArrayList<>();

    @Environment(EnvType.CLIENT)
    private static final class EntryRect {
        final LibraryEntry entry;
        final int x, y, w, h;
        final int favoriteX, likeX, dislikeX;
        final int actionY;
        final int downloadX, downloadY;
        final int infoX, infoY;

        EntryRect(
                LibraryEntry entry,
                int x, int y, int w, int h,
                int favoriteX, int likeX, int dislikeX, int actionY,
                int downloadX, int downloadY,
                int infoX, int infoY
        ) {
            this.entry = entry;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.favoriteX = favoriteX;
            this.likeX = likeX;
            this.dislikeX = dislikeX;
            this.actionY = actionY;
            this.downloadX = downloadX;
            this.downloadY = downloadY;
            this.infoX = infoX;
            this.infoY = infoY;
        }

        /**
         * Whole-card test, checked first in the click handler so that a click on a card's empty
         * space is still consumed.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }

        /**
         * The three toggle tests share actionY and a fixed 14 by 14 size, matching the size
         * drawEntryCard passes to drawMiniToggle.
         */
        boolean favorite(double mx, double my) {
            return mx >= favoriteX && mx < favoriteX + 14
                    && my >= actionY && my < actionY + 14;
        }

        boolean like(double mx, double my) {
            return mx >= likeX && mx < likeX + 14
                    && my >= actionY && my < actionY + 14;
        }

        boolean dislike(double mx, double my) {
            return mx >= dislikeX && mx < dislikeX + 14
                    && my >= actionY && my < actionY + 14;
        }

        /**
         * Uses the same BTN_W by BTN_H size that drawSmallButton is given, so the hit area matches
         * the drawn Download button.
         */
        boolean download(double mx, double my) {
            return mx >= downloadX && mx < downloadX + BTN_W
                    && my >= downloadY && my < downloadY + BTN_H;
        }

        boolean info(double mx, double my) {
            return mx >= infoX && mx < infoX + BTN_W
                    && my >= infoY && my < infoY + BTN_H;
        }
    }

    public LibraryScreen() {
        super(class_2561.method_43470("Featured Builds"));
    }

    /**
     * Builds an absolute, normalized path to library/schematics under the game directory; used
     * whenever both the field text and the saved preference are empty.
     */
    private String getDefaultDownloadPath() {
        return FabricLoader.getInstance()
                .getGameDir()
                .resolve("library")
                .resolve("schematics")
                .toAbsolutePath()
                .normalize()
                .toString();
    }

    /**
     * Order matters here: mainH is set first because initListScrollBar sizes the slider from
     * getListHeight and syncScrollControls reads getMaxScrollRow. Loading starts last, after every
     * widget exists, so its callbacks can refilter and update the scroll controls.
     */
    protected void method_25426() {
        this.mainH = this.field_22790 - BOTTOM_BAR_H;

        this.method_37067();
        initTopBar();
        initBottomBar();
        initListScrollBar();

        loadLibrary(false);
    }

    /**
     * Lays out the top row left to right with a running x: Refresh at PAD, the search field at 86,
     * a 90 pixel gap for the counter, then the up arrow at 402 and the down arrow at 422. Close is
     * right-aligned, and the filter buttons go on a second row 22 pixels lower.
     */
    private void initTopBar() {
        final int y = PAD;
        int x = PAD;

        this.refreshBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"),
                b -> loadLibrary(true)).method_46434(x, y, 70, 18).method_46431());
        x += 76;

        this.searchField = new class_342(this.field_22793, x, y, 220, 18, class_2561.method_43470("Search"));
        this.searchField.method_47404(class_2561.method_43470("Search featured builds..."));
        // Each keystroke resets to the first row before refiltering, so the new results are shown
        // from the top.
        this.searchField.method_1863(s -> {
            this.listScrollRow = 0;
            rebuildFiltered();
        });
        this.method_37063(this.searchField);
        x += 226;

        // room for the "Loaded (n/m)" counter drawn right of the search field
        x += 90;

        // Both arrows clamp, up at row 0 and down at getMaxScrollRow, and syncScrollControls then
        // updates their enabled state and the slider position.
        this.upBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470("\u25b2"), b -> {
            this.listScrollRow = Math.max(0, this.listScrollRow - 1);
            syncScrollControls();
        }).method_46434(x, y, 18, 18).method_46431());
        x += 20;

        this.downBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470("\u25bc"), b -> {
            this.listScrollRow = Math.min(getMaxScrollRow(), this.listScrollRow + 1);
            syncScrollControls();
        }).method_46434(x, y, 18, 18).method_46431());

        this.closeBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470("Close"),
                b -> this.method_25419()).method_46434(this.field_22789 - PAD - 80, y, 80, 18).method_46431());

        // Each filter button sets filterMode, resets to row 0 and refilters; Favorites is 80 wide
        // and Disliked 78, so filterX is advanced by the width actually used each time.
        final int filterY = PAD + 22;
        int filterX = PAD;
        final int fw = 68;

        this.filterAllBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470("All"), b -> {
            this.filterMode = FilterMode.ALL;
            this.listScrollRow = 0;
            rebuildFiltered();
        }).method_46434(filterX, filterY, fw, 18).method_46431());
        filterX += fw + 4;

        this.filterFavBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470("Favorites"), b -> {
            this.filterMode = FilterMode.FAVORITES;
            this.listScrollRow = 0;
            rebuildFiltered();
        }).method_46434(filterX, filterY, 80, 18).method_46431());
        filterX += 80 + 4;

        this.filterLikedBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470("Liked"), b -> {
            this.filterMode = FilterMode.LIKED;
            this.listScrollRow = 0;
            rebuildFiltered();
        }).method_46434(filterX, filterY, fw, 18).method_46431());
        filterX += fw + 4;

        this.filterDislikedBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470("Disliked"), b -> {
            this.filterMode = FilterMode.DISLIKED;
            this.listScrollRow = 0;
            rebuildFiltered();
        }).method_46434(filterX, filterY, 78, 18).method_46431());
    }

    /**
     * Lays out the bottom bar from the right: the invite button ends PAD from the right edge, Open
     * sits gap pixels to its left, and the path field fills what remains. With width 800, discordX
     * is 710, browseX is 648 and the field is 632 wide, never less than 120.
     */
    private void initBottomBar() {
        final int barY = this.field_22790 - BOTTOM_BAR_H;
        final int y = barY + 4;

        final int discordW = 80;
        final int openW     = 56;
        final int gap       = 6;

        final int discordX = this.field_22789 - PAD - discordW;
        // Clicking goes through openLink rather than opening the link directly.
        this.discordBtn = this.method_37063(
                class_4185.method_46430(
                                class_2561.method_43470("Discord"),
                                b -> openLink("https://discord.example/invite")
                        )
                        .method_46434(discordX, y, discordW, 18)
                        .method_46436(
                                class_7919.method_47407(
                                        class_2561.method_43470(
                                                "Share your builds on Discord for a chance to get featured"
                                        ).method_27692(class_124.field_1080)
                                )
                        )
                        .method_46431()
        );

        final int browseX = discordX - gap - openW;
        this.browseBtn = this.method_37063(
                class_4185.method_46430(
                                class_2561.method_43470("Open"),
                                b -> {
                                    // An empty field falls back to the default path, which is
                                    // written both into the field and into the saved preference
                                    // before use. Any exception, whether from parsing the path,
                                    // creating the folders or opening them, is caught and only
                                    // reported as an invalid folder path.
                                    try {
                                        String path = this.downloadPathField != null
                                                ? this.downloadPathField.method_1882().trim()
                                                : "";
                                        if (path.isEmpty()) {
                                            path = getDefaultDownloadPath();
                                            if (this.downloadPathField != null) {
                                                this.downloadPathField.method_1852(path);
                                            }
                                            LibraryUserPrefs.setDownloadPath(path);
                                        }

                                        Path dir = Path.of(path);
                                        // Creates the folder and any missing parents first, so a
                                        // path that does not exist yet can still be opened.
                                        Files.createDirectories(dir);
                                        class_156.method_668().method_672(dir.toFile());
                                    } catch (Exception e) {
                                        this.statusText = "Invalid folder path";
                                        this.statusColor = 0xFFFF5555;
                                    }
                                }
                        )
                        .method_46434(browseX, y, openW, 18)
                        .method_46436(
                                class_7919.method_47407(
                                        class_2561.method_43470("Open the selected download folder")
                                                .method_27692(class_124.field_1080)
                                )
                        )
                        .method_46431()
        );

        final int fieldX = PAD;
        // The field spans from PAD to gap pixels before Open, with a floor of 120 pixels on narrow
        // screens.
        final int fieldW = Math.max(120, browseX - gap - fieldX);

        this.downloadPathField = new class_342(
                this.field_22793,
                fieldX,
                y,
                fieldW,
                18,
                class_2561.method_43470("Download Folder")
        );
        this.downloadPathField.method_47404(class_2561.method_43470("Set download folder..."));
        this.downloadPathField.method_1880(512);

        // Restores the saved folder, or the default when none is saved or it is blank. The
        // responder is registered only after the initial text is set, so only later edits reach
        // setDownloadPath.
        String savedPath = LibraryUserPrefs.getDownloadPath();
        if (savedPath == null || savedPath.isBlank()) {
            savedPath = getDefaultDownloadPath();
        }
        this.downloadPathField.method_1852(savedPath);

        this.downloadPathField.method_1863(text -> LibraryUserPrefs.setDownloadPath(text));
        this.method_37063(this.downloadPathField);
    }

    /**
     * Places the slider in a SCROLLBAR_W strip at the right margin, spanning the list vertically;
     * it reads and writes its position only through getScrollProgress and setScrollProgress, so
     * listScrollRow remains the single stored position.
     */
    private void initListScrollBar() {
        int listTop = getListTop();
        int listHeight = getListHeight();
        int sliderX = this.field_22789 - PAD - SCROLLBAR_W;

        this.listScrollSlider = this.method_37063(new SimpleScrollSlider(
                sliderX,
                listTop,
                SCROLLBAR_W,
                listHeight,
                this::getScrollProgress,
                this::setScrollProgress
        ));

        syncScrollControls();
    }

    /**
     * Does nothing without a client reference. Otherwise it shows a class_407 screen whose
     * callback opens the URL through class_156.method_668().method_670 only when passed true, and
     * in either case sets this screen again.
     */
    private void openLink(String url) {
        if (this.field_22787 == null) return;
        this.field_22787.method_1507(new class_407(open -> {
            if (open) class_156.method_668().method_670(url);
            this.field_22787.method_1507(this);
        }, url, true));
    }

    /**
     * Sets a neutral loading status and fetches the index. On success the entry list is replaced,
     * refiltered, and a preview is requested for each entry that passes the filter. On failure one
     * level of cause is unwrapped, so the message shown is the underlying error rather than its
     * wrapper.
     */
    private void loadLibrary(boolean force) {
        this.statusText = "Loading featured builds...";
        this.statusColor = 0xFFAAAAAA;

        LibraryManager.fetchIndex().thenAccept(index -> class_310.method_1551().execute(() -> {
            this.allEntries.clear();
            // A null schematics list leaves allEntries empty instead of failing.
            if (index.schematics != null) this.allEntries.addAll(index.schematics);

            rebuildFiltered();
            this.statusText = "Featured builds loaded";
            this.statusColor = 0xFF55FF55;

            // Previews are requested here only for filtered entries; the others get theirs later
            // when drawEntryCard finds no texture.
            for (LibraryEntry e : this.filtered) requestPreview(e);
        })).exceptionally(err -> {
            class_310.method_1551().execute(() -> {
                Throwable t = err.getCause() != null ? err.getCause() : err;
                this.statusText = "Failed to load featured builds: " + t.getMessage();
                this.statusColor = 0xFFFF5555;
            });
            return null;
        });
    }

    /**
     * Lowercases the query with Locale.ROOT and keeps an entry if the query is empty or is a
     * substring of its name, author, category or description. It then applies the filter mode and
     * sorts by lowercase name, treating a null name as the empty string; null entries are skipped.
     */
    private void rebuildFiltered() {
        String q = (this.searchField == null) ? "" : this.searchField.method_1882().trim().toLowerCase(Locale.ROOT);

        this.filtered = new ArrayList<>();
        for (LibraryEntry e : this.allEntries) {
            if (e == null) continue;

            boolean textMatch =
                    q.isEmpty()
                            || contains(e.name, q)
                            || contains(e.author, q)
                            || contains(e.category, q)
                            || contains(e.description, q);

            if (!textMatch) continue;

            // A continue inside these switch cases moves on to the next entry of the for loop, so
            // an entry is dropped unless its preference matches: Favorites needs isFavorite, Liked
            // needs rating 1 and Disliked rating -1.
            String id = e.id;
            switch (this.filterMode) {
                case FAVORITES -> {
                    if (!LibraryUserPrefs.isFavorite(id)) continue;
                }
                case LIKED -> {
                    if (LibraryUserPrefs.getRating(id) != 1) continue;
                }
                case DISLIKED -> {
                    if (LibraryUserPrefs.getRating(id) != -1) continue;
                }
                case ALL -> {
                }
            }

            this.filtered.add(e);
        }

        // The sort is stable, so entries with equal names keep their index order. The clamp
        // afterwards keeps the row in range when the list shrinks: with 30 entries and 3 visible
        // rows max is 5, and if filtering leaves 9 entries it drops to 0.
        this.filtered.sort(Comparator.comparing(a -> a.name == null ? "" : a.name.toLowerCase(Locale.ROOT)));
        this.listScrollRow = Math.min(this.listScrollRow, getMaxScrollRow());
        syncScrollControls();
    }

    /**
     * Null fields never match; q is already lowercase, so only s is lowered here.
     */
    private boolean contains(String s, String q) {
        return s != null && s.toLowerCase(Locale.ROOT).contains(q);
    }

    /**
     * Total rows round up, so 30 entries over 4 columns make 8 rows; subtracting the visible
     * count, say 3, gives 5 as the last valid listScrollRow. The result is never negative.
     */
    private int getMaxScrollRow() {
        int totalRows = (int) Math.ceil(this.filtered.size() / (double) LIST_COLS);
        int approxVisible = getVisibleRowCount(getListHeight());
        return Math.max(0, totalRows - approxVisible);
    }

    private int getListTop() {
        return HEADER_TEXT_H;
    }

    /**
     * The list runs from HEADER_TEXT_H down to PAD above the bottom bar, with a floor of 80.
     * Screen height 300 gives mainH 274, a bottom of 264 and a height of 206.
     */
    private int getListHeight() {
        int listBottom = this.mainH - PAD;
        return Math.max(80, listBottom - getListTop());
    }

    /**
     * Leaves PAD on both sides plus the scroll bar and one GAP before it; width 800 gives 758,
     * with a floor of 120.
     */
    private int getListWidth() {
        return Math.max(120, this.field_22789 - (PAD * 2) - SCROLLBAR_W - GAP);
    }

    /**
     * Adding one GAP to the height lets the last row fit without a trailing gap: 400 gives 410 /
     * 122 = 3 rows. The result is at least 1 and at most MAX_VISIBLE_ROWS.
     */
    private int getVisibleRowCount(int listHeight) {
        int rowsThatFit = Math.max(1, (listHeight + GAP) / (MIN_CARD_H + GAP));
        return Math.min(MAX_VISIBLE_ROWS, rowsThatFit);
    }

    /**
     * Shares the height left after the gaps between rows evenly, never going below MIN_CARD_H:
     * height 400 with 3 rows gives (400 - 20) / 3 = 126, and height 206 gives one row of 206.
     */
    private int getCardHeight(int listHeight) {
        int visibleRows = getVisibleRowCount(listHeight);
        int totalGap = GAP * Math.max(0, visibleRows - 1);
        return Math.max(MIN_CARD_H, (listHeight - totalGap) / visibleRows);
    }

    /**
     * Maps the row to the 0 to 1 range for the slider: row 2 with max 5 gives 0.4, and with
     * nothing to scroll it reports 0.
     */
    private double getScrollProgress() {
        int max = getMaxScrollRow();
        if (max <= 0) return 0.0D;
        return this.listScrollRow / (double) max;
    }

    /**
     * Inverse of getScrollProgress, rounded and clamped: 0.55 with max 5 gives 2.75, which rounds
     * to row 3.
     */
    private void setScrollProgress(double progress) {
        int max = getMaxScrollRow();
        if (max <= 0) {
            this.listScrollRow = 0;
            syncScrollControls();
            return;
        }

        this.listScrollRow = Math.max(0, Math.min(max, (int) Math.round(progress * max)));
        syncScrollControls();
    }

    /**
     * Up is enabled only above row 0, down only below max, and the slider's field_22763 only when
     * max is positive; field_22764 is set true on each call, and syncFromSource then reads the new
     * progress. The null checks let it run before every widget has been created.
     */
    private void syncScrollControls() {
        int max = getMaxScrollRow();

        if (this.upBtn != null) {
            this.upBtn.field_22763 = this.listScrollRow > 0;
        }

        if (this.downBtn != null) {
            this.downBtn.field_22763 = this.listScrollRow < max;
        }

        if (this.listScrollSlider != null) {
            this.listScrollSlider.field_22763 = max > 0;
            this.listScrollSlider.field_22764 = true;
            this.listScrollSlider.syncFromSource();
        }
    }

    /**
     * Skips null ids and ids that already have a texture or a fetch in flight. The loading mark is
     * cleared on success and on failure, so a later draw may ask again; a null texture id stores
     * nothing, and errors also go to the shared status line.
     */
    private void requestPreview(LibraryEntry entry) {
        if (entry == null || entry.id == null) return;
        if (this.previewTextures.containsKey(entry.id)) return;
        if (this.previewLoading.contains(entry.id)) return;
        this.previewLoading.add(entry.id);

        LibraryManager.fetchPreviewTexture(entry).thenAccept(id -> class_310.method_1551().execute(() -> {
            this.previewLoading.remove(entry.id);
            if (id != null) this.previewTextures.put(entry.id, id);
        })).exceptionally(err -> {
            class_310.method_1551().execute(() -> {
                this.previewLoading.remove(entry.id);
                Throwable t = err.getCause() != null ? err.getCause() : err;
                this.statusText = "Preview failed: " + t.getMessage();
                this.statusColor = 0xFFFF5555;
            });
            return null;
        });
    }

    /**
     * Only cards drawn in the last render can be hit. Within a card the controls are tested in the
     * order favorite, like, dislike, Download, Info, and a click elsewhere on the card is consumed
     * with no action. Toggles refilter at once, so under a Favorites, Liked or Disliked filter a
     * card can drop out of view as soon as it is clicked.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mx = click.comp_4798();
        double my = click.comp_4799();

        for (EntryRect r : this.entryRects) {
            if (!r.contains(mx, my)) continue;

            if (r.favorite(mx, my)) {
                LibraryUserPrefs.toggleFavorite(r.entry.id);
                rebuildFiltered();
                return true;
            }

            if (r.like(mx, my)) {
                // The rating is set unconditionally; clicking like on an entry already rated 1
                // passes 1 again.
                LibraryUserPrefs.setRating(r.entry.id, 1);
                rebuildFiltered();
                return true;
            }

            if (r.dislike(mx, my)) {
                LibraryUserPrefs.setRating(r.entry.id, -1);
                rebuildFiltered();
                return true;
            }

            if (r.download(mx, my)) {
                this.statusText = "Downloading " + safeName(r.entry.name) + "...";
                this.statusColor = 0xFFAAAAAA;

                // The folder is taken from the field text, then the saved preference, then the
                // default path, and the chosen path is saved back before the download starts.
                String customPath = this.downloadPathField != null ? this.downloadPathField.method_1882().trim() : "";
                if (customPath.isEmpty()) {
                    customPath = LibraryUserPrefs.getDownloadPath();
                }
                if (customPath == null || customPath.isBlank()) {
                    customPath = getDefaultDownloadPath();
                }

                LibraryUserPrefs.setDownloadPath(customPath);

                // On success only the file name of the returned path is shown, not the full
                // folder.
                LibraryManager.downloadSchematic(r.entry, customPath).thenAccept(path -> class_310.method_1551().execute(() -> {
                    this.statusText = "Downloaded to " + path.getFileName();
                    this.statusColor = 0xFF55FF55;
                })).exceptionally(err -> {
                    class_310.method_1551().execute(() -> {
                        Throwable t = err.getCause() != null ? err.getCause() : err;
                        this.statusText = "Download failed: " + t.getMessage();
                        this.statusColor = 0xFFFF5555;
                    });
                    return null;
                });
                return true;
            }

            // Opens LibraryDetailsScreen with this screen as parent and the cached preview, which
            // is null if none has loaded yet.
            if (r.info(mx, my)) {
                if (this.field_22787 != null) {
                    this.field_22787.method_1507(new LibraryDetailsScreen(this, r.entry, this.previewTextures.get(r.entry.id)));
                }
                return true;
            }

            return true;
        }

        return super.method_25402(click, doubled);
    }

    /**
     * Either wheel axis scrolls, with vertical preferred. A positive amount moves up one row and a
     * negative one down one row, but only while the pointer is inside the list rectangle;
     * elsewhere the event goes to the superclass.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double amount = verticalAmount != 0.0D ? verticalAmount : horizontalAmount;

        int contentLeft = PAD;
        int contentW = getListWidth();
        int listTop = getListTop();
        int listH = getListHeight();

        if (mouseX >= contentLeft && mouseX < contentLeft + contentW
                && mouseY >= listTop && mouseY < listTop + listH) {
            if (amount > 0) {
                this.listScrollRow = Math.max(0, this.listScrollRow - 1);
            } else if (amount < 0) {
                this.listScrollRow = Math.min(getMaxScrollRow(), this.listScrollRow + 1);
            }
            syncScrollControls();
            return true;
        }

        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Drawn in this order: a full-screen dim, the darker main panel, the bottom bar, the widgets
     * via super, then the title, counter and status text, and finally the grid.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0x66000000);
        ctx.method_25294(0, 0, this.field_22789, this.mainH, 0xCC000000);
        drawRectBorder(ctx, 0, 0, this.field_22789, this.mainH, 0xFF3A3A3A);

        final int barY = this.field_22790 - BOTTOM_BAR_H;
        ctx.method_25294(0, barY, this.field_22789, this.field_22790, 0xDD0A0A0A);
        drawRectBorder(ctx, 0, barY, this.field_22789, BOTTOM_BAR_H, 0xFF2F2F2F);

        super.method_25394(ctx, mouseX, mouseY, delta);

        ctx.method_27535(this.field_22793, class_2561.method_43470("Featured Builds"), PAD, PAD + 42, 0xFFFFFFFF);

        if (this.searchField != null) {
            // Shows filtered over total entries, placed 8 pixels right of the search field and 5
            // pixels below its top.
            String loadedText = "Loaded (" + this.filtered.size() + "/" + this.allEntries.size() + ")";
            int loadedX = this.searchField.method_46426() + this.searchField.method_25368() + 8;
            int loadedY = this.searchField.method_46427() + 5;
            ctx.method_27535(this.field_22793, class_2561.method_43470(loadedText), loadedX, loadedY, 0xFF55FF55);
        }

        if (this.downBtn != null) {
            int statusX = this.downBtn.method_46426() + this.downBtn.method_25368() + 8;
            int statusY = this.downBtn.method_46427() + 5;
            ctx.method_27535(this.field_22793, class_2561.method_43470(this.statusText), statusX, statusY, this.statusColor);
        }

        int contentLeft = PAD;
        int contentW = getListWidth();
        int listTop = getListTop();
        int listH = getListHeight();

        renderGrid(ctx, contentLeft, listTop, contentW, listH, mouseX, mouseY);
    }

    /**
     * entryRects is cleared first so rects from the previous frame cannot be hit. Column width
     * splits what is left of the list width after the gaps: 758 wide gives (758 - 30) / 4 = 182.
     */
    private void renderGrid(class_332 ctx, int x, int y, int w, int h, int mouseX, int mouseY) {
        this.entryRects.clear();

        this.visibleListRows = getVisibleRowCount(h);
        int cardH = getCardHeight(h);

        int cols = LIST_COLS;
        int totalGap = GAP * (cols - 1);
        // The columns share the width passed in, so no card reaches past the list.
        int colW = (w - totalGap) / cols;

        // Drawing starts at entry listScrollRow * 4 and covers at most visibleListRows full rows;
        // at row 2 with 3 visible rows it shows entries 8 to 19.
        int startIndex = this.listScrollRow * cols;
        int maxVisible = this.visibleListRows * cols;
        int endIndex = Math.min(this.filtered.size(), startIndex + maxVisible);

        // All card drawing happens between method_44379, given the list rectangle, and
        // method_44380.
        ctx.method_44379(x, y, x + w, y + h);

        int yy = y;
        for (int row = 0; row < this.visibleListRows; row++) {
            for (int col = 0; col < cols; col++) {
                int idx = startIndex + (row * cols) + col;
                // Cells past the last entry stay empty, but yy still advances once per row.
                if (idx >= endIndex) continue;

                int xx = x + col * (colW + GAP);
                drawEntryCard(ctx, this.filtered.get(idx), xx, yy, colW, cardH, mouseX, mouseY);
            }
            yy += cardH + GAP;
        }

        ctx.method_44380();
    }

    /**
     * A card has, from top to bottom, an 18 pixel header with the name, the author at 22, the
     * category at 33, a preview from 46, and the Download and Info buttons 6 pixels above the
     * bottom. The three toggles are right-aligned 16 pixels apart in the header, and the rect
     * added at the end stores these same positions for click tests.
     */
    private void drawEntryCard(class_332 ctx, LibraryEntry e, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg     = hover ? 0x1AFFFFFF : 0x14000000;
        int border = hover ? 0xFF4A4A4A : 0xFF2F2F2F;

        ctx.method_25294(x, y, x + w, y + h, bg);
        drawRectBorder(ctx, x, y, w, h, border);

        final int headerH = 18;
        ctx.method_25294(x + 1, y + 1, x + w - 1, y + 1 + headerH, 0x14000000);

        String name = safeName(e.name);
        String author = (e.author == null) ? "Unknown" : e.author;
        String category = (e.category == null) ? "other" : e.category;

        // The name is trimmed to w - 60 to leave room for the three toggles on its right.
        ctx.method_51439(this.field_22793, class_2561.method_43470(trimToWidth(name, w - 60)), x + 6, y + 5, 0xFFFFFFFF, false);
        ctx.method_51439(this.field_22793, class_2561.method_43470(trimToWidth(author, w - 12)), x + 6, y + 22, 0xFFAAAAAA, false);
        ctx.method_51439(this.field_22793, class_2561.method_43470(trimToWidth(category, w - 12)), x + 6, y + 33, 0xFF55FFFF, false);

        boolean favorite = LibraryUserPrefs.isFavorite(e.id);
        int rating = LibraryUserPrefs.getRating(e.id);

        int actionY = y + 4;
        int dislikeX = x + w - 16;
        int likeX = dislikeX - 16;
        int favoriteX = likeX - 16;

        boolean favoriteHover = mouseX >= favoriteX && mouseX < favoriteX + 14 && mouseY >= actionY && mouseY < actionY + 14;
        boolean likeHover = mouseX >= likeX && mouseX < likeX + 14 && mouseY >= actionY && mouseY < actionY + 14;
        boolean dislikeHover = mouseX >= dislikeX && mouseX < dislikeX + 14 && mouseY >= actionY && mouseY < actionY + 14;

        drawMiniToggle(ctx, favoriteX, actionY, 14, 14, favorite ? "\u2605" : "\u2606", favoriteHover, favorite ? 0x33FFFF66 : 0x22000000);
        drawMiniToggle(ctx, likeX, actionY, 14, 14, "\u2191", likeHover, rating == 1 ? 0x3300FF66 : 0x22000000);
        drawMiniToggle(ctx, dislikeX, actionY, 14, 14, "\u2193", dislikeHover, rating == -1 ? 0x33FF4444 : 0x22000000);

        // At most one tooltip is drawn per card, chosen in the order favorite, like, dislike; the
        // toggles do not overlap, so the pointer can be over only one of them.
        if (favoriteHover) {
            ctx.method_51447(
                    this.field_22793,
                    this.field_22793.method_1728(class_2561.method_43470(favorite ? "Remove favorite" : "Favorite"), 200),
                    mouseX, mouseY
            );
        } else if (likeHover) {
            ctx.method_51447(this.field_22793, this.field_22793.method_1728(class_2561.method_43470("Like"), 200), mouseX, mouseY);
        } else if (dislikeHover) {
            ctx.method_51447(this.field_22793, this.field_22793.method_1728(class_2561.method_43470("Dislike"), 200), mouseX, mouseY);
        }

        // Preview width is a third of the card, clamped to 72 to 92, and its height is capped at
        // 60 and by the space above the buttons: a 182 by 126 card gives width 72, buttonY at y +
        // 106, and height min(60, 98 - 46) = 52.
        int buttonY = y + h - BTN_H - 6;

        int previewX = x + 6;
        int previewY = y + 46;
        int previewW = Math.min(92, Math.max(72, w / 3));
        int maxPreviewBottom = buttonY - 8;
        int previewH = Math.max(0, Math.min(60, maxPreviewBottom - previewY));

        // When no texture is cached, requestPreview is called from within the draw, where
        // duplicates are skipped, and a placeholder is drawn instead. When the buttons leave no
        // room, previewH is 0 and nothing is drawn or requested.
        class_2960 tex = e.id != null ? this.previewTextures.get(e.id) : null;

        if (previewH > 0 && tex != null) {
            ctx.method_25290(class_10799.field_56883, tex, previewX, previewY, 0.0F, 0.0F, previewW, previewH, previewW, previewH);
            drawRectBorder(ctx, previewX - 1, previewY - 1, previewW + 2, previewH + 2, 0xFF2F2F2F);
        } else if (previewH > 0) {
            requestPreview(e);
            ctx.method_25294(previewX, previewY, previewX + previewW, previewY + previewH, 0x22000000);
            drawRectBorder(ctx, previewX, previewY, previewW, previewH, 0xFF2F2F2F);
            ctx.method_51439(this.field_22793, class_2561.method_43470("No Preview"), previewX + 4, previewY + 12, 0xFFAAAAAA, false);
        }

        int detailsX = previewX + previewW + 10;
        String version = (e.minecraftVersion == null) ? "?" : e.minecraftVersion;
        ctx.method_51439(this.field_22793, class_2561.method_43470("MC: " + version), detailsX, y + 49, 0xFFE0E0E0, false);

        String desc = (e.description == null) ? "" : e.description;
        // The description sits at y + 63 unless that would overlap the buttons, in which case it
        // moves up to one font line plus 4 pixels above them.
        int descY = Math.min(y + 63, buttonY - this.field_22793.field_2000 - 4);
        ctx.method_51439(
                this.field_22793,
                class_2561.method_43470(trimToWidth(desc, w - (detailsX - x) - 8)),
                detailsX,
                descY,
                0xFFBFBFBF,
                false
        );

        int downloadX = x + 6;
        int infoX = downloadX + BTN_W + 6;

        boolean downloadHover = mouseX >= downloadX && mouseX < downloadX + BTN_W && mouseY >= buttonY && mouseY < buttonY + BTN_H;
        boolean infoHover = mouseX >= infoX && mouseX < infoX + BTN_W && mouseY >= buttonY && mouseY < buttonY + BTN_H;

        drawSmallButton(ctx, downloadX, buttonY, BTN_W, BTN_H, "Download", downloadHover, 0x2200FFFF);
        drawSmallButton(ctx, infoX, buttonY, BTN_W, BTN_H, "Info", infoHover, 0x22AAAAFF);

        // Uses the same positions drawn above, so hit tests line up with what is on screen.
        this.entryRects.add(new EntryRect(
                e, x, y, w, h,
                favoriteX, likeX, dislikeX, actionY,
                downloadX, buttonY,
                infoX, buttonY
        ));
    }

    /**
     * On hover the tint's alpha byte is raised by 0x33, so 0x22000000 becomes 0x55000000; the
     * tints used here have alpha of at most 0x33, so the sum never carries out of the top byte.
     */
    private void drawMiniToggle(class_332 ctx, int x, int y, int w, int h, String label, boolean hover, int tint) {
        int bg = hover ? (0x33000000 + tint) : tint;
        ctx.method_25294(x, y, x + w, y + h, bg);
        drawRectBorder(ctx, x, y, w, h, 0xFF2F2F2F);

        int tw = this.field_22793.method_1727(label);
        int tx = x + (w - tw) / 2;
        int ty = y + 3;
        ctx.method_51439(this.field_22793, class_2561.method_43470(label), tx, ty, 0xFFFFFFFF, false);
    }

    /**
     * Unlike drawMiniToggle, the tint shows only on hover; an idle button uses plain 0x22000000,
     * and on hover 0x22 is added to the alpha, so 0x2200FFFF becomes 0x4400FFFF.
     */
    private void drawSmallButton(class_332 ctx, int x, int y, int w, int h, String label, boolean hover, int tint) {
        int bg = hover ? (0x22000000 + tint) : 0x22000000;
        ctx.method_25294(x, y, x + w, y + h, bg);
        drawRectBorder(ctx, x, y, w, h, 0xFF2F2F2F);

        int tw = this.field_22793.method_1727(label);
        int tx = x + (w - tw) / 2;
        int ty = y + 3;
        ctx.method_51439(this.field_22793, class_2561.method_43470(label), tx, ty, 0xFFFFFFFF, false);
    }

    /**
     * Returns the string unchanged if it fits; otherwise it drops one character at a time from the
     * end until the text plus "..." fits, and if even "..." alone is too wide the result is just
     * "...". Null gives an empty string.
     */
    private static String trimToWidth(String s, int maxPx) {
        if (s == null) return "";
        class_310 mc = class_310.method_1551();
        if (mc == null) return s;

        if (mc.field_1772.method_1727(s) <= maxPx) return s;

        String out = s;
        while (!out.isEmpty() && mc.field_1772.method_1727(out + "...") > maxPx) {
            out = out.substring(0, out.length() - 1);
        }
        return out + "...";
    }

    /**
     * Blank or null names appear as Unnamed, both on cards and in the download status.
     */
    private static String safeName(String s) {
        return (s == null || s.isBlank()) ? "Unnamed" : s;
    }

    /**
     * Draws four 1 pixel strips along the inside of the w by h box: top, bottom, left and right.
     */
    private static void drawRectBorder(class_332 ctx, int x, int y, int w, int h, int color) {
        ctx.method_25294(x, y, x + w, y + 1, color);
        ctx.method_25294(x, y + h - 1, x + w, y + h, color);
        ctx.method_25294(x, y, x + 1, y + h, color);
        ctx.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    public boolean method_25421() {
        return false;
    }

    /**
     * Clears the local texture map, the in-flight set and LibraryManager's preview cache before
     * calling method_1507 with null; the Close button also calls this.
     */
    public void method_25419() {
        this.previewTextures.clear();
        this.previewLoading.clear();
        LibraryManager.clearPreviewCache();
        if (this.field_22787 != null) this.field_22787.method_1507(null);
    }

    /**
     * The text of both fields is read before super.method_25410 and written back afterwards; the
     * list is then refiltered and the row clamped again, since the visible row count can change
     * with the height.
     */
    public void method_25410(int width, int height) {
        String searchText = this.searchField != null ? this.searchField.method_1882() : "";
        String downloadPath = this.downloadPathField != null ? this.downloadPathField.method_1882() : "";

        super.method_25410(width, height);

        if (this.searchField != null) {
            this.searchField.method_1852(searchText);
        }

        if (this.downloadPathField != null) {
            this.downloadPathField.method_1852(downloadPath);
        }

        rebuildFiltered();
        this.listScrollRow = Math.min(this.listScrollRow, getMaxScrollRow());
        syncScrollControls();
    }
}
