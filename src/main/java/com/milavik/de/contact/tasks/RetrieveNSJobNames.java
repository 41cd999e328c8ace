package com.milavik.de.contact.tasks;

import com.milavik.awd.ns2.Core;
import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;

import java.util.ArrayList;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Returns a list of job names.
 * 
 * Use this component for retrieving the list of NetServer job names.
 * The list will be dumped under the target node.  DTIF config
 * properties are listed below.
 * <pre>
 * {@code
 *   <config>
 *     <targetNode></targetNode>
 *   </config>
 * }
 * </pre>
 * The configured targetNode is currently replaced by the fixed path //DST.
 */
public class RetrieveNSJobNames extends ComponentBase {
    private static final long serialVersionUID = 1L;

    private String m_strTarget;

    public RetrieveNSJobNames() {
        super();
        m_strName = "RetrieveNSJobNames";
    }

    /**
     * Returns code 0 when the job names were written, 1 when no target element could be found or
     * created, and 998 when any exception was thrown.
     */
    public final ReturnCode execute(final Element pDoc) {
        ReturnCode     rc             = new ReturnCode("RetrieveNSJobNames");
        int            iCode          = 999;
        String         strDesc        = "Job Not Found";
        Element        eTarget        = null;
        Element        eJobs          = null;
        Element        eJob           = null;
        Element        eName          = null;
        ArrayList<String> jobnames;

        try {
            jobnames = Core.jobs.listJobs();
            eTarget = (Element) pDoc.selectSingleNode(m_strTarget);

            if ( eTarget == null ) {
                // The target node is missing so we must create it
                eTarget = XMLHelpers.createTargetPath(pDoc, m_strTarget, false, true);
            }

            // A null job list from listJobs() also lands in the else branch and is reported with
            // the same code 1 as a missing target.
            if ( (eTarget != null) && (jobnames != null) ) {

                int iSize = jobnames.size();

                // A new jobs element is appended on every call, so running twice against the same
                // document leaves two jobs lists under the target.
                eJobs = eTarget.addElement("jobs");
                if ( eJobs != null ) {
                    for ( int i = 0; i < iSize; i++ ) {
                        String job = jobnames.get(i);
                        eJob = eJobs.addElement("job");
                        if (eJob != null) {
                            // Each name is written both as an attribute and as a child element, so
                            // readers may use either form.
                            eJob.addAttribute("name", job);
                            eName = eJob.addElement("name");
                            if ( eName != null ) {
                                eName.setText(job);
                            }
                        }
                    }
                }

                iCode = 0;
                strDesc = "NetServer JobNames Retrieved";
            } else {
                System.out.println("createTargetPath() failed");
                iCode = 1;
                strDesc = "createTargetPath() failed";
            }
        }
        catch (Exception e) {
            iCode   = 998;
            strDesc = "Unknown error: " + e.toString();
        }

        rc.setCode(iCode);
        rc.setDescription(strDesc);

        return ( rc );
    }

    /**
     * An empty config string makes charAt(-1) throw, and that exception is not caught here because
     * only DocumentException is handled.
     */
    public final void restore(final String pConfig) {
        int                iLength      = pConfig.length();
        char               chNULL       = pConfig.charAt(iLength - 1);
        Element            eRoot        = null;

        try {
            if ( chNULL == '\0' ) {
                // If the last character is NULL chop it off
                m_domDoc = DocHelper.parseText(pConfig.substring(0, (iLength - 1)));
            } else {
                m_domDoc = DocHelper.parseText(pConfig);
            }

            // If parsing fails, the error is swallowed and m_strTarget keeps its previous value,
            // which is null before the first successful restore.
            eRoot = (Element) m_domDoc.selectSingleNode("config");
            m_strTarget   = XMLHelpers.getNodeValue(eRoot, "targetNode");
            // The configured target is replaced by a fixed path
            m_strTarget   = "//DST";
        }
        catch (DocumentException e) {}
    }
}
