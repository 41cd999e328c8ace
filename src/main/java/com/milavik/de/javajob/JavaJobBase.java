package com.milavik.de.javajob;

import com.milavik.de.xml.XML;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Base class for Java Jobs. Provides utility methods to make writing Java Jobs easier.
 *
 * <p>
 * These provided tools are by no means required to be used by the job implementation. However, most
 * implementations will find this class very useful when constructing the Java Job.
 *
 */
public abstract class JavaJobBase implements IJavaJob {

    /**
     * Stays an empty string unless setApp is called. It is read when each job element is built, so
     * call setApp first.
     */
    private String m_App = "";
    private String m_Name = "";
    private String m_JobOrigin = "";
    private String m_InitialProcessStep = "";

    /**
     * Create a JavaJobBase object with the provided parameters.
     * @param   lJobName         Name of the job.
     * @param   lJobOrigin       Origin of the job.
     * @param   lInitialProcessStep Name of the initial process step to execute.
     */
    public JavaJobBase(String lJobName, String lJobOrigin, String lInitialProcessStep) {
        m_Name = lJobName;
        m_JobOrigin = lJobOrigin;
        m_InitialProcessStep = lInitialProcessStep;
    }

    /**
     * Set the application name for the job to run
     * @param lApp      Application name.
     */
    protected void setApp(String lApp) {
        m_App = lApp;
    }

    /**
     * Creates a "job" parent element.
     * @param    lDF    The Element's document factory.
     * @param    lInitialProcessStep            The name of the initial process step.
     * @return    The "job" Element created w/ the current configuration.
     */
    private Element createJob(DocumentFactory lDF, String lInitialProcessStep) {
        // lDF must not be null here, because createElement runs before verifyFactory. Unlike
        // createJobAndParentElements, the initial step comes from the argument, not the
        // constructor.
        Element EStep = lDF.createElement("job");
        lDF = verifyFactory(lDF);
        XML.element_CreateAndSet(lDF, "initprocessstep", lInitialProcessStep, EStep);
        XML.element_CreateAndSet(lDF, "app", m_App, EStep);
        XML.element_CreateAndSet(lDF, "joborigin", m_JobOrigin, EStep);
        XML.element_CreateAndSet(lDF, "name", m_Name, EStep);
        return EStep;
    }

    /**
     * Create parent elements for a "job" using the object's configuration.
     * The upper nodes include "de" and "dst".
     * @param  lDF    The document factory to use.
     * @return The "job" Element created w/ the current configuration.
     */
    protected Element createJobAndParentElements(DocumentFactory lDF) {
        lDF = verifyFactory(lDF);
        // dst is a standalone root element, not attached to a Document.
        Element XJob = lDF.createElement("dst");
        XJob = XJob.addElement("de");
        // XJob now points at the innermost element. The caller gets job and reaches de and dst
        // through its parents. Shape: dst, de, job, with children initprocessstep, app, joborigin,
        // name in that order.
        XJob = XJob.addElement("job");

        lDF = verifyFactory(lDF);

        XML.element_CreateAndSet(lDF, "initprocessstep", m_InitialProcessStep, XJob);
        XML.element_CreateAndSet(lDF, "app", m_App, XJob);
        XML.element_CreateAndSet(lDF, "joborigin", m_JobOrigin, XJob);
        XML.element_CreateAndSet(lDF, "name", m_Name, XJob);

        return XJob;
    }

    /**
     * Creates the process step group.
     * @param lDF    The Element's document factory.
     * @return     A process step group Element.
     */
    protected Element createProcessSteps(DocumentFactory lDF) {
        // A null lDF falls back to the default factory before createElement is called.
        lDF = verifyFactory(lDF);
        Element Psg = lDF.createElement("processstepgroup");
        return Psg;
    }

    /**
     * Creates a process step Element.
     * @param lDF        The document factory.
     * @param lName    The name of the process step.
     * @param lProcessStepType    The type of the process step.
     * @param lConfigData        Configuration data.
     * @param lLinks        Links associated with the process step.
     * @return a process step Element
     */
    protected Element createProcessStep(
            DocumentFactory lDF,
            String lName,
            String lProcessStepType,
            String lConfigData,
            Element lLinks) {
        // the links are already added by the called overload
        Element PS = createProcessStep(lDF, lName, lProcessStepType, lConfigData, false, lLinks);
        return PS;
    }

