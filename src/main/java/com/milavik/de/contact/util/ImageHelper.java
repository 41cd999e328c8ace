package com.milavik.de.contact.util;

import Snow.Snowbnd;

import com.milavik.deloader.DELoader2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

/**
 * Wraps one Snowbnd instance, which holds the page decompressed last between calls; calls on one
 * ImageHelper share that state and the dpi, size and quality settings.
 */
public class ImageHelper {

	static final String CLASS_NAME = "com.milavik.de.contact.util.ImageHelpers"; //$NON-NLS-1$
	
	private Snowbnd m_sBnd = null;
	private int m_iXDpi = 0;
	private int m_iYDpi = 0;
	private int m_iQuality = 0;
	
	private int m_iHeight = 0;
	private int m_iWidth = 0;
	
	public ImageHelper() {
		m_sBnd = new Snowbnd();
	} //-----------------------------------------------------------------------------
	public final int getPageCount(byte[] bData)
	{
		int iPageCount = -1;
		DataInputStream inFile = null;
		
		inFile = new DataInputStream( new ByteArrayInputStream(bData) );
		iPageCount = getPageCount( inFile );
		
		inFile = null;
		return iPageCount;
	} //-----------------------------------------------------------------------------
	public final int getPageCount(DataInputStream inFile)
	{
		int iPageCount = -1;
		
		// A negative count from the library is reported as one page, so callers never get an error
		// value here.
		iPageCount = m_sBnd.IMGLOW_get_pages(inFile);
		
		if (iPageCount < 0)
		{
			iPageCount = 1;
		}
		
		return iPageCount;
	} //-----------------------------------------------------------------------------
	public final int getFileType(DataInputStream inFile)
	{
		return m_sBnd.IMGLOW_get_filetype( inFile );
	} //-----------------------------------------------------------------------------
	/**
	 * Returns the library code, where a negative value means failure; an exception is logged and
	 * -1 is returned.
	 */
	public final int decompressPage( DataInputStream inFile, int iPage )
	{
		int iRC = -1;
		
		try
		{
			iRC = m_sBnd.IMG_decompress_bitmap( inFile, iPage );
			if (iRC < 0)
			{
				if (DELoader2.getLogger().isOn( 8 ))
				{
					DELoader2.getLogger().log( 8, CLASS_NAME, "decompressPage()", "Error decompressing image - RC: " + String.valueOf( iRC ) ); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		catch (Exception e)
		{
			if (DELoader2.getLogger().isOn( 8 ))
			{
				DELoader2.getLogger().log( 8, CLASS_NAME, "decompressPage()", "Error caught decompressing image: " + e.toString() ); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		return iRC;
	} //-----------------------------------------------------------------------------
	public final int saveBitmap( byte[] bData, int iFileType )
	{
		return m_sBnd.IMG_save_bitmap( bData, iFileType );
	}
	/**
	 * strFileType must not be null. An unrecognised name falls back to 8, the same code as "TIFF".
	 */
	public final int saveBitmap( byte[] bData, String strFileType )
	{
		int iFileType = 8;
		
		if ( strFileType.equalsIgnoreCase( "TIFF" ) ) //$NON-NLS-1$
		{
			iFileType = 8;
		}
		else if ( strFileType.equalsIgnoreCase( "JPG" ) ) //$NON-NLS-1$
		{
			iFileType = 13;
		}
		else if ( strFileType.equalsIgnoreCase( "BMP" ) ) //$NON-NLS-1$
		{
			iFileType = 12;
		}
		else if ( strFileType.equalsIgnoreCase( "MODCA" ) ) //$NON-NLS-1$
		{
			iFileType = 49;
		}
		else if ( strFileType.equalsIgnoreCase( "PNG" ) ) //$NON-NLS-1$
		{
			iFileType = 43;
		}
		else if ( strFileType.equalsIgnoreCase( "PDF" ) ) //$NON-NLS-1$
		{
			iFileType = 59;
		}
		return m_sBnd.IMG_save_bitmap( bData, iFileType );
	}
	/**
	 * Converts page 0.
	 */
	public final byte[] convertImage(byte[] bData, String strFileType)
	{
		return convertImage(bData, 0, strFileType);
	}
	/**
	 * Same name-to-code table as saveBitmap(byte[], String); change both together.
	 */
	public final byte[] convertImage( byte[] bData, int iPage, String strFileType )
	{
		int iFileType = 8;
		
		if ( strFileType.equalsIgnoreCase( "TIFF" ) ) //$NON-NLS-1$
		{
			iFileType = 8;
		}
		else if ( strFileType.equalsIgnoreCase( "JPG" ) ) //$NON-NLS-1$
		{
			iFileType = 13;
		}
		else if ( strFileType.equalsIgnoreCase( "BMP" ) ) //$NON-NLS-1$
		{
			iFileType = 12;
		}
		else if ( strFileType.equalsIgnoreCase( "MODCA" ) ) //$NON-NLS-1$
		{
			iFileType = 49;
		}
		else if ( strFileType.equalsIgnoreCase( "PNG" ) ) //$NON-NLS-1$
		{
			iFileType = 43;
		}
		else if ( strFileType.equalsIgnoreCase( "PDF" ) ) //$NON-NLS-1$
		{
			iFileType = 59;
		}
		
		return convertImage( bData, iPage, iFileType );
	} //-----------------------------------------------------------------------------
	public final byte[] convertImage(byte[] bData, int iFileType)
	{
		return convertImage(bData, 0, iFileType);
	} //-----------------------------------------------------------------------------
	/**
	 * Returns null on null input, an unknown source type, a failed decompress or a failed save.
	 * Resizing follows the setWidth, setHeight and dpi settings.
	 */
	public final byte[] convertImage(byte[] bData, int iPage, int iFileType)
	{
		boolean fContinue = true;
		byte[] bWorkBuffer = null;
		byte[] bRC = null;
		int iCount = 0;
		int iRC = 0;
		int iXSize = 0;
		int iYSize = 0;
		int iWorkBufferLen = 0;
		int iResizeRC = 0;		
		int iWidth = 0;
		int iHeight = 0;
		int iBitsPerPixel = 0;
		int iYResolution = 0;
		int iXResolution = 0;
		
		DataInputStream inFile = null;
		ByteArrayOutputStream image = null;
		
		if ( bData != null )
		{
			// Get the file type of the current image
			int iFileTypeFrom = 0;
			try
			{
				inFile = new DataInputStream( new ByteArrayInputStream(bData) );
				
				iFileTypeFrom = getFileType( inFile );
				if (DELoader2.getLogger().isOn( 2 ))
				{
					DELoader2.getLogger().log( 2, CLASS_NAME, "convertImage()", "convertImage From FileType: " + String.valueOf(iFileTypeFrom) ); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch ( Exception e )
			{
				if (DELoader2.getLogger().isOn( 8 ))
				{
					DELoader2.getLogger().log( 8, CLASS_NAME, "convertImage()", "Exception caught getting file type: " + e.toString() ); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return null;
			}
			
			// A negative type means the library could not identify the data, so nothing is
			// converted.
			if ( iFileTypeFrom < 0)
			{
				if ( DELoader2.getLogger().isOn( 4 ) )
				{
					DELoader2.getLogger().log( 4,
							CLASS_NAME,
							"convertImage()", "Unknown File Type: " + String.valueOf( iFileTypeFrom ) ); //$NON-NLS-1$ //$NON-NLS-2$
					DELoader2.getLogger().log( 4,
							CLASS_NAME,
							"convertImage()", "Not performing the image conversion" ); //$NON-NLS-1$
				}
				
				return null;
			}			
			
			// Decompress (convert to a bitmap) the page 
			if ( ( iRC = decompressPage( inFile, iPage ) ) >= 0 )
			{
				// Store our current height, width, and resolution 
				iXSize = m_sBnd.getWidth();
				iYSize = m_sBnd.getHeight();
				iBitsPerPixel = m_sBnd.getBitsPerPixel();
				iXResolution = m_sBnd.getXdpi();
				iYResolution = m_sBnd.getYdpi();
				
				// Initialize the size of our new image
				iWidth = 0;
				iHeight = 0;				

				// If the XDpi has not been set, use the current image's Dpi
				int iXDpi = (m_iXDpi == 0) ? iXResolution : m_iXDpi;
				// If the YDpi has not been set, use the current image's Dpi
				int iYDpi = (m_iYDpi == 0) ? iYResolution : m_iYDpi;
				
				// If we're resizing the image, update the resolutions to be
				// saved in the resulting image.
				m_sBnd.setYdpi(iYDpi);
				m_sBnd.setXdpi(iXDpi);
				
				// If we don't have a set width or height must be scaling
				// based on the Xdpi and Ydpi values
				if (m_iWidth == 0 && m_iHeight == 0)
				{
					// Scales pixels to the target dpi, e.g. 2550 px at 300 dpi to 200 dpi gives
					// 2550 / 300 * 200 = 1700. At unchanged dpi the size equals the source size,
					// so no resize happens.
					iWidth = (int) (((double) iXSize * (double)iXDpi) / (double) iXResolution);
					iHeight = (int) (((double) iYSize * (double)iYDpi) / (double) iYResolution);
				}
				// Reset our width and height to the size passed in
				else if (m_iWidth > 0 && m_iHeight > 0)
				{
					iWidth = m_iWidth;
					iHeight = m_iHeight;
				}
				// Reset the width to the size passed in and scale the height appropriately 
				else if (m_iWidth > 0)
				{
					// Calculate the width and height of the resized image
					iWidth = (int) (((double) iXSize / (double) iXResolution) * (double)iXDpi);
					iHeight = (int) (((double) iYSize / (double) iYResolution) * (double)iYDpi);	
					// Keeps the dpi-scaled proportions, e.g. 1700 x 2200 gives a ratio of 0.7727,
					// and a width of 850 then gives a height of 1100.
					double dAspectRatio = (double)iWidth / (double)iHeight;				
					
					// Set the new width and calculate the image's new height
					iWidth = m_iWidth;
					iHeight = (int) ((double)m_iWidth / dAspectRatio);
				}
				else
				{
					// Only a height set is not supported; the image is not resized
					iWidth = iXSize;
					iHeight = iYSize;
				}
				
				// Set the JPEG quality if one was given
				if (iFileType == 13 && m_iQuality > 0)
				{
					m_sBnd.IMGLOW_set_comp_quality(m_iQuality);
				}
				
				// If we're resizing, resize 1-bit images to gray scale
				if (iWidth > 0 && iHeight > 0 && (iWidth != iXSize || iHeight != iYSize))
				{
					if (iBitsPerPixel == 1)
					{
						m_sBnd.IMG_resize_to_gray(iWidth, iHeight);
					}
					else
					{
						// Bicubic first; the plain resize is the fallback when it returns a
						// negative code.
						iResizeRC = m_sBnd.IMG_resize_bitmap_bicubic(iWidth, iHeight);
						
						if ( iResizeRC < 0)
						{
							iResizeRC = m_sBnd.IMG_resize_bitmap(iWidth, iHeight);
						}
					}
				}
				
				// Uncompressed size of the new image plus 8 KB, e.g. 1700 x 2200 x 1 bit / 8 +
				// 8192 = 475692. Bits per pixel is read again because a gray resize can change it.
				// With no resize, the size is that of the source image.
				iWorkBufferLen = ((iWidth * iHeight * m_sBnd.getBitsPerPixel()) / 8)  + (8 * 1024);
				
				if ( DELoader2.getLogger().isOn( 2 ) )
				{
					DELoader2.getLogger().log( 2,
							CLASS_NAME,
							"convertImage()", "Width: " + String.valueOf( iXSize ) ); //$NON-NLS-1$ //$NON-NLS-2$
					DELoader2.getLogger().log( 2,
							CLASS_NAME,
							"convertImage()", "Height: " + String.valueOf( iYSize ) ); //$NON-NLS-1$ //$NON-NLS-2$
					DELoader2.getLogger().log( 2,
							CLASS_NAME,
							"convertImage()", "Bits/Pixel: " + String.valueOf( iBitsPerPixel ) ); //$NON-NLS-1$ //$NON-NLS-2$
					DELoader2.getLogger().log( 2,
							CLASS_NAME,
							"convertImage()", "XSize: " + String.valueOf( iWidth ) ); //$NON-NLS-1$ //$NON-NLS-2$
					DELoader2.getLogger().log( 2,
							CLASS_NAME,
							"convertImage()", "YSize: " + String.valueOf( iHeight ) ); //$NON-NLS-1$ //$NON-NLS-2$
					DELoader2.getLogger().log( 2,
							CLASS_NAME,
							"convertImage()", "Resize RC: " + String.valueOf( iResizeRC ) ); //$NON-NLS-1$ //$NON-NLS-2$
					DELoader2.getLogger().log( 2,
							CLASS_NAME,
							"convertImage()", "decompressPage() RC: " + String.valueOf( iRC ) ); //$NON-NLS-1$ //$NON-NLS-2$				
					DELoader2.getLogger().log( 2,
							CLASS_NAME,
							"convertImage()", "Current data size: " + String.valueOf( bData.length ) ); //$NON-NLS-1$ //$NON-NLS-2$
					DELoader2.getLogger().log( 2,
							CLASS_NAME,
							"convertImage()", "Allocated data size: " + String.valueOf( iWorkBufferLen ) ); //$NON-NLS-1$ //$NON-NLS-2$
				}				
				
				// Save the page in the requested file type, growing the buffer when it is too small
				fContinue = true;
				// At most four attempts, with the buffer at 1x, 2x, 4x and 8x the first size. If
				// all of them are too small, bRC stays null.
				while ( fContinue )
				{
					try
					{
						bWorkBuffer = new byte[iWorkBufferLen];
						
						if ( (iRC = saveBitmap( bWorkBuffer, iFileType )) >= 0 )
						{
							image = new ByteArrayOutputStream();
							
							if ( DELoader2.getLogger().isOn( 2 ) )
							{
								DELoader2.getLogger().log( 2,
										CLASS_NAME,
										"convertImage()", "saveBitmap() RC: " + String.valueOf( iRC ) ); //$NON-NLS-1$ //$NON-NLS-2$
							}
							
							// A non-negative save code is the number of bytes written, so only
							// that prefix is copied.
							image.write(bWorkBuffer, 0, iRC);
							bRC = image.toByteArray();
							bWorkBuffer = null;									
							fContinue = false;
						}
						else if (iRC == -38 /* buffer too small */)
						{
							if ( DELoader2.getLogger().isOn( 4 ) )
							{
								DELoader2.getLogger().log( 4,
										CLASS_NAME,
										"convertImage()", "Buffer was too small. Increasing the size" ); //$NON-NLS-1$ //$NON-NLS-2$
							}						
							
							bWorkBuffer = null;
							iCount++;
							fContinue = (iCount > 3 ? false : true); 
							iWorkBufferLen *= 2;			
						}
						else
						{
							if (DELoader2.getLogger().isOn( 8 ))
							{
								DELoader2.getLogger().log( 8, CLASS_NAME, "convertImage()", "Error saving bitmap: " + String.valueOf( iRC ) ); //$NON-NLS-1$ //$NON-NLS-2$
							}								
							
							bRC = null;
							bWorkBuffer = null;
							fContinue = false;
						}
					}
					catch (ArrayIndexOutOfBoundsException arrayException)
					{
						if ( DELoader2.getLogger().isOn( 4 ) )
						{
							DELoader2.getLogger().log( 4,
									CLASS_NAME,
									"convertImage()", "Buffer was too small. Increasing the size" ); //$NON-NLS-1$ //$NON-NLS-2$
						}							
						
						bWorkBuffer = null;
						iCount++;
						fContinue = (iCount > 3 ? false : true); 
						iWorkBufferLen *= 2;
					}
				}
				
			}
		}
		else
		{
			if (DELoader2.getLogger().isOn( 4 ))
			{
				DELoader2.getLogger().log( 4, CLASS_NAME, "convertImage()", "bData == null" ); //$NON-NLS-1$ //$NON-NLS-2$
			}			
		}
		
		return bRC;
		
	} //-----------------------------------------------------------------------------
	/**
	 * Zero means use the source image's dpi on the next conversion.
	 */
	public final boolean setXDpi(int p_iXDpi)
	{
		m_iXDpi = p_iXDpi;
		return true;
	} //-----------------------------------------------------------------------------
	public final boolean setYDpi(int p_iYDpi)
	{
		m_iYDpi = p_iYDpi;
		return true;
	} //-----------------------------------------------------------------------------
	/**
	 * Zero for both width and height means scale by dpi only.
	 */
	public final boolean setWidth(int p_iWidth)
	{
		m_iWidth = p_iWidth;
		return true;
	} //-----------------------------------------------------------------------------
	/**
	 * A height takes effect only together with a width; a height alone leaves the image size
	 * unchanged.
	 */
	public final boolean setHeight( int p_iHeight )
	{
		m_iHeight = p_iHeight;
		return true;
	} //-----------------------------------------------------------------------------
	/**
	 * Used only when the target code is 13, which "JPG" maps to, and only when it is above zero.
	 */
	public final boolean setQuality( int p_iQuality )
	{
		m_iQuality = p_iQuality;
		return true;
	} //-----------------------------------------------------------------------------

}
