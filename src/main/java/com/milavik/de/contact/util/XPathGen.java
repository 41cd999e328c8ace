/*
 * Profiles XPath queries by logging each query's timing next to timings of generated alternative
 * XPath expressions that select the same nodes. Each public XPathGenerator overload adds to static
 * call and time totals and reads tuning values from configuration. It then writes a header for the
 * original query and passes a predicate, built from the result nodes' parents, names, attributes
 * and sibling positions, to buildXPathPermutations. That method walks up the ancestors to produce
 * path variants with explicit names or wildcards. XPathTimings normalises, deduplicates, times and
 * sorts these variants, and every line goes through appendXPathLog, which needs the logger that
 * the entry points create lazily.
 */
package com.milavik.de.contact.util;

import com.milavik.de.contact.tasks.TaskInfo;
import com.milavik.deloader.DELoader2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeMap;
import java.util.logging.FileHandler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultAttribute;
import org.dom4j.tree.DefaultElement;

public class XPathGen
{
	/**
	 * Used as the source name when logging configuration errors, and by printCurrentStack to drop
	 * this class's own frames.
	 */
	static final String		CLASS_NAME 					= "com.milavik.de.contact.util.XPathGen";
	/**
	 * Written before every entry appended to the accumulated "XPathGen" data string.
	 */
	private static final String LINE_END		= "\r\n";

	/**
	 * Selectors for the switch in retrieveXPathParam; any other value falls through to the string
	 * case.
	 */
	static final int	TYPE_STRING			= 0;
	static final int	TYPE_BOOLEAN		= 1;
	static final int	TYPE_INTEGER		= 2;

	/**
	 * Running totals across all calls, updated even when nothing is logged; printed only when
	 * XPathGeneratorPrintTotals is set.
	 */
	static double		m_dTotalTime		= 0;
	static long			m_nTotalXPath		= 0;

	/**
	 * Stays null until initXPathLog succeeds; appendXPathLog writes nothing while it is null.
	 */
	public static Logger	logXPath	= null;

