package com.tallenor.touchremove2;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * Turns a mask bitmap into one short per pixel: 1 where the pixel is not fully transparent,
 * 0 elsewhere.
 */
public class MaskScript {

    private int width;
    private int height;

    public MaskScript(RenderScript rs) {
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void forEachRoot(Allocation in, Allocation out) {
        int[] pixels = new int[width * height];
        in.copyTo(pixels);
        short[] mask = new short[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] >>> 24) > 0) {
                mask[i] = 1;
            }
        }
        out.copyFrom(mask);
    }

    public void destroy() {
    }
}
