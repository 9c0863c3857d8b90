// Stand-in for Minecraft's NbtCompound (class_2487), not part of the mod: reads an adventure-nbt compound.
package net.minecraft;

import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;

/**
 * A read-only view of an adventure-nbt compound: unlike Minecraft's NbtCompound, it has no put or
 * remove methods.
 */
public final class class_2487 implements class_2520 {
    private final CompoundBinaryTag tag;

    class_2487(CompoundBinaryTag tag) {
        this.tag = tag;
    }

    public Optional<class_2487> method_10562(String key) {
        return tag.get(key) instanceof CompoundBinaryTag compound ? Optional.of(new class_2487(compound)) : Optional.empty();
    }

    public boolean method_33133() {
        return tag.size() == 0;
    }

    public Set<String> method_10541() {
        return tag.keySet();
    }

    /** Any number tag answers, as in Minecraft. */
    public Optional<Integer> method_10550(String key) {
        return number(key).map(NumberBinaryTag::intValue);
    }

    public Optional<Short> method_10568(String key) {
        return number(key).map(NumberBinaryTag::shortValue);
    }

    public Optional<byte[]> method_10547(String key) {
        return tag.get(key) instanceof ByteArrayBinaryTag bytes ? Optional.of(bytes.value()) : Optional.empty();
    }

    private Optional<NumberBinaryTag> number(String key) {
        BinaryTag value = tag.get(key);
        return value instanceof NumberBinaryTag number ? Optional.of(number) : Optional.empty();
    }
}
