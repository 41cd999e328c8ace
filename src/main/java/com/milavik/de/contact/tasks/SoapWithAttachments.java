/*
 * Sends one or more SOAP requests with MIME attachments and writes each response back into the
 * input document. restore parses the saved configuration to get the XPath that finds request
 * elements in the input, with a default of .//soapRequest. execute selects every matching element
 * and passes each one to sendSoapRequest. sendSoapRequest reads the target node, URL, start part,
 * method, optional proxy, headers and parts from that element, builds a MultipartRequest, and
 * sends it through HTTPRequest. It then appends the response, either as copied XML or as CDATA
 * text, under the target node in the input.
 */
package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.HTTPRequest;
import com.milavik.de.contact.util.IMultipartSource;
import com.milavik.de.contact.util.MultipartRequest;
import com.milavik.de.contact.util.MultipartSource;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 *  Communicates with a SOAP web service across an HTTP connection.
 *  Attachments, as required by the application, are sent using MIME.
 */
public class SoapWithAttachments extends ComponentBase {
   private static final long serialVersionUID = 1L;

   /**
    * Holds the path that restore replaces with the sourceNode configuration value. restore sets it
    * to empty when parsing fails, so execute then reports code 1 instead of searching the input.
    */
   private String m_strSource = ".//soapRequest";


   public SoapWithAttachments() {
      super();
      m_strName = "SoapWithAttachments";
   }


   /**
    *  Communicates with a SOAP server across an HTTP connection.
    *  Attachments, as required by the task, can be included with
    *  the SOAP message in appropriate MIME format.
    *
    * @param inputValue Element containing input parameter values.
    * @return ReturnCode of the task execution.
    */
   public final ReturnCode execute(Element inputValue) {
      ReturnCode returnCode = new ReturnCode("SoapWithAttachments");
      Element elementRequest = null;
      List nodeList = null;
      int i = 0;
      int targetValue = 999;


      if( (DELoader2.getLogger().isOn(2) )){
         System.out.println("SoapWithAttachments.execute()");
      }

      // An empty source path means restore could not parse its configuration, so no requests are
      // attempted.
      if(m_strSource.length() > 0) {

         //Create the path to the request
         elementRequest = (Element)inputValue.selectSingleNode(m_strSource);

         //Support multiple requests in one task
         nodeList = inputValue.selectNodes(m_strSource);
         // When nothing in the input matches, the result is code 2, and the description names the
         // path that was searched.
         if(nodeList.size() > 0) {

            if((DELoader2.getLogger().isOn(2) )){
               System.out.println("SoapWithAttachments.execute() nodeList.size(): " +
                  String.valueOf(nodeList.size()));
            }

            // Requests are sent in document order, and each iteration overwrites returnCode, so
            // only the last request's outcome is reported. For example, if the first request
            // returns 999 and the second returns 0, execute returns 0.
            for(i=0; i<nodeList.size(); i++) {
               elementRequest = (Element)nodeList.get(i);
               if(elementRequest != null) {
                  try {
                     targetValue = sendSoapRequest(inputValue, elementRequest);
                     if(targetValue == 0) {
                        returnCode.setCode(0);
                        returnCode.setDescription("SoapRequest was successful");
                     }
                     else {
                        returnCode.setCode(targetValue);
                        // Any nonzero value from sendSoapRequest is passed through as the task
                        // code, so 1 means the request element lacked required settings and 999
                        // means an exception or an unusable response.
                        returnCode.setDescription("SoapReqeust failed");
                     }
                  }
                  catch(Exception ex) {
                     returnCode.setCode(999);
                     returnCode.setDescription("Exception caught sending request: " + ex.toString());
                  }
               }
            }
         }
         else {
            returnCode.setCode(2);
            returnCode.setDescription("Invalid request format: Source node not found: " + 
               m_strSource);
         }
      }
      else {
         returnCode.setCode(1);
         returnCode.setDescription("Invalid request format: No source node was specified");
      }

      return(returnCode);

   } //end execute()


