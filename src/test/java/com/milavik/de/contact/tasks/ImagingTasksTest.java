package com.milavik.de.contact.tasks;

import static com.milavik.test.WebApp.runJob;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milavik.de.contact.util.ImageHelper;
import com.milavik.test.WebApp;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageOutputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The imaging and form tasks as steps of the I_* jobs posted to the web app. The
 * AFT stand-in keeps its documents in a temporary folder (aft.dir); the images are made here: a
 * two-page G4 TIFF (200x100, a black square top left on page 1, bottom right on page 2) and PNGs.
 */
public class ImagingTasksTest
{
	@ClassRule
	public static TemporaryFolder s_tmp = new TemporaryFolder();

	static File s_aft;

	static final int BLACK = 0xFF000000;
	static final int WHITE = 0xFFFFFFFF;
	static final int BLUE = 0xFF0000FF;

	@BeforeClass
	public static void aftFolder() throws Exception
	{
		s_aft = s_tmp.newFolder("aft");
		System.setProperty("aft.dir", s_aft.getPath());
	}

	@AfterClass
	public static void clearAftFolder()
	{
		System.clearProperty("aft.dir");
	}

	static BufferedImage page(int iType, int iWidth, int iHeight, Color mark, int x, int y)
	{
		BufferedImage img = new BufferedImage(iWidth, iHeight, iType);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, iWidth, iHeight);
		g.setColor(mark);
		g.fillRect(x, y, 30, 30);
		g.dispose();
		return img;
	}

	static byte[] tiff() throws Exception
	{
		ImageWriter w = ImageIO.getImageWritersByFormatName("tif").next();
		ImageWriteParam p = w.getDefaultWriteParam();
		p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		p.setCompressionType("CCITT T.6");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out))
		{
			w.setOutput(ios);
			w.prepareWriteSequence(null);
			w.writeToSequence(new IIOImage(page(BufferedImage.TYPE_BYTE_BINARY, 200, 100, Color.BLACK, 10, 10), null, null), p);
			w.writeToSequence(new IIOImage(page(BufferedImage.TYPE_BYTE_BINARY, 200, 100, Color.BLACK, 150, 60), null, null), p);
			w.endWriteSequence();
		}
		return out.toByteArray();
	}

	static byte[] png(int iType, Color mark) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(page(iType, 120, 80, mark, 10, 10), "png", out);
		return out.toByteArray();
	}

	static String b64(byte[] ab)
	{
		return Base64.getEncoder().encodeToString(ab);
	}

	static byte[] unb64(String str)
	{
		return Base64.getMimeDecoder().decode(str);
	}

	static BufferedImage image(byte[] ab) throws Exception
	{
		return ImageIO.read(new ByteArrayInputStream(ab));
	}

	/** Where the TIFF's last strip ends, as its metadata (javax.imageio) says: the end of a TIFF the JDK writer saved. */
	static long tiffEnd(byte[] ab) throws Exception
	{
		ImageReader r = ImageIO.getImageReadersByFormatName("tif").next();
		r.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(ab)));
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(r.getImageMetadata(0));
		TIFFField fOffsets = dir.getTIFFField(BaselineTIFFTagSet.TAG_STRIP_OFFSETS);
		TIFFField fCounts = dir.getTIFFField(BaselineTIFFTagSet.TAG_STRIP_BYTE_COUNTS);
		long lEnd = 0;
		for (int i = 0; i < fOffsets.getCount(); i++)
			lEnd = Math.max(lEnd, fOffsets.getAsLong(i) + fCounts.getAsLong(i));
		return lEnd;
	}

	static int fileType(byte[] ab)
	{
		return new ImageHelper().getFileType(new DataInputStream(new ByteArrayInputStream(ab)));
	}

	/** Puts a document into the AFT folder as the stand-in stores it. */
	static void aft(String strName, byte[] ab) throws Exception
	{
		Files.write(new File(s_aft, strName).toPath(), ab);
	}

	/** AftPut: one document as it is, a collection of the TIFF's pages as G4, and a page count. */
	@Test
	public void aftPutStoresDocumentPagesAndCountsPages() throws Exception
	{
		byte[] abPng = png(BufferedImage.TYPE_INT_RGB, Color.RED);
		byte[] abTiff = tiff();
		Document d = runJob("I_AftPut", "<request>"
			+ "<put><sourceName>I_put.png</sourceName><encode>Y</encode><convertTo>NONE</convertTo><data>" + b64(abPng) + "</data></put>"
			+ "<put><encode>Y</encode><convertTo>10</convertTo><data>" + b64(abTiff) + "</data><collection>"
			+ "<document><sourceName>I_put1.tif</sourceName><pageNumber>1</pageNumber></document>"
			+ "<document><sourceName>I_put2.tif</sourceName><pageNumber>2</pageNumber></document></collection></put>"
			+ "<put><encode>Y</encode><getPageCount>Y</getPageCount><data>" + b64(abTiff) + "</data></put>"
			+ "<put><sourceName>I_put3.tif</sourceName><encode>Y</encode><data>" + b64(abPng) + "</data></put></request>");

		assertEquals(d.asXML(), "0", d.valueOf("//request/rc"));
		assertEquals("2", d.valueOf("//put/pageCount"));
		assertArrayEquals(abPng, Files.readAllBytes(new File(s_aft, "I_put.png").toPath()));
		byte[] abPage2 = Files.readAllBytes(new File(s_aft, "I_put2.tif").toPath());
		assertEquals(10, fileType(abPage2));
		assertEquals(1, new ImageHelper().getPageCount(abPage2));
		assertEquals(BLACK, image(abPage2).getRGB(160, 70));
		assertEquals(WHITE, image(abPage2).getRGB(20, 20));
		assertEquals(BLACK, image(Files.readAllBytes(new File(s_aft, "I_put1.tif").toPath())).getRGB(20, 20));
		assertEquals(10, fileType(Files.readAllBytes(new File(s_aft, "I_put3.tif").toPath())));
	}

	/** AftGet: the document comes back converted to the type convertTo names, with its stored size. */
	@Test
	public void aftGetConvertsTheDocument() throws Exception
	{
		byte[] abPng = png(BufferedImage.TYPE_INT_RGB, Color.RED);
		aft("I_get.png", abPng);
		Document d = runJob("I_AftGet", "<request><get><sourceName>I_get.png</sourceName><encode>Y</encode>"
			+ "<convertTo width=\"60\">JPG</convertTo></get></request>");

		assertEquals(d.asXML(), "0", d.valueOf("//request/rc"));
		assertEquals(String.valueOf(abPng.length), d.valueOf("//get/documentSize"));
		byte[] abJpeg = unb64(d.valueOf("//get/data"));
		assertEquals(13, fileType(abJpeg));
		assertEquals(60, image(abJpeg).getWidth());
		assertEquals(40, image(abJpeg).getHeight());
	}

	/** AftGet: a type that is not written keeps the bytes and gives 4; a document not stored gives 998. */
	@Test
	public void aftGetUnsupportedTypeAndMissingDocument() throws Exception
	{
		byte[] abPng = png(BufferedImage.TYPE_INT_RGB, Color.RED);
		aft("I_get2.png", abPng);
		Document d = runJob("I_AftGet", "<request><get><sourceName>I_get2.png</sourceName><encode>Y</encode><convertTo>PDF</convertTo></get></request>");
		assertEquals(d.asXML(), "4", d.valueOf("//request/rc"));
		assertEquals("Not a supported Image Type", d.valueOf("//get/@warning"));
		assertArrayEquals(abPng, unb64(d.valueOf("//get/data")));

		d = runJob("I_AftGet", "<request><get><sourceName>I_none.png</sourceName></get></request>");
		assertEquals(d.asXML(), "998", d.valueOf("//request/rc"));
		assertTrue(d.valueOf("//request/desc"), d.valueOf("//request/desc").contains("Document not found: I_none.png"));
	}

	/** AftGetEx: an 8-bit gray PNG with a line annotation burnt in, in colour; mergeSize is the image's size. */
	@Test
	public void aftGetExMergesAnnotations() throws Exception
	{
		aft("I_ex.png", png(BufferedImage.TYPE_BYTE_GRAY, Color.BLACK));
		aft("I_ex.ann", "graphic_id=4;rc=0,60,119,60;fblue=255;line_width=3||".getBytes());
		Document d = runJob("I_AftGetEx", "<request><getDocument><sourceName>I_ex.png</sourceName><annotationName>I_ex.ann</annotationName>"
			+ "<mergeName>I_ex</mergeName><encode>Y</encode></getDocument></request>");

		assertEquals(d.asXML(), "0", d.valueOf("//request/rc"));
		byte[] abMerge = unb64(d.valueOf("//getDocument/mergeData"));
		// the saved TIFF and nothing after it
		assertEquals(abMerge.length, tiffEnd(abMerge));
		assertEquals(String.valueOf(abMerge.length), d.valueOf("//getDocument/mergeSize"));
		BufferedImage img = image(abMerge);
		assertEquals(BLUE, img.getRGB(60, 60));
		assertEquals(BLACK, img.getRGB(20, 20));
		assertEquals(WHITE, img.getRGB(60, 30));

		// without encode each byte of the merged image is one character, none lost to a charset
		String strReply = WebApp.postJob("I_AftGetEx", "<request><getDocument><sourceName>I_ex.png</sourceName><annotationName>I_ex.ann</annotationName>"
			+ "<mergeName>I_ex</mergeName></getDocument></request>");
		assertTrue(strReply, strReply.contains("<mergeData>MM&#0;*") && !strReply.contains("&#65533;"));
	}

	/** AftGetEx: without mergeName the source and annotations come back as they are; a merge without annotations gives 3. */
	@Test
	public void aftGetExWithoutMergeAndMergeWithoutAnnotations() throws Exception
	{
		byte[] abTiff = tiff();
		aft("I_ex.tif", abTiff);
		aft("I_ex2.ann", "graphic_id=3;rc=1,2,3,4||".getBytes());
		Document d = runJob("I_AftGetEx", "<request><getDocument><sourceName>I_ex.tif</sourceName><annotationName>I_ex2.ann</annotationName>"
			+ "<encode>Y</encode></getDocument></request>");
		assertEquals(d.asXML(), "0", d.valueOf("//request/rc"));
		assertArrayEquals(abTiff, unb64(d.valueOf("//getDocument/sourceData")));
		assertEquals("graphic_id=3;rc=1,2,3,4||", new String(unb64(d.valueOf("//getDocument/annotationData"))));

		d = runJob("I_AftGetEx", "<request><getDocument><sourceName>I_ex.tif</sourceName><mergeName>I_ex</mergeName></getDocument></request>");
		assertEquals(d.asXML(), "3", d.valueOf("//request/rc"));
		assertEquals("Failed to merge the document and the annotation", d.valueOf("//getDocument/error/description"));
	}

	/** AftGetMerge: page 2 of the TIFF with its line burnt in and the arrow the annotations element turns off left out. */
	@Test
	public void aftGetMergeBurnsInShownAnnotations() throws Exception
	{
		aft("I_merge.tif", tiff());
		aft("I_merge.ann", "graphic_id=4;rc=0,20,199,20;fblue=255;line_width=3||graphic_id=12;rc=0,5,100,5;fred=255;line_width=3||".getBytes());
		Document d = runJob("I_AftGetMerge", "<request><AFTSourceRequest><getDocument><encode>Y</encode><sequence>2</sequence><fileIndexCount>2</fileIndexCount>"
			+ "<source name=\"I_merge.tif\" blackAndWhite=\"N\"/><annotation name=\"I_merge.ann\"/><annotations arrow=\"N\"/><merge name=\"I_merge\"/>"
			+ "</getDocument></AFTSourceRequest></request>");

		assertEquals(d.asXML(), "0", d.valueOf("//request/rc"));
		byte[] abMerge = unb64(d.valueOf("//getDocument/mergeData"));
		assertEquals(String.valueOf(abMerge.length), d.valueOf("//getDocument/mergeSize"));
		BufferedImage img = image(abMerge);
		assertEquals(BLUE, img.getRGB(100, 20));
		assertEquals(WHITE, img.getRGB(50, 5));
		assertEquals(BLACK, img.getRGB(160, 70));
		assertEquals(WHITE, img.getRGB(20, 30));

		// without encode each byte of the merged page is one character
		String strReply = WebApp.postJob("I_AftGetMerge", "<request><AFTSourceRequest><getDocument><sequence>2</sequence><fileIndexCount>2</fileIndexCount>"
			+ "<source name=\"I_merge.tif\" blackAndWhite=\"N\"/><annotation name=\"I_merge.ann\"/><merge name=\"I_merge\"/></getDocument></AFTSourceRequest></request>");
		assertTrue(strReply, strReply.contains("<mergeData>") && !strReply.contains("&#65533;"));
	}

	/**
	 * AftGetMerge: black and white asked of a colour PNG gives a dithered G4 page, with the mask above the user's level
	 * in black.
	 */
	@Test
	public void aftGetMergeBlackAndWhiteDithers() throws Exception
	{
		aft("I_bw.png", png(BufferedImage.TYPE_INT_RGB, Color.GRAY));
		aft("I_bw.ann", "graphic_id=1;rc=60,40,100,70;seclevel=5||".getBytes());
		Document d = runJob("I_AftGetMerge", "<request><AFTSourceRequest><getDocument><encode>Y</encode><userSecurityLevel>1</userSecurityLevel>"
			+ "<source name=\"I_bw.png\" blackAndWhite=\"Y\" compression=\"10\"/><annotation name=\"I_bw.ann\"/><merge name=\"I_bw\"/>"
			+ "</getDocument></AFTSourceRequest></request>");

		assertEquals(d.asXML(), "0", d.valueOf("//request/rc"));
		byte[] abMerge = unb64(d.valueOf("//getDocument/mergeData"));
		assertEquals(10, fileType(abMerge));
		assertEquals(abMerge.length, tiffEnd(abMerge));
		BufferedImage img = image(abMerge);
		int iBlack = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
			{
				assertTrue(x + "," + y, img.getRGB(x, y) == BLACK || img.getRGB(x, y) == WHITE);
				iBlack += img.getRGB(x, y) == BLACK && x >= 10 && x < 40 && y >= 10 && y < 40 ? 1 : 0;
			}
		// the gray square is dithered: part of it black, part white
		assertTrue(String.valueOf(iBlack), iBlack > 100 && iBlack < 800);
		assertEquals(BLACK, img.getRGB(80, 55));
		assertEquals(WHITE, img.getRGB(110, 20));
	}

	/** AftGetMerge: a mask record that can't be laid fails the merge rather than give the page without its masks. */
	@Test
	public void aftGetMergeFailsOnAMaskItCannotLay() throws Exception
	{
		aft("I_bad.png", png(BufferedImage.TYPE_INT_RGB, Color.GRAY));
		aft("I_bad.ann", "graphic_id=1;rc=60,40,100,70;seclevel=5||graphic_id=0;rc=1,1,2,2||".getBytes());
		Document d = runJob("I_AftGetMerge", "<request><AFTSourceRequest><getDocument><encode>Y</encode><userSecurityLevel>1</userSecurityLevel>"
			+ "<source name=\"I_bad.png\"/><annotation name=\"I_bad.ann\"/><merge name=\"I_bad\"/></getDocument></AFTSourceRequest></request>");

		assertEquals(d.asXML(), "3", d.valueOf("//request/rc"));
		assertEquals("", d.valueOf("//getDocument/mergeData"));
	}

	/** AftGetMerge: a plain get answers each getDocument node with its own source; a size that differs in one dimension resizes. */
	@Test
	public void aftGetMergeGetsEachNodesOwnSource() throws Exception
	{
		byte[] abPng = png(BufferedImage.TYPE_INT_RGB, Color.RED);
		aft("I_own.png", abPng);
		aft("I_own.tif", tiff());
		Document d = runJob("I_AftGetMerge", "<request><AFTSourceRequest><getDocument><encode>Y</encode><source name=\"I_own.png\"/></getDocument>"
			+ "<getDocument><encode>Y</encode><convertTo width=\"200\" height=\"50\">PNG</convertTo><source name=\"I_own.tif\"/></getDocument></AFTSourceRequest></request>");

		assertEquals(d.asXML(), "0", d.valueOf("//request/rc"));
		List l = d.selectNodes("//getDocument/sourceData");
		assertArrayEquals(abPng, unb64(((Element) l.get(0)).getText()));
		BufferedImage img = image(unb64(((Element) l.get(1)).getText()));
		assertEquals(200, img.getWidth());
		assertEquals(50, img.getHeight());
		assertEquals(BLACK, img.getRGB(20, 10));
	}

	/** ImageObject: thumbnails of each TIFF page, page 2 converted to PNG, and the attributes of a PNG. */
	@Test
	public void imageObjectThumbnailsConvertAndAttributes() throws Exception
	{
		String strTiff = b64(tiff());
		byte[] abPng = png(BufferedImage.TYPE_INT_RGB, Color.RED);
		Document d = runJob("I_ImageObject", "<request>"
			+ "<image action=\"createThumbnails\" width=\"50\"><encode>Y</encode><data>" + strTiff + "</data></image>"
			+ "<image action=\"convert\" convertTo=\"PNG\" page=\"2\"><encode>Y</encode><data>" + strTiff + "</data></image>"
			+ "<image action=\"getAttributes\"><encode>Y</encode><data>" + b64(abPng) + "</data></image></request>");

		assertEquals(d.asXML(), "0", d.valueOf("//request/rc"));
		List l = d.selectNodes("//request/image");
		Element eThumbs = (Element) l.get(0);
		assertEquals(null, eThumbs.attribute("action"));
		assertEquals(2, eThumbs.elements("page").size());
		for (Object o : eThumbs.elements("page"))
		{
			byte[] ab = unb64(((Element) o).getText());
			assertEquals(13, fileType(ab));
			assertEquals(50, image(ab).getWidth());
		}
		Element eConvert = (Element) l.get(1);
		assertEquals("2", eConvert.valueOf("page/@pageNumber"));
		byte[] abPage = unb64(eConvert.valueOf("page"));
		assertEquals(43, fileType(abPage));
		assertEquals(BLACK, image(abPage).getRGB(160, 70));
		Element eAttr = (Element) l.get(2);
		assertEquals("1", eAttr.valueOf("imageAttributes/pageCount"));
		assertEquals(String.valueOf(abPng.length), eAttr.valueOf("imageAttributes/size"));
		assertEquals("43", eAttr.valueOf("imageAttributes/fileType/typeValue"));
		assertEquals("PNG", eAttr.valueOf("imageAttributes/fileType/typeText"));
	}

	/** GetImageAttributes: size, page count and type of the TIFF; plain text has no file type (3). */
	@Test
	public void getImageAttributesOfTiffAndText() throws Exception
	{
		byte[] abTiff = tiff();
		Document d = runJob("I_GetImageAttributes", "<request><image><encode>Y</encode><data>" + b64(abTiff) + "</data></image></request>");
		assertEquals(d.asXML(), "0", d.valueOf("//request/rc"));
		assertEquals(String.valueOf(abTiff.length), d.valueOf("//image/imageAttributes/size"));
		assertEquals("2", d.valueOf("//image/imageAttributes/pageCount"));
		assertEquals("10", d.valueOf("//image/imageAttributes/fileType/typeValue"));
		assertEquals("TIF", d.valueOf("//image/imageAttributes/fileType/typeText"));

		d = runJob("I_GetImageAttributes", "<request><image><encode>N</encode><data>just text</data></image></request>");
		assertEquals(d.asXML(), "3", d.valueOf("//request/rc"));
		assertEquals("File Type not found", d.valueOf("//request/desc"));
	}

	/** AdobeFormRequest: the form server stand-in renders the populate data; it comes back Base64 with its content type. */
	@Test
	public void adobeFormRequestRendersPopulateData() throws Exception
	{
		Document d = runJob("I_AdobeFormRequest", "<request><form><formName>Loan</formName><populateNode>//request/person</populateNode></form>"
			+ "<person><name>Ann</name></person></request>");

		assertEquals(d.asXML(), "0", d.valueOf("//request/rc"));
		assertEquals("<person><name>Ann</name></person>", new String(unb64(d.valueOf("//form/data"))));
		assertEquals("text/xml", d.valueOf("//form/contentType"));
	}
}
