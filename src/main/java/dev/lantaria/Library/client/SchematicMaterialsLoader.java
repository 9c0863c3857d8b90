/*
 * Works out which blocks a library entry is built from. It downloads the schematic through
 * LibraryManager.downloadSchematic, reads the file's root compound and decodes its varint
 * BlockData through the Palette. Counts are kept per block id with state properties removed and
 * air left out, then sorted by count descending and by id. Results are cached as futures keyed by
 * entry id and download folder, so repeated calls share one download and parse.
 */
package dev.lantaria.Library.client;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public final class SchematicMaterialsLoader {

    /**
     * Part of every cache key, so changing it leaves any older keys unused.
     */
    private static final String CACHE_VERSION = "v3";
    private static final Map<String, CompletableFuture<MaterialSummary>> CACHE = new ConcurrentHashMap<>();

    private SchematicMaterialsLoader() {}

    @Environment(EnvType.CLIENT)
    public static final class MaterialLine {
        public final String id;
        public final String displayName;
        public final int count;

        private MaterialLine(String id, String displayName, int count) {
            this.id = id;
            this.displayName = displayName;
            this.count = count;
        }
    }

    @Environment(EnvType.CLIENT)
    public static final class MaterialSummary {
        public final List<MaterialLine> materials;
        /**
         * Sum of all counts in materials. Air and palette indices with no block are not included.
         */
        public final int totalBlocks;

        private MaterialSummary(List<MaterialLine> materials, int totalBlocks) {
            this.materials = materials;
            this.totalBlocks = totalBlocks;
        }

        public int uniqueMaterials() {
            return materials.size();
        }
    }

    /**
     * An entry without an id returns an empty summary at once and downloads nothing. Otherwise id
     * abc with folder " /x " gives the key v3|abc|/x.
     */
    public static CompletableFuture<MaterialSummary> load(LibraryEntry entry, String customDownloadPath) {
        if (entry == null || entry.id == null || entry.id.isBlank()) {
            return CompletableFuture.completedFuture(new MaterialSummary(new ArrayList<>(), 0));
        }

        String key = CACHE_VERSION + "|" + entry.id + "|" + (customDownloadPath == null ? "" : customDownloadPath.trim());

        CompletableFuture<MaterialSummary> future = CACHE.computeIfAbsent(key, ignored ->
                LibraryManager.downloadSchematic(entry, customDownloadPath)
                        .thenApply(SchematicMaterialsLoader::readSummary)
        );
        // A failed load leaves the cache, so the next call tries again.
        future.exceptionally(err -> {
            // The two-argument remove drops the key only while it still maps to this future. The
            // caller still receives the failed future.
            CACHE.remove(key, future);
            return null;
        });
        return future;
    }

    private static MaterialSummary readSummary(Path file) {
        try {
            class_2487 root = readRoot(file);
            if (root == null) {
                return new MaterialSummary(new ArrayList<>(), 0);
            }

            Optional<class_2487> paletteOptional = root.method_10562("Palette");
            if (paletteOptional.isEmpty()) {
                return new MaterialSummary(new ArrayList<>(), 0);
            }

            class_2487 palette = paletteOptional.get();
            if (palette.method_33133()) {
                return new MaterialSummary(new ArrayList<>(), 0);
            }

            Map<Integer, String> paletteIndexToBlockId = new HashMap<>();
            // Palette keys are block states and their values are indices, so
            // minecraft:oak_stairs[facing=north] is counted as minecraft:oak_stairs and every
            // state of one block is counted together. A key is skipped when method_10550 gives no
            // value or a negative one.
            for (String key : palette.method_10541()) {
                int paletteIndex = palette.method_10550(key).orElse(-1);
                if (paletteIndex < 0) continue;

                String blockId = key;
                int propIndex = blockId.indexOf('[');
                if (propIndex >= 0) {
                    blockId = blockId.substring(0, propIndex);
                }

                paletteIndexToBlockId.put(paletteIndex, blockId);
            }

            byte[] blockData = root.method_10547("BlockData").orElse(new byte[0]);
            if (blockData.length == 0) {
                return new MaterialSummary(new ArrayList<>(), 0);
            }

            // With Width 2, Height 3 and Length 4, at most 24 indices are decoded. A missing
            // dimension, or a product that overflows to a negative number, gives 0, and then
            // decodeVarInts reads the whole array.
            int width = readDimension(root, "Width");
            int height = readDimension(root, "Height");
            int length = readDimension(root, "Length");
            int expectedCount = Math.max(0, width * height * length);

            int[] paletteIndices = decodeVarInts(blockData, expectedCount);

            Map<String, Integer> counts = new HashMap<>();
            int totalBlocks = 0;

            for (int paletteIndex : paletteIndices) {
                String blockId = paletteIndexToBlockId.get(paletteIndex);
                // Indices missing from the palette, and air blocks, are neither listed nor added
                // to totalBlocks.
                if (blockId == null || isAirBlock(blockId)) continue;

                counts.merge(blockId, 1, Integer::sum);
                totalBlocks++;
            }

            List<MaterialLine> materials = new ArrayList<>();
            // Ties in count are broken by block id, so the order is the same on every load.
            counts.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder())
                            .thenComparing(Map.Entry.comparingByKey()))
                    .forEach(entry -> materials.add(new MaterialLine(
                            entry.getKey(),
                            getDisplayName(entry.getKey()),
                            entry.getValue()
                    )));

            return new MaterialSummary(materials, totalBlocks);

        } catch (Exception e) {
            // Any failure, a bad varint included, fails the future with the file name in the
            // message.
            throw new RuntimeException("Failed to read materials from " + file.getFileName(), e);
        }
    }

    /**
     * Tries method_10629 on a fresh stream first. If that throws, the file is opened again,
     * because the first stream may be partly consumed, and read with method_52894. A root that is
     * not a class_2487 gives null, which readSummary turns into an empty summary, and a second
     * failure propagates.
     */
    private static class_2487 readRoot(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            return class_2507.method_10629(in, class_2505.method_53898());
        } catch (Exception compressedError) {
            // Fall back to uncompressed NBT
            try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                class_2520 element = class_2507.method_52894(in, class_2505.method_53898());
                return element instanceof class_2487 compound ? compound : null;
            }
        }
    }

    /**
     * Uses the value from method_10550 when it is positive, otherwise the one from method_10568,
     * and never returns less than 0.
     */
    private static int readDimension(class_2487 root, String key) {
        int value = root.method_10550(key).orElse(0);
        if (value > 0) {
            return value;
        }

        return Math.max(0, root.method_10568(key).orElse((short) 0));
    }

    /**
     * Falls back to prettifyId when the id does not parse, when no block is found, or when the
     * translated name is blank.
     */
    private static String getDisplayName(String blockId) {
        class_2960 id = class_2960.method_12829(blockId);
        if (id == null) {
            return prettifyId(blockId);
        }

        class_2248 block = class_7923.field_41175.method_63535(id);
        if (block == null) {
            return prettifyId(id.method_12832());
        }

        String translated = block.method_9518().getString();
        return translated == null || translated.isBlank()
                ? prettifyId(id.method_12832())
                : translated;
    }

    private static boolean isAirBlock(String blockId) {
        if (blockId == null || blockId.isBlank()) return true;

        // Matching uses the lowercased id without its state part, so Cave_Air[a=b] counts as air.
        String normalized = blockId.trim().toLowerCase();
        int propIndex = normalized.indexOf('[');
        if (propIndex >= 0) {
            normalized = normalized.substring(0, propIndex);
        }

        if ("air".equals(normalized) || "cave_air".equals(normalized) || "void_air".equals(normalized)) {
            return true;
        }

        if ("minecraft:air".equals(normalized) || "minecraft:cave_air".equals(normalized) || "minecraft:void_air".equals(normalized)) {
            return true;
        }

        // An id without a namespace is looked up under minecraft:. If the id still does not parse,
        // any name ending in air is treated as air. Otherwise the block found is compared with
        // three class_2246 constants.
        class_2960 id = class_2960.method_12829(normalized.contains(":") ? normalized : "minecraft:" + normalized);
        if (id == null) {
            return normalized.endsWith("air");
        }

        class_2248 block = class_7923.field_41175.method_63535(id);
        return block == class_2246.field_10124 || block == class_2246.field_10543 || block == class_2246.field_10243;
    }

    /**
     * Splits on colons and underscores and capitalises each non-empty part, so
     * minecraft:oak_planks gives Minecraft Oak Planks. A value made only of separators, or an
     * empty one, gives -.
     */
    private static String prettifyId(String value) {
        String[] parts = value.replace(':', '_').split("_");
        StringBuilder out = new StringBuilder();

        for (String part : parts) {
            if (part.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }

        return out.isEmpty() ? "-" : out.toString();
    }

    /**
     * Each byte carries 7 value bits, the least significant group first, and a set high bit means
     * another byte follows. For example, bytes AC 02 decode to 44 + (2 << 7) = 300.
     */
    private static int[] decodeVarInts(byte[] data, int expectedCount) {
        List<Integer> values = new ArrayList<>();

        int current = 0;
        int shift = 0;

        for (byte datum : data) {
            int value = datum & 0xFF;
            current |= (value & 0x7F) << shift;

            if ((value & 0x80) == 0) {
                values.add(current);
                current = 0;
                shift = 0;

                // Decoding stops once expectedCount values are read, and with 0 it reads every
                // byte. A final value whose last byte still has its high bit set is dropped.
                if (expectedCount > 0 && values.size() >= expectedCount) {
                    break;
                }
            } else {
                shift += 7;
                // Throws once a sixth byte of one value still has its high bit set.
                if (shift > 35) {
                    throw new IllegalStateException("VarInt too big in schematic block data");
                }
            }
        }

        int[] out = new int[values.size()];
        for (int i = 0; i < values.size(); i++) {
            out[i] = values.get(i);
        }

        return out;
    }
}
