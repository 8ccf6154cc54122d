package com.tallenor.touchremove2;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

import java.util.Random;

/**
 * One PatchMatch pass per run(): rescoring, propagation and random search over the field of
 * three ints per pixel (target x, target y, score), row-major at (y * width + x) * 3. Scores are
 * the ones MaskedImage.patchDistance gives, with both patches read from the one image.
 */
public class PatchMatchKernel {

    private static final long PENALTY = 650250L;
    private static final int UNUSABLE = 65535;

    private Allocation image;
    private Allocation mask;
    private Allocation mapping;
    private int width;
    private int height;
    private boolean useSelection;
    private int scale;
    private int runs;
    // Fixed seed, so the same input gives the same field.
    private final Random random = new Random(12);

    // Buffers of the current run.
    private int[] pixels;
    private int[] field;
    private short[] marks;
    // Count of marked pixels above and left of each corner, (width + 1) * (height + 1) entries.
    private int[] markSums;
    private long maxDistance;
    // The best match found so far for the pixel being improved.
    private int bestX;
    private int bestY;
    private int best;

    public PatchMatchKernel(RenderScript rs) {
    }

    public void setImage(Allocation image) {
        this.image = image;
    }

    public void setMask(Allocation mask) {
        this.mask = mask;
    }

    public void setMapping(Allocation mapping) {
        this.mapping = mapping;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setUseSelection(boolean useSelection) {
        this.useSelection = useSelection;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void run() {
        int count = width * height;
        pixels = new int[count];
        image.copyTo(pixels);
        field = new int[count * 3];
        mapping.copyTo(field);
        marks = new short[count];
        mask.copyTo(marks);
        buildMarkSums();
        int side = 2 * scale + 1;
        maxDistance = PENALTY * side * side;

        // Even runs scan from the top left, odd runs from the bottom right.
        int step = (runs % 2 == 0) ? 1 : -1;
        runs++;
        int xStart = step > 0 ? 0 : width - 1;
        int yStart = step > 0 ? 0 : height - 1;
        int xEnd = step > 0 ? width : -1;
        int yEnd = step > 0 ? height : -1;
        for (int y = yStart; y != yEnd; y += step) {
            for (int x = xStart; x != xEnd; x += step) {
                if (useSelection && !maskedNear(x, y)) {
                    continue;
                }
                improve(x, y, step);
            }
        }
        mapping.copyFrom(field);
        pixels = null;
        field = null;
        marks = null;
        markSums = null;
    }

    public void destroy() {
    }

    private void improve(int x, int y, int step) {
        int idx = (y * width + x) * 3;
        bestX = field[idx];
        bestY = field[idx + 1];
        best = distance(x, y, bestX, bestY, Integer.MAX_VALUE);

        // Propagation from the neighbours already visited in this scan, shifted back toward (x, y).
        if (x - step >= 0 && x - step < width) {
            int n = (y * width + x - step) * 3;
            consider(x, y, field[n] + step, field[n + 1]);
        }
        if (y - step >= 0 && y - step < height) {
            int n = ((y - step) * width + x) * 3;
            consider(x, y, field[n], field[n + 1] + step);
        }

        // Random search around the best match, in windows halving down to 1.
        for (int r = Math.max(width, height); r >= 1; r /= 2) {
            consider(x, y, clamp(bestX + random.nextInt(2 * r + 1) - r, width),
                    clamp(bestY + random.nextInt(2 * r + 1) - r, height));
        }

        field[idx] = bestX;
        field[idx + 1] = bestY;
        field[idx + 2] = best;
    }

    /** Takes (cx, cy) as the best match of (x, y) when its distance is lower. */
    private void consider(int x, int y, int cx, int cy) {
        if (!inside(cx, cy) || (cx == bestX && cy == bestY)) {
            return;
        }
        int d = distance(x, y, cx, cy, best);
        if (d < best) {
            best = d;
            bestX = cx;
            bestY = cy;
        }
    }

    /**
     * MaskedImage.patchDistance between the patch at (x, y) and the one at (cx, cy). Gives up with
     * 65535 once the score can no longer fall below bound (bound above 65535 means no limit).
     */
    private int distance(int x, int y, int cx, int cy, int bound) {
        if (maskedNear(cx, cy)) {
            return UNUSABLE;
        }
        // The score floor(65535 * dist / maxDistance) stays below bound only while dist < limit.
        long limit = bound > UNUSABLE ? Long.MAX_VALUE
                : (bound * maxDistance + UNUSABLE - 1) / UNUSABLE;
        long rowPenalty = PENALTY * (2 * scale + 1);
        long dist = 0;
        for (int dy = -scale; dy <= scale; dy++) {
            int sy = y + dy;
            int ty = cy + dy;
            if (sy < 0 || sy >= height || ty < 0 || ty >= height) {
                dist += rowPenalty;
            } else {
                int sRow = sy * width;
                int tRow = ty * width;
                for (int dx = -scale; dx <= scale; dx++) {
                    int sx = x + dx;
                    int tx = cx + dx;
                    if (sx < 0 || sx >= width || tx < 0 || tx >= width || marks[tRow + tx] > 0) {
                        dist += PENALTY;
                        continue;
                    }
                    int s = pixels[sRow + sx];
                    int t = pixels[tRow + tx];
                    int dr = ((s >> 16) & 0xff) - ((t >> 16) & 0xff);
                    int dg = ((s >> 8) & 0xff) - ((t >> 8) & 0xff);
                    int db = (s & 0xff) - (t & 0xff);
                    dist += 3 * dr * dr + 6 * dg * dg + db * db;
                }
            }
            if (dist >= limit) {
                return UNUSABLE;
            }
        }
        return (int) (65535L * dist / maxDistance);
    }

    private void buildMarkSums() {
        int stride = width + 1;
        markSums = new int[stride * (height + 1)];
        for (int y = 0; y < height; y++) {
            int rowSum = 0;
            for (int x = 0; x < width; x++) {
                if (marks[y * width + x] > 0) {
                    rowSum++;
                }
                markSums[(y + 1) * stride + x + 1] = markSums[y * stride + x + 1] + rowSum;
            }
        }
    }

    /** Whether a marked pixel lies at offsets -scale..scale-1 around (px, py), like hasMaskedNear. */
    private boolean maskedNear(int px, int py) {
        int x0 = Math.max(px - scale, 0);
        int x1 = Math.min(px + scale, width);
        int y0 = Math.max(py - scale, 0);
        int y1 = Math.min(py + scale, height);
        if (x0 >= x1 || y0 >= y1) {
            return false;
        }
        int stride = width + 1;
        return markSums[y1 * stride + x1] - markSums[y0 * stride + x1]
                - markSums[y1 * stride + x0] + markSums[y0 * stride + x0] > 0;
    }

    private boolean inside(int px, int py) {
        return px >= 0 && px < width && py >= 0 && py < height;
    }

    private static int clamp(int value, int size) {
        return value < 0 ? 0 : (value >= size ? size - 1 : value);
    }
}
