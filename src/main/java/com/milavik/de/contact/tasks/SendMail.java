/*
 * Sends e-mail over SMTP with JavaMail as a job task. restore parses an XML config into server,
 * address, subject and body fields and a source XPath, and execute uses that XPath to find mail
 * nodes under the target element. Each mail node goes to send(Element), which builds a multipart
 * message from its parts through the recursive handlePart and falls back to the configured server,
 * port, to, from and subject where the node leaves them empty. When no mail node matches, the
 * string version of send builds a plain-text message from the configured fields alone. Codes are 0
 * for success, 1 from send(Element) when the message has no parts, and 999 after a caught failure.
 */
package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.GenericDataSource;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * SendMail ItemNode Job Task class
 * <p>
 * The SendMail class specializes the ComponentBase class for use performing
 * high-level mail processing for all ItemNode derived classes within a Data
 * Entry (DE) application.
 * </p>
 * 
 * 
 * @see com.milavik.de.contact.tasks.ComponentBase
 */
public class SendMail extends ComponentBase
{
    /** For serialization */
    private static final long serialVersionUID = 1L;

    /** Fully qualified class name */
    static final String CLASS_NAME = "com.milavik.de.contact.tasks.SendMail";
    /**
     * XPath, evaluated against the target element in execute, that selects the mail nodes; restore
     * replaces it and falls back to this default when the configured value is empty.
     */
    private String m_strSource = ".//mail";
    /**
     * Configured defaults filled by restore. send(Element) uses server, port, to, from and subject
     * only where the mail node leaves them empty, while Cc, Bcc and body are used only by the
     * plain-text send that runs when no mail node is found.
     */
    private String m_strServerName = "", m_strPort = "", m_strCc = "", m_strBcc = "", m_strTo = "", m_strFrom = ""
            , m_strSubject = "", m_strBody = "";

    /**
     * Default constructor
     */
    public SendMail()
    {
        // Level 2 traces method calls here and throughout; level 8 is used for caught exceptions.
        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "SendMail()", "SendMail()");

