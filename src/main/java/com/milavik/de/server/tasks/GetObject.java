package com.milavik.de.server.tasks;

import com.milavik.de.ReturnCode;
import com.milavik.de.contact.tasks.ComponentBase;
import com.milavik.de.contact.util.Database;
import com.milavik.de.contact.util.IDatabase;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.List;

import org.dom4j.Element;

/**
 * Retrieves transaction, case, source and folder objects from the database
 * and writes them into the request document.
 * <p>
 * Create times are written with the timezone difference (e.g. -05:00 or +06:00).
 */

public class GetObject extends ComponentBase {

    /**
     * Unique serialized ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Class Name
     */
    static final String CLASS_NAME = "com.milavik.de.server.tasks.GetObject";

    /**
     * The leading part of an id is the create date-time, characters 0 to 25.
     */
    static final int CRDATTIMSIZE = 26;

    /**
     * The record code follows the create date-time at character 26. Its first letter picks the
     * query in execute.
     */
    static final int RECORDCDSIZE = 1;

    /**
     * The trailing create node is characters 27 and 28.
     */
    static final int CRNODESIZE = 2;

    /**
     * The full id length is 26 + 1 + 2 = 29. extractID ignores ids of any other length.
     */
    static final int IDSIZE = 29;

    // Definitions of variables used by this get object task.

    private String m_strReturn = "Object was retrieved";

    /**
     * This is replaced only when the request carries xml:lang, which is lowercased, so a reused
     * instance keeps the previous request's value.
     */
    private String m_strLangID = "us-en";

    /**
     * "1.0" makes writeCSD write workStep with a status attribute. It is replaced only when the
     * request has a version attribute.
     */
    private String m_strVersion = "1.0";

    /**
     * This is compared with each object's lock holder to decide whether workflow steps are
     * fetched.
     */
    private String m_strUserID = null;

    // Document request members
    private String m_strExpand = null;

    private String m_strAssign = null;

    private String m_strHistory = null;

    /**
     * extractID sets this from the id attribute, following the layout in the size constants.
     */
    private String m_strCrdattim = null;

    private String m_strRecordCD = null;

    private String m_strCrNode = null;

    /**
     * The offset string, such as "-05:00", is appended to every timestamp and is filled once per
     * instance.
     */
    private String m_strTimezone = null;

    // Database connection settings

    private String m_strClassName = null;

    private String m_strDriverName = null;

    private String m_strDataSource = null;

    private String m_strConnectString = null;

    private String m_strDBUserID = null;

    private String m_strDBPassword = null;

    private String m_strTransName = null;

    /**
     * m_fLobs and m_fTopLobs both only gate writeLob; business data is written when either one is
     * true.
     */
    private boolean m_fLobs = true;

    private boolean m_fTopLobs = false;

    /**
     * True for expand DOWN, Y or ALL; m_fFullExpand is also true for Y and ALL.
     */
    private boolean m_fExpand = false;

    private boolean m_fFullExpand = false;

    private boolean m_fAnnotate = false;

    private boolean m_fContentServices = true;

    /**
     * Null until the first execute or a call to setIndexNames. Entries 0-3 name the index nodes.
     */
    private java.util.Vector m_vIndexNames = null;

    private com.milavik.de.contact.util.IDatabase m_db = null;

    /**
     * A descendant XPath, evaluated against the request element.
     */
    private String m_strSource = ".//getObject";

    /**
     * Constructor
     */
    public GetObject() {
        // Keeps the text after the last dot, which is "GetObject".
        m_strName = CLASS_NAME.substring(CLASS_NAME.lastIndexOf('.') + 1, CLASS_NAME.length());
    } // End of default constructor

    /**
     * Overrides base class's execute(...) to provide implementation of GetObject
     * 
     * @param requestdoc This is the current deList token.
     * 
     * @return ReturnCode the return code and description.
     */
    public final ReturnCode execute(Element requestdoc) {

        // Codes set below are 1 for no source node, 2 for a missing DST or AWD node, 3 when the
        // database object is not created and 4 when the open fails. Otherwise the code comes from
        // the last work object handled.
        ReturnCode resultRc = new ReturnCode("GetObject");

        // This stays 999 when the AWD node has no transaction, case, source or folder child. After
        // the loop it holds only the last work object's code.
        int rc = 999;
        String description;
        m_strReturn = "Object was retrieved";
        Element dstNode = null;
        Element awdNode = null;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "execute()");

        Element sourceNode = null;
        Element databaseElement;
        String sourceNodeName = "";

