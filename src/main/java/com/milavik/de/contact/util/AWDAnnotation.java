/*
 * Wraps an ANN_GRAPHIC_STRUCT annotation together with its user, timestamp and security level, and
 * rebuilds one from a semicolon-separated key=value string. fromString starts from the initAGS
 * defaults and fills fields from the keys it recognises: hex-encoded text, a rectangle given as
 * comma-separated numbers, and freehand points given as space-separated x,y pairs. It then passes
 * the struct to the constructor. The constructor copies the fields through
 * updateFromAnnGraphicStruct, deep-copying the rectangle edges and freehand points, and stamps the
 * current time when no timestamp is given.
 */
package com.milavik.de.contact.util;

import Snow.ANN_GRAPHIC_STRUCT;
import Snow.SANN_POINT;
import Snow.SANN_RECT;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class implements the AWD.PageAnnotation data
 * structure with additional support for removing and replacing
 * annotations.
 *
 */

public class AWDAnnotation extends ANN_GRAPHIC_STRUCT
{
    /**
     * These are kept alongside the inherited graphic fields. A blank timestamp passed to the
     * constructor is replaced by getTimeStamp.
     */
    public String m_strUser;
    public String m_strTimeStamp;
    public int    m_iSecLevel;
    /**
     * This holds the graphic_id captured at construction. updateFromAnnGraphicStruct copies
     * colours only while graphic_id still equals it.
     */
    public int    m_iOrig_graphic_id;

    /**
     * ags and ags.rc must be non-null, because the id and the four rectangle edges are read from
     * them. The text array is shared by reference, not copied.
     */
    public AWDAnnotation(ANN_GRAPHIC_STRUCT ags, String strUser, String strTimeStamp, int iSecLevel)
    {
        m_strUser = strUser;
        // Null, empty or whitespace-only timestamps are all treated as missing.
        if ((strTimeStamp == null) ||
            (strTimeStamp.trim().length() == 0))
        {
            strTimeStamp = AWDAnnotation.getTimeStamp();
        }
        m_strTimeStamp = strTimeStamp;
        m_iSecLevel = iSecLevel;
        // Setting both ids first makes graphic_id equal m_iOrig_graphic_id inside
        // updateFromAnnGraphicStruct, so the foreground and background colours are copied on
        // construction.
        graphic_id = ags.graphic_id;
        m_iOrig_graphic_id = ags.graphic_id;
        updateFromAnnGraphicStruct(ags);
    }

    /**
     * rc is created only when it is absent and is then updated edge by edge, so an existing
     * rectangle object is reused rather than replaced by ags.rc.
     */
    private void updateFromAnnGraphicStruct(ANN_GRAPHIC_STRUCT ags)
    {
        text = ags.text;
        if (rc == null)
            rc = new SANN_RECT();
        rc.left = ags.rc.left;
        rc.top = ags.rc.top;
        rc.right = ags.rc.right;
        rc.bottom = ags.rc.bottom;
        edit_hwnd = ags.edit_hwnd;
        data_size = ags.data_size;
        fhmem = ags.fhmem;
        hmem = ags.hmem;
        thmem = ags.thmem;
        imghandle = ags.imghandle;
        font_name = ags.font_name;
        italic = ags.italic;
        bold = ags.bold;
        font_height = ags.font_height;
        // Colours come from ags only while graphic_id still matches the id recorded at
        // construction. Once graphic_id differs, the colours in ags are ignored.
        if (graphic_id == m_iOrig_graphic_id)
        {
            fred = ags.fred;
            fgreen = ags.fgreen;
            fblue = ags.fblue;
            bred = ags.bred;
            bgreen = ags.bgreen;
            bblue = ags.bblue;
        }
        width = ags.width;
        height = ags.height;
        bits_pix = ags.bits_pix;
        transp = ags.transp;
        line_width = ags.line_width;
        line_style = ags.line_style;
        // This is a reference comparison: passing the very array this object already holds skips
        // the rebuild.
        if (freehnd != ags.freehnd)
            copyFreeHandPoints(ags.freehnd);
        bitmap = ags.bitmap;
        // A zero graphic_id is replaced by the id from ags, and the recorded original id is reset
        // to match.
        if (graphic_id == 0)
			graphic_id = m_iOrig_graphic_id = ags.graphic_id;
    }

