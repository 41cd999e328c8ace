package com.milavik.de.contact.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 Filter class to remove files from a directory listing whose names do not
 end with one of the given filters.
 * */    
 public class FilterFileList implements FilenameFilter
 {
 private String[] m_astrFilter = null;       // File name filter

 /**
  * strFilter must not be null. A semicolon anywhere after position 0 wins over commas, so "a,b;c"
  * gives "a,b" and "c". A delimiter at position 0 is not split on.
  */
 public FilterFileList(String strFilter) 
 {
 /* The filters can be passed as a comma or semicolon delimited string.
     * If a semicolon delimited string contains commas it will be assumed that
     * the commas were part of the file name (or command arguments in the case
     * of exec) and shouldn't be expanded.
     */
 if ( strFilter.indexOf(';') > 0 )
     {
     m_astrFilter = strFilter.split(";");
     }
     else if ( strFilter.indexOf(',') > 0 )
     {
     m_astrFilter = strFilter.split(",");
     }
     else
     {
     m_astrFilter = new String[1];
         m_astrFilter[0] = strFilter;
     }

 }

    /**
     * An empty filter, such as the middle of "a;;b", matches nothing.
     */
    public boolean accept(File dir, String name) 
    {  
    boolean        bRetVal = false;// Default to not matching the filter
      String[]        astrFolders = null;
      int         nDx;                    // Filter index

    if ( m_astrFilter != null )
    {               // And if there are filters listed        
    /* Loop through the available filters and see if this name matches */
    for ( nDx = 0; nDx < m_astrFilter.length; nDx++ )
      {
    if ( m_astrFilter[nDx].length() == 0 ) continue;
    /* A leading '*' is ignored when comparing the file name ending */
    if ( m_astrFilter[nDx].charAt(0) == '*' )
      {
    // Matching is a case-insensitive suffix test, and only a leading '*' is dropped. "*.TXT"
    // matches "notes.txt".
    bRetVal = name.toLowerCase().endsWith(m_astrFilter[nDx].substring(1).toLowerCase());
      }
      else
        {
    bRetVal = name.toLowerCase().endsWith(m_astrFilter[nDx].toLowerCase());
        }

    /* If we have found a filter that matches then stop looking */
    if ( bRetVal == true )
      {
    break;
      }
    }       // Filter compare loop
    }

      /* Clean up and return the processing flag */
      astrFolders = null;

      return(bRetVal);
    }
 }
