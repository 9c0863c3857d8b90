package dev.lantaria.Library.client;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * A vertical scroll bar: a track with a thumb at a position from 0 (top) to 1 (bottom). The position
 * is read from the getter, and a click or drag on the track hands the new position to the setter.
 */
@Environment(EnvType.CLIENT)
public final class SimpleScrollSlider extends class_339 {
    private static final class_2960 THUMB_TEXTURE =
            class_2960.method_60655("minecraft", "textures/gui/sprites/widget/scroller.png");
    private static final int THUMB_H = 32;

    private final DoubleSupplier getter;
    private final DoubleConsumer setter;
    private double progress;

    public SimpleScrollSlider(int x, int y, int width, int height, DoubleSupplier getter, DoubleConsumer setter) {
        super(x, y, width, height, class_2561.method_43470(""));
        this.getter = getter;
        this.setter = setter;
        syncFromSource();
    }

    public void syncFromSource() {
        this.progress = Math.max(0.0D, Math.min(1.0D, this.getter.getAsDouble()));
    }

    private int getThumbHeight() {
        return Math.min(THUMB_H, this.method_25364());
    }

    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
        int x = this.method_46426();
        int y = this.method_46427();
        int w = this.method_25368();
        int h = this.method_25364();
        int thumbH = getThumbHeight();
        int thumbY = y + (int) Math.round(this.progress * (h - thumbH));

        ctx.method_25294(x, y, x + w, y + h, 0xFF1A1A1A);
        ctx.method_25290(class_10799.field_56883, THUMB_TEXTURE, x, thumbY, 0.0F, 0.0F, w, thumbH, w, thumbH);
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        setFromMouse(click.comp_4799());
    }

    @Override
    protected void method_25349(class_11909 click, double deltaX, double deltaY) {
        setFromMouse(click.comp_4799());
    }

    /**
     * The thumb's centre follows the mouse: half a thumb from either end of the track is 0 or 1.
     */
    private void setFromMouse(double mouseY) {
        int thumbH = getThumbHeight();
        int travel = this.method_25364() - thumbH;
        double next = travel <= 0 ? 0.0D : (mouseY - this.method_46427() - thumbH / 2.0D) / travel;
        this.setter.accept(Math.max(0.0D, Math.min(1.0D, next)));
    }

    @Override
    protected void method_47399(class_6382 builder) {
        // A scroll bar has no text to narrate.
    }
}
