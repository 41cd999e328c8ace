/*
 * Builds an SNMP trap from stored configuration plus optional data in the processed document, and
 * sends it to a configured host and port. restore must run first: it parses the configuration XML
 * into the community, enterprise OID, host, port, default trap number, source XPath and a list of
 * configured variable elements. execute then creates the trap, stamps it with the local host
 * address from getLocalAddress, and may replace the trap number and add variables from the source
 * element of the input document. addVariables turns variable elements into SNMPVariable objects on
 * the trap. The outcome is reported through the ReturnCode: 0 when sent, 1 when the trap object is
 * missing, 998 on any exception.
 */
package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.infra.framework.util.snmp.SNMPTrap;
import com.milavik.infra.framework.util.snmp.SNMPVariable;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Generates an SNMP trap message and sends it to an SNMP gateway.<p>
 * @see com.milavik.infra.framework.util.snmp.SNMPTrap
 * @see com.milavik.infra.framework.util.snmp.SNMPVariable
 */

public class SNMPClient extends ComponentBase {
    private static final long serialVersionUID = 1L;
    
    static final String CLASS_NAME = "com.milavik.de.contact.tasks.SNMPClient";

    /**
     * Port 0 asks the operating system for any free port; the socket is only opened briefly inside
     * getLocalAddress and closed again.
     */
    private static final int SERVER_PORT = 0;
    private static final int BACKLOG     = 35;
    
    private String        m_strCommunity       = "";
    private String        m_strEnterpriseOID   = "";
    private String        m_strHostIPAddress   = "";
    private String        m_strSource          = "";
    private int           m_iHostPort          = 0;
    private int           m_iTrapNumber        = 0;
    /**
     * Variable elements taken from the configuration in restore. They are added to every trap,
     * ahead of any per-document variables. The list stays null if restore found no config element.
     */
    private List          m_listVars           = null;
    
    public SNMPClient() {
        super();
        m_strName = "SNMPClient";
    }


