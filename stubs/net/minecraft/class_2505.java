// Stand-in for Minecraft's NbtSizeTracker (class_2505), not part of the mod: no limit is kept.
package net.minecraft;

public final class class_2505 {
    private class_2505() {}

    public static class_2505 method_53898() {
        return new class_2505();
    }
}