        // Set class object name before config node exists
        m_strName = "SendMail";

    }

    /**
     * Attempts to send a Mail message based on the defined configuration.
     * 
     * @param nodeTarget
     *            The target document node to process
     * @return A return code object denoting the status of execution
     */
    public ReturnCode execute(Element nodeTarget)
    {
        // Pre-define return code object
        ReturnCode rc = new ReturnCode("SendMail");
        int nReturn = 0;
        List nodeList = null;

        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "execute()");
        // Selecting relative to the target lets the default .//mail find mail nodes at any depth
        // beneath it.
        nodeList = nodeTarget.selectNodes(m_strSource);
        if(nodeList.size() > 0)
        {
            if(DELoader2.getLogger().isOn(2))
                DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "nodeList.size(): " + String.valueOf(nodeList.size()));
            // Each node is sent on its own and rc is overwritten on every pass, so the returned
            // code and description reflect only the last mail node processed.
            for(int n = 0; n < nodeList.size(); n++)
            {
                // The cast expects the source XPath to select elements, and it sits outside the
                // try, so any exception it throws leaves execute uncaught.
                Element mailNode = (Element)nodeList.get(n);
                try
                {
                    if(mailNode != null)
                    {
                        // A nonzero code is passed through unchanged: 1 means the message had no
                        // parts, 999 that building or sending it failed.
                        nReturn = send(mailNode);
                        if(nReturn == 0)
                        {
                            rc.setCode(0);
                            rc.setDescription("SendMail was successful");
                        }
                        else
                        {
                            rc.setCode(nReturn);
                            rc.setDescription("SendMail failed to send mail message: " + String.valueOf(nReturn));
                        }
                    }
                }
                catch(Exception ex)
                {
                    if(DELoader2.getLogger().isOn(8))
                    {
                        DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
                                                "Exception caught sending mail: " + ex.toString());

                        DELoader2.getLogger().log(8, CLASS_NAME, "execute()", ex);
                    }

                    // 999 marks a caught exception, the same code send itself returns on failure.
                    rc.setCode(999);
                    rc.setDescription("Exception caught sending mail: " + ex.toString());
                }
            }
        }
        else
        {
            try
            {
                // No mail node matched, so the message is built only from the configured fields;
                // if no configuration was restored they are all still empty strings.
                nReturn = send(m_strServerName, m_strPort, m_strTo, m_strFrom
                        , m_strCc, m_strBcc, m_strSubject, m_strBody);
                if(nReturn == 0)
                {
                    rc.setCode(0);
                    rc.setDescription("SendMail was successful");
                }
                else
                {
                    rc.setCode(nReturn);
                    rc.setDescription("SendMail failed to send mail message");
                }
            }
            catch(Exception ex)
            {
                if(DELoader2.getLogger().isOn(8))
                {
                    DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
                                            "Exception caught sending mail: " + ex.toString());

                    DELoader2.getLogger().log(8, CLASS_NAME, "execute()", ex);
                }

                rc.setCode(999);
                rc.setDescription("Exception caught sending mail: " + ex.toString());
            }
        }
        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "SendMail complete");

        return(rc);
    }
    
    /**
     * Builds and sends one multipart message from a mail node: serverName and serverPort are read
     * from the mail node itself, while addresses, subject, contentType and parts come from its
     * message child.
     */
    private final int send(Element nodeMail) {
        // Starts at 999 so that a caught Error, whose handler does not assign it, is still
        // reported as a failure.
        int nReturn = 999;
        boolean fError = false;
        
        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "send()", "send()");
        try
        {
            MimeMessage message = null;
            Element nodeMessage = (Element)nodeMail.selectSingleNode("message");
            String strServerName = XMLHelpers.getNodeValue(nodeMail, "serverName");
            String strServerPort = XMLHelpers.getNodeValue(nodeMail, "serverPort");
            String strTo = XMLHelpers.getNodeValue(nodeMessage, "to");
            String strFrom = XMLHelpers.getNodeValue(nodeMessage, "from");
            // Cc and Bcc have no fallback to the configured values, unlike to, from and subject
            // below.
            String strCc = XMLHelpers.getNodeValue(nodeMessage, "Cc");
            String strBcc = XMLHelpers.getNodeValue(nodeMessage, "Bcc");
            String strSubject = XMLHelpers.getNodeValue(nodeMessage, "subject");

            // Get contentType
            String strContentType = XMLHelpers.getNodeValue(nodeMessage,"contentType");

            // A per-message set backed by the system properties, so the host and port put here
            // apply to this message only.
            Properties props = new Properties(System.getProperties());

            // Fall back to the configured values where the mail node has none
            if(strServerName.length() == 0)
                strServerName = m_strServerName;
            if(strServerPort.length() == 0)
                strServerPort = m_strPort;

            if(strTo.length() == 0)
                strTo = m_strTo;
            if(strFrom.length() == 0)
                strFrom = m_strFrom;

            if(strSubject.length() == 0)
                strSubject = m_strSubject;

            // Main properties
            props.put("mail.smtp.host", strServerName);
            // An empty port leaves mail.smtp.port unset in this set, so a value from the backing
            // system properties or the JavaMail default applies.
            if(strServerPort.length() > 0)
                props.put("mail.smtp.port", strServerPort);

            // Get session using bare bones
            Session session = Session.getInstance(props, null);
            // create a message
            message = new MimeMessage(session);

            if(DELoader2.getLogger().isOn(2))
            {
                DELoader2.getLogger().log(2, CLASS_NAME, "send()", "To: " + strTo);
                DELoader2.getLogger().log(2, CLASS_NAME, "send()", "From: " + strFrom);
            }

            // set the from and to address
            message.setFrom(new InternetAddress(strFrom));
            // parse with strict set to false accepts a comma-separated list, so to, Cc and Bcc may
            // each name several recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(strTo, false));
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(strCc, false));
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(strBcc, false));

            // Setting the Subject and Content Type
            message.setSubject(strSubject);
            // The sent date is the local clock time when the message is built, not when the
            // transport delivers it.
            message.setSentDate(new Date());
            
            // Without a contentType the top-level parts are grouped as alternatives.
            if((strContentType == null) || (strContentType.length() == 0))
                strContentType = "alternative"; // Default contentType
            else {
                // Reduce e.g. "multipart/mixed; ..." to the subtype "mixed"
                int nIndex = strContentType.indexOf(';');
                // Example: for multipart/mixed; boundary=x the semicolon is at index 15, leaving
                // multipart/mixed, and the slash at index 9 then leaves mixed. The > 0 tests skip
                // a match at index 0, so a value starting with either character is not cut there.
                if(nIndex > 0)
                    strContentType = strContentType.substring(0, nIndex);
                nIndex = strContentType.indexOf('/');
                if(nIndex > 0)
                    strContentType = strContentType.substring(nIndex+1);
            }
            
            if(DELoader2.getLogger().isOn(2))
                DELoader2.getLogger().log(2, CLASS_NAME, "send()", "ContentType: " + strContentType);
            
            // Only the subtype is passed, so every top-level part shares this one grouping.
            Multipart mp = new MimeMultipart(strContentType);
            
            // Add the message parts
            List nodeList = nodeMessage.selectNodes("messageParts/part");
            if(DELoader2.getLogger().isOn(2))
                DELoader2.getLogger().log(2, CLASS_NAME, "send()",
                                        "SendMail.send() nodeList.size(): " + String.valueOf(nodeList.size()));
            // A message without any part node is never sent, and the method returns 1.
            if(nodeList.size() > 0)
            {
                MimeBodyPart mimeBodyPart = null;
                for(int n = 0; n < nodeList.size(); n++)
                {
                    Element nodePart = (Element)nodeList.get(n);
                    if(nodePart != null) {
                        // A part node may nest further part nodes; handlePart turns the whole
                        // subtree into one body part.
                        mimeBodyPart = handlePart(message, nodePart);
                        if(mimeBodyPart != null)
                            mp.addBodyPart(mimeBodyPart);
                    }
                }
                
                if(DELoader2.getLogger().isOn(2))
                    DELoader2.getLogger().log(2, CLASS_NAME, "send()",
                                            "SendMail.send() setContent()");

                // set the contents
                message.setContent(mp);
                // saveChanges refreshes headers such as Content-Type from the content just set
                // before the message goes to the transport.
                message.saveChanges();
                // Transport.send connects with the session's host and port and sends to all
                // recipients; a failure throws and ends in the 999 branch.
                Transport.send(message);
            } else {
                nReturn = 1;
                fError = true;
            }

            // Reached only when nothing above threw, so 0 means the message was handed to the
            // transport.
            if(fError != true)
                nReturn = 0;
        }
        catch(Error ex)
        {
            // An Error is logged but not rethrown; since nReturn was still 999 when it was thrown,
            // the method returns 999.
            if(DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "send()",
                                        "Error caught sending mail: " + ex.toString());
        }
        catch(Exception ex)
        {
            if(DELoader2.getLogger().isOn(8))
            {
                DELoader2.getLogger().log(8, CLASS_NAME, "send()",
                                        "Exception caught sending mail: " + ex.toString());

                DELoader2.getLogger().log(8, CLASS_NAME, "send()", ex);
            }
            nReturn = 999;
        }

        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "send()", "SendMail.send() - DONE");

        return(nReturn);
    }

    /**
     * Sends a plain-text message built from the given strings alone, with no parts; execute uses
     * it when no mail node is found.
     */
    private final int send(String strServerName, String strServerPort, String strTo
                            ,String strFrom, String strCc, String strBcc
                            ,String strSubject, String strBody) {
        // Every path that returns overwrites this: 0 after Transport.send returns and 999 from the
        // catch.
        int nReturn = 1;
        
        try {
            Properties props = new Properties(System.getProperties());
            
            // Main properties
            props.put("mail.smtp.host", strServerName);
            if(strServerPort.length() > 0)
                props.put("mail.smtp.port", strServerPort);
            
            // Get session using bare bones
            Session session = Session.getInstance(props, null);
            // create a message
            MimeMessage message = new MimeMessage(session);
            
            // set the from and to address
            message.setFrom(new InternetAddress(strFrom));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(strTo, false));
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(strCc, false));
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(strBcc, false));
            
            // Setting the Subject
            message.setSubject(strSubject);
            // set the contents
            message.setContent(strBody, "text/plain");
            // setText sets strBody again as text/plain, replacing the content set on the line
            // above, so this is the body the message carries.
            message.setText(strBody);
            // Names the sending program in the X-Mailer header.
            message.setHeader("X-Mailer", "DSTDE-Email");
            message.setSentDate(new Date());
            
            Transport.send(message);
            
            nReturn = 0;
        } catch(Exception ex) {
            if(DELoader2.getLogger().isOn(8))
            {
                DELoader2.getLogger().log(8, CLASS_NAME, "send()",
                                        "Exception caught sending mail: " + ex.toString());

                DELoader2.getLogger().log(8, CLASS_NAME, "send()", ex);
            }
            nReturn = 999;
        }
        
        return(nReturn);
    }
    
    /**
     * Builds one body part from a part node, recursing into child part nodes. Body takes
     * precedence over image, and image over attachment. A node with none of them gives an empty
     * part. A node with a body but no contentType child is sent as text.
     */
    private final MimeBodyPart handlePart(Message message, Element nodePart)
        throws MessagingException, IOException {
        MimeBodyPart mimeBodyPart = null;
        // elementText gives null when there is no contentType child, which is why the null test
        // comes before startsWith below.
        String strContentType = nodePart.elementText("contentType");
        
        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "handlePart()", "handlePart()");
        
        // Check for parts first
        List nodeList = nodePart.selectNodes("part");
        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "handlePart()",
                                    "nodeList.size(): " + String.valueOf(nodeList.size()));
        // Child part nodes are built first, recursively, into an alternative multipart whatever
        // this node's own contentType says; a body, image or attachment on the same node later
        // replaces that content.
        if(nodeList.size() > 0)
        {
            mimeBodyPart = new MimeBodyPart();
            Multipart mp = new MimeMultipart("alternative");
            for(int n = 0; n < nodeList.size(); n++) {
                Element nodeSubPart = (Element)nodeList.get(n);
                if(nodeSubPart != null) {
                    // Recursion has no depth limit and ends only where part nodes stop nesting.
                    mp.addBodyPart(handlePart(message, nodeSubPart));
                }
            }
            mimeBodyPart.setContent(mp);
        } else
            mimeBodyPart = new MimeBodyPart();

        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "handlePart()",
                                    "ContentType: " + strContentType);

        // Handle Parts
        Element bodyPart = null;
        if((bodyPart = (Element)nodePart.selectSingleNode("body")) != null)
        {
            if(DELoader2.getLogger().isOn(2))
                DELoader2.getLogger().log(2, CLASS_NAME, "handlePart()",
                                        "Found part body");
            // Only a contentType starting with text/html sends the body through a
            // GenericDataSource built from the whole part node; any other value, or none, sets the
            // body element's text as the part's plain text.
            if(strContentType != null && strContentType.startsWith("text/html") == true)
                mimeBodyPart.setDataHandler(new DataHandler(new GenericDataSource(nodePart)));
            else
                mimeBodyPart.setText(bodyPart.getText());
        }
        else
        {
            Element imagePart = null;
            if((imagePart = (Element)nodePart.selectSingleNode("image")) != null)
            {
                if(DELoader2.getLogger().isOn(2))
                    DELoader2.getLogger().log(2, CLASS_NAME, "handlePart()",
                                            "Found part image");
                // Image and attachment content both come from a GenericDataSource over the part
                // node, so how their bytes and type are read is decided there, not here.
                mimeBodyPart.setDataHandler(new DataHandler(new GenericDataSource(nodePart)));
            }
            else
            {
                Element attachPart = null;
                if((attachPart = (Element)nodePart.selectSingleNode("attachment")) != null)
                {
                    if(DELoader2.getLogger().isOn(2))
                        DELoader2.getLogger().log(2, CLASS_NAME, "handlePart()",
                                                "Found part attachment");
                    mimeBodyPart.setDataHandler(new DataHandler(new GenericDataSource(nodePart)));
                }
            }
        }

        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "handlePart()", "handlePart() - DONE");
        

        // Never null on the paths shown; a node with neither sub-parts nor content yields an empty
        // part, which send still adds to the message.
        return(mimeBodyPart);
    }

    /**
     * Restores the component configuration.
     * 
     * @param strConfig
     *            The raw XML text for the component configuration
     */
    public void restore(String strConfig)
    {
        try
        {
            // Each call reparses and overwrites the configuration; a parse failure leaves the
            // earlier fields untouched.
            m_domDoc = DocHelper.parseText(strConfig);
            // Finish any remaining setup requirements here
            m_nodeConfig = (Element)m_domDoc.selectSingleNode("config");
            // Without a config root element every field keeps its current value.
            if(m_nodeConfig != null)
            {
                m_strSource = XMLHelpers.getNodeValue(m_nodeConfig,"sourceNode");
                m_strServerName = XMLHelpers.getNodeValue(m_nodeConfig,"serverName");
                m_strPort = XMLHelpers.getNodeValue(m_nodeConfig,"serverPort");
                m_strTo = XMLHelpers.getNodeValue(m_nodeConfig,"to");
                m_strFrom = XMLHelpers.getNodeValue(m_nodeConfig,"from");
                m_strCc = XMLHelpers.getNodeValue(m_nodeConfig,"Cc");
                m_strBcc = XMLHelpers.getNodeValue(m_nodeConfig,"Bcc");
                m_strSubject = XMLHelpers.getNodeValue(m_nodeConfig,"subject");
                m_strBody = XMLHelpers.getNodeValue(m_nodeConfig,"body");
                // An empty sourceNode falls back to the default XPath, so execute always has an
                // expression to select mail nodes with.
                if(m_strSource.length() == 0) 
                    m_strSource = ".//mail";
            }
        }
        catch(DocumentException ex2)
        {
            // Parse errors are ignored
        }
    }
}
