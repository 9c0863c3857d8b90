// Stand-in for Minecraft's NativeImage (class_1011), not part of the mod: a PNG decoded with javax.imageio.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public final class class_1011 {
    private final BufferedImage image;

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    /** Decodes a PNG file; any other bytes fail. */
    public static class_1011 method_4309(InputStream in) throws IOException {
        ImageReader png = ImageIO.getImageReadersByFormatName("png").next();
        png.setInput(ImageIO.createImageInputStream(in));
        return new class_1011(png.read(0));
    }
}
