/*
 * Builds schematics with TestGame and counts their blocks through SchematicMaterialsLoader. Both
 * gzip and plain NBT must give the same summary. A malformed varint fails with the file name in
 * the message, and an entry with no id yields nothing without a request.
 */
package dev.lantaria.Library.client;

import static dev.lantaria.Library.client.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class SchematicMaterialsLoaderTest {
    static {
        TestGame.start();
    }

    /**
     * Both chest states give the same count, so properties are cut to the base id. "cave_air" has
     * no namespace and is still dropped as air.
     */
    private static final Map<String, Integer> PALETTE = Map.of(
            "minecraft:stone", 300, "minecraft:chest[facing=north]", 1, "minecraft:chest[facing=south]", 2,
            "minecraft:air", 0, "cave_air", 3, "minecraft:void_air", 4, "minecraft:dirt", 5, "minecraft:acacia_log", 6);

    /** 300 twice (two bytes each), both chests, the three airs, dirt, acacia, 7 (not in the palette), then past the end. */
    private static final byte[] DATA = {(byte) 0xAC, 2, (byte) 0xAC, 2, 1, 2, 0, 3, 4, 5, 6, 7, 5};

    private static SchematicMaterialsLoader.MaterialSummary load(LibraryEntry entry) throws Exception {
        return SchematicMaterialsLoader.load(entry, null).get();
    }

    /**
     * Ties keep id order: chest before stone at 2 each, and acacia_log before dirt at 1 each. The
     * volume is 5*2*1 = 10, so the trailing 5 is never read. Air and index 7 are left out, which
     * leaves 6 blocks.
     */
    private static void assertCounted(SchematicMaterialsLoader.MaterialSummary summary) {
        assertEquals(List.of("minecraft:chest", "minecraft:stone", "minecraft:acacia_log", "minecraft:dirt"),
                summary.materials.stream().map(line -> line.id).toList());
        assertEquals(List.of(2, 2, 1, 1), summary.materials.stream().map(line -> line.count).toList());
        assertEquals(6, summary.totalBlocks);
        assertEquals("block.minecraft.chest", summary.materials.get(0).displayName);
    }

    @Test
    void countsEachBlockWithoutAirSortedByCountThenId() throws Exception {
        assertCounted(load(entry("s1", "Counted", schematic(5, 2, 1, PALETTE, DATA, true))));
    }

    @Test
    void readsUncompressedNbtToo() throws Exception {
        assertCounted(load(entry("s2", "Plain", schematic(5, 2, 1, PALETTE, DATA, false))));
    }

    @Test
    void aVarIntTooLongFailsTheLoad() {
        // Six continuation bytes in a row make the varint too long, which fails the load.
        byte[] data = {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 1};
        LibraryEntry entry = entry("s3", "Broken", schematic(1, 1, 1, PALETTE, data, true));
        ExecutionException e = assertThrows(ExecutionException.class, () -> load(entry));
        assertEquals("Failed to read materials from Broken.schem", e.getCause().getMessage());
    }

    @Test
    void anEntryWithoutIdHasNoMaterialsAndIsNotFetched() throws Exception {
        int requests = REQUESTS.get();
        // With a null id the entry's URL ends in /null.schem. The loader returns zero materials
        // and the request count does not change.
        SchematicMaterialsLoader.MaterialSummary summary = load(entry(null, "No id", null));
        assertEquals(0, summary.uniqueMaterials());
        assertEquals(requests, REQUESTS.get());
    }
}
