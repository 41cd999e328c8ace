/*
 * Reads and writes named fields of a fixed-layout character buffer, using a ViewHelper for the
 * layout: each ViewElement supplies an offset, a length and a repeat flag. Every accessor computes
 * a start position the same way, as offset plus repeat length times the occurrence index, plus the
 * helper's fixed length when the element repeats. A non-repeating element exists only at
 * occurrence 0. Getters copy characters into new Strings, while addAssignment writes into the
 * buffer in place.
 */
package com.milavik.de.contact.tasks;

import java.util.Vector;

public class ViewHelperBuffer {
  /**
   * Held by reference, not copied, so writes from addAssignment show up in the caller's array;
   * m_iBufferSize, not the array length, bounds the range checks.
   */
  private char[]      m_caBuffer     = null;
  private ViewHelper  m_ViewHelper   = null;
  private int         m_iBufferSize  = 0;
  
  /**
   * Leaves the helper null, so every method takes its no-helper path.
   */
  public ViewHelperBuffer() {
  }

  public ViewHelperBuffer(char[] p_caBuffer, int p_iBufferSize, ViewHelper p_ViewHelper) {
    m_caBuffer    = p_caBuffer;
    m_iBufferSize = p_iBufferSize;
    m_ViewHelper  = p_ViewHelper;
  }
  
  /**
   * Inserts the element name at index 0 and its value at index 1, shifting any earlier entries;
   * returns 0 on success, 1 when the helper has no current element, and 999 without a helper.
   */
  public final int getValuesAtCurrPos(int p_iCurnt, Vector p_vecContents) {
    ViewElement   elem;
    int           iRc = 999;
    
    if (null != m_ViewHelper) {
      if (null != (elem = m_ViewHelper.getElementAtCurrPos())) {
        p_vecContents.add(0, elem.m_strName);
        p_vecContents.add(1, getElementValue(elem, p_iCurnt));
        iRc = 0;
      } else {
        iRc = 1;
      }
    }
    
    return iRc;
  }
  
  public final int getElementValues(ViewElement p_elem, int p_iCurnt, Vector p_vecElements) {
    int iElemOffset = 0;
    int iElemLength = 0;
    int iStrtPosition = 0;
    boolean fRepeat = false;
    int iRc = 999;

    if (null != m_ViewHelper && null != p_elem) {
      iElemOffset = p_elem.m_iOffset;
      iElemLength = p_elem.m_iLength;
      fRepeat = p_elem.m_fRepeat;
      
      p_vecElements.add(0, p_elem.m_strName);
      if (false == fRepeat && p_iCurnt > 0) {
        iRc = 2;
      } else {
        // For example, offset 5, repeat length 20, fixed length 40 and occurrence 2 on a repeating
        // element give 5 + 40 + 40 = 85.
        iStrtPosition = iElemOffset + (m_ViewHelper.getRepeatLength() * p_iCurnt);

        if (true == p_elem.m_fRepeat) {
          iStrtPosition += m_ViewHelper.getFixedLength();
        }
 
        // A slice that runs past m_iBufferSize leaves only the name in the vector and keeps the
        // 999 result.
        if ((iStrtPosition + iElemLength) <= m_iBufferSize) {
          p_vecElements.add(1, new String(m_caBuffer, iStrtPosition, iElemLength));
          iRc = 0;
        }
      }
    } else {
      iRc = 1;
    }
    
    return iRc;
  }
  
