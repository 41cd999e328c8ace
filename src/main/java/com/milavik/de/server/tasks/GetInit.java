package com.milavik.de.server.tasks;

import com.milavik.awd.ns2.Core;
import com.milavik.awd.ns2.hostManager.awdServer.awdHost;
import com.milavik.awd.util.whiteboard.wbDataset;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.tasks.ComponentBase;
import com.milavik.de.contact.util.Database;
import com.milavik.de.contact.util.IDatabase;
import com.milavik.de.contact.util.Parm;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

public class GetInit extends ComponentBase
{
	/**
	 * For serialization
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * For error logging 
	 */
	static final String CLASS_NAME="com.milavik.de.server.tasks.GetInit";
	
	/**
	 * Language id attribute (xml:lang). Default is "xml:lang"
	 */
	private String m_strLangID = "xml:lang";
	
	/**
	 * User id for this init. Retrieved from the request template
	 */
	private String m_strUserID = null;
	
	/**
	 * Host connection (optional)
	 */
	protected awdHost m_Host = null;
	
	/**
	 * Host name used to look up the host connection (optional)
	 */
	protected String m_strHostName = null;
	
	/**
	 * Database connection object
	 */
	private IDatabase m_db = null;
	
	/**
	 * Node to search for in the xml document
	 */
	private String m_strSource = ".//getInit";
	
	
	public GetInit()
	{
		this.m_strName = "GetInit";
	}
	
