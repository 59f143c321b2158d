// Stand-in for the support RenderScript runtime (android.support.v8.renderscript), which is not served:
// a separable Gaussian blur in Java.
package android.support.v8.renderscript;

import java.util.stream.IntStream;

public final class ScriptIntrinsicBlur extends Script {
    private float mRadius = 5f;
    private Allocation mInput;

    private ScriptIntrinsicBlur(RenderScript rs) {
        super(rs);
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        // Only U8_4 is taken, unlike the library, which also blurs single-channel U8 allocations.
        if (!e.isCompatible(Element.U8_4(rs))) {
            throw new RSRuntimeException("Unsupported element type.");
        }
        return new ScriptIntrinsicBlur(rs);
    }

    /** Radius in pixels, 0 < radius <= 25; the Gaussian's sigma is a third of it. */
    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new RSRuntimeException("Radius out of range (0 < r <= 25).");
        }
        mRadius = radius;
    }

    public void setInput(Allocation ain) {
        mInput = ain;
    }

    /** Writes the blurred input into aout (same size); edges repeat the border pixels. */
    public void forEach(Allocation aout) {
        if (mInput == null) {
            throw new RSRuntimeException("Input allocation not set");
        }
        final int w = mInput.getType().getX(), h = Math.max(mInput.getType().getY(), 1);
        if (aout.getType().getX() != w || Math.max(aout.getType().getY(), 1) != h) {
            throw new RSRuntimeException("Dimension mismatch between input and output");
        }
        final int half = (int) Math.ceil(mRadius);
        // The library's CPU blur takes sigma as 0.4 × radius + 0.6 instead, so outputs differ
        // slightly: radius 5 gives 2.6 there and about 1.67 here.
        final float sigma = mRadius / 3f;
        final float[] k = new float[2 * half + 1];
        float sum = 0;
        for (int i = -half; i <= half; i++) {
            k[i + half] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += k[i + half];
        }
        for (int i = 0; i < k.length; i++) k[i] /= sum;
        final int[] src = mInput.mPixels, dst = aout.mPixels;
        final int[] tmp = new int[w * h];
        IntStream.range(0, h).parallel().forEach(y -> {
            for (int x = 0; x < w; x++) {
                float a = 0, r = 0, g = 0, b = 0;
                for (int i = -half; i <= half; i++) {
                    int p = src[y * w + Math.min(w - 1, Math.max(0, x + i))];
                    float f = k[i + half];
                    a += f * (p >>> 24); r += f * ((p >> 16) & 255); g += f * ((p >> 8) & 255); b += f * (p & 255);
                }
                tmp[y * w + x] = pack(a, r, g, b);
            }
        });
        IntStream.range(0, h).parallel().forEach(y -> {
            for (int x = 0; x < w; x++) {
                float a = 0, r = 0, g = 0, b = 0;
                for (int i = -half; i <= half; i++) {
                    int o = Math.min(h - 1, Math.max(0, y + i)) * w + x;
                    float f = k[i + half];
                    int p = tmp[o];
                    a += f * (p >>> 24); r += f * ((p >> 16) & 255); g += f * ((p >> 8) & 255); b += f * (p & 255);
                }
                dst[y * w + x] = pack(a, r, g, b);
            }
        });
    }

    private static int pack(float a, float r, float g, float b) {
        return ScriptKernels.clamp(a) << 24 | ScriptKernels.clamp(r) << 16 | ScriptKernels.clamp(g) << 8 | ScriptKernels.clamp(b);
    }
}
