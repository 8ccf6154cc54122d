/*
 * Couples a bitmap with a row-major short mask per pixel computed from a mask bitmap by a
 * RenderScript kernel, plus a workMask copy that hasMaskedNear, patchDistance and Inpainter's
 * kernel read. It supplies pyramid helpers that copy, halve or resize an image, and a seeding step
 * that fills masked pixels from random unmasked ones. patchDistance compares square windows with a
 * 3:6:1 weighted RGB distance scaled to 0..65535, charging the maximum for masked or off-image
 * samples. The static weightTable turns 16-bit distances into weights for the kernel.
 */
package com.tallenor.touchremove2.patchmatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

import com.tallenor.touchremove2.MaskScript;

import java.util.Random;

public class MaskedImage {

    private Bitmap maskBitmap;
    public short[] workMask;
    private short[] maskData;
    private Bitmap image;
    public final int width;
    public final int height;
    public static final double[] weightTable;
    Canvas canvas;
    Context context;

    private static final Matrix halfScaleMatrix;

    static {
        double sigma = 0.1;
        double exp_amp = (0.999 - 0.5) * 2.0;
        // coeff is chosen so that tanh(-sigma*coeff) = -exp_amp, here ln(999)*0.5/0.1 ≈ 34.5.
        double coeff = Math.log((exp_amp + 1.0) / (1.0 - exp_amp))*0.5 / sigma;
        weightTable = new double[65536];
        for (int i = 0; i < weightTable.length; i++) {
            // Index 0 gets 0.5 + 0.998*0.5 = 0.999, index 6554 (10% of the range) gets 0.5, and
            // the top of the table approaches 0.
            weightTable[i] = (0.5 - Math.tanh((i / (double)weightTable.length - sigma)*coeff)*0.5);
        }
        halfScaleMatrix = new Matrix();
        halfScaleMatrix.setScale(0.5f, 0.5f);
    }


    /**
     * Blank ARGB_8888 image with an all-clear mask; no canvas is created here.
     */
    public MaskedImage(int width, int height, Context context)
    {
        this.context = context;
        this.width = width;
        this.height = height;
        this.image = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        initEmptyMask();
    }
    /**
     * Produces one value per pixel in row-major order, matching the y*width+x indexing in
     * isMasked; values above zero count as masked.
     */
    private short[] computeMask(Bitmap maskBmp)
    {
        // Compute the per-pixel mask values with RenderScript.
        RenderScript rs = RenderScript.create(this.context);
        Allocation imageAl = Allocation.createFromBitmap(rs, maskBmp);

        short[] mData = new short[maskBmp.getWidth()*maskBmp.getHeight() ];
        Type mType = new Type.Builder(rs, Element.I16(rs)).setX(maskBmp.getWidth()).setY(maskBmp.getHeight()).create();
        Allocation maskAl = Allocation.createTyped(rs, mType);
        MaskScript mask = new MaskScript(rs);
        mask.setHeight(maskBmp.getHeight());
        mask.setWidth(maskBmp.getWidth());
        mask.forEachRoot(imageAl, maskAl);
        rs.finish();
        // Copy mask back
        maskAl.copyTo(mData);

        imageAl.destroy();
        maskAl.destroy();

        mask.destroy();
        rs.destroy();
        return mData;

    }
    public MaskedImage(Bitmap image, Bitmap maskBmp, Context context) {
        this.context = context;
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.maskBitmap = maskBmp;
        // initEmptyMask also creates a blank mask bitmap, so getMaskBitmap does not return null
        // afterwards.
        if (this.maskBitmap == null) {
            initEmptyMask();
            // maskData is now filled with 0
        } else {
            maskData = computeMask(maskBmp);

        }
        // workMask is a separate array, so changing it leaves maskData and isMasked untouched.
        workMask = maskData.clone();
        // Canvas requires a mutable bitmap, so the image passed in must be mutable.
        canvas = new Canvas(image);

    }

    public int pixelAt(int x, int y) {
       return (image.getPixel(x, y));
    }

    /**
     * Resets both masks to zero and replaces the mask bitmap with a fully transparent one of the
     * same size.
     */
    public void initEmptyMask() {
        maskData = new short[width * height];
        workMask = new short[maskData.length];
        maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        maskBitmap.eraseColor(0x00000000);
    }

