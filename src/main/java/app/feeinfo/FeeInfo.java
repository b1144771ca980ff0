/*
 * A plain holder for a book's fee answer: asset and free flags and a fee unit.
 */
package app.feeinfo;

public class FeeInfo {
	public boolean isAsset;
	public boolean isFree;
	public int feeUnit;
}
