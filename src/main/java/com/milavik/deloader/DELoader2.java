package com.milavik.deloader;

import com.dstawd.ecomm.ECommUtilShell;
import com.dstawd.ecomm.IECommUtilShell;
import com.dstawd.ecomm.ISessionShell;
import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.awd.ns2.nsLoader;
import com.milavik.awddom.DocHelper;
import com.milavik.de.DEMaster;
import com.milavik.de.DecisionEngine;
import com.milavik.de.LoadManager;
import com.milavik.de.config.ConfigStore;
import com.milavik.de.contact.util.DBCacheInfo;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.ecomm.ECommError;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

public class DELoader2 {
    static final String CLASS_NAME = "com.milavik.deloader.DELoader2";
    static final String YES_VALUE = "Yes";
    static final String NO_VALUE = "No";
    static final String N_VALUE = "N";
    static final String LOGDELAY_DEFAULT = "2";
    static final String MAINTSLEEP_DEFAULT = "0";
    static final String TRACE_DEFAULT = "EWS";
    static final String MAINTTHREAD_INTERVAL = "1000";
    static final String NSXML_RESOURCE = "/com/milavik/ns.xml";
    public static final String STORESESSIONS_PARAMETER = "STORESESSIONS";
    public static final String STARTNETSERVER_PARAMETER = "STARTNETSERVER";
    static final String LOADERS_PARAMETER = "loaders";
    static final String LOADER_PARAMETER = "loader";
    static final String LOGFILE_PARAMETER = "LOGFILE";
    static final String LOGDELAY_PARAMETER = "LOGDELAY";
    static final String MAINTSLEEP_PARAMETER = "MAINTSLEEP";
    static final String TRACELEVEL_PARAMETER = "TRACELEVEL";
    static final String DECONFIG_PARAMETER = "DECONFIG";
    static final String NSCONFIG_PARAMETER = "NSCONFIG";
    static final String STARTDE_PARAMETER = "STARTDE";
    static final String LOG_NSXML_PARAMETER = "LOG_NSXML";
    static final String NSCFG_DE_LOADERS_PARAMETER = "NSCFG_DE_LOADERS_XML";
    static final String NSCFG_PARAM_PARAMETER = "NSCFG_PARAMETERS_XML";
    static final String NSCFG_PARAM_VALUE = "<Parameters><dummyParam /></Parameters>";
    static final String DEFAULT_CLIENT_PARAMETER = "DEFAULT_CLIENT";
    static final String DBINFO_PARAMETER = "dbInfo";
    static final String ECOMMUTILSHELL_PARAMETER = "ECommUtilShell";
    static final String SESSIONLISTENER_PARAMETER = "SessionListener";
    static final String WRITEREPLACEDCONFIG_PARAMETER = "WRITEREPLACEDCONFIG";

    /**
     * Set once NetServer has been started from the bundled ns.xml resource.
     */
    private static boolean m_bUsingNSXMLResource = false;
    /** The placeholder values NetServer was first started with; a restart uses them again. */
    private static HashMap m_hmNSPlaceHolders = null;

    private static DEMaster m_deMaster = null;
    private static DecisionEngine m_de = null;
    /**
     * Maps a thread name to that thread's own HashMap of named objects; access to it is guarded by
     * m_objSyncThreadLocal.
     */
    private static HashMap m_hmThrdData = null;
    /**
     * Maps a session ID to its ISessionShell; created only by the first initInstance call, so it
     * stays null for the other constructors.
     */
    private static HashMap m_hmSession = null;
    private static ILogManager m_LogMgr = null;
    private static String m_strDefClient = null;
    private static DELoader2 m_deLoader = null;
    private static ClassFactory m_classFactory = new ClassFactory();

    private static IECommUtilShell m_eus = null;
    
    private static Object m_objSyncThreadLocal = new Object();

    // thread for specific maintence tasks
    private static MaintThread m_Thread = null;

    /**
     * Singleton for the default case,
     * Get LogFile, TraceLevel and Delay from the application configuration,
     * Starts MaintThread
     * Initialize Session Management
     * Start DecisionEngine
     * Start NetServer
     */
    public DELoader2() { 

         // The shell is static and is replaced on every construction, before initInstance reads
         // configuration through it.
         m_eus = new ECommUtilShell(getLogger());	

        // Start LogManager
        initInstance();
    }


    /**
     * Singleton for specific ECommUtil (including IScript),
     * Get LogFile, TraceLevel and Delay from the application configuration,
     * Starts MaintThread
     * Initialize Session Management
     * Start DecisionEngine
     * Start NetServer
     */
    public DELoader2(IECommUtilShell eus) { 

         m_eus = eus;

        // Start LogManager
        initInstance();
    }

