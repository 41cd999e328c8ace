package com.milavik.de.config;

import com.milavik.de.DEMaster;
import com.milavik.de.FrameworkBase;
import com.milavik.de.ISingleton;
import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.logging.InitLogger;
import com.milavik.de.logging.Log;
import com.milavik.de.util.FileHelpers;
import com.milavik.de.xml.ParseEngine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This class implements the singleton design pattern to provide access to DE configuration resources.
 */
public class ConfigStore extends FrameworkBase implements ISingleton {

    /**
     * Default file read by the no-argument getSingleton and init. It is replaced only after a
     * file-based getSingleton succeeds, and clearSingleton blanks it.
     */
    private static String m_ConfigFile = "config.xml";
    /**
     * Shared by every instance, including unregistered ones, so a reload through any instance
     * changes what all of them return. Null until the first successful init.
     */
    private static ConfigStore.Items m_ConfigInfo = null;
    /**
     * Set while a getSingleton call is building the store. A nested call in that window skips
     * initialization and registration.
     */
    private static boolean m_Configuring = false;
    private static Element m_ConfigDataElement = null;

    private ConfigStore(){}

    private static final void setConfigFile(String lConfigFile) {
        m_ConfigFile = lConfigFile;
    }

    public static String getConfigFile() {
        return m_ConfigFile;
    }

    /**
     * The key is tried as given and then lowercased, since Items stores element names as written.
     * Returns null when nothing is loaded or the name is
     * absent.
     */
    public Element getConfigInfo(String lInfo) {
        if (isOn(1024) || isOn(4))
                getLogger().log(DEMessageFormat.getFormat("ENTR"), "ConfigStore", "getConfigInfo(String)");

        Element Data = null;
        try {
            if (m_ConfigInfo != null) {
                Data = (Element) m_ConfigInfo.get(lInfo);
                if (Data == null)
                    Data = (Element) m_ConfigInfo.get(lInfo.toLowerCase());
            }
            if (isOn(4) || isOn(1024))
                getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[] { "ConfigStore", "getConfigInfo($)", "Returning - " + Data.getName() });
            else
                if (isOn(4) || isOn(64))
                    getLogger().log(DEMessageFormat.getFormat("NULL"), new Object[] { "ConfigStore", "getConfigInfo($)", "m_ConfigNode" });
        } catch (Exception e) {
            // Also reached when lInfo is null, or when nothing was found and debug logging called
            // getName on the null result. Data is still returned as null.
            if (isOn(4) || isOn(64))
                getLogger().log(DEMessageFormat.getFormat("NULL"), new Object[] { "ConfigStore", "getConfigInfo($)", "Config Node requested" });
        }
        if (isOn(1) || isOn(4))
                  getLogger().log(DEMessageFormat.getFormat("EXIT"), "ConfigStore", "getConfigInfo(String)");

