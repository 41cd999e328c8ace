package com.milavik.ecomm;

import com.milavik.ecomm.util.ECommDebug;
import com.milavik.ecomm.util.ECommLogMessageManager;
import com.milavik.ecomm.util.ECommStatisticLine;
import com.milavik.ecomm.web.ECommData;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
* Takes form data parameters from the web server and passes them to an instance
* of EComm3Object that is created in the doService(..) method.
*/
public class ctServlet extends ECommLoader {
	
	private static final long serialVersionUID =1L;
	
	/** Name of this Servlet for internal use */
	final static String CLASS_NAME = "com.milavik.ctServlet.ctServlet";

	/** Used for debugging */
	public static boolean m_fDebug = false;
	
public ctServlet() {
	super();
}	

public void init(javax.servlet.ServletConfig config) throws javax.servlet.ServletException {
	super.init(config);
}

/**
 * Output goes to a byte buffer rather than straight to the response, and doService receives both
 * the writer and the buffer. A new message manager is created for each hit.
 */
public void service(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
    PrintWriter outPW = null;
    ByteArrayOutputStream baos = null;
    ECommLogMessageManager messageMgr = new ECommLogMessageManager(request);
    baos = new ByteArrayOutputStream();
    outPW = new java.io.PrintWriter(baos);
    doService(request,response,outPW,baos, messageMgr);
}

/**
 * doService is the core processing routine.  The request data is built into
 * form data, the transaction object and the ECommUtil object are created and
 * the EComm3Object's service method is invoked.
 */
private void doService(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, PrintWriter outPW, ByteArrayOutputStream baos, ECommLogMessageManager messageMgr) throws javax.servlet.ServletException, java.io.IOException {
	Hashtable formData = null;
	ECommData commData = null;
	ECommUtil commUtil = null;
    TransactionObject transObj = null;
    EComm3Object ecommBase = null;
    messageMgr.setServiceName(this.getAppCfgValue("ServiceName"));
    ECommStatisticLine statisticLine = messageMgr.getStatLine();
    // Written to an instance field on every request, so the latest config value applies to all
    // requests this servlet handles.
    this.cacheClientCfg = this.getAppCfgBooleanValue("CacheClientConfigs");
    
    if (isDebug()){
        ECommDebug.println("ctServlet: Starting service -        " + this.getAppCfgValue("ServiceName"));
        ECommDebug.println("ctServlet: Web hit memory available: " + Runtime.getRuntime().totalMemory() + " bytes");
        messageMgr.setDebugOn();
    }
    statisticLine.setEndOfECommInit();
    statisticLine.setStartOfECommFormData();
    
    formData = buildFormTable(request);
    // Thrown before the try block, so it reaches the container and logMessages is not called.
    if (formData==null ) throw(new IOException("FormData hash table or http request data was null."));  	
    
    if (isDebug())
      ECommDebug.println("ECommLoader: FormData has been parsed.  tx=" + formData.get("tx") + " scr= " + formData.get("scr"));
   
    statisticLine.setStartOfECommData();   
    // Any exception from here on is printed and rethrown once logMessages below has run.
    Exception serviceError = null;
    try{    
      // Copies every request parameter into formData, replacing any entry already there under the
      // same key. getParameter returns only the first value of a multi-valued parameter.
      parseRequestValues(request, formData);
      if(this.isDebug()){
        System.out.println("Creating ECommData object");
      }
      commData = new ECommData(this, formData, this.appCfg, outPW, request, response, baos, false, messageMgr, this.getServletConfig().getServletContext());
      if(this.isDebug()){
        System.out.println("Creating Transaction object");
      }
      transObj = createTransactionObject(commData, this.isDebug(), this.classCache, request, response);
      if(this.isDebug()){
        System.out.println("Casting Transaction object");
      }
      // A failed cast is only printed and leaves ecommBase null.
      try{
        ecommBase = ((EComm3Object) transObj.getEcommBase());
      }catch(Exception e){
        System.out.println("Exception Caught: " + e.toString());
      }
      if(this.isDebug()){
        System.out.println("Creating ECommUtil object");
      }
      // A failure here is printed and rethrown, so service is not called with a null commUtil.
      try{
        commUtil = new ECommUtil(commData, this.isDebug(), request, response, this.getServletContext());
      }catch(Exception e){
        System.out.println("Exception caught creating ECommUtil Object: " + e.toString());
        throw new javax.servlet.ServletException("Exception caught creating ECommUtil Object: " + e.toString(), e);
      }
      if(this.isDebug()){
        System.out.println("Created ECommUtil object");
      }
      
      statisticLine.setStartOfECommStartResponse();
      if (this.isDebug()){
        System.out.println("Invoking eComm3Object.service()");
      }
      
      ecommBase.service(request, response, commUtil);
      if (this.isDebug()){
        System.out.println("Returned from eComm3Object.service()");
      }
      if (isDebug()) {
        ECommDebug.println("ctServlet: Stop | " + messageMgr.getDebugLine());
        ECommDebug.println("ctServlet: Service ending, logging messages");
      }
    }catch (Exception e){
      System.out.println("ctServlet.doService() Exception caught: " + e.toString());
      serviceError = e;
    }
    messageMgr.logMessages();
    // Printed even when debugging is off.
    ECommDebug.println("ctServlet: Messages logged...");
    if (serviceError != null) {
      throw new javax.servlet.ServletException(serviceError);
    }
}


/**
* Parses the post.  The data comes to the servlet as content type
* multipart/form-data and it must be decoded into separate parts.
*/ 
protected void parseRequest(HttpServletRequest req) throws IOException{    
   
  // Either source may be null. When both are present the longer string wins, since it is the one
  // more likely to carry the boundary parameter.
  String headerType = req.getHeader("Content-Type");
  String contentType = req.getContentType();
 
  String originalType = null;
  String extractedBoundary = null;
  ServletInputStream inputStream;
  BufferedReader reader;	
  String line;
  boolean endOfFormData = false;

  /*
   *  Either source of the content type may be null.  Use whichever is non-null,
   *  or the longer one if both are present.
   */
  if (headerType == null && contentType != null){
 	originalType = contentType;
  } else if(contentType == null && headerType != null){
    originalType = headerType;
  }else if(headerType != null && contentType != null){
    originalType = (headerType.length() > contentType.length() ? headerType : contentType);
  }
  if (isDebug()) {
    System.out.println("content-type: " + originalType);
  }
  // If the form is not multi-part don't do anything
  if(originalType == null || !(originalType.toLowerCase().startsWith("multipart/form-data"))){
    throw(new IOException("Posted content type isn't multipart/form-data"));
  }
  // Start processing the request
  if ((extractedBoundary = extractBoundary(originalType)) == null){
    throw(new IOException("Separation boundary was not specified"));
  }
  inputStream = req.getInputStream();
  // Decodes with the platform default charset.
  reader = new BufferedReader(new InputStreamReader(inputStream));	
  line = reader.readLine();
  if (line == null) {
    throw(new IOException("Corrupt form data: premature ending"));
  }
  // First line should be starting boundary
  if (!line.startsWith(extractedBoundary)) {
    throw(new IOException("Corrupt form data: no leading boundary"));
  }
  // Process the parts that the client has sent in the post
  endOfFormData=false;
  // readNextPart returns true at end of stream or at a boundary line.
  while(!endOfFormData){
    endOfFormData = readNextPart(reader, extractedBoundary);
  }
}
/**
* Extracts the boundary field from the supplied header line
* These look something like:
*   Content-Type: multipart/form-data; boundary=ZZZ
* The boundary is the field that separates the parts of the request.
* Returns null if no boundary is found.
*/ 
private String extractBoundary(String contentType){
        
  // Uses the last "boundary=" and keeps its value, without quotes or following parameters. For
  // "multipart/form-data; boundary=ZZZ" this returns "--ZZZ".
  String boundaryIdentifier = "boundary=";

  int index = contentType.lastIndexOf(boundaryIdentifier);
  if (index == -1) {
    return null;
  }
  String boundary = contentType.substring(index+boundaryIdentifier.length());
  int semi = boundary.indexOf(';');
  if (semi != -1) {
    boundary = boundary.substring(0, semi);
  }
  boundary = boundary.trim();
  if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
    boundary = boundary.substring(1, boundary.length() - 1);
  }