   /**
    *  Rebuilds the task object after it is deserialized.
    *
    * @param strSavedXML The saved XML/object information
    */
   public final void restore(String strSavedXML) {
      Element configNode = null;
      int i = strSavedXML.length();
      // An empty string leaves the source path as it is.
      if (i == 0) {
         return;
      }
      // A trailing character with code 0 is stripped before parsing, so a saved string ending in a
      // NUL terminator still parses as XML.
      char c = strSavedXML.charAt(i-1);
      try {
         if (c == 0) {
            m_domDoc = DocHelper.parseText(strSavedXML.substring(0, i-1));
         }
         else{
            m_domDoc = DocHelper.parseText(strSavedXML);
         }
         // If the document has no config element, m_strSource keeps its previous value, which is
         // the default path on a fresh object.
         if((configNode = (Element)m_domDoc.selectSingleNode("config")) != null) {
            m_strSource = XMLHelpers.getNodeValue(configNode, "sourceNode");
         }
      }
      catch (DocumentException ex) {
         if(DELoader2.getLogger().isOn(8)) {
            System.out.println("DocumentException: " + ex.getMessage());
         }
         m_strSource = "";
      }

   } //end restore


   /**
    *  Send a SOAP Request as configured.
    *
    * @param inputValue element containing input parameter values.
    * @param configValue element containing the XML configuration of the request.
    * @return int value
    */
   public final int sendSoapRequest(Element inputValue, Element configValue) {

      MultipartRequest mp = null;
      List nodeList = null;
      HTTPRequest request = null;
      String URL = null;
      Element elementPart = null;
      String initNode = null;
      String responseData = null;
      String method = "POST";
      String startPart = null;
      IMultipartSource mps = null;
      Element proxyInfo = null;
      // The method returns 0 on success, 1 when targetNode, URL or startPart is missing or empty,
      // and 999 on any exception or when no usable response is stored.
      int targetValue = 999;
      int i = 0;

      if((DELoader2.getLogger().isOn(2))) {
         System.out.println("SoapWithAttachments.sendSoapRequest()");
      }
      try {
         initNode = configValue.elementText("targetNode");
         URL = configValue.elementText("URL");
         startPart = configValue.elementText("startPart");
         // This overwrites the POST default with the configured text, which may be null; the check
         // below restores POST when the method is absent or empty.
         method = configValue.elementText("method");

         if(initNode != null && initNode.length() > 0 && URL != null && URL.length() > 0 &&
             startPart != null && startPart.length() > 0) {
            //Create a multipart request
            mp = new MultipartRequest();

            request = new HTTPRequest(URL);
            String user = null;
            String password = null;
            String proxyAddr = null;
            String proxyPort = null;

            if( method == null || method.length() == 0 ) {
				method = "POST";
			}
            request.setRequestMethod( method );

            if((DELoader2.getLogger().isOn(2) )){
               System.out.println("Target Path: " + initNode);
            }

            Element initNodeElem = null;
            // The response is attached under this element, so a target path that does not yet
            // exist in the input is created before sending.
            if ( ( initNodeElem = (Element)inputValue.selectSingleNode( initNode ) ) == null )
            {
                if((DELoader2.getLogger().isOn(2) )){
               System.out.println("Creating the target path");
            }
               initNodeElem = XMLHelpers.createTargetPath( inputValue, initNode, true, false );
            }

            if((proxyInfo = (Element)configValue.selectSingleNode("proxyInfo")) != null) {
               proxyAddr = null;
               proxyPort = null;
               user = null;
               password = null;
               proxyAddr = proxyInfo.elementText("address");
               proxyPort = proxyInfo.elementText("port");
               user = proxyInfo.elementText("userID");
               password = proxyInfo.elementText("password");
               // The proxy is used only when all four values (address, port, userID and password)
               // are non-empty. If any one is missing, the request goes out without a proxy and
               // nothing is reported.
               if(proxyAddr != null && proxyAddr.length() > 0 && proxyPort != null &&
                   proxyPort.length() > 0 && user != null && user.length() > 0 &&
                   password != null && password.length() > 0) {
                  if((DELoader2.getLogger().isOn(2) )){
                     System.out.println("Using Proxy: " + proxyAddr);
                  }
                  request.setUseProxy(true);
                  request.setProxyAddress(proxyAddr);
                  request.setProxyPort(proxyPort);
                  request.setUserID(user);
                  request.setPassword(password);
               }
            }

            // Headers are applied to the HTTP request before the multipart body is built and sent.
            processHeaders(configValue, request);

            mp.setStart(startPart);

            nodeList = configValue.selectNodes("parts/part");

            if((DELoader2.getLogger().isOn(2) )){
               System.out.println("SoapWithAttachments.sendSoapRequest() nodeList.size(): " +
                  String.valueOf(nodeList.size()));
            }

            if(nodeList.size() > 0) {
               elementPart = null;
               for(i=0; i<nodeList.size(); i++) {
                  elementPart = (Element)nodeList.get(i);
                  if(elementPart != null) {
                     // Parts that lack contentType, contentID or contentLocation come back null
                     // from handlePart and are left out of the message without failing the
                     // request.
                     if((mps = handlePart(elementPart)) != null) {
                        mp.addPart(mps);
                     }
                  }
               }
            }

            responseData = request.sendRequest(mp);

            try {
               if((DELoader2.getLogger().isOn(2) )){
               System.out.println("Response: " + responseData);
            }
               // The response is first treated as XML. If it parses, its root element is copied
               // with createCopy, because dom4j will not add an element that still belongs to
               // another document.
               Document document = DocHelper.parseText(responseData);
               Element rootElem = document.getRootElement();
               // If the parsed document has no root element, nothing is attached and targetValue
               // stays 999.
               if(rootElem != null) {
                     initNodeElem.add(rootElem.createCopy());
					if((DELoader2.getLogger().isOn(2) )){
						System.out.println(initNodeElem.asXML());
					}
                     targetValue = 0;
              }
            }
            catch(DocumentException ex) {
               //Exception was caught parsing return, assume it
               //failed because it was plain text
               if(DELoader2.getLogger().isOn(8))
               {
                  System.out.println("DocumentException: " + ex.getMessage());
               }
               try {
                     // A response that is not XML is kept as CDATA in a new textResponse child and
                     // still counts as success. Only a failure while storing it yields 999.
                     initNodeElem.addElement("textResponse").addCDATA(responseData);
                     targetValue = 0;
               }
               catch(Exception fatal){
                  if(DELoader2.getLogger().isOn(8))
                  {
                     System.out.println("Exception: " + fatal.getMessage());
                  }
                  targetValue = 999;
               }
            }

            catch(Exception ex) {
               if(DELoader2.getLogger().isOn(8)){
                    System.out.println("Exception caught: " + ex.getMessage());
               }
               targetValue = 999;
            }

         }
         else {
            targetValue = 1;
         }
      }
      catch(Exception ex) {
         if((DELoader2.getLogger().isOn(8) )){
            System.out.println("Exception caught: " + ex.getMessage());

         }
         targetValue = 999;
      }

      return(targetValue);

   } //end sendSoapRequest()


