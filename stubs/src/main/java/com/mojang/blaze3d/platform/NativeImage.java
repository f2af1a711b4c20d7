// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage: an ARGB image decoded with ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class NativeImage {
    private final int width;
    private final int height;
    private final int[] pixels;

    private NativeImage(int width, int height, int[] pixels) { this.width = width; this.height = height; this.pixels = pixels; }

    /**
     * Decodes with ImageIO into a heap array; the game's class decodes into native memory.
     */
    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage image = ImageIO.read(input);
        if (image == null) throw new IOException("Not an image");
        int w = image.getWidth(), h = image.getHeight();
        return new NativeImage(w, h, image.getRGB(0, 0, w, h, null, 0, w));
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

}
