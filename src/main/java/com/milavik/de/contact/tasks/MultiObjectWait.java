package com.milavik.de.contact.tasks;

import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.IAsyncTask;
import com.milavik.de.contact.util.XMLHelpers;

import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Title:        Multi BRE Wait Component.<br>
 * Description:  This components wait for 1 or more tasks to complete processing.<br>
 * Return Value: 0 - Successful<br>
 *
 */

public class MultiObjectWait extends ComponentBase{
    
    private static final long serialVersionUID = 1L;
    
    private String m_strSource;
    
    public MultiObjectWait()
    {
        m_strName = "MulitObjectWait";
    }
        
    public final ReturnCode execute(Element eus) {

        ReturnCode rc = new ReturnCode("MultiObjectWait");
        List nodeSource = null;
        
        try
        {
           
           if (m_strSource.length() > 0)
           {
               System.out.println("SourceNode: "+m_strSource);
               if ((nodeSource = eus.selectNodes(m_strSource)) != null)
               {
                   while(checkBusy(nodeSource))
                       {
                        
                        try {
                          Thread.sleep(100);
                            } catch (InterruptedException ie) {
                               System.out.println("InterruptedException: "+ie.toString());
                               Thread.currentThread().interrupt();
                               rc.setCode(999);
                               rc.setDescription("Exception caught executing task: "+ie.toString());
                               return rc;
                                }
                       }
                   /*
                    * cleanup the data store for objects identified.
                   */
                   cleanupDataStore(nodeSource);
                   rc.setCode(0);
                   rc.setDescription("MultiObjectWait successful");
               }
           }
        }
        
        catch(Exception e)
        {
            rc.setCode(999);
            rc.setDescription("Exception caught executing task: "+e.toString());
        }
        
        return rc;
    }
    
    /**
     * overload the method in components / baseclass to re-populate the
     * source node needed for execution
     * @param strData String value of config node from DB
     */
    
    public final void restore(String strData) {
        
        int dataLen = strData.length();
        char ch = strData.charAt(dataLen - 1);
        
        try {
            if(ch == '\u0000') {
                m_domDoc = DocHelper.parseText(strData.substring(0, dataLen - 1));
            } else {
                m_domDoc = DocHelper.parseText(strData);
            }

            Element nodeConfig = null;
            if (( nodeConfig = (Element) m_domDoc.selectSingleNode("config")) != null)
            {
                m_strSource = XMLHelpers.getNodeValue(nodeConfig, "sourceNode");
            }
        }    catch(DocumentException documentexception) {
                    System.out.println("DocumentException: "+documentexception.toString());
                    } 
     }
    
    private final boolean checkBusy(List nodeList)
    {
        
        boolean rc = false;
        String objectName = null;
        IAsyncTask iat = null;
        Element nodeObject = null;
        
        for(int i = 0; i < nodeList.size(); i++)
            {
              nodeObject = (Element)nodeList.get(i);
              objectName = nodeObject.getTextTrim();
              
						  if ((iat = (IAsyncTask)StorageUtils.getStoredData(m_eus, objectName)) != null)
                {
                   if((rc = iat.isBusy()) == true)
                   {
                    break;
                   }
                }    
            }
         return rc;
        }
    
    private final void cleanupDataStore(List nodeList)
        {
            String objectName = null;
            Element nodeObject = null;
            for(int i = 0; i < nodeList.size(); i++)
            {
                nodeObject = (Element)nodeList.get(i);
                objectName = nodeObject.getTextTrim();
                System.out.println("objectName: "+objectName);
                StorageUtils.removeStoredData(m_eus, objectName);
            }
     }
}