  // The real boundary is always preceeded by an extra "--"
  boundary = "--" + boundary;
  return boundary;
}
/**
* Reads the headers of the next part.  Returns true when the end of the
* form data has been reached.
*/       
private final boolean readNextPart(BufferedReader reader, String boundary) throws IOException{

  String line = reader.readLine();
  String dispositionFilename = null;
  String contentType = null;
  // If there are no lines, this is the EOF.
  if (line == null) {
    return true;
  }
  // Skip blank lines until start of next part
  while (line != null && line.trim().length() == 0) {
    line = reader.readLine();
  }
  // This is end of stream
  if (line == null || line.startsWith(boundary)) {
    return true;
  }

  // Obtain the disposition info.  This has the form name.
  // Remember that the disposition is type form-data
  String[] dispInfo = extractDispositionInfo(line);
  dispositionFilename = dispInfo[2];

  // Read the next line; it may be a content-type line
  line = reader.readLine();
  if (line == null) {
    return true;
  }

  // If there isn't a content type, there is no value, we're done
  if ((contentType = extractContentType(line)) != null) {

    System.out.println("Content-type: " + contentType);

    // Blank line should immediately follow content type header
    line = reader.readLine();
    if (line == null || line.length() > 0) {
      throw(new IOException("Malformed line after content type: " + line));
    }
  }
  else { 
    // Default type for a part that declares none.
    contentType = "application/octet-stream";
  }

  // Skip the part's value up to the next boundary
  line = reader.readLine();
  while (line != null && !line.startsWith(boundary)) {
    line = reader.readLine();
  }
  if (line == null || line.startsWith(boundary + "--")) {
    return true;
  }

  // We don't do file upload so this will be false
  return false;
}   
/**
* Parses the disposition information.  When read in the information looks like:
*            Content-Disposition: form-data; name="NAME1"; filename="STUFF"
*/      
private String[] extractDispositionInfo (String input) throws IOException{
    // Returns {type, name, filename}; filename is null when absent. Name and filename come from
    // the lowercased line, so for `Content-Disposition: form-data; name="NAME1";
    // filename="C:\dir\STUFF.txt"` the result is {"form-data", "name1", "stuff.txt"}.
    String dispositionInfo[] = new String[3];
    String line = input;
    String lowercaseLine = line.toLowerCase();
    String contentDisposition = "content-disposition: ";	
    String dispositionType = null;
    String dispositionName = null;
    String dispositionFilename = null;
    int start = lowercaseLine.indexOf(contentDisposition);
    int end = -1;
    int startOfName = -1;
    int endOfName = -1;
    int startOfFilename = -1;
    int endOfFilename = -1;
    end = line.indexOf(";");
    lowercaseLine = line.toLowerCase();
    // Does content-disposition start at the beginning of the line?
    if (start != -1 && end != -1) {
     // The type is the trimmed text between "content-disposition: " and the first ';'. Any type
     // other than form-data is rejected.
     dispositionType = lowercaseLine.substring(start + contentDisposition.length(), end).trim();
      // Is the content-disposition form-data?
      if (!dispositionType.equals("form-data")) {
        throw(new IOException("Invalid content disposition: " + dispositionType));
      }
    }
    else {
      throw(new IOException("Content disposition corrupt: " + lowercaseLine));
    }
  
    // We know the content-disposition is form-data; now, what's the name?
    // That is, after name="..."
    startOfName = lowercaseLine.indexOf("name=\"", end);
    endOfName = lowercaseLine.indexOf("\"", startOfName + 7);
  
    // Did we find the substring immediately after the disposition?
    if (startOfName != -1 && endOfName != -1) {
      dispositionName = lowercaseLine.substring(startOfName + 6, endOfName);
    }
    else {
      throw(new IOException("Content disposition corrupt: " + lowercaseLine));
    }
  // Now try for the optional file name
    startOfFilename = lowercaseLine.indexOf("filename=\"", endOfName + 2);
    endOfFilename = lowercaseLine.indexOf("\"", startOfFilename + 10);
  
    // Did we find the substring immediately after the disposition?
    if (startOfFilename != -1 && endOfFilename != -1) {
      dispositionFilename = lowercaseLine.substring(startOfFilename + 10, endOfFilename);
  
      // Look for a path separator
      int slash = Math.max(dispositionFilename.lastIndexOf('/'), dispositionFilename.lastIndexOf('\\'));
      if (slash > -1) {
      // Everything after the last slash
        dispositionFilename = dispositionFilename.substring(slash + 1);
      }
    }
    // Put the information into the array.
    // Others should ask this method for the results
    dispositionInfo[0] = dispositionType;
    dispositionInfo[1] = dispositionName;
    dispositionInfo[2] = dispositionFilename;
    return dispositionInfo;
  }
