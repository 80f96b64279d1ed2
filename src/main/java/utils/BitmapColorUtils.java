package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

/**
 * Picks a colour to tint the lock screen with from the locked app's icon.
 */
public class BitmapColorUtils {
    /** Used when the bitmap has no opaque pixel. */
    private static final int FALLBACK_COLOR = 0xFF37474F;
    /** At most this many pixels are read along each side. */
    private static final int SAMPLES = 64;

    /**
     * The most common opaque colour of the bitmap, with each channel rounded down to a multiple of
     * 16 so that near shades count as one. The context is not needed to read the pixels.
     */
    public static int getDominantColor(Bitmap bitmap, Context context) {
        int stepX = Math.max(1, bitmap.getWidth() / SAMPLES);
        int stepY = Math.max(1, bitmap.getHeight() / SAMPLES);
        Map<Integer, Integer> counts = new HashMap<>();
        int best = FALLBACK_COLOR;
        int bestCount = 0;
        for (int y = 0; y < bitmap.getHeight(); y += stepY) {
            for (int x = 0; x < bitmap.getWidth(); x += stepX) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) < 255) {
                    continue;
                }
                int key = pixel & 0xFFF0F0F0;
                Integer count = counts.get(key);
                count = count == null ? 1 : count + 1;
                counts.put(key, count);
                if (count > bestCount) {
                    best = key;
                    bestCount = count;
                }
            }
        }
        return best;
    }
}