        return Data;
    }

    /**
     * Requires a prior successful init, because m_ConfigInfo is null until then. Counts distinct
     * child element names only.
     */
    public int getCount() {
        return m_ConfigInfo.size();
    }


    public synchronized static ConfigStore getSingleton() throws Exception {
        return ConfigStore.getSingleton(getConfigFile());
    }

    /**
     * Builds a new instance on every call, but it is kept only if DEMaster has no store registered
     * yet. Returns null if loading fails.
     */
    public synchronized static ConfigStore getSingleton(String pFileName) {
        ConfigStore cs = null;                                          // Set our reference to null
        cs = new ConfigStore();                                             // Create this object

        DEMaster dem = DEMaster.getSingleton();

        ConfigStore gDM = (ConfigStore) dem.getSingletonObject(cs.getClass().getName());     // check to see if there is an existing singlton object

        if (gDM == null) {                                               // there is no defined object !!
            // A reentrant call on the same thread during init lands here, since synchronized does
            // not block it. It gets back the fresh instance, unloaded and unregistered.
            if (!m_Configuring) {                                       // if we are not already configuring another object...
                m_Configuring = true;                                   // toggle the flag so we don't reentrantally recur off and build more than once
                if (cs.init(pFileName)) {       // try to initialize the object and if it works...
                    InitLogger.log("DE: ConfigStore - Entering getSingleton(String) - filename == " + pFileName);
                    // Registration happens only after init succeeds, so a failed load leaves no
                    // store in DEMaster and the next call tries again.
                    dem.addSingleton(cs, cs.getClass().getName());          // add the singleton reference to our Singletons !
                    InitLogger.log("DE: ConfigStore - init'ing Singleton - filename == " + pFileName);
                    // Recorded last, so the no-argument overload reloads this file only once it
                    // has loaded successfully.
                    setConfigFile(pFileName);
                }
                else {
                    InitLogger.log("DE: ConfigStore - Could not init Singleton - filename == " + pFileName);
                    cs = null;
                }
                m_Configuring = false;
            }
        }
        else                                                            // we already have an object!!!
            cs = gDM;                                     // move our newly gotten object to our reference

        return cs;

    }


    /**
     * Same flow as the String overload, but m_ConfigFile is left unchanged, so a later init()
     * still reads the previous file name.
     */
    public synchronized static ConfigStore getSingleton(Element pConfigData) {
        ConfigStore cs = null;                                          // Set our reference to null
        cs = new ConfigStore();                                             // Create this object

        DEMaster dem = DEMaster.getSingleton();

        ConfigStore gDM = (ConfigStore) dem.getSingletonObject(cs.getClass().getName());     // check to see if there is an existing singlton object

        if (gDM == null) {                                               // there is no defined object !!
            if(!m_Configuring)  {                                       // if we are not already configuring another object...
                m_Configuring = true;                                   // toggle the flag so we don't reentrantally recur off and build more than once
                if (cs.init(pConfigData)) {                             // try to initialize the object and if it works...
                    InitLogger.log("DE: ConfigStore - Entering getSingleton(String) - filename == " + pConfigData);
                    dem.addSingleton(cs, cs.getClass().getName());      // add the singleton reference to our Singletons !
                    InitLogger.log("DE: ConfigStore - init'ing Singleton - filename == " + pConfigData);
                } else {
                    InitLogger.log("DE: ConfigStore - Could not init Singleton - filename == " + pConfigData);
                    cs = null;
                }
                m_Configuring = false;
            }
        }
        else                                                            // we already have an object!!!
            cs = gDM;                                     // move our newly gotten object to our reference

        return cs;

    }


    /**
     * Returns false without throwing when the file is missing, unreadable or not parseable XML.
     * The existing configuration is then kept.
     */
    public boolean init(String lConfigFile) {
        InitLogger.log("DE: ConfigStore - Entering init(String) - configfile == " + lConfigFile);
        if (isOn(1024) || isOn(4))
                getLogger().log(DEMessageFormat.getFormat("ENTR"), new Object[] { "ConfigStore", "init($)" });
        boolean fReturn = false;
        try {
            InitLogger.log("DE: ConfigStore - loading file: " + lConfigFile);
            String XMLString = FileHelpers.loadFile(lConfigFile);
            if (XMLString != null) {
                try {
                    ParseEngine XMLPE = ParseEngine.getSingleton();
                    InitLogger.log("DE: ConfigStore - Parsing XML");
                    Element ConfigNode = XMLPE.parseXML(XMLString);
                    // The parsed root itself is not stored. Only its direct child elements become
                    // entries.
                    fReturn = init(ConfigNode);
                }
                catch (Exception VEierror) {
                    InitLogger.log("DE: ConfigStore - Error - " + VEierror.toString());
                    if (isOn(1024) || isOn(64))
                        getLogger().log(DEMessageFormat.getFormat("ERRR"), "ConfigStore", new Object[] { "init", VEierror.getMessage() });
                }
            } else {
                InitLogger.log("DE: ConfigStore - XMLString == null");
                if (isOn(1024) || isOn(64))
                        getLogger().log(DEMessageFormat.getFormat("NULL"), new Object[] { "ConfigStore", "init", "XMLString" });
                InitLogger.log("ConfigStore.init(String) - could not load config file! - " + lConfigFile);
            }

        }
        catch (FileNotFoundException fnfe) {
            InitLogger.log("ConfigStore.init() - " + fnfe);
        }
        catch (IOException ioe) {
            InitLogger.log("ConfigStore.init() - " + ioe);
        }

        if (isOn(1024) || isOn(4))
                getLogger().log(DEMessageFormat.getFormat("EXIT"), new Object[] { "ConfigStore", "init($)" });
        return fReturn;
    }

    /**
     * A null node leaves the current configuration in place and returns false.
     */
    public boolean init(Element lConfigNode) {
        InitLogger.log(DEMessageFormat.format("ENTR", "ConfigStore", "init(org.dom4j.Eleemtn)"));

        boolean fReturn = false;
        try {
            if (lConfigNode != null) {
                // Replacing discards every previous entry, so names absent from the new node are
                // no longer found.
                if (m_ConfigInfo != null) {
		    InitLogger.log(DEMessageFormat.format("NULL", "ConfigStore", "init", "Clearing the current config node."));
                    m_ConfigInfo.clear();
                    m_ConfigInfo = null;
                }

                InitLogger.log("DE: ConfigStore - Creating object items");
                m_ConfigInfo = new ConfigStore.Items(lConfigNode.createCopy().elements());
                fReturn=true;
            } else {
                InitLogger.log("DE: ConfigStore - ConfigNode == null");
                if (isOn(1024) || isOn(64))
                        getLogger().log(DEMessageFormat.getFormat("NULL"), new Object[] { "ConfigStore", "init", "ConfigNode" });
            }

        }
        catch (Exception ex) {
            InitLogger.log("DE: ConfigStore - Error - " + ex.toString());
            InitLogger.log(DEMessageFormat.format("ERRR", "ConfigStore", "init", ex.getMessage()));
        }
        if (isOn(1024) || isOn(4))
                getLogger().log(DEMessageFormat.getFormat("EXIT"), new Object[] { "ConfigStore", "init($)" });
        return fReturn;
    }

    public boolean init() {
        if (isOn(1024) || isOn(4))
                getLogger().log(DEMessageFormat.getFormat("ENTR"), new Object[] { "ConfigStore", "init()" });
        return init(ConfigStore.getConfigFile());
    }

    /**
     * Clears the configuration data and removes this singleton from the DE Master.
     */
    public synchronized void clearSingleton() {
        // Throws if no configuration was ever loaded. The Items object stays in place, so
        // afterwards lookups return null and getCount returns 0 instead of failing.
        m_ConfigInfo.clear();
        m_ConfigDataElement = null;
        // Drops the previous file name, so a later no-argument getSingleton does not reload that
        // file.
        m_ConfigFile = "";

        DEMaster dem = DEMaster.getSingleton();                         // get the DE Master
        dem.clear(this.getClass().getName());                           // clear your singleton reference

    }



    /**
     * Maps each direct child element's name to that element. When names repeat, the last child
     * wins; two log children leave only the second.
     */
    public static class Items extends HashMap {

        private Items(List lElements) {
            try {
                for(int I = 0; I < lElements.size(); I++) {
                   org.dom4j.Node xn = (org.dom4j.Node) lElements.get(I);
                   if (xn.getNodeType() == org.dom4j.Node.ELEMENT_NODE) {
                                this.put(xn.getName(), xn);
                   }
                   else
                       Log.getSingleton().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"ConfigStore.Items", "Items(List)", "node.getNodeType() is not an element"});
                }
            }
            catch (Exception e) {
                // Entries added before the failure are kept, since the map is not rolled back.
                Log.getSingleton().log(DEMessageFormat.getFormat("ERRR"), new Object[]{"ConfigStore.Items", "Items(List)", e.getMessage()});
            }
        }
    }
}