    /** 
     * Initialize the variables for this instance 
     */
    private void initInstance()
    {
        String strLogFile = null;
        String strLogDelay = null;
        String strMaintSleep = null;
        String strTraceLevel = null;
        String strDEConfig = null;
        String strNSConfig = null;
        // Without configured values NetServer is started and DE is not.
        String strStartNS = YES_VALUE;
        String strStartDE = NO_VALUE;

        strLogFile   = getAppConfigValue(LOGFILE_PARAMETER, false);
        strLogDelay  = getAppConfigValue(LOGDELAY_PARAMETER, false);
        strMaintSleep = getAppConfigValue(MAINTSLEEP_PARAMETER, false);
        strTraceLevel = getAppConfigValue(TRACELEVEL_PARAMETER, false);
		strDEConfig = getAppConfigValue(DECONFIG_PARAMETER, false);
		// NSCONFIG is requested with must_find set, unlike the other parameters.
		strNSConfig = getAppConfigValue(NSCONFIG_PARAMETER, true);

		// start Netserver (if specified in the application configuration)
        String strValue = getAppConfigValue(STARTNETSERVER_PARAMETER, false);
        if (strValue != null)
        {
            strStartNS = strValue;
        }

        // start DE (if specified in the application configuration)
        strValue = getAppConfigValue(STARTDE_PARAMETER, false);
        if (strValue != null)
        {
            strStartDE = strValue;
        }

		// Create the Singleton if it is null
		if (m_deLoader == null)
		{
			System.out.println("DELoader2 starting up...");

			// Set singleton 
			m_deLoader = this;
			
			// Set DefaultClient (if specified in the application configuration)
			strValue = getAppConfigValue(DEFAULT_CLIENT_PARAMETER, 
				false);
			if (strValue != null && strValue.length() > 0)
				m_strDefClient = strValue;
			else
				m_strDefClient=null;

			if ( strLogDelay == null || strLogDelay.length() == 0 )
			{
				strLogDelay = LOGDELAY_DEFAULT;
			}

			// The default of "0" means no maintenance thread unless MAINTSLEEP is configured with
			// a positive number.
			if ( strMaintSleep == null || strMaintSleep.length() == 0 )
			{
				strMaintSleep = MAINTSLEEP_DEFAULT;
			}


			// Start LogManager
			startLogger(strLogFile, strTraceLevel, strLogDelay);

			// Start the thread used for specific maintence tasks
			startMaintThread(strMaintSleep);

			// Now initialize session management...
			if ( m_hmSession == null )
			{
				m_hmSession = new HashMap(50);
			}
			
			// Initialize the data items for each thread
			// and Initialize Session Data
			if ( m_hmThrdData == null )
			{
				m_hmThrdData = new HashMap(50);
			}
			StorageUtils.initStorage();		


			// Start DE if specified in the application configuration
			if (StrUtils.checkStringForBoolean(strStartDE) == true)
			{
				if (getLogger().isOn(64))
				{
					m_LogMgr.log(64, CLASS_NAME, 
						"DELoader2()", "The option to start DE was set to " +
						strDEConfig);
				}
				startDE(strDEConfig);
			}
			else
			{
				if (getLogger().isOn(64))
				{
					m_LogMgr.log(64, CLASS_NAME, 
						"DELoader2()", "Not Starting DE");
				}
			}

		}

		// Start NetServer if specified in the application configuration
		if (StrUtils.checkStringForBoolean(strStartNS) == true)
		{
			startNetServer(strNSConfig, getClass());
		}
		else
		{
			if (getLogger().isOn(64))
			{
				m_LogMgr.log(64, CLASS_NAME, 
					"DELoader2()", "Not Starting NetServer");
				m_LogMgr.log(64, CLASS_NAME, 
					"DELoader2()", "The option to start NetServer was set " +
					"to No");
			}
		}
    }

    
    /**
     * Singleton for java use.
     */
    public DELoader2(String strLogFile, String strTraceLevel, 
        String strLogDelay, String strDEConfig, String strNSConfig) { 

        // strStartNS is fixed at "Yes" here, so NetServer is always started through the final
        // branch.
        String strStartNS = YES_VALUE;


		// Set singleton 
		m_deLoader = this;
			
		if ( strLogDelay == null || strLogDelay.length() == 0 )
		{
			strLogDelay = LOGDELAY_DEFAULT;
		}

		startLogger(strLogFile, strTraceLevel, strLogDelay);

		// Start the thread used for specific maintence tasks
		startMaintThread(MAINTTHREAD_INTERVAL);

		if ( m_hmThrdData == null )
		{
			m_hmThrdData = new HashMap(50);
		}
			
		StorageUtils.initStorage();		

		if (m_de == null)
		{
			if (getLogger().isOn(64))
			{
				m_LogMgr.log(64, CLASS_NAME, 
					"DELoader2()", "Starting the Decision Engine...");
				m_LogMgr.log(64, CLASS_NAME, 
					"DELoader2()", "DEConfig: " + strDEConfig);
			}
			startDE(strDEConfig);
		}

		// Start NetServer unless it is switched off
		if (strStartNS == null) {
			startNetServer(strNSConfig, getClass());
		}
		else if (strStartNS.equalsIgnoreCase(NO_VALUE)) {
			if (getLogger().isOn(64)) {
				m_LogMgr.log(64, CLASS_NAME, 
					"DELoader2()", "Not Starting NetServer");
				m_LogMgr.log(64, CLASS_NAME, 
					"DELoader2()", "The option to start NetServer was set " +
					"to No");
			}
		}
		else {
			startNetServer(strNSConfig, getClass());
		}
    }

    /**
     * Singleton for java use.
     */
    public DELoader2(String strLogFile, String strTraceLevel, String strLogDelay) { 

         // Start LogManager
        startLogger(strLogFile, strTraceLevel, strLogDelay);

        // Start the thread used for specific maintence tasks
        startMaintThread(MAINTTHREAD_INTERVAL);

		// Set singleton 
		m_deLoader = this;
    
    }

    /**
     * Singleton for java use.
     */
    public DELoader2(String strLogFile, String strTraceLevel, String strLogDelay, String strMaintSleep) { 

         // Start LogManager
        startLogger(strLogFile, strTraceLevel, strLogDelay);

        // Start the thread used for specific maintence tasks
		if (strMaintSleep != null)
		{
			startMaintThread(strMaintSleep);
		}

		// Set singleton 
		m_deLoader = this;
    
    }

    /**
     * Singleton for the case in which the LogManager has been
     * provided for the application
     */
    public DELoader2(ILogManager logger) { 

        // Only the logger and the singleton are set; no config, thread data, sessions, DE or
        // NetServer are started.
        m_LogMgr = logger;
		// Set singleton 
		m_deLoader = this;
    }
    
    /**
     * accessor for singleton
     */
    public static DELoader2 getInstance() {
        return m_deLoader;
    }
    
	/**
	* accessor method for the decision engine instance
	*/
	public static DEMaster getDecisionEngine() {
		// When startDE has not run yet this takes the DEMaster singleton without a config file
		// name.
		if ( m_deMaster == null )
		{
			m_deMaster = DEMaster.getSingleton();
		}
		return m_deMaster;
	}

