// Stand-in for Minecraft's NativeImage (class_1011), not part of the mod: an image decoded with javax.imageio.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class class_1011 {
    private final BufferedImage image;

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    /** Decodes an image file; bytes that are no image fail. */
    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("Bad image format");
        }
        return new class_1011(image);
    }
}
