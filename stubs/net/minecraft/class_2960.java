// Stand-in for Minecraft's Identifier (class_2960), not part of the mod.
package net.minecraft;

public record class_2960(String namespace, String path) {

    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    /**
     * Parses "namespace:path", where a missing namespace is minecraft. Null when a part holds a
     * character other than a-z 0-9 _ . - (and / in the path).
     */
    public static class_2960 method_12829(String id) {
        int colon = id.indexOf(':');
        String namespace = colon > 0 ? id.substring(0, colon) : "minecraft";
        String path = id.substring(colon + 1);
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]*")) {
            return null;
        }
        return new class_2960(namespace, path);
    }

    public String method_12832() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
