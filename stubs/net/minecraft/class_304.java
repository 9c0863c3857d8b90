// Stand-in for Minecraft's KeyBinding (class_304), not part of the mod.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_304 {
    private static final Map<Integer, List<class_304>> BY_KEY_CODE = new HashMap<>();

    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int keyCode, class_11900 category) {
        BY_KEY_CODE.computeIfAbsent(keyCode, code -> new ArrayList<>()).add(this);
    }

    /** Called by the host when the key with this GLFW code goes down. */
    public static void onKeyPressed(int keyCode) {
        for (class_304 binding : BY_KEY_CODE.getOrDefault(keyCode, List.of())) {
            binding.timesPressed++;
        }
    }

    /** True once for each press not taken yet. */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /** KeyBinding.Category */
    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
