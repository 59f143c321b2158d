// Stand-in for the support RenderScript runtime (android.support.v8.renderscript), which is not served.
package android.support.v8.renderscript;

public class RSRuntimeException extends RuntimeException {
    public RSRuntimeException(String string) {
        super(string);
    }
}