    public final ReturnCode execute(final Element pDoc) {
        ReturnCode            rc          = new ReturnCode(m_strName);
        Element               eTrap       = null;
        SNMPTrap              snmpTrap    = null;
        List                  listVars    = null;
        // Starts as the configured trap number and changes only when the source element is found
        // in the input document.
        int                   iTrap       = m_iTrapNumber;
        
        try {
            snmpTrap = new SNMPTrap();
            if ( snmpTrap != null ) {
                // In SNMPv1 the version field is 0, and generic trap 6 means enterprise-specific,
                // so the specific trap number set below identifies the event.
                snmpTrap.setVersion(0);
                snmpTrap.setCommunity(m_strCommunity);
                snmpTrap.setEnterprise(m_strEnterpriseOID);
                snmpTrap.setAgentAddress(getLocalAddress());
                snmpTrap.setGenericTrap(6);

                // The source lookup is skipped when no sourceNode was configured. elementText
                // yields null for a missing child, hence the null check.
                if (m_strSource != null && m_strSource.length() > 0) {
                    if ((eTrap = (Element) pDoc.selectSingleNode(m_strSource)) != null) {
                        // The configured trap number is passed as the fallback, so a source
                        // element without trapNumber keeps the configured value.
                        iTrap = XMLHelpers.getNodeIntegerValue(eTrap, "trapNumber", m_iTrapNumber);
                        listVars = eTrap.selectNodes(".//variable");
                        // The variables are selected before the trap element is removed from the
                        // document, so the list still holds them. The removal keeps this source
                        // data out of the document after execute returns.
                        eTrap.detach();
                    }
                }

                if (DELoader2.getLogger().isOn(8)) {
                    // The community string acts as a password and is not logged
                    DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
                                              "Community: ********");
                    DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
                                              "Enterprise OID: " + m_strEnterpriseOID);
                    DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
                                              "Firing SNMP Trap: " + String.valueOf(iTrap));
                    DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
                                              "Host IP Address: " + m_strHostIPAddress);
                    DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
                                              "Host Port: " + String.valueOf(m_iHostPort));
                }

                snmpTrap.setSpecificTrap(iTrap);
                snmpTrap.setTimeStamp(0L);
                snmpTrap.setHostIPAddress(m_strHostIPAddress);
                snmpTrap.setHostPort(m_iHostPort);
                // Configured variables go on first, then the per-document ones. addVariables
                // ignores a null list, so either source may be absent.
                addVariables(snmpTrap, m_listVars);
                addVariables(snmpTrap, listVars);
                snmpTrap.send();

                rc.setCode(0);
                rc.setDescription("SNMP trap was sent successful");
            } else {
                if (DELoader2.getLogger().isOn(8)) {
                    DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Could not create the SNMP trap object");
                }
                rc.setCode(1);
                rc.setDescription("Could not create the SNMP trap object");
            }
        } catch (Exception except) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Exception caught sending SNMP Trap: " + except.toString());
            }
            rc.setCode(998);
            rc.setDescription("Exception was caught sending SNMP Trap: " + except.toString());
        }

        return (rc);
    }


    /**
     * Opens and closes a server socket, but the socket's address is only checked for null. The
     * value returned comes from InetAddress.getLocalHost(). Any failure is logged and leaves the
     * empty string as the result. The finally block closes the socket on every path.
     */
    private final String getLocalAddress() {
        ServerSocket    rmtSocket     = null;
        InetAddress     socketAddress = null;
        InetAddress     localAddress  = null;
        String          strAddress    = "";

        try {
            rmtSocket = new ServerSocket(SERVER_PORT, BACKLOG);
            if ( rmtSocket != null ) {
                socketAddress = rmtSocket.getInetAddress();

                if (DELoader2.getLogger().isOn(2)) {
                    DELoader2.getLogger().log(2, CLASS_NAME, "getLocalAddress()",
                                              "Socket Information: " + rmtSocket.toString());
                }
                if (socketAddress != null) {
                    localAddress  = InetAddress.getLocalHost();
                    if ( localAddress != null ) {
                        strAddress = localAddress.getHostAddress();
                        if (DELoader2.getLogger().isOn(2)) {
                            DELoader2.getLogger().log(2, CLASS_NAME, "getLocalAddress()",
                                                      "SNMP Client IP Address: " + strAddress);
                        }
                    }
                }
            }
        } catch (Exception except) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8, CLASS_NAME, "getLocalAddress()", "Exception caught getting local IP Address: " + except.toString());
            }
        } finally {
            if (rmtSocket != null) {
                try {
                    rmtSocket.close();
                } catch (Exception closeExcept) {
                    if (DELoader2.getLogger().isOn(8)) {
                        DELoader2.getLogger().log(8, CLASS_NAME, "getLocalAddress()", "Exception caught closing socket: " + closeExcept.toString());
                    }
                }
            }
        }

        return ( strAddress );   
    }


    /**
     * Expects a non-empty string. An empty one makes charAt(-1) throw
     * StringIndexOutOfBoundsException, which the DocumentException handler does not catch.
     */
    public final void restore(final String pConfig) {
        int     iLength        = pConfig.length();
        char    chNULL         = pConfig.charAt(iLength - 1);
        Element eConfig        = null;

        try {
            // A trailing NUL character is dropped before parsing. For example, a 40-character
            // string ending in '\0' is parsed as its first 39 characters.
            if ( chNULL == '\0' ) {
               // If the last character is NULL chop it off
               m_domDoc = DocHelper.parseText(pConfig.substring(0, (iLength - 1)));
            } else {
               m_domDoc = DocHelper.parseText(pConfig);
            }

            // Without a config element, every field keeps its earlier value: the empty-string,
            // zero and null defaults, or values from a previous restore.
            if ((eConfig = (Element)m_domDoc.selectSingleNode("config")) != null) {
                m_strEnterpriseOID  = eConfig.elementText("enterpriseOID");
                m_strCommunity      = eConfig.elementText("community");
                m_strHostIPAddress  = eConfig.elementText("hostAddress");
                m_strSource         = eConfig.elementText("sourceNode");
                // Port and default trap number fall back to 0 when their elements are absent.
                m_iHostPort         = XMLHelpers.getNodeIntegerValue(eConfig, "port", 0);
                m_iTrapNumber       = XMLHelpers.getNodeIntegerValue(eConfig, "trapNumber", 0);
                // ".//variable" matches variable elements at any depth below config, not only
                // direct children.
                m_listVars          = eConfig.selectNodes(".//variable");
            }
        } catch (DocumentException e) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8, CLASS_NAME, "restore()", "Exception caught parsing the configuration: " + e.toString());
            }
        }
    }

    /**
     * Reads OID and value text from each element, and a numeric type that defaults to 4 when
     * absent. Each element becomes an SNMPVariable on the given trap. A null list adds nothing.
     */
    public final void addVariables(final SNMPTrap pTrap, final List pVariables) {
        Element  eSNMP       = null;
        SNMPVariable snmpVar = null;
        String       strOID  = null;
        String       strVal  = null;
        int          iType   = 0;

        try {
            if (pVariables != null) {
                // A single try surrounds the whole loop, so the first exception ends it. Variables
                // already added stay on the trap. For example, if the second of three elements
                // throws, only the first is added.
                for (int i = 0; i < pVariables.size(); i++) {
                    eSNMP  = (Element) pVariables.get(i);
                    strOID = eSNMP.elementText("OID");
                    strVal = eSNMP.elementText("value");
                    iType  = XMLHelpers.getNodeIntegerValue(eSNMP, "type", 4);

                    if (DELoader2.getLogger().isOn(8)) {
                        DELoader2.getLogger().log(8, CLASS_NAME, "addVariables()",
                                                  "OID: " + strOID + " Value: " + strVal);
                    }

                    snmpVar = new SNMPVariable(strOID, iType, strVal);
                    pTrap.addSNMPVariable(snmpVar);
                }
            }
        } catch (Exception exception) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8, CLASS_NAME, "addVariables()", "Exception caught creating the SNMP Variable: " + exception.toString());
            }
        }
    }

}
