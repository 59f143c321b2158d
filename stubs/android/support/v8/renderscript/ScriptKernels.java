// Stand-in for the three RenderScript scripts the app's filters load by raw resource name (histeq,
// addweighted, beziercurve): their compiled bitcode can't be made here, so their kernels run in Java.
package android.support.v8.renderscript;

/** A script's kernels, invokables and integer globals by slot; cells are ARGB colours. */
abstract class ScriptKernels {
    static ScriptKernels forName(String name) {
        switch (name) {
            case "histeq": return new HistEq();
            case "addweighted": return new AddWeighted();
            case "beziercurve": return new BezierCurve();
            default: return null;
        }
    }

    abstract void kernel(int slot, int[] in, int[] out, int w, int h);

    void invoke(int slot) {
        throw new RSRuntimeException("No invokable in slot " + slot);
    }

    void setVar(int index, int v) {
        throw new RSRuntimeException("No int global in slot " + index);
    }

    static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
    }

    static RSRuntimeException noKernel(int slot) {
        return new RSRuntimeException("No kernel in slot " + slot);
    }

    /**
     * Histogram equalization of the luminance. Kernel 0 copies in to out and counts each pixel's
     * luminance; invokable 0 builds the remap table from the cumulative histogram and the pixel count
     * (int global 2); kernel 1 replaces each pixel's luminance by its remapped value, keeping its chroma.
     */
    static final class HistEq extends ScriptKernels {
        private final int[] histogram = new int[256];
        private final int[] remap = new int[256];
        private int size;

        @Override
        void setVar(int index, int v) {
            if (index != 2) super.setVar(index, v);
            size = v;
        }

        @Override
        void invoke(int slot) {
            if (slot != 0) super.invoke(slot);
            long sum = 0;
            for (int i = 0; i < 256; i++) {
                sum += histogram[i];
                remap[i] = clamp(sum * 255f / size);
            }
        }

        @Override
        void kernel(int slot, int[] in, int[] out, int w, int h) {
            if (slot == 0) {
                for (int i = 0; i < in.length; i++) {
                    int p = in[i];
                    histogram[clamp(luma(p))]++;
                    out[i] = p;
                }
            } else if (slot == 1) {
                for (int i = 0; i < in.length; i++) {
                    int p = in[i];
                    float r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
                    float y = luma(p);
                    float u = 0.492f * (b - y), v = 0.877f * (r - y);
                    float y2 = remap[clamp(y)];
                    out[i] = (p & 0xff000000) | clamp(y2 + 1.140f * v) << 16
                            | clamp(y2 - 0.395f * u - 0.581f * v) << 8 | clamp(y2 + 2.032f * u);
                }
            } else {
                throw noKernel(slot);
            }
        }

        private static float luma(int p) {
            return 0.299f * ((p >> 16) & 255) + 0.587f * ((p >> 8) & 255) + 0.114f * (p & 255);
        }
    }

    /**
     * Weighted add of two images: out = in * weight + out * offset per colour channel, with the
     * script's globals as AddWeightedFilter's fields hold them (weight 1.5, offset -0.5): with the
     * blurred picture in out and the original in in, an unsharp mask. Alpha is in's.
     */
    static final class AddWeighted extends ScriptKernels {
        private static final float WEIGHT = 1.5f;
        private static final float OFFSET = -0.5f;

        @Override
        void kernel(int slot, int[] in, int[] out, int w, int h) {
            if (slot != 0) throw noKernel(slot);
            for (int i = 0; i < in.length; i++) {
                int p = in[i], q = out[i];
                out[i] = (p & 0xff000000)
                        | clamp(((p >> 16) & 255) * WEIGHT + ((q >> 16) & 255) * OFFSET) << 16
                        | clamp(((p >> 8) & 255) * WEIGHT + ((q >> 8) & 255) * OFFSET) << 8
                        | clamp((p & 255) * WEIGHT + (q & 255) * OFFSET);
            }
        }
    }

    /**
     * Tone curve on each colour channel: a cubic Bezier from (0,0) to (1,1) with control points
     * (0.3,0.15) and (0.7,0.85), a gentle S that darkens shadows and lifts highlights. Alpha is kept.
     */
    static final class BezierCurve extends ScriptKernels {
        private final int[] lut = new int[256];

        BezierCurve() {
            float x1 = 0.3f, y1 = 0.15f, x2 = 0.7f, y2 = 0.85f;
            int next = 0;
            for (int s = 0; s <= 1024 && next < 256; s++) {
                float t = s / 1024f, mt = 1 - t;
                float x = 3 * mt * mt * t * x1 + 3 * mt * t * t * x2 + t * t * t;
                float y = 3 * mt * mt * t * y1 + 3 * mt * t * t * y2 + t * t * t;
                while (next < 256 && next <= x * 255f) lut[next++] = clamp(y * 255f);
            }
            while (next < 256) lut[next++] = 255;
        }

        @Override
        void kernel(int slot, int[] in, int[] out, int w, int h) {
            if (slot != 0) throw noKernel(slot);
            for (int i = 0; i < in.length; i++) {
                int p = in[i];
                out[i] = (p & 0xff000000) | lut[(p >> 16) & 255] << 16 | lut[(p >> 8) & 255] << 8 | lut[p & 255];
            }
        }
    }
}
