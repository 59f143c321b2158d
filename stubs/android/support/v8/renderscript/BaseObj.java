// Stand-in for the support RenderScript runtime (android.support.v8.renderscript), which is not served.
package android.support.v8.renderscript;

/** Base of the runtime's objects: each belongs to a RenderScript context and can be destroyed. */
public class BaseObj {
    final RenderScript mRS;

    BaseObj(RenderScript rs) {
        mRS = rs;
    }

    /** Frees what the object holds; it must not be used afterwards. */
    public void destroy() {
    }
}