	/**
	* Loads the DecisionEngine using the name specified in the application configuration
	*/
	public final void startDE() {
		if (m_de == null)
		{
			startDE(getAppConfigValue(DECONFIG_PARAMETER, false));
		}
	}

	/**
	* Loads the DecisionEngine using the name specified
	*/
	public final void startDE(String strConfigFile) {

		// This logs without the isOn check, so m_LogMgr must already be set.
		m_LogMgr.log(2, CLASS_NAME, "startDE()", 
			"startDE()");
					
		// The DE is created at most once; later calls with a different config file have no effect.
		if (m_de == null)
		{
			if (getLogger().isOn(64))
			{
				m_LogMgr.log(64, CLASS_NAME, 
					"startDE()", "Starting the Decision Engine...");
				m_LogMgr.log(64, CLASS_NAME, 
					"startDE()", "DEConfig: " + strConfigFile);
			}

			m_deMaster = DEMaster.getSingleton(strConfigFile);
			
			// start decision engine
			m_de = new DecisionEngine();

		}

	}


	/**
     * Returns a map of key/value pairs that map the parameter placeholders
	 * from ns.xml to their replacement value from the application configuration
	 * @return HashMap of placeholder and placeholder replacement values
     */
     private static HashMap getNSParameterReplacements() {
		Set set = null;
		String strKey = null;
		String strValue = null;
		HashMap hmPlaceHolders = null;

		if (m_hmNSPlaceHolders != null)
		{
			return(m_hmNSPlaceHolders);
		}

		// place replacement values for the ns.xml placeholder
		// parameters in a separate hashmap keyed on the placeholder
		// named entity
		hmPlaceHolders = new HashMap();

		if (hmPlaceHolders != null && m_eus != null)
		{
			set = m_eus.getNSCfgKeys();
			if (set != null)
			{
				Iterator itr = null;
				// now put the replacement values in a hashmap
				// keyed off of the placeholder name
				for (itr = set.iterator(); itr.hasNext(); )
				{
					// Null keys are skipped; keys with null values are kept so their placeholders
					// are passed to NetServer with an empty value.
					strKey = (String)itr.next();
					if (strKey == null)
					{
						continue;
					}
		
					strValue = (String)m_eus.getNSCfgData(strKey);
					if (strValue == null)
					{
						hmPlaceHolders.put(strKey, null);
					}
					else
					{
						// If the value expression cannot be resolved, the raw configured value is
						// used unchanged.
						try {
							strValue = StrUtils.checkForValueExpressions(
								m_eus, null, strValue);
						} catch (Exception ignore) {}

						hmPlaceHolders.put(strKey, strValue);
					}
			
					strKey = null;
					strValue = null;
				}
			}
		}

		return(m_hmNSPlaceHolders = hmPlaceHolders);
	}

	/**
     * Returns a byte array representing the data contained within
	 * the passed in stream.
     * Within the streamed data, all text that is surrounded by two
	 * successive left square brackets and two successive right square
	 * brackets is treated as a place holder.  Place holders that have
	 * no entry in hmPlaceHolders are added to it with a null value
	 * (NSCFG_PARAMETERS_XML gets a default parameters element instead).
	 * The data itself is returned unchanged, and the stream is closed.
	 * @param InputStream of the ns.xml file,
	 *        HashMap of place holder, replacment key/values
	 * @return byte array of ns.xml
     */
     private static byte[] getNSXMLByteArray(InputStream is, HashMap hmPlaceHolders) {

		int iCurrChar = 0;
		int iPrevChar = 0;
		StringBuffer sbPrevChar = null;
		boolean bProcessingPlaceHolder = false;
		ByteArrayOutputStream baos = null;
		byte[] baXML = null;

		// Returns null only when there is no stream or no map; an empty stream gives an empty
		// array.
		if (is != null && hmPlaceHolders != null)
		{
			sbPrevChar = new StringBuffer();
			baos = new ByteArrayOutputStream();

			if (baos != null)
			{
				try {

					// One byte is read at a time and every byte is copied to the output unchanged,
					// so placeholders are only recorded here; their values are supplied to
					// NetServer separately as -P parameters.
					while ((iCurrChar = is.read()) != -1)
					{
						if (bProcessingPlaceHolder == true)
						{
							if (iCurrChar == ']' && iPrevChar == ']') {
								
								bProcessingPlaceHolder = false;

								int iLength = sbPrevChar.length();
								// sbPrevChar holds everything after the opening "[[" including the
								// first "]" of the closing pair, so the last character is dropped;
								// for "[[FOO]]" the buffer is "FOO]" and the key is "FOO".
								String strKey = sbPrevChar.substring(0, 
									iLength - 1);

								// empty contents of sbPrevChar for
								// reuse in next iteration
								sbPrevChar.delete(0, iLength);
								
								// if the hashmap that contains replacement
								// values for placeholders from NS.XML doesn't
								// already contain the captured text, then
								// set it to null (or to the default
								// parameters element for NSCFG_PARAMETERS_XML)
								if (!hmPlaceHolders.containsKey(strKey))
								{
									// A placeholder for NSCFG_PARAMETERS_XML with no configured
									// value gets an empty Parameters element rather than null.
									if (strKey.compareTo(NSCFG_PARAM_PARAMETER) == 0)
									{
										hmPlaceHolders.put(strKey, NSCFG_PARAM_VALUE);
									}
									else
									{
										hmPlaceHolders.put(strKey, null);
									}
								}
							}
							else {
								sbPrevChar.append((char)iCurrChar);
							}
						}
						else
						{
							// Entering a placeholder needs two consecutive '[' characters; the
							// second '[' is not added to the key buffer.
							if (iCurrChar == '[' && iPrevChar == '[')
							{
								bProcessingPlaceHolder = true;
							}
						}
					
						// write current char
						baos.write((char)iCurrChar);

						// The previous character is updated after every byte, so "]]" and "[[" are
						// only recognised as adjacent pairs.
						iPrevChar = iCurrChar;
					}
				} catch (IOException ioe) {
					
					if (getLogger().isOn(8))
					{
						getLogger().log(8, CLASS_NAME, 
							"getNSXMLByteArray()", 
							"Problem encountered reading resource ns.xml :" + 
							ioe.getMessage());
					}
				}

				baXML = baos.toByteArray();
			}
		
			baos = null;
			sbPrevChar = null;
		}

		if (is != null)
		{
			try {
				is.close();
			} catch (IOException ignore) {}
		}

		return(baXML);
	}

