// A small stand-in for the support RenderScript library, which no registry serves: allocations are
// plain memory buffers and only the members the app calls are here.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    // Only the array matching the element's kind is set; bitmap allocations hold ARGB ints.
    private short[] shorts;
    private int[] ints;
    private double[] doubles;

    private Allocation(int kind, int count) {
        if (kind == Element.I16) {
            shorts = new short[count];
        } else if (kind == Element.I32) {
            ints = new int[count];
        } else {
            doubles = new double[count];
        }
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Allocation allocation = new Allocation(Element.I32, width * height);
        // Stores packed ARGB ints, whereas the library gives a bitmap allocation a four-byte RGBA
        // element.
        bitmap.getPixels(allocation.ints, 0, width, 0, 0, width, height);
        return allocation;
    }

    public static Allocation createSized(RenderScript rs, Element element, int count) {
        return new Allocation(element.kind, count);
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type.element.kind, type.x * Math.max(type.y, 1));
    }

    public void copyFrom(short[] data) {
        System.arraycopy(data, 0, shorts, 0, data.length);
    }

    public void copyFrom(int[] data) {
        System.arraycopy(data, 0, ints, 0, data.length);
    }

    public void copyFrom(double[] data) {
        System.arraycopy(data, 0, doubles, 0, data.length);
    }

    public void copyTo(short[] data) {
        System.arraycopy(shorts, 0, data, 0, shorts.length);
    }

    public void copyTo(int[] data) {
        System.arraycopy(ints, 0, data, 0, ints.length);
    }

    public void copyTo(double[] data) {
        System.arraycopy(doubles, 0, data, 0, doubles.length);
    }

    public void copyTo(Bitmap bitmap) {
        int width = bitmap.getWidth();
        // Unlike the library, does not check that the bitmap's size and format match the
        // allocation.
        bitmap.setPixels(ints, 0, width, 0, 0, width, bitmap.getHeight());
    }

    public void destroy() {
        shorts = null;
        ints = null;
        doubles = null;
    }
}