	/**
	 * Execute the getInit task
	 * 
	 *@param Element The request document to process
	 *
	 *@return ReturnCode 
	 */
	public final ReturnCode execute(final Element requestDoc)
	{
		//The results of our run
		ReturnCode result = new ReturnCode("GetInit");

		int nStatus = 999;
		String strMsg = "Error getting data";
		
		//Node to start at
		Element getInitNode = null;
		
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "execute()");
		}
	
		//Find our piece of the Request document
		if( (getInitNode = (Element) requestDoc.selectSingleNode(this.m_strSource)) != null)			{
			//Get the data server node 
			Element awdNode = null;
			
			//Name of the AWD Node that we want to execute against
			String strAwdNode = getInitNode.elementText("sourceNode");
			
			//Get the correct language id for this task
			this.m_strLangID = getInitNode.attributeValue("xml:lang");
			if(this.m_strLangID != null) {
				this.m_strLangID = this.m_strLangID.toLowerCase();
			}
			
			if(DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "SourceNode: " + getInitNode.asXML());
			}
				
			//make sure that we have the correct data source
			if( (awdNode=(Element) requestDoc.selectSingleNode(strAwdNode)) != null) {
				//Get the useerID
				this.m_strUserID = awdNode.elementText("userID");
				//Make sure our host is all defined
				if(this.m_Host == null)	this.m_Host = (awdHost)Core.comms.getHost(m_strHostName);
				
				//Make sure that we have created our database object
				if( (this.m_db=this.getDatabaseObject(getInitNode)) != null) {
					//open the connection
					if(this.openDatabase(getInitNode)) {
						try {
						//The config list
						List lstConfigs = awdNode.selectNodes("config");
						//Good if we found at least one
						if(lstConfigs != null && lstConfigs.size() > 0) {
							//Flags for each request
							Element cfg = null;
							int loop = 0;
							boolean all = false;
							boolean dictionary = false;
							boolean businessArea = false;
							boolean users = false;
							boolean queues = false;
							boolean suspendCodes = false;
							boolean userPrivileges = false;
							boolean options = false;
							boolean databaseVersion = false;
							String strBusinessArea = null;
							String strSingleUserId = null;	 //Single user id requested by the config node
							
							//Process all of our requests
							for(loop = 0; loop < lstConfigs.size() ; loop++) {
								//Get the next node in the list
								cfg = (Element) lstConfigs.get(loop);
								//get all of the regular elements
								all = XMLHelpers.checkAttributeValue(cfg, "all", "Y"); 
								strBusinessArea=cfg.elementText("businessArea");
								strSingleUserId=cfg.elementText("singleUserId");

								if(!all) {
									dictionary = XMLHelpers.checkAttributeValue(cfg, "dictionary", "Y");
									businessArea = XMLHelpers.checkAttributeValue(cfg, "businessAreas", "Y");
									users = XMLHelpers.checkAttributeValue(cfg, "users", "Y");
									queues = XMLHelpers.checkAttributeValue(cfg, "queues", "Y");
									suspendCodes = XMLHelpers.checkAttributeValue(cfg, "suspendReasons", "Y");
									userPrivileges = XMLHelpers.checkAttributeValue(cfg, "userPrivileges", "Y");
									options = XMLHelpers.checkAttributeValue(cfg, "options", "Y");
									databaseVersion = XMLHelpers.checkAttributeValue(cfg, "databaseVersion", "Y");
								}//end if(!all)
			
								//process as requested
								if(all || dictionary) getDictionary(awdNode);
								if(null != strBusinessArea) getBusinessArea(awdNode, strBusinessArea);
								if(all || businessArea) getBusinessList(awdNode);
								if(null != strSingleUserId) getSingleUser(awdNode, strSingleUserId);
								if(all || users) getUserList(awdNode);
								if(all || queues) getQueues(awdNode);
								if(all || suspendCodes) getSuspendCodes(awdNode);
								if(all || userPrivileges) getResources(awdNode);
								if(all || options) getOptions(awdNode);
								if(all || databaseVersion) getDatabaseInfo(awdNode);
							}
						}
						} finally {
							this.m_db.close();
						}

						nStatus = 0; 
						strMsg = "Success";
					} else {
						nStatus = 4; 
						strMsg = "Error openning the database";
					}
					
				//No return value here
				} else {
					nStatus = 3; 
					strMsg = "Error creating the database object";
				}
			} else {
				nStatus = 2; 
				strMsg = "AWD node not found";
			}
		} else {
			nStatus = 1;
			strMsg = "Invalid request format. Source node not found.";
		}
		//set the return values
		result.setCode(nStatus);
		result.setDescription(strMsg);
		
		return result;
	}


	/**
	 * Find the alias name for this field
	 * 
	 * @param String The name to find an alias for
	 * 
	 * @return String Contains the alias on success, The original field name on failure
	 */
	private final String getAlias(String strName)
	{
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getAlias()", "Name: " + strName);
		}
		
		if(this.m_Host == null) {
			return strName;
		}else {
			return this.m_Host.getAlias(strName);
		}
	
	}

	/**
	 * Get the dictionary.
	 * 
	 * @param Element The parent node that information will be stored
	 */
	private final void getDictionary(Element parent)
	{
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getDictionary()", "getDictionary()");
		}

		try	{
			//Parameters
			Vector vc = null;
			//records from the database
			ResultSet rs = null;
			//records of a value domain
			ResultSet rsDomain = null;
			//The query
			String buildwd5 = "buildwd5 (?)";
			//The dictionary root
			Element dictionary = null;
			//The field
			Element field = null;
			//The format of the field
			Element format = null;
			//new domain we need to dig for values
			Element valueDomain = null;
			//A single value of the domain
			Element dataElement = null;
			//col values
			String tmp = null;
			String valueDomainQuery = "sp1172 (?,?,?)";
			
			vc = new Vector(1);
			vc.addElement(new Parm(Types.VARCHAR, m_strUserID));
		
			m_db.query(buildwd5,vc, 1);

			//Populate the dictionary
			String kurt5086 = "sp5086kurt(?,?,?,?,?)";
			
			vc = new Vector(5);

			vc.addElement(new Parm(Types.VARCHAR, " "));			//Get the dictionary records 
			vc.addElement(new Parm(Types.VARCHAR, " "));		//with any but default help text
			vc.addElement(new Parm(Types.VARCHAR, "Y"));		//Exclude non-viewable fields
			vc.addElement(new Parm(Types.INTEGER, 1));	//from page 1
			//Output parameter
			Parm param = new Parm(1111, "Cursor");
			param.setOutParameter(true);
			vc.addElement(param);

			if( (rs = m_db.query(kurt5086, vc, 1)) != null) {
				//Put in the root for this
				dictionary = XMLHelpers.getCreateNode(null, parent, "dictionary");
				valueDomain = null;
				String sDataName = null;
				while(Database.next(rs)) {
					sDataName = rs.getString("DATANAME").trim(); 
					//define the field
					field = dictionary.addElement("field");
					//put all of our elements on the break
					field.addAttribute("name", this.getAlias(sDataName));
					XMLHelpers.createNode(field, "tableName", sDataName);
					XMLHelpers.createNode(field, "type", rs.getString("FLDTYPE_DESC").trim());
					format=field.addElement("format");
					format.addAttribute("type",rs.getString("FLDFORMAT_DESC").trim());
					XMLHelpers.createNode(format, "maxLength",rs.getString("FLDLENGTH").trim());

					//Just in case we have decimals
					tmp = rs.getString("DECIMALS").trim();
					if(!tmp.equalsIgnoreCase("0")) {
						XMLHelpers.createNode(format, "decimals", tmp);
					}
					XMLHelpers.createNode(format, "editMask",rs.getString("FLDMASK").trim());
					
					// Cannot add descriptions an empty values!
					if (!rs.getString("COUNTRYCD").trim().equalsIgnoreCase("0"))	{
						String sMediumName = rs.getString("MEDIUMNAME");
						String sHelpText = rs.getString("HELPTEXT");
						String sDescription = rs.getString("DESCRIPT");
						
						if (sMediumName != null)	{
							XMLHelpers.createNode(field, "label",sMediumName.trim());
						}
						
						if (sHelpText != null) {
							String sNewHelpText = sHelpText.trim();
							// Don't add a help text node with a RS text or an empty value
							if (sNewHelpText.length() > 0 && !sNewHelpText.equalsIgnoreCase("DEFAULT HELP TEXT"))	{
								XMLHelpers.createNode(field, "helpText", sNewHelpText);
							}
						}
	
						if (sDescription != null)	{
							String sNewDescript = sDescription.trim();
							// Don't add a description node with a RS text or an empty value
							if (sNewDescript.length() > 0 && !sNewDescript.equalsIgnoreCase("DEFAULT DESCRIPTION"))	{
								XMLHelpers.createNode(field, "description", sNewDescript);
							}
						}
					}

					if (rs.getString("VALUEDOMAIN").trim().equalsIgnoreCase("Y")) {
						//Create the valuedomain node
						valueDomain=field.addElement("valueDomain");
						// SP1172 (Datanameparm,  CPN domainparm, cpn cursor)
						
						vc = new Vector(3);
						vc.addElement(new Parm(Types.VARCHAR, sDataName));
						vc.addElement(new Parm(Types.VARCHAR, " "));
						param = new Parm(1111, "Cursor");
						param.setOutParameter(true);
						vc.addElement(param);
		
						if( (rsDomain = m_db.query(valueDomainQuery, vc, 1)) != null) {
							String sDataValue = null;
							String sCodeExpand = null;
							String sClientArea = null;
							
							//We got something - walk through them
							while(Database.next(rsDomain)) {
								//Insert the datastructure with the results.
								sDataValue = rsDomain.getString("DATAVALUE");
								if (sDataValue != null)	{
									sDataValue = sDataValue.trim();
									if(sDataValue.length() > 0) {
										sCodeExpand = rsDomain.getString("CODEEXPAND").trim();
										sClientArea = rsDomain.getString("CLIENTAREA").trim();
										dataElement=valueDomain.addElement("dataElement");
										XMLHelpers.createNode(dataElement, "value", sDataValue);
										if(sCodeExpand.length() > 0) XMLHelpers.createNode(dataElement, "description", sCodeExpand);
										if(sClientArea.length() > 0) XMLHelpers.createNode(dataElement, "parameters", sClientArea);
									}
								}
							}
							rsDomain.close();
						}
					}
				}
				rs.close();
			}
		} catch(SQLException sqe) {
			if(DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "getDictionary()", "SQLException caught: " + sqe.toString());
				DELoader2.getLogger().log(8, CLASS_NAME, "getDictionary()", sqe);
			}
		}
	}


	/**
	 * Get the business area(s).
	 * 
	 * @param Element The parent node that information will be stored
	 * @param String The unit code to populate
	 */
	private final void getBusinessArea(Element parent, String strUnit)
	{
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getBusinessArea()", "getBusinessArea()");
		}

		try	{
			Parm param = null;
			String sGetUnitCdsbyUserID = "sp5020 (?,?,?,?)";
			ResultSet rs = null;
			Vector vc = null;
			vc = new Vector(4);  
			vc.addElement(new Parm(java.sql.Types.VARCHAR, m_strUserID));
			vc.addElement(new Parm(java.sql.Types.VARCHAR, strUnit));	
			vc.addElement(new Parm(java.sql.Types.VARCHAR, "U"));
			param = new Parm(1111, "Cursor");
			param.setOutParameter(true);
			vc.addElement(param);

			if( (rs = m_db.query(sGetUnitCdsbyUserID, vc, 1)) != null)	{
				writeBusinesses(parent, rs);
				rs.close();
			} 
		} catch(SQLException sqe) {
			if(DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "getBusinessArea()", "SQLException caught: " + sqe.toString());
				DELoader2.getLogger().log(8, CLASS_NAME, "getBusinessArea()", sqe);
			}
		}
	}


	/**
	 * Get the business area(s).
	 * 
	 * @param Element The parent node that information will be stored
	 */
	private final void getBusinessList(Element parent)
	{
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getBusinessList()", "getBusinessList()");
		}

		try	{
			Parm param = null; 
			String sGetULibbyUserID = "sp1301 (?,?,?)";
			ResultSet rs = null;
			Vector vc = null;
			vc = new Vector(3);
			vc.addElement(new Parm(java.sql.Types.VARCHAR, m_strUserID));
			vc.addElement(new Parm(java.sql.Types.VARCHAR, "U"));
			param = new Parm(1111, "Cursor");
			param.setOutParameter(true);
			vc.addElement(param);

			if( (rs = m_db.query(sGetULibbyUserID, vc, 1)) != null)	{
				writeBusinesses(parent, rs);
				rs.close();
			} 
		} catch(SQLException sqe) {
			if(DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "getBusinessList()", "SQLException caught: " + sqe.toString());
				DELoader2.getLogger().log(8, CLASS_NAME, "getBusinessList()", sqe);
			}
		}
	}

	/**
	 * Write the business node(s).
	 * 
	 * @param Element The parent node that information will be stored
	 * @param ResultSet The results to walk through
	 */
	private final void writeBusinesses(Element parent, ResultSet rs)
	{
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "writeBusinesses()", "writeBusinesses()");
		}

		try	{
			//Add the business node to the parent
			Element businessAreas = parent.addElement("businessAreas");
			//Create the business node
			Element businessArea = null;
			String sUnitCd = null; 
			String sViewFlag = null;
			String sGetUnitNamebyUnitCd = "sp1620 (?,?,?)";
			ResultSet rs_GetUnitNamebyUnitCd = null;
			Vector vc = null;
			Parm param = null; 
			vc = new Vector(3);  
			
			//Walk trhrough all of the entrie that we received
			while(Database.next(rs)) {
				// At least one should be found
				sUnitCd = rs.getString("UNITCD").trim(); 
				sViewFlag = rs.getString("VIEWFLAG").trim();

				if( sViewFlag.length() > 0 && sViewFlag.charAt(0) == 'Y' ) {
					//Create the business area
					businessArea = businessAreas.addElement("businessArea");
					businessArea.addAttribute("name", sUnitCd);
					
					vc.clear();
					
					vc.addElement(new Parm(java.sql.Types.VARCHAR, sUnitCd));
					vc.addElement(new Parm(java.sql.Types.VARCHAR, this.m_strLangID));	
					param = new Parm(1111, "Cursor");
					param.setOutParameter(true);
					vc.addElement(param);

					//Errors looking up the description are ignored
					try	{
						rs_GetUnitNamebyUnitCd = m_db.query(sGetUnitNamebyUnitCd, vc, 1);
					} catch(SQLException sqe) {
						rs_GetUnitNamebyUnitCd = null;
					}

					if( (rs_GetUnitNamebyUnitCd != null) )	{
						if (Database.next(rs_GetUnitNamebyUnitCd)) {
							String sTempVal = rs_GetUnitNamebyUnitCd.getString("DESCRIPTION");
							if (sTempVal != null && sTempVal.trim().length() > 0) {
								XMLHelpers.createNode(businessArea, "description", sTempVal.trim());
							}
						}
						rs_GetUnitNamebyUnitCd.close();
					} 

					//notice that this is at the same level as the description node
					Element types = businessArea.addElement("types");

					//Call the method that will create the workType elements
					this.getWorkTypes(types, sUnitCd);
					//Call the method that will create the sourceType elements
					this.getSourceTypes(types, sUnitCd);
					//Call the method that will create the foldertype elements
					this.getFolderTypes(types, sUnitCd);
				}
			}
		} catch(SQLException sqe) {
			if(DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "writeBusinesses()", "SQLException caught: " + sqe.toString());
				DELoader2.getLogger().log(8, CLASS_NAME, "writeBusinesses()", sqe);
			}
		}
	}



	/**
	 * Get all of the work types for a business area.
	 * @param Element The parent node to add
	 * @param String The unit code to get for
	 */
	private final void getWorkTypes(Element parent, String strUnit)
	{
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getWorkTypes()", "getWorkTypes()");
		}
		
		try	{
			Element workType = null;
			String sWrkType = null;
			String sWorkTypeCd = null;
			String sDescription = null;

			//Find the work types in this unit
			String wrktypes = "sp5095 (?,?,?,?)";
			//Pointer to records from the query
			ResultSet rsData = null;
			//Used to pass in query parameters
			Vector vc = null;
			//single parameter
			Parm param = null;

			vc = new Vector(4);  
			vc.addElement(new Parm(java.sql.Types.VARCHAR, strUnit));
			vc.addElement(new Parm(java.sql.Types.VARCHAR, this.m_strLangID));
			vc.addElement(new Parm(java.sql.Types.VARCHAR, this.m_strLangID));
			param = new Parm(1111, "Cursor");
			param.setOutParameter(true);
			vc.addElement(param);

			//Only the first record is used, and only if we can view it
			if( (rsData = m_db.query(wrktypes, vc, 1)) != null && Database.next(rsData)
					&& rsData.getString("VIEWFLAG").trim().startsWith("Y")) {
				workType=parent.addElement("type");
				sWrkType =  rsData.getString("WRKTYPE").trim();
				sWorkTypeCd = rsData.getString("WRKTYPECD").trim();
				sDescription = rsData.getString("DESCRIPTION");

				workType.addAttribute("name", sWrkType);
				
				if(sWorkTypeCd.charAt(0)=='C') {
					workType.addAttribute("case", "Y");
				} else {
					workType.addAttribute("transaction", "Y");
				}

				//Check for null description
				if (sDescription != null && sDescription.trim().length() > 0) {
					XMLHelpers.createNode(workType, "description", sDescription.trim());
				}
				XMLHelpers.createNode(workType, "maximumSuspendDays", rsData.getString("MAXSUSPDAY").trim());

				if( rsData.getString("WRKSELFLAG").trim().equalsIgnoreCase("Y")) {
					XMLHelpers.createNode(workType, "permission", "Update");
				} else if( rsData.getString("UPDATEFLAG").trim().equalsIgnoreCase("Y")) {
					XMLHelpers.createNode(workType, "permission", "Update");
				} else if( rsData.getString("VIEWFLAG").trim().equalsIgnoreCase("Y")) {
					XMLHelpers.createNode(workType, "permission", "View");
				}
			}
			if(rsData != null) rsData.close();
		} catch(SQLException sqe) {
			if(DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "getWorkTypes()", "SQLException caught: " + sqe.toString());
				DELoader2.getLogger().log(8, CLASS_NAME, "getWorkTypes()", sqe);
			}
		}
	}



	/**
	 * Get all of the source types for a business area.
	 * @param Element The parent node to add
	 * @param String The unit code to get for
	 */
	private final void getSourceTypes(Element parent, String strUnit)
	{
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getSourceTypes()", "getSourceTypes()");
		}

		try {
			//Source type element
			Element workType = null;
			//This contains the source type
			String sObjType = null;

			//Find the source types in this unit
			String source = "sp1086 (?,?,?,?)";
			//Pointer to records from the query
			ResultSet rsData = null;
			//Used to pass in query parameters
			Vector vc = null;
			//single parameter
			Parm param = null;

			vc = new Vector(4);  

			vc.addElement(new Parm(java.sql.Types.VARCHAR, strUnit));
			vc.addElement(new Parm(java.sql.Types.VARCHAR, m_strUserID));
			//Show all source objects
			vc.addElement(new Parm(java.sql.Types.VARCHAR, " "));
			param = new Parm(1111, "Cursor");
			param.setOutParameter(true);
			vc.addElement(param);

			//Only the first record is used, and only if we can view it
			if( (rsData = m_db.query(source, vc, 1)) != null && Database.next(rsData)
					&& rsData.getString("VIEWFLAG").trim().startsWith("Y")) {
				workType=parent.addElement("type");
				sObjType =  rsData.getString("OBJTYPE").trim();
				workType.addAttribute("name", sObjType);
				workType.addAttribute("source", "Y");
				workType.addAttribute("format", rsData.getString("OBJECTFMT").trim());

				if( rsData.getString("WRKSELFLAG").trim().equalsIgnoreCase("Y")) {
					XMLHelpers.createNode(workType, "permission", "Update");
				} else if( rsData.getString("UPDATEFLAG").trim().equalsIgnoreCase("Y")) {
					XMLHelpers.createNode(workType, "permission", "Update");
				} else if( rsData.getString("VIEWFLAG").trim().equalsIgnoreCase("Y")) {
					XMLHelpers.createNode(workType, "permission", "View");
				}
			}
			if(rsData != null) rsData.close();
		} catch(SQLException sqe) {
			if(DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "getSourceTypes()", "SQLException caught: " + sqe.toString());
				DELoader2.getLogger().log(8, CLASS_NAME, "getSourceTypes()", sqe);
			}
		}
	}



	/**
	 * Get all of the folder types for a business area.
	 * @param Element The parent node to add
	 * @param String The unit code to get for
	 */
	private final void getFolderTypes(Element parent, String strUnit)
	{
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getFolderTypes()", "getFolderTypes()");
		}

		try {
			//Folder type element
			Element workType = null;
			//This contains the folder type
			String sFoldType = null;
			
			//Find the folder types in this unit
			String folder = "sp1049 (?,?,?,?)";
			//Pointer to records from the query
			ResultSet rsData = null;
			//Used to pass in query parameters
			Vector vc = null;
			//single parameter
			Parm param = null;

			vc = new Vector(4);  
			vc.addElement(new Parm(java.sql.Types.VARCHAR, strUnit));
			vc.addElement(new Parm(java.sql.Types.VARCHAR, m_strUserID));
			//All folders
			vc.addElement(new Parm(java.sql.Types.VARCHAR, " "));
			param = new Parm(1111, "Cursor");
			param.setOutParameter(true);
			vc.addElement(param);

			//Only the first record is used, and only if we can view it
			if( (rsData = m_db.query(folder, vc, 1)) != null && Database.next(rsData)
					&& rsData.getString("VIEWFLAG").trim().startsWith("Y")) {
				workType=parent.addElement("type");
				sFoldType =  rsData.getString("FOLDTYPE").trim();
				workType.addAttribute("name", sFoldType);
				workType.addAttribute("folder", "Y");

				if( rsData.getString("WRKSELFLAG").trim().equalsIgnoreCase("Y")) {
					XMLHelpers.createNode(workType, "permission", "Update");
				} else if( rsData.getString("UPDATEFLAG").trim().equalsIgnoreCase("Y")) {
					XMLHelpers.createNode(workType, "permission", "Update");
				} else if( rsData.getString("VIEWFLAG").trim().equalsIgnoreCase("Y")) {
					XMLHelpers.createNode(workType, "permission", "View");
				}
			}
			if(rsData != null) rsData.close();
		} catch(SQLException sqe) {
			if(DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "getFolderTypes()", "SQLException caught: " + sqe.toString());
				DELoader2.getLogger().log(8, CLASS_NAME, "getFolderTypes()", sqe);
			}
		}
	}



	/**
	 * Get a single user
	 * 
	 * @param Element The parent Element to store information n
	 * @param String The user id to use as a parameter
	 */
	private final void getSingleUser(Element parent, String strUserID)
	{
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getSingleUser()", "getSingleUser()");
		}

		try {
			Parm param = null; 
			String sGetUserNmByUserId = "sp1002 (?,?)";
			ResultSet rsSet = null;
			Vector vc = null;
			vc = new Vector(2);  
			vc.addElement(new Parm(java.sql.Types.VARCHAR, strUserID));
			param = new Parm(1111, "Cursor");
			param.setOutParameter(true);
			vc.addElement(param);
			
			if( (rsSet = m_db.query(sGetUserNmByUserId, vc, 1)) != null)	{
				writeUsers(parent, rsSet);
				rsSet.close();
			}
		} catch(SQLException sqe) {
			if(DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "getSingleUser()", "SQLException caught: " + sqe.toString());
				DELoader2.getLogger().log(8, CLASS_NAME, "getSingleUser()", sqe);
			}
		}
	}

	/**
	 * Get all of the user for this business library 
	 * 
	 * @param Element The parent Element to store information n
	 */
	private final void getUserList(Element parent)
	{
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getUserList()", "getUserList()");
		}

		try	{
			Parm param = null;
			String sGetUserNamesByUnit = "sp5018 (?,?,?)";
			ResultSet rsSet = null;
			Vector vc = null;

			vc = new Vector(3);  
			vc.addElement(new Parm(java.sql.Types.VARCHAR, " "));
			vc.addElement(new Parm(java.sql.Types.VARCHAR, "Y"));
			param = new Parm(1111, "Cursor");
			param.setOutParameter(true);
			vc.addElement(param);
			
			if( (rsSet = m_db.query(sGetUserNamesByUnit, vc, 1)) != null)	{
				writeUsers(parent, rsSet);
				rsSet.close();
			} 
		} catch(SQLException sqe) {
			if(DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "getUserList()", "SQLException caught: " + sqe.toString());
				DELoader2.getLogger().log(8, CLASS_NAME, "getUserList()", sqe);
			}
		}
	}


	/**
	 * Write user element(s).
	 * 
	 * @param Element The parent node that information will be stored
	 * @param ResultSet The results to walk through
	 */
	private final void writeUsers(Element parent, ResultSet rsSet)
	{
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "writeUsers()", "writeUsers()");
		}

		try	{
			//Add the users node to the parent
			Element userList = parent.addElement("users");
			//Define the node
			Element user = null;
	
			//To store the data in
			String sUserId = null;
			String sVersion = null;

			while(Database.next(rsSet))	{
				// At least one should be found
				user = userList.addElement("user");  
				sUserId = rsSet.getString("USERID").trim();
				sVersion = rsSet.getString("AWD_DSKTOP_VERSION").trim();

				user.addAttribute("userID", sUserId);

				XMLHelpers.createNode(user, "redirectId", rsSet.getString("CLASSIFY").trim());
				XMLHelpers.createNode(user, "lastName", rsSet.getString("LASTNAME").trim());
				XMLHelpers.createNode(user, "firstName", rsSet.getString("FIRSTNAME").trim());
				XMLHelpers.createNode(user, "middleInitial", rsSet.getString("MIDDLEINIT").trim());
				XMLHelpers.createNode(user, "voiceNumber", rsSet.getString("PHONENBR").trim());  

				if(sVersion.length() > 0 && sVersion.charAt(0) == 'A') {
					user.addAttribute("advanced", "Y");
				} else {
					user.addAttribute("advanced", "N");
				}
			} 
		} catch(SQLException sqe) {
			if(DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "writeUsers()", "SQLException caught: " + sqe.toString());
				DELoader2.getLogger().log(8, CLASS_NAME, "writeUsers()", sqe);
			}
		}
	}


	/**
	 * Get the user queues for the business library
	 * 
	 * @param Element The parent Element to store information n
	 */
	private final void getQueues(Element parent)
	{
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getQueues()", "getQueues()");
		}

		try	{
			//Retrive the queue codes that are in this unit code
			String sGetQueuesbyUnit = "sp1134 (?,?)";
			//Records from the database
			ResultSet rsData  = null;
			//The queue element that will be created
			Element queue = null;
			//The type of the queue that we have to work on
			String queueType = null;
			//Parameters to the query
			Vector vc = null;
			//Param is used throughout
			Parm param = null; 

			vc = new Vector(2);  
			vc.addElement(new Parm(java.sql.Types.VARCHAR, " "));

			param = new Parm(1111, "Cursor");
			param.setOutParameter(true);
			vc.addElement(param);

			if( (rsData = m_db.query(sGetQueuesbyUnit, vc, 1)) != null) {
				//Put the queues in this area
				Element queues = parent.addElement("queues");

				while(Database.next(rsData)) {
					queue = queues.addElement("queue");
					queue.addAttribute("name", rsData.getString("QUEUECD").trim());
					queueType = rsData.getString("REVFLAG");
					if(queueType != null) {
						switch((queueType.trim()).charAt(0)) {
							case 'N':
								queue.addAttribute("type", "work");
								break;
							case 'Y':
								queue.addAttribute("type", "quality");
								break;
							default:
								queue.addAttribute("type", "rendezvous");
								break;
						}
					}
				}
				rsData.close();
			}
		} catch(SQLException sqe) {
			if(DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "getQueues()", "SQLException caught: " + sqe.toString());
				DELoader2.getLogger().log(8, CLASS_NAME, "getQueues()", sqe);
			}
		}
	}


	/**
	 * Get all of the suspend codes for the business library
	 * 
	 * @param Element The parent Element to store information n
	 */
	private final void getSuspendCodes(Element parent)
	{
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getSuspendCodes()", "getSuspendCodes()");
		}
		
		try {
			Parm param = null;
			String sGetSuspCodesbyUnitCd = "sp1172 (?,?,?)";
			ResultSet rsData = null;
			Vector vc = null;

			vc = new Vector(3);  
			vc.addElement(new Parm(java.sql.Types.VARCHAR, "SUSC"));
			vc.addElement(new Parm(java.sql.Types.VARCHAR, " "));
			param = new Parm(1111, "Cursor");
			param.setOutParameter(true);
			vc.addElement(param);
			
			if( (rsData = m_db.query(sGetSuspCodesbyUnitCd, vc, 1)) != null) {
				Element suspendReasons = parent.addElement("suspendReasons");
				while(Database.next(rsData)) {
					suspendReasons.addElement("suspendReason").addAttribute("name", rsData.getString("DATAVALUE").trim());
				}
				rsData.close();
			}
		} catch(SQLException sqe) {
			if(DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "getSuspendCodes()", "SQLException caught: " + sqe.toString());
				DELoader2.getLogger().log(8, CLASS_NAME, "getSuspendCodes()", sqe);
			}
		}
	}


	/**
	 *  Get the Resources(s).
	 * 
	 *  @param Element The parent Element to store information n
	 */
	private final void getResources(Element parent)
	{
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getResources()", "getResources()");
		}
		
		try	{
			String sGetResources = "sp1008 (?,?,?,?,?,?,?)";
			ResultSet rsData = null;
			Vector vc = null;
			Element userPrivileges = null;
			Parm param = null;
			vc = new Vector(7);  
			vc.addElement(new Parm(java.sql.Types.VARCHAR, "W"));
			vc.addElement(new Parm(java.sql.Types.INTEGER, 1));
			vc.addElement(new Parm(java.sql.Types.VARCHAR, m_strUserID));
			vc.addElement(new Parm(java.sql.Types.VARCHAR, " "));	
			vc.addElement(new Parm(java.sql.Types.VARCHAR, "N"));	
			vc.addElement(new Parm(java.sql.Types.VARCHAR, " "));	
			param = new Parm(1111, "Cursor");
			param.setOutParameter(true);
			vc.addElement(param);
		
			if( (rsData = m_db.query(sGetResources, vc, 1)) != null) {
				userPrivileges = parent.addElement("userPrivileges");
				Hashtable resources = new Hashtable();
				String sTempVal = null;
				String sResource = null;
				String sData = null;
			
				while(Database.next(rsData)) {
					sResource = rsData.getString("RESOURCE").trim(); 
					sTempVal=rsData.getString("ACCESSTYPE").trim();
					resources.put(sResource, sTempVal);
				}
				rsData.close();
			
				sData = ((String)resources.get("PRIORITY")); 

				if(sData == null) {
					XMLHelpers.createNode(userPrivileges, "changePriority", "N");
				} else {
					XMLHelpers.createNode(userPrivileges, "changePriority", (sData.equals("A") ?"Y":"N"));
				}
								
				sData = ((String)resources.get("AWDCFLDE"));
				if(sData == null) {
					XMLHelpers.createNode(userPrivileges, "createFolder", "Y");
				} else {
					XMLHelpers.createNode(userPrivileges, "createFolder", (sData.equals("A") ?"Y":"N"));
				}

				sData = ((String)resources.get("BREAKREL"));
				if(sData == null) {
					XMLHelpers.createNode(userPrivileges, "breakRelationship", "N");
				} else {
					XMLHelpers.createNode(userPrivileges, "breakRelationship", (sData.equals("A") ?"Y":"N"));
				}
	
				sData = ((String)resources.get("CLONE"));
				if(sData == null) {
					XMLHelpers.createNode(userPrivileges, "clone", "Y");
				} else {
					XMLHelpers.createNode(userPrivileges, "clone", (sData.equals("A") ? "Y":"N"));
				}

				sData = ((String)resources.get("WORKQ"));
				if(sData == null) {
					XMLHelpers.createNode(userPrivileges, "changeQueue", "N");
				} else {
					XMLHelpers.createNode(userPrivileges, "changeQueue", (sData.equals("A") ? "Y" : "N"));
				}
		
				sData = ((String)resources.get("LKUPADMN"));
				if(sData == null) {
					XMLHelpers.createNode(userPrivileges, "lookupAdmin", "N");
				} else {
					XMLHelpers.createNode(userPrivileges, "lookupAdmin", (sData.equals("A") ? "Y" : "N"));
				}
			
				sData = ((String)resources.get("GRPTMPLT"));
				if(sData == null) {
					XMLHelpers.createNode(userPrivileges, "groupTemplateAdmin", "N");
				} else {
					XMLHelpers.createNode(userPrivileges, "groupTemplateAdmin", (sData.equals("A") ? "Y" : "N"));
				}

				sData = ((String)resources.get("GRPDEF"));
				if(sData == null) {
					XMLHelpers.createNode(userPrivileges, "groupDefinitionAdmin", "N");
				} else {
					XMLHelpers.createNode(userPrivileges, "groupDefinitionAdmin", (sData.equals("A") ? "Y" : "N"));
				}	
			
				sData = ((String)resources.get("DELERROR"));
				if(sData == null) {
					XMLHelpers.createNode(userPrivileges, "deleteQualityError", "N");
				} else {
					XMLHelpers.createNode(userPrivileges, "deleteQualityError", (sData.equals("A") ? "Y" : "N"));
				}

				sData = ((String)resources.get("DIADMIN"));
				if(sData == null) {
					XMLHelpers.createNode(userPrivileges, "dataIntegrationAdmin", "Exclude");
				} else if(sData.length() > 0) {
					switch(sData.charAt(0)) {
						case 'A':
							XMLHelpers.createNode(userPrivileges, "dataIntegrationAdmin", "All");
							break;
						case 'V':
							XMLHelpers.createNode(userPrivileges, "dataIntegrationAdmin", "View");
							break;
						case 'U':
							XMLHelpers.createNode(userPrivileges, "dataIntegrationAdmin", "Update");
							break;
						default:
							XMLHelpers.createNode(userPrivileges, "dataIntegrationAdmin", "Exclude");
							break;
					}
				}
						
				sData = ((String)resources.get("CSADMIN"));
				if(sData == null) {
					XMLHelpers.createNode(userPrivileges, "contentServerAdmin", "N");
				} else {
					XMLHelpers.createNode(userPrivileges,"contentServerAdmin", (sData.equals("A") ? "Y":"N"));
				}
						
				String sSP1002 = "sp1002 (?,?)";
				vc = new Vector(2);  
				vc.addElement(new Parm(java.sql.Types.VARCHAR, m_strUserID));	
				param = new Parm(1111, "Cursor");
				param.setOutParameter(true);
				vc.addElement(param);
			
				if( (rsData = m_db.query(sSP1002, vc, 1)) != null) {
					if(Database.next(rsData)) {
						XMLHelpers.createNode(userPrivileges, "securityLevel", rsData.getString("SECLEVEL").trim());
						XMLHelpers.createNode(userPrivileges, "workSelect", rsData.getString("WRKSEL").trim());
					}
					rsData.close();
				}
			}
		} catch(SQLException sqe) {
			if(DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "getResources()", "SQLException caught: " + sqe.toString());
				DELoader2.getLogger().log(8, CLASS_NAME, "getResources()", sqe);
			}
		}
	}

	/**
	 * Get the subset of library options.
	 * @param Element The parent node to add information to
	 */
	private final void getOptions(Element parent)
	{
		Element options = XMLHelpers.getCreateNode(null, parent, "options");
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getOptions()", "getOptions()");
		}
	
		try	{
			String sGetCSPath = "sp1168(?,?,?,?)";
			ResultSet rsData = null;
			Vector vc = null;
			Parm param = null;
		
			vc = new Vector(4);  
			vc.addElement(new Parm(java.sql.Types.VARCHAR, "CSD PATH"));
			vc.addElement(new Parm(java.sql.Types.VARCHAR, "AWD"));
			vc.addElement(new Parm(java.sql.Types.VARCHAR, " "));
			param = new Parm(1111, "Cursor");
			param.setOutParameter(true);
			vc.addElement(param);

			if( (rsData = m_db.query(sGetCSPath, vc, 1)) != null) {
				while(Database.next(rsData)) {
					XMLHelpers.createNode(options, "customScreenPath", (rsData.getString("OPTNVALUE").trim()));
				}
				rsData.close();
			}
		} catch(SQLException sqe) {
			if(DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "getOptions()", "SQLException caught: " + sqe.toString());
				DELoader2.getLogger().log(8, CLASS_NAME, "getOptions()", sqe);
			}
		}

		//Get the host node
		wbDataset host = Core.configDoc.childByName("Host");
		if(host == null) {
			if(DELoader2.getLogger().isOn(64)) {
				DELoader2.getLogger().log(64, CLASS_NAME, "getOptions()", "No Host Defined");
			}
		} else {
			Element dsHost = host.getElement();
			if(StrUtils.isBlank(dsHost.elementText("faxServer")))
			{
				XMLHelpers.createNode(options, "faxServer", "N");
			} else {
				XMLHelpers.createNode(options, "faxServer", "Y");
			}

			if(StrUtils.isBlank(dsHost.elementText("printServer")))
			{
				XMLHelpers.createNode(options, "printServer", "N");
			} else {
				XMLHelpers.createNode(options, "printServer", "Y");
			}
		}
	}


	/**
	 *  Get the database info.
	 *  
	 *  @param Element The parent Element to store information n
	 */
	private final void getDatabaseInfo(Element parent)
	{
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getDatabaseInfo()", "getDatabaseInfo()");
		}

		if(this.m_Host != null) {
			XMLHelpers.createNode(parent, "databaseVersion", m_Host.getOption("SYSTEM LEVEL"));
		}
	}

	/**
	 * Get a new database object - if we are to use a custom one
	 * 
	 * @param Element This should be the parent element
	 * 
	 *  @return IDatabase The custom database object (null if it could not be created) or a new {@link Database}
	 */
	private final IDatabase getDatabaseObject(Element parent)
	{
		Element database = (Element) parent.selectSingleNode("database");
		//class that will be used to talk to the database
		String className = null;
		IDatabase idb = null;

		//Create and return the new database object
		if(database == null) return null;
		className = database.elementText("databaseClass");

		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getDatabaseObject()", "getDatabaseObject()");
		}

		if(className != null && className.length() > 0) {
			if(DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2, CLASS_NAME, "getDatabaseObject()", "Found database Class: " + className);
			}
			//Create and return the database object
			idb = (IDatabase)DELoader2.createObject(className,"com.milavik.de.contact.util.IDatabase"); 
			if(idb == null) {
				if(DELoader2.getLogger().isOn(8)) {
					DELoader2.getLogger().log(8, CLASS_NAME, "getDatabaseObject()", "Unable to create IDatabase object: " + className);
				}
			}
		} else {
			//Create and return the database object
			idb = new Database(); 
		}
		return idb;
	}
		

		/**
		 * Open the database connection. We let each task do its own.
		 * 
		 * @param Element This should be the parent element
		 */
		private final boolean openDatabase(Element parent) {
			//Stays true when there is no database object to open
			boolean bRetVal = true;
			Element database = (Element) parent.selectSingleNode("database");
			//Data will go into these
			String driverName = null;
			String dataSource = null;
			String connectString = null;
			String userID = null;										  
			String password = null;

			String longTransactionName = null;

			if(DELoader2.getLogger().isOn(2))
			{
				DELoader2.getLogger().log(2,CLASS_NAME, "openDatabase()", "openDatabase()");
			}

			if(this.m_db != null ) {
				driverName = database.elementText("driverName");
				dataSource = database.elementText("dataSource");
				connectString = database.elementText("connectString");
				userID = database.elementText("userID");									
				password = database.elementText("password");
				//First check default long transaction name
				longTransactionName = database.attributeValue("transactionName");
				if(longTransactionName != null && longTransactionName.length() > 0)  {
					this.m_db.setTransactionName(longTransactionName);
				}
		
				if( m_db.open(driverName, dataSource, connectString, userID, password) != 0) {
					if(DELoader2.getLogger().isOn(8)) {
						DELoader2.getLogger().log(8, CLASS_NAME, "getDatabaseObject()", "Unable to open a database connection");
					}
						//No longer in a valid state
						m_db = null;
						bRetVal = false;
				}
			}
			return bRetVal;
		}	




};
