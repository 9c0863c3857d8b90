// Stand-in for Minecraft's Block (class_2248), not part of the mod: a block is its id.
package net.minecraft;

public class class_2248 {
    private final class_2960 id;

    public class_2248(class_2960 id) {
        this.id = id;
    }

    /** The translation key, which stands as the name: the stand-in has no language files. */
    public class_2561 method_9518() {
        return class_2561.method_43470("block." + id.namespace() + "." + id.path().replace('/', '.'));
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