    /**
     * Initialize the Net Server
     *
     * @param String  - Path name for the ".xml" file from which net server configuration to be read
     * @return boolean
     */
    public static boolean startNetServer( String strNSConfig) {

        HashMap hmPlaceHolders = getNSParameterReplacements();

		if (getLogger().isOn(2))
		{
			m_LogMgr.log(2, CLASS_NAME, "startNetServer()", 
				"startNetServer()");
		}

		if (hmPlaceHolders == null)
		{
			if (getLogger().isOn(8))
			{
				getLogger().log(8, CLASS_NAME, 
					"startNetServer()", 	
					"Problem encountered reading parameter replacements"); 
			}
			return(false);
		}

		return(startNetServerFromExtLocation(strNSConfig, hmPlaceHolders));
	}


	/**
         * Initialize the Net Server from an external location
         *
         * @param String  - Path name for the ".xml" file containing net
         *          server configuration to be read.
         *          HashMap - Contains NS.XML placeholder replacement properties
         * @return boolean
 	 */
	private static boolean startNetServerFromExtLocation( String strNSConfig, HashMap hmPlaceHolders) {

		InputStream is = null;
		byte baXML[] = null;
		
		// A running NetServer is left as is and reported as true; a null map reports the current
		// state without starting anything.
		if (nsLoader.nsIsRunning() || hmPlaceHolders == null)
		{
			return(nsLoader.nsIsRunning());
		}

		// start Netserver from external ns.xml file that contains the
		// DE Loader definitions
		if (getLogger().isOn(64))
		{
			m_LogMgr.log(64, CLASS_NAME, 
				"startNetServer()", "Starting NetServer...");
			m_LogMgr.log(64, CLASS_NAME, 
				"startNetServer()", "NetServer Config Location: " + 
				strNSConfig);
		}

		// On a missing file the stream stays null, getNSXMLByteArray then returns null and the
		// failure is logged a second time below.
		try {
			is = new FileInputStream(strNSConfig);
		} 
		catch (FileNotFoundException fnf) 
		{
			if (getLogger().isOn(8))
			{
				getLogger().log(8, CLASS_NAME, 
					"startNetServerFromExtFileLocation()", 
					"Problem encountered reading ns.xml from location: " +
					strNSConfig);
			}
		}

		baXML = getNSXMLByteArray(is, hmPlaceHolders);

		if (baXML == null)
		{
			if (getLogger().isOn(8))
			{
				getLogger().log(8, CLASS_NAME, 
					"startNetServerFromExtFileLocation()", 
					"Problem encountered reading ns.xml from location:" +
					strNSConfig);
			}
		}
		else
		{
			startNetServerFromByteArray(baXML, hmPlaceHolders);
		}

		return(nsLoader.nsIsRunning());
	}


	/**
     * Initialize the Net Server
     *
     * @param String  - Path name for the ".xml" file from which net server configuration to be read
     * @param Class
     * @return The result of initializing the net server
     */
    public static boolean startNetServer(  String strNSConfig, Class classToLoadResourceFrom) {

		InputStream is = null;
		byte baXML[] = null;
		String strNSExtraLoaders = null;
        HashMap hmPlaceHolders = null;

		if (getLogger().isOn(2))
		{
			m_LogMgr.log(2, CLASS_NAME, "startNetServer()", 
				"startNetServer()");
		}

		// While NetServer is running the configuration is never reloaded here; only the
		// NSCFG_DE_LOADERS_XML loaders are added, and only if the bundled resource was used.
		if (nsLoader.nsIsRunning()) {

			// NetServer has already been started from NS.XML resource, so inject any
			// additional loaders defined by the NSCFG_DE_LOADERS_XML parameter
			if (m_bUsingNSXMLResource == true)
			{
				try
				{
					// check for Value Expressions, and substitute the value
					strNSExtraLoaders = getAppConfigValue(NSCFG_DE_LOADERS_PARAMETER, false);
					strNSExtraLoaders = StrUtils.checkForValueExpressions(
						m_eus, null, strNSExtraLoaders);
					injectLoaders(strNSExtraLoaders);
				}
				catch (Exception e)
				{
					if (getLogger().isOn(8))
					{
						getLogger().log(8, CLASS_NAME, 
							"startNetServer()", "exception encountered:" +
							e.getMessage());
					}
				}
			}

		}
		else
		{
			// load placeholder replacement values 
			hmPlaceHolders = getNSParameterReplacements();

			if (hmPlaceHolders == null)
			{
				if (getLogger().isOn(8))
				{
					getLogger().log(8, CLASS_NAME, 
						"startNetServer()", 	
						"Problem encountered reading parameter replacements"); 
				}
			}
			else
			{
				if (strNSConfig != null)
				{
					// load netserver configuration from strNSConfig (aka ns.xml)
					startNetServerFromExtLocation(strNSConfig, hmPlaceHolders);
				}

				// This runs both when no external path is configured and when starting from it
				// failed.
				if (nsLoader.nsIsRunning() == false)
				{
					// fall back to the NS.XML resource
					m_LogMgr.log(64,
						CLASS_NAME, "startNetServer()", 
						"Starting NetServer from resource NS.XML...");
		
					is = classToLoadResourceFrom.getResourceAsStream(NSXML_RESOURCE);

					baXML = getNSXMLByteArray(is, hmPlaceHolders);

					if (baXML == null)
					{
						if (getLogger().isOn(8))
						{
							getLogger().log(8, CLASS_NAME, 
								"startNetServer()", 	
								"problem encountered reading resource ns.xml");
						}
					}
					else
					{
						// This entry is added before starting so it goes out with the other -P
						// parameters, and only when the bundled resource is used.
						hmPlaceHolders.put(WRITEREPLACEDCONFIG_PARAMETER, N_VALUE);
						// Marks that the bundled ns.xml was used, so a later startNetServer call
						// on a running NetServer injects the extra loaders instead of doing
						// nothing.
						m_bUsingNSXMLResource = true;

						startNetServerFromByteArray(baXML, hmPlaceHolders);
					}
				}
			}
		}

		return(nsLoader.nsIsRunning());

	} // end method startNetServer


