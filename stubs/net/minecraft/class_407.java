// Stand-in for Minecraft's ConfirmLinkScreen (class_407), not part of the mod: the link and a yes and
// a no button that answer the callback.
package net.minecraft;

import java.util.function.Consumer;

public class class_407 extends class_437 {
    private final Consumer<Boolean> callback;
    private final String url;

    public class_407(Consumer<Boolean> callback, String url, boolean linkTrusted) {
        super(class_2561.method_43470("Open link?"));
        this.callback = callback;
        this.url = url;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470("Yes"), b -> callback.accept(true))
                .method_46434(field_22789 / 2 - 105, field_22790 / 2, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("No"), b -> callback.accept(false))
                .method_46434(field_22789 / 2 + 5, field_22790 / 2, 100, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_27534(field_22793, class_2561.method_43470(url), field_22789 / 2, field_22790 / 2 - 30, 0xFFFFFFFF);
        super.method_25394(ctx, mouseX, mouseY, delta);
    }
}
