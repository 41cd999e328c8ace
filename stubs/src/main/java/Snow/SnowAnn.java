// Stand-in for the Snow imaging library's annotation layer, which can't be had here: it keeps the
// objects added and draws them with java.awt onto the Graphics2D it is given.
package Snow;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Vector;

/**
 * Annotation layer of one image. Graphic ids drawn: 1 filled rectangle (fill colour), 2 highlight
 * (fill colour at half strength), 3 hollow rectangle, 4 line, 7 freehand (freehnd points, in image
 * pixels), 9 note (filled and outlined rectangle with text), 12 arrow (head at right/bottom),
 * 13 text; other ids are kept but not drawn. Lines, outlines and text use the foreground colour.
 */
public class SnowAnn
{
	/**
	 * Settings the next added object takes; null until a font has been set.
	 */
	public ANN_GRAPHIC_STRUCT ann_fcs = null;

	private ANN_GRAPHIC_STRUCT m_cur = new ANN_GRAPHIC_STRUCT();
	private Vector<ANN_GRAPHIC_STRUCT> m_objects = new Vector<ANN_GRAPHIC_STRUCT>();
	private int m_iCropXs = 0;
	private int m_iCropYs = 0;
	private int m_iCropXe;
	private int m_iCropYe;

	/**
	 * Width and height of the image, in pixels; they are the crop rectangle until one is set.
	 */
	public SnowAnn(int iWidth, int iHeight)
	{
		m_iCropXe = iWidth;
		m_iCropYe = iHeight;
		m_cur.line_width = 1;
	}

	public void SANN_set_bcolor(int iRed, int iGreen, int iBlue)
	{
		m_cur.bred = iRed;
		m_cur.bgreen = iGreen;
		m_cur.bblue = iBlue;
	}

	public void SANN_set_fcolor(int iRed, int iGreen, int iBlue)
	{
		m_cur.fred = iRed;
		m_cur.fgreen = iGreen;
		m_cur.fblue = iBlue;
	}

	public void SANN_set_font(String strName, int iItalic, int iBold, int iHeight)
	{
		m_cur.font_name = strName;
		m_cur.italic = iItalic;
		m_cur.bold = iBold;
		m_cur.font_height = iHeight;
		ann_fcs = m_cur;
	}

	public void SANN_set_line_style(int iStyle)
	{
		m_cur.line_style = iStyle;
	}

	public void SANN_set_line_width(int iWidth)
	{
		m_cur.line_width = iWidth;
	}

	/**
	 * Adds an object with the current settings and returns its index.
	 */
	public int SANN_add_object(int iGraphicId, SANN_RECT rc, byte[] abText, SANN_POINT[] freehnd, int iDataSize)
	{
		ANN_GRAPHIC_STRUCT o = new ANN_GRAPHIC_STRUCT();
		o.graphic_id = iGraphicId;
		o.rc = rc;
		o.text = abText;
		o.freehnd = freehnd;
		o.data_size = iDataSize;
		o.font_name = m_cur.font_name;
		o.italic = m_cur.italic;
		o.bold = m_cur.bold;
		o.font_height = m_cur.font_height;
		o.fred = m_cur.fred;
		o.fgreen = m_cur.fgreen;
		o.fblue = m_cur.fblue;
		o.bred = m_cur.bred;
		o.bgreen = m_cur.bgreen;
		o.bblue = m_cur.bblue;
		o.line_width = m_cur.line_width;
		o.line_style = m_cur.line_style;
		m_objects.add(o);
		return m_objects.size() - 1;
	}

	/**
	 * The part of the image, in image pixels, that the display rectangle shows.
	 */
	public void SANN_set_croprect(int iXs, int iYs, int iXe, int iYe)
	{
		m_iCropXs = iXs;
		m_iCropYs = iYs;
		m_iCropXe = iXe;
		m_iCropYe = iYe;
	}

