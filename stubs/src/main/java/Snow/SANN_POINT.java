// Stand-in for the Snow imaging library's annotation point, which can't be had here.
package Snow;

/**
 * A point in image pixels.
 */
public class SANN_POINT
{
	public int x;
	public int y;
}
