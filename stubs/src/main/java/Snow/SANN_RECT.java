// Stand-in for the Snow imaging library's annotation rectangle, which can't be had here.
package Snow;

/**
 * A rectangle in image pixels; for lines and arrows left/top is the start and right/bottom the end.
 */
public class SANN_RECT
{
	public int top;
	public int left;
	public int bottom;
	public int right;
}