	/**
	 * Draws the objects in the order added, scaling the crop rectangle into the display rectangle
	 * with its aspect kept, as Snowbnd.IMG_display_bitmap_aspect draws the image. Text without a
	 * font of its own uses the font of g. The container is not used.
	 */
	public void SANN_display_annotations(Graphics2D g, Container c, int x, int y, int w, int h)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		double s = Math.min((double) w / (m_iCropXe - m_iCropXs), (double) h / (m_iCropYe - m_iCropYs));
		g2.translate(x, y);
		g2.scale(s, s);
		g2.translate(-m_iCropXs, -m_iCropYs);
		for (ANN_GRAPHIC_STRUCT o : m_objects)
		{
			Color fore = new Color((o.fred & 0xFF) << 16 | (o.fgreen & 0xFF) << 8 | (o.fblue & 0xFF));
			Color back = new Color((o.bred & 0xFF) << 16 | (o.bgreen & 0xFF) << 8 | (o.bblue & 0xFF));
			Rectangle r = new Rectangle(Math.min(o.rc.left, o.rc.right), Math.min(o.rc.top, o.rc.bottom),
					Math.abs(o.rc.right - o.rc.left), Math.abs(o.rc.bottom - o.rc.top));
			float fWidth = Math.max(1, o.line_width);
			g2.setStroke(new BasicStroke(fWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f,
					o.line_style == 0 ? null : new float[] { 4 * fWidth, 3 * fWidth }, 0f));
			g2.setColor(fore);
			switch (o.graphic_id)
			{
				case 1:
					g2.setColor(back);
					g2.fill(r);
					break;
				case 2:
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
					g2.setColor(back);
					g2.fill(r);
					g2.setComposite(AlphaComposite.SrcOver);
					break;
				case 3:
					g2.draw(r);
					break;
				case 4:
					g2.drawLine(o.rc.left, o.rc.top, o.rc.right, o.rc.bottom);
					break;
				case 7:
					for (int i = 1; o.freehnd != null && i < o.freehnd.length && o.freehnd[i] != null; i++)
						g2.drawLine(o.freehnd[i - 1].x, o.freehnd[i - 1].y, o.freehnd[i].x, o.freehnd[i].y);
					break;
				case 9:
					g2.setColor(back);
					g2.fill(r);
					g2.setColor(fore);
					g2.draw(r);
					drawText(g2, o, r);
					break;
				case 12:
					double a = Math.atan2(o.rc.bottom - o.rc.top, o.rc.right - o.rc.left);
					double len = Math.max(10, 4 * fWidth);
					g2.drawLine(o.rc.left, o.rc.top, o.rc.right, o.rc.bottom);
					g2.drawLine(o.rc.right, o.rc.bottom, (int) (o.rc.right - len * Math.cos(a - 0.45)), (int) (o.rc.bottom - len * Math.sin(a - 0.45)));
					g2.drawLine(o.rc.right, o.rc.bottom, (int) (o.rc.right - len * Math.cos(a + 0.45)), (int) (o.rc.bottom - len * Math.sin(a + 0.45)));
					break;
				case 13:
					drawText(g2, o, r);
					break;
			}
		}
		g2.dispose();
	}

	/**
	 * Draws the text bytes (data_size of them, platform charset) line by line from the top left of
	 * the rectangle, clipped to it.
	 */
	private void drawText(Graphics2D g2, ANN_GRAPHIC_STRUCT o, Rectangle r)
	{
		if (o.text == null)
			return;
		int n = o.data_size > 0 && o.data_size < o.text.length ? o.data_size : o.text.length;
		String strText = new String(o.text, 0, n).replace("\0", "");
		Font font = g2.getFont();
		Shape clip = g2.getClip();
		if (o.font_height > 0)
			g2.setFont(new Font(o.font_name, (o.bold != 0 ? Font.BOLD : 0) | (o.italic != 0 ? Font.ITALIC : 0), o.font_height));
		g2.clip(r);
		int iLine = g2.getFontMetrics().getHeight();
		int iY = r.y + g2.getFontMetrics().getAscent();
		for (String strLine : strText.split("\r\n|\r|\n"))
		{
			g2.drawString(strLine, r.x + 2, iY);
			iY += iLine;
		}
		g2.setClip(clip);
		g2.setFont(font);
	}
}