	/**
     * Accepts a byte array that contains the configuration data for 
	 * starting the NetServer.  The byte array and the HashMap, containing
	 * placeholder replacement values, are used to inject the NetServer
	 * configuration settings into NetServer.
     * 
     * @param byte array - represents NS.XML configuration
     * @param HashMap - represenets placeholder, replacement values
	 */
	private static void startNetServerFromByteArray(byte ba[], HashMap hm) {

		Set setKeys = null;
		String strPlaceHolder = null;
		String strReplacementValue = null;

		// The array is sized from the map, so every key, including ones that only had null values,
		// produces exactly one argument; the order follows HashMap iteration and is not fixed.
		int iLength = hm.size();
		String strParams[] =  new String[iLength];

		Iterator itr = null;
		setKeys = hm.keySet();

		int iCount = 0;

		for (itr = setKeys.iterator(); itr.hasNext(); )
		{
			strPlaceHolder = (String)itr.next();
			strReplacementValue = (String)hm.get(strPlaceHolder);

			if (strReplacementValue == null)
			{
				// Each placeholder becomes one argument, e.g. key DEFAULT_CLIENT with value ABC
				// gives "-P[[DEFAULT_CLIENT]]=ABC"; a null value gives "-P[[DEFAULT_CLIENT]]=".
				strParams[iCount] = "-P[[" + strPlaceHolder + "]]=";
			}
			else
			{
				strParams[iCount] = "-P[[" + strPlaceHolder + "]]=" +
					strReplacementValue;
			}


			if (getLogger().isOn(2))
			{
				getLogger().log(2, CLASS_NAME, 
					"startNetServerFromByteArray()", 
					"Injecting parameter:" + strParams[iCount]);
			}

			iCount++;
		}

		String strTempLogNSXML = (m_eus == null) ? NO_VALUE : (String)m_eus.getAppCfgParameter(LOG_NSXML_PARAMETER);

		// The substituted text is built only for logging; the byte array given to NetServer still
		// contains the raw placeholders.
		if (StrUtils.checkStringForBoolean(strTempLogNSXML))
		{
			// This decodes with the platform default charset, so the logged text can differ from
			// the bytes for non-ASCII content.
			String strTempXML = new String(ba);
			for (itr = setKeys.iterator(); itr.hasNext(); )
			{
				strPlaceHolder = (String)itr.next();
				strReplacementValue = (String)hm.get(strPlaceHolder);

				if (strReplacementValue == null)
				{
					strTempXML = StrUtils.replace(strTempXML, "[[" + strPlaceHolder + "]]", "");
				}
				else
				{
					strTempXML = StrUtils.replace(strTempXML, "[[" + strPlaceHolder + "]]", strReplacementValue);
				} 
			}

			getLogger().log(2, CLASS_NAME, 
				"startNetServerFromByteArray()", 
				"NS.XML :" + strTempXML);

			strTempXML = null;
		}

		nsLoader.startNetserver(strParams, ba, iLength);

	} // end method startNetServerFromByteArray

    /**
     * Restart Netserver
     */
     public static boolean restartNetServer() {

        String strNSConfig = null;

        m_LogMgr.log(2, CLASS_NAME, "restartNetServer()", 
			"restartNetServer()");

        // restart Netserver only if it is running
        if ( nsLoader.nsIsRunning() )
        {
           strNSConfig = getAppConfigValue(NSCONFIG_PARAMETER, false);

		   // shutdown NetServer
           nsLoader.shutdownNetserver(1);
           
           // restart NetServer (from NSCONFIG, else from the ns.xml resource)
           return(startNetServer(strNSConfig, DELoader2.class));
        }
        else
        {
           return(false);
        }

    }


    /**
     * Restart Netserver
     */
     public static boolean restartNetServer(Class classToLoadResourceFrom) {

        String strNSConfig = null;

        if (getLogger().isOn(2))
		{
			m_LogMgr.log(2, CLASS_NAME, "restartNetServer()", 
				"restartNetServer()");
		}


        // restart Netserver only if it is running
        if ( nsLoader.nsIsRunning() )
        {
           strNSConfig = getAppConfigValue(NSCONFIG_PARAMETER, false);

		   // shutdown NetServer
           nsLoader.shutdownNetserver(1);
           
           // restart NetServer
           return(startNetServer(strNSConfig, classToLoadResourceFrom));
        }
        else
        {
           return(false);
        }
    }