   /**
    *  Process any headers associated with the request.
    *
    * @param nodeRequest Element containing configuration information.
    * @param request HTTPRequest that represents the request.
    */
   private final void processHeaders(Element nodeRequest, HTTPRequest request) {
      List nodeList = null;
      Element headerElem = null;
      int i = 0;

      // Each headers/header element supplies a name and a value that become one request header.
      // With no header elements the loop does not run.
      if((nodeList = nodeRequest.selectNodes( "headers/header") ) != null ) {
         headerElem = null;
         for(i=0; i<nodeList.size(); i++) {
            headerElem = (Element)nodeList.get(i);
            request.setRequestHeader( XMLHelpers.getNodeValue(headerElem, "name"),
                  XMLHelpers.getNodeValue(headerElem, "value"));
         }
      }
   } //end processHeaders()


   /**
    *  Handle the parsing of the part
    *
    * @param part Element containing configuration information.
    * @return IMultipartSource that contains the part.
    */
   private final IMultipartSource handlePart(Element part) {

      IMultipartSource mps = null;

      if((DELoader2.getLogger().isOn(2) )){
         System.out.println("SoapWithAttachments.handlePart()");
      }

      String contentType = part.elementText("contentType");
      String contentIID = part.elementText( "contentID" );
      String contentLocation = part.elementText("contentLocation");
      // A part is accepted only when contentType, contentID and contentLocation are all present
      // and non-empty. The whole part element is then handed to MultipartSource.
      if( contentType == null || contentType.length() == 0 || contentIID == null ||
         contentIID.length() == 0 || contentLocation == null || contentLocation.length() == 0) {
         mps = null;
         if((DELoader2.getLogger().isOn(4) )) {
            System.out.println("SoapWithAttachments.handlePart():  Part did not " + 
               "contain contentType, contentID, or contentLocation");
         }
      }
      else {
         mps = new MultipartSource( part );
      }

      return(mps);

   } //end handlePart()


} //end class SoapWithAttachments
