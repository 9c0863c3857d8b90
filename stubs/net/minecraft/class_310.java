// Stand-in for Minecraft's MinecraftClient (class_310), not part of the mod: the open screen, the GUI
// size, the texture manager and the client's lock. The host makes one and drives it.
package net.minecraft;

public class class_310 {
    private static class_310 instance;

    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    private final class_1060 textureManager = new class_1060();
    private int width;
    private int height;

    public class_310(int width, int height) {
        this.width = width;
        this.height = height;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Shows the screen (null for none) and initialises it with the GUI size. */
    public synchronized void method_1507(class_437 screen) {
        this.field_1755 = screen;
        if (screen != null) {
            screen.init(this, width, height);
        }
    }

    /** Called by the host when the window's GUI size changes; the open screen takes the new size. */
    public synchronized void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (field_1755 != null) {
            field_1755.method_25410(width, height);
        }
    }

    /** Runs the task at once, holding the client's lock. */
    public void execute(Runnable task) {
        synchronized (this) {
            task.run();
        }
    }

    public class_1060 method_1531() {
        return textureManager;
    }
}
