/*
 * Carries out administrative commands on the shared JDBCManager, driven by an XML model. execute
 * finds every jdbcManager element that has an action attribute, strips that attribute and
 * dispatches on a case-insensitive match to getStatus, setMaxPoolSize or addDataset; any other
 * action value is skipped without error. The two changing actions consume the element's dataset
 * children, detaching each one, and then call getStatus on that same element. All work goes
 * through the JDBCManager returned by getInstance.
 */
package com.milavik.jdbc.tasks;

import com.milavik.de.ReturnCode;
import com.milavik.de.contact.tasks.ComponentBase;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.jdbc.JDBCManager;

import java.util.List;

import org.dom4j.Element;

/**
 * Administrative component for JDBC-based components
 *
 */
public class JdbcAdmin extends ComponentBase
{

    private static final long serialVersionUID = 1L;
    /**
     * Passed to the logger as the class label for entries written by this component.
     */
    static final String CLASS_NAME = "com.milavik.jdbcmanager.tasks.JdbcAdmin";
    
    /**
     * XPath selecting the jdbcManager elements to process.
     * 
     * <br><br>
     * 
     * Attributes:<br>
     * 
     * <ul>
     * 	<li>action</li>   
     * </ul>
     *  	
     */
    private String m_strSource = ".//jdbcManager[@action]";
    
    public JdbcAdmin() {
        super();
        // Sets the component name held by ComponentBase; it matches the label on the ReturnCode
        // built in execute.
        m_strName = "JdbcAdmin";
    }
	
    /**
     * Runs the action given on each selected jdbcManager element of the model.
     */
    public final ReturnCode execute(Element model) {
        final String methodName = "execute()";
        
        ReturnCode rc = new ReturnCode("JdbcAdmin");
        
        int tempRC = 999;
        String tempDesc = "Invalid request format";
        
        List list = null;
        Element node = null;
        
        try {

            // Selection is relative to the model and reaches any depth, so jdbcManager elements
            // nested anywhere below it are processed.
            list = model.selectNodes(m_strSource);

            /*
             * Iterate through the list of XML nodes and process 
             * JDBC administrative commands.
             */
            for ( int nodeNum = 0; nodeNum < list.size(); nodeNum++ ) {

                node = (Element) list.get(nodeNum);
                
                String action = node.attributeValue("action");
                // The action attribute is removed before dispatch, so the element given to the
                // handler, and left in the model afterwards, no longer carries it and will not
                // match this selection again.
                XMLHelpers.removeAttribute(node,"action");
                
                if ( action != null ) {
                	
                	if ( action.equalsIgnoreCase("getStatus") ) {
                		getStatus(node);
                	}
                	else if ( action.equalsIgnoreCase("setMaxPoolSize") ) {
                		setMaxPoolSize(node);
                	}
                	else if ( action.equalsIgnoreCase("addDataset") ) {
                		addDataset(node);
                	}
                }
            }

            // Reached only when every node was handled without an exception; an exception on any
            // node skips the remaining ones, leaves earlier nodes already changed, and yields code
            // 999 with the exception text instead.
            tempRC = 0;
            tempDesc = "JdbcAdmin was successful";
        }
        catch(Exception ex) {

            tempRC = 999;
            tempDesc = "Exception caught: " + ex.toString();
            
            if ( DELoader2.getLogger().isOn(8) ) {
                DELoader2.getLogger().log(
                		8,
                		CLASS_NAME,
                		methodName,
                		"Exception caught: " + ex.toString() );
                DELoader2.getLogger().log(
                		8,
                		CLASS_NAME,
                		methodName,
                		ex);
            }
        }
        
        rc.setCode(tempRC);
        rc.setDescription(tempDesc);
        
        return(rc);
    }

    public final void restore(String key) {
    }

    private final void getStatus(Element node) {
    	
		JDBCManager jdbcm = JDBCManager.getInstance();
		jdbcm.getStatus(node);    
    }
    
    private final void setMaxPoolSize(Element node) {
        
    	JDBCManager jdbcm = null;
        List list = null;
        Element data = null;
        
        
		jdbcm = JDBCManager.getInstance();

		if ( (list = node.selectNodes("dataset")) != null ) {

			String dataset = null;
			String maxPoolSize = null;
			String attrName = "name";
			
			for( int dataNum = 0; dataNum < list.size(); dataNum++ ) {
				
				data = (Element) list.get(dataNum);
				
				dataset = data.attributeValue(attrName);
				// Text of the maxPoolSize child element; a dataset without one is skipped here but
				// still detached below.
				maxPoolSize = data.elementText("maxPoolSize");
				int maxSize = 0;
				
				if ( maxPoolSize != null ) {
					
					try {
						// Integer.parseInt does not trim, so "10" gives 10 while " 10" or "ten"
						// throws NumberFormatException; that case is logged, the dataset's pool
						// size is left unchanged and the loop goes on to the next dataset.
						maxSize = Integer.parseInt(maxPoolSize);
						jdbcm.setMaxPoolSize(dataset,maxSize);
					}
					catch(NumberFormatException nfex) {
						
	    		        if ( DELoader2.getLogger().isOn(8) ) {
	    		            DELoader2.getLogger().log(
	    		            		8,
	    		            		CLASS_NAME,
	    		            		"setMaxPoolSize()",
	    		            		"Invalid max pool size passed" );
	    		        }
					}
				}
				
				// Detaching removes the processed dataset from the command element, so the later
				// getStatus call receives the element without it.
				data.detach();
			}
		}

		// Runs once after the loop, so status is taken after every parsable size has been applied.
		getStatus(node);
    }
    
    private final void addDataset(Element node) {
    	
    	JDBCManager jdbcm = null;
        List list = null;
        Element data = null;
        
		jdbcm = JDBCManager.getInstance();

		if ( (list = node.selectNodes("dataset")) != null ) {
			
			for( int dataNum = 0; dataNum < list.size(); dataNum++ ) {
				
				data = (Element) list.get(dataNum);
				// Each dataset element is passed whole to JDBCManager.addDataset and then
				// detached, as in setMaxPoolSize.
				jdbcm.addDataset(data);
				data.detach();
			}
		}


		getStatus(node);
    }
}
