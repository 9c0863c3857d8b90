// Stand-in for Minecraft's TextRenderer (class_327), not part of the mod: 6 px a character, 9 px a line.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text.length() * 6;
    }

    /** Wraps the text at spaces into lines no wider than width (a longer word keeps a line alone). */
    public List<class_2561> method_1728(class_2561 text, int width) {
        List<class_2561> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            if (line.length() > 0 && method_1727(line + " " + word) > width) {
                lines.add(class_2561.method_43470(line.toString()));
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        lines.add(class_2561.method_43470(line.toString()));
        return lines;
    }
}
