// Stand-in for the support RenderScript runtime (android.support.v8.renderscript), which is not served.
package android.support.v8.renderscript;

/** A script: kernels launched over allocations, invokable functions and integer globals, by slot. */
public abstract class Script extends BaseObj {
    /** Launch options; the stand-in launches over the whole allocation. */
    public static final class LaunchOptions {
    }

    Script(RenderScript rs) {
        super(rs);
    }

    /** Runs kernel slot over every cell of ain, writing aout (v: the runtime's FieldPacker, unused here). */
    protected void forEach(int slot, Allocation ain, Allocation aout, Object v, LaunchOptions sc) {
        // Both allocations are required here, unlike the library, which needs only one non-null;
        // sc and v are ignored.
        if (ain == null || aout == null) {
            throw new RSRuntimeException("Script objects must have an input and an output allocation");
        }
        kernel(slot, ain.mPixels, aout.mPixels, ain.getType().getX(), ain.getType().getY());
    }

    protected void invoke(int slot) {
        throw new RSRuntimeException("No invokable in slot " + slot);
    }

    protected void setVar(int index, int v) {
        throw new RSRuntimeException("No global in slot " + index);
    }

    void kernel(int slot, int[] in, int[] out, int w, int h) {
        throw new RSRuntimeException("No kernel in slot " + slot);
    }
}
