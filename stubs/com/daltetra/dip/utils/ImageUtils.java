// Stand-in for the DIP platform's image helpers: resizing with java.awt.
package com.daltetra.dip.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class ImageUtils {

    /** Scales the image down, keeping its aspect ratio, so that neither side exceeds maxSize. */
    public static BufferedImage rescaleImageToMaxSize(BufferedImage img, int maxSize) {
        int width = img.getWidth();
        int height = img.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return img;
        }
        double ratio = Math.min((double) maxSize / width, (double) maxSize / height);
        int newWidth = Math.max(1, (int) Math.round(width * ratio));
        int newHeight = Math.max(1, (int) Math.round(height * ratio));
        BufferedImage out = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
        draw(out, img, 0, 0, newWidth, newHeight);
        return out;
    }

    /**
     * Builds a thumbnail of exactly the given size ("WIDTHxHEIGHT"): the image is scaled to fit,
     * keeping its aspect ratio, and centred on a transparent background.
     */
    public static BufferedImage generateThumbnail(BufferedImage img, String size) {
        String[] parts = size.split("x");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid size: " + size);
        }
        int targetWidth = Integer.parseInt(parts[0]);
        int targetHeight = Integer.parseInt(parts[1]);
        if (targetWidth <= 0 || targetHeight <= 0) {
            throw new IllegalArgumentException("Invalid size: " + size);
        }
        double ratio = Math.min((double) targetWidth / img.getWidth(), (double) targetHeight / img.getHeight());
        int width = Math.max(1, (int) Math.round(img.getWidth() * ratio));
        int height = Math.max(1, (int) Math.round(img.getHeight() * ratio));
        BufferedImage out = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        draw(out, img, (targetWidth - width) / 2, (targetHeight - height) / 2, width, height);
        return out;
    }

    private static void draw(BufferedImage target, BufferedImage source, int x, int y, int width, int height) {
        Graphics2D g = target.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(source, x, y, width, height, null);
        } finally {
            g.dispose();
        }
    }
}
