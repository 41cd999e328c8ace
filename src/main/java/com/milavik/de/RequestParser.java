/*
 * Reads values out of a dom4j request document through XPath lookups relative to the element
 * passed in. getChildElement is the shared lookup: getChildElementText trims its text, and
 * getForceReload and getTraceFlag turn the "force" and "trace" children into a boolean and a
 * TraceFlag. Each lookup takes the caller's TraceFlag and logs entry and exit only when bit 1024
 * is on, so it writes no trace log when that bit is off.
 */
package com.milavik.de;

import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.tracing.TraceFlag;

import org.dom4j.Element;
import org.dom4j.Node;

public class RequestParser extends FrameworkBase
{
	public RequestParser() {
	}
	
	public Element getRequestElement(Element xmlDocument, TraceFlag traceFlag) {
	  if(traceFlag.isOn(1024L)) {
	    getLogger().log(DEMessageFormat.getFormat("ENTR"), 
                      new Object[] {"RequestParser", "getRequestElement(Element)"});
    }
			
    // Returns null when no de/request path exists under the given element; a match that is not an
    // element makes the cast below throw ClassCastException.
    Node node = xmlDocument.selectSingleNode("de/request");
				
	  if(traceFlag.isOn(1024L)) {
	    getLogger().log(DEMessageFormat.getFormat("EXIT"), 
	                      new Object[] {"RequestParser", "getRequestElement(Element)"});
	  }
		
    return (Element)node;				
	}
	
	public String getRestartStep(Element xmlDocument, TraceFlag traceFlag) {
		String restartStep = "";
		
	  if(traceFlag.isOn(1024L)) {
	    getLogger().log(DEMessageFormat.getFormat("ENTR"), 
		                    new Object[] {"RequestParser",
		                                  "getRequestElement(Element)"});
		}			
			
    Node node = xmlDocument.selectSingleNode("de/restart");
    
    // A missing restart node yields the empty string rather than null, so the result is never
    // null.
    if(node != null)
    {
			restartStep = node.getText().trim();
		}
				
	  if(traceFlag.isOn(1024L)) {
	    getLogger().log(DEMessageFormat.getFormat("EXIT"),
		                    new Object[] {"RequestParser",
		                                   "getRequestElement(Element)"});
	  }
					
	  return restartStep;			
	}
	
	public Element getChildElement(Element requestElement, String nodeName, 
	                                                        TraceFlag traceFlag)
	{
	  if(traceFlag.isOn(1024L)) {
	    getLogger().log(DEMessageFormat.getFormat("ENTR"), 
		                    new Object[] {"RequestParser",
		                                  "getChildElement(Element, String)"});
		}
				
		Node childElementNode = requestElement.selectSingleNode(nodeName);
		
		// A missing child is logged only when bit 64 is on; null is returned whether or not it is
		// logged.
		if((childElementNode == null) && traceFlag.isOn(64L)) {
      getLogger().log(DEMessageFormat.getFormat("NULL"),
	                      new Object[] {"RequestParser",
	                                    "getChildElement(Element, String)",
	                                    nodeName});
    }

	  if(traceFlag.isOn(1024L)) {
	    getLogger().log(DEMessageFormat.getFormat("EXIT"),
	                    new Object[] {"RequestParser",
	                                  "getChildElement(Element, String)"});
    }				
					
	  return (Element)childElementNode;
  }
	
  public String getChildElementText(Element requestElement, String nodeName,
                                                         TraceFlag traceFlag)
	{
	  String text = null;

	  Node childElementNode = this.getChildElement(requestElement,
	                                               nodeName,
	                                               traceFlag);
				
	  // Null means the child is absent, while an empty child gives an empty string after trimming.
	  if(childElementNode != null)
	  {
	    text = childElementNode.getText().trim();
	  }
					
	  return text;
	}
	
	public boolean getForceReload(Element requestElement, TraceFlag traceFlag){
	  if(traceFlag.isOn(256L))
	  {
	    getLogger().log(DEMessageFormat.getFormat("ENTR"), 
	      new Object[] {"RequestParser","getForceReload(Element)"});
	  }
		boolean forceReload = false;
				
		String strForceReload = null;
		
	  strForceReload = getChildElementText(requestElement, "force", traceFlag);

    if(traceFlag.isOn(256L) ||
        traceFlag.isOn(1024L))
		{
	    getLogger().log(DEMessageFormat.getFormat("DBUG"), 
	      new Object[] {"RequestParser","getForceReload(Element)",
                     "strForceReload = "+strForceReload});
		}
    
    // Matching is case-insensitive on the trimmed text: " TRUE " becomes "true" and gives true,
    // while "yes", "1" or a missing element all give false.
    if(strForceReload != null) {
	    forceReload = strForceReload.toLowerCase().equals("true");
	  }
				
    if(traceFlag.isOn(256L))
	  {
	    getLogger().log(DEMessageFormat.getFormat("EXIT"),
	      new Object[] {"RequestParser",
	                    "getForceReload(Element) with value " +
	                    forceReload});
    }
				
		return forceReload;
	}
	
	/**
	 * Get a trace flag from the xml document and return it.
	 * 
	 * @param requestElement
	 */
	public TraceFlag getTraceFlag(Element requestElement, TraceFlag traceFlag) {
	  // Starts from a default TraceFlag, which is what gets returned when the trace element is
	  // missing or not a number.
	  TraceFlag tracer = new TraceFlag();
		
	  String strTrace = getChildElementText(requestElement, "trace", traceFlag);
	  
    if(strTrace != null) {
	  	try {
        // The trimmed text must be a decimal long such as "1024"; "0x400" or "1,024" throws
        // NumberFormatException and leaves the flag unset, which is logged only under bit 64.
        tracer.set(Long.parseLong(strTrace));
      }
      catch(NumberFormatException nfe){
        if(traceFlag.isOn(64L)) {
          getLogger().log(DEMessageFormat.getFormat("DBUG"),
            new Object[] {"RequestParser",
                          "getTraceFlag(Element)",
                          "Trace element in request XML contains '" +
                          strTrace + ".'"});
        }
      }
	  }
				
    if(traceFlag.isOn(1024L))
	  {
	    getLogger().log(DEMessageFormat.getFormat("EXIT"),
	      new Object[] {"RequestParser",
	                    "getTraceFlag(Element) with value " +
	                    tracer + "."});
	  }
				
	return tracer;
	}
}