    public boolean hasMaskNear(int x, int y, int radius)
    {
        // Scans offsets -radius to radius-1 on each axis, skipping positions off the image; radius
        // 3 covers a 6x6 block.
        for (int i = -radius; i < radius; i++)
        {
            for (int j = -radius; j < radius; j++) {
                int px = x + i;
                int py = y + j;
                if (px < 0 || px >= width || py < 0 || py >= height)
                    continue;
                if (this.isMasked(px, py)) {
                    return true;
                }
            }
        }
        return false;
    }
    public Bitmap getImage()
    {
        return image;
    }
    public boolean isMasked(int x, int y) {
        return x >= 0 && x <= width - 1 && y >= 0 && y <= height - 1 && (maskData[y * width + x] > 0);

    }
    /**
     * Same scan as hasMaskNear but against workMask, which patchDistance uses to reject targets.
     */
    public boolean hasMaskedNear(int x, int y, int radius)
    {
        for (int i = -radius; i < radius; i++)
        {
            for (int j = -radius; j < radius; j++) {
                int px = x + i;
                int py = y + j;
                if (px < 0 || px >= width || py < 0 || py >= height)
                    continue;
                if (this.isWorkMasked(px, py)) {
                    return true;
                }
            }
        }
        return false;
    }
    public static int patchDistance(MaskedImage source, int source_x, int source_y, MaskedImage target, int target_x, int target_y, int patchSize)
    {
        long dist = 0;
        long maxDistance = 0;
        boolean debug = false;
        if (source_x == 6 && source_y == 66666) {
            debug = true;
            System.out.println("DEBUG dist: " + source_x+ " "+ source_y+ " "+target_x+ " " +target_y);
        }
        // A target near any workMask pixel gets the maximum distance 65535 without sampling.
        if (target.workMask != null && target.hasMaskedNear(target_x, target_y, patchSize)) {
            dist = 0xFFFF;
            if (debug)
                System.out.println("Target contains mask ");

        }
        else
        {
            // Scans a (2*patchSize+1)-square window. Each sample adds at most 650250 = 10 * 255^2,
            // the full 3:6:1 colour weight, and a sample that is masked or off either image adds
            // exactly that. With patchSize 3, 49 samples give maxDistance 31,862,250, and
            // 65535*dist still fits in a long.
            for (int y = -patchSize; y <= patchSize; y++)
            {
                for (int x = -patchSize; x <= patchSize; x++) {
                    maxDistance += 650250L;
                    int sx = source_x + x;
                    int sy = source_y + y;
                    if (sx >= 0 && sx < source.width && sy >= 0 && sy < source.height)
                    {

                        if (debug && source.isMasked(sx, sy))
                        {
                            System.out.println("Source has mask: " +sx + " " + sy);
                            dist += 650250L;
                        }
                        else if (source.isMasked(sx, sy)){
                            dist += 650250L;
                        }
                        else
                        {
                            int tx = target_x + x;
                            int ty = target_y + y;
                            if (tx >= 0 && tx < target.width && ty >= 0 && ty < target.height) {
                                // Both sample are inside the queried region
                                if (target.isMasked(tx, ty)) {
                                    if (debug)
                                        System.out.println("Target has mask: " +tx + " " + ty);

                                    dist += 650250L;
                                } else {
                                    {
                                        int s_color = source.pixelAt(sx, sy);
                                        int t_color = target.pixelAt(tx, ty);
                                        long color_dist = (0 + (long) (3 * (Math.pow(Color.red(s_color) - Color.red(t_color), 2)))
                                                + (long) (6 * (Math.pow(Color.green(s_color) - Color.green(t_color), 2)))
                                                + (long) (1 * (Math.pow(Color.blue(s_color) - Color.blue(t_color), 2))) +  0);
                                        if (debug) {
                                            System.out.println("source pos " + sx + " " + sy);
                                            System.out.println("source color: " + Color.red(s_color) + " " + Color.green(s_color) + " " + Color.blue(s_color) + " ");
                                            System.out.println("target pos " +tx + " " + ty);
                                            System.out.println("target color: " + Color.red(t_color) + " " + Color.green(t_color) + " " + Color.blue(t_color) + " " + Color.alpha(t_color));
                                            System.out.println("Dist: " + tx + " " + ty+" " + color_dist);
                                        }

                                        dist += color_dist;

                                    }

                                }
                            }
                            else
                            {
                                // Target is out of reach
                                if (debug)
                                    System.out.println("Target is off: " +tx + " " + ty);
                                dist += 650250L;
                            }
                        }
                    }
                    else
                    {
                        // Source is out of reach
                        dist += 650250L;
                    }
                }
            }
            if (debug)
                System.out.println("final dist/out " + dist + " "+(int)(65535L*dist/maxDistance));
            // Scales to 0..65535: identical windows give 0, and a window where every sample is
            // charged the maximum gives 65535.
            return (int)(65535L*dist/maxDistance);
        }
        return (int)dist;
    }

