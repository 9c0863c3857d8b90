// Stand-in for Minecraft's NbtIo (class_2507), not part of the mod: hands the reading on to adventure-nbt.
package net.minecraft;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.BinaryTagTypes;

public final class class_2507 {
    private static final byte COMPOUND_ID = 10;

    private class_2507() {}

    /** Gzip-compressed NBT with a compound root. */
    public static class_2487 method_10629(InputStream in, class_2505 tracker) throws IOException {
        return new class_2487(BinaryTagIO.unlimitedReader().read(in, BinaryTagIO.Compression.GZIP));
    }

    /** Plain NBT; a root of another known type than compound comes back as a bare element. */
    public static class_2520 method_52894(DataInput in, class_2505 tracker) throws IOException {
        byte type = in.readByte();
        if (type < 0 || type > 12) {
            throw new IOException("Invalid tag id: " + type);
        }
        if (type != COMPOUND_ID) {
            return new class_2520() {};
        }
        in.readUTF();
        return new class_2487(BinaryTagTypes.COMPOUND.read(in));
    }
}