    /**
     * injectLoaders(String strNetServerLoaders)
     * Loads external NetServer configuation into NetServer
     * strXML
     * Returns Nothing
     */
    public static void injectLoaders( String strNetServerLoaders ) {

	   ConfigStore cs = null;
	   Document dom = null;
	   Element listLoadersElem = null, listExternalLoadersElem = null;
       List list = null;
	   Element loaderElem = null;
	
		// A null string returns at once without reloading any loaders.
		if (strNetServerLoaders == null)
		{
			return;
		}

		// in memory "pre-load" of loader configuration from external file
		// into NetServer happens here... 
		// Note: injection into NetServer occurs within loadLoaders() method of the
		//       LoadManager object

		// get handle to the LoadManager object
    	LoadManager loadman = LoadManager.getSingleton();

		try 
		{
			// get handle to the ConfigStore object
			cs = ConfigStore.getSingleton();
    		
			if (cs != null)
			{
				// get handle to the default NS Loaders that are defined
				// within the netserver configuation
				listLoadersElem = cs.getConfigInfo(LOADERS_PARAMETER);
	
				if (listLoadersElem != null)
				{
					// parse strNetServerLoaders
					dom = DocHelper.parseText(strNetServerLoaders);
		
					if (dom != null)
					{
						// Now treverse through the elements in the root tag
						// and pick out all of the  <loader> elements and add them 
						// to the configured loaders
						listExternalLoadersElem = 
							dom.getRootElement();

						list = listExternalLoadersElem.elements(LOADER_PARAMETER);
				
						if (list != null)
						{
							boolean bFound = true;
							int i = 0;
		
							while (i < list.size())
							{
								bFound = true;
								loaderElem = (Element)list.get(i);
								if (loaderElem != null)
								{	
							
									if (getLogger().isOn(2))
									{
										getLogger().log(
											2, 
											CLASS_NAME, 
											"injectLoaders()", 
											"injecting loader:" + 
											loaderElem.asXML());
									}
		
		
									if (bFound)
									{

										// detach current loader element from its
										// parsed document
										loaderElem.detach();
						
										// append current loader element to the
										// configured loaders element
										listLoadersElem.add(loaderElem);
									}
								}
				
								i = i + 1;
							}
						}
					}
				}
			}
	   	
			// set the DE configuration
			loadman.loadLoaders();
		}
		catch (Exception e) 
		{
			// log the exception
			if (getLogger().isOn(8))
			{
				getLogger().log(8, CLASS_NAME, 
									"injectLoaders()", 
										"exception encountered:" +
											e.getMessage());
			}
		}
   }


    /**
     * Returns the IECommUtilShell for the current transaction
     * @return IECommUtilShell
    */
     public static IECommUtilShell getData() {
        return (IECommUtilShell)getData(ECOMMUTILSHELL_PARAMETER);
    }

    /**
     * Stores the IECommUtilShell in the data of the current thread.
     * @param IECommUtilShell
     * @param HttpServletRequest
    */
     public static void setData(IECommUtilShell di, 
        HttpServletRequest request) {
        // Only the shell is stored; the request is not used.
        setData(ECOMMUTILSHELL_PARAMETER, di);
    }

    /**
     * Removes the IECommUtilShell from the thread data
     * at the end of a transaction
     * @return none
    */
     public static void removeData() {
        removeAllData();
    }


    /**
     * Returns the specific Data for the current thread
     * @return Object
    */
     public static Object getData(String strName) {
        // Data is keyed by thread name, so threads that share a name share one data map; pooled
        // threads reuse it until removeAllData is called.
        return (getData(Thread.currentThread().getName(), strName));
    }

    /**
     * Returns specific Data for the given thread
     * @return Object
    */
     public static Object getData(String strThread, String strName) {

        HashMap hmThrdAttr = null;
        Object obj = null;

        synchronized (m_objSyncThreadLocal)
        {
           if ( m_hmThrdData != null )
           {
              // Only the outer lookup is locked; the inner map returned for a thread is used
              // without the lock and should only be touched by its own thread.
              hmThrdAttr = (HashMap)m_hmThrdData.get(strThread);
           }
   
   		   if (hmThrdAttr != null)
           {
              obj = hmThrdAttr.get(strName);
           }      
        }

        return (obj);
    }


    /**
     * Stored specific data in a thread
     * @param String
     *        Object
     * @return none
    */
     public static void setData(String strName, Object obj) {
        setData(Thread.currentThread().getName(), strName, obj);
    }

    /**
     * Stored specific data in a thread
     * @param String - thread name
              String - data name
              Object - data to save
     * @return none
    */
     public static void setData(String strThread, String strName, Object obj) {

        HashMap hmThrdData = null;
	
        synchronized (m_objSyncThreadLocal)
        {
           // initialize thread data if it is null 
           if ( m_hmThrdData == null )
           {
              m_hmThrdData = new HashMap(50);
           }
   
           // get the data for specific thread
           hmThrdData = (HashMap)m_hmThrdData.get(strThread);
   
           // if hash map for the specific thread is null, 
           // create it and store it with the thread name
           if ( hmThrdData == null )
            {
                hmThrdData = new HashMap(50);
                m_hmThrdData.put(strThread, hmThrdData);
            }
   
           // store the object in the hash map for the specific thread
           if ( hmThrdData != null )
            {
                hmThrdData.put(strName, obj);
            }
        }

    }


    /**
     * remove the specific data from hash map  for the current thread
     * @param String
     * @return none
    */
    public static void removeData(String strName) {

        removeData(Thread.currentThread().getName(), strName);
    }


    /**
     * remove the specific data from hash map for the given thread
     * @param String
     *        String
     * @return none
    */
     public static void removeData(String strThread, String strName) {

        HashMap hmThrdData = null;

        synchronized (m_objSyncThreadLocal)
        {
           if ( m_hmThrdData != null )
           {
              hmThrdData = (HashMap)m_hmThrdData.get(strThread);
           }
   
           if ( hmThrdData != null )
           {
              hmThrdData.remove(strName);
           }
        }

    }


