/*
 * Rebuilds the picture from a PatchMatch field by voting. For each pixel, every field entry in the
 * surrounding window of side 2*scale+1 names a matched patch, and the pixel at the same offset
 * inside that patch adds its colour with weight weights[score]. The setters only store values, so
 * everything forEachRoot reads must be set before it runs. forEachRoot copies in, matchData, mask
 * and weights into arrays, averages the votes and writes the whole result into out. With nextLevel
 * set, the field comes from a level of half the size: it is read at half coordinates and its
 * targets are doubled.
 */
package com.tallenor.touchremove2;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * Rebuilds a picture from the match field: each pixel becomes the weighted average of the input
 * colours the patches around it vote for, weighted by weights[score].
 */
public class PatchMatchScript {

    private Allocation matchData;
    // Bound like the script's globals; forEachRoot reads and writes its own arguments.
    private Allocation input;
    private Allocation output;
    private Allocation mask;
    private Allocation weights;
    private int sourceWidth;
    private int sourceHeight;
    private int width;
    private int height;
    private int scale;
    private boolean nextLevel;
    private boolean useMask;

    public PatchMatchScript(RenderScript rs) {
    }

    public void setMatchData(Allocation matchData) {
        this.matchData = matchData;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void setOutput(Allocation output) {
        this.output = output;
    }

    public void setSourceWidth(int sourceWidth) {
        this.sourceWidth = sourceWidth;
    }

    public void setSourceHeight(int sourceHeight) {
        this.sourceHeight = sourceHeight;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMask(Allocation mask) {
        this.mask = mask;
    }

    public void setWeights(Allocation weights) {
        this.weights = weights;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setNextLevel(boolean nextLevel) {
        this.nextLevel = nextLevel;
    }

    public void setUseMask(boolean useMask) {
        this.useMask = useMask;
    }

    /**
     * The array sizes copied here require in, mask and out to hold width*height entries, matchData
     * to hold sourceWidth*sourceHeight*3 ints, and weights to hold 65536 doubles.
     */
    public void forEachRoot(Allocation in, Allocation out) {
        int count = width * height;
        int[] pixels = new int[count];
        in.copyTo(pixels);
        int[] field = new int[sourceWidth * sourceHeight * 3];
        matchData.copyTo(field);
        short[] marks = new short[count];
        mask.copyTo(marks);
        double[] weightTable = new double[65536];
        weights.copyTo(weightTable);
        int[] result = new int[count];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = y * width + x;
                // When useMask is set, pixels outside the mask keep their input colour, and only
                // marked pixels are rebuilt.
                if (useMask && marks[p] <= 0) {
                    result[p] = pixels[p];
                    continue;
                }
                double weightSum = 0;
                double red = 0;
                double green = 0;
                double blue = 0;
                for (int dy = -scale; dy <= scale; dy++) {
                    int qy = y + dy;
                    if (qy < 0 || qy >= height) {
                        continue;
                    }
                    // On the next level the field has half the size, so q is read at half.
                    int fy = Math.min(nextLevel ? qy / 2 : qy, sourceHeight - 1);
                    for (int dx = -scale; dx <= scale; dx++) {
                        int qx = x + dx;
                        if (qx < 0 || qx >= width) {
                            continue;
                        }
                        // The clamp covers odd sizes on the next level: width 11 with sourceWidth
                        // 5 maps qx 10 to 5, which is clamped to 4.
                        int fx = Math.min(nextLevel ? qx / 2 : qx, sourceWidth - 1);
                        int f = (fy * sourceWidth + fx) * 3;
                        int tx = field[f];
                        int ty = field[f + 1];
                        if (nextLevel) {
                            tx *= 2;
                            ty *= 2;
                        }
                        // Neighbour q sits at offset (dx, dy) from (x, y), so the pixel of q's
                        // match that lines up with (x, y) is its target minus that offset: q =
                        // (11, 10) matched to (40, 12) votes with pixel (39, 12).
                        int sx = tx - dx;
                        int sy = ty - dy;
                        if (sx < 0 || sx >= width || sy < 0 || sy >= height) {
                            continue;
                        }
                        // The score is clamped into the table's 0..65535 range before the lookup.
                        int score = Math.max(0, Math.min(field[f + 2], weightTable.length - 1));
                        double w = weightTable[score];
                        int c = pixels[sy * width + sx];
                        red += w * ((c >> 16) & 0xff);
                        green += w * ((c >> 8) & 0xff);
                        blue += w * (c & 0xff);
                        weightSum += w;
                    }
                }
                // With no usable vote, or only zero weights, the input colour is kept; averaged
                // pixels get full alpha.
                if (weightSum > 0) {
                    result[p] = 0xff000000 | (channel(red / weightSum) << 16)
                            | (channel(green / weightSum) << 8) | channel(blue / weightSum);
                } else {
                    result[p] = pixels[p];
                }
            }
        }
        out.copyFrom(result);
    }

    public void destroy() {
    }

    /**
     * Rounds to the nearest integer and caps at 255.
     */
    private static int channel(double value) {
        return Math.min(255, (int) (value + 0.5));
    }
}
