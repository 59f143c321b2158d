// Stand-in for the support RenderScript runtime (android.support.v8.renderscript), which is not served.
package android.support.v8.renderscript;

/** Shape of an allocation: element and dimensions (2-D here: no Z, faces or mipmaps). */
public class Type extends BaseObj {
    final Element mElement;
    final int mX;
    final int mY;

    Type(RenderScript rs, Element e, int x, int y) {
        super(rs);
        mElement = e;
        mX = x;
        mY = y;
    }

    public Element getElement() {
        return mElement;
    }

    /** Number of cells. */
    public int getCount() {
        return mX * Math.max(mY, 1);
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getZ() {
        // Fixed 0 here; RenderScript's Type returns its Z dimension.
        return 0;
    }

    public boolean hasFaces() {
        return false;
    }

    public boolean hasMipmaps() {
        return false;
    }
}
