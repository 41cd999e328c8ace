package com.milavik.de.contact.loaders;

import com.milavik.de.IExecutable;
import com.milavik.de.Job;
import com.milavik.de.JobCache;
import com.milavik.de.LoadManager;
import com.milavik.de.loaders.ILoader;
import com.milavik.de.loaders.LoaderBase;
import com.milavik.deloader.DELoader2;

import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
* This class is a holder class for multiple loader implementations. It is used for loading jobs from multiple loaders.
*
* The configuration info of this loader is an XML document containing loader elements, each with a Loader Class Name, an Application Name
* and a Sequence Number.  The sequence number is used to determine in which sequence each Loader will be processed.  See the below tags
* for descriptions of important tags:
*
*    <loader order>  The order attribute determines the sequence in which Loaders will be processed.  Sequence numbers must start with 0 and each
*                    Loader must have a unique number.
*    <class>         The class name of the Loader to create.
*    <app>           This tag contains the Application Name for the Loader.  It is used as the JobSet name when searching for Jobs.
*    <configinfo>    The configuration passed to the Loader.  If it has text, that text is used, otherwise the first non-empty child
*                    node is passed as XML.
*
*<pre>
*&lt;LoaderCache&gt;
*  &lt;loader order=&quot;0&quot;&gt;
*    &lt;class&gt;com.milavik.de.contact.loaders.MultiLoader&lt;/class&gt;
*    &lt;app&gt;LOADS&lt;/app&gt;
*    &lt;configinfo&gt;
*      &lt;LoaderCache&gt;
*        &lt;loader order=&quot;0&quot;&gt;
*          &lt;class&gt;com.milavik.de.contact.loaders.FullTextLoader&lt;/class&gt;
*          &lt;app&gt;FULLTEXT1&lt;/app&gt;
*          &lt;configinfo&gt;
*            &lt;Jobs&gt;
*              &lt;Job name=&quot;LOADS::Mem&quot;&gt;Memory Management&lt;/Job&gt;
*            &lt;/Jobs&gt;
*          &lt;/configinfo&gt;
*        &lt;/loader&gt;
*      &lt;/LoaderCache&gt;
*    &lt;/configinfo&gt;
*  &lt;/loader&gt;
*&lt;/LoaderCache&gt;
*</pre>
*/
public class MultiLoader extends LoaderBase {

    /** Class name constant */
    private static final String CLASS_NAME = "com.milavik.de.contact.loaders.MultiLoader";
    private Vector m_vLoaders = null;

    /**
     * Class Constructor.  Initializes the object.
     */
    public MultiLoader() {
        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(
                2,
                CLASS_NAME,
                "MultiLoader()",
                "Class constructor");
    }

