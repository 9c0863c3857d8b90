/*
 * Shows one library entry in detail: a large preview with a scrollable gallery of thumbnails on
 * the left, and an info panel on the right with Info and Materials tabs and favorite/like/dislike
 * toggles, plus Back, Download and Close buttons along the bottom. Setup builds one preview slot
 * per image, then starts asynchronous loads of the materials summary and of each preview texture.
 * Each completion is applied inside an execute callback and dropped once the closed flag is set.
 * Drawing, click handling and scroll handling each recompute the same layout from the screen size,
 * so their constants must change together. Resizing reruns setup, which resets scroll, selection
 * and pending loads.
 */
package dev.lantaria.Library.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public final class LibraryDetailsScreen extends class_437 {

    /**
     * The screen that Back and Close return to.
     */
    private final class_437 parent;
    private final LibraryEntry entry;
    /**
     * Texture passed in by the caller and put into slot 0 during setup, so the main image can show
     * before its own fetch completes; a later successful fetch overwrites it.
     */
    private final class_2960 initialPreviewTexture;

    @Environment(EnvType.CLIENT)
    private enum DetailTab {
        INFO,
        MATERIALS
    }

    /**
     * One gallery image: its source URL and its texture. The texture stays null until a load
     * completes; null is drawn as a "..." placeholder in thumbnails, and as Loading... in the
     * preview when no slot has a texture.
     */
    @Environment(EnvType.CLIENT)
    private static final class PreviewSlot {
        final String url;
        class_2960 texture;

        PreviewSlot(String url, class_2960 texture) {
            this.url = url;
            this.texture = texture;
        }
    }

    /**
     * Slot 0 always holds the entry's main preview, even when its URL is null; gallery URLs follow
     * in order, with blank ones skipped.
     */
    private final List<PreviewSlot> slots = new ArrayList<>();
    /**
     * Index into slots of the image shown in the preview; getCurrentTexture resets it to 0 if it
     * falls out of range.
     */
    private int selectedImage = 0;
    /**
     * First gallery row shown. It is clamped to the scrollable range in drawThumbnailRow every
     * frame and moves one row per scroll step.
     */
    private int galleryScrollRow = 0;
    /**
     * Index of the first material line shown; it is clamped both during drawing and in the scroll
     * handler.
     */
    private int materialsScroll = 0;
    /**
     * Set when the screen closes. Each async callback checks it and returns early, so results that
     * arrive late do not touch state.
     */
    private boolean closed = false;

    private String statusText = "";
    /**
     * ARGB colour of statusText: grey while downloading, green on success, red on a download or
     * preview failure.
     */
    private int statusColor = 0xFFAAAAAA;
    private DetailTab activeTab = DetailTab.INFO;
    /**
     * The materials tab shows one of these states, in this order of precedence: loading, error
     * text, then the summary, or "No materials found." when the summary is null.
     */
    private SchematicMaterialsLoader.MaterialSummary materialsSummary;
    private String materialsError = "";
    private boolean materialsLoading = false;

    public LibraryDetailsScreen(class_437 parent, LibraryEntry entry, class_2960 previewTexture) {
        super(class_2561.method_43470("Featured Build"));
        this.parent = parent;
        this.entry = entry;
        this.initialPreviewTexture = previewTexture;
    }

    /**
     * Runs on first show and again from the resize override, so every step here must tolerate
     * being repeated. closed is reset to false so that callbacks started by this round are
     * applied.
     */
    @Override
    protected void method_25426() {
        this.method_37067();
        closed = false;

        // Buttons sit 28 pixels above the bottom edge; the render, click and scroll code use the
        // same buttonsTop value to fit the panels above them.
        int btnY = this.field_22790 - 28;
        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Back"), b -> {
                    if (this.field_22787 != null) this.field_22787.method_1507(parent);
                })
                        .method_46434(10, btnY, 60, 20)
                        .method_46431()
        );

        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Download"), b -> {
                    // The download path is read at click time, so a changed preference applies to
                    // the next download without reopening the screen.
                    String customPath = LibraryUserPrefs.getDownloadPath();
                    statusText = "Downloading " + safe(entry.name) + "...";
                    statusColor = 0xFFAAAAAA;

                    LibraryManager.downloadSchematic(entry, customPath)
                            .thenAccept(path -> class_310.method_1551().execute(() -> {
                                if (closed) return;
                                statusText = "Saved to " + path.getFileName();
                                statusColor = 0xFF55FF55;
                            }))
                            .exceptionally(err -> {
                                class_310.method_1551().execute(() -> {
                                    if (closed) return;
                                    // Unwraps one level: an exception passed along a
                                    // CompletableFuture chain usually carries the real error as
                                    // its cause. When there is no cause, the error itself is
                                    // shown.
                                    Throwable t = err.getCause() != null ? err.getCause() : err;
                                    statusText = "Download failed: " + t.getMessage();
                                    statusColor = 0xFFFF5555;
                                });
                                return null;
                            });
                })
                        .method_46434(this.field_22789 / 2 - 40, btnY, 80, 20)
                        .method_46431()
        );

        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Close"), b -> method_25419())
                        .method_46434(this.field_22789 - 70, btnY, 60, 20)
                        .method_46431()
        );

        // Order matters: buildSlots clears and refills slots, so the initial texture can only be
        // put into slot 0 after it. loadAllPreviews also computes slot indexes that must match the
        // list built here.
        buildSlots();
        loadMaterials();
        if (!slots.isEmpty() && initialPreviewTexture != null) {
            slots.get(0).texture = initialPreviewTexture;
        }
        loadAllPreviews();
    }

    /**
     * Rebuilds slots from the entry and resets the selection and both scroll positions. With a
     * null entry, only the empty slot 0 is added. For a gallery of ["a", " ", " b "] the slots are
     * [main, "a", "b"]: the blank URL is skipped and the others are trimmed.
     */
    private void buildSlots() {
        slots.clear();
        selectedImage = 0;
        galleryScrollRow = 0;
        materialsScroll = 0;

        String mainUrl = entry != null ? entry.previewUrl : null;
        slots.add(new PreviewSlot(mainUrl, null));

        if (entry != null && entry.gallery != null) {
            for (String url : entry.gallery) {
                if (url == null || url.isBlank()) continue;
                slots.add(new PreviewSlot(url.trim(), null));
            }
        }
    }

    /**
     * Clears earlier results, marks loading, then asks SchematicMaterialsLoader for the summary
     * using the current download path. Success stores the summary. Failure stores the cause's
     * message, or a fixed fallback when that message is null, so the error branch in
     * drawMaterialsPanel, which tests for non-blank text, still has something to show. Both
     * outcomes clear the loading flag and reset the list scroll.
     */
    private void loadMaterials() {
        materialsSummary = null;
        materialsError = "";
        materialsLoading = true;
        materialsScroll = 0;
        String customPath = LibraryUserPrefs.getDownloadPath();
        SchematicMaterialsLoader.load(entry, customPath).thenAccept(summary -> class_310.method_1551().execute(() -> {
            if (closed) {
                return;
            }
            materialsSummary = summary;
            materialsLoading = false;
            materialsError = "";
            materialsScroll = 0;
        })).exceptionally(err -> {
            class_310.method_1551().execute(() -> {
                if (closed) {
                    return;
                }
                Throwable t = err.getCause() != null ? err.getCause() : err;
                materialsSummary = null;
                materialsLoading = false;
                materialsError = t.getMessage() == null ? "Failed to load materials." : t.getMessage();
                materialsScroll = 0;
            });
            return null;
        });
    }

    /**
     * Starts one fetch for the main preview, only if its URL is non-blank, and one per non-blank
     * gallery URL. The fetches are independent, so textures can arrive in any order. Each success
     * writes to its own slot. Each failure prints the stack trace and sets the status line through
     * showPreviewFailure, so the last failure to arrive is the one displayed. Nothing happens with
     * a null entry.
     */
    private void loadAllPreviews() {
        if (entry == null) return;

        if (entry.previewUrl != null && !entry.previewUrl.isBlank()) {
            LibraryManager.fetchPreviewTexture(entry)
                    .thenAccept(tex -> class_310.method_1551().execute(() -> {
                        if (closed) return;
                        // A null texture leaves slot 0 as it was, including any initial texture.
                        if (!slots.isEmpty() && tex != null) {
                            slots.get(0).texture = tex;
                        }
                    }))
                    .exceptionally(err -> {
                        err.printStackTrace();
                        showPreviewFailure(err);
                        return null;
                    });
        }

        if (entry.gallery != null) {
            // Blank URLs have no slot, so slots are counted over the kept URLs alone.
            int nextSlot = 1;
            for (int i = 0; i < entry.gallery.size(); i++) {
                String galleryUrl = entry.gallery.get(i);
                if (galleryUrl == null || galleryUrl.isBlank()) continue;
                // Example: gallery ["a", "", "b"] gives slotIndex 1 for "a" and 2 for "b",
                // matching the slots buildSlots made. The bounds check below keeps each write
                // inside the current list.
                final int slotIndex = nextSlot++;

                LibraryManager.fetchPreviewTextureFromUrl(galleryUrl.trim())
                        .thenAccept(tex -> class_310.method_1551().execute(() -> {
                            if (closed) return;
                            if (tex != null && slotIndex >= 0 && slotIndex < slots.size()) {
                                slots.get(slotIndex).texture = tex;
                            }
                        }))
                        .exceptionally(err -> {
                            err.printStackTrace();
                            showPreviewFailure(err);
                            return null;
                        });
            }
        }
    }

    /**
     * Applies the failure message through an execute callback, unwrapping one cause level as the
     * download handler does; the caller's printStackTrace runs before this, without waiting.
     */
    private void showPreviewFailure(Throwable err) {
        class_310.method_1551().execute(() -> {
            if (closed) return;
            Throwable t = err.getCause() != null ? err.getCause() : err;
            statusText = "Preview failed: " + t.getMessage();
            statusColor = 0xFFFF5555;
        });
    }

    /**
     * Draws back to front each frame: dim backdrop, panel and header boxes, the superclass draw,
     * then header text, preview, gallery, info panel and status line. Layout example at 854×480:
     * contentX 36, contentY 90, contentW 782, leftW 500, rightX 554, rightW 264, gallery height
     * 116, preview height 224, thumbnails starting at y 324.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xCC000000);

        int panelX = 20;
        int panelY = 20;
        int panelW = this.field_22789 - 40;
        int panelH = this.field_22790 - 60;

        int headerH = 58;
        ctx.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xFF101010);
        drawBorder(ctx, panelX, panelY, panelW, panelH);
        ctx.method_25294(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + headerH, 0xFF151515);
        drawBorder(ctx, panelX + 1, panelY + 1, panelW - 2, headerH - 1);

        super.method_25394(ctx, mouseX, mouseY, delta);

        int contentX = panelX + 16;
        int contentY = panelY + headerH + 12;
        int contentW = panelW - 32;

        drawHeader(ctx, contentX, panelY + 12, contentW);

        // The left column gets 64% of the content width, kept between 280 and 560 pixels. The
        // right column takes what remains after an 18-pixel gap, but is never given less than 120
        // pixels.
        int leftW = Math.min(560, Math.max(280, (int) (contentW * 0.64f)));
        int rightX = contentX + leftW + 18;
        int rightW = Math.max(120, contentW - leftW - 18);
        int previewX = contentX;
        int previewY = contentY;
        int previewW = leftW;

        int buttonsTop = this.field_22790 - 28;
        int thumbSize = getThumbnailSize();
        int thumbGap = 6;

        // This is the height from the top of the content to 12 pixels above the buttons, shared by
        // the preview and the gallery. The preview keeps at least 90 pixels whatever the gallery
        // takes.
        int leftAvailableH = (buttonsTop - 12) - previewY;
        int galleryH = getGalleryViewportHeight(leftAvailableH);
        int previewH = Math.max(90, leftAvailableH - galleryH - 10);

        drawPreviewArea(ctx, previewX, previewY, previewW, previewH);

        int thumbsY = previewY + previewH + 10;
        drawThumbnailRow(ctx, previewX, thumbsY, previewW, galleryH, thumbSize, thumbGap);
        int infoX = rightX;
        int infoY = contentY;
        int infoH = Math.max(80, (buttonsTop - 12) - infoY);
        drawInfoPanel(ctx, infoX, infoY, rightW, infoH, mouseX, mouseY);

        // The status line sits 52 pixels above the bottom, just above the buttons, and is skipped
        // while blank.
        if (!statusText.isBlank()) {
            ctx.method_27535(this.field_22793, class_2561.method_43470(statusText), contentX, this.field_22790 - 52, statusColor);
        }
    }

    /**
     * Thumbnail side in pixels, chosen from the screen height: below 300 gives 28, below 360 gives
     * 32, below 420 gives 36, otherwise 48.
     */
    private int getThumbnailSize() {
        if (this.field_22790 < 300) return 28;
        if (this.field_22790 < 360) return 32;
        if (this.field_22790 < 420) return 36;
        return 48;
    }

    /**
     * Rows needed for all slots, rounding up: 10 slots at 9 per row gives 2 rows. Returns 0 when
     * there are no slots.
     */
    private int getThumbnailRows(int rowWidth, int size, int gap) {
        if (slots.isEmpty()) return 0;
        int maxPerRow = getThumbnailMaxPerRow(rowWidth, size, gap);
        return (int) Math.ceil((double) slots.size() / maxPerRow);
    }

    /**
     * How many thumbnails fit across after 10 pixels of padding on each side. Adding one gap to
     * the width accounts for the last thumbnail needing no gap after it. Example: width 500, size
     * 48, gap 6 gives (480+6)/54 = 9. The result is at least 1, so the division in
     * getThumbnailRows and the modulo in the draw and click code never see zero.
     */
    private int getThumbnailMaxPerRow(int rowWidth, int size, int gap) {
        int innerWidth = Math.max(size, rowWidth - 20);
        return Math.max(1, (innerWidth + gap) / (size + gap));
    }

    private int getGalleryBlockHeight(int rowWidth, int size, int gap) {
        int totalRows = getThumbnailRows(rowWidth, size, gap);
        if (totalRows <= 0) return 0;

        return 24 + (totalRows * size) + ((Math.max(0, totalRows - 1)) * gap) + 10;
    }

    /**
     * The gallery box takes a third of the available height, kept between 58 and 156 pixels; 350
     * available gives 116.
     */
    private int getGalleryViewportHeight(int availableHeight) {
        return Math.max(58, Math.min(156, Math.max(58, availableHeight / 3)));
    }

    /**
     * Rows that fit below the 24-pixel title strip and above the 10-pixel bottom margin (34 in
     * total), using the same trailing-gap step as the width. Height 116 with size 48 gives
     * (82+6)/54 = 1 row. The result is never less than 1.
     */
    private int getGalleryVisibleRows(int galleryHeight, int size, int gap) {
        int innerHeight = Math.max(size, galleryHeight - 34);
        return Math.max(1, (innerHeight + gap) / (size + gap));
    }

    /**
     * Largest valid galleryScrollRow. A value of 0 means every row fits, and the scroll handler
     * then ignores the wheel over the gallery. Two rows with one visible gives 1.
     */
    private int getGalleryMaxScrollRow(int rowWidth, int galleryHeight, int size, int gap) {
        int totalRows = getThumbnailRows(rowWidth, size, gap);
        int visibleRows = getGalleryVisibleRows(galleryHeight, size, gap);
        return Math.max(0, totalRows - visibleRows);
    }

    /**
     * Draws the preview frame, title strip and counter, then the current image letterboxed into
     * the box. The image box is inset 10 pixels at the sides, starts below the 28-pixel top area
     * and ends 10 pixels above the bottom. Loading... is shown when no slot has a texture yet.
     */
    private void drawPreviewArea(class_332 ctx, int x, int y, int w, int h) {
        ctx.method_25294(x, y, x + w, y + h, 0xFF0A0A0A);
        drawBorder(ctx, x, y, w, h);

        ctx.method_25294(x + 1, y + 1, x + w - 1, y + 22, 0x14000000);
        ctx.method_51439(this.field_22793, class_2561.method_43470("Preview"), x + 10, y + 8, 0xFFFFFFFF, false);

        if (!slots.isEmpty()) {
            // The counter is 1-based: selectedImage 0 with 3 slots reads "1 / 3".
            String counter = (selectedImage + 1) + " / " + slots.size();
            int counterW = this.field_22793.method_1727(counter);
            ctx.method_51439(this.field_22793, class_2561.method_43470(counter), x + w - 10 - counterW, y + 8, 0xFFAAAAAA, false);
        }

        class_2960 current = getCurrentTexture();
        if (current == null) {
            ctx.method_27534(this.field_22793, class_2561.method_43470("Loading..."), x + w / 2, y + h / 2 - 4, 0xFFAAAAAA);
            return;
        }

        drawFittedTexture(ctx, current, x + 10, y + 28, w - 20, h - 38);
    }

    /**
     * Lays thumbnails out row-major with maxPerRow per row, drawing only rows from
     * galleryScrollRow through visibleRows further. The clamp first keeps the scroll row valid
     * after a resize or a slot change. The selected thumbnail gets a blue-grey fill, and images
     * are inset 3 pixels inside the border. The position formula here must match the hit test in
     * method_25402.
     */
    private void drawThumbnailRow(class_332 ctx, int x, int y, int rowWidth, int galleryHeight, int size, int gap) {
        if (slots.isEmpty()) return;

        int maxPerRow = getThumbnailMaxPerRow(rowWidth, size, gap);
        int visibleRows = getGalleryVisibleRows(galleryHeight, size, gap);
        int maxScrollRow = getGalleryMaxScrollRow(rowWidth, galleryHeight, size, gap);

        galleryScrollRow = Math.max(0, Math.min(galleryScrollRow, maxScrollRow));

        int contentTop = y + 24;
        int contentBottom = y + galleryHeight - 10;

        ctx.method_25294(x, y, x + rowWidth, y + galleryHeight, 0xFF0A0A0A);
        drawBorder(ctx, x, y, rowWidth, galleryHeight);
        ctx.method_51439(this.field_22793, class_2561.method_43470("Gallery"), x + 10, y + 8, 0xFFFFFFFF, false);

        ctx.method_44379(x + 1, contentTop, x + rowWidth - 1, contentBottom);

        for (int i = 0; i < slots.size(); i++) {
            int col = i % maxPerRow;
            int row = i / maxPerRow;

            int visibleRow = row - galleryScrollRow;
            // Example: with 9 per row, slot 10 sits at row 1, column 1; when galleryScrollRow is
            // 1, it draws on the first visible row.
            if (visibleRow < 0 || visibleRow >= visibleRows) {
                continue;
            }

            int tx = x + 10 + col * (size + gap);
            int ty = contentTop + visibleRow * (size + gap);

            boolean selected = (i == selectedImage);

            ctx.method_25294(tx, ty, tx + size, ty + size, selected ? 0xFF3E556E : 0xFF222222);
            drawBorder(ctx, tx, ty, size, size);

            class_2960 tex = slots.get(i).texture;
            if (tex != null) {
                drawFittedTexture(ctx, tex, tx + 3, ty + 3, size - 6, size - 6);
            } else {
                ctx.method_27534(this.field_22793, class_2561.method_43470("..."), tx + size / 2, ty + size / 2 - 4, 0xFF999999);
            }
        }

        ctx.method_44380();
    }

    /**
     * Right-hand panel: a "Details" title with the favorite and rating toggles, tabs 18 pixels
     * below, then either the materials list or the Info view of five metadata rows and a wrapped
     * description. The y offsets here (10, +18, +24) are repeated in the click and scroll
     * handlers, which locate the tabs and the materials list without calling this method.
     */
    private void drawInfoPanel(class_332 ctx, int x, int y, int w, int h, int mouseX, int mouseY) {
        ctx.method_25294(x, y, x + w, y + h, 0xFF0A0A0A);
        drawBorder(ctx, x, y, w, h);

        int tx = x + 12;
        int ty = y + 10;
        int innerW = w - 24;

        ctx.method_51439(this.field_22793, class_2561.method_43470("Details"), tx, ty, 0xFFFFFFFF, false);
        drawDetailActions(ctx, x, y, w, mouseX, mouseY);
        ty += 18;

        int tabsY = ty;
        int infoTabW = 44;
        int materialsTabW = 72;
        drawTab(ctx, tx, tabsY, infoTabW, "Info", activeTab == DetailTab.INFO);
        drawTab(ctx, tx + infoTabW + 6, tabsY, materialsTabW, "Materials", activeTab == DetailTab.MATERIALS);
        ty += 24;

        if (activeTab == DetailTab.MATERIALS) {
            drawMaterialsPanel(ctx, tx, ty, innerW, h - (ty - y) - 12);
            return;
        }

        // Five rows 16 pixels apart, starting 10 pixels in, end by 90 pixels, inside the 96-pixel
        // box.
        int metaH = 96;
        ctx.method_25294(tx, ty, tx + innerW, ty + metaH, 0x14000000);
        drawBorder(ctx, tx, ty, innerW, metaH);

        int rowX = tx + 10;
        int rowY = ty + 10;

        drawInfoRow(ctx, rowX, rowY, "Author", safe(entry.author), 0xFFCCCCCC);
        rowY += 16;
        drawInfoRow(ctx, rowX, rowY, "Category", safe(entry.category), 0xFF55FFFF);
        rowY += 16;
        drawInfoRow(ctx, rowX, rowY, "Version", safe(entry.minecraftVersion), 0xFFE0E0E0);
        rowY += 16;
        drawInfoRow(ctx, rowX, rowY, "Type", safe(entry.fileType), 0xFFCCCCCC);
        rowY += 16;
        drawInfoRow(ctx, rowX, rowY, "File", safe(entry.fileName), 0xFF999999);

        ty += metaH + 12;

        ctx.method_51439(this.field_22793, class_2561.method_43470("Description"), tx, ty, 0xFFFFFFFF, false);
        ty += 16;

        // The description box keeps at least 72 pixels and at most 180, whatever the remaining
        // panel height.
        int availableDescH = Math.max(72, (h - (ty - y) - 12));
        int descH = Math.min(180, availableDescH);
        ctx.method_25294(tx, ty, tx + innerW, ty + descH, 0x14000000);
        drawBorder(ctx, tx, ty, innerW, descH);

        int descX = tx + 10;
        int descY = ty + 10;
        int descBottom = ty + descH - 10;
        int descWidth = innerW - 20;

        if (entry.description == null || entry.description.isBlank()) {
            ctx.method_51439(this.field_22793, class_2561.method_43470("No description provided."), descX, descY, 0xFF777777, false);
            return;
        }

        // The description is wrapped to the box width, and lines are drawn until the next one
        // would cross the bottom margin; anything further is cut off without an ellipsis.
        var lines = this.field_22793.method_1728(class_2561.method_43470(entry.description), descWidth);
        for (var line : lines) {
            if (descY + this.field_22793.field_2000 > descBottom) break;
            ctx.method_51430(this.field_22793, line, descX, descY, 0xFFCCCCCC, false);
            descY += this.field_22793.field_2000 + 2;
        }
    }

    /**
     * Tabs have a fixed 18-pixel height, which the click handler uses as the hit box height.
     */
    private void drawTab(class_332 ctx, int x, int y, int w, String label, boolean active) {
        int bg = active ? 0xFF2A2A2A : 0x16000000;
        ctx.method_25294(x, y, x + w, y + 18, bg);
        drawBorder(ctx, x, y, w, 18);
        ctx.method_27534(this.field_22793, class_2561.method_43470(label), x + w / 2, y + 5, active ? 0xFFFFFFFF : 0xFFAAAAAA);
    }

    /**
     * Materials tab content. After the loading, error and empty checks, it draws chips for total
     * blocks and unique materials, then a striped list of icon, trimmed name and count in 16-pixel
     * rows, reserving a footer of one line height plus 6. Example: 20 materials with 13 visible
     * rows gives maxScroll 7, and at scroll 7 the footer reads "8-20 / 20". The footer text is
     * drawn only when maxScroll is above 0. method_25401 repeats this geometry for scrolling.
     */
    private void drawMaterialsPanel(class_332 ctx, int x, int y, int w, int h) {
        int panelH = Math.max(72, h);
        ctx.method_25294(x, y, x + w, y + panelH, 0x14000000);
        drawBorder(ctx, x, y, w, panelH);

        int innerX = x + 10;
        int innerY = y + 10;
        int innerW = w - 20;
        int innerBottom = y + panelH - 10;

        if (materialsLoading) {
            ctx.method_51439(this.field_22793, class_2561.method_43470("Loading materials..."), innerX, innerY, 0xFFCCCCCC, false);
            return;
        }

        if (!materialsError.isBlank()) {
            var lines = this.field_22793.method_1728(class_2561.method_43470(materialsError), innerW);
            for (var line : lines) {
                if (innerY + this.field_22793.field_2000 > innerBottom) break;
                ctx.method_51430(this.field_22793, line, innerX, innerY, 0xFFFF7777, false);
                innerY += this.field_22793.field_2000 + 2;
            }
            return;
        }

        SchematicMaterialsLoader.MaterialSummary summary = materialsSummary;
        if (summary == null) {
            ctx.method_51439(this.field_22793, class_2561.method_43470("No materials found."), innerX, innerY, 0xFF888888, false);
            return;
        }
        int chipsY = innerY;
        int chipX = innerX;
        chipX = drawMetaChip(ctx, chipX, chipsY, summary.totalBlocks + " blocks", 0x223366FF);
        chipX += 6;
        drawMetaChip(ctx, chipX, chipsY, summary.uniqueMaterials() + " materials", 0x2233CC99);
        innerY += 24;

        if (summary.materials.isEmpty()) {
            ctx.method_51439(this.field_22793, class_2561.method_43470("This build has no counted materials."), innerX, innerY, 0xFF888888, false);
            return;
        }

        int listTop = innerY;
        int rowH = 16;
        // Footer space is reserved whenever the list is non-empty, even when everything fits and
        // no footer text is drawn; the scroll handler subtracts the same amount, so both compute
        // the same visibleRows.
        int scrollFooterH = hasMaterials(summary) ? this.field_22793.field_2000 + 6 : 0;
        int listBottom = innerBottom - scrollFooterH;
        int visibleRows = Math.max(1, (listBottom - listTop) / rowH);
        int maxScroll = Math.max(0, summary.materials.size() - visibleRows);
        // Clamped here so that a shorter list or a taller screen cannot leave the list scrolled
        // past its end.
        materialsScroll = Math.max(0, Math.min(materialsScroll, maxScroll));

        ctx.method_44379(x + 1, listTop, x + w - 1, listBottom);
        for (int visibleIndex = 0; visibleIndex < visibleRows; visibleIndex++) {
            int index = materialsScroll + visibleIndex;
            if (index >= summary.materials.size()) {
                break;
            }
            SchematicMaterialsLoader.MaterialLine line = summary.materials.get(index);
            int rowY = listTop + visibleIndex * rowH;
            // Items with an even index (0, 2, 4…) get a faint band. The band follows the item
            // rather than the screen row, so the stripes move with scrolling.
            if ((index & 1) == 0) {
                ctx.method_25294(innerX, rowY - 1, innerX + innerW, rowY + rowH - 1, 0x12000000);
            }
            String countText = "x" + line.count;
            int countW = this.field_22793.method_1727(countText);
            int iconX = innerX + 2;
            int iconY = rowY;
            int textX = innerX + 22;
            // The name gets the width left after the count, the 22-pixel icon offset and a small
            // margin, and never less than 20 pixels.
            int nameW = Math.max(20, innerW - countW - 28);
            drawMaterialIcon(ctx, line.id, iconX, iconY);
            ctx.method_51439(this.field_22793, trimToWidth(line.displayName, nameW), textX, rowY + 4, 0xFFDDDDDD, false);
            ctx.method_51439(this.field_22793, class_2561.method_43470(countText), innerX + innerW - countW - 4, rowY + 3, 0xFF55FFFF, false);
        }
        ctx.method_44380();

        if (maxScroll > 0) {
            String scrollText = (materialsScroll + 1) + "-" + Math.min(summary.materials.size(), materialsScroll + visibleRows)
                    + " / " + summary.materials.size();
            int scrollW = this.field_22793.method_1727(scrollText);
            ctx.method_51439(this.field_22793, class_2561.method_43470(scrollText), x + w - 10 - scrollW, innerBottom - this.field_22793.field_2000, 0xFF888888, false);
        }
    }

    private boolean hasMaterials(SchematicMaterialsLoader.MaterialSummary summary) {
        return summary != null && summary.materials != null && !summary.materials.isEmpty();
    }

    /**
     * Returns "-" for a null or blank value and the whole string when it fits. Otherwise it
     * returns the longest prefix that still fits together with "...". The prefix grows one
     * character at a time and stops at the first character that would overflow.
     */
    private class_2561 trimToWidth(String value, int maxWidth) {
        if (value == null || value.isBlank()) {
            return class_2561.method_43470("-");
        }
        if (this.field_22793.method_1727(value) <= maxWidth) {
            return class_2561.method_43470(value);
        }
        String ellipsis = "...";
        int ellipsisW = this.field_22793.method_1727(ellipsis);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            String next = out.toString() + value.charAt(i);
            if (this.field_22793.method_1727(next) + ellipsisW > maxWidth) {
                break;
            }
            out.append(value.charAt(i));
        }
        return class_2561.method_43470(out + ellipsis);
    }

    /**
     * Draws the item for a material id, or nothing when method_12829 returns null or the resulting
     * stack reports empty through method_7960. The name and count are drawn either way.
     */
    private void drawMaterialIcon(class_332 ctx, String blockId, int x, int y) {
        class_2960 id = class_2960.method_12829(blockId);
        if (id == null) {
            return;
        }
        class_1799 stack = new class_1799(class_7923.field_41175.method_63535(id));
        if (stack.method_7960()) {
            return;
        }
        ctx.method_51427(stack, x, y);
    }

    /**
     * Header: the name, "author  -  category", and chips for version, file type and image count.
     * The count uses slots, so it includes slot 0 even when the entry has no main preview URL; the
     * text says "1 image" only for exactly one slot.
     */
    private void drawHeader(class_332 ctx, int x, int y, int width) {
        String title = safe(entry.name);
        String subtitle = safe(entry.author) + "  -  " + safe(entry.category);

        ctx.method_27535(this.field_22793, class_2561.method_43470(title), x, y, 0xFFFFFFFF);
        ctx.method_51439(this.field_22793, class_2561.method_43470(subtitle), x, y + 14, 0xFFB8B8B8, false);

        int chipY = y + 30;
        int chipX = x;
        chipX = drawMetaChip(ctx, chipX, chipY, "MC " + safe(entry.minecraftVersion), 0x223366FF);
        chipX += 6;
        chipX = drawMetaChip(ctx, chipX, chipY, safe(entry.fileType), 0x2233CC99);
        chipX += 6;
        drawMetaChip(ctx, chipX, chipY, slots.size() + " image" + (slots.size() == 1 ? "" : "s"), 0x22AAAAAA);
    }

    /**
     * Chip width is the label width plus 7 pixels of padding per side. It returns the right edge
     * so callers can chain chips with a 6-pixel gap.
     */
    private int drawMetaChip(class_332 ctx, int x, int y, String label, int tint) {
        int w = this.field_22793.method_1727(label) + 14;
        int h = 16;
        ctx.method_25294(x, y, x + w, y + h, tint);
        drawBorder(ctx, x, y, w, h);
        ctx.method_51439(this.field_22793, class_2561.method_43470(label), x + 7, y + 4, 0xFFFFFFFF, false);
        return x + w;
    }

    /**
     * Values start 64 pixels to the right of the label, whatever the label's length.
     */
    private void drawInfoRow(class_332 ctx, int x, int y, String label, String value, int valueColor) {
        ctx.method_51439(this.field_22793, class_2561.method_43470(label + ":"), x, y, 0xFF8E8E8E, false);
        ctx.method_51439(this.field_22793, class_2561.method_43470(value), x + 64, y, valueColor, false);
    }

    /**
     * Three 14-pixel toggles in the top right of the info panel, 18 pixels apart from right to
     * left: dislike, like, favorite. With the panel at x 554 and width 264, they sit at 800, 782
     * and 764. Hover is tested with the same boxes that method_25402 uses for clicks, and only one
     * hover text shows, checked favorite first.
     */
    private void drawDetailActions(class_332 ctx, int panelX, int panelY, int panelW, int mouseX, int mouseY) {
        boolean favorite = LibraryUserPrefs.isFavorite(entry.id);
        int rating = LibraryUserPrefs.getRating(entry.id);

        int actionY = panelY + 8;
        int dislikeX = panelX + panelW - 18;
        int likeX = dislikeX - 18;
        int favoriteX = likeX - 18;

        boolean favoriteHover = mouseX >= favoriteX && mouseX < favoriteX + 14 && mouseY >= actionY && mouseY < actionY + 14;
        boolean likeHover = mouseX >= likeX && mouseX < likeX + 14 && mouseY >= actionY && mouseY < actionY + 14;
        boolean dislikeHover = mouseX >= dislikeX && mouseX < dislikeX + 14 && mouseY >= actionY && mouseY < actionY + 14;

        drawMiniToggle(ctx, favoriteX, actionY, 14, 14, favorite ? "★" : "☆", favoriteHover, favorite ? 0x33FFFF66 : 0x22000000);
        drawMiniToggle(ctx, likeX, actionY, 14, 14, "↑", likeHover, rating == 1 ? 0x3300FF66 : 0x22000000);
        drawMiniToggle(ctx, dislikeX, actionY, 14, 14, "↓", dislikeHover, rating == -1 ? 0x33FF4444 : 0x22000000);

        if (favoriteHover) {
            ctx.method_51447(this.field_22793, this.field_22793.method_1728(class_2561.method_43470(favorite ? "Remove favorite" : "Favorite"), 200), mouseX, mouseY);
        } else if (likeHover) {
            ctx.method_51447(this.field_22793, this.field_22793.method_1728(class_2561.method_43470("Like"), 200), mouseX, mouseY);
        } else if (dislikeHover) {
            ctx.method_51447(this.field_22793, this.field_22793.method_1728(class_2561.method_43470("Dislike"), 200), mouseX, mouseY);
        }
    }

    /**
     * Hover adds 0x33 to the alpha byte of the tint: 0x22000000 becomes 0x55000000, and 0x33FFFF66
     * becomes 0x66FFFF66.
     */
    private void drawMiniToggle(class_332 ctx, int x, int y, int w, int h, String label, boolean hover, int tint) {
        int bg = hover ? (0x33000000 + tint) : tint;
        ctx.method_25294(x, y, x + w, y + h, bg);
        drawBorder(ctx, x, y, w, h);
        int tw = this.field_22793.method_1727(label);
        int tx = x + (w - tw) / 2;
        int ty = y + 3;
        ctx.method_51439(this.field_22793, class_2561.method_43470(label), tx, ty, 0xFFFFFFFF, false);
    }

    /**
     * Returns the selected slot's texture. If that one is still loading, it returns the first slot
     * that has a texture, so the preview shows something as soon as any image arrives; it returns
     * null only when none has loaded. An out-of-range selection is reset to 0 first.
     */
    private class_2960 getCurrentTexture() {
        if (slots.isEmpty()) return null;
        if (selectedImage < 0 || selectedImage >= slots.size()) {
            selectedImage = 0;
        }

        class_2960 selected = slots.get(selectedImage).texture;
        if (selected != null) return selected;

        for (PreviewSlot slot : slots) {
            if (slot.texture != null) return slot.texture;
        }

        return null;
    }

    /**
     * Fits an image of an assumed 16:9 shape, centred in the box; the texture's real size is not
     * read. A wide box of 480×186 has ratio 2.58, so the height stays 186 and the width becomes
     * round(186×1.778) = 331, offset 74 from the left. A 100×100 box keeps width 100, the height
     * becomes 56, offset 22 from the top. Non-positive boxes draw nothing.
     */
    private void drawFittedTexture(class_332 ctx, class_2960 texture, int x, int y, int boxW, int boxH) {
        if (texture == null || boxW <= 0 || boxH <= 0) return;

        float assumedRatio = 16f / 9f;
        float boxRatio = (float) boxW / boxH;

        int drawW = boxW;
        int drawH = boxH;

        if (assumedRatio > boxRatio) {
            drawH = Math.max(1, Math.round(drawW / assumedRatio));
        } else {
            drawW = Math.max(1, Math.round(drawH * assumedRatio));
        }

        int drawX = x + (boxW - drawW) / 2;
        int drawY = y + (boxH - drawH) / 2;

        ctx.method_25290(class_10799.field_56883, texture, drawX, drawY, 0.0F, 0.0F, drawW, drawH, drawW, drawH);
    }

    /**
     * Click handling, recomputing the render layout from scratch. Checks run in this order:
     * gallery thumbnails (select that image), the Info and Materials tabs, then the favorite, like
     * and dislike toggles. The first hit returns true; any other click goes to the superclass.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        double mx = click.comp_4798();
        double my = click.comp_4799();

        int panelX = 20;
        int panelY = 20;
        int panelW = this.field_22789 - 40;
        int headerH = 58;

        int contentX = panelX + 16;
        int contentY = panelY + headerH + 12;
        int contentW = panelW - 32;

        int leftW = Math.min(560, Math.max(280, (int) (contentW * 0.64f)));

        int previewX = contentX;
        int previewY = contentY;

        int buttonsTop = this.field_22790 - 28;
        int size = getThumbnailSize();
        int gap = 6;
        int maxPerRow = getThumbnailMaxPerRow(leftW, size, gap);

        int leftAvailableH = (buttonsTop - 12) - previewY;
        int galleryH = getGalleryViewportHeight(leftAvailableH);
        int previewH = Math.max(90, leftAvailableH - galleryH - 10);
        int thumbsY = previewY + previewH + 10;
        int visibleRows = getGalleryVisibleRows(galleryH, size, gap);

        for (int i = 0; i < slots.size(); i++) {
            int col = i % maxPerRow;
            int row = i / maxPerRow;
            int visibleRow = row - galleryScrollRow;

            if (visibleRow < 0 || visibleRow >= visibleRows) {
                continue;
            }

            int tx = previewX + 10 + col * (size + gap);
            int ty = thumbsY + 24 + visibleRow * (size + gap);

            if (mx >= tx && mx <= tx + size && my >= ty && my <= ty + size) {
                selectedImage = i;
                return true;
            }
        }

        int rightX = contentX + leftW + 18;
        int rightW = Math.max(120, contentW - leftW - 18);
        int actionY = contentY + 8;
        int dislikeX = rightX + rightW - 18;
        int likeX = dislikeX - 18;
        int favoriteX = likeX - 18;

        // contentY + 28 equals the info panel's y plus 10 for the title and 18 to the tabs, as
        // drawInfoPanel computes it.
        int tabsY = contentY + 28;
        int infoTabX = rightX + 12;
        int infoTabW = 44;
        int materialsTabX = infoTabX + infoTabW + 6;
        int materialsTabW = 72;
        if (mx >= infoTabX && mx < infoTabX + infoTabW && my >= tabsY && my < tabsY + 18) {
            activeTab = DetailTab.INFO;
            return true;
        }
        if (mx >= materialsTabX && mx < materialsTabX + materialsTabW && my >= tabsY && my < tabsY + 18) {
            activeTab = DetailTab.MATERIALS;
            return true;
        }

        if (mx >= favoriteX && mx < favoriteX + 14 && my >= actionY && my < actionY + 14) {
            LibraryUserPrefs.toggleFavorite(entry.id);
            return true;
        }
        if (mx >= likeX && mx < likeX + 14 && my >= actionY && my < actionY + 14) {
            // Like toggles the rating between 1 and 0, and from a dislike (-1) goes straight to 1.
            // Dislike below mirrors this with -1.
            int next = LibraryUserPrefs.getRating(entry.id) == 1 ? 0 : 1;
            LibraryUserPrefs.setRating(entry.id, next);
            return true;
        }
        if (mx >= dislikeX && mx < dislikeX + 14 && my >= actionY && my < actionY + 14) {
            int next = LibraryUserPrefs.getRating(entry.id) == -1 ? 0 : -1;
            LibraryUserPrefs.setRating(entry.id, next);
            return true;
        }

        return super.method_25402(click, doubleClick);
    }

    /**
     * Scroll handling uses the vertical amount, falling back to the horizontal one when the
     * vertical amount is zero. A positive amount moves one row up and a negative one row down,
     * each clamped. The gallery is tried first, then the materials list when its tab is active.
     * Each returns true only when its content actually overflows; otherwise the event passes to
     * the superclass.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double amount = verticalAmount != 0.0 ? verticalAmount : horizontalAmount;

        int panelX = 20;
        int panelY = 20;
        int panelW = this.field_22789 - 40;
        int headerH = 58;

        int contentX = panelX + 16;
        int contentY = panelY + headerH + 12;
        int contentW = panelW - 32;

        int leftW = Math.min(560, Math.max(280, (int) (contentW * 0.64f)));

        int previewY = contentY;
        int buttonsTop = this.field_22790 - 28;
        int leftAvailableH = (buttonsTop - 12) - previewY;

        int galleryH = getGalleryViewportHeight(leftAvailableH);
        int previewH = Math.max(90, leftAvailableH - galleryH - 10);

        int galleryX = contentX;
        int galleryY = previewY + previewH + 10;

        int thumbSize = getThumbnailSize();
        int thumbGap = 6;
        int rightX = contentX + leftW + 18;
        int rightW = Math.max(120, contentW - leftW - 18);
        int infoY = contentY;
        int infoH = Math.max(80, (buttonsTop - 12) - infoY);

        if (mouseX >= galleryX && mouseX < galleryX + leftW
                && mouseY >= galleryY && mouseY < galleryY + galleryH) {
            int maxScrollRow = getGalleryMaxScrollRow(leftW, galleryH, thumbSize, thumbGap);
            if (maxScrollRow > 0) {
                if (amount > 0) {
                    galleryScrollRow = Math.max(0, galleryScrollRow - 1);
                } else if (amount < 0) {
                    galleryScrollRow = Math.min(maxScrollRow, galleryScrollRow + 1);
                }
                return true;
            }
        }

        if (activeTab == DetailTab.MATERIALS) {
            int panelInnerX = rightX + 12;
            // Same offsets as drawInfoPanel: 10 for the title, 18 down to the tabs, and 24 past
            // them.
            int panelInnerY = infoY + 10 + 18 + 24;
            int panelInnerW = rightW - 24;
            int panelInnerH = Math.max(72, infoH - (panelInnerY - infoY) - 12);
            if (mouseX >= panelInnerX && mouseX < panelInnerX + panelInnerW
                    && mouseY >= panelInnerY && mouseY < panelInnerY + panelInnerH
                    && materialsSummary != null
                    && !materialsSummary.materials.isEmpty()) {
                int rowH = 16;
                // Mirrors drawMaterialsPanel: 10 padding, then 24 for the summary chips above the
                // list, and the scroll footer below it.
                int listTop = panelInnerY + 10 + 24;
                int listBottom = panelInnerY + panelInnerH - 10 - (this.field_22793.field_2000 + 6);
                int visibleRows = Math.max(1, (listBottom - listTop) / rowH);
                int maxScroll = Math.max(0, materialsSummary.materials.size() - visibleRows);
                if (maxScroll > 0) {
                    if (amount > 0) {
                        materialsScroll = Math.max(0, materialsScroll - 1);
                    } else if (amount < 0) {
                        materialsScroll = Math.min(maxScroll, materialsScroll + 1);
                    }
                    return true;
                }
            }
        }

        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Display fallback: null or blank text shows as "-".
     */
    private static String safe(String s) {
        return (s == null || s.isBlank()) ? "-" : s;
    }

    /**
     * Draws a one-pixel outline as four strips along the top, bottom, left and right edges, kept
     * inside the given w×h box.
     */
    private static void drawBorder(class_332 ctx, int x, int y, int w, int h) {
        int c = 0xFF3A3A3A;
        ctx.method_25294(x, y, x + w, y + 1, c);
        ctx.method_25294(x, y + h - 1, x + w, y + h, c);
        ctx.method_25294(x, y, x + 1, y + h, c);
        ctx.method_25294(x + w - 1, y, x + w, y + h, c);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Marks the screen closed before returning to parent, so any load still running drops its
     * result instead of updating this screen.
     */
    @Override
    public void method_25419() {
        closed = true;
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    /**
     * On resize, the layout is rebuilt by rerunning setup: slots and scroll positions reset, and
     * the materials and each preview are fetched again.
     */
    @Override
    public void method_25410(int width, int height) {
        super.method_25410(width, height);
        this.method_25426();
    }
}
