package com.milavik.de.contact.tasks;

import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.Database;
import com.milavik.de.contact.util.DateHelpers;
import com.milavik.de.contact.util.IDatabase;
import com.milavik.de.contact.util.Parm;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

/**
 *		This class runs SQL statements and stored procedures against a database
 *		and writes the returned rows into the document.
 *
 *		NOTE!! The proper JDBC drivers must be available on the classpath,
 *		otherwise the JDBC Driver will NOT be found. <BR><BR>
 *		For this process step to work, 'dom4j' <B> *MUST* </B> be
 * 		accessible to this process step.
 *		
 */
public class DatabaseObject extends ComponentBase {
	// ************************************************************
	// CONSTANTS
	// ************************************************************
	/** For serialization */
	private static final long serialVersionUID = 1L;
	/** Used for logging the current class name */
	final static String CLASS_NAME = "com.milavik.de.contact.tasks.DatabaseObject";
	// ************************************************************
	// PRIVATE MEMBER VARIABLES
	// ************************************************************
	/** XPath to the databaseObject configuration node(s).			*/
	private String m_strSource;

	/** Constructs a new DatabaseObject		*/
	public DatabaseObject(){
		super();
		m_strName = "DatabaseObject";
		/** Location to find the databaseObject configuration */
		m_strSource = ".//databaseObject";
	}
/**
 *		Executes the process step
 *		@param aNode The document structure to work on
 *		@return The current status (returnCode object wrapper)
 */		
public final ReturnCode execute( final Element aNode ) {
	ReturnCode status = new ReturnCode( "DatabaseObject" );	// return status
	ComponentBase processStep = null;			// process step ref
	Element			node = null;		// node to work in;
	List			tempNodeList = null;// list of nodes
	String 			strTemp = null;		// temporary string
	IDatabase		database = null;	// database class
	ResultSet		rs = null;			// resultset
	int				iRC = 999;			// return code
	StringBuffer	sbMessage = new StringBuffer("Invalid Request Format");
										// buffer for the return message
	StringBuffer	sbMsgBuf = new StringBuffer(256);
										// buffer for logging messages
	Vector			vDMObjs = null;
	String			strTemp2 = "1";		// temp string to hold stuff in
	Vector			parms = null;		// parms to pass in for a sproc
	BigDecimal		bdFirstNum = null;
	BigDecimal		bdSecondNum = null;
	double			dStartTime = 0.0;
	double			dEndTime = 0.0;
	float			fVersion = 1.0F;	// Version # in floating point
	String			temp = null;		// temp string to hold stuff in
	int				tempInt = 0;
	int				iResultSetCount = 0;	// result sets returned by stored procedures
	final String	METHOD_NAME = "execute()";

	try {
		// now process based on the info the user gave us
		if (DELoader2.getLogger().isOn(2))
			DELoader2.getLogger().log(2, CLASS_NAME, METHOD_NAME, 
										"SourceNode: " + m_strSource);
		tempNodeList = aNode.selectNodes(m_strSource);
		if (tempNodeList != null && tempNodeList.size() > 0) {
			StrUtils.clearBuffer(sbMessage);
			for (int i = 0; i < tempNodeList.size(); i++) {
				if (i > 0)
					sbMessage.append(" | ");
				node = (Element)tempNodeList.get(i);
				String connectString = XMLHelpers.getNodeValue(node, "connectString");
				String userID = XMLHelpers.getNodeValue(node, "userID");
				String password = XMLHelpers.getNodeValue(node, "password");
				String queryType = XMLHelpers.getNodeValue(node, "queryType");
				String driverName = XMLHelpers.getNodeValue(node, "driverName");
				String dataSource = XMLHelpers.getNodeValue(node, "dataSource");
				String dbClass = XMLHelpers.getNodeValue(node, "databaseClass");
				String beginTran = node.attributeValue("beginTransaction");
				String commitTran = node.attributeValue("commit");
				String rollback = node.attributeValue("rollback");
				String transactionName = node.attributeValue("transactionName");
				boolean isAttributes = XMLHelpers.getNodeBooleanValue(node, "overrideAttributes", false);
				if (DELoader2.getLogger().isOn(2)) {
        			DELoader2.getLogger().log(2, CLASS_NAME, METHOD_NAME,
            									"ConnectString: " + connectString);
        			DELoader2.getLogger().log(2, CLASS_NAME, METHOD_NAME,
            									"UserID: " + userID);
        			DELoader2.getLogger().log(2, CLASS_NAME, METHOD_NAME,
            									"Password: ********");
        			DELoader2.getLogger().log(2, CLASS_NAME, METHOD_NAME,
            									"QueryType: " + queryType);
        			DELoader2.getLogger().log(2, CLASS_NAME, METHOD_NAME,
            									"DriverName: " + driverName);
        			DELoader2.getLogger().log(2, CLASS_NAME, METHOD_NAME,
            									"DataSource: " + dataSource);
        			DELoader2.getLogger().log(2, CLASS_NAME, METHOD_NAME,
            									"Database Class: " + dbClass);
      			}// end IF debug logging is on
      			if (dbClass != null && dbClass.length() > 0 ) {
					database = null;
					if (DELoader2.getLogger().isOn(2)) {
	        			DELoader2.getLogger().log(2, CLASS_NAME, METHOD_NAME,
	            									"Found database Class: " + dbClass);
					}
					// create an instance of the configured IDatabase implementation
					database = (IDatabase)DELoader2.createObject(dbClass, 
													"com.milavik.de.contact.util.IDatabase");
					if (database == null) {
						status.setCode(998);
						status.setDescription("Unable to create IDatabase object: " + dbClass);
						return status;
					}// end IF we don't have an IDatabase object
				} else {
					database = new Database();
				}// end IF we have a database class
				strTemp = node.attributeValue("version");
				if (strTemp != null && strTemp.length() > 0) {
					fVersion = new Float(strTemp).floatValue();
					if (DELoader2.getLogger().isOn(2)) {
	        			DELoader2.getLogger().log(2, CLASS_NAME, METHOD_NAME,
	            									"Version: " + strTemp);
					}
				}
		// If we have a transactionName, go ahead and set it
		if ( transactionName != null && transactionName.length() > 0) {
			database.setTransactionName(transactionName);
		}

		// now open the database and go from there!!
				if (database.open(driverName, dataSource, 
									connectString, userID, password) == 0) {
					parms = null;
					if (beginTran != null && beginTran.length() > 0) {
        				if (beginTran.equalsIgnoreCase("Y")) {
        					// begin the transaction here
        					if (DELoader2.getLogger().isOn(2)) {
	        					DELoader2.getLogger().log(2, 
	        								CLASS_NAME, METHOD_NAME,
	            								"Beginning Transaction: " + beginTran);
        					}
        					database.beginTrans();
        					iRC = 0;
        					sbMessage.append("Beginning Transaction");
        				}
					}// end IF we have a beginTran tag
				// first run our queries
				List sqlNodes = node.selectNodes("sql");
				for (int x = 0; x < sqlNodes.size(); x++) {
					Element tempNode = (Element)sqlNodes.get(x);
					strTemp = null;
					if (fVersion >= 1.1) {
						strTemp = XMLHelpers.getNodeValue(tempNode, "statement");
					} else {
						// the statement should be given as CDATA <![CDATA[ <blah> ]]>
						//	so the XML parser leaves it alone.
						strTemp = tempNode.getText();
					}// end IF version >= 1.1
					if (DELoader2.getLogger().isOn(2)) {
        				DELoader2.getLogger().log(2, CLASS_NAME, 
													METHOD_NAME, "Query: " + strTemp);
					}
         			dStartTime = XMLHelpers.timer.getCalcTime();
					rs = database.query(strTemp, null, IDatabase.QUERYTYPE_SQL);
	     			dEndTime = XMLHelpers.timer.getCalcTime();
	                if (DELoader2.getLogger().isOn(32)) {
							sbMsgBuf.append(" Execution Time: ");
							sbMsgBuf.append(XMLHelpers.timer.getFormattedTime(dEndTime - 
																		dStartTime));
							sbMsgBuf.append(" Milliseconds");
    	           			DELoader2.getLogger().log(32, 
    	           											CLASS_NAME, METHOD_NAME,
							sbMsgBuf.toString());
							StrUtils.clearBuffer(sbMsgBuf);
	                } 
					if (rs != null) {
						// let's go forth and process the records
						Element results = node;
						if (fVersion >= 1.1) {
							results = XMLHelpers.getCreateNode(null, tempNode, "results");
						}
	        			dStartTime = XMLHelpers.timer.getCalcTime();
						processResults(rs, results, isAttributes);
						dEndTime = XMLHelpers.timer.getCalcTime();
						rs.close();
						if (DELoader2.getLogger().isOn(32)) {
									sbMsgBuf.append("processResults() Time: ");
									sbMsgBuf.append(XMLHelpers.timer.
												getFormattedTime(dEndTime - dStartTime));
									sbMsgBuf.append(" Milliseconds");
        	       						DELoader2.getLogger().log(
													32, CLASS_NAME, 
													METHOD_NAME, sbMsgBuf.toString());
									StrUtils.clearBuffer(sbMsgBuf);
						}
					}// end IF Resultset != null
					iRC = 0;
					sbMessage.append(" Query Successful");
				}// end FOR all queries
				// now try the stored procedures
				List procNodes = node.selectNodes("storedProcedure");
				for (int x = 0; x < procNodes.size(); x++) {
					// loop and execute the stored procedures
					StringBuffer procName = new StringBuffer(256);
					Element proc = (Element)procNodes.get(x);
					vDMObjs = null;
					parms = null;
					iResultSetCount = 0;
					List parmNodes = null;
					if (fVersion >= 1.1) {
						procName.append(XMLHelpers.getNodeValue(proc, "name"));
						parmNodes = proc.selectNodes(".//parm");
					} else {
						procName.append(proc.getText());
						parmNodes = node.selectNodes(".//parm");
					}// end IF version >= 1.1
					if (parmNodes != null && parmNodes.size() > 0) {
						vDMObjs = null;
						parms = new Vector(parmNodes.size());
						procName.append("( ");
						for (int p = 0; p < parmNodes.size(); p++) {
							if (p > 0) {
								procName.append(", ?");
							} else {
								procName.append("?");
							}// end IF
							// now let's fill out the vector with the
							// parm object(s)
							fillOutParm(parms, (Element)parmNodes.get(p));
						}
						procName.append(" )");
					}// end IF size > 0
        			dStartTime = XMLHelpers.timer.getCalcTime();
					rs = database.query(procName.toString(), parms, IDatabase.QUERYTYPE_STOREDPROCEDURE);
	     			dEndTime = XMLHelpers.timer.getCalcTime();
                	if (DELoader2.getLogger().isOn(128)) {
							sbMsgBuf.append(" Execution Time: ");
							sbMsgBuf.append(XMLHelpers.timer.getFormattedTime(dEndTime - dStartTime));
							sbMsgBuf.append(" Milliseconds");
    	   						DELoader2.getLogger().log(128, CLASS_NAME, 
																METHOD_NAME,
    										sbMsgBuf.toString());
							StrUtils.clearBuffer(sbMsgBuf);
	                }
					if (rs != null) {
						Element results = node;
						if (fVersion >= 1.1) {
							results = XMLHelpers.getCreateNode(null, proc, "results");
						}
        				dStartTime = XMLHelpers.timer.getCalcTime();
	                	while(rs != null) {
							// let's go forth and process the records
							processResults(rs, results, isAttributes);
    						rs.close();
							// fetch the next result set, if there is one
	        				rs = database.getResultSet();
							iResultSetCount++;
	                	}// end WHILE rs != null
	     				dEndTime = XMLHelpers.timer.getCalcTime();
	                	if (DELoader2.getLogger().isOn(32)) {
							sbMsgBuf.append("processResults() Time: ");
							sbMsgBuf.append(XMLHelpers.timer.getFormattedTime(dEndTime - 
																				dStartTime));
							sbMsgBuf.append(" Milliseconds");
        	       			DELoader2.getLogger().log(32, 
        	       											CLASS_NAME, METHOD_NAME,
    										sbMsgBuf.toString());
							StrUtils.clearBuffer(sbMsgBuf);
	                	}
					}// end IF rs != null
			if (iResultSetCount > 0) {
				iRC = 0;
				sbMessage.append("Query Successful");
			} else {
				iRC = 1;
				sbMessage.append("No Results were returned");
			}// end IF at least one result set was returned
					rs = null;
				}// end FOR all stored procedures
				// now let's see if we're committing a transaction
				if (commitTran != null && commitTran.length() > 0) {
        			if (commitTran.equalsIgnoreCase("Y")) {
        				// commit the transaction here
						if (DELoader2.getLogger().isOn(2)) {
	        				DELoader2.getLogger().log(2, CLASS_NAME,
																METHOD_NAME,
	            						"Commit Transaction: " + commitTran);
						}
						database.commitTrans();
						sbMessage.append(" Transaction Committed");
        			}
				}// end IF we have commitTran
				// now let's see if we're rolling back a transaction
				if (rollback != null && rollback.length() > 0) {
        			if (rollback.equalsIgnoreCase("Y")) {
        				// roll back the transaction here
						if (DELoader2.getLogger().isOn(2)) {
	        				DELoader2.getLogger().log(2, CLASS_NAME,
																METHOD_NAME,
	            						"Rollback Transaction: " + rollback);
						}
    					database.rollbackTrans();
        				sbMessage.append(" Transaction Rolledback");
        			}
				}// end IF we have rollback
				// ok close the database
				database.close();
				}// end IF the database was opened
			}// end FOR all nodes
		}// end IF NodeList != null
	} catch( Exception e ) {
		StrUtils.clearBuffer(sbMessage);
		iRC = 998;
		sbMessage.append("DatabaseObject Exception caught: " + e.toString());
		if (DELoader2.getLogger().isOn(8))
			DELoader2.getLogger().log(8, CLASS_NAME, METHOD_NAME,
										sbMessage.toString());
		if (DELoader2.getLogger().isOn(8))
			DELoader2.getLogger().log(8, CLASS_NAME, METHOD_NAME,
										e);
		// now close the database if we need to.
		if (database != null) {
        	database.close();
		}// end IF database is not null
	}
	status.setCode( iRC );
	status.setDescription( sbMessage.toString() );
	return status;
}// end execute()
/**
 *	Tells the step to restore it's state
 *
 *	@param aPersistInfo The data that the step needs to restore its state
 */
public final void restore(final String aPersistInfo) {
	final String	METHOD_NAME = "restore()";
	try {
		int iLength = aPersistInfo.length();
		if (aPersistInfo.charAt(iLength - 1) == (char)0x00) {
			m_strSource = aPersistInfo.substring(0, iLength - 1);
		}
		else {
			m_strSource = aPersistInfo;
		}
	} catch (Exception e) {
			if (DELoader2.getLogger().isOn(8))
				DELoader2.getLogger().log(8, CLASS_NAME, METHOD_NAME,
									"Check your configuration information for this process step!!!!!");
			if (DELoader2.getLogger().isOn(8))
				DELoader2.getLogger().log(8, CLASS_NAME, METHOD_NAME,
								"You may need to re-enter it and save the job again!!!!!");
	}
}// End restore
/**
 *		Fills out the parm to be passed in
 *
 *		@param 	parms Vector The vector of parm object(s)
 *		@param 	parmNode DOM node that contains the parm configuration information
 *				we need to make the actual parm object from
 */
private final void fillOutParm(Vector parms, Element parmNode) {
	String strTemp = "";
	int iType = Types.VARCHAR;
	Parm oTempParm = null;
	String strType = XMLHelpers.getNodeValue(parmNode, "type");
	Element tempParm = (Element)parmNode.selectSingleNode("value");
	String strValue = tempParm.getText();
	if (strType.compareTo("Integer") == 0) {
		iType = Types.INTEGER;
		try {
			oTempParm = new Parm(iType,
								 Integer.parseInt(strValue));
		} catch (Exception e) {
			oTempParm = new Parm(Types.VARCHAR,
										(String)null);
		}// end TRY/CATCH
	} else if (strType.compareTo("VarChar") == 0) {
		oTempParm = new Parm(Types.VARCHAR, strValue);
	} else if (strType.compareTo("LongVarChar") == 0) {
		oTempParm = new Parm(Types.LONGVARCHAR, strValue);
	} else if (strType.compareTo("Char") == 0) {
		oTempParm = new Parm(Types.CHAR, strValue);
	} else if (strType.compareTo("Float") == 0) {
		iType = Types.FLOAT;
		// make sure we can actually make a float out of this
		try {
			oTempParm = new Parm(iType,
								Float.parseFloat(strValue));
		} catch (Exception e) {
			oTempParm = new Parm(Types.VARCHAR,
										(String)null);
		}// end TRY/CATCH
	} else if (strType.compareTo("Date") == 0) {
		oTempParm = new Parm(Types.DATE,
							Date.valueOf(strValue));
	} else if (strType.compareTo("Cursor") == 0) {
		oTempParm = new Parm(Types.OTHER,
								strType);
	} else if (strType.compareTo("Clob") == 0) {
		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "fillOutParm()",
										"Clob: " + strValue);
		}
		oTempParm = new Parm(Types.CLOB,
									strValue);
	} else if (strType.compareTo("Other") == 0) {
		// this is how we'll handle a ref cursor type ...
		oTempParm = new Parm(Types.OTHER,
								strType);
	} else if (strType.compareTo("AWDPassword") == 0) {
		String user = XMLHelpers.getNodeValue(parmNode, "userID");
		String encodedPW = encodePassword(user, strValue);
		oTempParm = new Parm(Types.BINARY,
									encodedPW.getBytes());
	} else if (strType.compareTo("BigInt") == 0) {
		oTempParm = new Parm(Types.BIGINT,
													Long.parseLong(strValue));
	} else if (strType.compareTo("BigDecimal") == 0) {
			iType = Types.NUMERIC;
			try {
				oTempParm = new Parm(iType,
								 new java.math.BigDecimal(strValue));
			} catch (Exception e) {
				oTempParm = new Parm(Types.VARCHAR,
								     (String)null);
			}
	} else {
		throw new IllegalArgumentException("Unsupported parm type: " + strType);
	}
	// now check to see if the user has outparameter set and if so,
	// mark it as an out parameter
	strTemp = parmNode.attributeValue("outparameter");
	if (strTemp != null && strTemp.equalsIgnoreCase("Y"))
		oTempParm.setOutParameter(true);
	parms.addElement(oTempParm);
}// end fillOutParm()
/**
 *		Process the fields for the current Row passed in
 *
 *		@param topNode Place holder for the records
 *		@param rs ResultSet for the specified row
 *		@param isAttributes determines if they want the results as 
 *				attributes or elements
 */
