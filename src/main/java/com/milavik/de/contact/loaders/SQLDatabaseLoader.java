/*
 * Loads job definitions from a relational database through stored procedure calls and builds Job
 * objects with their process steps, task definitions and step links. A getJob call normalizes the
 * name, returns null for names already recorded as not found, parses the loader config once into
 * the connection settings, then calls loadJob, which fetches the job row and passes it to
 * processJobResults. That creates the Job through the class factory and calls loadJobSteps, which
 * for each step row looks up the task or job name and loads that step's links. Each lookup opens
 * and closes its own Database connection from the shared m_DBInfo, so readConfig must run before
 * any query. Errors are logged and stored in m_strErrorMsg, and callers see them only as a null
 * job or an empty name.
 */
package com.milavik.de.contact.loaders;

import com.milavik.de.ClassFactory;
import com.milavik.de.IExecutable;
import com.milavik.de.Job;
import com.milavik.de.Link;
import com.milavik.de.ProcessStep;
import com.milavik.de.ProcessSteps;
import com.milavik.de.TaskDefEx;
import com.milavik.de.TaskDefs;
import com.milavik.de.contact.util.DBInfo;
import com.milavik.de.contact.util.Database;
import com.milavik.de.contact.util.Parm;
import com.milavik.de.loaders.ILoader;
import com.milavik.deloader.DELoader2;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import org.dom4j.Element;

// get definitions from a relational SQL database

public class SQLDatabaseLoader extends LoaderBaseEx implements ILoader, ILoaderEx {
	/**
	 * Passed as the class tag to every log call in this loader.
	 */
	private static final String CLASS_NAME = "com.milavik.de.contact.loaders.SQLDatabaseLoader";
	/**
	 * Connection settings used by every query here. They start from the shared settings, and
	 * readConfig overwrites each field whose element is present in the config.
	 */
	private DBInfo	m_DBInfo		= null;

	
	public SQLDatabaseLoader() {
		if(DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "SQLDatabaseLoader()", "Class constructor");
		}