    /**
     * Creates a process step Element.
     * @param lDF        The document factory.
     * @param lName    The name of the process step.
     * @param lProcessStepType    The type of the process step.
     * @param lConfigData        Configuration data.
     * @param lCDATA        If true, place <code>lConfigData</code> in a CDATA section.
     * @param lLinks        Links associated with the process step.
     * @return a process step Element
     */
    protected Element createProcessStep(
            DocumentFactory lDF,
            String lName,
            String lProcessStepType,
            String lConfigData,
            boolean lCDATA,
            Element lLinks) {
        lDF = verifyFactory(lDF);

        Element PS = lDF.createElement("processstep");
        XML.element_CreateAndSet(lDF, "name", lName, PS);
        XML.element_CreateAndSet(lDF, "processsteptype", lProcessStepType, PS);
        if (lCDATA) {
            // A CDATA section serializes the text without entity escaping, so config data holding
            // markup is written as given.
            PS.addElement("configdata").addCDATA(lConfigData);
        } else
            XML.element_CreateAndSet(lDF, "configdata", lConfigData, PS);
        // dom4j refuses to add an element that already has a parent, so each linkgroup can go into
        // one process step only. Build a new one per step. Child order: name, processsteptype,
        // configdata, linkgroup.
        PS.add(lLinks);

        return PS;
    }

    /**
     * Creates a process step Element.
     * @param lDF        The document factory.
     * @param lName    The name of the process step.
     * @param lProcessStepType    The type of the process step.
     * @param lConfigData        Configuration data.
     * @param lCDATA        If true, place <code>lConfigData</code> in a CDATA section.
     * @param lLinks        Links associated with the process step.
     * @param lAddLink        Additional element appended to the process step.
     * @return a process step Element
     */
    protected Element createProcessStep(
            DocumentFactory lDF,
            String lName,
            String lProcessStepType,
            String lConfigData,
            boolean lCDATA,
            Element lLinks,
            Element lAddLink) {
        Element PS = createProcessStep(verifyFactory(lDF), lName, lProcessStepType, lConfigData, lCDATA, lLinks);
        // Appended after the linkgroup, so it becomes the last child of the process step.
        PS.add(lAddLink);
        return PS;
    }

    /**
     * Creates a process step Element.
     * @param lDF        The document factory.
     * @param lName    The name of the process step.
     * @param lProcessStepType    The type of the process step.
     * @param lConfigData        Configuration data.
     * @param lLinks        Links associated with the process step.
     * @param lAddLink        Additional element appended to the process step.
     * @return a process step Element
     */
    protected Element createProcessStep(
            DocumentFactory lDF,
            String lName,
            String lProcessStepType,
            String lConfigData,
            Element lLinks,
            Element lAddLink) {
        // Same as the overload above with lCDATA false, plus the extra element appended last.
        Element PS = createProcessStep(verifyFactory(lDF), lName, lProcessStepType, lConfigData, false, lLinks);

        PS.add(lAddLink);
        return PS;
    }

    /**
     * Creates a job process Element.
     * @param lDF        The document factory.
     * @param lName    The name of the job process step.
     * @return a job process Element.
     */
    protected Element createJobProcess(DocumentFactory lDF, String lName) {
        Element P = null;
        lDF = verifyFactory(lDF);

        P = lDF.createElement("process");
        XML.element_CreateAndSet(lDF, "name", lName, P);

        return P;
    }

    /**
     * Creates a task process node.
     * @param lDF        The document factory.
     * @param lName    The name of the task process.
     * @return a task process Element.
     */
    protected Element createTaskProcess(DocumentFactory lDF, String lName) {
        Element P = null;
        lDF = verifyFactory(lDF);

        // Produces the same shape as createJobProcess: a process element with one name child.
        P = lDF.createElement("process");
        P.addElement("name").setText(lName);

        return P;
    }