	/**
	 * Creates the logger only once; if creation throws, logXPath stays null and the next
	 * entry-point call tries again.
	 */
	public static void initXPathLog()
	{
		if(logXPath == null)
		{
			try
			{
				String sFolder = "";
				// The log folder is the directory part of the LOGFILE setting, e.g. "logs/run.log"
				// gives "logs/"; with no separator or no setting the files go to the working
				// directory.
				String sLogFile = StrUtils.getInfoConfigValue(DELoader2.getData(), null, "LOGFILE");
				if(sLogFile != null && sLogFile.length() > 0)
				{
					// A forward slash is looked for first, and a backslash only when there is
					// none.
					int idx = sLogFile.lastIndexOf("/");	// check slash
					if(idx >= 0)
						sFolder = sLogFile.substring(0, idx + 1);
					else
					{
						idx = sLogFile.lastIndexOf("\\"); // check backslash
						if(idx >= 0)
							sFolder = sLogFile.substring(0, idx + 1);
					}
				}
				// %g is the generation number: files rotate after 5000000 bytes, 50 generations
				// are kept, and existing files are appended to.
				FileHandler handler = new FileHandler(sFolder + "XPathGenerator%g.log", 5000000, 50, true);
				// Writes only the message text and a newline, with no timestamp or level.
				java.util.logging.Formatter formatter = new java.util.logging.Formatter()
				{
					public String format(LogRecord record)
					{
						StringBuffer sb = new StringBuffer(1000);
						sb.append(formatMessage(record));
						sb.append('\n');
						return sb.toString();
					}
				};
				handler.setFormatter(formatter);
				logXPath = Logger.getLogger("XPathGenerator");
				// Keeps entries out of the parent (root) handlers, so they reach only this file.
				logXPath.setUseParentHandlers(false);
				logXPath.addHandler(handler);

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Groups the nodes into lists keyed by parent element, skipping null entries; wrapper nodes
	 * are unwrapped to their dom4j node before asking for the parent. Nodes without a parent share
	 * the null key. Returns null for a null list.
	 */
	private static HashMap buildParentNodeMap(List listInputNodes)
	{
		HashMap	hm			= null;

		if(listInputNodes != null)
		{
			hm = new HashMap();
			ArrayList listForMap;
			ArrayList listParent;
			ListIterator iterNodes = null;
			iterNodes = listInputNodes.listIterator();
			while (iterNodes.hasNext())
			{
				Node tempNode = (Node)iterNodes.next();
				if(tempNode != null)
				{
					// look up parent in hashmap, add to list in array or create new
					Element parent = null;
					if(tempNode instanceof com.milavik.awddom.Node)
						parent = ((com.milavik.awddom.Node)tempNode).getdom4jNode().getParent();
					else
						parent = tempNode.getParent();
					listForMap = (ArrayList)hm.get(parent);
					if(listForMap != null)
					{
						// add value to existing array
						listForMap.add(tempNode);
					}
					else
					{
						// create new array for this parent
						listParent = new ArrayList();
						listParent.add(tempNode);
						hm.put(parent, listParent);
					}
				}
			}
		}

		return hm;
	}

	/**
	 * Same grouping as buildParentNodeMap but keyed by node name; the caller uses the number of
	 * distinct names to choose between a name test and a name() wildcard.
	 */
	private static HashMap buildNodeNameMap(List listInputNodes)
	{
		HashMap	hm			= null;

		if(listInputNodes != null)
		{
			hm = new HashMap();
			ArrayList listForMap;
			ArrayList listParent;
			ListIterator iterNodes = null;
			iterNodes = listInputNodes.listIterator();
			while (iterNodes.hasNext())
			{
				Node tempNode = (Node)iterNodes.next();
				if(tempNode != null)
				{
					// look up node name in hashmap, add to list in array or create new
					String name = tempNode.getName();
					listForMap = (ArrayList)hm.get(name);
					if(listForMap != null)
					{
						// add value to existing array
						listForMap.add(tempNode);
					}
					else
					{
						// create new array for this name
						listParent = new ArrayList();
						listParent.add(tempNode);
						hm.put(name, listParent);
					}
				}
			}
		}

		return hm;
	}

	/**
	 * Counts the nodes that sName selects relative to parent, or 0 when the parent or the result
	 * is null.
	 */
	private static int countAllNamedChildren(Node parent, String sName)
	{
		List	listChildren	= null;
		int		iRetVal			= 0;

		if(parent != null)
		{
			listChildren = parent.selectNodes(sName);
			if(listChildren != null)
				iRetVal = listChildren.size();
		}

		return iRetVal;
	}

	/**
	 * Logs timing information for an XPath query that returned a list of nodes,
	 * together with alternative XPath expressions selecting the same nodes.
	 */
	public static void XPathGenerator(List nodeArray, Node input_ctx, String sMethod, String sStack_Trace, double delta_time)
	{
		// Wrapper context nodes are unwrapped so that selectNodes and getUniquePath run on the
		// dom4j tree.
		Node	contextNode = null;
		if(input_ctx instanceof com.milavik.awddom.Node)
			contextNode = ((com.milavik.awddom.Node)input_ctx).getdom4jNode();
		else
			contextNode = input_ctx;

		// Totals are counted before the early returns, so skipped calls still count.
		m_dTotalTime += delta_time;
		m_nTotalXPath++;

		initXPathLog();
		if(logXPath == null ||
		  (nodeArray == null || contextNode == null))
			return;

		// Defaults: 1 timing run, 0 ms threshold, show every query, no stack trace, no totals.
		int max_iter = ((Integer)retrieveXPathParam("XPathGeneratorMaxIter", TYPE_INTEGER, new Integer(1))).intValue();
		int threshold = ((Integer)retrieveXPathParam("XPathGeneratorThreshold", TYPE_INTEGER, new Integer(0))).intValue();
		boolean show_all = ((Boolean)retrieveXPathParam("XPathGeneratorShowAll", TYPE_BOOLEAN, new Boolean(true))).booleanValue();
		boolean trace_stack = ((Boolean)retrieveXPathParam("XPathGeneratorPrintStack", TYPE_BOOLEAN, new Boolean(false))).booleanValue();
		boolean print_totals = ((Boolean)retrieveXPathParam("XPathGeneratorPrintTotals", TYPE_BOOLEAN, new Boolean(false))).booleanValue();

		// With show_all on, which is the default, every query is logged; the threshold filters
		// only when show_all is off.
		if(show_all || delta_time > threshold)
		{
			if(nodeArray.size() > 0)
			{
				// Each distinct parent becomes one "part"; HashMap iteration means the part order
				// is not fixed.
				HashMap hmParentsProcessed = buildParentNodeMap(nodeArray);
				if(hmParentsProcessed != null)
				{
					int iParentCount = 1;

					boolean fHeaderWritten = XPathTimingHeader(nodeArray, contextNode, max_iter, threshold, print_totals, delta_time, "Your " + sMethod + " expression was: ", sStack_Trace);
					if(fHeaderWritten)
		    			XPathGen.appendXPathLog("Your expression will be expressed as " + Integer.toString(hmParentsProcessed.size()) + " unique part(s) :");

					Iterator iterMap = hmParentsProcessed.keySet().iterator();
					while(iterMap.hasNext())
					{
						if(fHeaderWritten)
			    			XPathGen.appendXPathLog("XPath expressions for part " + Integer.toString(iParentCount) + ":");
						iParentCount++;

						Object parent = iterMap.next();
						ArrayList listProcessedValues = (ArrayList)hmParentsProcessed.get(parent);
						if(listProcessedValues != null)
						{
							// Safe to take index 0 because each list is created holding one node.
							Node firstChild = (Node)listProcessedValues.get(0);
							String sPredicate = null;
							HashMap hmNodeNamesForProcessing = buildNodeNameMap(listProcessedValues);
							if(hmNodeNamesForProcessing != null)
							{
								// With one name, a bare name is enough when the selection holds
								// every same-named child of the parent, e.g. all 3 <item> children
								// selected gives "item".
								if(hmNodeNamesForProcessing.size() == 1)
								{
									String name = null;
									if(firstChild != null)
									name = firstChild.getName();

									// Defaults to 1 when the parent is null, so a single
									// parentless node still gets the bare name.
									int iCountNamedChildren = 1;
									if(parent != null)
										iCountNamedChildren = countAllNamedChildren((Node)parent, name);

									if(iCountNamedChildren == listProcessedValues.size())
									{
										// just use childname
										sPredicate = name;
									}
									else
									{
										// Otherwise each child's position, taken from its unique
										// path relative to the parent, is joined with "or"; e.g.
										// item[2] and item[3] give "item[2 or 3]".
										sPredicate = name;
										Object oList = hmNodeNamesForProcessing.get(name);
										if(oList != null)
										{
											ListIterator iterChildren = ((ArrayList)oList).listIterator();
											Node localChild = null;
											name += "[";
											while (iterChildren.hasNext())
											{
												localChild = (Node)iterChildren.next();
												name += extractXPathPredicate(localChild.getUniquePath((Element)parent));
												if(iterChildren.hasNext())
													name += " or ";
											}
											name += "]";
											sPredicate = name;
											// Removes any "[]" left when the unique paths carried
											// no index, e.g. "item[]" becomes "item".
											sPredicate = sPredicate.replaceAll("[\\[][\\]]", "");
										}
									}
								}
								else
								{
									// With mixed names, a wildcard with name tests is used, e.g.
									// "*[name()='a' or name()='b']".
									String varPredicate = "*[";
									Iterator keys = hmNodeNamesForProcessing.keySet().iterator();
									while(keys.hasNext())
									{
										Object keyObject = keys.next();
										if(keyObject != null)
											varPredicate += "name()='" + (String)keyObject + "'";
										if(keys.hasNext())
											varPredicate += " or ";
									}
									varPredicate += "]";

									sPredicate = varPredicate;
									sPredicate = sPredicate.replaceAll("[\\[][\\]]", "");
								}
							}

							// Permutations are built from the group's first node, but each is
							// timed against the whole result list.
							TreeMap xpaths = buildXPathPermutations(firstChild, sPredicate);
		   					XPathTimings(nodeArray, contextNode, max_iter, threshold, delta_time, sStack_Trace, xpaths);
						}

					}
				}
			}
			else
			{
	   			// An empty result still gets a header, but there are no alternatives to time.
	   			XPathTimingHeader(nodeArray, contextNode, max_iter, threshold, print_totals, delta_time, "Your selectNodes() expression was: ", sStack_Trace);
			}
			if(trace_stack)
				printCurrentStack();
	 	}
	}

	/**
	 * Logs timing information for an XPath query that returned a single node,
	 * together with alternative XPath expressions selecting the same node.
	 */
	public static void XPathGenerator(Node node, Node input_ctx, String sMethod, String sStack_Trace, double delta_time)
	{
		Node	contextNode = null;
		if(input_ctx instanceof com.milavik.awddom.Node)
			contextNode = ((com.milavik.awddom.Node)input_ctx).getdom4jNode();
		else
			contextNode = input_ctx;

		TreeMap xpaths = null;

		m_dTotalTime += delta_time;
		m_nTotalXPath++;

		initXPathLog();
		if(logXPath == null ||
		  (node == null || contextNode == null))
			return;

		int max_iter = ((Integer)retrieveXPathParam("XPathGeneratorMaxIter", TYPE_INTEGER, new Integer(1))).intValue();
		int threshold = ((Integer)retrieveXPathParam("XPathGeneratorThreshold", TYPE_INTEGER, new Integer(0))).intValue();
		boolean show_all = ((Boolean)retrieveXPathParam("XPathGeneratorShowAll", TYPE_BOOLEAN, new Boolean(true))).booleanValue();
		boolean trace_stack = ((Boolean)retrieveXPathParam("XPathGeneratorPrintStack", TYPE_BOOLEAN, new Boolean(false))).booleanValue();
		boolean print_totals = ((Boolean)retrieveXPathParam("XPathGeneratorPrintTotals", TYPE_BOOLEAN, new Boolean(false))).booleanValue();
		// For elements, the predicate is the name plus one [@attr] per attribute plus the sibling
		// position, e.g. a second <item id=".."> gives "item[@id][2]". Attributes become "@name",
		// and other node types keep their plain name.
		String strPredicate = node.getName();

		if(node instanceof DefaultElement)
		{
			Iterator attrs = ((Element)node).attributeIterator();
			while(attrs.hasNext())
			{
				Attribute attr = (Attribute)attrs.next();
				strPredicate += "[@" + attr.getName() + "]";
			}
			// getUniquePath relative to the parent yields e.g. "item[2]"; the position is empty
			// when the element has no same-named siblings.
			String pred = extractXPathPredicate(node.getUniquePath(node.getParent()));
			if(pred.length() > 0)
				strPredicate += "[" + pred + "]";
		}
		else if(node instanceof DefaultAttribute)
			strPredicate = "@" + node.getName();

		if(show_all || delta_time > threshold)
		{
			xpaths = buildXPathPermutations(node, strPredicate);
			XPathTimingHeader(node, contextNode, max_iter, threshold, print_totals, delta_time, "Your " + sMethod + " expression was: ", sStack_Trace);
			XPathTimings(node, contextNode, max_iter, threshold, delta_time, sStack_Trace, xpaths);
			if(trace_stack)
				printCurrentStack();
	 	}
	}

	private static TreeMap buildXPathPermutations(Node node, String predicate)
	{
		TreeMap xpaths = null;
		if(node != null && predicate != null)
		{
			TreeMap working = new TreeMap();	// new scratchpad TreeMap to prevent ConcurrentModificationException when populating intermediate xpath list
	   		xpaths = new TreeMap();
	   		Node aParent = null;
			int ctr = 0;
			Node parent = node.getParent();
			// A node without a parent is addressed absolutely; any other node starts as a
			// descendant search.
			if(parent == null)
				xpaths.put("/" + predicate, new Integer(ctr));
			else
				xpaths.put("//" + predicate, new Integer(ctr));

			while(parent != null)
			{
				--ctr;
				aParent = parent;
				parent = aParent.getParent();
				Element grandParent = null;
				if(parent != null)
					grandParent = parent.getParent();

				Iterator iter = xpaths.keySet().iterator();
				while(iter.hasNext())
				{
					String key = (String)iter.next() ;
					String xpath = stripXPathPrefix(key);
					Integer xpathStackHeight = new Integer(ctr);
					Integer nextStackHeight = (Integer)xpaths.get(key);
					// Paths from older levels stay in the map, so every depth appears in the
					// result.
					if((Math.abs(xpathStackHeight.intValue()) - Math.abs(nextStackHeight.intValue())) == 1)
					// only extend the paths built for the previous ancestor level
					{
						// A null parent means aParent is the root element, so the path is anchored
						// with the "root/" marker that XPathTimings later trims.
						if(parent == null)
						{
							String strNew = "root/" + aParent.getName() + "/" + xpath;
							working.put(strNew, xpathStackHeight);
							strNew = "root/*/" + xpath;
							working.put(strNew, xpathStackHeight);
							continue;
						}
						else if(grandParent == null)
						{
							String strNew = "/*/" + aParent.getName() + "/" + xpath;
							working.put(strNew, xpathStackHeight);
							strNew = "/*/*/" + xpath;
							working.put(strNew, xpathStackHeight);
				    		continue;
						}

						String strNew = "//" + aParent.getName() + "/" + xpath;
						working.put(strNew, xpathStackHeight);
						strNew = "//*/" + xpath;
						working.put(strNew, xpathStackHeight);
					}
				}
				xpaths.putAll(working);
				working.clear();
			}
		}

		return xpaths;
	}

	/**
	 * Returns the text between the first '[' and the first ']', e.g. "a/b[3]" gives "3", or an
	 * empty string when there are no brackets.
	 */
	private static String extractXPathPredicate(String input)
	{
		String predicate = "";

		if(input != null)
		{
			int pos1 = input.indexOf('[');
			int pos2 = input.indexOf(']');
			if(pos1 >= 0 && pos2 >= 0)
			{
				predicate = input.substring(pos1 + 1, pos2);
			}
		}
		return predicate;
	}

	private static String stripXPathPrefix(String strPredicate)
	{
		String sRetVal = null;
		if(strPredicate != null)
		{
			if(strPredicate.startsWith("//"))
			{
				if(strPredicate.charAt(2) != '[')
					sRetVal = strPredicate.substring(2);
			}
			else if(strPredicate.startsWith("/*/"))
			{
				if(strPredicate.charAt(3) != '[')
					sRetVal = strPredicate.substring(3);
			}
			else
				sRetVal = strPredicate;
		}

		return sRetVal;
	}

	/**
	 * Falls back to the default when the setting is missing or empty, or when parsing throws (e.g.
	 * a non-numeric integer), logging the error at level 8.
	 */
	private static Object retrieveXPathParam(String sParam, int nDataType, Object oDefaultVal)
	{
		Object retval = oDefaultVal;
		try
		{
			String testVal = StrUtils.getInfoConfigValue(DELoader2.getData(), null, sParam);
			if(testVal != null && testVal.length() > 0)
			{
				switch(nDataType)
				{
					case	TYPE_INTEGER:
								retval = new Integer(testVal);
								break;

					case	TYPE_BOOLEAN:
								retval = new Boolean(StrUtils.checkStringForBoolean(testVal));
								break;

					case	TYPE_STRING:
					default:
								retval = testVal;
								break;
				}
			}
		}
		catch(Exception e)
		{
			if(DELoader2.getLogger().isOn(8))
				DELoader2.getLogger().log(8, CLASS_NAME, "retrieveXPathParam()", "Exception caught reading configuration param: " + sParam + " " + e.toString());
		}
		return retval;
	}

	/**
	 * Returns true once anything is written, and because appendXPathLog always returns true, that
	 * holds for any non-null node.
	 */
	private static boolean XPathTimingHeader(Object node, Node contextNode, int max_iter, int threshold, boolean print_totals, double delta_time, String sMethod, String sStack_Trace)
	{
		boolean retval = false;
		if(node != null)
		{
		retval |= XPathGen.appendXPathLog("");
   			retval |= XPathGen.appendXPathLog("-------------------------------------------------------------------------------------------------");
   		if(print_totals)
   			retval |= XPathGen.appendXPathLog(" XPath #: " + Long.toString(m_nTotalXPath) + "        Total Time: " + XMLHelpers.timer.getFormattedTime(m_dTotalTime));
   			retval |= XPathGen.appendXPathLog(new Date() + " Processing -->" + StrUtils.getCurrentJobName() + ":" + StrUtils.getCurrentTaskName());

			// Counts every element and attribute in the context node's document.
			List temp = contextNode.selectNodes("//* | //@*");
			if(temp != null)
		   			retval |= XPathGen.appendXPathLog("The current document has " + Integer.toString(temp.size()) + " nodes.");

			TaskInfo info;
			double dAverageTime = 0;

   			// The sStack_Trace argument is re-run as the XPath expression for max_iter - 1 further
   			// runs; with max_iter 1 no runs are made and the result is null.
   			info = XPathIterTime(node, contextNode, max_iter - 1, sStack_Trace);

   			// Combines the extra runs with the measured call, e.g. max_iter 3, a 4 ms run average
   			// and a 10 ms call give (4*2+10)/3 = 6 ms.
   			if(info != null)
   				dAverageTime = (info.getDuration() * (max_iter - 1) + delta_time)/max_iter;
   			else
   				dAverageTime = delta_time;

   			if(dAverageTime > threshold)
   				retval |= XPathGen.appendXPathLog(Integer.toString(threshold) + " ms Threshold Exceeded!");

   			// Receives a List from the list overload and a Node from the single-node overload.
   			if(node instanceof List)
   			{
   				list_loop:
   					{
				    String aVal;
   					List resultNodes = (List)node;
		    			retval |= XPathGen.appendXPathLog(XMLHelpers.timer.getFormattedTime(dAverageTime) + " ms: " + sMethod + sStack_Trace + " -- found " +
		    				Integer.toString(resultNodes.size()) + " node(s).");
		    			ListIterator iter = resultNodes.listIterator();
		    			Node next = null;
		        		while(iter.hasNext())
		        			{
		        			next = (Node)iter.next();
				    		aVal = next.getUniquePath();
				    		retval |= XPathGen.appendXPathLog(aVal + "\n");
		        			}
   					}
   						}
   			else if(node instanceof Node)
   			{
   				Node singleNode = (Node)node;
   		    		retval |= XPathGen.appendXPathLog(XMLHelpers.timer.getFormattedTime(dAverageTime) + " ms: " + sMethod + sStack_Trace + " -- found 1 node(s).");
				retval |= XPathGen.appendXPathLog(singleNode.getUniquePath() + "\n");
   			}
		}
		return retval;
	}

	/**
	 * Each candidate is normalised, skipped if already timed, timed over max_iter runs, and kept
	 * in ascending duration order when its average is above zero. Matching candidates are logged
	 * first, then, for a single target node, those that did not resolve to it.
	 */
	private static boolean XPathTimings(Object node, Node contextNode, int max_iter, int threshold, double delta_time, String sStack_Trace, TreeMap xpaths)
	{
		TaskInfo temp;
		boolean retval = false;

		if(xpaths != null && max_iter > 0)
		{
			ArrayList timings = null;
			timings = new ArrayList();
			Iterator iter = xpaths.keySet().iterator();
			while(iter.hasNext())
				{
				String xpath = (String)iter.next();
				if(xpath != null)
					{
					// Dropping "root" leaves an absolute path, e.g. "root/doc/list/item" becomes
					// "/doc/list/item".
					if(xpath.startsWith("root/"))
						xpath = xpath.substring(4);
					xpath = xpath.replaceAll("\\*/\\*[^\\[]", "//");
					xpath = xpath.replaceAll("//\\*/" , "//"); // remove unnecessary wildcard depth
					while(xpath.indexOf("///") >= 0)
						xpath = xpath.replaceAll("///" , "//");
					// Several permutations normalise to the same string, so only the first is
					// timed.
					if(!checkOrderedArray(timings, xpath))
					{
						temp = XPathIterTime(node, contextNode, max_iter, xpath);
						// Candidates averaging zero are left out of the report.
						if(temp.getDuration() > 0)
						{
							// as soon as TaskInfo is filled insert into array, which shall be ordered
							temp.setJobName(xpath);
							InsertIntoOrderedArray(timings, temp);
						}
					}
					}
				}

			ListIterator iterArray = timings.listIterator();
			while(iterArray.hasNext())
			{
				temp = (TaskInfo)iterArray.next();
				// The init flag is set for every list query, but for a single node only when the
				// query returned exactly that node.
				if(temp != null && temp.getInit())
				{
	   				retval |= XPathGen.appendXPathLog(XMLHelpers.timer.getFormattedTime(temp.getDuration()) + " ms: " +
					temp.getJobName() + " -- found " + Integer.toString(temp.getNodesFound()) + " node(s).");
				}
			}

			// only reprocess for debug not found (i.e. node target not found)
			if(node != null && node instanceof Node)
			{
		    			XPathGen.appendXPathLog("");
		    			XPathGen.appendXPathLog("XPath not resolving to the target node:");

				iterArray = timings.listIterator();
				while(iterArray.hasNext())
				{
					temp = (TaskInfo)iterArray.next();
					if(temp != null && !temp.getInit())
					{
			    			retval |= XPathGen.appendXPathLog(XMLHelpers.timer.getFormattedTime(temp.getDuration()) + " ms: " +
					temp.getJobName() + " -- found " + Integer.toString(temp.getNodesFound()) + " node(s).");
					}
				}
			}
		}

		return retval;
	}

	/**
	 * Runs the expression max_iter times, sums the elapsed timer values and divides by max_iter;
	 * the node count is the last run's. Returns null for a null context or a non-positive
	 * max_iter. If an exception is thrown, it is printed and the duration is not divided.
	 */
	private static TaskInfo XPathIterTime(Object oInput, Node contextNode, int max_iter, String test)
	{
		TaskInfo temp = null;
		if(contextNode != null && max_iter > 0)
		{
			temp = new TaskInfo();
			temp.setTaskName("");

			double dStartTime = 0;
		    List resultNodes = null;
			try
				{
			    for(int i = 0; i < max_iter; i++)
			    	{
			    	if(oInput != null && oInput instanceof Node)
			    		{
		    			dStartTime = XMLHelpers.timer.getCalcTime();
					    	resultNodes = contextNode.selectNodes(test);
		    			double dEndTime = XMLHelpers.timer.getCalcTime();
		    			if(resultNodes != null)
		    			{
		    				temp.setDuration(temp.getDuration() + (dEndTime - dStartTime));
		    				temp.setNodesFound(resultNodes.size());
		    				// if found target in list
			    			if(resultNodes.size() == 1 && oInput.equals(resultNodes.get(0)))
			    				temp.setInit(true);
		    			}
			    		}
					else
			    		{
			    		// generic loop without inspection
						dStartTime = XMLHelpers.timer.getCalcTime();
					    	resultNodes = contextNode.selectNodes(test);
						temp.setDuration(temp.getDuration() + (XMLHelpers.timer.getCalcTime() - dStartTime));
						temp.setInit(true);
		    			if(resultNodes != null)
							temp.setNodesFound(resultNodes.size());
			    		}
			    	}
				temp.setDuration(temp.getDuration()/max_iter);
			}
			catch(Exception e)
				{
				System.out.println("Exception encountered processing XPath: " + test + " " + e.toString());
				}
		}
		return temp;
	}

	/**
	 * Inserts before the first entry with a strictly larger duration, so equal durations keep
	 * their arrival order, e.g. [2,5,9] plus 5 gives [2,5,5,9] with the new entry third.
	 */
	private static void InsertIntoOrderedArray(ArrayList list, TaskInfo input)
	{
		if(list != null && input != null)
		{
			// container present
			// brute force for smallest to largest
			ListIterator iterArray = list.listIterator();
			TaskInfo aValue;
			double ddTotal = input.getDuration();
			while(iterArray.hasNext())
				{
				aValue = (TaskInfo)iterArray.next();
				if(aValue != null && aValue.getDuration() > ddTotal)
					{
					// get index of operand
					int insertionIndex = list.indexOf(aValue);
					// ordered list for insertion
					list.add(insertionIndex, input);
					return;
					}
				}
			// at end of list and no entry inserted
			list.add(input);
		}
	}

	/**
	 * Linear search by job name, which XPathTimings sets to the normalised expression.
	 */
	private static boolean checkOrderedArray(ArrayList list, String name)
	{
		boolean returnVal = false;
		if(list != null && name != null)
		{
			// container present
			ListIterator iterArray = list.listIterator();
			TaskInfo aValue;
			while(iterArray.hasNext())
			{
				aValue = (TaskInfo)iterArray.next();
				if(aValue != null && name.compareTo(aValue.getJobName()) == 0)
				{
					returnVal = true;
					break;
				}
			}
		}
		return returnVal;
	}

	public static void printCurrentStack()
	{
   		// Print the current call stack, limited to application frames outside this class.
   		StackTraceElement[] stk = new Throwable().getStackTrace();
		XPathGen.appendXPathLog(" ");
   		XPathGen.appendXPathLog("Current stack: ");
   		for(int i=0; i<stk.length; i++)
   		{
   			String className = stk[i].getClassName();
	   		String methodName = stk[i].getMethodName();
   			// Keeps frames from com.milavik packages other than com.milavik.ecomm and this class,
   			// and drops methods whose names contain doXPathGenerator.
   			if(className.startsWith("com.milavik.")
   			   && !className.startsWith("com.milavik.ecomm")
   			   && !className.startsWith(CLASS_NAME)
				   && methodName.indexOf("doXPathGenerator") < 0)
   				{
   				XPathGen.appendXPathLog("at " + stk[i].toString());
   				}
   		}
	}

	/**
	 * Besides logging, appends each entry after a CRLF to the string stored under "XPathGen" in
	 * DELoader2's data, so that string starts with a line break. Always returns true, even when
	 * nothing was written.
	 */
	public static boolean appendXPathLog(String data)
	{
		if(logXPath != null)
		{
		 	// log.info data always
			logXPath.info(data);

			String strTempCombined = (String)DELoader2.getData("XPathGen");
			StringBuffer sb = null;
			sb = new StringBuffer(strTempCombined != null ? strTempCombined : "");

			// append line delimiter and data to StringBuffer
			sb.append(LINE_END);

			sb.append(data);

			DELoader2.setData("XPathGen", sb.toString());
		}
		return true;
	}

}
