// Stand-in for Minecraft's ClickableWidget (class_339), not part of the mod.
package net.minecraft;

/**
 * Unlike Minecraft's widgets, this one cannot be moved or resized after it is built.
 */
public abstract class class_339 {
    public boolean field_22763 = true; // active
    public boolean field_22764 = true; // visible
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    protected final class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public int method_25368() {
        return width;
    }

    public int method_25364() {
        return height;
    }

    protected boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (field_22764) {
            method_48579(ctx, mouseX, mouseY, delta);
        }
    }

    protected abstract void method_48579(class_332 ctx, int mouseX, int mouseY, float delta);

    /** An active, visible widget under the click takes it. */
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (!field_22763 || !field_22764 || !isMouseOver(click.comp_4798(), click.comp_4799())) {
            return false;
        }
        method_25348(click, doubled);
        return true;
    }

    /**
     * Every drag is taken here; Minecraft first checks the mouse button and turns other buttons
     * away.
     */
    public boolean mouseDragged(class_11909 click, double deltaX, double deltaY) {
        method_25349(click, deltaX, deltaY);
        return true;
    }

    public void method_25348(class_11909 click, boolean doubled) {}

    protected void method_25349(class_11909 click, double deltaX, double deltaY) {}

    protected abstract void method_47399(class_6382 builder);
}
