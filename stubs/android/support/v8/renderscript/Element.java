// Stand-in for the support RenderScript runtime (android.support.v8.renderscript), which is not served.
package android.support.v8.renderscript;

/** The type of one cell: a data kind ("U8", "I32", "F32") and a vector size. */
public class Element extends BaseObj {
    final String mKind;
    final int mVectorSize;

    private Element(RenderScript rs, String kind, int vectorSize) {
        super(rs);
        mKind = kind;
        mVectorSize = vectorSize;
    }

    /** Four unsigned bytes: the RGBA pixel of an ARGB_8888 bitmap. */
    public static Element U8_4(RenderScript rs) {
        // A new Element on every call, unlike the library, which caches one per context.
        return new Element(rs, "U8", 4);
    }

    public static Element I32(RenderScript rs) {
        return new Element(rs, "I32", 1);
    }

    public static Element F32(RenderScript rs) {
        return new Element(rs, "F32", 1);
    }

    /** True when cells of e have the same data kind and vector size as this one's. */
    public boolean isCompatible(Element e) {
        return e != null && mKind.equals(e.mKind) && mVectorSize == e.mVectorSize;
    }
}