    /**
     * This method retrieves a job based upon the job name.  The job name is split from the application name to start looking for it in the
     * correct loader, if possible.  A job set of the form $NEXTAPP(name) starts the search with the loader after the named one.
     * The search continues with the loaders following the start loader, in the ordered sequence defined in the configuration.
     *
     * @param jobName a string of the job to look for
     *
     * @return an <code>IExecutable</code> object if the job is found, otherwise null.
     */
    public IExecutable getJob(String jobName) {
        IExecutable exec = null;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(
                2,
                CLASS_NAME,
                "getJob()",
                "Loading JobName: " + jobName);

        try {
            // A null jobName throws here. The exception is caught below and the method returns
            // null.
            if (jobName.length() == 0) {
                DELoader2.getLogger().log(
                    8,
                    CLASS_NAME,
                    "getJob()",
                    "Invalid Job Name: " + jobName);

                return null;
            }

            // The loaders are built on first use. If building fails, the field stays null and the
            // build is retried on the next call.
            if (m_vLoaders == null)
                m_vLoaders = initLoaders();

            if (m_vLoaders != null) {
                LoadManager lm = LoadManager.getSingleton();
                JobCache jc = JobCache.getSingleton();
                LoaderBase loader = null;
                String strNewName = null;
                String strJobSet = LoaderBaseEx.parseJobSet(jobName);
                String strJobName = LoaderBaseEx.parseJobName(jobName);
                int iIndex = 0;

                // see if we need to search for one specific job set
                if (strJobSet != null) {
                    // Quotes are removed first, so "\"$NEXTAPP(A)\"" is handled the same as
                    // $NEXTAPP(A).
                    strJobSet = strJobSet.replaceAll("\"", "");
                    int iLocalIndex = strJobSet.indexOf("$NEXTAPP(");
                    if (iLocalIndex >= 0) {
                        // This finds the first ")" anywhere in the job set. It must come after
                        // "$NEXTAPP(" for the name to be extracted.
                        int iEndIndex = strJobSet.indexOf(")");
                        if (iEndIndex > iLocalIndex) {
                            // The 9 is the length of "$NEXTAPP(". For "$NEXTAPP(FULLTEXT1)" the
                            // name is FULLTEXT1, and the search starts at the loader after it.
                            String strLoaderName =
                                strJobSet.substring(
                                    iLocalIndex + 9,
                                    iEndIndex);
                            if (strLoaderName.length() > 0) {
                                iIndex = getLoaderIndexByAppName(strLoaderName);
                                // An unknown name falls back to a full search from the first
                                // loader, instead of the position after it.
                                if (iIndex == -1) {
                                    if (DELoader2.getLogger().isOn(8))
                                        DELoader2.getLogger().log(
                                            8,
                                            CLASS_NAME,
                                            "getJob()",
                                            "Could not find specified job set " + strJobSet);

                                    // An empty name, as in "$NEXTAPP()", leaves the index at 0 and
                                    // then increments it, so the search starts at the second
                                    // loader.
                                    iIndex = 0;
                                }
                                else
                                    iIndex++;
                            }
                            else
                                iIndex++;
                        }
                        else {
                            if (DELoader2.getLogger().isOn(8))
                                DELoader2.getLogger().log(
                                    8,
                                    CLASS_NAME,
                                    "getJob()",
                                    "$NEXTAPP is not configured correctly " + strJobSet + "::" + strJobName);

                            iIndex = 0;
                        }
                    }
                    else {
                        // A plain job set starts the search at that loader itself. Loaders placed
                        // earlier in the sequence are never tried.
                        iIndex = getLoaderIndexByAppName(strJobSet);

                        if (iIndex == -1) {
                            if (DELoader2.getLogger().isOn(8))
                                DELoader2.getLogger().log(
                                    8,
                                    CLASS_NAME,
                                    "getJob()",
                                    "Could not find specified job set " + strJobSet);

                            iIndex = 0;
                        }
                    }
                }

                // now try each loader, starting with the selected one
                for (int i = iIndex; i < m_vLoaders.size(); i++) {
                    if ((loader = (LoaderBase) m_vLoaders.elementAt(i)) != null) {
                        if (DELoader2.getLogger().isOn(2))
                            DELoader2.getLogger().log(
                                2,
                                CLASS_NAME,
                                "getJob()",
                                "Trying Loader: " + loader.getAppName());

                        // The sub-loader is asked for the bare job name, but the cache and the
                        // returned Job both use its own app name joined with "::".
                        strNewName = loader.getAppName() + "::" + strJobName;
                        // A job already cached under this loader's app name is taken from the
                        // LoadManager, and the sub-loader is not asked.
                        if (jc.contains(super.m_strAppName, strNewName))
                            exec = lm.retrieve(super.m_strAppName, strNewName, false);
                        else
                            exec = loader.getJob(strJobName);

                        // Only a Job ends the search. Any other result is replaced by the next
                        // loader's result, which may be null.
                        if (exec != null && exec instanceof Job) {
                            ((Job) exec).setName(strNewName);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(
                    8,
                    CLASS_NAME,
                    "getJob()",
                    "Exception Caught: " + e.toString());
        }

        return exec;
    }

    /**
     * Returns the position of the first loader whose app name matches exactly and
     * case-sensitively, or -1 if none does.
     */
    private final int getLoaderIndexByAppName(String strAppName) {
        int iIndex = -1;

        if (strAppName != null && m_vLoaders != null) {
            LoaderBase loader = null;

            for (int i = 0; i < m_vLoaders.size(); i++) {
                if ((loader = (LoaderBase) m_vLoaders.elementAt(i))
                    != null) {
                    if (strAppName
                        .compareTo(loader.getAppName())
                        == 0) {
                        iIndex = i;
                        break;
                    }
                }
            }
        }

        return iIndex;
    }

    /**
     * Returns the loader node whose order attribute matches the sequence, or the last node of the list if none matches.
     */
    private final Node findLoaderBySequence(List lLoaders, int iSequence) {
        Attribute attr = null;
        Node node = null;

        if (lLoaders != null) {
            for (int i = 0; i < lLoaders.size(); i++) {
                if ((node = (Node) lLoaders.get(i)) != null) {
                    // An order value that is not an integer throws NumberFormatException. The
                    // exception reaches initLoaders, which then returns null.
                    if ((attr = (Attribute) node.selectSingleNode("@order"))
                        != null) {
                        if (iSequence
                            == Integer.valueOf(attr.getText()).intValue())
                            break;
                    }
                }
            }
        }

        return node;
    }

    private final Vector initLoaders() {
        Document doc = null;
        List lLoaders = null;
        Vector vRetVal = null;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(
                2,
                CLASS_NAME,
                "initLoaders()",
                "Reading Config Data: " + super.getConfigInfo());
        try {
            if ((doc = DocumentHelper.parseText(super.getConfigInfo())) != null) {
                // Loader elements with an order attribute are selected as direct children of the
                // root element only. Slot i of the
                // result gets the element whose order is i, so the vector follows order values,
                // not document order.
                if ((lLoaders = doc.selectNodes("/*/loader[@order]")) != null) {
                    int iLen = lLoaders.size();
                    if (iLen > 0) {
                        vRetVal = new Vector(iLen);
                        for (int i = 0; i < iLen; i++)
                            vRetVal.add(
                                createLoader(
                                    (Element) findLoaderBySequence(lLoaders, i)));
                    }
                }
            }
        }
        catch (DocumentException de) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(
                    8,
                    CLASS_NAME,
                    "initLoaders()",
                    "DocumentException caught: " + de.toString());
            vRetVal = null;
        }
        catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(
                    8,
                    CLASS_NAME,
                    "getJob()",
                    "Exception Caught: " + e.toString());
            // Any failure discards every loader built so far, so getJob finds no loaders and
            // retries the build on its next call.
            vRetVal = null;
        }

        return vRetVal;
    }

    private final LoaderBase createLoader(Element elem) {
        String strClassName = elem.elementText("class");
        String strAppName = elem.elementText("app");
        LoaderBase loader = null;
        Element configNode = null;
        String strConfigFile = null;

        if (DELoader2.getLogger().isOn(64))
            DELoader2.getLogger().log(
                64,
                CLASS_NAME,
                "createLoader()",
                "Creating Loader: " + strClassName);

        ILoader iloader =
            (ILoader) DELoader2.createObject(
                strClassName,
                "com.milavik.de.loaders.ILoader");
        if (iloader != null) {
            // Loaders implementing ILoaderEx get error level 4. Others are only logged and are
            // still used.
            try {
                ((ILoaderEx) iloader).setErrorLevel(4);
            }
            catch (ClassCastException cce) {
                if (DELoader2.getLogger().isOn(4))
                    DELoader2.getLogger().log(
                        4,
                        CLASS_NAME,
                        "createLoader()",
                        "Class does not implement the ILoaderEx interface: " + strClassName);
            }

            // A class that implements ILoader but does not extend LoaderBase throws
            // ClassCastException here. That exception is not caught in this method, so initLoaders
            // discards all the loaders.
            loader = (LoaderBase) iloader;
            loader.setAppName(strAppName);

            // find the configinfo element of the loader entry; use its text, or its first non-empty child as XML
            if ((configNode = (Element) elem.selectSingleNode("configinfo")) != null) {
                // Surrounding whitespace is trimmed away, so configinfo holding only child
                // elements takes the empty branch.
                if ((strConfigFile = configNode.getTextTrim()) != null) {
                    if (strConfigFile.length() == 0) {
                        String strConfigData;
                        int iNodeCount = configNode.nodeCount();
                        for (int x = 0; x < iNodeCount; x++) {
                            // Whitespace-only text nodes are skipped. If no child has content, the
                            // loader gets no config info.
                            if ((strConfigData = configNode.node(x).asXML().trim()).length() > 0) {
                                loader.setConfigInfo(strConfigData);
                                break;
                            }
                        }
                    }
                    else
                        loader.setConfigInfo(strConfigFile);
                }
            }
        }
        else {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(
                    8,
                    CLASS_NAME,
                    "createLoader()",
                    "Failed to Creating Loader: " + strClassName);
        }

        return loader;
    }
}
