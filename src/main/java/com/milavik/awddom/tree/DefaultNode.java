/*
 * Wraps a dom4j node and forwards every Node operation to it, measuring each forwarded call with a
 * timer. The elapsed time of the latest call is kept per instance, and it is also added to a
 * running "dom4jtime" total held in DELoader2's shared data. Arguments that are this package's own
 * wrappers are unwrapped before they reach dom4j, through the awddom Element and Document
 * accessors. dom4j nodes that come back are rewrapped through replaceWrapperNode, so callers keep
 * working with wrapper types. Each timed call runs getCalcTime first, then the dom4j call, then
 * getCalcDelta, and the delta depends on the snapshot that getCalcTime took.
 */
package com.milavik.awddom.tree;

import com.milavik.awddom.Node;
import com.milavik.awddom.xpath.DefaultXPath;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.de.contact.util.XPathGen;
import com.milavik.deloader.DELoader2;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Visitor;
import org.dom4j.XPath;

public class DefaultNode
   implements Node 
{
    /**
     * The wrapped dom4j node, which may itself be a DefaultNode (see getdom4jNode). When it is
     * null, getters return null, false or 0 and record a time of 0.0, while setters do nothing and
     * leave the last time unchanged.
     */
    protected org.dom4j.Node defNode = null;
    /**
     * Elapsed timer time of the most recent forwarded call, read through lastOperTime. Calls that
     * throw before getCalcDelta leave the previous value in place.
     */
    protected double m_dLastOperTime = 0.0;
    /**
     * Snapshot of the shared "dom4jtime" total, taken by getCalcTime at the start of a timed call
     * and consumed by getCalcDelta at its end.
     */
    protected Object m_objD4J = null;

    /**
     * No null check here. A null node is accepted and makes every operation take its empty branch.
     */
    public DefaultNode(org.dom4j.Node defNode) 
    {
	this.defNode=defNode;
    }

    /**
     * Shows the pattern that most methods below repeat: take the start time, forward to dom4j,
     * then record the delta. The order matters because getCalcDelta adds to the total that
     * getCalcTime read.
     */
    public boolean supportsParent()
    {
        boolean ret;
        double dTime;

        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.supportsParent();
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = false;
        }

        return ret;
    }

    /**
     * Each call with a non-null dom4j parent builds a new DefaultElement wrapper, so two calls
     * return distinct objects for the same parent.
     */
    public Element getParent()
    {
        Element ret = null;     
        org.dom4j.Element elem;
        double dTime;

        if (defNode != null)
        {
            dTime = getCalcTime();
            elem = defNode.getParent();
            
            m_dLastOperTime = getCalcDelta(dTime);
        
            // A root node or detached node has no parent, and it yields null rather than an empty
            // wrapper.
            if (elem != null)
                ret = new DefaultElement(elem);
        }
        else
        {
            ret = null;
            m_dLastOperTime = 0.0;
        }
        
        return ret;
    }

    /**
     * Unlike the getters, a null wrapped node makes this a silent no-op, and m_dLastOperTime keeps
     * whatever the previous call stored.
     */
    public void setParent(Element parent)
    {
        double dTime;
            
        if (defNode != null)
        {
            dTime = getCalcTime();
            // An awddom Element is replaced by its underlying dom4j element, so dom4j receives the
            // underlying element rather than the wrapper.
            if (parent instanceof com.milavik.awddom.Element)
                defNode.setParent(((com.milavik.awddom.Element)parent).getdom4jElement());
            else
                defNode.setParent(parent);
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
    }

    /**
     * The returned Document comes straight from dom4j and is not rewrapped, unlike the node
     * results further down.
     */
    public Document getDocument()
    {
        Document ret;
        double dTime;

        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.getDocument();
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            ret = null;
            m_dLastOperTime = 0.0;
        }
 
        return ret;
    }

    public void setDocument(Document document)
    {
        double dTime;

        if (defNode != null)
        {
            dTime = getCalcTime();
            // The unwrapping step mirrors setParent: an awddom Document is swapped for the dom4j
            // document it exposes.
            if (document instanceof com.milavik.awddom.Document)
            
                defNode.setDocument(((com.milavik.awddom.Document)document).getdom4jDocument());
            else
                defNode.setDocument(document);
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
    }
    

    public boolean isReadOnly()
    {
        boolean ret;
        double dTime;
        
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.isReadOnly();
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = false;
        }

        return ret;
    }

    public boolean hasContent()
    {
        boolean ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.hasContent();

            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = false;
        }

        return ret;
    }

    public String getName()
    {
        String ret;
        double dTime;
        
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.getName();

            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }

        return ret;
    }

    /**
     * Setters share one rule: when there is no wrapped node they neither change anything nor reset
     * the last operation time.
     */
    public void setName(String name)
    {
        double dTime;

        if (defNode != null)
        {
            dTime = getCalcTime();
            defNode.setName(name);
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
    }

    public String getText()
    {
        String ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.getText();
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }
        
        return ret;
    }

    public void setText(String text)
    {
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            defNode.setText(text);
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
    }

    public String getStringValue()
    {
        String ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();            
            ret = defNode.getStringValue();
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }

        return ret;
    }

    public String getPath()
    {
        String ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.getPath();
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }
        
        return ret;
    }

    public String getPath(Element context)
    {
        String ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            // The context element is unwrapped first, so dom4j computes the relative path against
            // the real element it knows and not against the wrapper object.
            if (context instanceof com.milavik.awddom.Element)
                ret = defNode.getPath(((com.milavik.awddom.Element)context).getdom4jElement());
            else
                ret = defNode.getPath(context);

            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }

        return ret;
    }

    public String getUniquePath()
    {
        String ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.getUniquePath();
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }

        return ret;
    }

    public String getUniquePath(Element context)
    {
        String ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            if (context instanceof com.milavik.awddom.Element)
                ret = defNode.getUniquePath(((com.milavik.awddom.Element)context).getdom4jElement());
            else
                ret = defNode.getUniquePath(context);

            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }

        return ret;
    }

    public String asXML()
    {
        String ret;
        double dTime;

        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.asXML();
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }
        
        return ret;
    }

    public void write(Writer writer)
        throws IOException
    {
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            defNode.write(writer);
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
    }

    public short getNodeType()
    {
        short ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.getNodeType();
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            m_dLastOperTime = 0.0;
            // With no wrapped node the type is reported as 0, and callers cannot tell that value
            // apart from a real type code without checking the node first.
            ret = 0;
        }

        return ret;
    }

    public String getNodeTypeName()
    {
        String ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.getNodeTypeName();
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }

        return ret;
    }

    /**
     * dom4j returns the detached node itself, and it is rewrapped before it is handed back.
     */
    public org.dom4j.Node detach()
    {
        org.dom4j.Node ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.detach();

            m_dLastOperTime = getCalcDelta(dTime);
            // Rewrapping happens after the time is recorded, so the cost of creating the wrapper
            // is not counted in m_dLastOperTime or in the shared total.
            ret = replaceWrapperNode(ret);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }

        return ret;
    }

    /**
     * Rewrites the given list in place and returns that same list, or null for a null list. The
     * list must therefore support set().
     */
    public static List stripWrapperNodes(List locations)
    {
        List ret = null;
        int i;

        if (locations != null)
        {
            i = 0;
            // The index i follows the iterator position. set() is not a structural change, so
            // replacing elements during the iteration is allowed, and the list length never
            // changes.
            for (Iterator iter = locations.listIterator(); iter.hasNext(); )
                locations.set(i++, stripWrapperNode((org.dom4j.Node)(iter.next())));

            ret = locations;
        }

        return ret;
    }

    /**
     * Returns the dom4j node behind a wrapper, using the accessor that matches its wrapper type.
     * Non-wrapper nodes pass through unchanged and null stays null.
     */
    public static org.dom4j.Node stripWrapperNode(org.dom4j.Node node)
    {
        org.dom4j.Node ret = null;

        if (node != null)
        {    
            if (node instanceof DefaultAttribute)
                ret = ((DefaultAttribute)node).getdom4jAttribute();
            else if (node instanceof DefaultElement)
                ret = ((DefaultElement)node).getdom4jElement();
            else if (node instanceof DefaultNode)
                ret = ((DefaultNode)node).getdom4jNode();
            else
                ret = node;
        }

        return ret;
    }

    /**
     * Works in place like stripWrapperNodes but in the opposite direction: each element becomes a
     * wrapper, and the caller's list object is returned.
     */
    public static List replaceWrapperNodes(List locations)
    {
        List ret = null;
        int i;

        if (locations != null)
        {
            i = 0;
            for (Iterator iter = locations.listIterator(); iter.hasNext(); )
                locations.set(i++, replaceWrapperNode((org.dom4j.Node)(iter.next())));

            ret = locations;
        }

        return ret;
    }

    /**
     * Wrapper instances are checked before the matching dom4j classes, so an existing wrapper is
     * returned as it is. A dom4j DefaultAttribute or DefaultElement gets its matching wrapper, and
     * any other node becomes a plain DefaultNode. For example, a dom4j DefaultText would come back
     * as a DefaultNode.
     */
    public static Node replaceWrapperNode(org.dom4j.Node node)
    {
        Node ret = null;

        if (node != null)
        {    
            if (node instanceof DefaultAttribute)
                ret = (DefaultAttribute)node;
            else if (node instanceof org.dom4j.tree.DefaultAttribute)
                ret = new DefaultAttribute((org.dom4j.tree.DefaultAttribute)node);
            else if (node instanceof DefaultElement)
                ret = (DefaultElement)node;
            else if (node instanceof org.dom4j.tree.DefaultElement)
                ret = new DefaultElement((org.dom4j.tree.DefaultElement) node);
            else if (node instanceof DefaultNode)
                ret = (DefaultNode)node;
            else
                ret = new DefaultNode(node);
        }

        return ret;
    }

    /**
     * The dom4j list is first handed to the XPath logger with raw nodes, and only afterwards are
     * its entries replaced by wrappers in place.
     */
    public List selectNodes(String xpathExpression)
    {
        List ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.selectNodes(xpathExpression);
            
            // The delta is taken before logging, so time spent in XPathGen is not counted.
            m_dLastOperTime = getCalcDelta(dTime);

            // Logging runs only when the logger reports flag 1024 as on. It receives the raw
            // result, the wrapped dom4j node, a caller label, the expression and the measured
            // time.
            if (DELoader2.getLogger().isOn(1024))
                XPathGen.XPathGenerator(ret, defNode, "DefaultNode::selectNodes()", xpathExpression, m_dLastOperTime);
            
            // If dom4j returns null, replaceWrapperNodes passes null through.
            ret = replaceWrapperNodes(ret);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }

        return ret;
    }

    /**
     * dom4j may answer with a single node, a list, or a plain value such as a string, number or
     * boolean. Each branch records the time before logging. Only node and list results are logged
     * and rewrapped.
     */
    public Object selectObject(String xpathExpression)
    {
        Object ret;
        org.dom4j.Node node;
        double dTime;
            
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.selectObject(xpathExpression);

            // A single node result is logged through the single-node form of XPathGenerator and
            // then wrapped.
            if (ret instanceof org.dom4j.Node)
            {
                node = (org.dom4j.Node)ret;
                m_dLastOperTime = getCalcDelta(dTime);

                if (DELoader2.getLogger().isOn(1024))
                    XPathGen.XPathGenerator(node, defNode, "DefaultNode::selectObject()", xpathExpression, m_dLastOperTime);
                
                ret = replaceWrapperNode(node);
            }
            else if (ret instanceof List)
            {
                m_dLastOperTime = getCalcDelta(dTime);

                if (DELoader2.getLogger().isOn(1024))
                    XPathGen.XPathGenerator((List)ret, defNode, "DefaultNode::selectObject()", xpathExpression, m_dLastOperTime);
                
                ret = replaceWrapperNodes((List)ret);
            }
            else
                m_dLastOperTime = getCalcDelta(dTime);

        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }
        
        return ret;
    }

    /**
     * The comparison expression only orders the dom4j result. The log entry records just the main
     * expression.
     */
    public List selectNodes(String xpathExpression, String comparisonXPathExpression)
    {
        List ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.selectNodes(xpathExpression, comparisonXPathExpression);
            
            m_dLastOperTime = getCalcDelta(dTime);

            if (DELoader2.getLogger().isOn(1024))
                XPathGen.XPathGenerator(ret, defNode, "DefaultNode::selectNodes()", xpathExpression, m_dLastOperTime);
            
            ret = replaceWrapperNodes(ret);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }
        
        return ret;
    }

    /**
     * removeDuplicates is passed to dom4j unchanged. Logging and rewrapping follow the same steps
     * as the other selectNodes overloads.
     */
    public List selectNodes(String xpathExpression, String comparisonXPathExpression, boolean removeDuplicates)
    {
        List ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.selectNodes(xpathExpression, comparisonXPathExpression, removeDuplicates);
            
            m_dLastOperTime = getCalcDelta(dTime);

            if (DELoader2.getLogger().isOn(1024))
                XPathGen.XPathGenerator(ret, defNode, "DefaultNode::selectNodes()", xpathExpression, 
                                        m_dLastOperTime);
            
            ret = replaceWrapperNodes(ret);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }

        return ret;
    }

    /**
     * When nothing matches, dom4j gives null. That null is still passed to the logger when it is
     * on, and replaceWrapperNode then returns null.
     */
    public org.dom4j.Node selectSingleNode(String xpathExpression)
    {
        org.dom4j.Node ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.selectSingleNode(xpathExpression);
            
            m_dLastOperTime = getCalcDelta(dTime);

            if (DELoader2.getLogger().isOn(1024))           
                XPathGen.XPathGenerator(ret, defNode, "DefaultNode::selectSingleNode()", xpathExpression, m_dLastOperTime);
            
            ret = replaceWrapperNode(ret);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }
        
        return ret;
    }

    /**
     * Plain value results from valueOf, numberValueOf and matches are never wrapped or logged.
     * Only their timing is recorded.
     */
    public String valueOf(String xpathExpression)
    {
        String ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.valueOf(xpathExpression);
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }

        return ret;
    }

    public Number numberValueOf(String xpathExpression)
    {
        Number ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.numberValueOf(xpathExpression);
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }
        
        return ret;
    }

    public boolean matches(String xpathExpression)
    {
        boolean ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.matches(xpathExpression);
            
            m_dLastOperTime = getCalcDelta(dTime);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = false;
        }
        
        return ret;
    }

    /**
     * If dom4j throws InvalidXPathException, the exception propagates after getCalcTime, so
     * neither m_dLastOperTime nor the shared total is updated for that call.
     */
    public XPath createXPath(String xpathExpression)
        throws InvalidXPathException
    {
        XPath ret;
        double dTime;
  
        if (defNode != null)
        {
            dTime = getCalcTime();
            ret = defNode.createXPath(xpathExpression);
            
            m_dLastOperTime = getCalcDelta(dTime);
        
            // A compiled expression is wrapped in DefaultXPath, so the XPath the caller receives
            // is this package's type and not dom4j's.
            if (ret != null)
                ret = new DefaultXPath(ret);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }

        return ret;
    }

    /**
     * The parent is unwrapped the same way as in setParent, and the dom4j result is rewrapped
     * after the time is recorded.
     */
    public org.dom4j.Node asXPathResult(Element parent)
    {
        org.dom4j.Node ret;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            if (parent instanceof com.milavik.awddom.Element)
                ret = defNode.asXPathResult(((com.milavik.awddom.Element)parent).getdom4jElement());
            else
                ret = defNode.asXPathResult(parent);
            
            m_dLastOperTime = getCalcDelta(dTime);

            ret = replaceWrapperNode(ret);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }

        return ret;
    }

    /**
     * The visitor receives the raw dom4j nodes that dom4j traverses, not wrappers.
     */
    public void accept(Visitor visitor)
    {
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            defNode.accept(visitor);
            m_dLastOperTime = getCalcDelta(dTime);
        }
    }

    /**
     * The clone is made from the wrapped node and wrapped again. If defNode is itself a
     * DefaultNode, its clone already returns a wrapper, and replaceWrapperNode keeps that wrapper
     * as it is.
     */
    public Object clone()
    {
        Object ret;
        org.dom4j.Node node;
        double dTime;
    
        if (defNode != null)
        {
            dTime = getCalcTime();
            node = (org.dom4j.Node)defNode.clone();
            m_dLastOperTime = getCalcDelta(dTime);
            
            ret = replaceWrapperNode(node);
        }
        else
        {
            m_dLastOperTime = 0.0;
            ret = null;
        }
        
        return ret;
    }    

    /**
     * Holds only the latest call's time. Methods that take no timing, or that hit the no-op setter
     * branch, leave it unchanged.
     */
    public double lastOperTime()
    {
        return m_dLastOperTime;
    }

    /**
     * Follows nested wrappers down to the innermost dom4j node. For a DefaultNode wrapping a
     * DefaultNode that wraps a dom4j Element, it returns that Element.
     */
    public org.dom4j.Node getdom4jNode()
    {
        if (defNode instanceof DefaultNode)
            return ((DefaultNode)defNode).getdom4jNode();
        else
            return defNode;
    }

    /**
     * Side effect: it refreshes m_objD4J from the shared data. Calling it twice before
     * getCalcDelta therefore uses the later snapshot as the base for the total.
     */
    protected double getCalcTime()
    {
        m_objD4J = DELoader2.getData("dom4jtime");
        return XMLHelpers.timer.getCalcTime();
    }

    /**
     * Casts the snapshot to Double, which matches how setD4JTime stores the value. The snapshot is
     * null when no total has been recorded yet.
     */
    protected double getCalcDelta(double dBeforeTime)
    {
        return setD4JTime((Double)m_objD4J, dBeforeTime);
    }

    // Adds the elapsed time to the accumulated "dom4jtime" total and returns the elapsed time.
    public static double setD4JTime(Double objD4J, double dBeforeTime)
    {
        double dAfterTime = XMLHelpers.timer.getCalcTime();
        double dRet;
        
        // Example: with a total of 2.5, a start of 10.0 and an end of 10.4, dRet is 0.4 and the
        // stored total becomes 2.9.
        dRet = dAfterTime - dBeforeTime;
        // On the first timed call the total is absent, so it starts from the elapsed time alone.
        if (objD4J != null)
            DELoader2.setData("dom4jtime", new Double(objD4J.doubleValue() + dRet));
        else
            DELoader2.setData("dom4jtime", new Double(dRet));

        return dRet;
    }

    /**
     * Compares by wrapped node rather than by wrapper identity, so two wrappers around the same
     * dom4j node are equal.
     */
    public boolean equals(Object obj)
    {
        boolean ret;

        // A null argument counts as equal only when this wrapper holds no node.
        if (obj == null) 
            ret = (defNode == null);
        else if (defNode == null) 
            ret = false;
        else if (obj instanceof DefaultNode)
             ret = defNode.equals(((DefaultNode)obj).getdom4jNode()); 
        else
            ret = defNode.equals(obj);

        return ret; 
    }

}
