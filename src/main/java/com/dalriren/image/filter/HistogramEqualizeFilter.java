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
 * Wraps the "histeq" script, which exposes kernel 0 through apply, kernel 1 through equalize,
 * invokable 0 through calculateHistogram and global 2 through setLevel.
 */
public class HistogramEqualizeFilter extends ScriptC {
	private int level;
	private Element pixelElement;
	private Element intElement;
	private Element floatElement;

	/**
	 * Create a new filter to calculate histogram and equalize image.
	 * 
	 * @param rs
	 *            The RenderScript context.
	 */
	public HistogramEqualizeFilter(RenderScript rs) {
		// getIdentifier returns 0 when the package has no raw resource named "histeq".
		this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources()
				.getIdentifier("histeq", "raw", rs.getApplicationContext().getPackageName()));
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
	public HistogramEqualizeFilter(RenderScript rs, Resources resources,
			int resourceId) {
		super(rs, resources, resourceId);

		intElement = Element.I32(rs);
		floatElement = Element.F32(rs);

		pixelElement = Element.U8_4(rs);
	}

	/**
	 * Invoke the script function in slot 0.
	 * 
	 */
	public void calculateHistogram() {
		// Runs script function 0 on the script side; this class enforces no order between it and
		// the kernel launches, so callers must sequence them.
		invoke(0);
	}

	/**
	 * Run the first kernel over all pixels.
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
	 * Run the first kernel over all pixels with some optimization.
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
		if ((tin.getCount() != tout.getCount()) || (tin.getX() != tout.getX())
				|| (tin.getY() != tout.getY()) || (tin.getZ()) != tout.getZ()
				|| (tin.hasFaces() != tout.hasFaces())
				|| (tin.hasMipmaps() != tout.hasMipmaps())) {
			throw new RSRuntimeException(
					"Dimension mismatch between parameters ain and aout!");
		}

		forEach(0, ain, aout, null, opt);
	}

	/**
	 * Writes script global slot 2 and keeps a Java-side copy; synchronized so the two stay paired
	 * when several threads set the level.
	 */
	public synchronized void setLevel(int level) {
		setVar(2, level);
		this.level = level;
	}

	/**
	 * Enhance image contrast.
	 * 
	 * @param ain
	 *            Input allocation.
	 * @param aout
	 *            Output allocation.
	 */
	public void equalize(Allocation ain, Allocation aout) {
		equalize(ain, aout, null);
	}

	/**
	 * Enhance image contrast with some optimization.
	 * 
	 * @param ain
	 *            Input allocation.
	 * @param aout
	 *            Output allocation.
	 * @param opt
	 *            Optimization details, may be null.
	 */
	public void equalize(Allocation ain, Allocation aout, Script.LaunchOptions opt) {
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
		if ((tin.getCount() != tout.getCount()) || (tin.getX() != tout.getX())
				|| (tin.getY() != tout.getY()) || (tin.getZ()) != tout.getZ()
				|| (tin.hasFaces() != tout.hasFaces())
				|| (tin.hasMipmaps() != tout.hasMipmaps())) {
			throw new RSRuntimeException(
					"Dimension mismatch between parameters ain and aout!");
		}

		// Kernel slot 1, unlike apply, which uses slot 0.
		forEach(1, ain, aout, null, opt);
	}

}
