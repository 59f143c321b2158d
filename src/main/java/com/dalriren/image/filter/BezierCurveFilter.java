package com.dalriren.image.filter;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;
import android.support.v8.renderscript.Type;

/**
 * Runs kernel slot 0 of the "beziercurve" raw-resource script over every pixel; the transform
 * itself lives in the script.
 */
public class BezierCurveFilter extends ScriptC {
	private Element pixelElement;

	/**
	 * Create a new filter.
	 * 
	 * @param rs
	 *            The RenderScript context.
	 */
	public BezierCurveFilter(RenderScript rs) {
		// getIdentifier returns 0 when the package has no raw resource named "beziercurve".
		this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources()
				.getIdentifier("beziercurve", "raw", rs.getApplicationContext().getPackageName()));
	}

	/**
	 * Create a new filter using a specific resource
	 * 
	 * @param rs
	 *            The RenderScript context.
	 * @param resources
	 *            The Resources to load from.
	 * @param resourceId
	 *            The resource id.
	 */
	public BezierCurveFilter(RenderScript rs, Resources resources,
			int resourceId) {
		super(rs, resources, resourceId);
		pixelElement = Element.U8_4(rs);
	}

	/**
	 * Transform pixel values. This filter will process all pixels using the
	 * pixel transform function.
	 * 
	 * @param ain
	 *            Input allocation.
	 * @param aout
	 *            Output allocation.
	 */
	public void apply(Allocation ain, Allocation aout) {
		apply(ain, aout, null);
	}

	/**
	 * Transform pixel values with some optimization.
	 * 
	 * @param ain
	 *            Input allocation.
	 * @param aout
	 *            Output allocation.
	 * @param opt
	 *            Optimization details, may be null.
	 */
	public void apply(Allocation ain, Allocation aout, Script.LaunchOptions opt) {
		// Verify that element types match expected.
		Element ele = ain.getType().getElement();
		if (!ele.isCompatible(pixelElement)) {
			throw new RSRuntimeException("Type mismatch with U8_4!");
		}
		ele = aout.getType().getElement();
		if (!ele.isCompatible(pixelElement)) {
			throw new RSRuntimeException("Type mismatch with U8_4!");
		}

		// Check that ain and aout match dimensions
		Type tin = ain.getType();
		Type tout = aout.getType();
		// Input and output must agree on all six dimension values, even when only one of them
		// differs.
		if ((tin.getCount() != tout.getCount()) || (tin.getX() != tout.getX())
				|| (tin.getY() != tout.getY()) || (tin.getZ()) != tout.getZ()
				|| (tin.hasFaces() != tout.hasFaces())
				|| (tin.hasMipmaps() != tout.hasMipmaps())) {
			throw new RSRuntimeException(
					"Dimension mismatch between parameters ain and aout!");
		}

		// Kernel slot 0; with a null opt the launch covers every cell of the allocation.
		forEach(0, ain, aout, null, opt);
	}

}