    /**
     * remove all the objects from hash map for the current thread
     * @param
     * @return none
    */
    public static void removeAllData() {

        HashMap hmData = null;
        Set set = null;
        Iterator itr = null;
        DBCacheInfo dci = null;
        String strThread = null;

        strThread = Thread.currentThread().getName();

        // Connections are closed before the thread entry is removed below, because the dbInfo map
        // is only reachable through that entry.
        hmData = (HashMap)getData(strThread, DBINFO_PARAMETER);

        if ( hmData != null )
        {
           // disconnect any existing connections
           String strName = null;

           set =  hmData.keySet();
           for (itr = set.iterator(); itr.hasNext();) 
           {
              strName = (String) itr.next();
              
              dci = (DBCacheInfo)hmData.get(strName);

             try {
                 // An open transaction is rolled back before the close so no uncommitted work is
                 // left on the connection.
                 try {
                     if (dci.m_fInTransaction) {
                         dci.m_dbConnection.rollback();
                     }
                 } finally {
                     dci.m_dbConnection.close();
                 }
                 // On SQLException the entry is left in the dbInfo map, but the map itself is
                 // dropped with the thread data below.
                 itr.remove();
                 dci = null;
             } catch (SQLException e) {
                 if (getLogger().isOn(8))
                 {
                     getLogger().log(8, CLASS_NAME, "removeAllData()",
                         "exception encountered:" + e.getMessage());
                 }
               }
              strName = null;
           }

           itr = null;

        }

        synchronized (m_objSyncThreadLocal)
        {
           if ( m_hmThrdData != null )
           {
              m_hmThrdData.remove(strThread);
           }
        }

    }

    /**
     * Store the Connection object in thread specific hash map
     * @param strName - Name of the entry
     * @param objConn - the connection entry to store
     * @return none
    */
    public static void setConnection(String strName, Object objConn) {
        HashMap hmData = null;
        String strThread = null;

        strThread = Thread.currentThread().getName();

        hmData = (HashMap)getData(strThread, DBINFO_PARAMETER);

        if ( hmData == null )
        {
           hmData = new HashMap(50);
           setData(strThread, DBINFO_PARAMETER, hmData);
        }

        if ( hmData != null )
        {
           // Any object can be stored, but getConnection and removeAllData cast entries to
           // DBCacheInfo, so only DBCacheInfo values should be stored.
           hmData.put(strName, objConn);
        }
    }

    /**
     * retrieves the entry for the given Name from hash map
     * @param   String - Name of the Entry
     * @return  DBCacheInfo  
    */
    public static DBCacheInfo getConnection(String strName)
    {
        HashMap hmData = null;
        DBCacheInfo dci = null;

        hmData = (HashMap)getData(Thread.currentThread().getName(), DBINFO_PARAMETER);

        if ( hmData != null )
        {
           dci = (DBCacheInfo)hmData.get(strName);        
        }

        return(dci);
    }


    /**
     * removes the entry for the given Name
     * @param   String - Name of the Entry
     * @return  none
    */
    public static void removeConnection(String strName) {

        HashMap hmData = null;
        hmData = (HashMap)getData(Thread.currentThread().getName(), DBINFO_PARAMETER);

        if ( hmData != null )
        {
           hmData.remove(strName);
        }
    }

    /**
     * sets the m_LogMgr member variable to the object that is passed in
     * @param   ILogManager - the object for LogManager
     * @return  none
    */
    public static void setLogger(ILogManager logger) {
    
        m_LogMgr = logger;
    }

    /**
     * Returns the Logmanager
     * @return ILogManager
    */
    public static ILogManager getLogger() {
        // Lazily starts a logger with no log file, trace level EWS and a delay of 2, so logging
        // calls never see a null manager.
        if ( m_LogMgr == null ) {
           System.out.println("LogManager not started. Starting....");
           startLogger(null,  TRACE_DEFAULT, LOGDELAY_DEFAULT);
        }
        return m_LogMgr;
    }

    /**
     * Retrieves the data stored in session repository
     * @param String
     * @return object
    */
     public static Object getStoredData(String strName) {
        return (StorageUtils.getStoredData(getData(), strName));
    }

    /**
     * Stores data in session repository
     * @param String
     * @param object
     * @return  none
    */
     public static void setStoredData(String strName, Object obj) {
        StorageUtils.setStoredData(getData(), strName, obj);
    }


    /**
     * Removes data stored in session repository
     * @param String
     * @return  none
    */
     public static void removeStoredData(String strName) {
        StorageUtils.removeStoredData(getData(), strName);
    }

    /**
     * Iterator over the stored session data
     * @param none
     * @return Iterator, implements java.util.Iterator
    */
     public static Iterator storedDataIterator() {
        return (StorageUtils.storedDataIterator(getData()));
    }


	/**
	* retrieve the default client
	*/
	public static String getDefaultClient () {
 		return (m_strDefClient);
	}

    /**
     * Create an object through the class factory.
     * @param   String - Class of the Object
     * @param   String - Alias of the Object
     * @return  Object
    */
    public static Object createObject (String strClass , String strAlias ) {
        return (m_classFactory.createObject(strClass,strAlias));
    }

    /**
     * Set length of a stringbuffer to 0
     * @param  - StringBuffer
     * @return None
    */
    public static void clearBuffer(StringBuffer sb) {
        sb.delete(0,sb.length());
    }


    /**
     * Start the logger
     * @param String 
     * @param String 
     * @param String 
     * @return none
    */
    public static void startLogger(String strLogFile, String strTraceLevel, String strLogDelay ) {

        System.out.println("Starting the logger");
        System.out.println("LogFile:    " + strLogFile);
        System.out.println("TraceLevel: " + strTraceLevel);
        System.out.println("Delay:      " + strLogDelay);
    
        if (strLogDelay == null || strLogDelay.length() == 0)
        {
            strLogDelay = LOGDELAY_DEFAULT;
        }

        // On an already running logger only the trace level and the log file change; the delay is
        // ignored.
        if ( m_LogMgr != null ) {
            System.out.println("LogManager already started");
            System.out.println("Updating the trace level");
            System.out.println("Setting the log file");
            m_LogMgr.setTraceLevel(strTraceLevel);
            m_LogMgr.setLogFile(strLogFile);
        }
        else {
            // Integer.parseInt throws NumberFormatException for a delay that is not a plain
            // integer; empty or null was replaced by "2" above.
            m_LogMgr = new LogManager(strLogFile, 
                strTraceLevel, 
                Integer.parseInt(strLogDelay));

            // log
            if (getLogger().isOn(64))
            {
                m_LogMgr.log(64, CLASS_NAME, "DELoader2()", 
                    "DELoader instantiated");
            }

        }

    }



