// Stand-in for Minecraft's ButtonWidget (class_4185), not part of the mod.
package net.minecraft;

/**
 * A button made through its builder that runs its press action when clicked; unlike Minecraft, it
 * prints its label, size and hovered tooltip to the context instead of drawing textures, and adds
 * no narration.
 */
public class class_4185 extends class_339 {
    private final class_4241 onPress;
    private final class_7919 tooltip;

    private class_4185(class_7840 builder) {
        super(builder.x, builder.y, builder.width, builder.height, builder.message);
        this.onPress = builder.onPress;
        this.tooltip = builder.tooltip;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        onPress.onPress(this);
    }

    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.print("button", message.getString(), method_46426(), method_46427(),
                " " + method_25368() + "x" + method_25364() + (field_22763 ? "" : " inactive"));
        if (tooltip != null && isMouseOver(mouseX, mouseY)) {
            ctx.print("tooltip", tooltip.text().getString(), mouseX, mouseY, "");
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {}

    /** ButtonWidget.PressAction */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** ButtonWidget.Builder */
    public static final class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private class_7919 tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_7840 method_46436(class_7919 tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(this);
        }
    }
}
