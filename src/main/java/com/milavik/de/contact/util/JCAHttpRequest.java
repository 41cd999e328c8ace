/*
 * Sends HTTP request bodies through a JCA resource adapter, found by the JNDI name held in the
 * inherited m_Data, rather than over a direct connection. Each sendRequest fills a mapped record
 * named data with three entries: the body as a Vector of byte arrays under request, a parameters
 * map with content type and method, and m_Data's headers. It then executes that record on a new
 * connection and interaction. The response bytes are decoded with the platform charset. On success
 * m_Data's return code is 0; on any failure it is 999 and the returned string holds an error text
 * instead of a response.
 */
package com.milavik.de.contact.util;

import com.dstawd.ns.jca.client.AWDMappedRecord;
import com.milavik.deloader.DELoader2;

import java.util.HashMap;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

public class JCAHttpRequest extends URLRequest {

	static final String CLASS_NAME = "com.milavik.de.contact.util.JCAHttpRequest"; //$NON-NLS-1$ 	
	
	public JCAHttpRequest( HTTPRequestData p_Data ) {
		super(p_Data);
	} //-----------------------------------------------------------------------------
	
	/**
	 * Single-part send: the whole string becomes one element of the request vector, encoded with
	 * the platform default charset.
	 */
	public final String sendRequest( String strRequest )
	{
		String strResponse = ""; //$NON-NLS-1$
		
		if ( DELoader2.getLogger().isOn( 2 ) )
		{
			DELoader2.getLogger().log( 2, CLASS_NAME, "sendRequest( strRequest )", "Sending request through Resource Adapter" ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		try
		{
    		InitialContext ctx = new InitialContext();	
    		Vector requestByteArray = new Vector( 1 );
    		HashMap map = new HashMap();
    		Interaction interaction = null;

    		// Content type comes from m_Data here, whereas the multipart send takes it from the
    		// MultipartRequest.
    		map.put( "content-type", m_Data.getContentType() ); //$NON-NLS-1$ 
    		map.put( "method", m_Data.getRequestMethod() ); //$NON-NLS-1$ 
    		   				
    		requestByteArray.add(strRequest.getBytes());

    		// Lookup and record creation run before getConnection, so a failure there has nothing
    		// to close and goes straight to the outer catch.
    		ConnectionFactory cf = (ConnectionFactory)ctx.lookup( m_Data.getJNDIName() ); 
    		RecordFactory rf = cf.getRecordFactory();
    		MappedRecord data = rf.createMappedRecord("data"); //$NON-NLS-1$ 
    		data.put( "request", requestByteArray ); //$NON-NLS-1$ 
    		data.put( "parameters", map ); //$NON-NLS-1$ 
    		data.put( "headers", m_Data.getHeaders() ); //$NON-NLS-1$ 
    		
    		Connection connection = cf.getConnection();

   			try
   			{
   			interaction = connection.createInteraction();
   			// The one-argument execute returns the output record, cast to AWDMappedRecord; a
   			// record of another type throws ClassCastException, which the outer catch turns into
   			// return code 999.
   			AWDMappedRecord response = (AWDMappedRecord) interaction.execute(null, data);

    		if ( response != null )
    		{
    			byte[] buffer = (byte[]) response.get("response"); //$NON-NLS-1$ 
    
    			if ( buffer != null ) 
    			{
    				strResponse = new String( buffer );
    	    		m_Data.setReturnCode(0);
    			}
    			else
    			{
    				// A missing body is reported only through the returned text and code 999, so
    				// callers must check the return code, not the string.
    				strResponse = "Response byte array is null"; //$NON-NLS-1$ 
   		    		m_Data.setReturnCode(999);
    			}
    		} //if ( response != null )
			else
			{
	    		if ( DELoader2.getLogger().isOn( 8 ) )
	    		{
	    			DELoader2.getLogger().log( 8, CLASS_NAME, "sendRequest()", "Response AWDMappedRecord is null" ); //$NON-NLS-1$ //$NON-NLS-2$
	    		}
				strResponse = "Response AWDMappedRecord is null"; //$NON-NLS-1$ 
				m_Data.setReturnCode(999);
			}
   			}
   			finally
   			{
   				// The nested finally closes the connection even when closing the interaction
   				// throws.
   				try
   				{
   					if ( interaction != null )
   					{
   						interaction.close();
   					}
   				}
   				finally
   				{
   					connection.close();
   				}
   			}
		}
		catch (Exception e)
		{
   			// Exceptions from close land here too, so a request that already succeeded can still
   			// end with code 999 and the exception text in place of the response.
   			m_Data.setReturnCode(999);
   			e.printStackTrace();
   			if ( DELoader2.getLogger().isOn( 8 ) )
			{
				DELoader2.getLogger().log( 8, CLASS_NAME, "sendRequest()", "Exception caught making request: " + e.toString() );	 //$NON-NLS-1$ //$NON-NLS-2$
			}
    		strResponse = e.toString();
		}
		
		return strResponse;
		
	} // public final String sendRequest(String strRequest)
	
	/**
	 * Multipart send: the body is built from the parts around the request's boundary.
	 */
	public final String sendRequest( MultipartRequest mpr )
	{
		String strResponse = ""; //$NON-NLS-1$
		
		if ( DELoader2.getLogger().isOn( 2 ) )
		{
			DELoader2.getLogger().log( 2, CLASS_NAME, "sendRequest( mpr )", "Sending request through Resource Adapter" ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		try
		{
    		InitialContext ctx = new InitialContext();	
    		Vector requestByteArray = new Vector( 1 );
    		HashMap map = new HashMap();
    		IMultipartSource source = null;

    		map.put( "content-type", mpr.getContentType() ); //$NON-NLS-1$ 
    		map.put( "method", m_Data.getRequestMethod() ); //$NON-NLS-1$ 
    		map.put( "Cache-Control", "no-cache" ); //$NON-NLS-1$ //$NON-NLS-2$
    		
    		// The same two headers are also set on m_Data before getHeaders is read below, so they
    		// reach the adapter in the headers entry as well.
    		m_Data.setRequestHeader( "Content-Type", mpr.getContentType() ); //$NON-NLS-1$ 
    		m_Data.setRequestHeader( "Cache-Control", "no-cache" );  //$NON-NLS-1$ //$NON-NLS-2$
    		
    		// With no parts the request vector stays empty and no boundary is written.
    		if ( mpr.partSize() > 0 )
    		{
       			StringBuffer sbText = null;
    			// Layout with boundary B: CRLF, then for each part "--B" CRLF, Content-ID,
    			// Content-Type, a blank line, the bytes and CRLF; then the closing "--B--" CRLF.
    			requestByteArray.add( "\r\n".getBytes() ); //$NON-NLS-1$ 
    			
	    		for ( int i = 0; i < mpr.partSize(); i++ )
	    		{
	   				source = mpr.partAt(i);
	   				// A null part is skipped without writing its boundary line.
	   				if ( source != null )
	   				{
	       				sbText = new StringBuffer()
	       							.append( "--" ) //$NON-NLS-1$ 
	       							.append( mpr.getBoundary() )
	       							.append( "\r\n" ) //$NON-NLS-1$ 
	       							.append( "Content-ID: " ) //$NON-NLS-1$ 
	       							.append( source.getContentID() )
	       							.append( "\r\n" ); //$NON-NLS-1$ 
	    	   			requestByteArray.add( sbText.toString().getBytes() );
	    
	    	   			sbText = new StringBuffer()
	    		   							.append( "Content-Type: " ) //$NON-NLS-1$ 
	    		   							.append( source.getContentType() )
	    		   							.append( "\r\n" ) //$NON-NLS-1$ 
	    		   							.append( "\r\n" ); //$NON-NLS-1$ 
	    		   		
	    		   		requestByteArray.add( sbText.toString().getBytes() );
	
	    		   		requestByteArray.add( source.getByteArray() );

		    		   	requestByteArray.add( "\r\n".getBytes() ); //$NON-NLS-1$
	   				}
	   				
	   				source = null;
	    		} //for ( int i = 0; i < mpr.partSize(); i++ )  
	    		// Closing delimiter: boundary XYZ gives --XYZ-- followed by CRLF.
	    		requestByteArray.add( ( "--" + mpr.getBoundary() + "--\r\n" ).getBytes() ); //$NON-NLS-1$ //$NON-NLS-2$
    		} //if ( mpr.partSize() > 0 )

    		ConnectionFactory cf = (ConnectionFactory)ctx.lookup( m_Data.getJNDIName() ); 
    		RecordFactory rf = cf.getRecordFactory();
    		MappedRecord input = rf.createMappedRecord("data"); //$NON-NLS-1$ 
    		input.put( "request", requestByteArray ); //$NON-NLS-1$ 
    		input.put( "parameters", map ); //$NON-NLS-1$ 
    		input.put( "headers", m_Data.getHeaders() ); //$NON-NLS-1$ 
    		
    		Connection connection = cf.getConnection();

   			Interaction interaction = null;
   			try
   			{
   			interaction = connection.createInteraction();
   			MappedRecord output = rf.createMappedRecord("output"); //$NON-NLS-1$ 
   			// The three-argument execute fills a separately created output record and reports
   			// success as a boolean; false is treated like a null response.
   			boolean fResult = interaction.execute( null, input, output );

    		if ( fResult )
    		{
    			byte[] buffer = (byte[]) output.get("response"); //$NON-NLS-1$ 
    
    			if ( buffer != null ) 
    			{
    				strResponse = new String( buffer );
    	    		m_Data.setReturnCode(0);
    			}
    			else
    			{
    				strResponse = "Response byte array is null"; //$NON-NLS-1$ 
   		    		m_Data.setReturnCode(999);
    			}
    		} //if ( fResult )
			else
			{
    			System.out.println( "JCAHttpRequest.sendRequest( mpr ) Response AWDMappedRecord is null" ); //$NON-NLS-1$ 
	    		if ( DELoader2.getLogger().isOn( 8 ) )
	    		{
	    			DELoader2.getLogger().log( 8, CLASS_NAME, "sendRequest()", "Response AWDMappedRecord is null" ); //$NON-NLS-1$ //$NON-NLS-2$
	    		}
				strResponse = "Response AWDMappedRecord is null"; //$NON-NLS-1$ 
				m_Data.setReturnCode(999);
			}
   			}
   			finally
   			{
   				try
   				{
   					if ( interaction != null )
   					{
   						interaction.close();
   					}
   				}
   				finally
   				{
   					connection.close();
   				}
   			}
		}
		catch (Exception e)
		{
   			// Same failure handling as the single-part send, including exceptions from close.
   			m_Data.setReturnCode(999);
   			e.printStackTrace();
   			if ( DELoader2.getLogger().isOn( 8 ) )
			{
				DELoader2.getLogger().log( 8, CLASS_NAME, "sendRequest()", "Exception caught making request: " + e.toString() );	 //$NON-NLS-1$ //$NON-NLS-2$
			}
    		strResponse = e.toString();
		}
		
		return strResponse;
		
	} // public final String sendRequest(MultipartRequest mpr)	
}
