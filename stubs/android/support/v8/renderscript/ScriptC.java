// Stand-in for the support RenderScript runtime (android.support.v8.renderscript), which is not served,
// nor is the SDK's RenderScript compiler: a script is found by the entry name of its raw resource (as the
// runtime names it) and its kernels run in Java (ScriptKernels).
package android.support.v8.renderscript;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

public class ScriptC extends Script {
    private final ScriptKernels mScript;

    protected ScriptC(RenderScript rs, Resources resources, int resourceID) {
        super(rs);
        // Resources.NotFoundException for an id that names no resource, as when loading the bitcode.
        try (InputStream is = resources.openRawResource(resourceID)) {
            if (is.read() < 0) {
                throw new RSRuntimeException("Loading of ScriptC script failed.");
            }
        } catch (IOException e) {
            throw new RSRuntimeException("Unable to open resource " + resourceID);
        }
        // Kernels are chosen by resource entry name, and the bitcode need only yield one byte,
        // unlike the library, which runs it.
        mScript = ScriptKernels.forName(resources.getResourceEntryName(resourceID));
        if (mScript == null) {
            throw new RSRuntimeException("Loading of ScriptC script failed.");
        }
    }

    @Override
    protected void invoke(int slot) {
        mScript.invoke(slot);
    }

    @Override
    protected void setVar(int index, int v) {
        mScript.setVar(index, v);
    }

    @Override
    void kernel(int slot, int[] in, int[] out, int w, int h) {
        mScript.kernel(slot, in, out, w, h);
    }
}
