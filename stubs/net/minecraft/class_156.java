// Stand-in for Minecraft's Util (class_156), not part of the mod: there is no desktop here, so what
// the system would open is printed.
package net.minecraft;

import java.io.File;

public final class class_156 {
    private static final class_158 OPERATING_SYSTEM = new class_158();

    private class_156() {}

    public static class_158 method_668() {
        return OPERATING_SYSTEM;
    }

    /** Util.OperatingSystem */
    public static final class class_158 {
        public void method_672(File file) {
            System.out.println("[open] " + file);
        }

        public void method_670(String url) {
            System.out.println("[open] " + url);
        }
    }
}