    public boolean isWorkMasked(int x, int y) {
        return x >= 0 && x <= width - 1 && y >= 0 && y <= height - 1 && (workMask[y * width + x] > 0);

    }
    public Bitmap getMaskBitmap() {
            return maskBitmap;
        }

    public static Bitmap scaleBitmap(Bitmap image, int width, int height) {
            return Bitmap.createScaledBitmap(image, width, height, true);
        }


    /**
     * Only the image is scaled; the new object starts with an all-clear mask, so the result
     * carries no masked pixels.
     */
    public MaskedImage resized(int width, int height) {
        MaskedImage result = new MaskedImage(width, height, context);
        result.image = scaleBitmap(image, width, height);
        return result;
    }


    /**
     * Returns at the first masked pixel, so masked images usually exit early, while unmasked ones
     * scan every pixel.
     */
    public boolean hasMask() {
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++) {
                if (this.isMasked (x, y))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The mask is recomputed from the copied mask bitmap, so workMask in the copy starts equal to
     * maskData, whatever the original's workMask held.
     */
    public MaskedImage copy() {
        Bitmap imageCopy = image.copy(image.getConfig(), true);
        Bitmap maskBmOut = maskBitmap.copy(maskBitmap.getConfig(), true);
        return new MaskedImage(imageCopy, maskBmOut, context);
    }

    /**
     * Integer halving, so 801 becomes 400; the mask is rebuilt by computeMask from the filtered,
     * scaled mask bitmap.
     */
    public MaskedImage halfSize() {
        int newWidth = width / 2;
        int newHeight = height / 2;
        Bitmap imageScaled = Bitmap.createScaledBitmap(getImage(), newWidth, newHeight, true);
        Bitmap maskBmpScaled = Bitmap.createScaledBitmap(maskBitmap, newWidth, newHeight, true);
        return new MaskedImage(imageScaled, maskBmpScaled, context);
    }


    public static MaskedImage withRandomFill(Bitmap imageSrc, Bitmap maskSrc, Context context)  {
        // Works on a mutable copy, leaving the caller's bitmap unchanged.
        Bitmap image = imageSrc.copy(imageSrc.getConfig(), true);
        MaskedImage data = new MaskedImage(image,  maskSrc, context);

        Random rd = new Random();
        int width = imageSrc.getWidth();
        int height = imageSrc.getHeight();
        for (int x = 0; x < width; x++)
        {
            for (int y = 0; y < height; y++)
            {
                // maskData is not changed, so filled pixels stay masked and are never picked as
                // sources for other masked pixels.
                if (data.isMasked(x, y))
                {
                    // Up to 20 Gaussian draws with a standard deviation of half the image size
                    // around the pixel; the first in-bounds unmasked one is used, and if all 20
                    // fail the pixel keeps its original colour.
                    for (int k = 0; k < 20; k++)
                    {
                        int rand_x = (int)(rd.nextGaussian()*(float)width/2) + x;
                        int rand_y = (int)(rd.nextGaussian()*(float)height/2) + y;
                        if (rand_x < 0 || rand_x > width - 1 || rand_y < 0 || rand_y > height - 1 || data.isMasked(rand_x, rand_y)  )
                            continue;
                        data.getImage().setPixel(x, y, data.pixelAt(rand_x, rand_y));
                        break;
                    }
                }
            }
        }
        // Each masked pixel takes the colour of a randomly sampled unmasked pixel.
        return data;
    }
}
