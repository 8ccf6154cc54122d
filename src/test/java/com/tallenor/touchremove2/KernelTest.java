/*
 * Tests the inpainting code on a 32x32 colour ramp. MaskedImage counts any non-zero mask alpha as
 * masked. PatchMatch matches every pixel to a target patch clear of the mask and records its true
 * distance. PatchMatchScript's voting replaces only masked pixels when useMask is set, and every
 * pixel otherwise.
 */
package com.tallenor.touchremove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

import com.tallenor.touchremove2.patchmatch.MaskedImage;
import com.tallenor.touchremove2.patchmatch.PatchMatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KernelTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 32x32 colour ramp and a mask bitmap marking 12..19 in both axes. */
    private MaskedImage maskedRamp(int maskAlpha) {
        Bitmap image = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        Bitmap mask = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                // Channels run 0..248 in steps of 8, so no value overflows and every pixel has its
                // own colour; for example, (28, 3) is rgb(224, 24, 128).
                image.setPixel(x, y, Color.rgb(x * 8, y * 8, 128));
                if (x >= 12 && x < 20 && y >= 12 && y < 20) {
                    mask.setPixel(x, y, Color.argb(maskAlpha, 0, 255, 0));
                }
            }
        }
        return new MaskedImage(image, mask, context);
    }

    @Test
    public void maskMarksEveryPixelThatIsNotTransparent() {
        // Alpha 1, the smallest non-zero value, must already count as masked; the four checks sit
        // on and just outside the block's corners.
        MaskedImage image = maskedRamp(1);
        assertTrue(image.isMasked(12, 12));
        assertTrue(image.isMasked(19, 19));
        assertFalse(image.isMasked(11, 12));
        assertFalse(image.isMasked(20, 19));
    }

    @Test
    public void matchingRefusesCandidatesWhosePatchTouchesTheMask() {
        MaskedImage target = maskedRamp(255);
        MaskedImage source = target.copy();
        source.initEmptyMask();
        // The patch radius of 3 is the same one the checks below pass to hasMaskedNear and
        // patchDistance.
        PatchMatch match = new PatchMatch(false, source, target, 3);
        match.randomize();
        Bitmap plain = source.getImage();
        match.runIterations(4, 0, 1, 0, 1, new HistoryFragment().new InpaintTask(plain, plain), context);

        // Holds three ints per source pixel p at (p % 32, p / 32): target x, target y and
        // distance. For example, index 3 * (3 * 32 + 28) is pixel 124 at (28, 3), nine columns
        // from the mask, so its own patch is allowed and, with unique colours, gives distance 0.
        int[] field = match.getData();
        for (int p = 0; p < 32 * 32; p++) {
            int tx = field[3 * p];
            int ty = field[3 * p + 1];
            assertFalse(target.hasMaskedNear(tx, ty, 3));
            assertEquals(MaskedImage.patchDistance(source, p % 32, p / 32, target, tx, ty, 3), field[3 * p + 2]);
        }
        // Pixels away from the mask find their own patch.
        assertEquals(0, field[3 * (3 * 32 + 28) + 2]);
    }

    /**
     * Runs the voting kernel once on a 16x16 image; pixels must have 256 entries to fit the fixed
     * 16x16 sizes and mask, and every pixel's match points at (2, 2).
     */
    private int[] vote(boolean useMask, int[] pixels, short[] mask) {
        RenderScript rs = RenderScript.create(context);
        Allocation in = Allocation.createSized(rs, Element.I32(rs), pixels.length);
        in.copyFrom(pixels);
        Allocation out = Allocation.createSized(rs, Element.I32(rs), pixels.length);
        Allocation field = Allocation.createSized(rs, Element.I32(rs), pixels.length * 3);
        // Every pixel matches (2, 2) perfectly.
        int[] data = new int[pixels.length * 3];
        for (int p = 0; p < pixels.length; p++) {
            data[3 * p] = 2;
            data[3 * p + 1] = 2;
        }
        field.copyFrom(data);
        Allocation marks = Allocation.createTyped(rs, new Type.Builder(rs, Element.I16(rs)).setX(16).setY(16).create());
        marks.copyFrom(mask);
        Allocation weights = Allocation.createTyped(rs, new Type.Builder(rs, Element.F64(rs)).setX(65536).create());
        weights.copyFrom(MaskedImage.weightTable);
        PatchMatchScript script = new PatchMatchScript(rs);
        script.setMatchData(field);
        script.setSourceWidth(16);
        script.setSourceHeight(16);
        script.setWidth(16);
        script.setHeight(16);
        script.setMask(marks);
        script.setWeights(weights);
        script.setScale(1);
        script.setNextLevel(false);
        script.setUseMask(useMask);
        script.forEachRoot(in, out);
        int[] result = new int[pixels.length];
        out.copyTo(result);
        return result;
    }

    @Test
    public void votingKeepsUnmaskedPixelsOnlyWithUseMask() {
        int[] pixels = new int[256];
        short[] mask = new short[256];
        for (int p = 0; p < 256; p++) {
            // The 5x5 block at the top left is opaque blue, and every other pixel is red with its
            // index in the low byte; for example, p = 200 at (8, 12) is 0xffff00c8. The shared
            // match (2, 2) lies inside the blue block.
            pixels[p] = (p % 16 < 5 && p / 16 < 5) ? 0xff0000ff : 0xffff0000 + p;
            mask[p] = (short) (p / 16 == 8 ? 1 : 0);
        }
        int[] kept = vote(true, pixels, mask);
        int[] all = vote(false, pixels, mask);
        for (int p = 0; p < 256; p++) {
            // With useMask, row 8, marked in the mask, takes the voted blue and the other rows
            // keep their own values; without useMask every pixel turns blue.
            assertEquals(p / 16 == 8 ? 0xff0000ff : pixels[p], kept[p]);
            assertEquals(0xff0000ff, all[p]);
        }
        assertNotEquals(pixels[200], all[200]);
    }
}