    /**
     * Both loops stop at the first null entry. The new array keeps the source length, so slots
     * after a gap stay null; for example, source [p0, p1, null, p3] gives a length-4 array holding
     * copies of p0 and p1 only.
     */
    private void copyFreeHandPoints(SANN_POINT[] newFreeHnd)
    {
        // clear the original handle points
        for(int i = 0; ((freehnd != null) && (i < freehnd.length) && (freehnd[i] != null)); i++)
            freehnd[i] = null;
        // A null source therefore leaves freehnd null.
        freehnd = null;

        // copy the new free handle points
        if (newFreeHnd != null)
        {
            freehnd = new SANN_POINT[newFreeHnd.length];
            for(int i = 0; ((i < newFreeHnd.length) && (newFreeHnd[i] != null)); i++)
            {
                freehnd[i] = new SANN_POINT();
                freehnd[i].x = newFreeHnd[i].x;
                freehnd[i].y = newFreeHnd[i].y;
            }
        }
    }
    
    /**
     * Tokens are separated by ';'. Keys are matched ignoring case, and unknown keys are ignored.
     * Only the value is trimmed, so a key with spaces around it matches nothing. For most
     * single-integer keys a bad number is dropped silently, while a bad rectangle, freehand point
     * or hex text throws. Example: "user=u1;rc=1,2,3,4;seclevel=5" gives rectangle 1,2,3,4, user
     * u1 and security level 5.
     */
    public static AWDAnnotation fromString(String strAnnotation) throws Exception
    {
        StringTokenizer stINP = new StringTokenizer(strAnnotation, ";");
        String strKey;
        String strValue;
        int iPos;
        int iIdx;
        int iVal;
        String strUser = "";
        String strTimeStamp = "";
        String strText = "";
        int iSecLevel = 0;
        ANN_GRAPHIC_STRUCT ags = new ANN_GRAPHIC_STRUCT();
        Vector<SANN_POINT> FHArray = null;

        // initialize all the data structures
        AWDAnnotation.initAGS(ags);

        // get the keys and the values
        while(stINP.hasMoreTokens())
        {
            // get the token and split into key and value
            strKey = stINP.nextToken();
            // Only the first '=' splits the token, so the value may itself contain '='.
            iPos = strKey.indexOf('=');
            // a key must have at least one letter in it.
            if (iPos > 0)
            {
                strValue = strKey.substring(iPos + 1).trim();
                strKey = strKey.substring(0, iPos);

                // switch through each of the data structures
                if (strKey.equalsIgnoreCase("rc"))
                {
                    // four values for the rectangle
                    try
                    {
						iIdx = 0;
                        // The loop reads up to four comma-separated integers in the order left,
                        // top, right, bottom. Each pass takes the text up to the next comma, or
                        // the rest of the value when no comma follows, which sets iIdx to -1 and
                        // ends the loop. Example: "10,20,30,40" sets all four edges. "10,20" sets
                        // left and top and leaves right and bottom at 0 without error. "10,,30"
                        // fails because the empty piece cannot be parsed.
                        for (int iNumINP = 0; 
                             ((iNumINP < 4) && (iIdx >= 0));
                             iNumINP++)
                        {
                            iPos = strValue.indexOf(',', iIdx);
                            if (iPos > 0)
                            {
                                iVal = Integer.parseInt(strValue.substring(iIdx, iPos));
                                iIdx = iPos + 1;
                            }
                            else if ((iIdx >= 0) && (iIdx < strValue.length()))
                            {
                                iVal = Integer.parseInt(strValue.substring(iIdx));
                                iIdx = -1;
                            }
                            else
                                throw new Exception("AWD Annotation Invalid Rectangle Four Values.");

                            switch(iNumINP)
                            {
                                case 0:
                                    ags.rc.left = iVal;
                                    break;
                                case 1:
                                    ags.rc.top = iVal;
                                    break;
                                case 2:
                                    ags.rc.right = iVal;
                                    break;
                                case 3:
                                    ags.rc.bottom = iVal;
                            }
                        }
                    }
                    catch (Exception err)
                    {
                        // Every failure inside the rectangle parse, including a number-format
                        // error, is reported with this one message.
                        throw new Exception("AWD Annotation Invalid Rectangle.");
                    }
                }
                else if (strKey.equalsIgnoreCase("datasize"))
                {
                    try
                    {
                        // As with the other single-integer keys in this chain, an unparsable value
                        // is dropped and the initAGS default stays.
                        iVal = Integer.parseInt(strValue);
                        ags.data_size = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer
                    }
                }
                else if (strKey.equalsIgnoreCase("user"))
                {
                    strUser = strValue;
                }
                else if (strKey.equalsIgnoreCase("text"))
                {
                    // An empty text value leaves ags.text null from initAGS.
                    if (strValue.length()> 0)
                    {
                        // we have to look for "0D0A0D0A" and compress this value
                        StringBuffer sb = new StringBuffer(strValue);
                        int iStartPos = 0;
                        iPos=0;
                        // Each match has its second half rewritten, so "0D0A0D0A" becomes
                        // "0D0A0A0A" and the string length does not change. The search restarts at
                        // the match position, which no longer matches, so the loop ends once no
                        // occurrence remains.
                        while(iPos != -1)
                        {
                            iPos = sb.indexOf("0D0A0D0A", iStartPos);
                            if (iPos >= 0)
                            {
                                // found it...replace this with "0A0A";
                                sb.replace(iPos+4, iPos+8, "0A0A");
                                iStartPos=iPos;
                            }
                        }

                        // set the text buffer
                        strText = sb.toString();
                        strValue = strText;
                        // The array holds one byte per two hex digits, with the length divided by
                        // two and rounded up; six digits give three bytes.
                        ags.text = new byte[(strText.length()/2) + (strText.length()%2)];
                        int iStart = 0;
                        String strNum;

                        // each two hexadecimal characters becomes a byte
                        while (iStart < strText.length())
                        {
                            strNum = strText.substring(iStart, iStart + 2);
                            // Example: the pair "4F" becomes byte 0x4F, and the 0xFF mask keeps
                            // only the low eight bits. A non-hex pair throws NumberFormatException
                            // out of fromString, because this branch has no catch.
                            ags.text[iStart/2] = (byte)(Integer.parseInt(strNum, 16) & 0x00FF);
                            iStart = iStart + 2;
                        }
                    }
                }
                else if (strKey.equalsIgnoreCase("timestamp"))
                {
                    strTimeStamp = strValue;
                }
                else if (strKey.equalsIgnoreCase("seclevel"))
                {
                    try
                    {
                        iVal = Integer.parseInt(strValue);
                        iSecLevel = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer value
                    }
                }
                else if (strKey.equalsIgnoreCase("fontname"))
                {
                    // The literal text "null" is treated as no font name, which keeps the empty
                    // default.
                    if (!strValue.equals("null"))
                        ags.font_name = strValue;
                }
                else if (strKey.equalsIgnoreCase("italic"))
                {
                    try
                    {
                        iVal = Integer.parseInt(strValue);
                        ags.italic = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer value
                    }
                }
                else if (strKey.equalsIgnoreCase("bold"))
                {
                    try
                    {
                        iVal = Integer.parseInt(strValue);
                        ags.bold = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer value
                    }
                }
                else if (strKey.equalsIgnoreCase("fontheight"))
                {
                    try
                    {
                        iVal = Integer.parseInt(strValue);
                        ags.font_height = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer value
                    }
                }
                else if (strKey.equalsIgnoreCase("fred"))
                {
                    try
                    {
                        iVal = Integer.parseInt(strValue);
                        ags.fred = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer value
                    }
                }
                else if (strKey.equalsIgnoreCase("fgreen"))
                {
                    try
                    {
                        iVal = Integer.parseInt(strValue);
                        ags.fgreen = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer value
                    }
                }
                else if (strKey.equalsIgnoreCase("fblue"))
                {
                    try
                    {
                        iVal = Integer.parseInt(strValue);
                        ags.fblue = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer value
                    }
                }
                else if (strKey.equalsIgnoreCase("bred"))
                {
                    try
                    {
                        iVal = Integer.parseInt(strValue);
                        ags.bred = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer value
                    }
                }
                else if (strKey.equalsIgnoreCase("bgreen"))
                {
                    try
                    {
                        iVal = Integer.parseInt(strValue);
                        ags.bgreen = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer value
                    }
                }
                else if (strKey.equalsIgnoreCase("bblue"))
                {
                    try
                    {
                        iVal = Integer.parseInt(strValue);
                        ags.bblue = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer value
                    }
                }
                else if (strKey.equalsIgnoreCase("width"))
                {
                    try
                    {
                        iVal = Integer.parseInt(strValue);
                        ags.width = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer value
                    }
                }
                else if (strKey.equalsIgnoreCase("height"))
                {
                    try
                    {
                        iVal = Integer.parseInt(strValue);
                        ags.height = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer value
                    }
                }
                else if (strKey.equalsIgnoreCase("transp"))
                {
                    try
                    {
                        iVal = Integer.parseInt(strValue);
                        ags.transp = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer value
                    }
                }
                else if (strKey.equalsIgnoreCase("graphic_id"))
                {
                    try
                    {
                        // A bad graphic_id leaves 0. The constructor then copies 0 into both the
                        // current and the original id.
                        iVal = Integer
							.parseInt(strValue);
                        ags.graphic_id = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer value
                    }
                }
                else if (strKey.equalsIgnoreCase("line_width"))
                {
                    try
                    {
                        iVal = Integer.parseInt(strValue);
                        ags.line_width = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer value
                    }
                }
                else if (strKey.equalsIgnoreCase("line_style"))
                {
                    try
                    {
                        iVal = Integer.parseInt(strValue);
                        ags.line_style = iVal;
                    }
                    catch(Exception err)
                    {
                        // invalid integer value
                    }
                }
                else if (strKey.equalsIgnoreCase("freehnd"))
                {
                    // we will need to loop through each freehandle point
                    FHArray = new Vector<SANN_POINT>();
                    // Points are separated by spaces and each is written "x,y"; for example, "5,6
                    // 7,8" gives points (5,6) and (7,8). A token with no comma or a non-integer
                    // part throws. An empty value gives a zero-length array rather than null, and
                    // a repeated freehnd key replaces the earlier points.
                    StringTokenizer stFH = new StringTokenizer(strValue, " ");
                    String strFHPt = "";
                    SANN_POINT aFHPt = null;
                    while (stFH.hasMoreTokens())
                    {
                        try
                        {
                            strFHPt = stFH.nextToken();
                            iPos = strFHPt.indexOf(',');
                            // pull out the 1st value
                            iVal = Integer.parseInt(strFHPt.substring(0, iPos));
                            aFHPt = new SANN_POINT();
                            if (aFHPt != null)
                            {
                                aFHPt.x = iVal;
                                // should have the 2nd here
                                iVal = Integer.parseInt(strFHPt.substring(iPos + 1));
                                aFHPt.y = iVal;
                                FHArray.add(aFHPt);
                                aFHPt=null;
                            }
                        }
                        catch (Exception err)
                        {
                            // invalid freehand point
                            throw new Exception("AWD Annotation Invalid Freehand.");
                        }
                    }
                    // The points are moved into a plain array sized to the number read. The
                    // constructor then copies them into new SANN_POINT objects through
                    // copyFreeHandPoints.
                    ags.freehnd = new SANN_POINT[FHArray.size()];
                    for (int i = 0; i <FHArray.size(); i++)
                        ags.freehnd[i] = FHArray.elementAt(i);
                    FHArray = null;
                }
            }
        }
        // A missing or blank timestamp key makes the constructor stamp the current time.
        return new AWDAnnotation(ags, strUser, strTimeStamp, iSecLevel);
    }

