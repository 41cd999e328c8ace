/*
 * Renders forms through a form-server EJB for each form request element in a manifest, and writes
 * the rendered output back into that same element. restore parses the component's configuration
 * and may replace m_strSource, the XPath that execute uses to find the request elements; otherwise
 * it stays ".//form". For each request, execute reads its settings from child elements and
 * serializes optional populate data found elsewhere in the manifest. It then calls renderForm and
 * either stores the raw output under a key through StorageUtils or embeds it, Base64-encoded, in a
 * new data child.
 */
package com.milavik.de.contact.tasks;

import com.adobe.formServer.client.EJBClient;
import com.adobe.formServer.interfaces.IFormServer;
import com.adobe.formServer.interfaces.IOutputContext;
import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.Base64_1;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class AdobeFormRequest extends ComponentBase {

	private static final long serialVersionUID = 1L;
	/**
	 * XPath, relative to the manifest element passed to execute, that selects the form request
	 * elements; the instance initializer gives it ".//form" and restore can override it from
	 * config/sourceNode.
	 */
	private String m_strSource;
	{
		m_strSource = ".//form";
	}	

	/*
	 * The constructor for "AdobeFormRequest"
	 */
	public AdobeFormRequest() {
		System.out.println("AdobeFormRequest.AdobeFormRequest()");
		this.m_strName = "AdobeFormRequest";
	}	

	/*
	 * The execute implementation for "AdobeFormRequest"
	 */
	public final ReturnCode execute(Element aeMD) {
		System.out.println("AdobeFormRequest.execute()");
		ReturnCode rc = new ReturnCode(m_strName);

		Element eForm    = null;
		Element eRequest = null;
		Element eData    = null;
		String  strFormName  ="";
		String  strPreference="";
		String  strPopulateXML="";
		String  strEncoding  ="";
		String  strTargetURL ="";
		String  strManifestID="";
		String  strContentRootURI ="";
		String  strBaseURL = "";
		String  strKeyName = "";
		
		// Never assigned, so renderForm always receives null for its extra parameter string.
		String  strParamString = null;
		List    lForms;


		IFormServer    oFormServer  = null;  // Reference to the Form Server EJB
		IOutputContext oOutput      = null;  // Return data object from the EJB

		byte[] abPopulateXML = null;  // Data stream of the populate XML
		
		try {
	
			// ----- Process the Forms Request -----
	
			lForms = aeMD.selectNodes(this.m_strSource);
	
			for (int i=0; i < lForms.size(); i++) {
                eForm = (Element)lForms.get(i);
				// dom4j's elementText returns null when the child is missing, so any of these
				// values may be null; strEncoding holds the applicationWebRoot text and is only
				// logged.
				strFormName    = eForm.elementText("formName");
                strPreference  = eForm.elementText("preference");
                strPopulateXML = eForm.elementText("populateNode");
				strEncoding    = eForm.elementText("applicationWebRoot");
				strTargetURL   = eForm.elementText("targetURL");
				strContentRootURI = eForm.elementText("contentRootURI");
				strBaseURL        = eForm.elementText("baseURL");
				strKeyName        = eForm.elementText("keyName");
				
                
				// ----- Debugging Logging -----
				if (DELoader2.getLogger().isOn(2)) {
                    System.out.println(new StringBuffer()
                            .append("FormName:       ")
                            .append(strFormName)
                            .toString());
                    System.out.println(new StringBuffer()
                            .append("Preference:     ")
                            .append(strPreference)
                            .toString());
					System.out.println(new StringBuffer()
                            .append("AppRoot:        ")
                            .append(strEncoding)
                            .toString());
					System.out.println(new StringBuffer()
                            .append("TargetURL:      ")
                            .append(strTargetURL)
                            .toString());
                    System.out.println(new StringBuffer()
                            .append("ContentRootURI: ")
                            .append(strContentRootURI)
                            .toString());
                    System.out.println(new StringBuffer()
                            .append("BaseURL:        ")
                            .append(strBaseURL)
                            .toString());
                    System.out.println(new StringBuffer()
                            .append("KeyName:        ")
                            .append(strKeyName)
                            .toString());
				}				
				// ----- Debugging Logging -----				
				
                // Convert the XML Populate Data to bytes
                
                if (strPopulateXML != null && strPopulateXML.length()>0) {
                    // populateNode holds an XPath evaluated against the whole manifest aeMD, not
                    // the form element, so the data can sit anywhere in the manifest; when it is
                    // absent or matches nothing, abPopulateXML stays null and the form is rendered
                    // without data.
                    eData = (Element)aeMD.selectSingleNode(strPopulateXML);
                    if (eData != null) {
                        // The populate XML carries no declaration, so it is encoded as UTF-8,
                        // the XML default.
                        abPopulateXML = eData.asXML().getBytes("UTF-8");
        
                        if (DELoader2.getLogger().isOn(2)) {
                            System.out.println(new StringBuffer()
                                    .append("PopulateXML: ")
                                    .append(eData.asXML())
                                    .toString());
                        }
                    }
                }				
				
				// Invoke the Adobe EJB Renderer
				
				if ((oFormServer = new EJBClient()) != null) {
		
                    oOutput = oFormServer.renderForm(
							strFormName,          // Name of the Template
							strPreference,        // Adobe Server Preference Set
							abPopulateXML,        // XML Data Stream
							strParamString,		  // Extra Parameter Strings
							null,                 // Form Composer Alias
							null,                 // Return Stream
							null,                 // Virtual Path
							strContentRootURI,    // Template Base Path URI
							null);                // Locale
							
					// A null result skips the result step entirely, so that form gets neither a
					// data nor a contentType child.
					if (oOutput != null) {

                        byte[] abData = oOutput.getOutputContent();

						// Return the populated and transformed document back to the manifest
						
						eRequest = eForm;
						// addElement always appends, so running execute twice on the same manifest
						// leaves two data/contentType pairs on each form.
						eData    = eRequest.addElement("data");
                        Element eContentType = eRequest.addElement("contentType");
                        // With a keyName, the raw rendered bytes are copied into a
                        // ByteArrayOutputStream and stored under that key with m_eus, and the data
                        // element stays empty; without one, the bytes are Base64-encoded into a
                        // CDATA section of data.
                        if (strKeyName != null && strKeyName.length()>0) {
                            ByteArrayOutputStream bais = new ByteArrayOutputStream(abData.length);
                            System.out.println("Not Encoding the data");
                            bais.write(abData,0, abData.length);
                            StorageUtils.setStoredData(m_eus, strKeyName, bais);
                        }
                        else {
                            eData.addCDATA(Base64_1.encodeBytes(abData));
                        }
						abData = null;
						
						if (DELoader2.getLogger().isOn(2)) {
                            System.out.println(new StringBuffer()
                                    .append("Setting content-type: ")
                                    .append(oOutput.getContentType())
                                    .toString());
						}
						// The content type reported by the server is recorded so that the consumer
						// can interpret either the embedded data or the stored bytes.
						eContentType.setText(oOutput.getContentType());
						
						abData = null;
					}
					
					oOutput     = null;
					oFormServer = null;
				}
				// Cleared for each form so that populate data from one form is not sent with a
				// later form that has no populateNode.
				abPopulateXML = null;
				eForm		  = null;
			}
			lForms      = null;

			rc.setCode(0);
			rc.setDescription("AdobeFormRequest was successful");
		} 
		catch (Exception e) {
			rc.setCode(998);
			rc.setDescription("AdobeFormatRequest Failed with Exception: " + e.toString());
			System.out.println("AdobeFormatRequest Failed with Exception: " + e.toString());
			e.printStackTrace();
		}

		return rc;
	}
	
	/**
	 * Drops one trailing NUL character (char value 0) before parsing. An empty string makes
	 * charAt(iLen-1) throw StringIndexOutOfBoundsException, which the DocumentException handler
	 * does not catch. A parse failure is only printed, so m_domDoc and m_strSource keep their
	 * previous values.
	 */
	public final void restore (String strContext) {
		int iLen = strContext.length();
		char c;

		c = strContext.charAt(iLen-1);
		Element eSource = null;		

		try {
			if (c == 0) {
				strContext = strContext.substring(0, iLen-1);
				m_domDoc = DocHelper.parseText(strContext);
			}
			else
				m_domDoc = DocHelper.parseText(strContext);			

			eSource = (Element) m_domDoc.selectSingleNode("config");
			if (eSource != null) {
				// The current m_strSource is passed as the third argument, and when there is no
				// config element the field is left as it was.
				m_strSource = XMLHelpers.getNodeValue(eSource, "sourceNode", m_strSource);
			}			
		}
		catch (DocumentException e) {
			System.out.println("AdobeFormRequest.restore() Failed with Exception: " + e.toString());
			e.printStackTrace();
		}
		
	}	
}
