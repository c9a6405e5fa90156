package com.commit451.nativestackblur;

import android.graphics.Bitmap;

/**
 * Stand-in for com.commit451:NativeStackBlur (not served by any registry here), in plain Java.
 * process returns a blurred copy of the bitmap and leaves the original as it is. The blur weighs
 * each neighbour within radius by how near it is (a tent: 1, 2, ... radius + 1, ... 2, 1), done as
 * two running box sums per direction; edge pixels are repeated past the border.
 */
public class NativeStackBlur {

    public static Bitmap process(Bitmap original, int radius) {
        Bitmap result = original.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) return result;
        int w = result.getWidth(), h = result.getHeight();
        int[] a = new int[w * h], b = new int[w * h];
        result.getPixels(a, 0, w, 0, 0, w, h);
        // box of radius + 1 pixels twice, shifted so that together they span -radius..radius
        int lo = radius / 2, hi = radius - lo;
        boxPass(a, b, w, h, lo, hi, true);
        boxPass(b, a, w, h, hi, lo, true);
        boxPass(a, b, w, h, lo, hi, false);
        boxPass(b, a, w, h, hi, lo, false);
        result.setPixels(a, 0, w, 0, 0, w, h);
        return result;
    }

    /** Averages each pixel with the before pixels ahead of it and the after pixels behind it, along rows or columns. */
    private static void boxPass(int[] in, int[] out, int w, int h, int before, int after, boolean rows) {
        int lines = rows ? h : w, len = rows ? w : h, step = rows ? 1 : w, n = before + after + 1;
        for (int line = 0; line < lines; line++) {
            int base = rows ? line * w : line;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int k = -before; k <= after; k++) {
                int p = in[base + Math.max(0, Math.min(len - 1, k)) * step];
                sa += p >>> 24;
                sr += (p >> 16) & 0xff;
                sg += (p >> 8) & 0xff;
                sb += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = ((sa + n / 2) / n) << 24 | ((sr + n / 2) / n) << 16 | ((sg + n / 2) / n) << 8 | (sb + n / 2) / n;
                int leaving = in[base + Math.max(0, i - before) * step];
                int entering = in[base + Math.min(len - 1, i + after + 1) * step];
                sa += (entering >>> 24) - (leaving >>> 24);
                sr += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                sg += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                sb += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }
}