    /**
     * getNewSessionID
     * Generates a new session ID and get ISession details
     * Sets the values in the session
     * Returns the Session ID
     */
    public static String getNewSessionID(IECommUtilShell eci, Element config ) throws ECommError, Exception {
        
        ISessionShell session = null;
        String strVal = null;
 

		// Returns null when no shell or no session is available.
		if (eci != null)
		{
			session = eci.getSession();		

			if (session != null)
			{
				strVal = session.getId();


				// Only add the ISession in sessionmap table if session
				// storing is enabled and
				// (a) We are not using the EComm Framework or 
				// (b) We are using the EcommFramework and Http Session is enabled

				if ( !eci.isEComm() || 
						(StrUtils.checkStringForBoolean
							(eci.getAppCfgParameter("UseHttpSession", true))))
				{
					if (StrUtils.checkStringForBoolean(eci.getAppCfgParameter(STORESESSIONS_PARAMETER, true)))
					{
						if (m_hmSession != null)
					    {
							synchronized (m_hmSession)
							{
								m_hmSession.put(strVal, session);
							}
						}
					}
				}

				// The timeout binding is configured for every new session, whether or not it was
				// stored in the map.
				configureSessionTimeout(eci, session, config);
			}
		}

        if (getLogger().isOn(2))
        {
            getLogger().log(2, CLASS_NAME,
                    "getNewSessionID()",
                    "New Session generated: " + strVal);
        }

        return (strVal);
    }


    /**
     * findSession
     * Finds the given session ID From the session Table
     * and returns as ISession
     */
    public static ISessionShell findSession(String strID) {
        if (m_hmSession != null)
        {
            synchronized (m_hmSession)
            {
                return (ISessionShell) m_hmSession.get(strID);
            }
        }
        else
            return null;
    }

    /**
     * Clear the session Table
     */
    public  static void clearStoredSessions() {
        if (m_hmSession != null)
        {
            synchronized (m_hmSession)
            {
                m_hmSession.clear();
            }
        }
    }

    /**
     * Remove the specific session from the sessionmap
     * @param String (Session ID, or "*" for all sessions)
     */
    public  static void removeSessionMapEntry(String strSession) {
        if ((m_hmSession != null) && (strSession != null))
        {
            // "*" clears every stored session instead of removing one ID.
            synchronized (m_hmSession)
            {
                if ( strSession.compareTo("*") == 0 )
                {
                    m_hmSession.clear();
                }
                else
                {
                   m_hmSession.remove(strSession);
                }
            }
        }

    }


    /**
     * Remove the entries of invalidated sessions from the sessionmap
     * @param none
     * RETURN none
     */
    public  static void cleanSessionMapEntries() {

        Iterator itr = null;
        Map.Entry me = null;
        ISessionShell session = null; 
		boolean valid = false;

        // m_hmSession is not null-checked here, so the map must have been created by initInstance.
        synchronized (m_hmSession)
        {
        for (itr= m_hmSession.entrySet().iterator(); itr.hasNext(); )
        {
          me = (Map.Entry) itr.next();
          session = (ISessionShell) me.getValue();
          if (session != null)
          {
			  valid = false;
			  
			  // A session that throws IllegalStateException on getDataNames is treated as
			  // invalidated and removed; null values are kept.
			  try {
				session.getDataNames();
				valid = true;
			  } catch(IllegalStateException ise) {}

              if (valid == false)
              {
                itr.remove();
              }
           }
        }
        }
    }

    // configureSessionTimeout
    // Set the session binding so that when the session times out, 
    // various objects can be cleaned up
    //
    // called after every new session is configured
    public  static void configureSessionTimeout(IECommUtilShell eci, ISessionShell session, Element config)
    {
        boolean useBinding = false;

		if (eci != null)
		{
			useBinding = StrUtils.checkStringForBoolean(
            eci.getAppCfgParameter("UseSessionBinding", true));

			if (useBinding)
			{
				if (getLogger().isOn(2))
				{
					getLogger().log(2, CLASS_NAME,
						"getNewSessionID()",
						"UseBinding is TRUE: Creating SessionBindingListener");
				}
       
				// The listener is created only once per session; it captures the shell stored for
				// the current thread, so setData must have run first.
				if (((SessionBindingListener) session.getSessionData(SESSIONLISTENER_PARAMETER)) == null)
				{
					session.setSessionData(SESSIONLISTENER_PARAMETER,
					new SessionBindingListener(getData(), config));
				}
			}
		}

    } // end method


    /**
     * Starts the maintenance thread with the given interval,
     * if it is not running yet
     */
    private final void startMaintThread( String strMaintSleep)
    {
        int iInterval = 0;

        // only start the thread for a positive interval
        if ( m_Thread == null && (iInterval = Integer.parseInt(strMaintSleep)) > 0 )
        {
			if (getLogger().isOn(64))
			{
				m_LogMgr.log(64, CLASS_NAME,
					"DELoader2()", "Staring the Maintenance Thread...");
			}

			System.out.println("Starting the Maintenance Thread...");
            // m_Thread is static, so at most one maintenance thread is started for all instances.
            m_Thread = new MaintThread(iInterval);
        }
    }  // end startMaintThread

    /**
     * Calls the getAppCfgParameter() method from ECommUtilShell
     * @param strKey the name of the parameter to get.
     * @param must_find should an exception be thrown if parameter doesn't exist
     * @return returns the parameter value, or null if no ECommUtilShell is set
     */
     public static String getAppConfigValue(String strKey, boolean must_find)
     {
         String strAppVal = null;
        
         // Returns null when no shell has been set, so startup values fall back to their defaults.
         if ( m_eus == null ) {
            return (null);
         }

		 strAppVal = m_eus.getAppCfgParameter(strKey, must_find);

         return(strAppVal);			
     }


} // end DELoader2
