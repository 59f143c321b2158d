// Stand-in for the support RenderScript runtime (android.support.v8.renderscript), which is not served:
// an allocation of U8_4 cells held as an int array of ARGB colours, copied from and to Bitmaps.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation extends BaseObj {
    public enum MipmapControl {
        MIPMAP_NONE
    }

    private final Type mType;
    int[] mPixels;

    private Allocation(RenderScript rs, Type t) {
        super(rs);
        mType = t;
        mPixels = new int[t.getCount()];
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(rs, type);
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        return createFromBitmap(rs, b, MipmapControl.MIPMAP_NONE, 1);
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
        // Only ARGB_8888 is taken here, unlike the support library, which also builds allocations
        // from RGB_565, ARGB_4444 and ALPHA_8 bitmaps; mips and usage are ignored.
        if (b.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new RSRuntimeException("Bitmap config not held by the stand-in: " + b.getConfig());
        }
        Allocation a = new Allocation(rs, new Type(rs, Element.U8_4(rs), b.getWidth(), b.getHeight()));
        a.copyFrom(b);
        return a;
    }

    public Type getType() {
        return mType;
    }

    public void copyFrom(Bitmap b) {
        checkSize(b);
        b.getPixels(mPixels, 0, mType.mX, 0, 0, mType.mX, mType.mY);
    }

    /** Writes the cells into b, which must be mutable and of the allocation's size. */
    public void copyTo(Bitmap b) {
        checkSize(b);
        b.setPixels(mPixels, 0, mType.mX, 0, 0, mType.mX, mType.mY);
    }

    private void checkSize(Bitmap b) {
        if (b.getWidth() != mType.mX || b.getHeight() != mType.mY) {
            throw new RSRuntimeException("Cannot update allocation from bitmap, sizes mismatch");
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        mPixels = null;
    }
}
