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
 * Runs kernel slot 0 of the "addweighted" raw-resource script over every pixel.
 */
public class AddWeightedFilter extends ScriptC {
	private float weight = 1.5f;
	private float offset;
	private Element pixelElement;
	private Element floatElement;

	/**
	 * Create a new filter to apply a weighted transform to the pixels.
	 * 
	 * @param rs
	 *            The RenderScript context.
	 */
	public AddWeightedFilter(RenderScript rs) {
		// Finds the script by name in the package's raw resources; getIdentifier returns 0 when no
		// such resource exists.
		this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources()
				.getIdentifier("addweighted", "raw", rs.getApplicationContext().getPackageName()));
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
	public AddWeightedFilter(RenderScript rs, Resources resources,
			int resourceId) {
		super(rs, resources, resourceId);

		floatElement = Element.F32(rs);

		offset = -0.5f;

		pixelElement = Element.U8_4(rs);
	}

	
	public void apply(Allocation ain, Allocation aout) {
		apply(ain, aout, null);
	}
	
	/**
	 * Both allocations must match pixelElement and each other's dimensions, or RSRuntimeException
	 * is thrown before any kernel launch.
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
		// All six dimension values must be equal; a single difference rejects the pair.
		if ((tin.getCount() != tout.getCount()) || (tin.getX() != tout.getX())
				|| (tin.getY() != tout.getY()) || (tin.getZ()) != tout.getZ()
				|| (tin.hasFaces() != tout.hasFaces())
				|| (tin.hasMipmaps() != tout.hasMipmaps())) {
			throw new RSRuntimeException(
					"Dimension mismatch between parameters ain and aout!");
		}

		// Kernel slot 0; a null opt launches over the whole allocation.
		forEach(0, ain, aout, null, opt);
	}

}
