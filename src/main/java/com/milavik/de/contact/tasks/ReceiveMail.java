/*
 * Reads messages from a POP3 inbox, writes each one into the request XML as a tree of message,
 * header and part elements, and removes processed messages from the server. execute picks the
 * request's mail nodes, or the element passed in when none match, and fills in server and
 * credentials from the values set by restore. It then calls receive, which walks the inbox and
 * hands each message to XMLFromMessage. That method, handleMultipart and handlePart recurse
 * through the MIME structure. readAttachment and putInCache turn binary content into either Base64
 * CDATA or a key into the store held in m_eus, and restore must run first for the fallback
 * credentials and source XPath to be set.
 */
package com.milavik.de.contact.tasks;

import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.Base64_1;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ReceiveMail extends ComponentBase {
	private static final long serialVersionUID = 1L;
	/**
	 * Fallback server, user and password, set by restore. A mail node uses them for any field it
	 * leaves empty, and they are the only credentials used when no mail node matches.
	 */
	private String m_strServerName = "";
	private String m_strUserID = "";
	private String m_strPassword = "";
	/**
	 * XPath evaluated against the input document to select the mail request nodes; restore resets
	 * it to this default when the configured value is empty.
	 */
	private String m_strSource = ".//mail";
	
	public com.milavik.de.ReturnCode execute(Element inDoc) {
		ReturnCode oReturnCode = new ReturnCode("ReceiveMail");	
		String server = "";
		String userID = "";
		String password = "";
		String storeInCache = "";
		List oMailNodes = inDoc.selectNodes(m_strSource);
		Element oMailNode = null;
		// Declared outside the loop and passed back in as the default, so a mail node without
		// readNumber reuses the previous node's value; only the first node falls back to 999.
		int readNumber = 999;
		int rc = 1;
		boolean putInCache = false;
        
		if (oMailNodes.size() > 0) {
			for (int i = 0; i < oMailNodes.size(); i++) {
			    oMailNode = (Element)oMailNodes.get(i);
                
			    if (oMailNode != null) {
    				try {
    					server = XMLHelpers.getNodeValue(oMailNode, "serverName");
    					userID = XMLHelpers.getNodeValue(oMailNode, "userID");
    					password = XMLHelpers.getNodeValue(oMailNode, "password");
    					readNumber = XMLHelpers.getNodeIntegerValue(oMailNode, "readNumber", readNumber);
    					// Only the value Y, trimmed and in any case, turns caching on; any other
    					// value or a missing attribute leaves it off for this node.
    					storeInCache = oMailNode.attributeValue("storeincache");
    					putInCache = false;
    					if (storeInCache != null) {
    						if (storeInCache.trim().equalsIgnoreCase("Y"))
    							putInCache = true;
    					}
    					
    					// Each empty or missing field falls back to the configured value, so a
    					// node may carry only userID and password and take the server from
    					// configuration.
    					if (server == null || server.length() == 0)
    						server = m_strServerName;
    					if (userID == null || userID.length() == 0)
    						userID = m_strUserID;
    					if (password == null || password.length() == 0)
    						password = m_strPassword;
    					
    					if (server.length() > 0 && userID.length() > 0 && password.length() > 0) {
    						// receive the mail
    						rc = receive(oMailNode, server, userID, password, readNumber, putInCache);
    						// The code is overwritten for every node, so after several mail nodes
    						// the return code reflects only the last one.
    						oReturnCode.setCode(rc);
    						
    						if (rc == 0) {
    							oReturnCode.setDescription("Mail was read successfully");
    						} else if (rc == 1) {
    							oReturnCode.setDescription("No Mail was found");
    						} else {
    							oReturnCode.setDescription("Exception was caught reading mail");
    						}
    					} else {
    						// Code 1 is also the no-mail code, so callers can tell these two cases
    						// apart only by the description.
    						oReturnCode.setCode(1);
    						oReturnCode.setDescription("Invalid request. Required fields not filled out.");
    					}
    				} catch (Exception e) {
    					oReturnCode.setCode(999);
    					oReturnCode.setDescription("Exception caught reading mail: " + e.toString());
    				}
			    }
			}
		} else {
		    // Without any matching mail node, the configured account is read with the 999 limit
		    // and caching off, and messages are appended directly under the element passed in.
		    try {
	            if (m_strServerName.length() > 0 && m_strUserID.length() > 0 && m_strPassword.length() > 0) {
	                // receive the mail
	                rc = receive(inDoc, m_strServerName, m_strUserID, m_strPassword, 999, putInCache);
	                oReturnCode.setCode(rc);
	                if (rc == 0) {
	                    oReturnCode.setDescription("Mail was read successfully");
	                } else if (rc == 1) {
	                    oReturnCode.setDescription("No Mail was found");
	                } else {
	                    oReturnCode.setDescription("Exception was caught reading mail");
	                }
	            } else {
	                oReturnCode.setCode(1);
	                oReturnCode.setDescription("Invalid request. Required fields not filled out.");
	            }
		    } catch (Exception e) {
		        oReturnCode.setCode(999);
		        oReturnCode.setDescription("Exception caught reading mail: " + e.toString());
		    }
		}
        
		return oReturnCode;
	}
	
	/**
	 * Returns 0 when every processed message converted, 1 when the inbox is empty, and 999 on a
	 * connection or folder error or when a message fails to convert.
	 */
	private final int receive(Element oNode, String POPServerName, String strUserID, String strPassword, int nNumMsgToRead, boolean putInCache) {
		Store store = null;
		Folder inbox = null;
		int rc = 0;
		
		if (DELoader2.getLogger().isOn(2)) {
			System.out.println("Server:" + POPServerName);
			System.out.println("UserID: " + strUserID);
			System.out.println("Password: ********");
			System.out.println("NumToRead: " + String.valueOf(nNumMsgToRead));
			System.out.println("PutInCache: " + String.valueOf(putInCache));
		}
		
		try {	// connect to the POP3 server and read the inbox
			Properties props = System.getProperties();
			javax.mail.Session session = Session.getInstance(props, null);
			// The session is built from the JVM system properties, so mail settings for it
			// come from there.
			store = session.getStore("pop3");
			store.connect(POPServerName, strUserID, strPassword);
			inbox = store.getDefaultFolder();
			if (inbox == null) {
				throw new Exception("No default folder");
			}
			inbox = inbox.getFolder("INBOX");
			if (inbox == null) {
				throw new Exception("No POP3 INBOX");
			}
			// READ_WRITE is needed so the DELETED flags set below can be expunged when the folder
			// is closed with true in the finally block.
			inbox.open(Folder.READ_WRITE);
			Message[] message = inbox.getMessages();
			
			if (message.length > 0) {
				int nNumMessages = message.length;
				
				// Caps the count at the requested limit: with 5 messages and readNumber 3,
				// messages 0 to 2 are converted and the other two stay on the server; a limit of 0
				// or less converts nothing yet still returns 0.
				if (message.length > nNumMsgToRead)
					nNumMessages = nNumMsgToRead;
            
				// loop through all messages
				for (int i = 0; i < nNumMessages; i++) {
					rc = XMLFromMessage(message[i], oNode, putInCache);
					if (DELoader2.getLogger().isOn(2))
						System.out.println("Marking for remove");
					// The failing message is not flagged and the loop stops, so it and any later
					// ones stay on the server, while earlier ones are already flagged.
					if (rc != 0)
						break;
                    
					message[i].setFlag(Flags.Flag.DELETED, true);
				}
			} else {
				rc = 1;
			}
		} catch (Exception e) {
		    if (DELoader2.getLogger().isOn(8)) {
		        System.out.println("ReceiveMail.receive() Exception caught: " + e.toString());
		        e.printStackTrace();
		    }
			rc = 999;
		}
		finally {
			try {
				// close(true) expunges the flagged messages; it also runs after an error, so
				// messages converted before the failure are still deleted.
				if (inbox != null && inbox.isOpen())
					inbox.close(true);
				if (store != null)
					store.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rc;
	}
	
	// create the xml from the mail message
	private final int XMLFromMessage(Message oMsg, Element oParent, boolean putInCache) {
		Element oMessage = oParent.addElement("message");
		Object contentObj = null;
		Element contentParent = null;
		int rc = 0;
		
		if (oMessage != null) {
			try {
				Part p = oMsg;
				String displayName = "";
				String address = "";
				// process subject
				String subject = oMsg.getSubject();
				String[] headers = null;
				try {
					// Any failure here, such as a missing From or an address that is not an
					// InternetAddress, falls back to the raw first From header, which serves as
					// both display name and address.
					displayName = ((InternetAddress)oMsg.getFrom()[0]).getPersonal();
					address = ((InternetAddress)oMsg.getFrom()[0]).getAddress();
				} catch (Exception e) {
					headers = oMsg.getHeader("From");
					if (headers != null && headers.length > 0) {
						displayName = headers[0];	
						address = displayName;
					}
					headers = null;
				}
				Element oTemp = oMessage.addElement("from");
				// The personal attribute is left out when the address has no display name.
				if (displayName != null)
					oTemp.addAttribute("personal", displayName);
				oTemp.setText(address);
				oTemp = oMessage.addElement("subject");
				oTemp.setText(subject);
				if (p instanceof Multipart) {
					if (DELoader2.getLogger().isOn(2))
						System.out.println("message is Multipart");
				}
				
				// process content
				contentObj = p.getContent();
				oTemp = oMessage.addElement("contentType");
				oTemp.setText(p.getContentType());
				getHeaders(p, oMessage);
				contentParent = oMessage.addElement("messageParts");
				// A multipart body yields one part element per body part; any other body is
				// treated as a single part built from the message itself.
				if (contentObj instanceof Multipart) {
					handleMultipart((Multipart)contentObj, contentParent, putInCache);
				} else {
					// for none multipart messages just include the content
					Element oEle = contentParent.addElement("part");
					handlePart(p, oEle, putInCache);
				}
			} catch (Exception e) {
				e.printStackTrace();
				rc = 999;
			}
		}
		
		return rc;
	}
	
	// process multipart message content
	private final void handleMultipart(Multipart mp, Element oNode, boolean putInCache) throws MessagingException, IOException {
		Part oPart = null;
		int count = mp.getCount();
		for (int i = 0; i < count; i++) {
			oPart = mp.getBodyPart(i);
			Element oPart2 = oNode.addElement("part");
			handlePart(oPart, oPart2, putInCache);
		}
	}
	
	// process part of a multipart message
	private final void handlePart(Part oPart, Element oNode, boolean putInCache) throws MessagingException, IOException {
		Object oContent = null;
		String strDisp = oPart.getDisposition();
		String strContenType = oPart.getContentType();;
		
		Element oTemp = null;
		
		String strFileName = oPart.getFileName();
		
		oContent = oPart.getContent();
		oTemp = oNode.addElement("contentType");
		oTemp.setText(strContenType);
		
		if (strFileName != null) {
			oTemp = oNode.addElement("fileName");
			oTemp.setText(strFileName);
		}
		
		// if the content is a nested multipart
		if (oContent instanceof Multipart) {
		    if (DELoader2.getLogger().isOn(2))
		        System.out.println("Part was multipart");
			// Nested parts become part children of this part element, after its contentType and
			// fileName.
			handleMultipart((Multipart)oContent, oNode, putInCache);
		} else {
			getHeaders(oPart, oNode);
			if (strDisp == null) { // standard for text it seems
			    if (DELoader2.getLogger().isOn(2))
			        System.out.println("Disposition is Null: " + strContenType);
				// Only text types without a disposition are decoded to a string body; everything
				// else in this branch is kept as bytes.
				if (strContenType.startsWith("text")) {
					BufferedReader br = null;
					InputStream strm = oPart.getInputStream();
					InputStreamReader isr = null;
					try {
						String strCharset = new ContentType(strContenType).getParameter("charset");
						if (strCharset != null)
							isr = new InputStreamReader(strm, MimeUtility.javaCharset(strCharset));
					} catch (Exception e) {
						// unparsable content type or unknown charset: platform default
					}
					br = new BufferedReader(isr != null ? isr : new InputStreamReader(strm));
                    
					// The lines are joined with "\n" between them. Decoding uses the part's
					// declared charset, or the platform default when none is given or it is unknown.
					String s = br.readLine();
					StringBuffer buff = new StringBuffer(1024);
					while(s != null) {
						buff.append(s);
						s = br.readLine();
						if (s != null)
							buff.append("\n");
					}
                    
					oTemp = oNode.addElement("body");
					oTemp.setText(buff.toString());
				} else {
					// convert information to string for xml
					InputStream is = oPart.getInputStream();
					// Non-text content with no disposition is buffered in memory, read to the end
					// of the decoded stream.
					byte[] bytes = is.readAllBytes();
					ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);
					baos.write(bytes, 0, bytes.length);
					
					
          // Binary content without a disposition is labelled image whatever its actual type; the
          // name attribute takes the part's file name.
          Element ele = oNode.addElement("image");
          ele.addAttribute("name", oPart.getFileName());
          // With caching on, the element holds the generated store key instead of the data;
          // otherwise the bytes are embedded as Base64 in a CDATA section.
          if (putInCache) {
	          Element ele1 = ele.addElement("keyName");
	          String strName = oPart.getFileName();
	          if (DELoader2.getLogger().isOn(2))
	              System.out.println("Image name is: " + strName);
	          String strKey = putInCache(strName, baos);
	          ele1.setText(strKey);
          } else {
            ele.addCDATA(Base64_1.encodeBytes(bytes));
          }
					
				}
			} else if (strDisp.equalsIgnoreCase(Part.ATTACHMENT)) {
			    if (DELoader2.getLogger().isOn(2))
			        System.out.println("Attachment: " + oPart.getFileName() + " : " + strContenType);
				Element elemAttachment = oNode.addElement("attachment");
				elemAttachment.addAttribute("name", oPart.getFileName());
				readAttachment(oPart.getFileName(), oPart.getInputStream(), elemAttachment, putInCache);
			} else if (strDisp.equalsIgnoreCase(Part.INLINE)) {
			    if (DELoader2.getLogger().isOn(2))
			        System.out.println("Inline: " + oPart.getFileName() + " : " + strContenType);
				Element elemAttachment = oNode.addElement("attachment");
				elemAttachment.addAttribute("name", oPart.getFileName());
				readAttachment(oPart.getFileName(), oPart.getInputStream(), elemAttachment, putInCache);
			} else {
				// Any other disposition is only logged, so its content is not written to the XML.
				if (DELoader2.getLogger().isOn(2))
					System.out.println("Other: " + strDisp);
			}
		}
	}
  
  /**
   * Reads the stream to its end into memory, then stores the bytes under a cache key or embeds
   * them as Base64 CDATA, as the image branch of handlePart does.
   */
  private final void readAttachment(String strAttName, InputStream oStrm, Element elemAttachment, boolean putInCache) throws IOException {
    Element oTemp = null;
    int totalBytesRead = 0;
    int numOfRead = 0;
    BufferedInputStream bis = null;
    ByteArrayOutputStream baos = null;
    
    int avail = oStrm.available();
    baos = new ByteArrayOutputStream(avail);
    bis = new BufferedInputStream(oStrm);
    
    // available() is only a hint and may be 0, so the buffer is at least 1024 bytes and the loop
    // reads until end of stream rather than relying on that count.
    byte[] bytes = new byte[Math.max(avail, 1024)];
    while ((numOfRead = bis.read(bytes, 0, bytes.length)) != -1) {
        baos.write(bytes, 0, numOfRead);
        totalBytesRead += numOfRead;
    }
    
    if (putInCache) {
	    String strName = strAttName;
	    String key = putInCache(strName, baos);
	    oTemp = elemAttachment.addElement("keyName");
	    oTemp.setText(key);
    } else {
      elemAttachment.addCDATA(Base64_1.encodeBytes(baos.toByteArray()));
    }
  }
	
	/**
	 * Stores the bytes in the session store under the first free key derived from strKey and
	 * returns that key, which the caller writes into the XML.
	 */
	private final String putInCache(String strKey, ByteArrayOutputStream baos) {
		String strFullKey = strKey;
		Object oTemp = null;
		if ((oTemp = StorageUtils.getStoredData(m_eus, strFullKey)) != null) {
			// Unique IDs are appended until no stored entry matches, so a name already present,
			// say report.pdf, becomes report.pdf followed by one generated ID, or by more if that
			// one is taken too.
			while (oTemp != null) {
				strFullKey += StrUtils.createUniqueID();
				oTemp = null;
				oTemp = StorageUtils.getStoredData(m_eus, strFullKey);
			}
		}
		if (DELoader2.getLogger().isOn(2))
		    System.out.println("Storing attachment in the cache: " + strFullKey);
        if (DELoader2.getLogger().isOn(2))
            System.out.println("Data Length: " + String.valueOf(baos.size()));
        
		StorageUtils.setStoredData(m_eus, strFullKey, baos);
		return strFullKey;
	}
	
	// gets the headers for the passed node
	private final void getHeaders(Part p, Element oNode) {
		Enumeration headers = null;
		Element oTemp = null;
		
		try {
			headers = p.getAllHeaders();
			if (headers != null) {
				Header oHeader = null;
				Element oParent = null;
				Element oParent2 = null;
				oParent = oNode.addElement("headers");
				while (headers.hasMoreElements()) {
					oHeader = (Header)headers.nextElement();
					oParent2 = oParent.addElement("header");
					oTemp = oParent2.addElement("name");
					oTemp.setText(oHeader.getName());
					oTemp = oParent2.addElement("value");
					oTemp.setText(oHeader.getValue());
				}
			}
		} catch (Exception e) {
			// headers are optional, errors are ignored
		}
	}	
	
	/**
	 * Parses the configuration XML and reads the source XPath and fallback credentials from its
	 * config element; on a parse error, or when there is no config element, the previous values
	 * stay in place.
	 */
	public void restore(String strRestore) {
		try {
			m_domDoc = DocHelper.parseText(strRestore);
			m_nodeConfig = (Element)m_domDoc.selectSingleNode("config");
			if (m_nodeConfig != null) {
				m_strSource = XMLHelpers.getNodeValue(m_nodeConfig, "sourceNode");
				m_strServerName = XMLHelpers.getNodeValue(m_nodeConfig, "POPServerName");
				m_strUserID = XMLHelpers.getNodeValue(m_nodeConfig, "userID");
				m_strPassword = XMLHelpers.getNodeValue(m_nodeConfig, "password");	
				if (m_strSource.length() == 0)
					m_strSource = ".//mail";
			}
		} catch (DocumentException e) {
			System.out.println("Exception caught getting message headers: " + e.toString());
			e.printStackTrace();
		}
	}	
}
