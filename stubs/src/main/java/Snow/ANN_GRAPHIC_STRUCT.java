// Stand-in for the Snow imaging library's annotation object, which can't be had here: the fields
// its callers read and copy. SnowAnn draws graphic_id, rc, text, data_size, freehnd, the font,
// the colours (f* line and text, b* fill) and line_width/line_style; the others are only carried.
package Snow;

/**
 * One annotation object and its drawing settings.
 */
public class ANN_GRAPHIC_STRUCT
{
	public int graphic_id;
	public SANN_RECT rc;
	public byte[] text;
	public int data_size;
	public SANN_POINT[] freehnd;
	public String font_name;
	public int italic;
	public int bold;
	public int font_height;
	public int fred;
	public int fgreen;
	public int fblue;
	public int bred;
	public int bgreen;
	public int bblue;
	public int line_width;
	public int line_style;
	public int width;
	public int height;
	public int bits_pix;
	public int transp;
	public int fhmem;
	public int hmem;
	public int imghandle;
	public Object edit_hwnd;
	public Object thmem;
	public Object bitmap;
}
