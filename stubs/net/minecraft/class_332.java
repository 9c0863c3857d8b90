// Stand-in for Minecraft's DrawContext (class_332), not part of the mod: fills and clipping draw
// nothing; text, textures, items, tooltips and widgets become one line each in lines, with their
// position, for the host to print.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

/**
 * Colour, shadow, texture UV and texture size arguments are dropped, where Minecraft draws with
 * them; a tooltip is logged at the given point, where Minecraft places it offset from that point.
 */
public class class_332 {
    public final List<String> lines = new ArrayList<>();

    public void print(String kind, String label, int x, int y, String more) {
        lines.add(kind + " \"" + label + "\" at " + x + "," + y + more);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    public void method_44379(int x1, int y1, int x2, int y2) {}

    public void method_44380() {}

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        print("text", text.getString(), x, y, "");
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        print("text", text.getString(), centerX - textRenderer.method_1727(text.getString()) / 2, y, "");
    }

    public void method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        print("text", text.getString(), x, y, "");
    }

    public void method_51430(class_327 textRenderer, class_2561 line, int x, int y, int color, boolean shadow) {
        print("text", line.getString(), x, y, "");
    }

    public void method_51447(class_327 textRenderer, List<class_2561> lines, int x, int y) {
        print("tooltip", String.join(" / ", lines.stream().map(class_2561::getString).toList()), x, y, "");
    }

    public void method_25290(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight) {
        print("texture", texture.toString(), x, y, " " + width + "x" + height);
    }

    public void method_51427(class_1799 stack, int x, int y) {
        print("item", stack.toString(), x, y, "");
    }
}
