// Stand-in for the Snow imaging library's image class, which can't be had here: a small working
// replacement on javax.imageio and java.awt that decodes TIFF (all pages), PNG, JPEG, GIF and BMP,
// resizes, promotes, draws and saves. Plain-text pages (IMGLOW_set_ascii_attributes), MO:DCA and
// PDF are recognised by IMGLOW_get_filetype only; they are not decoded or written.
package Snow;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.w3c.dom.Node;

/**
 * Holds the page decompressed last. File type codes, used both by IMGLOW_get_filetype and as the
 * format of IMG_save_bitmap:
 * <pre>
 *  0 TIFF uncompressed     7 TIFF CCITT RLE (1-bit)    8 TIFF LZW
 *  9 TIFF CCITT G3 (1-bit) 10 TIFF CCITT G4 (1-bit)    16 TIFF PackBits
 * 17 TIFF JPEG            40 TIFF Deflate              46 TIFF ZLib
 *  1, 12 BMP               2 GIF                       13 JPEG
 * 43 PNG                  49 MO:DCA (recognised only)  59 PDF (recognised only)
 * </pre>
 * A TIFF of another compression reads as 8. Saving to a 1-bit code reduces the image to 1 bit.
 * Negative results: -1 data not readable or no such page, -2 format code not written here,
 * -38 buffer too small.
 */
public class Snowbnd
{
	/** Code, ImageIO format name and TIFF compression name, in the order IMGLOW_get_filetype looks them up. */
	private static final String[][] FORMATS = {
		{ "0", "tif", "None" }, { "7", "tif", "CCITT RLE" }, { "8", "tif", "LZW" },
		{ "9", "tif", "CCITT T.4" }, { "10", "tif", "CCITT T.6" }, { "16", "tif", "PackBits" },
		{ "17", "tif", "JPEG" }, { "40", "tif", "Deflate" }, { "46", "tif", "ZLib" },
		{ "12", "bmp", null }, { "1", "bmp", null }, { "2", "gif", null },
		{ "13", "jpeg", null }, { "43", "png", null } };

	/** Part of the image the last IMG_display_bitmap_aspect drew, in image pixels. */
	public int dis_crop_xs = 0;
	public int dis_crop_ys = 0;
	public int dis_crop_xe = 0;
	public int dis_crop_ye = 0;

	private BufferedImage m_img = null;
	private int m_iXdpi = 0;
	private int m_iYdpi = 0;
	private int m_iQuality = 0;

	/**
	 * The stream is read from a mark and reset, so the same stream serves later calls.
	 */
	private static byte[] readAll(DataInputStream in) throws Exception
	{
		in.mark(Integer.MAX_VALUE);
		byte[] b = in.readAllBytes();
		in.reset();
		return b;
	}

	/**
	 * Returns a reader set on the data, skipping readers of formats not in the code table.
	 */
	private static ImageReader reader(byte[] b) throws Exception
	{
		ImageInputStream iis = new MemoryCacheImageInputStream(new ByteArrayInputStream(b));
		for (Iterator<ImageReader> it = ImageIO.getImageReaders(iis); it.hasNext(); )
		{
			ImageReader r = it.next();
			if (code(r.getFormatName().toLowerCase(), null) >= 0)
			{
				r.setInput(iis);
				return r;
			}
		}
		return null;
	}

	/**
	 * The code for a format and TIFF compression; a TIFF of a compression not in the table is 8.
	 */
	private static int code(String strFormat, String strCompression)
	{
		for (String[] f : FORMATS)
		{
			if (f[1].equals(strFormat) && (f[2] == null || strCompression == null || f[2].equals(strCompression)))
				return Integer.parseInt(f[0]);
		}
		return strFormat.equals("tif") ? 8 : -1;
	}

	/**
	 * Value attribute of the child named strName of the standard metadata node strParent, or null.
	 */
	private static String standard(Node root, String strParent, String strName)
	{
		for (Node p = root.getFirstChild(); p != null; p = p.getNextSibling())
			for (Node c = p.getFirstChild(); c != null; c = c.getNextSibling())
				if (p.getNodeName().equals(strParent) && c.getNodeName().equals(strName))
					return c.getAttributes().getNamedItem("value").getNodeValue();
		return null;
	}

	private static int dpi(String strPixelSizeMM)
	{
		return strPixelSizeMM == null ? 96 : (int) Math.round(25.4 / Double.parseDouble(strPixelSizeMM));
	}

