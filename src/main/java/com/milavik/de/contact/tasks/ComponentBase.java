/*
 * Wraps each task's work: the public execute(Object) turns the whiteboard into a dom4j Element,
 * adds a TaskInfo to the bounded "JobTrace" list in DELoader2 data, calls the subclass's
 * execute(Element), then records return code and duration and logs timing. Subclasses override
 * execute(Element) and restore(String). init(String) passes the configuration to restore at most
 * once. When logger level 1 is on, the element is copied first and the "dom4jtime" value in
 * DELoader2 data is reset, so dom4j time can be reported for the task. The
 * m_dBegInvoke/m_dEndInvoke fields let an invoke task remove nested job time from its own
 * duration.
 */
package com.milavik.de.contact.tasks;

import com.dstawd.ecomm.IECommUtilShell;
import com.milavik.awd.ns2.jobManager.de.deObject;
import com.milavik.awddom.tree.DefaultElement;
import com.milavik.de.ReturnCode;
import com.milavik.de.TaskBase;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class ComponentBase extends TaskBase {

    private static final long serialVersionUID = 1;

    static final String CLASS_NAME = "com.milavik.de.contact.tasks.ComponentBase"; //$NON-NLS-1$

    protected String m_strName;
    protected String m_strDesc;
    protected Document m_domDoc = null;
    /**
     * Root used by getOrderedConfigList; while it is null, that method returns null.
     */
    protected Element m_nodeConfig = null;
    protected List m_nodeListConfig = null;
    /**
     * Set on the first init call with a non-null config, so later init calls skip restore.
     */
    protected boolean m_fConfig = false;
    /**
     * True only when getName() equals the InvokeJob class name; this switches execute to the
     * invoke-adjusted duration.
     */
    protected boolean m_fIsInvoke = false;
    /**
     * Limit for the "JobTrace" list. AddToJobStack checks the size before adding, so the list can
     * reach one more than this: with 1000 and a list of 1001, one entry is dropped and one added,
     * leaving 1001.
     */
    protected int m_iStackSize = 1000; //Default
    /**
     * Compared with the raw elapsed time of each execute; above it an End Task line is logged at
     * level 8.
     */
    protected int m_iThreshold = 300000; //Default
    protected IECommUtilShell m_eus = null;
    /**
     * These four timings are zeroed at the start of each execute and stay zero unless set during
     * execute(Element), so the subtraction in the invoke branch then removes nothing.
     */
    protected double m_dBegInvoke = 0.0;
    protected double m_dEndInvoke = 0.0;
    protected double m_dD4JBegInvoke = 0.0;
    protected double m_dD4JEndInvoke = 0.0;

    public ComponentBase() {
        super();
        m_fIsInvoke = (getName().compareTo("com.milavik.de.contact.tasks.InvokeJob") == 0);

        // Keeps the default when the setting is missing or not an integer.
        m_iStackSize = getConfigValue("StackSize", m_iStackSize);

        m_iThreshold = getConfigValue("TaskReportThreshold", m_iThreshold);

        m_eus = DELoader2.getData();

        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2,
                    CLASS_NAME,
                    "ComponentBase",
                    "Setting StackSize to: " + String.valueOf(m_iStackSize)); //$NON-NLS-1$
            DELoader2.getLogger().log(2,
                    CLASS_NAME,
                    "ComponentBase",
                    "Setting TaskReportThreshold to: " + String.valueOf(m_iThreshold)); //$NON-NLS-1$
        }
    }

    public final ReturnCode execute(Object whiteboard) {
        deObject obj = null;
        double stime = 0.0;
        double etime = 0.0;
        String stepID = getStepID();
        Element origElement = null;
        ReturnCode ret = null;
        // Refreshed on each call because the constructor's value may be outdated by the time the
        // task runs.
        m_eus = DELoader2.getData();

        stime = XMLHelpers.timer.getCalcTime();
        m_dBegInvoke = 0.0;
        m_dEndInvoke = 0.0;
        m_dD4JBegInvoke = 0.0;
        m_dD4JEndInvoke = 0.0;

        // An interrupted thread gets null back, with no log line and no JobTrace entry.
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }
        if (DELoader2.getLogger().isOn(128)) {
            StringBuffer s = new StringBuffer(256);
            s.append("JobName: "); //$NON-NLS-1$
            s.append("\t"); //$NON-NLS-1$
            s.append(getJobName());
            s.append("\t"); //$NON-NLS-1$
            s.append(" StepID: "); //$NON-NLS-1$
            s.append("\t"); //$NON-NLS-1$
            s.append(stepID);
            s.append("\t"); //$NON-NLS-1$
            s.append(" Begin Task: "); //$NON-NLS-1$
            s.append("\t"); //$NON-NLS-1$
            s.append(m_strName);
            s.append("\t"); //$NON-NLS-1$
            s.append(" Whiteboard hashCode(): "); //$NON-NLS-1$
            s.append(String.valueOf(whiteboard.hashCode()));
            DELoader2.getLogger().log(128, CLASS_NAME,
                    "execute()", s.toString()); //$NON-NLS-1$
            s = null;
        }

        try {
            // A deObject contributes its dataset element rather than itself.
            if (whiteboard instanceof deObject) {
                obj = (deObject)whiteboard;

                // with basic tracing on, work on a copy of the dataset element
                if (DELoader2.getLogger().isOn(1)) {
                    Element elem = (Element)obj.getDataset().getElement();
                    Element docelem = new DefaultElement(elem);
                    origElement = docelem;
                    elem = null;
                } else {
                    origElement = (Element)obj.getDataset().getElement();
                }

            } else if (whiteboard instanceof com.milavik.awddom.Element) {
                origElement = (Element)whiteboard;
            } else if (whiteboard instanceof Element) {
                if (DELoader2.getLogger().isOn(1)) {
                    Element docelem = (Element)whiteboard;
                    origElement = new DefaultElement(docelem);
                    docelem = null;
                } else {
                    origElement = (Element)whiteboard;
                }
            } else {
                return null;
            }
        } catch (Error ie) {
            if (DELoader2.getLogger().isOn(1)) {
                Element docelem = (Element)whiteboard;
                origElement = new DefaultElement(docelem);
                docelem = null;
            } else {
                origElement = (Element)whiteboard;
            }
        }

        TaskInfo ti = new TaskInfo(getJobName(), m_strName, stepID);

        try {
            // Resetting here means the value read back for the duration counts only this task's
            // dom4j time.
            if (DELoader2.getLogger().isOn(1)) {
                DELoader2.setData("dom4jtime", new Double(0.0)); //$NON-NLS-1$
            }

            // The entry is added before the task runs, so it is recorded even if the task throws;
            // the return code is set on it afterwards.
            AddToJobStack("JobTrace", ti); //$NON-NLS-1$
            ret = execute(origElement);
        } catch (Exception e) {
            StringBuffer sErrBuffer = new StringBuffer(256);
            sErrBuffer.append("JobName: "); //$NON-NLS-1$
            sErrBuffer.append("\t"); //$NON-NLS-1$
            sErrBuffer.append(getJobName());
            sErrBuffer.append("\t"); //$NON-NLS-1$
            sErrBuffer.append(" StepID: "); //$NON-NLS-1$
            sErrBuffer.append("\t"); //$NON-NLS-1$
            sErrBuffer.append(stepID);
            sErrBuffer.append("\t"); //$NON-NLS-1$
            sErrBuffer.append("Exception caught executing task: "); //$NON-NLS-1$
            sErrBuffer.append(m_strName);
            sErrBuffer.append(" "); //$NON-NLS-1$
            sErrBuffer.append(e.toString());
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8,
                        CLASS_NAME,
                        "execute()",
                        sErrBuffer.toString()); //$NON-NLS-1$
                DELoader2.getLogger().log(8,
                        CLASS_NAME,
                        "execute()",
                        e); //$NON-NLS-1$
            }
            ret = new ReturnCode(m_strName);
            ret.setCode(999);
            ret.setDescription(sErrBuffer.toString());
            sErrBuffer = null;
        }
        etime = XMLHelpers.timer.getCalcTime();
        ti.setReturnCode(ret);

        // Example: stime 100, etime 600, invoke begin 200 and end 450 give 500 - 250 = 250.
        if (m_fIsInvoke) {
            // time spent in the invoked job is not counted for this task
            ti.setDuration((etime - stime) - (m_dEndInvoke - m_dBegInvoke));
            if (DELoader2.getLogger().isOn(1)) {
                ti.setD4JDuration(m_dD4JEndInvoke -
                                m_dD4JBegInvoke);
            }
        } else {
            ti.setDuration(etime - stime);
            if (DELoader2.getLogger().isOn(1)) {
                ti.setD4JDuration(((Double)DELoader2.getData("dom4jtime")).doubleValue()); //$NON-NLS-1$
            }
        }

        // Uses the unadjusted elapsed time, so an invoke task is judged on time including its
        // nested job. With the default 300000, a task taking 300001 is reported.
        if ((etime - stime) > (double)m_iThreshold) {
            StringBuffer sb = new StringBuffer(256);
            sb.append("JobName: "); //$NON-NLS-1$
            sb.append("\t"); //$NON-NLS-1$
            sb.append(getJobName());
            sb.append("\t"); //$NON-NLS-1$
            sb.append(" StepID: "); //$NON-NLS-1$
            sb.append("\t"); //$NON-NLS-1$
            sb.append(stepID);
            sb.append("\t"); //$NON-NLS-1$
            sb.append(" End Task: "); //$NON-NLS-1$
            sb.append("\t"); //$NON-NLS-1$
            sb.append(m_strName);
            sb.append("\t"); //$NON-NLS-1$
            sb.append(" Execution Time: (milliseconds) "); //$NON-NLS-1$
            sb.append("\t"); //$NON-NLS-1$
            sb.append(XMLHelpers.timer.getFormattedTime(etime - stime));
            DELoader2.getLogger().log(8, CLASS_NAME,
                    "execute()", sb.toString()); //$NON-NLS-1$
            sb = null;
        }

        if (DELoader2.getLogger().isOn(128)) {
            StringBuffer s = new StringBuffer(256);
            s.append("JobName: "); //$NON-NLS-1$
            s.append("\t"); //$NON-NLS-1$
            s.append(getJobName());
            s.append("\t"); //$NON-NLS-1$
            s.append(" StepID: "); //$NON-NLS-1$
            s.append("\t"); //$NON-NLS-1$
            s.append(stepID);
            s.append("\t"); //$NON-NLS-1$
            s.append(" End Task: "); //$NON-NLS-1$
            s.append("\t"); //$NON-NLS-1$
            s.append(m_strName);
            s.append("\t"); //$NON-NLS-1$
            s.append(" Execution Time: (milliseconds) "); //$NON-NLS-1$
            s.append("\t"); //$NON-NLS-1$
            s.append(XMLHelpers.timer.getFormattedTime(etime - stime));
            DELoader2.getLogger().log(128, CLASS_NAME,
                    "execute()", s.toString()); //$NON-NLS-1$
            s = null;
        }

        origElement = null;
        return ret;
    }

    /**
     * Goes straight to execute(Element), skipping the copy, JobTrace entry, timing and error
     * wrapping done by execute(Object). A Node that is not an Element fails the cast.
     */
    public final ReturnCode execute(Node whiteboard) {
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }
        return execute((Element)whiteboard);
    }

    /**
     * Subclasses override this; the base returns null.
     */
    public ReturnCode execute(Element doc) {
        return null;
    }

    /**
     * A null config leaves m_fConfig false, so a later call with a non-null config still reaches
     * restore.
     */
    public final void init(String config) {
        m_eus = DELoader2.getData();

        if ((!m_fConfig) && (config != null)) {
            m_fConfig = true;
            try {
                int iLength = config.length();
                // strip a trailing \0 from the config string
                if (iLength > 0) {
                    if (config.charAt(iLength - 1) == '\0') {
                        config = config.substring(0, iLength - 1);
                    }
                }
                restore(config);
            } catch (Exception e) {
                if (DELoader2.getLogger().isOn(8)) {
                    DELoader2.getLogger()
                            .log(8, CLASS_NAME, "init()", //$NON-NLS-1$
                                    "Exception caught restoring configuration: " //$NON-NLS-1$
                                    +
                                    e.toString());
                    DELoader2.getLogger()
                            .log(8, CLASS_NAME, "init()", //$NON-NLS-1$
                                    "DebugInfo: " + getDebugInfo()); //$NON-NLS-1$
                    DELoader2.getLogger()
                            .log(8, CLASS_NAME, "init()", //$NON-NLS-1$
                                    "Configuration: " + config); //$NON-NLS-1$
                }
            }
        }
    }

    public ReturnCode execute(StringBuffer sXML) {
        return null;
    }

    /**
     * Default only refreshes m_eus; subclasses parse the configuration here.
     */
    public void restore(String config) {
        m_eus = DELoader2.getData();
    }

    public final void cleanup() {
        super.cleanup();
    }

    /**
     * The step ID is the name of this task's grandparent in the TaskBase hierarchy.
     */
    public final String getStepID() {
        return getParent().getParent().getName();
    }

    public final String getDebugInfo() {
        StringBuffer sbDebugInfo = new StringBuffer(128);
        sbDebugInfo.append("JobName: "); //$NON-NLS-1$
        sbDebugInfo.append(getJobName());
        sbDebugInfo.append(" StepID: "); //$NON-NLS-1$
        sbDebugInfo.append(getStepID());

        return sbDebugInfo.toString();
    }

    /**
     * Shares one list per key through DELoader2 data, creating it on first use. The returned list
     * is ignored by execute.
     */
    private final ArrayList AddToJobStack(String sJobTrace, TaskInfo ti) {
        ArrayList liBlock = (ArrayList)DELoader2.getData(sJobTrace);

        if (liBlock == null) {
            liBlock = new ArrayList();
            DELoader2.setData(sJobTrace, liBlock);
        }

        if (liBlock.size() > m_iStackSize) {
            liBlock.remove(0);
        }

        liBlock.add(ti);
        return liBlock;
    }

    /**
     * The table passed is always null. Any failure, such as the value "abc" throwing
     * NumberFormatException, returns def.
     */
    private final int getConfigValue(String name, int def) {
        Element table;
        table = null;
        String strValue = null;
        int ret = def;

        try {
            strValue = StrUtils.getInfoConfigValue(m_eus, table, name);

            if (strValue != null) {
                ret = Integer.parseInt(strValue);
            }
        } catch (NumberFormatException nfe) {
            ret = def;
        } catch (Exception e) {
            ret = def;
        }

        return ret;
    }

    /**
     * Sorts the list from selectNodes in place with ElementComparator.
     */
    protected List getOrderedConfigList(String xpath) {
        List ret = null;
        if (m_nodeConfig != null) {
            ret = m_nodeConfig.selectNodes(xpath);
            Collections.sort(ret, new ElementComparator());
        }
        return ret;
    }
}
