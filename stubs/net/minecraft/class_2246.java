// Stand-in for Minecraft's Blocks (class_2246), not part of the mod: the three kinds of air.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10124 = air("air");
    public static final class_2248 field_10543 = air("cave_air");
    public static final class_2248 field_10243 = air("void_air");

    private class_2246() {}

    private static class_2248 air(String path) {
        return class_7923.field_41175.method_63535(class_2960.method_60655("minecraft", path));
    }
}