        // Use the database info of the source node to connect to the database
        if ((sourceNode = (Element) requestdoc.selectSingleNode(m_strSource)) != null) {
            databaseElement = (Element) sourceNode.selectSingleNode("database");
            sourceNodeName = sourceNode.elementText("sourceNode");
            m_strClassName = databaseElement.elementText("databaseClass");
            // The database class name must be read first because it picks the IDatabase
            // implementation. The connection settings are read only once an object exists.
            if ((m_db = getDatabaseObject()) != null) {
                m_strDriverName = databaseElement.elementText("driverName");
                m_strDataSource = databaseElement.elementText("dataSource");
                m_strConnectString = databaseElement.elementText("connectString");
                m_strDBUserID = databaseElement.elementText("userID");
                m_strDBPassword = databaseElement.elementText("password");
                m_strTransName = databaseElement.attributeValue("transactionName");
                // openDatabase applies the transaction name read above before it opens the
                // connection.
                if (openDatabase(m_db)) {
                    if (DELoader2.getLogger().isOn(2))
                        DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                            "SourceNode: " + sourceNode.asXML());

                    // sourceNodeName is itself an XPath taken from the request and is evaluated
                    // against the whole request document.
                    if ((dstNode = (Element) requestdoc.selectSingleNode(sourceNodeName)) != null) {
                        awdNode = (Element) dstNode.selectSingleNode("AWD");
                        String lang = null;
                        String ver = null;

                        // Code 2 is also used below for a missing DST node.
                        if (awdNode == null) {
                            resultRc.setCode(2);
                            resultRc.setDescription("AWD node not found");
                            m_db.close();
                            return resultRc;
                        }

                        // The password element is detached after the user ID is read, so it is not
                        // left in the document that goes back.
                        Element pwdNode = (Element) awdNode.selectSingleNode("password");

                        // Get the lang id from the request
                        if ((lang = dstNode.attributeValue("xml:lang")) != null)
                            m_strLangID = lang.toLowerCase();

                        // Get the version from the request
                        if ((ver = dstNode.attributeValue("version")) != null)
                            m_strVersion = ver;

                        if (DELoader2.getLogger().isOn(2)) {
                            DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                                "LangID: " + m_strLangID);
                            DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                                 "Version: " + m_strVersion);
                        }

                        // Get the time zone difference from UTC
                        if (m_strTimezone == null)
                            m_strTimezone = getTimeZone();

                        // Populate index field names
                        if (m_vIndexNames == null)
                            populateIndexFieldNames();

                        // Get the user ID
                        m_strUserID = awdNode.elementText("userID");

                        // Remove the password
                        if (pwdNode != null)
                            pwdNode.detach();

                        // Loop through the transaction, case, source, folder nodes
                        List workobjs = awdNode.selectNodes("*[" + " name()='transaction'"
                                + " or name()='case'" + " or name()='source'" + " or name()='folder']");

                        if (workobjs != null && workobjs.size() > 0) {
                            Element workobj = null;
                            String lobs = null;

                            // Each work object is filled in place in the request document. The
                            // flags below are reset for every object, so one object's options
                            // never carry into the next.
                            for (int i = 0; i < workobjs.size(); i++) {
                                workobj = (Element) workobjs.get(i);

                                // Break apart the id so we know what was requested
                                extractID(workobj);

                                // Determine the level of business data we need to
                                // get.
                                lobs = workobj.attributeValue("getBusinessData");
                                // The default is full business data. "N" turns it off, and
                                // "TOPONLY" sets m_fTopLobs instead. Any other value, or no
                                // attribute, keeps full data.
                                this.m_fLobs = true;
                                this.m_fTopLobs = false;
                                if (lobs != null) {
                                    // Request-only attributes are removed so they do not appear on
                                    // the element that goes back.
                                    XMLHelpers.removeAttribute(workobj, "getBusinessData");
                                    if (lobs.equalsIgnoreCase("N"))
                                        this.m_fLobs = false;
                                    else if (lobs.equalsIgnoreCase("TOPONLY")) {
                                        this.m_fLobs = false;
                                        this.m_fTopLobs = true;
                                    }
                                }

                                // Get rid of the getSubdocument attribute
                                if ((workobj.attributeValue("getSubdocument")) != null)
                                    XMLHelpers.removeAttribute(workobj, "getSubdocument");

                                // Determine if we need to expand
                                this.m_fExpand = false;
                                this.m_fFullExpand = false;
                                // "Y" and "ALL" mean full expand and "DOWN" means expand without
                                // it. Any other value turns expansion off.
                                if ((this.m_strExpand = workobj.attributeValue("expand")) != null) {
                                    XMLHelpers.removeAttribute(workobj, "expand");
                                    if (m_strExpand.equalsIgnoreCase("Y") || m_strExpand.equalsIgnoreCase("ALL"))
                                        this.m_fFullExpand = true;
                                    if (m_strExpand.equalsIgnoreCase("DOWN") || m_strExpand.equalsIgnoreCase("Y") || m_strExpand.equalsIgnoreCase("ALL"))
                                        this.m_fExpand = true;
                                }

                                // Determine if history is required
                                if ((this.m_strHistory = workobj.attributeValue("history")) != null)
                                    XMLHelpers.removeAttribute(workobj, "history");

                                // Get rid of the lock attribute
                                if ((workobj.attributeValue("lock")) != null)
                                    XMLHelpers.removeAttribute(workobj, "lock");

                                // Get rid of the unlock attribute
                                if ((workobj.attributeValue("unlock")) != null)
                                    XMLHelpers.removeAttribute(workobj, "unlock");

                                // Determine if assignment is required
                                if ((this.m_strAssign = workobj.attributeValue("assignTo")) != null)
                                    XMLHelpers.removeAttribute(workobj, "assignTo");

                                // Skip an object whose id could not be read
                                if (m_strRecordCD == null)
                                    continue;

                                // Retrieve the requested data and write to the output doc
                                // Check to determine if this is an expand "down" request
                                if (m_fExpand) {
                                    // Remove the request element
                                    workobj.detach();
                                    // The request element was detached just above, so the expanded
                                    // tree is built directly under the AWD node in its place.
                                    rc = expandDown(m_db, awdNode, m_strCrdattim, m_strRecordCD, m_strCrNode);
                                } else {
                                    // Determine which query to execute based on the record code
                                    switch (m_strRecordCD.charAt(0)) {
                                        // Cases and transactions share one query, folders use 'F'
                                        // and sources use 'O'. Any other first letter writes
                                        // nothing and leaves rc as it was.
                                        case 'C':
                                        case 'T':
                                            rc = getWork(m_db, workobj, m_strCrdattim, m_strRecordCD, m_strCrNode);
                                            break;
                                        case 'F':
                                            rc = getFolder(m_db, workobj, m_strCrdattim, m_strRecordCD, m_strCrNode);
                                            break;
                                        case 'O':
                                            rc = getSource(m_db, workobj, m_strCrdattim, m_strRecordCD, m_strCrNode);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                        }
                        // m_strReturn holds the last exception text recorded by a get method in
                        // this request, or its initial message if none was recorded.
                        description = m_strReturn;
                    } else {
                        rc = 2;
                        description = "DST node not found";
                    }

                    // After the query completes close down the database
                    if (rc != 0) {
                        if (DELoader2.getLogger().isOn(8))
                            DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
                                "closing the database");
                    }
                    // The connection is closed whatever rc holds; the log line above fires only
                    // for a nonzero code.
                    m_db.close();
                } else {
                    rc = 4;
                    description = "Error openning the database";
                }
            } else {
                rc = 3;
                description = "Error creating the database object";
            }
        } else {
            rc = 1;
            description = "Invalid request format. Source node not found.";
        }

        resultRc.setCode(rc);
        resultRc.setDescription(description);

        return resultRc;

    } // End of execute(...)

    // Utility routines for GetObject

    /**
     * Method:   getTimeZone()
     * 
     * Returns the difference between UTC and local time based on
     *    the local machine
     * 
     * @return String the string value of the time zone
     */
    private final String getTimeZone() {
        // Convert offset from milliseconds to minutes
        Calendar curCal = Calendar.getInstance();
        // ZONE_OFFSET plus DST_OFFSET gives the current UTC offset in milliseconds, positive east
        // of UTC. It is taken for the present moment and then applied to every timestamp in the
        // document, whatever date that timestamp carries.
        int offsetMillis = curCal.get(Calendar.ZONE_OFFSET) + curCal.get(Calendar.DST_OFFSET);
        // Negating flips the sign, so a zone west of UTC gives a positive count. For UTC-5 the
        // offset is -18,000,000 ms, which gives 300 minutes, hour 5 and minute 0.
        int offsetMinutes = -offsetMillis / (60 * 1000);
        // Java division truncates toward zero, so -330 minutes gives -5 hours and -30 minutes.
        // Math.abs keeps the sign out of the digits.
        int hourOffset = Math.abs(offsetMinutes / 60);
        int minOffset = Math.abs(offsetMinutes % 60);
        StringBuffer strOffset = new StringBuffer(64);
        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "getTimeZone()", "getTimeZone()");

        // Format is like -06:00
        if (offsetMinutes < 0)
            strOffset.append("+");
        else
            strOffset.append("-");

        // Single digits are padded to two, so 5 becomes "05". With the sign rule above, UTC-5
        // yields "-05:00", UTC+5:30 (offsetMinutes -330) yields "+05:30", and UTC itself yields
        // "-00:00".
        if (hourOffset < 10)
            strOffset.append("0");
        strOffset.append(Integer.toString(hourOffset));

        strOffset.append(":");

        if (minOffset < 10)
            strOffset.append("0");
        strOffset.append(Integer.toString(minOffset));

        return strOffset.toString();
    } // End of getTimeZone()

    /**
     * Method:   populateIndexFieldNames()
     * 
     * Gets the names for the index fields from the W24U999S table
     * 
     * @return Nothing
     */
    private final void populateIndexFieldNames() {
        // Positions 0 to 3 of the result name the INXFLD01 to INXFLD04 nodes written by
        // writeParentCommon and writeChildCommon.
        String sql = "select dataname from w24u999s where inxflag = 'Y' order by inxfldname";
        java.sql.ResultSet fields = null;
        int i = 0;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "populateIndexFieldNames()",
                "populateIndexFieldNames()");

        try {
            // Create a vector for the field names we want to get
            this.m_vIndexNames = new java.util.Vector();
            // Defaults are set for five positions, so any position the table does not fill keeps
            // its LOBCALLn name.
            this.m_vIndexNames.insertElementAt("LOBCALL0", 0);
            this.m_vIndexNames.insertElementAt("LOBCALL1", 1);
            this.m_vIndexNames.insertElementAt("LOBCALL2", 2);
            this.m_vIndexNames.insertElementAt("LOBCALL3", 3);
            this.m_vIndexNames.insertElementAt("LOBCALL4", 4);

            // Execute the request
            if ((fields = m_db.query(sql, null, 2L)) != null) {
                // Parse through all of the records returned
                while (Database.next(fields)) {
                    if (DELoader2.getLogger().isOn(2))
                        DELoader2.getLogger().log(2, CLASS_NAME, "populateIndexFieldNames()",
                            Database.trimField(fields, 1));

                    // Rows overwrite positions 0, 1, 2 and so on, in inxfldname order. A sixth row
                    // calls setElementAt past the end; the exception is caught below, and the
                    // first five names stay in place.
                    m_vIndexNames.setElementAt(Database.trimField(fields, 1), i++);
                }
                fields.close();
            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "populateIndexFieldNames()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "populateIndexFieldNames()", e);
        }
    } // End of populateIndexFieldNames

    /**
     * Method:   extractID(Element)
     * 
     * Breaks out the id element into its component parts so we can retrieve the
     *    requested information.
     * 
     * @param workobj the target work object
     * 
     * @return Nothing
     */
    private final void extractID(Element workobj) {
        String id = workobj.attributeValue("id");
        String element = null;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "extractID()", "extractID()");

        // If the id is missing, is not exactly IDSIZE long, or sits on another element,
        // m_strCrdattim, m_strRecordCD and m_strCrNode are left null.
        this.m_strCrNode = null;
        this.m_strRecordCD = null;
        this.m_strCrdattim = null;
        if (id != null) {
            element = workobj.getName();

            // Validate the id for the element and store the results
            if (id.length() == IDSIZE) {
                if (element.equalsIgnoreCase("case")
                   || element.equalsIgnoreCase("transaction")
                   || element.equalsIgnoreCase("source")
                   || element.equalsIgnoreCase("group")
                   || element.equalsIgnoreCase("folder")) {
                    // A 29-character id splits as characters 0-25 for the create date-time,
                    // character 26 for the record code and characters 27-28 for the create node.
                    this.m_strCrNode = id.substring(CRDATTIMSIZE + RECORDCDSIZE, CRDATTIMSIZE
                                   + RECORDCDSIZE + CRNODESIZE);
                    this.m_strRecordCD = id.substring(CRDATTIMSIZE, CRDATTIMSIZE + RECORDCDSIZE);
                    this.m_strCrdattim = id.substring(0, CRDATTIMSIZE);
                }
            }
        }
    }

    /**
     * Method:   getSource(Database, Element, String, String, String)
     * 
     * @param db the database object
     * @param workobj the target work object
     * @param crdattim the timestamp from the requested object
     * @param recordCd the recordCD from the requested object
     * @param crNode the node from the requested object
     * 
     * @return int the return code
     */
    private final int getSource(com.milavik.de.contact.util.IDatabase db, Element workobj,
        String crdattim, String recordCd, String crNode) {
        com.milavik.de.contact.util.Parm parm = null;
        String parmName = "GETSRCO (?,?,?,?,?,?,?,?,?,?,?,?,?)"; // SP name and parms
        java.sql.ResultSet objectdata = null;
        int rc = 0;
        java.util.Vector oracleParms = null;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "getSource()", "getSource()");

        try {
            // Define the vendor specific parameters used to open
            // cursors for the union SP to get the records to create the
            // source node for the database
            oracleParms = new java.util.Vector(12);
            // Parameters are positional: the user ID, create date-time, record code, node,
            // language and history flag are bound in the order added, so this order must match the
            // stored procedure's parameter list.
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    this.m_strUserID));

            // For positional parms, the parms set in the constructor
            // will retain the order when being extracted and set.
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    crdattim));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    recordCd));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    crNode));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    this.m_strLangID));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    this.m_strHistory));

            // Set the cursor parameters with default constructors
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            // Seven cursor outputs follow the inputs. The main rows come back from query, and
            // writeLob and writeHistory fetch further result sets through db.getResultSet(), two
            // and four respectively.
            parm.setOutParameter(true);
            oracleParms.addElement(parm);

            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);

            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);

            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);

            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);

            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);

            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);

            // Execute the request against the object table to get
            // all of the objects associated with the request
            if ((objectdata = db.query(parmName, oracleParms, 1L)) != null) {
                // Every returned row writes into the same workobj element.
                String unitCd = null;
                String workType = null;

                // Parse through all of the records returned
                while (com.milavik.de.contact.util.Database.next(objectdata)) {
                    // Get the business area and work type for the source
                    unitCd = Database.trimField(objectdata, "UNITCD");
                    // The unit code and work type are kept for writeLob, which runs before
                    // writeHistory for each row.
                    workType = Database.trimField(objectdata, "WRKTYPE");

                    // Write out the Object information associated
                    // with the record code.
                    writeParentSource(workobj, objectdata);

                    // Write customscreen, exthost, and externalSystem
                    writeCSD(workobj, objectdata, "O", "");

                    // Write out all of the business data. This call is conditional
                    // based on the level set by the "getBusinessData" attribute.
                    if (m_fLobs || m_fTopLobs)
                        writeLob(db, workobj, crdattim, "O", crNode, unitCd, workType);

                    // Write out the history (passing the base history node
                    // from the requesting deList)
                    if (m_strHistory != null && m_strHistory.equalsIgnoreCase("Y"))
                        writeHistory(db, workobj.addElement("history"), crdattim, recordCd, crNode);

                    // Write the assign to if it was requested
                    if (m_strAssign != null)
                        workobj.addAttribute("assignTo", m_strAssign);
                }

            }
        } catch (Exception e) {
            // Any exception ends this object with 999, and execute copies m_strReturn into the
            // description it returns.
            rc = 999;
            m_strReturn = "Exception caught: " + e.toString();
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "getSource()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "getSource()", e);
        }

        return rc;
    } // End of getSource()

    /**
     * Method:   getWork(Database, Element, String, String, String)
     * 
     * @param db the database object
     * @param workobj the target work object
     * @param crdattim the timestamp from the requested object
     * @param recordCd the recordCD from the requested object
     * @param crNode the node from the requested object
     * 
     * @return int the return code
     */
    private final int getWork(com.milavik.de.contact.util.IDatabase db, Element workobj,
        String crdattim, String recordCd, String crNode) {
        com.milavik.de.contact.util.Parm parm = null;
        // There are thirteen placeholders: six inputs, then seven cursor outputs.
        String parmName = "GetWorkObj (?,?,?,?,?,?,?,?,?,?,?,?,?)"; // SP name and
        // parms to read for 6 "in" variables and 7 "out" parms
        java.sql.ResultSet workdata = null;
        String workType = null;
        String unitCd = null;
        int rc = 0;
        java.util.Vector oracleParms = null;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "getWork()", "getWork()");

        try {
            // Define the vendor specific parameters used to open
            // cursors for the union SP to get the records to create the
            // work node for the database
            oracleParms = new java.util.Vector(13);
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    this.m_strUserID));
            // For positional parms, the parms set in the constructor
            // will retain the order when being extracted and set.
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                   crdattim));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    recordCd));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    crNode));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    this.m_strLangID));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    this.m_strHistory));

            // Set the cursor parameters with default constructors
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);

            // Execute the request against the object table to get
            // all of the objects associated with the request
            if ((workdata = db.query(parmName, oracleParms, 1L)) != null) {
                // Only the first record is used
                if (workdata != null) {
                    if (com.milavik.de.contact.util.Database.next(workdata)) {
                        // Get specific variables
                        workType = Database.trimField(workdata, "P_TYPE");
                        // P_STATCD is passed to writeCSD separately as the status value.
                        unitCd = Database.trimField(workdata, "P_UNITCD");

                        // Write out the Card information associated with the
                        // record code.
                        writeParentWork(workobj, workdata);

                        // Write customscreen, exthost, and externalSystem
                        writeCSD(workobj, workdata, recordCd, Database
                                .trimField(workdata, "P_STATCD"));

                        // Write out all of the business data. This call is conditional
                        // based on the level set by the "getBusinessData" attribute.
                        if (m_fLobs || m_fTopLobs)
                            writeLob(db, workobj, crdattim, recordCd, crNode, unitCd, workType);

                        // Write out the history (passing the base
                        // history node
                        // from the requesting deList)
                        if (m_strHistory != null && m_strHistory.equalsIgnoreCase("Y"))
                            writeHistory(db, workobj.addElement("history"), crdattim, recordCd,
                                    crNode);
                    }
                }
            }
        } catch (Exception e) {
            rc = 999;
            m_strReturn = "Exception caught: " + e.toString();
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "getWork()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "getWork()", e);
        }

        return rc;
    } // End of getWork()

    /**
     * Method:   getFolder(Database, Element, String, String, String)
     * 
     * @param db the database object
     * @param workobj the target work object
     * @param crdattim the timestamp from the requested object
     * @param recordCd the recordCD from the requested object
     * @param crNode the node from the requested object
     * 
     * @return int the return code
     */
    private final int getFolder(com.milavik.de.contact.util.IDatabase db, Element workobj,
        String crdattim, String recordCd, String crNode) {
        com.milavik.de.contact.util.Parm parm = null;
        String parmName = "GETFLRO (?,?,?,?,?,?,?,?,?,?,?,?,?)"; // SP name and parms to
        // read for 6 "in" variables and 7 "out" parms
        java.sql.ResultSet folderdata = null;
        String objectType = null;
        String unitCd = null;
        String foldType = null;
        int rc = 0;
        java.util.Vector oracleParms = null;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "getFolder()", "getFolder()");

        try {
            // Define the vendor specific parameters used to open
            // cursors for the union SP to get the records to create the
            // folder node for the database
            oracleParms = new java.util.Vector(13);
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    this.m_strUserID));
            // For positional parms, the parms set in the constructor
            // will retain
            // the order when being extracted and set.
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    crdattim));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    recordCd));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    crNode));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    this.m_strLangID));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    this.m_strHistory));

            // Set the cursor parameters with default constructors
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);

            // Execute the request against the object table to get
            // all of the objects associated with the request
            if ((folderdata = db.query(parmName, oracleParms, 1L)) != null) {
                // Parse through all of the records returned
                while (com.milavik.de.contact.util.Database.next(folderdata)) {
                    // Get specific variables
                    unitCd = Database.trimField(folderdata, "UNITCD");
                    foldType = Database.trimField(folderdata, "FOLDTYPE");
                    // Business data is always requested with record type "F" for a folder, while
                    // history uses the record code from the id.
                    objectType = "F";

                    // Write out the Card information associated with the
                    // record code.
                    writeParentFolder(workobj, folderdata);

                    // Write customscreen, exthost, and externalSystem
                    writeCSD(workobj, folderdata, "F", "");

                    // Write out all of the business data. This call is conditional
                    // based on the level set by the "getBusinessData" attribute.
                    if (m_fLobs || m_fTopLobs)
                        writeLob(db, workobj, crdattim, objectType, crNode, unitCd, foldType);

                    // Write out the history (passing the base history node from
                    // the requesting deList)
                    if (m_strHistory != null && m_strHistory.equalsIgnoreCase("Y"))
                        writeHistory(db, workobj.addElement("history"), crdattim, recordCd, crNode);
                }
            }
        } catch (Exception e) {
            rc = 999;
            m_strReturn = "Exception caught: " + e.toString();
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "getFolder()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "getFolder()", e);
        }

        return rc;
    } // End of getFolder()

    /**
     * Method:   getDatabaseObject()
     * 
     * Determines database object instantiation based on DeList or default
     * 
     * @return database the database object
     */
    private final com.milavik.de.contact.util.IDatabase getDatabaseObject() {
        com.milavik.de.contact.util.IDatabase database = null;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "getDatabaseObject()", "getDatabaseObject()");

        // An empty or missing databaseClass falls back to the default Database. A named class that
        // cannot be created yields null, which execute reports as code 3.
        if (this.m_strClassName != null && this.m_strClassName.length() > 0) {
            if (DELoader2.getLogger().isOn(2))
                DELoader2.getLogger().log(2, CLASS_NAME, "getDatabaseObject()",
                    "Found database Class: " + this.m_strClassName);
            database = (com.milavik.de.contact.util.IDatabase) DELoader2.createObject(
                    this.m_strClassName, "com.milavik.de.contact.util.IDatabase");
            if (database == null) {
                if (DELoader2.getLogger().isOn(8))
                    DELoader2.getLogger().log(8, CLASS_NAME, "getDatabaseObject()",
                        "Unable to create IDatabase object: " + m_strClassName);
            }
        }
        else
            database = new com.milavik.de.contact.util.Database();

        return database;

    } // End of getDatabaseObject()

    /**
     * Method:   openDatabase(IDatabase)
     * 
     * Opens the database connection
     * 
     * @param database the instantiated database object
     * 
     * @return boolean true if database opened successfully
     */
    private final boolean openDatabase(com.milavik.de.contact.util.IDatabase database) {
        boolean success = true;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger()
                    .log(2, CLASS_NAME, "openDatabase()", "openDatabase()");

        // A null database counts as success. For a non-null one, any nonzero result from open
        // means failure.
        if (database != null) {
            // Set the transaction name if one was given
            if (m_strTransName != null && m_strTransName.length() > 0)
                database.setTransactionName(m_strTransName);
            // Connection settings come from the fields set in execute, so the nested connections
            // in writeParentWork and writeChildWork use the same settings.
            if (database.open(m_strDriverName, m_strDataSource, m_strConnectString, m_strDBUserID,
                    m_strDBPassword) != 0) {
                if (DELoader2.getLogger().isOn(8))
                    DELoader2.getLogger().log(8, CLASS_NAME, "getDatabaseObject()",
                        "Unable to open a database connection");
                success = false;
            }
        }
        return success;

    } // End of openDatabase()

    /**
     * Method:   writeParentWork(Element, ResultSet)
     * Writes out the parent information for Work Objects
     * 
     * @param element the base source element
     * @param objectdata ResultSet containing information for the object
     * 
     * @return boolean false if external error occurred
     */
    private final boolean writeParentWork(Element element, ResultSet objectdata) {
        boolean returnValue = true;
        String queueCd = null;
        String lockStat = null;
        String assignId = null;
        String workStep = null;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "writeParentWork()",
                "writeParentWork()");

        try {
            // Write out all common information and make sure no errors
            if (returnValue = this.writeParentCommon(element, objectdata)) {
                Element statNode = null;
                IDatabase db = null;
                String unitCd = Database.trimField(objectdata, "P_UNITCD");
                String workType = Database.trimField(objectdata, "P_TYPE");
                String statCd = Database.trimField(objectdata, "P_STATCD");

                // Get specific variables
                queueCd = Database.trimField(objectdata, "P_QUEUECD");
                // This is compared case-insensitively with the request's user ID below. Only the
                // lock holder gets the workFlow element, and an empty lock never matches.
                lockStat = Database.trimField(objectdata, "P_LOCKSTAT");
                assignId = Database.trimField(objectdata, "P_ASSIGNID");
                workStep = Database.trimField(objectdata, "P_WORKSTEP");

                if (workStep != null && workStep.length() > 0)
                    statNode = XMLHelpers.createNode(element, "workStep", workStep);
                else
                    statNode = XMLHelpers.createNode(element, "workStep", "");

                statNode.addAttribute("status", statCd);
                XMLHelpers.createNode(element, "queue", queueCd);
                XMLHelpers.createNode(element, "priority", Database.trimField(objectdata, "P_PRTY"));
                XMLHelpers.createNode(element, "priorityIncrease", Database.trimField(objectdata,
                        "P_INCREASE"));
                XMLHelpers.createNode(element, "VIP", Database.trimField(objectdata, "P_VIFLAG"));

                // An empty assignee writes no assignedTo node here.
                if (assignId != null && assignId.length() > 0)
                    XMLHelpers.createNode(element, "assignedTo", assignId);

                XMLHelpers.createNode(element, "amount", Database.trimField(objectdata, "P_AMOUNT"));
                XMLHelpers.createNode(element, "amountType", Database.trimField(objectdata,
                        "P_AMOUNTTYPE"));

                // If the card is locked by this user, then get the next
                // worksteps and status
                if (lockStat.length() > 0 && lockStat.equalsIgnoreCase(this.m_strUserID)) {
                    // Define a new database object to perform this query
                    db = getDatabaseObject();
                    // GetWorkFlow runs on a connection of its own, which is closed right after, so
                    // the caller's db and its pending result sets are left alone.
                    if (db != null && openDatabase(db)) {
                        getWorkflow(db, element, unitCd, workType, statCd, queueCd);
                        db.close();
                    }
                }
            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeParentWork()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeParentWork()", e);
        }
        return returnValue;
    } // End of writeParentWork()

    /**
     * Method:   expandDown(Database, Element, String, String, String)
     * 
     * @param db the database object
     * @param xmlnode the element the expanded objects are added to
     * @param crdattim the timestamp from the requested object
     * @param recordCd the recordCD from the requested object
     * @param crNode the node from the requested object
     * 
     * @return int the return code
     */
    private final int expandDown(com.milavik.de.contact.util.IDatabase db, Element xmlnode,
        String crdattim, String recordCd, String crNode) {

        Element curEl = xmlnode; // Current source element
        Element basesource = null; // Element of the requested object
        Element parentEl = null; // History element of the requested object
        com.milavik.de.contact.util.Parm parm = null;
        String parmName = "GETOBJEXP (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"; // SP name and
        // parms to read for 7 "in" variables and 7 "out" parms
        java.sql.ResultSet workdata = null;
        int rc = 0;
        int level = 0;
        java.util.Vector oracleParms = null;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "expandDown()", "expandDown()"); //$NON-NLS-1$

        try {
            // Save the element so we can add to it
            curEl = xmlnode;
            String savedCrdattim = null;
            String savedRecordCd = null;
            String savedCrNode = null;
            String savedWorktype = null;
            String savedUnitCd = null;
            boolean created = true;
            int lastLevel = 0;
            int deltaLevel = 0;
            int sibFlag = 0;
            int gotHigh = 0;

            // Define the vendor specific parameters
            oracleParms = new java.util.Vector(14);

            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    this.m_strUserID));
            // For positional parms, the parms set in the constructor
            // will retain the order when being extracted and set.
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    crdattim));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    recordCd));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    crNode));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    this.m_strLangID));
            // This sends "Y" only when the request asked for expand="Y" or "ALL"; expand="DOWN"
            // sends "N".
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR, 
                    this.m_fFullExpand ? "Y" : "N"));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    this.m_strHistory));

            // Set the cursor parameters with default constructors
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);

            // GETOBJEXP takes seven inputs, then seven cursor outputs, bound in the order they
            // were added above.
            if ((workdata = m_db.query(parmName, oracleParms, 1L)) != null) {
                // This follows the 29-character id layout: a 26-character create date-time, a
                // 1-character record code and a 2-character node. It is compared with each parent
                // and child id to find the element that gets business data and history.
                String highLevelObjPGuid = crdattim + recordCd + crNode;

                String objPGuid = null;
                String objCGuid = null;
                String statusCD = null;
                String pCrdattim = null;
                String pRecordCd = null;
                String pCrNode = null;
                String pWorkUnitCd = null;
                String pWorkType = null;
                String cCrdattim = null;
                String cRecordCd = null;
                String cCrNode = null;
                String cWorkUnitCd = null;
                String cWorkType = null;

                // Update the fetch size
                workdata.setFetchSize(50);

                // Parse through all of the records returned
                while (com.milavik.de.contact.util.Database.next(workdata)) {

                    // Each row adds one child element under curEl and leaves curEl on that new
                    // element, so the LEVEL column sets how far to climb back before the next
                    // insert. With levels 1, 1, 2, 1: the second row climbs once to the parent,
                    // the third stays put and nests under the second row's element, and the fourth
                    // climbs twice (2 - 1 + 1) back to the parent.
                    created = true;
                    // A LEVEL value that is not a number throws here, and the outer catch ends the
                    // expansion with 999.
                    level = Integer.parseInt(workdata.getString("LEVEL"));

                    // Move back up the tree to the parent for this level
                    if (level == lastLevel) {
                        // do not actually go up if no children were ever generated
                        // for the current parent
                        if (sibFlag > 0)
                            curEl = curEl.getParent(); // get our sources parent

                    }
                    else if (level < lastLevel) {
                        // had at least one child.. sign will be positive
                        deltaLevel = lastLevel - level;
                        // sibFlag is reset to 0 and then incremented once per row, so it is 1
                        // whenever an earlier row exists. The extra climb is needed because curEl
                        // sits on the last child, not on its parent. Dropping from level 3 to
                        // level 1 climbs 3 - 1 + 1 = 3 times.
                        if (sibFlag > 0)
                            deltaLevel++;

                        for (int g = 0; g < deltaLevel; g++)
                            curEl = curEl.getParent();

                    }
                    // The increment at the bottom of the loop makes the climbs above apply from
                    // the second row on; only the first row skips them.
                    sibFlag = 0;

                    // write out the parent info ONLY FIRST TIME THRU
                    if (gotHigh == 0) {
                        // The requested object's own P_ columns are read from the first row only.
                        // gotHigh turns to 1 below, so later rows add only their C_ child objects.
                        pCrdattim = workdata.getString("PCRDATTIM");
                        pRecordCd = workdata.getString("PRECORDCD");
                        pCrNode = workdata.getString("PCRNODE");
                        pWorkUnitCd = workdata.getString("P_UNITCD");
                        pWorkType = workdata.getString("P_TYPE");

                        objPGuid = pCrdattim + pRecordCd + pCrNode;

                        switch (pRecordCd.charAt(0)) {
                            case 'T':
                            case 'C':
                                if (pRecordCd.charAt(0) == 'T')
                                    curEl = curEl.addElement("transaction");
                                else
                                    curEl = curEl.addElement("case");
                                created = writeParentWork(curEl, workdata);
                                break;
                            case 'F':
                                curEl = curEl.addElement("folder");
                                created = writeParentFolder(curEl, workdata);
                                break;
                            case 'O':
                                curEl = curEl.addElement("source");
                                created = writeParentSource(curEl, workdata);
                                break;
                            default:
                                // don't write anything
                                break;
                        }

                        // Only an element that was written can become basesource. The child check
                        // below runs on every row and comes after this one, so a later child match
                        // replaces a parent match.
                        if ((highLevelObjPGuid.equals(objPGuid)) && created) {
                            // Save the requested object so its lobs and history
                            // can be written after the loop
                            basesource = curEl;
                            savedCrdattim = pCrdattim;
                            savedRecordCd = pRecordCd;
                            savedCrNode = pCrNode;
                            savedWorktype = pWorkType;
                            savedUnitCd = pWorkUnitCd;
                            // Write customscreen, exthost, and externalSystem
                            statusCD = Database.trimField(workdata, "P_STATCD");

                            writeCSD(curEl, workdata, pRecordCd, statusCD);
                            // The history element is placed in the tree now, but writeHistory
                            // fills it only after the loop.
                            if (m_strHistory != null && m_strHistory.equalsIgnoreCase("Y"))
                                parentEl = curEl.addElement("history");
                        }

                        gotHigh = 1;
                    }
                    // Write the child objects
                    cCrdattim = workdata.getString("CCRDATTIM");
                    cRecordCd = workdata.getString("CRECORDCD");
                    cCrNode = workdata.getString("CCRNODE");
                    cWorkUnitCd = workdata.getString("C_UNITCD");
                    cWorkType = workdata.getString("C_TYPE");

                    objCGuid = cCrdattim + cRecordCd + cCrNode;

                    // Each row adds one child element whose type comes from the first letter of
                    // CRECORDCD, and curEl moves onto it.
                    switch (cRecordCd.charAt(0)) {
                        case 'T':
                        case 'C':
                            if (cRecordCd.charAt(0) == 'T')
                                curEl = curEl.addElement("transaction");
                            else
                                curEl = curEl.addElement("case");
                            created = writeChildWork(curEl, workdata);
                            break;
                        case 'F':
                            curEl = curEl.addElement("folder");
                            created = writeChildFolder(curEl, workdata);
                            break;
                        case 'O':
                            curEl = curEl.addElement("source");
                            created = writeChildSource(curEl, workdata);
                            break;
                        default:
                            // don't write anything
                            break;
                    }

                    // Save the requested object so its lobs and history
                    // can be written after the loop
                    if ((highLevelObjPGuid.equals(objCGuid)) && created) {
                        basesource = curEl;
                        savedCrdattim = cCrdattim;
                        savedRecordCd = cRecordCd;
                        savedCrNode = cCrNode;
                        savedWorktype = cWorkType;
                        savedUnitCd = cWorkUnitCd;
                        // Write customscreen, exthost, externalSystem

                        statusCD = Database.trimField(workdata, "C_STATCD");

                        writeCSD(curEl, workdata, cRecordCd, statusCD);

                        if (m_strHistory != null && m_strHistory.equalsIgnoreCase("Y"))
                            parentEl = curEl.addElement("history");
                    }

                    lastLevel = level;
                    sibFlag++;
                }

                // Business data and history are written once, after all rows, and only for the
                // requested object. writeLob runs before writeHistory, the same order as in
                // getWork, getFolder and getSource.
                if (basesource != null) {
                    if (m_fLobs || m_fTopLobs) {
                        writeLob(db, basesource, savedCrdattim, savedRecordCd, savedCrNode,
                                savedUnitCd, savedWorktype);
                    }

                    // Write out the history (passing the base history node from
                    // the requesting deList)
                    if (m_strHistory != null && m_strHistory.equalsIgnoreCase("Y"))
                        writeHistory(db, parentEl, savedCrdattim, savedRecordCd, savedCrNode);

                }

                // gotHigh still 0 means the expand query returned no rows. curEl is still the AWD
                // element here, so a new element named after the record code is added under it and
                // filled by the single-object query. That call's return code becomes this method's
                // result.
                if (gotHigh == 0) {
                    // No results returned, just write the node itself back
                    // close the original resultset
                    workdata.close();
                    // Set to null so the close after this block does not run a second time on the
                    // same result set.
                    workdata = null;

                    if (db != null) {
                        switch (recordCd.charAt(0)) {
                            case 'T':
                            case 'C':
                                if (recordCd.charAt(0) == 'T')
                                    curEl = curEl.addElement("transaction");
                                else
                                    curEl = curEl.addElement("case");
                                rc = getWork(db, curEl, crdattim, recordCd, crNode);
                                break;
                            case 'F':
                                curEl = curEl.addElement("folder");
                                rc = getFolder(db, curEl, crdattim, recordCd, crNode);
                                break;
                            case 'O':
                                curEl = curEl.addElement("source");
                                rc = getSource(db, curEl, crdattim, recordCd, crNode);
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Close the data tables
                if (workdata != null)
                    workdata.close();
                workdata = null;
            }

        } catch (Exception e) {
            rc = 999;
            this.m_strReturn = "Exception caught: " + e.toString();
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME,
                        "expandDown()", "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "expandDown()", e);
        }

        return rc;
    } // End of expandDown()

    /**
     * Method:   writeCSD(Element, ResultSet, String, String)
     * Writes out the comments flag, status, custom screen, icon and external system values
     * 
     * @param element the work object element
     * @param objectdata ResultSet containing information for the object
     * @param recordCd the recordCD from the requested object
     * @param statCd the status code for this object
     */
    private void writeCSD(Element element, java.sql.ResultSet objectdata, String recordCd,
        String statCd) {
        String customscreen = null;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "writeCSD()", "writeCSD()");

        try {
            if (objectdata != null) {
                String exthost = null;
                String extparm = null;
                String extdll = null;
                String extprc = null;
                String iconId = null;
                Element evnode = null;
                Element extsysnode = null;

                // Determine if there are any text comments associated with this record
                XMLHelpers.createNode(element, "commentsExist", Database.trimField(objectdata,
                        "P_COMMENT"));

                // Determine the process status code (LWF Status)
                if (recordCd.equalsIgnoreCase("T") || recordCd.equalsIgnoreCase("C")) {
                    // Version "1.0", the default when the request has no version attribute, gets a
                    // workStep node with a status attribute. Any other version gets a plain status
                    // node.
                    if (this.m_strVersion.equalsIgnoreCase("1.0")) {
                        String workstep = Database.trimField(objectdata, "P_WORKSTEP");
                        if (workstep.length() > 0)
                            evnode = XMLHelpers.createNode(element, "workStep", workstep);
                        else
                            evnode = XMLHelpers.createNode(element, "workStep", "");
                        evnode.addAttribute("status", statCd);

                    }
                    else
                        XMLHelpers.createNode(element, "status", statCd);
                }

                // Get the first custom screen that is set and write it out
                customscreen = Database.trimField(objectdata, "P_CSDSCREENA");
                // The first non-empty screen of A, B and C is used. D is read untrimmed and
                // written without a check.
                if (customscreen.length() == 0) {
                    customscreen = Database.trimField(objectdata, "P_CSDSCREENB");
                    if (customscreen.length() == 0) {
                        customscreen = Database.trimField(objectdata, "P_CSDSCREENC");
                        if (customscreen.length() == 0)
                            customscreen = objectdata.getString("P_CSDSCREEND");
                    }
                }
                XMLHelpers.createNode(element, "customScreen", customscreen);

                iconId = Database.trimField(objectdata, "P_ICOBJECTID");
                XMLHelpers.createNode(element, "iconName", iconId);

                // Determine which external host will be used
                exthost = Database.trimField(objectdata, "P_EXTHOST1A");
                // Host, executable, parameters and procedure all come from the same letter: the
                // first of 1A, 1B and 1C with a non-empty host. When all three hosts are empty,
                // the 1C values are written.
                if (exthost.length() == 0) {
                    exthost = Database.trimField(objectdata, "P_EXTHOST1B");
                    if (exthost.length() == 0) {
                        exthost = Database.trimField(objectdata, "P_EXTHOST1C");
                        extparm = Database.trimField(objectdata, "P_EXTPARM1C");
                        extdll = Database.trimField(objectdata, "P_EXTDLL1C");
                        extprc = Database.trimField(objectdata, "P_EXTPROC1C");
                    } else {
                        extparm = Database.trimField(objectdata, "P_EXTPARM1B");
                        extdll = Database.trimField(objectdata, "P_EXTDLL1B");
                        extprc = Database.trimField(objectdata, "P_EXTPROC1B");
                    }
                } else {
                    extparm = Database.trimField(objectdata, "P_EXTPARM1A");
                    extdll = Database.trimField(objectdata, "P_EXTDLL1A");
                    extprc = Database.trimField(objectdata, "P_EXTPROC1A");
                }

                // Write out the external system information
                extsysnode = element.addElement("externalSystem");
                XMLHelpers.createNode(extsysnode, "host", exthost);

                // Write out the executable (if api)
                XMLHelpers.createNode(extsysnode, "executable", extdll);

                // Write out the parameters (if api)
                XMLHelpers.createNode(extsysnode, "parameters", extparm);

                // Write out the procedure (if API)
                XMLHelpers.createNode(extsysnode, "procedure", extprc);
            }

        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeCSD()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeCSD()", e);
        }
    } // End of writeCSD()

    /**
     * Method:   writeParentCommon(Element, ResultSet)
     * 
     * Write out all common builtin parent information
     * 
     * @param element the work object element
     * @param objectdata ResultSet containing information for the object
     * 
     * @return boolean false if external error occurred
     */
    private boolean writeParentCommon(Element element, java.sql.ResultSet objectdata) {
        StringBuffer sb = new StringBuffer();
        boolean returnValue = true;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "writeParentCommon()",
                "writeParentCommon()");

        try {
            String id = null;
            String crdattim = Database.trimField(objectdata, "P_CRDATTIM");
            String recordCd = Database.trimField(objectdata, "P_RECORDCD");
            String crnode = Database.trimField(objectdata, "P_CRNODE");
            String unitCd = Database.trimField(objectdata, "P_UNITCD");
            String workType = Database.trimField(objectdata, "P_TYPE");

            // Get specific variables
            id = crdattim + recordCd + crnode;

            // Set the the id attribute of the node
            element.addAttribute("id", id);
            // The id is written both as an attribute and as a child node, in the layout extractID
            // reads. The permission below takes the first match of WRKSELFLAG (Update), UPDATEFLAG
            // (Update) and VIEWFLAG (View), and otherwise None.
            XMLHelpers.createNode(element, "id", id);

            // Translate the permission flags (Update, View, None)
            if (Database.trimField(objectdata, "P_WRKSELFLAG").equalsIgnoreCase("Y"))
                XMLHelpers.createNode(element, "permission", "Update");
            else if (Database.trimField(objectdata, "P_UPDATEFLAG").equalsIgnoreCase("Y"))
                XMLHelpers.createNode(element, "permission", "Update");
            else if (Database.trimField(objectdata, "P_VIEWFLAG").equalsIgnoreCase("Y"))
                XMLHelpers.createNode(element, "permission", "View");
            else
                XMLHelpers.createNode(element, "permission", "None");

            if (returnValue) {
                Element txdt = null;
                String indexdata1 = null;
                String indexdata2 = null;
                String indexdata3 = null;
                String indexdata4 = null;

                indexdata1 = Database.trimField(objectdata, "P_INXFLD01");
                indexdata2 = Database.trimField(objectdata, "P_INXFLD02");
                indexdata3 = Database.trimField(objectdata, "P_INXFLD03");
                indexdata4 = Database.trimField(objectdata, "P_INXFLD04");

                // Try to get the create time node
                txdt = (Element) element.selectSingleNode("createTime");
                // An existing createTime node is reused rather than added a second time.
                if (txdt == null)
                    txdt = element.addElement("createTime");

                sb.setLength(0);
                sb.append(crdattim);
                // Index 10 is the character after a 10-character date; it becomes 'T' and the
                // offset is appended. A 26-character create date-time plus a 6-character offset
                // gives 32 characters. A value shorter than 11 characters throws here, and the
                // catch leaves the remaining nodes unwritten.
                sb.setCharAt(10, 'T');
                sb.append(m_strTimezone);
                txdt.setText(sb.toString());
                txdt.addAttribute("time", "Y");

                XMLHelpers.createNode(element, "recordType", recordCd);
                XMLHelpers.createNode(element, "createNode", crnode);
                XMLHelpers.createNode(element, "businessArea", unitCd);
                XMLHelpers.createNode(element, "type", workType);

                XMLHelpers.createNode(element, "lockedBy", Database.trimField(objectdata,
                       "P_LOCKSTAT"));
                // Positions 0-3 of m_vIndexNames name these nodes, so the vector must hold at
                // least four entries. An empty index value writes no node.
                if (indexdata1.length() > 0)
                    XMLHelpers.createNode(element, (String) m_vIndexNames.elementAt(0), indexdata1);
                if (indexdata2.length() > 0)
                    XMLHelpers.createNode(element, (String) m_vIndexNames.elementAt(1), indexdata2);
                if (indexdata3.length() > 0)
                    XMLHelpers.createNode(element, (String) m_vIndexNames.elementAt(2), indexdata3);
                if (indexdata4.length() > 0)
                    XMLHelpers.createNode(element, (String) m_vIndexNames.elementAt(3), indexdata4);
            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeParentCommon()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeParentCommon()", e);
        }

        return returnValue;
    } // End of writeParentCommon()

    /**
     * Method:   writeLob(Database, Element, String, String, String, String, String)
     * 
     * Writes the business data of the requested obj as child nodes
     * 
     * @param db the Database instance
     * @param element the object source node
     * @param crdattim the time stamp for the requested obj
     * @param recordCd the record code of the requested obj
     * @param crnode the origin lan server for the requested obj
     * @param unitCd unit code or business area of the obj
     * @param workType work type of the obj
     * 
     * @return void
     */
    private final void writeLob(com.milavik.de.contact.util.IDatabase db, Element element,
        String crdattim, String recordCd, String crnode, String unitCd, String workType) {
        java.sql.ResultSet busdata = null;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "writeLob()", "writeLob()");

        try {
            // The first result set holds name, value and sequence rows. The second, read below, is
            // written column by column.
            if ((busdata = db.getResultSet()) != null) {
                String dataname = null;
                String datavalue = null;
                int seq = 0;
                StringBuffer sb = new StringBuffer();

                // Update the fetch size
                busdata.setFetchSize(50);

                // Parse through all of the lobs in the result set
                // setting the multiple occurance fields
                while (Database.next(busdata)) {
                    datavalue = Database.trimField(busdata, "DATAVALUE");
                    // Empty values produce no node.
                    if (datavalue.length() > 0) {
                        seq = busdata.getInt("SEQNBR");
                        dataname = Database.trimField(busdata, "DATANAME");

                        // Format the dataname appropriately for persisting
                        if (seq != 0 && seq != 1) {
                            sb = new StringBuffer();
                            sb.append(dataname);
                            sb.append('_');
                            // seq / 10 < 10 holds below 100 and seq / 10 < 1 holds below 10, so
                            // one or two zeros are added.
                            if (seq / 10 < 10)
                                sb.append('0');
                            if (seq / 10 < 1)
                                sb.append('0');
                            sb.append(Integer.toString(seq));
                            dataname = sb.toString();
                        }

                        // Create the node
                        XMLHelpers.createNode(element, dataname, datavalue);
                    }
                }
            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeLob()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeLob()", e);
            // This is for debugging
            try {
                // This only logs the column names of the failing result set. Any failure here,
                // including a null busdata, is ignored.
                java.sql.ResultSetMetaData s = busdata.getMetaData();
                if (s != null) {
                    int cols = s.getColumnCount();
                    int i = 0;
                    for (i = 1; i <= cols; i++)
                        DELoader2.getLogger().log(8, CLASS_NAME, "writeLob()",
                                s.getColumnName(i));
                }
            } catch (Exception f) {
            }
        }

        try {
            // Each non-empty column of each row becomes a child node named after the column.
            if ((busdata = db.getResultSet()) != null) {
                java.sql.ResultSetMetaData s = busdata.getMetaData();
                if (s != null) {
                    String datavalue = null;
                    int i = 0;
                    int cols = s.getColumnCount();

                    // Write every non empty column of each record
                    while (Database.next(busdata)) {
                        for (i = 1; i <= cols; i++) {
                            if ((datavalue = Database.trimField(busdata, i)) != null) {
                                if (datavalue.length() > 0)
                                    XMLHelpers.createNode(element, s.getColumnName(i), datavalue);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeLob()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeLob()", e);
        }

    } // End of writeLob()

    /**
     * Method:   getWorkFlow(Database, Element, String, String, String, String)
     * 
     * Retrieves the next possible work steps and status of a work object
     * 
     * @param db the database instance
     * @param workobjel the object source node
     * @param unitCd the unit code of the requested obj
     * @param workType work type of the requested obj
     * @param statCd status of the requested obj
     * @param queueCd the queue code of the requested obj
     */
    private void getWorkflow(com.milavik.de.contact.util.IDatabase db, Element workobjel,
        String unitCd, String workType, String statCd, String queueCd) {
        String reasonCd = null;
        // Five inputs (unit, type, status, queue, language) and one cursor output are bound in
        // this order.
        String parmName = "GetWorkFlow (?,?,?,?,?,?)"; // SP name and parms to read
        // for 5 "in" variables and 1 "out" parm
        java.sql.ResultSet workdata = null;
        java.util.Vector oracleParms = null;
        com.milavik.de.contact.util.Parm parm = null;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "getWorkFlow()", "getWorkFlow()");

        try {
            // Define the vendor specific parameters
            oracleParms = new java.util.Vector(5);
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    unitCd));
            // For positional parms, the parms set in the constructor
            // will retain the order when being extracted and set.
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    workType));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    statCd));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    queueCd));
            oracleParms.addElement(new com.milavik.de.contact.util.Parm(java.sql.Types.VARCHAR,
                    this.m_strLangID));

            // Set the cursor parameters with default constructors
            parm = new com.milavik.de.contact.util.Parm(java.sql.Types.OTHER, "Cursor");
            parm.setOutParameter(true);
            oracleParms.addElement(parm);

            if ((workdata = db.query(parmName, oracleParms, 1L)) != null) {
                // The workFlow element is added whenever the query returns a result set, even one
                // with no rows.
                Element workFlow = workobjel.addElement("workFlow");
                String route = null;
                String stat = null;
                Element workstepel = null;
                boolean useWorkStep = false;
                String strSoftNext = null;

                // Get route type
                route = Database.trimField(workdata, "RETURNS");

                // Determine the routing mechanisim
                if (route.equalsIgnoreCase("WE1")) {
                    // "WE1" in RETURNS selects work-step routing, where each workStep carries the
                    // step text plus the next unit, type and status. Any other value gives status
                    // routing, where only the status attribute is set.
                    useWorkStep = true;
                    workFlow.addAttribute("route", "WorkStep");
                } else {
                    // Use status line parsing
                    useWorkStep = false;
                    workFlow.addAttribute("route", "Status");
                }

                // Parse through all of the records returned
                while (com.milavik.de.contact.util.Database.next(workdata)) {
                    // Add the status child and set the value
                    workstepel = workFlow.addElement("workStep");
                    stat = Database.trimField(workdata, "STATCD");

                    // Determine the routing mechanisim (Work Step or status)
                    // and set the value accordingly
                    if (useWorkStep) {
                        reasonCd = Database.trimField(workdata, "ROUTINGREASON");
                        workstepel.setText(stat);

                        // Add the optinal reason code
                        if (reasonCd.length() > 0)
                            workstepel.addAttribute("routingReason", reasonCd);

                        // Add the optional status fields
                        workstepel.addAttribute("businessArea", Database.trimField(workdata,
                                "NEXT_UNITCD"));
                        workstepel.addAttribute("type", Database.trimField(workdata,
                                "NEXT_WRKTYPE"));
                        workstepel.addAttribute("status", Database.trimField(workdata,
                                "NEXT_STATCD"));
                    } else {
                        workstepel.addAttribute("status", stat);
                    }

                    // Parse out the pass or fail or null (dropdown)
                    strSoftNext = Database.trimField(workdata, "PASSFAILCD");
                    // DEFFLAG "Y" adds next="Y". PASSFAILCD "P" adds pass and "F" adds fail; any
                    // other value adds neither.
                    if (Database.trimField(workdata, "DEFFLAG").equalsIgnoreCase("Y"))
                            workstepel.addAttribute("next", "Y");
                    if (strSoftNext.equalsIgnoreCase("P"))
                        workstepel.addAttribute("pass", "Y");
                    if (strSoftNext.equalsIgnoreCase("F"))
                        workstepel.addAttribute("fail", "Y");

                }
                workdata.close();
            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "getWorkFlow()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "getWorkFlow()", e);
        }

    } // End of getWorkFlow()

    /**
     * Method:   writeHistory(Database, Element, String, String, String)
     * 
     * @param db the database object
     * @param histel the history element the events are added to
     * @param crdattim the timestamp from the requested object
     * @param recordCd the recordCD from the requested object
     * @param crNode the node from the requested object
     */
    private final void writeHistory(com.milavik.de.contact.util.IDatabase db, Element histel,
        String crdattim, String recordCd, String crNode) {
        java.sql.ResultSet syshist = null;
        java.sql.ResultSet rptkehist = null;
        java.sql.ResultSet busqualhist = null;
        java.sql.ResultSet dealnhist = null;
        Element histnode = null;
        Element evnode = null;
        Element setnode = null;
        Element txdt = null;
        String un = null;
        StringBuffer sb = new StringBuffer();

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "writeHistory()", "writeHistory()");

        try {
            // Four result sets are read in a fixed order: system events, KE events, quality
            // reviews, then comments. Each has its own try, so a failure in one still lets the
            // later ones run.
            if ((syshist = db.getResultSet()) != null) {
                // Update the fetch size
                syshist.setFetchSize(50);

                while (com.milavik.de.contact.util.Database.next(syshist)) {
                    histnode = histel.addElement("systemEvent");
                    histnode.addAttribute("eventType", "system");
                    XMLHelpers.createNode(histnode, "userID", Database.trimField(syshist, "ENDUSERID"));
                    // The user name is the first and last name joined by one space. An empty first
                    // name leaves a leading space.
                    un = Database.trimField(syshist, "FIRSTNAME") + ' ' + Database.trimField(syshist, "LASTNAME");
                    XMLHelpers.createNode(histnode, "userName", un);

                    txdt = histnode.addElement("beginTime");
                    sb.setLength(0);
                    sb.append(Database.trimField(syshist, "BEGDATTIM"));
                    sb.setCharAt(10, 'T');
                    sb.append(m_strTimezone);
                    txdt.setText(sb.toString());
                    txdt.addAttribute("time", "Y");

                    XMLHelpers.createNode(histnode, "businessArea", Database.trimField(syshist, "ENDUNITCD"));
                    XMLHelpers.createNode(histnode, "type", Database.trimField(syshist, "ENDWRKTYPE"));

                    // Add the work step with its status
                    setnode = histnode.addElement("workStep");
                    setnode.setText(Database.trimField(syshist, "DESCRIPTION"));
                    setnode.addAttribute("status", Database.trimField(syshist, "ENDSTATCD"));

                    XMLHelpers.createNode(histnode, "queue", Database.trimField(syshist, "ENDQUEUECD"));
                    XMLHelpers.createNode(histnode, "priority", Database.trimField(syshist, "ENDPRTY"));
                    XMLHelpers.createNode(histnode, "userExperienceLevel", Database.trimField(syshist,
                            "ENDEXPER"));

                    try {
                        // 1 maps to ExperienceLevel and 2 to WorkType. Any other number, or text
                        // that is not a number, gives an empty samplingMethod.
                        switch (Integer.parseInt(Database.trimField(syshist, "SAMPLECD"))) {
                            case 1:
                                un = "ExperienceLevel";
                                break;
                            case 2:
                                un = "WorkType";
                                break;
                            default:
                                un = "";
                        }
                    } catch (NumberFormatException e) {
                        if (DELoader2.getLogger().isOn(4))
                            DELoader2.getLogger()
                                    .log(4, CLASS_NAME, "writeHistory()",
                                            "Problem with SAMPLECD: "
                                                    + Database.trimField(syshist, "SAMPLECD"));
                        un = "";
                    }

                    XMLHelpers.createNode(histnode, "samplingMethod", un);

                    XMLHelpers.createNode(histnode, "qualitySampled", Database.trimField(syshist,
                            "SELFLAG"));
                    txdt = histnode.addElement("endTime");

                    sb.setLength(0);
                    sb.append(Database.trimField(syshist, "ENDDATTIM"));
                    sb.setCharAt(10, 'T');
                    sb.append(m_strTimezone);
                    txdt.setText(sb.toString());
                    txdt.addAttribute("time", "Y");
                }
                syshist.close();
            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeHistory()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeHistory()", e);
        }

        try {
            if ((rptkehist = db.getResultSet()) != null) {
                while (com.milavik.de.contact.util.Database.next(rptkehist)) {
                    histnode = histel.addElement("keEvent");
                    XMLHelpers.createNode(histnode, "userID", Database.trimField(rptkehist, "USERID"));
                    XMLHelpers.createNode(histnode, "jobName", Database.trimField(rptkehist, "JOB_NAME"));
                    XMLHelpers.createNode(histnode, "description", Database.trimField(rptkehist,
                            "HIST_DESC"));
                    XMLHelpers.createNode(histnode, "returnCode", Database.trimField(rptkehist,
                            "RET_CD"));
                    XMLHelpers.createNode(histnode, "taskName", Database.trimField(rptkehist,
                            "TASK_NAME"));
                    XMLHelpers.createNode(histnode, "nextTaskName", Database.trimField(rptkehist,
                            "NEXT_TASK"));

                    un = Database.trimField(rptkehist, "FIRSTNAME") + ' '
                            + Database.trimField(rptkehist, "LASTNAME");
                    XMLHelpers.createNode(histnode, "userName", un);
                }
                rptkehist.close();
            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeHistory()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeHistory()", e);

        }

        try {
            // Get quality control history information
            if ((busqualhist = db.getResultSet()) != null) {
                while (com.milavik.de.contact.util.Database.next(busqualhist)) {
                    histnode = histel.addElement("quality");
                    txdt = histnode.addElement("endTime");

                    // write endTime
                    sb.setLength(0);
                    sb.append(Database.trimField(busqualhist, "ENDDATTIM"));
                    sb.setCharAt(10, 'T');
                    sb.append(m_strTimezone);
                    txdt.setText(sb.toString());
                    txdt.addAttribute("time", "Y");

                    // write business area
                    XMLHelpers.createNode(histnode, "businessArea", Database.trimField(busqualhist,
                            "UNITCD"));

                    // write type
                    XMLHelpers.createNode(histnode, "type", Database.trimField(busqualhist, "WRKTYPE"));

                    // write workstep and status attribute
                    setnode = histnode.addElement("workStep");
                    setnode.setText(Database.trimField(busqualhist, "DESCRIPTION"));
                    setnode.addAttribute("status", Database.trimField(busqualhist, "STATCD"));

                    // write VIP
                    XMLHelpers.createNode(histnode, "VIP", Database.trimField(busqualhist, "VIFLAG"));

                    // write userID
                    XMLHelpers.createNode(histnode, "userID", Database.trimField(busqualhist, "USERID"));

                    // write userName
                    un = Database.trimField(busqualhist, "FIRSTNAME");
                    // When present, the middle initial sits between the first and last name, with
                    // one space on each side.
                    String mi = Database.trimField(busqualhist, "MIDDLEINIT");
                    if (mi.length() > 0)
                        un += ' ' + mi;

                    un += ' ' + Database.trimField(busqualhist, "LASTNAME");

                    XMLHelpers.createNode(histnode, "userName", un);

                    // write reviewTime
                    txdt = histnode.addElement("reviewTime");

                    sb.setLength(0);
                    sb.append(Database.trimField(busqualhist, "REVDATTIM"));
                    sb.setCharAt(10, 'T');
                    sb.append(m_strTimezone);
                    txdt.setText(sb.toString());
                    txdt.addAttribute("time", "Y");

                    // write Review User ID
                    XMLHelpers.createNode(histnode, "reviewUserID", Database.trimField(busqualhist,
                            "REVUSERID"));

                    // write Review User Name
                    un = Database.trimField(busqualhist, "RFIRSTNAME");
                    mi = Database.trimField(busqualhist, "RMIDDLEINIT");
                    if (mi.length() > 0)
                        un += ' ' + mi;

                    un += ' ' + Database.trimField(busqualhist, "RLASTNAME");

                    XMLHelpers.createNode(histnode, "reviewUserName", un);

                    // write Review Day
                    XMLHelpers.createNode(histnode, "reviewDay", Database.trimField(busqualhist,
                            "REVDAYCD"));
                    // The value "*" writes no deleteErrorUserID or deleteErrorTime. Any other
                    // value is formatted as a timestamp and needs at least 11 characters; a
                    // shorter one throws and the catch ends the quality rows.
                    String delDatTim = Database.trimField(busqualhist, "DELDATTIM");

                    // else delete data
                    if (!delDatTim.equalsIgnoreCase("*")) {
                        XMLHelpers.createNode(histnode, "deleteErrorUserID", Database.trimField(
                                busqualhist, "DELUSERID"));

                        // write deleteErrorTime
                        txdt = histnode.addElement("deleteErrorTime");
                        sb.setLength(0);
                        sb.append(delDatTim);
                        sb.setCharAt(10, 'T');
                        sb.append(m_strTimezone);
                        txdt.setText(sb.toString());
                        txdt.addAttribute("time", "Y");

                    }
                    String errcd = Database.trimField(busqualhist, "ERRCD");

                    // processorError is written only when ERRCD is non-empty, with ERRCD as its
                    // name attribute.
                    if (errcd.length() > 0) {
                        // Create an error node
                        evnode = histnode.addElement("processorError");
                        XMLHelpers.createNode(evnode, "points", Database.trimField(busqualhist, "ERRPTS"));
                        XMLHelpers.createNode(evnode, "impactFlag", Database.trimField(busqualhist,
                                "ERRIMPFLAG"));
                        evnode.addAttribute("name", errcd);
                    }

                }
                busqualhist.close();
            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeHistory()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeHistory()", e);
        }

        try {
            // Get comments
            if ((dealnhist = db.getResultSet()) != null) {
                String prevdatetime = "";
                String commcd = "";
                String commtextfull = "";
                boolean firstComment = false;

                while (com.milavik.de.contact.util.Database.next(dealnhist)) {
                    String datetime = Database.trimField(dealnhist, "COMMDATTIM");

                    // Write the text of the previous comment when a new one starts
                    if (datetime.equalsIgnoreCase(prevdatetime)) {
                        commtextfull += Database.trimField(dealnhist, "COMMTEXT");
                        continue;
                    } else {
                        // A change of COMMDATTIM writes the accumulated text onto the node created
                        // by the previous row.
                        if (firstComment)
                            XMLHelpers.createNode(histnode, "text", commtextfull);
                    }

                    firstComment = true;
                    histnode = histel.addElement("comment");
                    commcd = Database.trimField(dealnhist, "COMMCD");

                    // A system comment is marked with a system attribute whose value is a single
                    // space.
                    if (commcd.equalsIgnoreCase("S"))
                        histnode.addAttribute("system", " ");

                    XMLHelpers.createNode(histnode, "userID", Database.trimField(dealnhist, "USERID"));

                    un = Database.trimField(dealnhist, "FIRSTNAME") + ' '
                            + Database.trimField(dealnhist, "LASTNAME");

                    XMLHelpers.createNode(histnode, "userName", un);

                    txdt = histnode.addElement("time");

                    sb.setLength(0);
                    sb.append(Database.trimField(dealnhist, "COMMDATTIM"));
                    sb.setCharAt(10, 'T');
                    sb.append(m_strTimezone);
                    txdt.setText(sb.toString());
                    txdt.addAttribute("time", "Y");

                    commtextfull = Database.trimField(dealnhist, "COMMTEXT");
                    prevdatetime = datetime;
                }
                // The final comment node gets its text here, since no later row triggers the
                // write.
                if (firstComment)
                    XMLHelpers.createNode(histnode, "text", commtextfull);

                dealnhist.close();
            }

        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeHistory()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeHistory()", e);

        }

    } // End of writeHistory()

    /**
     * Method:   writeParentSource(Element, ResultSet)
     * Writes out the parent information for Source Objects
     * 
     * @param element the work object element
     * @param objectdata ResultSet containing information for the object
     * 
     * @return boolean false if external error occurred
     */
    private final boolean writeParentSource(Element element, java.sql.ResultSet objectdata) {
        boolean returnValue = true;
        StringBuffer sb = new StringBuffer();

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "writeParentSource()",
                "writeParentSource()");

        try {
            // Write out all common information and make sure no errors
            if (returnValue = this.writeParentCommon(element, objectdata)) {
                Element txdt = null;
                String s = null;

                XMLHelpers.createNode(element, "createStation", Database.trimField(objectdata,
                        "P_CRSTATION"));
                XMLHelpers.createNode(element, "createUser", Database.trimField(objectdata,
                        "P_CRUSERID"));

                // Try to get the receive time node
                txdt = (Element) element.selectSingleNode("receiveTime");
                if (txdt == null)
                    txdt = element.addElement("receiveTime");

                // Pad the receive time so the date/time separator can be set
                sb.setLength(0);
                sb.append(Database.trimField(objectdata, "P_RCDATTIM"));
                // Padding to 11 characters lets setCharAt(10) work on a short or empty receive
                // time. An empty value becomes ten spaces, then 'T', then the offset.
                if (sb.length() < 11) {
                    while (sb.length() < 11)
                        sb.append(" ");
                }
                sb.setCharAt(10, 'T');
                sb.append(m_strTimezone);
                txdt.setText(sb.toString());
                txdt.addAttribute("time", "Y");

                XMLHelpers.createNode(element, "format", Database.trimField(objectdata, "P_OBJECTFMT"));
                XMLHelpers.createNode(element, "archiveBox", Database.trimField(objectdata,
                        "P_ARCHIVBOX"));
                XMLHelpers.createNode(element, "archiveStartPage", Database.trimField(objectdata,
                        "P_ARCHIVPAGE"));
                XMLHelpers.createNode(element, "opticalStatus", Database.trimField(objectdata,
                        "P_OPTSTAT"));
                XMLHelpers.createNode(element, "name", Database.trimField(objectdata, "P_OBJECTID"));
                XMLHelpers.createNode(element, "revisable", Database.trimField(objectdata,
                        "P_REVISEFLAG"));
                XMLHelpers.createNode(element, "securityLevel", Database.trimField(objectdata,
                        "P_SECLEVEL"));
                // P_MAILTYPE2 is used when it is non-empty; otherwise P_MAILTYPE is written, even
                // if empty.
                s = Database.trimField(objectdata, "P_MAILTYPE2");
                if (s != null && s.length() > 0)
                    XMLHelpers.createNode(element, "mailType", s);
                else
                    XMLHelpers
                            .createNode(element, "mailType", Database.trimField(objectdata, "P_MAILTYPE"));

                // With content services on, the object id is written both as name and as path,
                // with access method "AFT".
                if (m_fContentServices) {
                    XMLHelpers.createNode(element, "accessMethod", "AFT");
                    XMLHelpers.createNode(element, "path", Database.trimField(objectdata,
                            "P_OBJECTID"));
                    XMLHelpers.createNode(element, "pageCount", Database.trimField(objectdata,
                            "P_CS_INDEX_COUNT"));
                }

                // With m_fAnnotate off, an empty annotationBlob is always written. With it on, the
                // node is written only for rows whose Annotations column is not "Y".
                if (m_fAnnotate) {
                    String testImage = objectdata.getString("Annotations");
                    if (!testImage.equalsIgnoreCase("Y"))
                        XMLHelpers.createNode(element, "annotationBlob", "");
                }
                else
                    XMLHelpers.createNode(element, "annotationBlob", "");

            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeParentSource()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeParentSource()", e);
        }
        return returnValue;
    } // End of writeParentSource()

    /**
     * Method:   writeChildSource(Element, ResultSet)
     * Writes out the child information for Source Objects
     * 
     * @param element the work object element
     * @param objectdata ResultSet containing information for the object
     * 
     * @return boolean false if external error occurred
     */
    private final boolean writeChildSource(Element element, java.sql.ResultSet objectdata) {
        boolean returnValue = true;
        StringBuffer sb = new StringBuffer();

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "writeChildSource()",
                "writeChildSource()");

        try {
            // Write out all common information and make sure no errors
            if (returnValue = this.writeChildCommon(element, objectdata)) {
                Element txdt = null;
                String s = null;

                XMLHelpers.createNode(element, "createStation", Database.trimField(objectdata,
                        "C_CRSTATION"));
                XMLHelpers.createNode(element, "createUser", Database.trimField(objectdata,
                        "C_CRUSERID"));

                // Try to get the receive time node
                txdt = (Element) element.selectSingleNode("receiveTime");
                if (txdt == null)
                    txdt = element.addElement("receiveTime");

                sb.setLength(0);
                // The timestamp format matches the parent version: the value is padded to 11
                // characters, character 10 becomes 'T' and the offset is appended.
                sb.append(Database.trimField(objectdata, "C_RCDATTIM"));
                if (sb.length() < 11) {
                    while (sb.length() < 11)
                        sb.append(" ");
                }
                sb.setCharAt(10, 'T');
                sb.append(m_strTimezone);
                txdt.setText(sb.toString());
                txdt.addAttribute("time", "Y");

                XMLHelpers.createNode(element, "format", Database.trimField(objectdata, "C_OBJECTFMT"));
                XMLHelpers.createNode(element, "archiveBox", Database.trimField(objectdata,
                        "C_ARCHIVBOX"));
                XMLHelpers.createNode(element, "archiveStartPage", Database.trimField(objectdata,
                        "C_ARCHIVPAGE"));
                XMLHelpers.createNode(element, "opticalStatus", Database.trimField(objectdata,
                        "C_OPTSTAT"));
                XMLHelpers.createNode(element, "name", Database.trimField(objectdata, "C_OBJECTID"));
                XMLHelpers.createNode(element, "revisable", Database.trimField(objectdata,
                        "C_REVISEFLAG"));
                XMLHelpers.createNode(element, "securityLevel", Database.trimField(objectdata,
                        "C_SECLEVEL"));
                s = Database.trimField(objectdata, "C_MAILTYPE2");
                if (s != null && s.length() > 0)
                    XMLHelpers.createNode(element, "mailType", s);
                else
                    XMLHelpers
                            .createNode(element, "mailType", Database.trimField(objectdata, "C_MAILTYPE"));

                if (m_fContentServices) {
                    XMLHelpers.createNode(element, "accessMethod", "AFT");
                    XMLHelpers.createNode(element, "path", Database.trimField(objectdata,
                            "C_OBJECTID"));
                    XMLHelpers.createNode(element, "pageCount", Database.trimField(objectdata,
                            "C_CS_INDEX_COUNT"));
                }

                if (m_fAnnotate) {
                    String testImage = objectdata.getString("Annotations");
                    if (!testImage.equalsIgnoreCase("Y"))
                        XMLHelpers.createNode(element, "annotationBlob", "");
                }
                else
                    XMLHelpers.createNode(element, "annotationBlob", "");

            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeChildSource()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeChildSource()", e);
        }
        return returnValue;
    } // End of writeChildSource()

    /**
     * Method:   writeParentFolder(Element, ResultSet)
     * Writes out the parent information for Folder Objects
     * 
     * @param parentel the work object element
     * @param objectdata ResultSet containing information for the object
     * 
     * @return boolean false if external error occurred
     */
    private final boolean writeParentFolder(Element parentel, java.sql.ResultSet objectdata) {
        boolean returnValue = true;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "writeParentFolder()",
                "writeParentFolder()");

        try {
            // Write out all common information and make sure no errors
            if (returnValue = this.writeParentCommon(parentel, objectdata)) {
                // A folder adds only the create station and create user to the common fields.
                XMLHelpers.createNode(parentel, "createStation", Database.trimField(objectdata,
                        "P_CRSTATION"));
                XMLHelpers.createNode(parentel, "createUser", Database.trimField(objectdata,
                        "P_CRUSERID"));
            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeParentFolder()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeParentFolder()", e);
        }
        return returnValue;
    } // End of writeParentFolder()

    /**
     * Method:   writeChildFolder(Element, ResultSet)
     * Writes out the child information for Folder Objects
     * 
     * @param element the work object element
     * @param objectdata ResultSet containing information for the object
     * 
     * @return boolean false if external error occurred
     */
    private final boolean writeChildFolder(Element element, java.sql.ResultSet objectdata) {
        boolean returnValue = true;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "writeChildFolder()",
                "writeChildFolder()");

        try {
            // Write out all common information and make sure no errors
            if (returnValue = this.writeChildCommon(element, objectdata)) {
                XMLHelpers.createNode(element, "createStation", Database.trimField(objectdata,
                        "C_CRSTATION"));
                XMLHelpers.createNode(element, "createUser", Database.trimField(objectdata,
                        "C_CRUSERID"));
            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeChildFolder()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeChildFolder()", e);
        }
        return returnValue;
    } // End of writeChildFolder()

    /**
     * Method:   writeChildWork(Element, ResultSet)
     * Writes out the child information for Work Objects
     * 
     * @param element the work object element
     * @param objectdata ResultSet containing information for the object
     * 
     * @return boolean false if external error occurred
     */
    private final boolean writeChildWork(Element element, java.sql.ResultSet objectdata) {
        boolean returnValue = true;
        String queueCd = null;
        String lockStat = null;
        String assignId = null;
        String workStep = null;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "writeChildWork()",
                "writeChildWork()");

        try {
            // Write out all common information and make sure no errors
            if (returnValue = this.writeChildCommon(element, objectdata)) {
                Element statNode = null;
                IDatabase db = null;
                String unitCd = Database.trimField(objectdata, "C_UNITCD");
                String workType = Database.trimField(objectdata, "C_TYPE");
                String statCd = Database.trimField(objectdata, "C_STATCD");

                // Get specific variables
                queueCd = Database.trimField(objectdata, "C_QUEUECD");
                lockStat = Database.trimField(objectdata, "C_LOCKSTAT");
                assignId = Database.trimField(objectdata, "C_ASSIGNID");
                workStep = Database.trimField(objectdata, "C_WORKSTEP");

                if (workStep != null && workStep.length() > 0)
                    statNode = XMLHelpers.createNode(element, "workStep", workStep);
                else
                    statNode = XMLHelpers.createNode(element, "workStep", "");
                statNode.addAttribute("status", statCd);

                XMLHelpers.createNode(element, "queue", queueCd);

                XMLHelpers.createNode(element, "priority", Database.trimField(objectdata, "C_PRTY"));
                XMLHelpers.createNode(element, "priorityIncrease", Database.trimField(objectdata,
                        "C_INCREASE"));
                XMLHelpers.createNode(element, "VIP", Database.trimField(objectdata, "C_VIFLAG"));

                // An assignedTo node is written whenever the assignee is non-null, including when
                // it is empty.
                if (assignId != null)
                    XMLHelpers.createNode(element, "assignedTo", assignId);

                XMLHelpers.createNode(element, "amount", Database.trimField(objectdata, "C_AMOUNT"));
                XMLHelpers.createNode(element, "amountType", Database.trimField(objectdata,
                        "C_AMOUNTTYPE"));

                // If the card is locked by this user, then get the next
                // worksteps and status
                if (lockStat.length() > 0 && lockStat.equalsIgnoreCase(this.m_strUserID)) {
                    // Define a new database object to perform this query
                    db = getDatabaseObject();
                    if (db != null && openDatabase(db)) {
                        getWorkflow(db, element, unitCd, workType, statCd, queueCd);
                        db.close();
                    }
                }
            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeChildWork()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeChildWork()", e);
        }
        return returnValue;
    } // End of writeChildWork()

    /**
     * Method:   writeChildCommon(Element, ResultSet)
     * Write out all common builtin child information
     * 
     * @param element the work object element
     * @param objectdata ResultSet containing information for the object
     * 
     * @return boolean false if external error occurred
     */
    private boolean writeChildCommon(Element element, java.sql.ResultSet objectdata) {
        StringBuffer sb = new StringBuffer();
        boolean returnValue = true;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "writeChildCommon()",
                "writeChildCommon()");

        try {
            String id = null;
            // This mirrors writeParentCommon, using the C_ columns of the same row.
            String crdattim = Database.trimField(objectdata, "C_CRDATTIM");
            String recordCd = Database.trimField(objectdata, "C_RECORDCD");
            String crnode = Database.trimField(objectdata, "C_CRNODE");
            String unitCd = Database.trimField(objectdata, "C_UNITCD");
            String workType = Database.trimField(objectdata, "C_TYPE");

            // Get specific variables
            id = crdattim + recordCd + crnode;

            // Set the the id attribute of the node
            element.addAttribute("id", id);

            XMLHelpers.createNode(element, "id", id);

            // Translate the permission flags (Update, View, None)
            if (Database.trimField(objectdata, "C_WRKSELFLAG").equalsIgnoreCase("Y"))
                XMLHelpers.createNode(element, "permission", "Update");
            else if (Database.trimField(objectdata, "C_UPDATEFLAG").equalsIgnoreCase("Y"))
                XMLHelpers.createNode(element, "permission", "Update");
            else if (Database.trimField(objectdata, "C_VIEWFLAG").equalsIgnoreCase("Y"))
                XMLHelpers.createNode(element, "permission", "View");
            else
                XMLHelpers.createNode(element, "permission", "None");

            if (returnValue) {
                Element txdt = null;
                String indexdata1 = null;
                String indexdata2 = null;
                String indexdata3 = null;
                String indexdata4 = null;

                indexdata1 = Database.trimField(objectdata, "C_INXFLD01");
                indexdata2 = Database.trimField(objectdata, "C_INXFLD02");
                indexdata3 = Database.trimField(objectdata, "C_INXFLD03");
                indexdata4 = Database.trimField(objectdata, "C_INXFLD04");

                // Try to get the create time node
                txdt = (Element) element.selectSingleNode("createTime");
                if (txdt == null)
                    txdt = element.addElement("createTime");

                sb.setLength(0);
                sb.append(crdattim);
                sb.setCharAt(10, 'T');
                sb.append(m_strTimezone);
                txdt.setText(sb.toString());
                txdt.addAttribute("time", "Y");

                XMLHelpers.createNode(element, "recordType", recordCd);
                XMLHelpers.createNode(element, "createNode", crnode);
                XMLHelpers.createNode(element, "businessArea", unitCd);
                XMLHelpers.createNode(element, "type", workType);

                XMLHelpers.createNode(element, "lockedBy", Database.trimField(objectdata,
                        "C_LOCKSTAT"));
                if (indexdata1.length() > 0)
                    XMLHelpers.createNode(element, (String) m_vIndexNames.elementAt(0), indexdata1);
                if (indexdata2.length() > 0)
                    XMLHelpers.createNode(element, (String) m_vIndexNames.elementAt(1), indexdata2);
                if (indexdata3.length() > 0)
                    XMLHelpers.createNode(element, (String) m_vIndexNames.elementAt(2), indexdata3);
                if (indexdata4.length() > 0)
                    XMLHelpers.createNode(element, (String) m_vIndexNames.elementAt(3), indexdata4);
            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeChildCommon()",
                        "Exception caught: " + e.toString());
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "writeChildCommon()", e);
        }

        return returnValue;
    } // End of writeChildCommon()

    /**
     * Method:   setIndexNames(Vector)
     * 
     * Call-back method to overide names for the index fields
     *    returned in the document
     * 
     * @return void
     */
    public final void setIndexNames(java.util.Vector indexes) {
        // The caller's vector is stored itself, not copied. Set before execute, it replaces the
        // table lookup, since populateIndexFieldNames runs only while the field is null. It needs
        // at least four entries for the INXFLD01-04 nodes.
        m_vIndexNames = indexes;
    }

    /**
     * Method:   getIndexNames()
     * 
     * Call-back method to retrieve names for the index fields
     * 
     * @return Vector the index names for requested document
     */
    public final java.util.Vector getIndexNames() {
        return m_vIndexNames;
    }

    /**
     * Method:   setTimezone(String)
     * 
     * Call-back method to set the time zone for the return doc
     * 
     * @return void
     */
    public final void setTimezone(String timez) {
        // This value is appended verbatim after the 'T' in every timestamp. Set before execute, it
        // replaces the machine offset, since getTimeZone is called only while this field is null.
        m_strTimezone = timez;
    }

    /**
     * Method:   getTimezone()
     * 
     * Call-back method to retrieve the time zone for the return doc
     * 
     * @return String the timezone for the requested document
     */
    public final String getTimezone() {
        return m_strTimezone;
    }
} // End of class GetObject