    /**
     * Sets the defaults that fromString starts from. rc gets a fresh zeroed rectangle so that the
     * rc key and the constructor can write its edges. line_width defaults to 1 rather than 0.
     */
    private static void initAGS(ANN_GRAPHIC_STRUCT ags)
    {
        ags.freehnd = null;
        ags.rc = new SANN_RECT();
        ags.rc.left = 0;
        ags.rc.top = 0;
        ags.rc.right = 0;
        ags.rc.bottom = 0;
        ags.data_size = 0;
        ags.text = null;
        ags.fhmem = 0;
        ags.hmem = 0;
        ags.imghandle = 0;
        ags.font_name = "";
        ags.italic = 0;
        ags.bold = 0;
        ags.font_height = 0;
        ags.fred = 0;
        ags.fgreen = 0;
        ags.fblue = 0;
        ags.bred = 0;
        ags.bgreen = 0;
        ags.bblue = 0;
        ags.width = 0;
        ags.height = 0;
        ags.bits_pix = 0;
        ags.transp = 0;
        ags.line_width = 1;
        ags.line_style = 0;
    }

    /**
     * The constructor uses this when no timestamp is supplied. Calendar.getInstance gives the
     * current time in the default time zone.
     */
    private static String getTimeStamp()
    {
        Calendar calToday = Calendar.getInstance();
        Date datToday = calToday.getTime();
        return DateHelpers.formatDate(datToday, "yyyy-MM-dd-HH.mm.ss.SSSS");
    }
}