    /**
     * Creates a "linkgroup" Element.
     * @param lDF        The document factory.
     * @param lLinks        An array of Elements.
     * @return a the new "linkgroup" Element.
     */
    protected Element createLinks(DocumentFactory lDF, Element[] lLinks) {
        lDF = verifyFactory(lDF);

        Element L = lDF.createElement("linkgroup");
        // A null array yields an empty linkgroup. Each link is moved under this group, so a link
        // already placed in another group cannot be added.
        if (lLinks != null) {
            for (int E = 0; E < lLinks.length; E++)
                L.add(lLinks[E]);
        }
        return L;
    }

    /**
     * Creates a "link" Element.
     * @param lDF        The document factory.
     * @param lName    The name of the "link".
     * @param lOperator    The operator.
     * @param lReturnCode    The return code value.
     * @param lNextStep    The name of the next process step.
     * @return a "link" Element.
     */
    protected Element createLink(
            DocumentFactory lDF,
            String lName,
            String lOperator,
            int lReturnCode,
            String lNextStep) {
        lDF = verifyFactory(lDF);
        Element L = lDF.createElement("link");

        XML.element_CreateAndSet(lDF, "name", lName, L);
        XML.element_CreateAndSet(lDF, "operator", lOperator, L);
        // Stored as decimal text, so 0 becomes "0" and -4 becomes "-4".
        XML.element_CreateAndSet(lDF, "returncode", String.valueOf(lReturnCode), L);
        XML.element_CreateAndSet(lDF, "nextstep", lNextStep, L);
        return L;
    }

    /**
     * Creates an empty "taskdefgroup" Element.
     * @param lDF        The document factory.
     * @return a "taskdefgroup" Element.
     */
    protected Element createTaskDefsElement(DocumentFactory lDF) {
        Element Result = null;

        lDF = verifyFactory(lDF);
        Result = lDF.createElement("taskdefgroup");
        return Result;
    }

    /**
     * Creates a "taskdefgroup" Element.
     * @param lDF        The document factory.
     * @param lTaskDefs    An array of "taskdef" Elements to add to the group.
     * @return a "taskdefgroup" Element.
     */
    protected Element createTaskDefsElement(DocumentFactory lDF, Element[] lTaskDefs) {
        Element Result;
        // The one-argument overload builds the group and already handles a null factory.
        Result = this.createTaskDefsElement(lDF);
        lDF = verifyFactory(lDF);
        // lTaskDefs must not be null, because unlike createLinks there is no null check. An empty
        // array yields an empty group.
        for (int TD = 0; TD < lTaskDefs.length; TD++) {
            Result.add(lTaskDefs[TD]);
        }
        return Result;
    }

    /**
     * Creates a "taskdef" Element.
     * @param lDF        The document factory.
     * @param lName    The name of the task definition.
     * @param lCodeLanguage    The language the code is written in.
     * @param lMethodName    The name of the method to invoke.
     * @param lObjectName    The name of the object the method belongs to.
     * @return a "taskdef" Element.
     */
    protected Element createTaskDef(
            DocumentFactory lDF,
            String lName,
            String lCodeLanguage,
            String lMethodName,
            String lObjectName) {
        // A null lDF falls back to the default factory via verifyFactory. Child order: name,
        // codelanguage, methodname, objectname.
        lDF = verifyFactory(lDF);
        Element Result = lDF.createElement("taskdef");

        Result.addElement("name").setText(lName);
        Result.addElement("codelanguage").setText(lCodeLanguage);
        Result.addElement("methodname").setText(lMethodName);
        Result.addElement("objectname").setText(lObjectName);

        return Result;
    }

    /**
     * Verify that a document factory is not null. If it is null the default document factory is used.
     * @param lDF    The Document Factory.
     * @return The update document factory.
     */
    protected DocumentFactory verifyFactory(DocumentFactory lDF) {
        // Callers must keep the returned value, because reassigning the parameter here does not
        // change the caller's variable. The fallback is dom4j's shared default factory.
        if (null == lDF)
            lDF = DocumentFactory.getInstance();
        return lDF;
    }


    /**
     * Get the application name.
     * @return a string representing the application name
     */
    public String getApp(){
        return m_App;
    }

    /**
     * Get the name of this Java Job.
     * @return Java Job's name.
     */
    protected String getName() {
        return m_Name;
    }

    /**
     * Get the Job's origin.
     * @return a string representing the Job's origin
     */
    protected String getJobOrigin(){
        return m_JobOrigin;
    }


}