  public final String getElementValue(ViewElement p_elem, int p_iCurnt) {
    int iElemOffset = 0;
    int iElemLength = 0;
    int iStrtPosition = 0;
    String strValue = "";
    boolean fRepeat = false;
    
    if (null != m_ViewHelper && null != p_elem) {
      iElemOffset = p_elem.m_iOffset;
      iElemLength = p_elem.m_iLength;
      fRepeat = p_elem.m_fRepeat;
      
      if (false == fRepeat && p_iCurnt > 0) {
        strValue = "";
      } else {
        iStrtPosition = iElemOffset + (m_ViewHelper.getRepeatLength() * p_iCurnt);
        
        if (true == p_elem.m_fRepeat) {
          iStrtPosition += m_ViewHelper.getFixedLength();
        }

        // a negative length means the value runs to the end of the buffer
        if (0 > iElemLength) {
          iElemLength = m_iBufferSize - iStrtPosition;
          strValue = new String(m_caBuffer, iStrtPosition, iElemLength);
        } else if ((iStrtPosition + iElemLength) <= m_iBufferSize) {
          strValue = new String(m_caBuffer, iStrtPosition, iElemLength);
        }
      }
    } else {
      strValue = "";
    }
    
    return strValue;
  }
  
  /**
   * Returns null when there is no helper or the name is unknown, and an empty string for an
   * out-of-range position or a non-repeating element past occurrence 0.
   */
  public final String getAssignment(String p_strName, int p_iCurnt) {
    ViewElement elem = null;
    int iElemOffset = 0;
    int iElemLength = 0;
    int iStrtPosition = 0;
    String strValue = null;
    boolean fRepeat = false;
    
    if (null != m_ViewHelper) {
      elem = m_ViewHelper.getElement(p_strName);
      if (null != elem) {
        iElemOffset = elem.m_iOffset;
        iElemLength = elem.m_iLength;
        fRepeat = elem.m_fRepeat;
      
        if (false == fRepeat && p_iCurnt > 0) {
          strValue = "";
        } else {
          iStrtPosition = iElemOffset + (m_ViewHelper.getRepeatLength() * p_iCurnt);

          if (true == elem.m_fRepeat) {
            iStrtPosition += m_ViewHelper.getFixedLength();
          }

          if ((iStrtPosition + iElemLength) <= m_iBufferSize) {
            strValue = new String(m_caBuffer, iStrtPosition, iElemLength);
          } else {
            strValue = "";
          }
        }
      }
    }
    
    return strValue;
  }
  
  public final int addAssignment(String p_strName, String p_strValue, int p_iCurnt) {
    ViewElement    elem = null;
    int            iElemOffset = 0;
    int            iElemLength = 0;
    int            iStrtPosition = 0;
    int            iRc = 999;
    char[]         caValue = null;
    int            iValLength = 0;
    boolean        fRepeat = false;

    if (null != m_ViewHelper) {
      elem = m_ViewHelper.getElement(p_strName);

      if (null != elem) {
        iElemOffset = elem.m_iOffset;
        iElemLength = elem.m_iLength;
        caValue = p_strValue.toCharArray();
        iValLength = caValue.length;
        fRepeat = elem.m_fRepeat;

        // Codes are 2 for a non-repeating element past occurrence 0, 3 for a value longer than the
        // field, 1 for an unknown name, and 999 without a helper or when the field lies past the
        // buffer end.
        if (false == fRepeat && p_iCurnt > 0) {
          iRc = 2;
        } else if (iValLength > iElemLength) {
          System.out.println("Value for: [" + p_strName + "] too large. Value is [" + p_strValue + "]");
          iRc = 3;
        } else {
          iStrtPosition = iElemOffset + (m_ViewHelper.getRepeatLength() * p_iCurnt);

          if (true == elem.m_fRepeat) {
            iStrtPosition += m_ViewHelper.getFixedLength();
          }

          if ((iStrtPosition + iElemLength) <= m_iBufferSize) {
            // Only the value's own characters are copied, so a shorter value leaves the rest of
            // the field with its previous contents.
            System.arraycopy(caValue, 0, m_caBuffer, iStrtPosition, iValLength);
            iRc = 0;
          }
        }
      } else {
        System.out.println("Element: " + p_strName + " not found");
        iRc = 1;
      }
    }
    
    return iRc;
  }
}