/**
 * For a line starting with "content-type", returns the lowercased text after the first space:
 * "Content-Type: text/plain" gives "text/plain". An empty line returns null, and any other line
 * throws.
 */
private String extractContentType ( String input ) throws IOException{        	
    // Use case-insensitive matches for all input

    String contentType = null;
    String line = input;
    String lowercaseLine = line.toLowerCase();

    if (lowercaseLine.startsWith("content-type")) {
      int end = lowercaseLine.indexOf(" ");
      
      if (end == -1) {
        throw(new IOException("Content type corrupt: "
                                         + line));
      }
      contentType = lowercaseLine.substring(end + 1);
    }
    else if (lowercaseLine.length() != 0) { 
      // no content type, so should be empty
      throw(new IOException("Malformed line after disposition: "+ line));
    }

    // Returns null if we're beyond headers and haven't found a content
    // type; that means the empty line has been consumed.
    return contentType;
}
/** 
 * Method used to get the parameter values and put them into the form data.
 */    
protected void parseRequestValues(HttpServletRequest request, Hashtable formData){
    String name = "";
    
    Enumeration parms = request.getParameterNames();
    while (parms.hasMoreElements()){
      name = (String)parms.nextElement();  
      if(this.isDebug()){
        System.out.println("Parm: " + name + " Value: " + request.getParameter(name));
      }
      formData.put(name, request.getParameter(name));
    }
  }    
}
