// A small stand-in for the support RenderScript library, which no registry serves: allocations are
// plain memory buffers and only the members the app calls are here.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public enum ContextType {
        NORMAL
    }

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public static RenderScript create(Context context, ContextType type) {
        return new RenderScript();
    }

    /** Kernels run synchronously, so there is nothing to wait for. */
    public void finish() {
    }

    public void destroy() {
    }
}
