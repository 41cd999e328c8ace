package com.milavik.infra.framework.util.snmp;

import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * One variable binding of an SNMP trap. The type is the ASN.1 tag of the value's syntax (2
 * INTEGER, 4 OCTET STRING, 5 NULL, 6 OBJECT IDENTIFIER, 64 IpAddress, 65 Counter32, 66 Gauge32,
 * 67 TimeTicks, 68 Opaque, 70 Counter64), which is the syntax number SNMP4J uses too. The value
 * text is parsed for that syntax here, so a bad OID, type or value throws from the constructor.
 */
public class SNMPVariable {
    private VariableBinding m_binding = null;

    public SNMPVariable(String strOID, int iType, String strValue) {
        Variable var = AbstractVariable.createFromSyntax(iType);
        if (var instanceof AssignableFromString) {
            ((AssignableFromString) var).setValue(strValue);
        }
        m_binding = new VariableBinding(new OID(strOID), var);
    }

    final VariableBinding getBinding() {
        return (m_binding);
    }
}
