/*
 * Reads one message from an IBM MQ queue and attaches it to the XML document passed to execute.
 * restore loads saved XML state into the fields, and execute uses them as defaults that a per-call
 * config element, found through m_strConfig, can override. execute sets the static MQEnvironment
 * fields, connects, opens the queue and gets one message. It then copies the message's parsed XML
 * root under the target node, or stores the raw text (optionally Base64) in a "text" child.
 * restore must run before execute, because execute reads m_strConfig outside its try block.
 */
package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.Base64_1;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.ibm.mq.MQC;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Holds only restored configuration; each execute call keeps its connection, queue and message in
 * locals and disconnects before returning.
 */
public class ReadMQMessage extends ComponentBase {
    private static final long serialVersionUID = 1L;
    
    // Member Variables
    static final String CLASS_NAME = "com.milavik.de.contact.tasks.ReadMQMessage";
    /**
     * Channel name used only for client connections, when a host address is present.
     */
    private String m_strChannel;
    private String m_strHostName;
    /**
     * Queue manager name passed to the MQQueueManager constructor.
     */
    private String m_strQManager;
    private String m_strQName;
    /**
     * XPath, evaluated against the execute input, of the element that receives the message.
     */
    private String m_strTarget;
    /**
     * Client port; restore sets it to 0 when the state has no "port" element.
     */
    private int	   m_iPort;
    /**
     * XPath into the execute input of an element holding per-call overrides; an empty string skips
     * the override step entirely.
     */
    private String m_strConfig;

    /**
     * Constructor for the ReadMQMessage object
     */
    public ReadMQMessage() {
        super();
        // m_strName comes from ComponentBase and identifies this task type.
        this.m_strName = "ReadMQMessage";
    } // End of ReadMQMessage constructor
    