private final void processFields(Element topNode, ResultSet rs, boolean isAttributes ) {
	ResultSetMetaData	metadata = null;
	String				strTemp = null;
	Element				newNode = null;
    String				strFieldName = null;		// Field name from DB
	int 				iColumnCount = 0;			// # of columns returned
	int					sqlFormatType = 0;			// sql column format type
	if (DELoader2.getLogger().isOn(2))
		DELoader2.getLogger().log(2, CLASS_NAME, "processFields()",
									"Attributes flag: " + String.valueOf(isAttributes));
	// now let's go forth and process the results i.e. add 'elements' to the DOM
	newNode = topNode.addElement("row");
	try {
		metadata = rs.getMetaData();
        iColumnCount = metadata.getColumnCount();
		for (int i = 0; i < iColumnCount; i++) {
    		strFieldName = null;
    		strFieldName = metadata.getColumnName(i + 1);
			if (strFieldName != null) {
				Element     oTempNode = newNode.addElement(strFieldName);
        		strTemp = getFieldValue(rs, metadata, i);
				if (strTemp == null) {
					strTemp = "";
				} else {
					strTemp = strTemp.trim();
				}// end IF strTemp isn't null
				oTempNode.setText(strTemp);
				if (DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().log(2, CLASS_NAME, "processFields()",
                                     "Field Name: " + strFieldName +
                                     " Field Value: " + strTemp);
				// Now let's add it as an attribute unless the override is set
					if (!isAttributes) {
						newNode.addAttribute(strFieldName, strTemp);
					}
			} else {
        		if (DELoader2.getLogger().isOn(8))
            		DELoader2.getLogger().log(8, CLASS_NAME, "processFields()",
                                 "metadata.getColumnName() failed");
			}// end IF String != null
		}// end FOR all columns
	} catch( SQLException e ) {
        if (DELoader2.getLogger().isOn(8))
        	DELoader2.getLogger().log(8, CLASS_NAME, "processFields()",
                    "SQLException caught: " + e.toString());
        if (DELoader2.getLogger().isOn(8))
        	DELoader2.getLogger().log(8, CLASS_NAME, "processFields()",
                    e);
	} catch( Exception e ) {
        if (DELoader2.getLogger().isOn(8))
        	DELoader2.getLogger().log(8, CLASS_NAME, "processFields()",
                    "Exception caught: " + e.toString());
        if (DELoader2.getLogger().isOn(8))
        	DELoader2.getLogger().log(8, CLASS_NAME, "processFields()",
                    e);
	}
}// end processFields()
/**
 *		Gets the field value from the current resultset returned
 *
 *		@param rs The resultset of data from the database
 *		@param metadata The metadata of the resultset
 *		@param fieldIndex the current field we're working on 0 based
 *		@return String containing the current field's value 
 */
private final String getFieldValue(ResultSet rs, ResultSetMetaData metadata, int fieldIndex ) {
	int iTempFieldType = 0;
	String strValue = "";
    java.sql.Date tempDate = null;
    Reader in = null;
    Clob clob = null;
    Timestamp timeStamp = null;
	try {
    			// get the column format for this column
        		// "fieldIndex" is 0 based so we change it for metadata purposes
       			iTempFieldType = metadata.getColumnType(fieldIndex + 1);
        		switch (iTempFieldType) {
        			case Types.CHAR:
        			case Types.VARCHAR:
        			case Types.LONGVARCHAR:
        		   		strValue = rs.getString(fieldIndex + 1);
            			break;
        			case Types.DECIMAL:
        			case Types.NUMERIC:
            			BigDecimal bdValue = rs.getBigDecimal(fieldIndex + 1);
            			strValue = (bdValue != null) ? bdValue.toString() : "";
            			break;
        			case Types.INTEGER:
        			case Types.SMALLINT:
        			case Types.TINYINT:
            			strValue = String.valueOf(rs.getInt(fieldIndex + 1));
           		    	break;
					case Types.DOUBLE:
            			strValue = Double.toString(rs.getDouble(fieldIndex + 1));
						break;
					case Types.FLOAT:
					case Types.REAL:
            			strValue = Float.toString(rs.getFloat(fieldIndex + 1));
						break;
					case Types.DATE:
						tempDate = rs.getDate(fieldIndex + 1);
						if (tempDate != null) {
            	    		strValue = DateHelpers.formatDate(tempDate, "M/d/yyyy hh:mm:ss:S a");
						} else {
                			strValue = "";
						}// end IF tempDate != null
						break;
					case Types.TIMESTAMP:
						timeStamp = rs.getTimestamp(fieldIndex + 1);
						if (timeStamp != null) {
            				strValue = DateHelpers.formatDate(timeStamp, "M/d/yyyy hh:mm:ss:S a");
						} else {
                    		strValue = "";
						}// end 
						break;
					case Types.BIT: // BIT type SQL Type::Indicates whether a particular event has occurred or not, e.g. 1 or 0.
            			strValue = String.valueOf(rs.getBoolean(fieldIndex + 1));
						break;
			case Types.CLOB:
            	clob = rs.getClob(fieldIndex + 1);
        	    strValue = extractClob(clob);
			    break;
            case Types.BIGINT: 
            	strValue = String.valueOf(rs.getLong(fieldIndex + 1));
            	break;   
           default:
        		break;
        		}// end SWITCH fieldType
	} catch( SQLException e ) {
        if (DELoader2.getLogger().isOn(8))
        	DELoader2.getLogger().log(8, CLASS_NAME, "getFieldValue()",
                    "SQLException caught: " + e.toString());
        if (DELoader2.getLogger().isOn(8))
        	DELoader2.getLogger().log(8, CLASS_NAME, "getFieldValue()",
                    e);
	}
	return strValue;
}// end getFieldValue()
/**
 *		Process the results from the resultset
 *		@param resultset the resultset with all of the data in it
 *		@param topNode the target location to output the data
 *		@param isAttributes determines if they want the results as 
 *				attributes or elements
 */
private final void processResults(ResultSet resultset, Element topNode, boolean isAttributes){
	double	t1 = 0.0;
	double	t2 = 0.0;

	if (resultset != null) {
       	try	{
            while (Database.next(resultset) == true)  {
	        		t1 = XMLHelpers.timer.getCalcTime();
				    // now process the fields
				    processFields(topNode, resultset, isAttributes);
	    			t2 = XMLHelpers.timer.getCalcTime();
					if (DELoader2.getLogger().isOn(32)) {
          				StringBuffer buf = new StringBuffer(256);
	   					buf.append("processFields() Time: ");
	   					buf.append(XMLHelpers.timer.getFormattedTime(t2 - t1));
                   		buf.append(" Milliseconds");
        				DELoader2.getLogger().log(32,  CLASS_NAME, 
													"processResults()", buf.toString());
					}// end IF timing logging is on
            }// end WHILE there are more rows
       	} catch( Exception e ) {
        	if (DELoader2.getLogger().isOn(8))
            	DELoader2.getLogger().log(8, CLASS_NAME, "processResults()",
                    "Exception caught: " + e.toString());
        	if (DELoader2.getLogger().isOn(8))
            	DELoader2.getLogger().log(8, CLASS_NAME, "processResults()",
                    e);
        	throw new RuntimeException(e);
       	}// end try/catch
	}// end IF resultset is null
}// end processResults
/**
 *		Encodes a password for the given user
 *		
 *		@param userID the current user iD
 *		@param password the password to encode
 *		@return The encoded password 
 */
private final String encodePassword(String userID, String password) {
	StringBuffer		sbUserID = new StringBuffer(userID);
	StringBuffer		sbPW = new StringBuffer(password);
	StringBuffer		sbTempString1 = new StringBuffer(8);
	StringBuffer		sbTempString2 = new StringBuffer(8);
	int					iTempInt = 0;
	int					iCounter1 = 0;
	int					iCounter2 = 0;
	// pad both values to 8 characters
	while (sbPW.length() < 8) {
		sbPW.append(" ");
	}// end WHILE
	while (sbUserID.length() < 8) {
		sbUserID.append(" ");
	}// end WHILE
	for (iCounter1 = 0; iCounter1 < 8; iCounter1++) {
		iTempInt += sbUserID.charAt(iCounter1);
	}// end FOR all characters in the UserID
	iTempInt = iTempInt % 61;
    for (iCounter1 = 0; iCounter1 < 8; iCounter1++) {
    	sbTempString1.append(sbPW.charAt(8 - iCounter1 - 1));
	}// end FOR all characters in the Password
    for (iCounter1 = 0; iCounter1 < 8; iCounter1++) {
		// each character is XORed with the previous encoded character
        iTempInt = (char)(sbTempString1.charAt(iCounter1) ^ iTempInt);
        sbTempString2.append((char)iTempInt);
	}// end FOR all characters in the new password
	return sbTempString2.toString();
}// end encodePassword()
/**
 *		This method extracts the clob data into a string.
 *		
 *		@param clob The clob to work with
 *		@return The data of the clob
 */
private final String extractClob(Clob clob){
   	StringBuffer sb = new StringBuffer(512);  // buffer to hold the data
    Reader in;		//  reader for the data buffers
    char[] buffer; 	// variable to hold the data
    int len;  		// characters read

	if (DELoader2.getLogger().isOn(2)) {
    	DELoader2.getLogger().log(2, CLASS_NAME, "extractClob()",
                            	"extractClob()");
	}
	try {
		// now let's get the character stream from the Clob...
    	in = clob.getCharacterStream();
    	// we'll read up to 10 characters at a time.
    	buffer = new char[10];
	    // now read the data
	    while ((len = in.read(buffer)) != -1) {
	    	// output the buffer
	        sb.append(buffer, 0, len);
	    }// end WHILE
	    // release the stream
	    in.close();
	} catch (Exception e) {
       	if (DELoader2.getLogger().isOn(8))
            DELoader2.getLogger().log(8, CLASS_NAME, "extractClob()",
        	            "Exception caught: " + e.toString());
       	if (DELoader2.getLogger().isOn(8))
			DELoader2.getLogger().log(8, CLASS_NAME, "extractClob()",
        	    		e);
	}
	return sb.toString();
}
}// end Class declaration
