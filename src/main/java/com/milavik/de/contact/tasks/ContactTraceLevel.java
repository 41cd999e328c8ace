/*
 * Sets the logger's trace level on each run. If a contactTraceLevel element lies anywhere below
 * doc, its non-empty traceFlags are applied and a true resetLogFile resets the log. Otherwise the
 * flags string kept by restore is applied. The return code is always 0 with "Trace Level was set".
 */
package com.milavik.de.contact.tasks;

import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import org.dom4j.Element;

public class ContactTraceLevel extends ComponentBase {

    private static final long serialVersionUID = 1;
    static final String CLASS_NAME = "com.milavik.de.contact.tasks.ContactTraceLevel"; //$NON-NLS-1$

    private String m_strTraceFlags = null;

    public ContactTraceLevel() {
        super();
        m_strName = "ContactTraceLevel"; //$NON-NLS-1$
    }

    public final ReturnCode execute(Element doc) {
        ReturnCode ret = new ReturnCode("ContactTraceLevel"); //$NON-NLS-1$
        int error = 0;
        String sReturn = "Trace Level was set"; //$NON-NLS-1$
        String sTraceFlags = null;
        Element nodeTraceLevel = null;

        // The ".//" path searches all descendants of doc, not only its direct children.
        if ((nodeTraceLevel = (Element)doc.
                selectSingleNode(".//contactTraceLevel")) != null) { //$NON-NLS-1$
            sTraceFlags = XMLHelpers.getNodeValue(nodeTraceLevel, "traceFlags"); //$NON-NLS-1$
            // Missing or empty flags leave the trace level as it is, but resetLogFile is still
            // checked below.
            if ((sTraceFlags != null) && (sTraceFlags.length() > 0)) {
                if (DELoader2.getLogger().isOn(64)) {
                    DELoader2.getLogger().log(64,
                            CLASS_NAME,
                            "execute()",
                            "Found trace flags in whiteboard: "  //$NON-NLS-1$
                                + sTraceFlags);
                }
                DELoader2.getLogger().setTraceLevel(sTraceFlags);
            }

            // A missing resetLogFile counts as false.
            if (XMLHelpers.getNodeBooleanValue(nodeTraceLevel,
                    "resetLogFile",
                    false)) {
                DELoader2.getLogger().reset();
                if (DELoader2.getLogger().isOn(64)) {
                    DELoader2.getLogger().log(64,
                            CLASS_NAME,
                            "execute()",
                            "Log file was reset");
                }
            }
        } else {
            if (DELoader2.getLogger().isOn(64)) {
                DELoader2.getLogger()
                        .log(64, CLASS_NAME, "execute()", //$NON-NLS-1$
                                "Using the configured trace flags"); //$NON-NLS-1$
            }
            if (DELoader2.getLogger().isOn(64)) {
                DELoader2.getLogger()
                        .log(64, CLASS_NAME, "execute()", //$NON-NLS-1$
                                "Setting TraceLevel to: " //$NON-NLS-1$
                                + m_strTraceFlags);
            }
            // m_strTraceFlags is null here if init never received a config.
            DELoader2.getLogger().setTraceLevel(m_strTraceFlags);
        }

        ret.setCode(error);
        ret.setDescription(sReturn);

        return (ret);
    }

    /**
     * The whole configuration string, with init's trailing \0 already removed, is used as the
     * trace flags.
     */
    public final void restore(String config) {
        m_strTraceFlags = config;
    }
}