	/**
	 * Draws src into a new image of the given type.
	 */
	private static BufferedImage copy(BufferedImage src, int iType)
	{
		BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), iType);
		Graphics2D g = dst.createGraphics();
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return dst;
	}

	/**
	 * Number of pages, or -1 when the data is not an image this class reads.
	 */
	public int IMGLOW_get_pages(DataInputStream in)
	{
		try
		{
			ImageReader r = reader(readAll(in));
			return r == null ? -1 : r.getNumImages(true);
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * File type code of the data (see the table above), or -1 when it is not recognised.
	 */
	public int IMGLOW_get_filetype(DataInputStream in)
	{
		try
		{
			byte[] b = readAll(in);
			if (b.length > 4 && new String(b, 0, 4, "ISO-8859-1").equals("%PDF"))
				return 59;
			if (b.length > 5 && b[0] == 0x5A && (b[3] & 0xFF) == 0xD3)
				return 49;
			ImageReader r = reader(b);
			if (r == null)
				return -1;
			String strFormat = r.getFormatName().toLowerCase();
			return code(strFormat, standard(r.getImageMetadata(0).getAsTree("javax_imageio_1.0"), "Compression", "CompressionTypeName"));
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Decodes page iPage (0-based) into this image and returns the page, or -1. A 1-bit page is
	 * held as 0 = black, 1 = white whatever the file's photometric. Without resolution in the
	 * file the dpi is 96.
	 */
	public int IMG_decompress_bitmap(DataInputStream in, int iPage)
	{
		try
		{
			ImageReader r = reader(readAll(in));
			if (r == null)
				return -1;
			BufferedImage img = r.read(iPage);
			Node md = r.getImageMetadata(iPage).getAsTree("javax_imageio_1.0");
			m_img = img.getColorModel().getPixelSize() == 1 ? copy(img, BufferedImage.TYPE_BYTE_BINARY) : img;
			m_iXdpi = dpi(standard(md, "Dimension", "HorizontalPixelSize"));
			m_iYdpi = dpi(standard(md, "Dimension", "VerticalPixelSize"));
			dis_crop_xs = 0;
			dis_crop_ys = 0;
			dis_crop_xe = m_img.getWidth();
			dis_crop_ye = m_img.getHeight();
			return iPage;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Saves into the buffer and returns the byte count; -38 when the buffer is too small.
	 */
	public int IMG_save_bitmap(byte[] abBuffer, int iFormat)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int iRC = save(out, iFormat);
		if (iRC < 0)
			return iRC;
		if (iRC > abBuffer.length)
			return -38;
		System.arraycopy(out.toByteArray(), 0, abBuffer, 0, iRC);
		return iRC;
	}

	/**
	 * Saves into the file and returns the byte count.
	 */
	public int IMG_save_bitmap(String strFile, int iFormat)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int iRC = save(out, iFormat);
		if (iRC > 0)
		{
			try (OutputStream os = new FileOutputStream(strFile))
			{
				out.writeTo(os);
			}
			catch (Exception e)
			{
				return -1;
			}
		}
		return iRC;
	}

	/**
	 * Encodes the image in the format of the code with the dpi and, for JPEG, the quality set.
	 */
	private int save(ByteArrayOutputStream out, int iFormat)
	{
		String[] f = null;
		for (String[] row : FORMATS)
		{
			if (row[0].equals(String.valueOf(iFormat)))
				f = row;
		}
		if (f == null || m_img == null)
			return -2;
		try
		{
			BufferedImage img = m_img;
			int t = img.getType();
			boolean fJpeg = f[1].equals("jpeg") || "JPEG".equals(f[2]);
			boolean fGray = getBitsPerPixel() == 1 || img.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY;
			boolean fPlain = t == BufferedImage.TYPE_BYTE_GRAY || t == BufferedImage.TYPE_3BYTE_BGR || t == BufferedImage.TYPE_INT_RGB;
			// The encoders take only some depths: CCITT 1 bit, JPEG 8-bit gray or 24-bit colour, BMP no
			// alpha and no 16-bit samples.
			if (f[2] != null && f[2].startsWith("CCITT") && getBitsPerPixel() != 1)
				img = copy(img, BufferedImage.TYPE_BYTE_BINARY);
			else if (!fPlain && (fJpeg || f[1].equals("bmp") && (img.getColorModel().hasAlpha() || img.getSampleModel().getSampleSize(0) > 8)))
				img = copy(img, fGray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);

			ImageWriter w = ImageIO.getImageWritersByFormatName(f[1]).next();
			ImageWriteParam p = w.getDefaultWriteParam();
			if (f[2] != null && !f[2].equals("None") || fJpeg && m_iQuality > 0)
				p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			if (f[2] != null && !f[2].equals("None"))
				p.setCompressionType(f[2]);
			if (fJpeg && m_iQuality > 0)
				p.setCompressionQuality(Math.min(m_iQuality, 100) / 100f);
			IIOMetadata md = w.getDefaultImageMetadata(new ImageTypeSpecifier(img), p);
			if (m_iXdpi > 0 && m_iYdpi > 0)
				putDpi(md, f[1]);

			try (ImageOutputStream ios = new MemoryCacheImageOutputStream(out))
			{
				w.setOutput(ios);
				w.write(null, new IIOImage(img, null, md), p);
			}
			w.dispose();
			return out.size();
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Writes the dpi into TIFF, PNG and JPEG metadata; BMP and GIF keep none.
	 */
	private void putDpi(IIOMetadata md, String strFormat) throws Exception
	{
		if (strFormat.equals("tif"))
		{
			IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
			IIOMetadataNode dim = new IIOMetadataNode("Dimension");
			IIOMetadataNode h = new IIOMetadataNode("HorizontalPixelSize");
			IIOMetadataNode v = new IIOMetadataNode("VerticalPixelSize");
			h.setAttribute("value", String.valueOf(25.4 / m_iXdpi));
			v.setAttribute("value", String.valueOf(25.4 / m_iYdpi));
			dim.appendChild(h);
			dim.appendChild(v);
			root.appendChild(dim);
			md.mergeTree("javax_imageio_1.0", root);
		}
		else if (strFormat.equals("png") || strFormat.equals("jpeg"))
		{
			String strNative = md.getNativeMetadataFormatName();
			IIOMetadataNode root = (IIOMetadataNode) md.getAsTree(strNative);
			if (strFormat.equals("png"))
			{
				IIOMetadataNode phys = new IIOMetadataNode("pHYs");
				phys.setAttribute("pixelsPerUnitXAxis", String.valueOf(Math.round(m_iXdpi / 0.0254)));
				phys.setAttribute("pixelsPerUnitYAxis", String.valueOf(Math.round(m_iYdpi / 0.0254)));
				phys.setAttribute("unitSpecifier", "meter");
				root.appendChild(phys);
			}
			else if (root.getElementsByTagName("app0JFIF").getLength() > 0)
			{
				IIOMetadataNode jfif = (IIOMetadataNode) root.getElementsByTagName("app0JFIF").item(0);
				jfif.setAttribute("resUnits", "1");
				jfif.setAttribute("Xdensity", String.valueOf(m_iXdpi));
				jfif.setAttribute("Ydensity", String.valueOf(m_iYdpi));
			}
			md.setFromTree(strNative, root);
		}
	}

	public int getWidth()
	{
		return m_img == null ? 0 : m_img.getWidth();
	}

	public int getHeight()
	{
		return m_img == null ? 0 : m_img.getHeight();
	}

	public int getBitsPerPixel()
	{
		return m_img == null ? 0 : m_img.getColorModel().getPixelSize();
	}

	public int getXdpi()
	{
		return m_iXdpi;
	}

	public int getYdpi()
	{
		return m_iYdpi;
	}

	public void setXdpi(int iXdpi)
	{
		m_iXdpi = iXdpi;
	}

	public void setYdpi(int iYdpi)
	{
		m_iYdpi = iYdpi;
	}

	/**
	 * JPEG quality 1 to 100 for the next save; 0 keeps the encoder's default.
	 */
	public void IMGLOW_set_comp_quality(int iQuality)
	{
		m_iQuality = iQuality;
	}

	/**
	 * Settings for drawing plain-text pages, which this stand-in does not decode; they are not kept.
	 */
	public void IMGLOW_set_ascii_attributes(int iLineStartPos, int iLineStartScanline, int iCharGap, int iNumChars,
			int iSpecialCharGap, int iFontSize, int iFontHeight, int iLineGap, int iScanLineGap, int iRed, int iGreen,
			int iBlue, boolean fItalic, boolean fBold, String strFont, int iEncoding, double dSuperFactor)
	{
	}

	private int resize(int iWidth, int iHeight, Object interpolation)
	{
		WritableRaster r = m_img.getColorModel().createCompatibleWritableRaster(iWidth, iHeight);
		BufferedImage dst = new BufferedImage(m_img.getColorModel(), r, m_img.isAlphaPremultiplied(), null);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
		g.drawImage(m_img, 0, 0, iWidth, iHeight, null);
		g.dispose();
		m_img = dst;
		return 0;
	}

	/**
	 * Nearest-neighbour resize at the same depth.
	 */
	public int IMG_resize_bitmap(int iWidth, int iHeight)
	{
		return resize(iWidth, iHeight, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}

	public int IMG_resize_bitmap_bicubic(int iWidth, int iHeight)
	{
		return resize(iWidth, iHeight, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}

	/**
	 * Area-averaging resize to 8-bit gray, so 1-bit pages keep their detail as shades.
	 */
	public void IMG_resize_to_gray(int iWidth, int iHeight)
	{
		Image scaled = m_img.getScaledInstance(iWidth, iHeight, Image.SCALE_AREA_AVERAGING);
		BufferedImage dst = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = dst.createGraphics();
		g.drawImage(scaled, 0, 0, null);
		g.dispose();
		m_img = dst;
	}

	public void IMG_promote_24()
	{
		m_img = copy(m_img, BufferedImage.TYPE_3BYTE_BGR);
	}

	/**
	 * Maps the window iLow..iHigh of a 16-bit gray image onto 8-bit gray; with both 0 the window
	 * is the image's own range. Other images are left as they are, and iMode is not used.
	 */
	public void IMG_window_level(int iLow, int iHigh, int iMode)
	{
		if (getBitsPerPixel() != 16 || m_img.getColorModel().getColorSpace().getType() != ColorSpace.TYPE_GRAY)
			return;
		WritableRaster src = m_img.getRaster();
		int w = m_img.getWidth();
		int h = m_img.getHeight();
		if (iLow == 0 && iHigh == 0)
		{
			iLow = 65535;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
				{
					iLow = Math.min(iLow, src.getSample(x, y, 0));
					iHigh = Math.max(iHigh, src.getSample(x, y, 0));
				}
		}
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				dst.getRaster().setSample(x, y, 0,
						Math.max(0, Math.min(255, (src.getSample(x, y, 0) - iLow) * 255 / Math.max(1, iHigh - iLow))));
		m_img = dst;
	}

	/**
	 * Replaces row iRow: packed bits (1 = white) at 1 bit per pixel, blue-green-red bytes at 24,
	 * one byte per pixel at 8. Returns 0, or -1 for a row outside the image or another depth.
	 */
	public int IMGLOW_put_raster(int iRow, byte[] abRow)
	{
		if (m_img == null || iRow < 0 || iRow >= m_img.getHeight())
			return -1;
		WritableRaster r = m_img.getRaster();
		for (int x = 0; x < m_img.getWidth(); x++)
		{
			switch (getBitsPerPixel())
			{
				case 1:
					r.setSample(x, iRow, 0, (abRow[x >> 3] >> (7 - (x & 7))) & 1);
					break;
				case 8:
					r.setSample(x, iRow, 0, abRow[x] & 0xFF);
					break;
				case 24:
					m_img.setRGB(x, iRow, new Color(abRow[3 * x + 2] & 0xFF, abRow[3 * x + 1] & 0xFF, abRow[3 * x] & 0xFF).getRGB());
					break;
				default:
					return -1;
			}
		}
		return 0;
	}

	/**
	 * Draws the image into the rectangle, scaled to fit with its aspect kept, and records the
	 * drawn part (the whole image) in dis_crop_*. The container and iFlags are not used.
	 */
	public void IMG_display_bitmap_aspect(Graphics2D g, Container c, int x, int y, int w, int h, int iFlags)
	{
		double s = Math.min((double) w / m_img.getWidth(), (double) h / m_img.getHeight());
		g.drawImage(m_img, x, y, (int) Math.round(m_img.getWidth() * s), (int) Math.round(m_img.getHeight() * s), null);
		dis_crop_xs = 0;
		dis_crop_ys = 0;
		dis_crop_xe = m_img.getWidth();
		dis_crop_ye = m_img.getHeight();
	}

	/**
	 * Releases the image; public because callers call it to free a failed image.
	 */
	@Override
	public void finalize()
	{
		m_img = null;
	}
}
