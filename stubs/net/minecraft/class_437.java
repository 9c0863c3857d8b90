// Stand-in for Minecraft's Screen (class_437), not part of the mod: its widgets, their drawing, and
// the mouse handed to them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;

    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) {}

    /** Called by the client when the screen is shown. */
    public void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_25426();
    }

    protected void method_25426() {}

    protected void method_37067() {
        children.clear();
        focused = null;
    }

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        for (class_339 widget : children) {
            widget.method_25394(ctx, mouseX, mouseY, delta);
        }
    }

    /** The widget under the click takes it and the focus. */
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 widget : children) {
            if (widget.method_25402(click, doubled)) {
                focused = widget;
                return true;
            }
        }
        return false;
    }

    /** The mouse moved with the button held: the widget that took the click follows it. */
    public boolean mouseDragged(class_11909 click, double deltaX, double deltaY) {
        return focused != null && focused.mouseDragged(click, deltaX, deltaY);
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** The focused widget, where the host sends typed characters. */
    public class_339 getFocused() {
        return focused;
    }

    public void method_25410(int width, int height) {
        init(field_22787, width, height);
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }
}
