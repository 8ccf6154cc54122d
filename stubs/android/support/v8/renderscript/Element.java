// A small stand-in for the support RenderScript library, which no registry serves: allocations are
// plain memory buffers and only the members the app calls are here.
package android.support.v8.renderscript;

public class Element {

    static final int I16 = 0;
    static final int I32 = 1;
    static final int F64 = 2;

    /** One of I16, I32, F64: picks the array an allocation of this element holds. */
    final int kind;

    private Element(int kind) {
        this.kind = kind;
    }

    public static Element I16(RenderScript rs) {
        return new Element(I16);
    }

    public static Element I32(RenderScript rs) {
        return new Element(I32);
    }

    public static Element F64(RenderScript rs) {
        return new Element(F64);
    }
}