		// Until readConfig runs, queries would use these cloned shared settings unchanged.
		m_DBInfo = DBInfo.cloneSharedDBInfo();
	}
	
	// search for job by name in loader sources
	
	public IExecutable getJob(String jobName) {
		Job job = null;

		// The parsed name is the key for both the null-job map and the database lookup, so later
		// calls must parse the same way to hit that map.
		jobName = parseJobName(jobName, true);

		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "JobName: " + jobName);
		}

		// Names for which loadJob returned null are recorded by addToNullJobMap below. Those names return null
		// here without querying again.
		if (checkNullJobMap(jobName) == true) {
			return null;
		}

		// Set before loading because processJobResults copies m_strAppName onto the new Job with
		// setApp.
		m_strAppName = getAppName();

		// Must come before loadJob, because every query opens its connection with m_DBInfo.
		readConfig();

		// An empty name after parsing is never queried and never added to the null-job map, so it
		// is rejected and logged again on every call.
		if(jobName.length() > 0) {
			// load it
			if((job = loadJob(jobName)) == null) {
				// A null result can come from a missing row, a failed connection or a SQL error.
				// In every case the name is recorded, and later calls return null without touching
				// the database.
				addToNullJobMap(jobName);
			}
		} else {
			m_strErrorMsg = "Invalid Job Name: " + jobName;
			if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
				DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "getJob()", m_strErrorMsg);
			}
		}

		return job;
	}

	// search for job by name in loader sources
	
	public IExecutable getJob(String appName, String jobName) {
		Job job = null;

		// The appName argument is stamped onto the loaded job.
		jobName = parseJobName(jobName, true);

		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "AppName: " + appName + " JobName: " + jobName);
		}

		// Only the job name is passed to this check, and it runs before m_strAppName is updated.
		if (checkNullJobMap(jobName) == true) {
			return null;
		}

		// Unlike the one-argument overload, the caller's appName is used in place of getAppName().
		m_strAppName = appName;

		readConfig();

		// As in the other overload, an empty parsed name is logged but not recorded in the
		// null-job map.
		if(jobName.length() > 0) {
			// load it
			if((job = loadJob(jobName)) == null) {
				addToNullJobMap(jobName);
			}
		} else {
			m_strErrorMsg = "Invalid JobName: " + jobName;
			if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
				DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "getJob()", "Invalid JobName: " + jobName);
			}
		}

		return job;
	}

	// parses the config info into the job database settings, once
	private void readConfig() {
		Element elem = null;

		// we only have to parse the config info once
		if (m_domDoc == null) {
			if(DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2, CLASS_NAME, "SQLDatabaseLoader.SQLDatabaseLoader()", "Reading Config Data: " + getConfigInfo());
			}

			// If parseConfig returns null, m_domDoc stays null. The config is then parsed again on
			// the next getJob call, and m_DBInfo keeps its cloned values.
			if((m_domDoc = parseConfig(getConfigInfo())) != null) {
				// The XPath "//driver" matches the first driver element at any depth. A missing
				// element leaves that setting as it was.
				if((elem = (Element)m_domDoc.selectSingleNode("//driver")) != null) {
					m_DBInfo.setDriverName(elem.getText());
				}

				if((elem = (Element)m_domDoc.selectSingleNode("//source")) != null) {
					m_DBInfo.setSource(elem.getText());
				}

				if((elem = (Element)m_domDoc.selectSingleNode("//jobDatabase")) != null) {
					m_DBInfo.setDatabase(elem.getText());
				}

				if((elem = (Element)m_domDoc.selectSingleNode("//jobUserID")) != null) {
					m_DBInfo.setUserID(elem.getText());
				}

				if((elem = (Element)m_domDoc.selectSingleNode("//jobPassword")) != null) {
					m_DBInfo.setPassword(elem.getText());
				}
			}

			if (DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "Using DriverName: " + m_DBInfo.getDriverName());
				DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "Using Source: " + m_DBInfo.getSource());
				DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "Using DSN: " + m_DBInfo.getDatabase());
				DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "Using UserID: " + m_DBInfo.getUserID());
				// Only whether a password is set is logged, never its value.
				DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "Using Password: " + (m_DBInfo.getPassword() != null ? "********" : "null"));  
			}
		}
	}

	/**
	 * Returns the Job for the first row sp_getJobByName gives back. It returns null if the
	 * connection fails, no row matches, or a SQL error occurs.
	 */
	private Job loadJob(String jobName) {
		Database db = new Database();
		ResultSet rs = null;
		Vector<Parm>	params = null;
		Job job = null;

		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "loadJob()", "JobName: " + jobName);
		}

		if(db != null) {
			// open returns 0 on success. Any other code skips the query and leaves job null.
			if (db.open(m_DBInfo) == 0) {
				params = new Vector<Parm>(1);
				// The job name is bound as VARCHAR to the single placeholder in the procedure call
				// below.
				Parm p1 = new Parm(Types.VARCHAR, jobName);
				String jobSQL = "sp_getJobByName( ? )";

				params.addElement(p1);

				try {
					rs = db.query(jobSQL, params, 1L);
					if(rs != null) {
						// Only the first row is read. If several rows match, the first one
						// returned wins.
						if(rs.next()) {
							// processJobResults reads columns from the current row, so it must be
							// called only after next() has returned true.
							job = processJobResults(rs);
						}
						// cleanup
						rs.close(); rs = null;
					} else {
						m_strErrorMsg = "Job did not load: rsResults == null";
						if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
							DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJob()", m_strErrorMsg);
						}
					}
				} catch (SQLException e) {
					m_strErrorMsg = "SQLException caught loading job: " + e.toString();
					if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
						DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJob()", m_strErrorMsg);
					}
				}

				// cleanup
				db.close(); db = null;
				params = null;
				rs = null;

			} else {
				// cleanup
				rs = null;
			}    		
		} else {
			// cleanup
			rs = null;
		}

		return job;
	}

	/**
	 * Looks up a job's name by its ID for job-type steps.
	 */
	private String getJobName(int jobID) {
		Database db = new Database();
		ResultSet rs = null;
		Vector<Parm>	params = null;
		// Stays "" if the connection fails, no row matches or a SQL error occurs. That empty
		// string then becomes the step's process name.
		String jobName = "";

		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "getJobName()", "JobID: " + String.valueOf(jobID));
		}

		if(db != null) {
			if (db.open(m_DBInfo) == 0) {
				params = new Vector<Parm>(1);
				Parm p1 = new Parm(Types.INTEGER, jobID);
				String jobSQL = "sp_getJobByID( ? )";

				params.addElement(p1);

				try {
					rs = db.query(jobSQL, params, 1L);
					if(rs != null) {
						if(rs.next()) {
							jobName = rs.getString("Name");
						}
						// cleanup
						rs.close(); rs = null;
					} else {
						// cleanup
						rs = null;
					}
				} catch (SQLException e) {
					m_strErrorMsg = "SQLException caught: " + e.toString();
					if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
						DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "getJobName()", m_strErrorMsg);
					}
				}

				// cleanup
				rs = null;
			}    		
			// cleanup
			db.close(); db = null;
			params = null;
		}

		return jobName;
	}

	/**
	 * Builds a Job from the current row's ID and Name, then fills it with steps keyed to that ID.
	 */
	private Job processJobResults(ResultSet rs) {
		Job job = null;
		int jobID = -1;
		String jobName = "";

		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "processJobResults()", "processJobResults()");
		}

		try {
			jobID = rs.getInt("ID");
			jobName = rs.getString("Name");

			// The factory key "J" yields the Job. If the factory returns null, no steps are loaded
			// and null is returned.
			if ((job = (Job)m_cf.getObject("J")) != null) {
				job.setName(jobName);
				job.setApp(m_strAppName);

				// An exception thrown from here is caught below. The Job is still returned,
				// because job was assigned before this call, holding whatever steps were stored
				// before the failure.
				loadJobSteps(job, jobID);
			}

		} catch (SQLException e) {
			m_strErrorMsg = "SQLException caught: " + e.toString();
			if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
				DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "processJobResults()", m_strErrorMsg);
			}
		} catch (Exception e) {
			m_strErrorMsg = "Exception caught: " + e.toString();
			if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
				DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "processJobResults()", m_strErrorMsg);
			}
		}

		return job;
	}

	/**
	 * Reads every step row for jobID. Each step is built, linked and stored in the job's
	 * ProcessSteps under its ID string, and a failure inside one row does not stop the following
	 * rows.
	 */
	private int loadJobSteps(Job job, int jobID) throws Exception {
		ResultSet rs = null;
		Vector<Parm>	params = null;
		Database db = new Database();
		// Stays 1 unless the open fails with another code or every row is read, which sets it to
		// 0.
		int retCode = 1;

		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "loadJobSteps()", "JobID: " + String.valueOf(jobID));
		}

		if(db != null) {
			if ((retCode = db.open(m_DBInfo)) == 0) {
				params = new Vector<Parm>(1);
				Parm p1 = new Parm(Types.INTEGER, jobID);
				String stepSQL = "sp_getProcessStepsForJob( ? )";
				rs = null;
				ProcessStep	step = null;
				ProcessSteps steps = job.getProcessSteps();

				params.addElement(p1);

				try {
					rs = db.query(stepSQL, params, 1L);
					if(rs != null) {
						int id = 0;
						int stepType = 0;
						int taskOrJobID = -1;
						String taskOrJobName = "";
						int initialStep = 0;
						String name = "";
						String configStr = "";
						String programID = "";
						String className = "";
						byte[] bytes = null;

						while(rs.next()) {
							id = rs.getInt("ID");
							// A step's name is its row ID as a string. Link targets in loadStepLinks
							// are stringified the same way, so they match keys in the step map.
							name = String.valueOf(id);

							// A null from the factory skips the whole row, including its links.
							step = (ProcessStep) ClassFactory.getSingleton().getObject("P");

							if(step != null) {
								// process step
								// parent
								step.setParent(steps);

								try {
									stepType = rs.getInt("StepType");
									taskOrJobID = rs.getInt("TaskOrJobID");
									initialStep = rs.getInt("InitialStep");

									step.setName(name);
									step.setJobName(job.getName());

									// step type 2 is a task step, anything else runs a job
									if(stepType == STEPTYPE_TASK) {
										TaskDefs taskDefs = job.getTaskDefs();
										TaskDefEx taskDef = new TaskDefEx();
										configStr = null;
										int stepRetCode = 0;

										step.setProcessStepType("T");

										bytes = rs.getBytes("ConfigInfo");
										programID = rs.getString("ProgramID");
										className = rs.getString("ClassName");

										// Uses a separate connection. The result is both the key
										// for this task's entry in the job's TaskDefs and the
										// step's process name.
										taskOrJobName = getTaskName(taskOrJobID);

										taskDef.setName(taskOrJobName);

										if((className != null) && (className.length() > 0)) {

											if(DELoader2.getLogger().isOn(2)) {
												DELoader2.getLogger().log(2, CLASS_NAME, "loadJobSteps()", "ClassName: " + className);
											}

											taskDef.setObjectName(className);											

											// decode the UTF-16LE config bytes into a String
											if(bytes != null) {

												try {
													// Decoding uses two bytes per character. For
													// example, the six bytes 61 00 62 00 00 00 decode to
													// "ab" plus a NUL, giving len 3, and the check below
													// trims the result to "ab". An odd trailing byte
													// decodes to the replacement character U+FFFD
													// (65533).
													configStr = new String(bytes, "UTF-16LE");
													int len = configStr.length();
													
													// strip off a trailing NUL or replacement character
													if(len > 1) {
														// Only one trailing character is removed, and only
														// when the string has at least two characters. A
														// single NUL is kept.
														if((configStr.charAt(len - 1) == 0) || (configStr.charAt(len - 1) == 65533)) {
															configStr = configStr.substring(0, len - 1);											
														}
													}

													// JavaToCom tasks get the program ID prefixed to their config data
													if(className.compareTo("com.milavik.de.contact.tasks.JavaToCom") == 0) {
														// convert data to a string with format: programID + delim char + config data
														String newConfigData = programID  + "\u00c7" + configStr;

														if(DELoader2.getLogger().isOn(2)) {
															DELoader2.getLogger().log(2, CLASS_NAME, "loadJobSteps()", "Config: " + newConfigData);
														}

														configStr = newConfigData;
													}

													// Config data is left unset when ConfigInfo is null
													// or decoding fails. The preloadTask call below then
													// receives null.
													step.setConfigData(configStr);

												} catch(UnsupportedEncodingException e) {
													m_strErrorMsg = "UnsupportedEncodingException caught: " + e.toString();
													if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
														DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJobSteps()", m_strErrorMsg);
													}
												}
											}

											// put it in master taskdef list
											taskDefs.put(taskOrJobName, taskDef);
											// and assign it to this process step
											taskDef.setParent(step);

											// preload with job
											if(checkForPreload(className) == true) 										
												preloadTask(taskDef, className, configStr);

										} else {
											// This is caught by the per-step catch (Exception) below and logged.
											// The step is still linked and added to the map, typed
											// "T" but with no process name set.
											throw new Exception("Class for " + taskOrJobName + " is not properly set.");
										}

									} else {
										// Any step type other than STEPTYPE_TASK is treated as a
										// job step, with no task definition or config data.
										step.setProcessStepType("J");
										// ProcessName is a job here
										taskOrJobName = getJobName(taskOrJobID);
									}

									step.setProcessStepType(step.getProcessStepType());

									try {
										// Kept in its own try so that a failure here still lets
										// the initial-step check below run.
										step.setProcessName(taskOrJobName);
									} catch (Exception e) {
										m_strErrorMsg = "setProcessName() Exception caught: " + e.toString();
										if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
											DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJobSteps()", m_strErrorMsg);
										}
									}

									// Every row with a nonzero InitialStep calls this. If several
									// rows are flagged, the last one read is the job's initial
									// step.
									if(initialStep != 0)
										job.setInitialProcessStep(name);

								} catch (SQLException e) {
									m_strErrorMsg = "SQLException caught: " + e.toString();

									if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
										DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJobSteps()", m_strErrorMsg);
									}

								} catch (Exception e) {
									m_strErrorMsg = "Exception caught: " + e.toString();

									if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
										DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJobSteps()", m_strErrorMsg);
										DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJobSteps()", e);
									}
								}

								// Called even when the step's columns failed to load, because id
								// was read before the inner try.
								loadStepLinks(step, id);

								// map step by Name
								steps.put(step.getName(),step);

								// cleanup
								step = null;
								bytes = null;
							}
						}
						// cleanup
						rs.close(); rs = null;
						bytes = null;
						// Reached only after next() has returned false. A SQLException while
						// iterating leaves retCode at 1.
						retCode = 0;
					}
				} catch (SQLException e) {
					m_strErrorMsg = "SQLException caught: " + e.toString();
					if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
						DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJobSteps()", m_strErrorMsg);
					}
				}


				// cleanup
				rs = null;
				params = null;
			}    		
			// cleanup
			db.close(); db = null;
		}

		return retCode;
	}

	/**
	 * Loads every link row for one step ID into the step's link collection, keyed by LinkKey,
	 * using its own connection.
	 */
	private int loadStepLinks(ProcessStep step, int id) {
		ResultSet rs = null;
		Vector<Parm>	params = null;
		Link link = null;
		Database db = new Database();
		int retCode = 1;

		if(db != null) { 
			if ((retCode = db.open(m_DBInfo)) == 0) {
				// get all link info for this step
				params = new Vector<Parm>(1);
				Parm p1 = new Parm(Types.INTEGER, id);
				String linkSQL = "sp_getProcessStepLinks( ? )";
				rs = null;

				params.addElement(p1);

				try {
					rs = db.query(linkSQL, params, 1L);
					if(rs != null) {
						// setup link object
						while (rs.next()) {
							if((link = new Link()) != null) {
								// Each link's parent is the step it leaves from. Its target comes
								// from NextStepID.
								link.setParent(step);
								// LinkKey and Operator must be non-null. trim() on null throws,
								// which ends reading the links for this step.
								link.setName(rs.getString("LinkKey").trim());
								link.setOperator(rs.getString("Operator").trim());
								link.setReturnCode(rs.getInt("ReturnCode"));
								try {
									// If reading NextStepID throws, the link is still stored, but
									// without a next step.
									link.setNextStep(String.valueOf(rs.getInt("NextStepID")));
								} catch (Exception e) {}
								step.getLinks().put(link.getName(),link);
							}
						}
						// cleanup
						rs.close(); rs = null;
						retCode = 0;
					} else {
						// A null result set is logged only at level 4, and no links are added for
						// this step.
						if (DELoader2.getLogger().isOn(4)) {
							DELoader2.getLogger().log(4, CLASS_NAME, "loadStepLinks()", "rs == null");
						}
					}
				} catch(SQLException e) {
					m_strErrorMsg = "SQLException caught: " + e.toString();
					if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
						DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadStepLinks()", m_strErrorMsg);
					}
				} catch(Exception e) {
					m_strErrorMsg = "Exception caught: " + e.toString();
					if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
						DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadStepLinks()", m_strErrorMsg);
					}
				}

				// cleanup
				db.close(); db = null;
				rs = null;
				params = null;
			}    			
			// cleanup
			db = null;
		}

		return retCode;
	}

	/**
	 * Looks up a task's name by its ID. It returns "" when the connection fails, no row matches or
	 * a SQL error occurs, and that empty string is then used as the TaskDefs key.
	 */
	private String getTaskName(int id) {
		String taskName = "";
		Database db = new Database();
		ResultSet rs = null;
		Vector<Parm>	params = null;

		if(db != null) { 
			if (db.open(m_DBInfo) == 0) {
				params = new Vector<Parm>(1);
				Parm p1 = new Parm(Types.INTEGER, id);
				String taskSQL = "sp_getTaskByID( ? )";

				params.addElement(p1);
				rs = null;

				try {
					rs = db.query(taskSQL, params, 1L);
					if(rs != null) {
						if (rs.next()) {
							taskName = rs.getString("Name");
						}

						// cleanup
						rs.close(); rs = null;
					} else {
						// cleanup
						rs = null;
					}

					// cleanup
					rs = null;

				} catch(SQLException e) {
					m_strErrorMsg = "SQLException caught: " + e.toString();
					if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
						DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "getTaskName()", m_strErrorMsg);
					}
				}

				// cleanup
				rs = null;
				params = null;
			}
			// cleanup
			db.close(); db = null;
		}

		return taskName;
	}
}