    /**
     * Run the ReadMQMessage task
     * 
     * @param xmlData		Input meta-data
     * @return ReturnCode   Result of command execution
     */
    public final ReturnCode execute(Element xmlData) {
        // Local Variables
        ReturnCode drc 	= new ReturnCode("ReadMQMessage");
        MQQueueManager queueManager = null;
        MQQueue queue = null;
        String hostAddress = m_strHostName;
        String qMgr = m_strQManager;
        String channel = m_strChannel;
        String qName = m_strQName;
        String targetNode = m_strTarget;
        int port = m_iPort;
        // Default open mode takes input access as the queue itself defines it.
        int openOptions = MQC.MQOO_INPUT_AS_Q_DEF;
        // By default the get waits and returns only complete messages; waitInt below sets how long
        // it waits, in milliseconds.
        int getOptions = MQC.MQGMO_COMPLETE_MSG | MQC.MQGMO_WAIT;
        int waitInt = CMQC.MQWI_UNLIMITED;
        // Base64 encoding applies only to non-XML message bodies and is off unless the config
        // element turns it on.
        boolean encode = false;
        
        // Load configuration information
        if (m_strConfig.length() > 0) {
            // Locate our configuration information
            Element config = null;
            
            // A missing config element is not an error; every setting then keeps the restored
            // field value.
            config = (Element) xmlData.selectSingleNode(m_strConfig);
            if (config != null) {
                List options = null;
                
                // Override element names differ from the restore names: hostAddress, queueManager
                // and queueName here against hostName, qManager and qName in the saved state.
                hostAddress = XMLHelpers.getNodeValue(config, "hostAddress", m_strHostName);
                qMgr = XMLHelpers.getNodeValue(config, "queueManager", m_strQManager);
                channel = XMLHelpers.getNodeValue(config, "channel", m_strChannel);
                qName = XMLHelpers.getNodeValue(config, "queueName", m_strQName);
                targetNode = XMLHelpers.getNodeValue(config, "targetNode", m_strTarget);
                // Port and wait fall back to the values already held, so an absent element leaves
                // the restored port and the unlimited wait in place.
                port = XMLHelpers.getNodeIntegerValue(config, "port", port);
                waitInt = XMLHelpers.getNodeIntegerValue(config, "wait", waitInt);
                encode = XMLHelpers.getNodeBooleanValue(config, "encode", false);
                
                // Gather any open options we may have
                if ((options = config.selectNodes("openOptions/option")) != null) {
                    // Listed options replace the default rather than add to it: a single
                    // "MQOO_BROWSE" option yields MQOO_BROWSE alone, dropping MQOO_INPUT_AS_Q_DEF.
                    openOptions = processOpenOptions(options, openOptions);
                }
                
                // Gather any get options we may have
                if ((options = config.selectNodes("getOptions/option")) != null) {
                    // The same replacement applies here; listing only "MQGMO_NO_WAIT" also drops
                    // MQGMO_COMPLETE_MSG.
                    getOptions = processGetOptions(options, getOptions);
                }
            }
        }
        
        // Report out the configuration
        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "hostAddress: " + hostAddress);
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "QueueManager: " + qMgr);
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "QueueName: " + qName);
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Channel: " + channel);
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "TargetNode: " + targetNode);
        }

        // Read the message from the MQ Queue
        try {
            String msgText = null;
            Element target = null;
            Document msgDoc = null;

            // Create the resulting node
            target = (Element) xmlData.selectSingleNode(targetNode);
            if (target == null)
                target = XMLHelpers.createTargetPath(xmlData, targetNode, false, true);
            
            // Are we using bindings or a client connection?
            if ((hostAddress == null) || (hostAddress.length() <= 0)) {
                if (DELoader2.getLogger().isOn(2))
                    DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Using bindings");
                
                // Use the bindings transport; clear a client host and channel left by an earlier run
                MQEnvironment.hostname = null;
                MQEnvironment.channel  = null;
                // MQEnvironment fields are static and shared across the JVM, so they must be set
                // immediately before the MQQueueManager constructor reads them.
                MQEnvironment.properties.put(MQC.TRANSPORT_PROPERTY, MQC.TRANSPORT_MQSERIES);
            }
            else {
                if (DELoader2.getLogger().isOn(2))
                    DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Using client connection");

                MQEnvironment.channel  = channel;
                MQEnvironment.hostname = hostAddress;
                // The host, channel and port values stay in MQEnvironment after this call until
                // another run overwrites or clears them.
                MQEnvironment.port     = port;
                
                // Use the client transport
                MQEnvironment.properties.put(MQC.TRANSPORT_PROPERTY, MQC.TRANSPORT_MQSERIES_CLIENT);                
            }
            
            MQEnvironment.disableTracing();
            // Setting MQException.log to null stops the MQ classes writing their own exception
            // reports; failures surface only through the catch blocks below.
            MQException.log = null;
            
            // Connecting here can throw MQException, and queueManager then stays null, so the
            // disconnect step is skipped.
            queueManager = new MQQueueManager(qMgr);
            if (DELoader2.getLogger().isOn(2))
                DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Have connection to: " + qMgr);

            // Are we to pull our message off the queue?
            if ((queue = queueManager.accessQueue(qName, openOptions, null, null, null)) != null) {
                MQMessage message = null;
                MQGetMessageOptions gmo = null;
                
                // Create the GetMessageOptions object
                gmo = new MQGetMessageOptions();
                // Create the message object
                message = new MQMessage();
                // Set the get message options
                gmo.options = getOptions;
                // MQWI_UNLIMITED blocks until a message arrives; the interval matters only while
                // MQGMO_WAIT is set in the options.
                gmo.waitInterval = waitInt;
                // Now, get the message
                queue.get(message, gmo);
                // The whole body is read as one string. If get throws, this step and the close are
                // skipped.
                msgText = message.readString(message.getMessageLength());
                // Release the queue
                queue.close();
            }

            // Process messages if we have them
            try {
                Element msgRoot = null;
                
                // Build our document
                msgDoc = DocHelper.parseText(msgText);
                // Now get the root element
                if ((msgRoot = msgDoc.getRootElement()) != null) {
                    // Attach the message body
                    target.add(msgRoot.createCopy());
                    drc.setCode(0);
                    drc.setDescription("Message read successfully");
                }
            }
            catch (DocumentException docE) {
                // Non-XML text is kept verbatim: a body of plain words becomes a "text" element
                // holding those words, or their Base64 form when encode is true.
                Element msgContent = null;
                
                // Place the message inside the target
                msgContent = target.addElement("text");
                if (encode) {
                    // Should we encode our text block?
                    if (DELoader2.getLogger().isOn(2))
                        DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Encoding the message");
                    
                    msgContent.setText(Base64_1.encodeString(msgText));
                }
                else
                    msgContent.setText(msgText);
                
                drc.setCode(0);
                drc.setDescription("Message read successfully");
            }
        }
        catch (MQException mqE) {
            // Is this the "no data" condition?
            if ((mqE.completionCode == CMQC.MQCC_FAILED) && (mqE.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE)) {
                drc.setCode(0);
                drc.setDescription("No Messages to retrieve");
            }
            else {                
                // For a failed call the description reads like "An MQ error occurred : Completion
                // code 2 Reason Code: " followed by the MQ reason number.
                StringBuffer errMsg = new StringBuffer(256);
                
                // Report out any and all errors
                errMsg.append("An MQ error occurred : Completion code ");
                errMsg.append(mqE.completionCode);
                errMsg.append(" Reason Code: ");
                errMsg.append(mqE.reasonCode);
                if (DELoader2.getLogger().isOn(8))
                    DELoader2.getLogger().log(8, CLASS_NAME, "execute()", errMsg.toString());
                
                drc.setCode(998);
                drc.setDescription(errMsg.toString());
            }
        }
        catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Exception caught: " + e.toString());

            drc.setCode(998);
            drc.setDescription("Unknown error: " + e.toString());
        }
        
        // Cleanup the connect to MQ Series
        if (queueManager != null) {
            // Should we try to disconnect from the Queue Manager
            try {
                if (DELoader2.getLogger().isOn(2))
                    DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "QueueMgr disconnect");
                
                queueManager.disconnect();
            }
            catch (Exception e) {}
        }
        
        return drc;
    } // end of execute method
    
    /**
     * Restore the object state
     * 
     * @param strState the new object state
     */
    public final void restore(String strState) {
        Element parent 	   = null;		// Parent of all configuration data
        // An empty state string throws StringIndexOutOfBoundsException here, before the try block,
        // and it is not wrapped.
        int length 	   = strState.length();
        char lastChar   = strState.charAt(length - 1);
        
        // A parse failure is logged and rethrown as an IllegalArgumentException, and every field
        // keeps its previous value.
        try {
            // A single trailing NUL character is dropped before parsing, so "<config>...</config>"
            // followed by a NUL parses the same as without it.
            if (lastChar == ((char) 0)) {
                m_domDoc = DocHelper.parseText(strState.substring(0, length - 1));
            } 
            else {
                m_domDoc = DocHelper.parseText(strState);
            }
            
            // Get the root element
            parent = (Element) m_domDoc.selectSingleNode("config");
            
            // Now, let's extract the other needed data
            m_strChannel    = XMLHelpers.getNodeValue(parent,  "channel");
            m_strHostName   = XMLHelpers.getNodeValue(parent,  "hostName");
            m_strQManager   = XMLHelpers.getNodeValue(parent,  "qManager");
            m_strQName      = XMLHelpers.getNodeValue(parent,  "qName");
            m_strTarget     = XMLHelpers.getNodeValue(parent,  "targetNode");
            m_strConfig     = XMLHelpers.getNodeValue(parent,  "configNode");
            // Port defaults to 0 when absent; the string fields take whatever XMLHelpers returns
            // for missing elements.
            m_iPort         = XMLHelpers.getNodeIntegerValue(parent,  "port", 0);
            
        } 
        catch (DocumentException e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "restore()", "Unable to parse state: " + e.toString());
            throw new IllegalArgumentException("Unable to parse state: " + e.getMessage(), e);
        }
    } // end of restore method
    
    /**
     * Process any open options as set by the client
     * 
     * @param options List of client defined options
     * @param openOpts Set of default open options
     * @return Open options flag
     */
    public static int processOpenOptions(List options, int openOpts) {
        // Local Variables
        String value = null;
        Element optNode = null;
        int oFlag = openOpts;
        int count = 0;
        
        // Process each option
        count = options.size();
        // An empty list returns the caller's defaults untouched; a non-empty list starts from zero
        // and ORs in only the named flags.
        if (count > 0) {
            oFlag = 0;  // Start with the "no options" setting
            for (int nIndex=0; nIndex<count; nIndex++) {
                optNode = (Element) options.get(nIndex);
                value = optNode.getText();
                // Names match case-insensitively and unknown names are silently skipped, so
                // "mqoo_input_shared" and "MQOO_INQUIRE" give MQOO_INPUT_SHARED | MQOO_INQUIRE,
                // and a misspelt name adds nothing.
                if (value != null) {
                    if (value.equalsIgnoreCase("MQOO_BROWSE"))
                        oFlag |= MQC.MQOO_BROWSE;
                    else if (value.equalsIgnoreCase("MQOO_INPUT_AS_Q_DEF"))
                        oFlag |= MQC.MQOO_INPUT_AS_Q_DEF;
                    else if (value.equalsIgnoreCase("MQOO_INPUT_SHARED"))
                        oFlag |= MQC.MQOO_INPUT_SHARED;
                    else if (value.equalsIgnoreCase("MQOO_INPUT_EXCLUSIVE"))
                        oFlag |= MQC.MQOO_INPUT_EXCLUSIVE;
                    else if (value.equalsIgnoreCase("MQOO_OUTPUT"))
                        oFlag |= MQC.MQOO_OUTPUT;
                    else if (value.equalsIgnoreCase("MQOO_INQUIRE"))
                        oFlag |= MQC.MQOO_INQUIRE;
                    else if (value.equalsIgnoreCase("MQOO_SET"))
                        oFlag |= MQC.MQOO_SET;
                    else if (value.equalsIgnoreCase("MQOO_SAVE_ALL_CONTEXT"))
                        oFlag |= MQC.MQOO_SAVE_ALL_CONTEXT;
                    else if (value.equalsIgnoreCase("MQOO_SET_IDENTITY_CONTEXT"))
                        oFlag |= MQC.MQOO_SET_IDENTITY_CONTEXT;
                    else if (value.equalsIgnoreCase("MQOO_SET_ALL_CONTEXT"))
                        oFlag |= MQC.MQOO_SET_ALL_CONTEXT;
                    else if (value.equalsIgnoreCase("MQOO_ALTERNATE_USER_AUTHORITY"))
                        oFlag |= MQC.MQOO_ALTERNATE_USER_AUTHORITY;
                    else if (value.equalsIgnoreCase("MQOO_FAIL_IF_QUIESCING"))
                        oFlag |= MQC.MQOO_FAIL_IF_QUIESCING;
                    else if (value.equalsIgnoreCase("MQOO_BIND_ON_OPEN"))
                        oFlag |= MQC.MQOO_BIND_ON_OPEN;
                    else if (value.equalsIgnoreCase("MQOO_BIND_NOT_FIXED"))
                        oFlag |= MQC.MQOO_BIND_NOT_FIXED;
                    else if (value.equalsIgnoreCase("MQOO_PASS_ALL_CONTEXT"))
                        oFlag |= MQC.MQOO_PASS_ALL_CONTEXT;
                    else if (value.equalsIgnoreCase("MQOO_PASS_IDENTITY_CONTEXT"))
                        oFlag |= MQC.MQOO_PASS_IDENTITY_CONTEXT;
                }
            }
        }
        
        // When every listed name is unknown the result is 0, not the defaults, because the reset
        // to zero already happened.
        return oFlag;
    } // end of processOpenOptions method
    
    /**
     * Process any get options as set by the client
     * 
     * @param options List of client defined options
     * @param getOpts Set of default get options
     * @return Get options flag
     */
    private final int processGetOptions(List options, int getOpts) {
        // Local Variables
        String value = null;
        Element optNode = null;
        int oFlag = getOpts;
        int count = 0;
        
        // Process each option
        count = options.size();
        // As with open options, a non-empty list discards the defaults, so the COMPLETE_MSG and
        // WAIT flags survive only if they are listed again.
        if (count > 0) {
            oFlag = 0;  // Start with the "no options" setting
            for (int nIndex=0; nIndex<count; nIndex++) {
                optNode = (Element) options.get(nIndex);
                value = optNode.getText();
                if (value != null) {
                    // MQGMO_NONE is zero, so listing only it yields 0: no wait flag, and the get
                    // in execute returns at once when the queue is empty.
                    if (value.equalsIgnoreCase("MQGMO_NONE"))
                        oFlag |= MQC.MQGMO_NONE;
                    else if (value.equalsIgnoreCase("MQGMO_WAIT"))
                        oFlag |= MQC.MQGMO_WAIT;
                    else if (value.equalsIgnoreCase("MQGMO_NO_WAIT"))
                        oFlag |= MQC.MQGMO_NO_WAIT;
                    else if (value.equalsIgnoreCase("MQGMO_SYNCPOINT"))
                        oFlag |= MQC.MQGMO_SYNCPOINT;
                    else if (value.equalsIgnoreCase("MQGMO_NO_SYNCPOINT"))
                        oFlag |= MQC.MQGMO_NO_SYNCPOINT;
                    else if (value.equalsIgnoreCase("MQGMO_BROWSE_FIRST"))
                        oFlag |= MQC.MQGMO_BROWSE_FIRST;
                    else if (value.equalsIgnoreCase("MQGMO_BROWSE_NEXT"))
                        oFlag |= MQC.MQGMO_BROWSE_NEXT;
                    else if (value.equalsIgnoreCase("MQGMO_BROWSE_MSG_UNDER_CURSOR"))
                        oFlag |= MQC.MQGMO_BROWSE_MSG_UNDER_CURSOR;
                    else if (value.equalsIgnoreCase("MQGMO_MSG_UNDER_CURSOR"))
                        oFlag |= MQC.MQGMO_MSG_UNDER_CURSOR;
                    else if (value.equalsIgnoreCase("MQGMO_LOCK"))
                        oFlag |= MQC.MQGMO_LOCK;
                    else if (value.equalsIgnoreCase("MQGMO_UNLOCK"))
                        oFlag |= MQC.MQGMO_UNLOCK;
                    else if (value.equalsIgnoreCase("MQGMO_ACCEPT_TRUNCATED_MSG"))
                        oFlag |= MQC.MQGMO_ACCEPT_TRUNCATED_MSG;
                    else if (value.equalsIgnoreCase("MQGMO_FAIL_IF_QUIESCING"))
                        oFlag |= MQC.MQGMO_FAIL_IF_QUIESCING;
                    else if (value.equalsIgnoreCase("MQGMO_CONVERT"))
                        oFlag |= MQC.MQGMO_CONVERT;
                    else if (value.equalsIgnoreCase("MQGMO_SYNCPOINT_IF_PERSISTENT"))
                        oFlag |= MQC.MQGMO_SYNCPOINT_IF_PERSISTENT;
                    else if (value.equalsIgnoreCase("MQGMO_MARK_SKIP_BACKOUT"))
                        oFlag |= MQC.MQGMO_MARK_SKIP_BACKOUT;
                    else if (value.equalsIgnoreCase("MQGMO_LOGICAL_ORDER"))
                        oFlag |= MQC.MQGMO_LOGICAL_ORDER;
                    else if (value.equalsIgnoreCase("MQGMO_COMPLETE_MSG"))
                        oFlag |= MQC.MQGMO_COMPLETE_MSG;
                    else if (value.equalsIgnoreCase("MQGMO_ALL_MSGS_AVAILABLE"))
                        oFlag |= MQC.MQGMO_ALL_MSGS_AVAILABLE;
                    else if (value.equalsIgnoreCase("MQGMO_ALL_SEGMENTS_AVAILABLE"))
                        oFlag |= MQC.MQGMO_ALL_SEGMENTS_AVAILABLE;
                }
            }
        }
        
        // The mask is assigned whole to gmo.options in execute, with the wait interval still taken
        // separately from the "wait" setting.
        return oFlag;
    } // end of processGetOptions method
    
} // end of the ReadMQMessage class
