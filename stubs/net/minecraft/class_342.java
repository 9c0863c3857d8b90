// Stand-in for Minecraft's TextFieldWidget (class_342), not part of the mod.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    public String method_1882() {
        return text;
    }

    /** Sets the text, cut to the maximum length, and tells the changed listener. */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changedListener != null) {
            changedListener.accept(this.text);
        }
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
    }

    /** Called by the host for characters typed while this field has the focus. */
    public void type(String characters) {
        method_1852(text + characters);
    }

    /** Called by the host for backspaces typed while this field has the focus. */
    public void erase(int count) {
        method_1852(text.substring(0, Math.max(0, text.length() - count)));
    }

    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
        boolean empty = text.isEmpty() && placeholder != null;
        ctx.print("field", empty ? placeholder.getString() : text, method_46426(), method_46427(),
                " " + method_25368() + "x" + method_25364() + (empty ? " placeholder" : ""));
    }

    @Override
    protected void method_47399(class_6382 builder) {}
}
