// Stand-in for the support RenderScript runtime (android.support.v8.renderscript), which is not served:
// the context only carries the application Context; the kernels run in Java on the calling thread.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private final Context mApplicationContext;

    private RenderScript(Context ctx) {
        mApplicationContext = ctx.getApplicationContext();
    }

    public static RenderScript create(Context ctx) {
        // No native context is started here, unlike the library's create.
        return new RenderScript(ctx);
    }

    public final Context getApplicationContext() {
        return mApplicationContext;
    }

    /** Nothing to free: the stand-in's kernels run in Java on the calling thread. */
    public void destroy() {
    }
}
