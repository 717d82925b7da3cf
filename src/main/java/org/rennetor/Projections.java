/*
 * Native methods bound to the proj library, which is loaded once when the class initializes.
 */
package org.rennetor;

public class Projections {
	
	static { System.loadLibrary("proj"); }
	
	public native String getProjInfo(String projName);
	
	public native String getEllipsInfo(String ellipsName);
	
	public native void transform(double[] xs, double[] ys, double[] zs, String src, String dst, long ctx, int numPoints);

}
