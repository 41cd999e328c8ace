package com.milavik.infra.framework.util.snmp;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * An SNMPv1 trap. The setters fill the trap PDU and name the receiving host; send() hands the
 * encoding and the UDP send to SNMP4J. The version is the SNMP message version number (0 is
 * SNMPv1).
 */
public class SNMPTrap {
    private PDUv1  m_pdu              = new PDUv1();
    private int    m_iVersion         = 0;
    private String m_strCommunity     = "";
    private String m_strHostIPAddress = "localhost";
    private int    m_iHostPort        = 162;

    public SNMPTrap() {
        m_pdu.setType(PDU.V1TRAP);
    }

    public void setVersion(int iVersion) {
        m_iVersion = iVersion;
    }

    public void setCommunity(String strCommunity) {
        m_strCommunity = strCommunity;
    }

    public void setEnterprise(String strOID) {
        m_pdu.setEnterprise(new OID(strOID));
    }

    public void setAgentAddress(String strAddress) {
        m_pdu.setAgentAddress(new IpAddress(strAddress));
    }

    public void setGenericTrap(int iTrap) {
        m_pdu.setGenericTrap(iTrap);
    }

    public void setSpecificTrap(int iTrap) {
        m_pdu.setSpecificTrap(iTrap);
    }

    public void setTimeStamp(long lTime) {
        m_pdu.setTimestamp(lTime);
    }

    public void setHostIPAddress(String strAddress) {
        m_strHostIPAddress = strAddress;
    }

    public void setHostPort(int iPort) {
        m_iHostPort = iPort;
    }

    public void addSNMPVariable(SNMPVariable var) {
        m_pdu.add(var.getBinding());
    }

    /**
     * Sends the trap once over UDP. A trap has no reply, so nothing is waited for.
     */
    public void send() throws IOException {
        CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
            new UdpAddress(InetAddress.getByName(m_strHostIPAddress), m_iHostPort),
            new OctetString(m_strCommunity));
        target.setVersion(m_iVersion);

        Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
        try {
            snmp.send(m_pdu, target);
        } finally {
            snmp.close();
        }
    }
}
