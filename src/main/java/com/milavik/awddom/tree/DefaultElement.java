/*
 * Wraps a dom4j element and forwards each element operation to it, timing the forwarded call. Most
 * methods first check that defElem is set, take getCalcTime before the dom4j call and store
 * getCalcDelta(startTime) in the inherited m_dLastOperTime afterwards, so that field describes the
 * latest timed call. Child elements and attributes that come back are wrapped in new
 * DefaultElement or DefaultAttribute objects. Returned lists go through replaceWrapperNodes and
 * incoming lists through stripWrapperNodes, while wrapped arguments are unwrapped with
 * getdom4jElement. When no element is held, lookups give null, tests give false, counts give 0 and
 * updates do nothing.
 */
package com.milavik.awddom.tree;

import com.milavik.awddom.Element;
import com.milavik.awddom.Namespace;
import com.milavik.awddom.QName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class DefaultElement extends DefaultBranch implements Element {
  
  // Each DefaultXX class needs to maintain it's defXX object.
  protected org.dom4j.Element defElem = null;

  /**
   * Builds a new dom4j element with this name. defElem is then set from the inherited defNode
   * field, cast to an element, and every later method works through defElem.
   */
  public DefaultElement( String name ) {
    super(new org.dom4j.tree.DefaultElement(name));
    defElem = (org.dom4j.Element) defNode;
  }

  /**
   * Same as the name-only constructor, except that the given Namespace goes straight to dom4j's
   * constructor, so dom4j uses it as the element's namespace.
   */
  public DefaultElement( String name, Namespace namespace ) {
    super(new org.dom4j.tree.DefaultElement(name, namespace));
    defElem = (org.dom4j.Element) defNode;
  }

  /**
   * Builds the dom4j element from a qualified name, which carries both the local name and its
   * namespace, and then sets defElem from defNode in the same way.
   */
  public DefaultElement( QName qname ) {
    super(new org.dom4j.tree.DefaultElement(qname));
    defElem = (org.dom4j.Element) defNode;
  }


  // Construct a DefaultXX from a dom4j defXX object.
  public DefaultElement(org.dom4j.Element defElem) {
    // The caller's element goes to both the base class and defElem, so no cast of defNode is
    // needed. Passing another DefaultElement here gives a wrapper of a wrapper, which
    // getdom4jElement later peels off.
    super(defElem);
    this.defElem = defElem;
  }

  /**
   * Shows the pattern the timed methods share: time is taken only inside the non-null branch, so
   * with no element held m_dLastOperTime keeps its previous value.
   */
  public org.dom4j.QName getQName() { 
    if (defElem != null) {
      double startTime = getCalcTime();
      org.dom4j.QName ret = defElem.getQName();
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null; 
  }

  public void setQName( org.dom4j.QName name ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.setQName(name); 
      m_dLastOperTime = getCalcDelta(startTime);
    }
  }

  public org.dom4j.Namespace getNamespace() { 
    if (defElem != null) {
      double startTime = getCalcTime();
      org.dom4j.Namespace ret = defElem.getNamespace(); 
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null; 
  }

  public org.dom4j.QName getQName( String prefix ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      org.dom4j.QName ret = defElem.getQName(prefix); 
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null; 
  } 

  public org.dom4j.Namespace getNamespaceForPrefix( String prefix ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      org.dom4j.Namespace ret = defElem.getNamespaceForPrefix(prefix);
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null; 
  }

  public org.dom4j.Namespace getNamespaceForURI( String uri ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      org.dom4j.Namespace ret = defElem.getNamespaceForURI(uri); 
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null; 
  }

  public String getNamespacePrefix() { 
    if (defElem != null) {
      double startTime = getCalcTime();
      String ret = defElem.getNamespacePrefix();
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null; 
  }

  public String getNamespaceURI() { 
    if (defElem != null) {
      double startTime = getCalcTime();
      String ret = defElem.getNamespaceURI();
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null; 
  }

  public String getQualifiedName() { 
    if (defElem != null) {
      double startTime = getCalcTime();
      String ret = defElem.getQualifiedName();
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null;
  }
 
  public List additionalNamespaces() { 
    if (defElem != null) {
      double startTime = getCalcTime();
      List ret = defElem.additionalNamespaces();
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null;
  }

  public List declaredNamespaces() {
    if (defElem != null) {
      double startTime = getCalcTime();
      List ret = defElem.declaredNamespaces();
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null; 
  }

  /**
   * Returns this wrapper rather than defElem, so a chain such as addAttribute("a",
   * "1").addText("x") keeps going through the timed methods. With no element held the result is
   * null, and a chained call on it would fail.
   */
  public org.dom4j.Element addAttribute( String name, String value ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.addAttribute(name, value);
      m_dLastOperTime = getCalcDelta(startTime);
      return(this);
    } else 
      return null; 
  }
  
  public org.dom4j.Element addAttribute( org.dom4j.QName qname, String value ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.addAttribute(qname, value); 
      m_dLastOperTime = getCalcDelta(startTime);
      return(this);
    } else 
      return null; 
  }  

  public org.dom4j.Element addComment( String comment ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.addComment(comment);
      m_dLastOperTime = getCalcDelta(startTime);
      return(this);
    } else 
      return null; 
  }
  
  public org.dom4j.Element addCDATA( String cdata ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.addCDATA(cdata); 
      m_dLastOperTime = getCalcDelta(startTime);
      return(this);
    } else 
      return null; 
  }

  public org.dom4j.Element addEntity( String name, String text ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.addEntity(name, text); 
      m_dLastOperTime = getCalcDelta(startTime);
      return(this);
    } else 
      return null; 
  }

  public org.dom4j.Element addNamespace( String prefix, String uri ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.addNamespace(prefix, uri); 
      m_dLastOperTime = getCalcDelta(startTime);
      return(this);
    } else 
      return null; 
  }
  
  public org.dom4j.Element addProcessingInstruction( String target, String data ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.addProcessingInstruction(target, data); 
      m_dLastOperTime = getCalcDelta(startTime);
      return(this);
    } else 
      return null; 
  }
  
  /**
   * Here the processing instruction's data is given as a map of name/value pairs rather than one
   * string, and dom4j builds the text from it.
   */
  public org.dom4j.Element addProcessingInstruction( String target, Map data ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.addProcessingInstruction(target, data); 
      m_dLastOperTime = getCalcDelta(startTime);
      return(this);
    } else 
      return null; 
  }
  
  public org.dom4j.Element addText( String text ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.addText(text); 
      m_dLastOperTime = getCalcDelta(startTime);
      return(this);
    } else 
      return null; 
  }
  
  /**
   * The add overloads return nothing, so unlike the addXxx methods they cannot be chained. With no
   * element held, the node passed in is not added anywhere.
   */
  public void add( org.dom4j.Attribute attribute ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.add(attribute); 
      m_dLastOperTime = getCalcDelta(startTime);
    }
  }
  
  public void add( org.dom4j.CDATA cdata ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.add(cdata); 
      m_dLastOperTime = getCalcDelta(startTime);
    }
  }
  
  public void add( org.dom4j.Entity entity ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.add(entity); 
      m_dLastOperTime = getCalcDelta(startTime);
    }
  }
  
  public void add( org.dom4j.Text text ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.add(text); 
      m_dLastOperTime = getCalcDelta(startTime);
    }
  }
  
  public void add( org.dom4j.Namespace namespace ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.add(namespace);
      m_dLastOperTime = getCalcDelta(startTime);
    }
  }
  
  /**
   * Reports false both when dom4j did not find the attribute and when no element is held, so
   * callers cannot tell the two cases apart.
   */
  public boolean remove( org.dom4j.Attribute attribute ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      boolean ret = defElem.remove(attribute); 
      m_dLastOperTime = getCalcDelta(startTime);
      return(ret);
    } else 
      return(false);
  }
  
  public boolean remove( org.dom4j.CDATA cdata ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      boolean ret = defElem.remove(cdata);
      m_dLastOperTime = getCalcDelta(startTime);
      return(ret);
    } else 
      return(false);
  }
  
  public boolean remove( org.dom4j.Entity entity ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      boolean ret = defElem.remove(entity); 
      m_dLastOperTime = getCalcDelta(startTime);
      return(ret);
    } else 
      return(false);
  }

  public boolean remove( org.dom4j.Namespace namespace ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      boolean ret = defElem.remove(namespace); 
      m_dLastOperTime = getCalcDelta(startTime);
      return(ret);
    } else 
      return(false);
  }
  
  public boolean remove( org.dom4j.Text text ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      boolean ret = defElem.remove(text); 
      m_dLastOperTime = getCalcDelta(startTime);
      return(ret);
    } else 
      return(false);
  }
  
  public String getText() {
    if (defElem != null) {
      double startTime = getCalcTime();
      String ret = defElem.getText();
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null;
  }
    
  public String getTextTrim() { 
    if (defElem != null) {
      double startTime = getCalcTime();
      String ret = defElem.getTextTrim(); 
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null;
  }
    
  public String getStringValue() { 
    if (defElem != null) {
      double startTime = getCalcTime();
      String ret = defElem.getStringValue();
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null;
  }
    
  public Object getData() { 
    if (defElem != null) {
      double startTime = getCalcTime();
      Object ret = defElem.getData(); 
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null;
  }
    
  /**
   * With no element held the data is ignored, and a later getData returns null.
   */
  public void setData( Object data ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.setData(data); 
      m_dLastOperTime = getCalcDelta(startTime);
    }
  }
  
  /**
   * m_dLastOperTime is set before replaceWrapperNodes runs, so the reported time covers only the
   * dom4j lookup and not the conversion of the returned list.
   */
  public List attributes() { 
    if (defElem != null) {
      double startTime = getCalcTime();
      List ret = defElem.attributes(); 
      m_dLastOperTime = getCalcDelta(startTime);
      return replaceWrapperNodes(ret);
    } else 
      return null;
  }
  
  /**
   * stripWrapperNodes runs inside the timed span here, so unlike in attributes() the list
   * conversion is counted in m_dLastOperTime.
   */
  public void setAttributes( List attributes ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      defElem.setAttributes(stripWrapperNodes(attributes));
      m_dLastOperTime = getCalcDelta(startTime);
    }
  }
  
  /**
   * Gives 0 with no element held, the same answer as for an element without attributes.
   */
  public int attributeCount() { 
    if (defElem != null) {
      double startTime = getCalcTime();
      int ret = defElem.attributeCount(); 
      m_dLastOperTime = getCalcDelta(startTime);
      return(ret);
    } else 
      return(0);
  }
  
  /**
   * The dom4j iterator is wrapped so that each next() converts one dom4j attribute to a
   * DefaultAttribute as it is read, instead of converting the whole list up front.
   */
  public Iterator attributeIterator() {
    if (defElem != null) {
      double startTime = getCalcTime();
      Iterator iter = defElem.attributeIterator();
      m_dLastOperTime = getCalcDelta(startTime);
      if (iter == null)
        return null;
      else 
        return(new DefaultIterator(iter));
    } else 
      return null;
  }
  
  /**
   * Each call makes a fresh DefaultAttribute, so == between two lookups of the same attribute is
   * false. An index with no attribute gives null from dom4j, and therefore null here.
   */
  public org.dom4j.Attribute attribute( int index ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      org.dom4j.Attribute attr = defElem.attribute(index);
      m_dLastOperTime = getCalcDelta(startTime);
      return (attr == null) ? null : new DefaultAttribute(attr);
    } else 
      return null; 
  }
  
  public org.dom4j.Attribute attribute( String name ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      org.dom4j.Attribute attr = defElem.attribute(name); 
      m_dLastOperTime = getCalcDelta(startTime);
      return (attr == null) ? null : new DefaultAttribute(attr);
    } else 
      return null; 
  }
  
  public org.dom4j.Attribute attribute( org.dom4j.QName qname ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      org.dom4j.Attribute attr = defElem.attribute(qname);
      m_dLastOperTime = getCalcDelta(startTime);
      return (attr == null) ? null : new DefaultAttribute(attr);
    } else 
      return null; 
  }
    
  public String attributeValue( String name ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      String ret = defElem.attributeValue(name); 
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null; 
  }
    
  /**
   * With no element held this returns null, not defaultValue. Otherwise dom4j supplies
   * defaultValue when the attribute is missing.
   */
  public String attributeValue( String name, String defaultValue ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      String ret = defElem.attributeValue(name, defaultValue); 
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null; 
  }
    
  public String attributeValue( org.dom4j.QName qname ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      String ret = defElem.attributeValue(qname); 
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null; 
  }
    
  public String attributeValue( org.dom4j.QName qname, String defaultValue ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      String ret = defElem.attributeValue(qname, defaultValue); 
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null; 
  }

  /**
   * Updates in place when the attribute exists and adds it otherwise. With no id attribute,
   * setAttributeValue("id", "7") adds id="7"; called again with "8", the same attribute object has
   * its text set to 8, so its position is kept. The lookup and the update are timed as one
   * operation.
   */
  public void setAttributeValue( String name, String value ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      org.dom4j.Attribute attr = defElem.attribute(name); 
      if (attr == null) {
        defElem.addAttribute(name, value);
      } else {
        attr.setText(value);
      }
      m_dLastOperTime = getCalcDelta(startTime);
    }
  }
    
  /**
   * Same add-or-update rule as the name overload, but the match uses the full qualified name, so
   * the same local name in a different namespace counts as a different attribute.
   */
  public void setAttributeValue( org.dom4j.QName qname, String value ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      org.dom4j.Attribute attr = defElem.attribute(qname); 
      if (attr == null) {
        defElem.addAttribute(qname, value);
      } else {
        attr.setText(value);
      }
      m_dLastOperTime = getCalcDelta(startTime);
    }
  }   

  /**
   * dom4j returns the first child element with this name. A new wrapper is made on every call, and
   * a missing child gives null rather than an empty wrapper.
   */
  public org.dom4j.Element element( String name ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      org.dom4j.Element elem = defElem.element(name); 
      m_dLastOperTime = getCalcDelta(startTime);
      return ((elem == null) ? null : new DefaultElement(elem));
    } else 
      return null; 
  }
    
  public org.dom4j.Element element( org.dom4j.QName qname ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      org.dom4j.Element elem = defElem.element(qname);
      m_dLastOperTime = getCalcDelta(startTime);
      return (elem == null) ? null : new DefaultElement(elem);
     } else 
      return null; 
  }
    
  /**
   * As in attributes(), the timing stops before replaceWrapperNodes converts the returned child
   * list.
   */
  public List elements() {
    if (defElem != null) {
      double startTime = getCalcTime();
      List ret = defElem.elements(); 
      m_dLastOperTime = getCalcDelta(startTime);
      return replaceWrapperNodes(ret);
    } else 
      return null; 
  }
    
  public List elements( String name ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      List ret = defElem.elements(name);
      m_dLastOperTime = getCalcDelta(startTime);
      return replaceWrapperNodes(ret);
    } else 
      return null; 
  }
    
  public List elements( org.dom4j.QName qname ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      List ret = defElem.elements(qname);
      m_dLastOperTime = getCalcDelta(startTime);
      return replaceWrapperNodes(ret);
    } else 
      return null; 
  }
  
  /**
   * Children are converted by DefaultIterator as they are read, so elements come back as
   * DefaultElement wrappers one at a time.
   */
  public Iterator elementIterator() {
    if (defElem != null) {
      double startTime = getCalcTime();
      Iterator iter = defElem.elementIterator();
      m_dLastOperTime = getCalcDelta(startTime);
      if (iter == null)
        return null;
      else 
        return(new DefaultIterator(iter));
    } else 
      return null;
  }
  
  public Iterator elementIterator( String name ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      Iterator iter = defElem.elementIterator(name);
      m_dLastOperTime = getCalcDelta(startTime);
      if (iter == null)
        return null;
      else 
        return(new DefaultIterator(iter));
    } else 
      return null;
  }
  
  public Iterator elementIterator( org.dom4j.QName qname ) {
    if (defElem != null) {
      double startTime = getCalcTime();
      Iterator iter = defElem.elementIterator(qname);
      m_dLastOperTime = getCalcDelta(startTime);
      if (iter == null)
        return null;
      else 
        return(new DefaultIterator(iter));
    } else 
      return null;
  }
  
  /**
   * Like hasMixedContent and isTextOnly below, this answers false when no element is held.
   */
  public boolean isRootElement() {
    if (defElem != null) {
      double startTime = getCalcTime();
      boolean ret = defElem.isRootElement();
      m_dLastOperTime = getCalcDelta(startTime);
      return(ret);
    } else 
      return(false);
  }
  
  public boolean hasMixedContent() { 
    if (defElem != null) {
      double startTime = getCalcTime();
      boolean ret = defElem.hasMixedContent();
      m_dLastOperTime = getCalcDelta(startTime);
      return(ret);
    } else 
      return(false);
  }
    
  public boolean isTextOnly() { 
    if (defElem != null) {
      double startTime = getCalcTime();
      boolean ret = defElem.isTextOnly(); 
      m_dLastOperTime = getCalcDelta(startTime);
      return(ret);
    } else 
      return(false);
  }
  
  /**
   * A wrapper argument is unwrapped to its native dom4j element before the attributes are copied,
   * so dom4j reads them from the real element. Any other dom4j element is passed as it is.
   */
  public void appendAttributes( org.dom4j.Element element ) { 
    if (defElem != null) { 
      double startTime = getCalcTime();
      if (element instanceof Element) {
        defElem.appendAttributes(((Element)element).getdom4jElement());
      } else {
        defElem.appendAttributes(element);
      }
      m_dLastOperTime = getCalcDelta(startTime);
    }
  }
  
  /**
   * dom4j's copy is a deep copy detached from any parent, so editing it leaves this element
   * unchanged. The copy is returned in a new wrapper.
   */
  public org.dom4j.Element createCopy() {
    if (defElem != null) {
      double startTime = getCalcTime();
      org.dom4j.Element elem = defElem.createCopy();
      m_dLastOperTime = getCalcDelta(startTime);
      return (elem == null) ? null : new DefaultElement(elem);
    } else 
      return null; 
  }

  public org.dom4j.Element createCopy(String name) {
    if (defElem != null) {
      double startTime = getCalcTime();
      org.dom4j.Element elem = defElem.createCopy(name);
      m_dLastOperTime = getCalcDelta(startTime);
      return (elem == null) ? null : new DefaultElement(elem);
    } else 
      return null; 
  }

  public org.dom4j.Element createCopy(org.dom4j.QName qname) {
    if (defElem != null) {
      double startTime = getCalcTime();
      org.dom4j.Element elem = defElem.createCopy(qname);
      m_dLastOperTime = getCalcDelta(startTime);
      return (elem == null) ? null : new DefaultElement(elem);
    } else 
      return null; 
  }
    
  /**
   * dom4j gives the text of the first child with this name, or null when there is no such child.
   */
  public String elementText( String qname )  { 
    if (defElem != null) {
      double startTime = getCalcTime();
      String ret = defElem.elementText(qname); 
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null; 
  }

  public String elementText( org.dom4j.QName qname )  { 
    if (defElem != null) {
      double startTime = getCalcTime();
      String ret = defElem.elementText(qname); 
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null; 
  }

  public String elementTextTrim( String qname ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      String ret = defElem.elementTextTrim(qname);
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null; 
  }

  public String elementTextTrim( org.dom4j.QName qname ) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      String ret = defElem.elementTextTrim(qname);
      m_dLastOperTime = getCalcDelta(startTime);
      return ret;
    } else 
      return null; 
  }

 
  /**
   * replaceWrapperNode runs inside the timed span here, so unlike in the list methods the
   * conversion time is included.
   */
  public Node getXPathResult(int index) { 
    if (defElem != null) {
      double startTime = getCalcTime();
      Node node = replaceWrapperNode(defElem.getXPathResult(index));
      m_dLastOperTime = getCalcDelta(startTime); 
      return(node);
    } else {
      return null;
    }
  }

  /**
   * Not timed. With no element held it returns null through elemAsExpandedXML.
   */
  public String asExpandedXML() {
    return elemAsExpandedXML(defElem);
  }

  // Writes the element as XML with empty elements expanded and characters
  // above 127 escaped.
  public static String elemAsExpandedXML(org.dom4j.Element element) {
    if (element != null) {
      String sXml = null;
      try {
        // A fresh OutputFormat keeps dom4j's defaults of no indentation and no added newlines, so
        // no line breaks are added around the elements.
        OutputFormat outputFormat = new OutputFormat();
        ByteArrayOutputStream abuf = new ByteArrayOutputStream();
        // With expansion on, an empty element such as <a/> is written as <a></a>.
        outputFormat.setExpandEmptyElements(true);
        // The constructor can throw UnsupportedEncodingException, which is an IOException, so the
        // catch below covers it too.
        XMLWriter xmlWriter = new XMLWriter(abuf, outputFormat);
        // Characters above 127 are written as numeric character references, so é (233) appears as
        // &#233;.
        xmlWriter.setMaximumAllowedCharacter(127);
        // Writing an element rather than a document emits no XML declaration.
        xmlWriter.write(element);
        // The bytes are decoded with the platform default charset.
        sXml = abuf.toString();
      } catch (IOException exc) {
        // Only the message of the IOException is kept; the original exception is not attached as
        // the cause.
        throw new RuntimeException("asExpandedXML:IOException while generating textual representation: "+exc.getMessage());
      }
      return sXml;
    }
    // A null element gives null rather than an empty string.
    return null;
  }

  // Returns the underlying native "dom4j" element, unwrapping nested wrappers.
  public org.dom4j.Element getdom4jElement() {
    // Peels one wrapper per recursive call until defElem is a native dom4j element. For new
    // DefaultElement(new DefaultElement("a")), the outer call recurses once into the inner
    // wrapper, which returns its dom4j element named a.
    if (defElem instanceof com.milavik.awddom.tree.DefaultElement) {
      return ((com.milavik.awddom.tree.DefaultElement)defElem).getdom4jElement();
    } else {
      return defElem;
    }
  }	    

  /**
   * A null argument equals this wrapper only when it holds no element. Another DefaultElement is
   * compared by its unwrapped dom4j element, and any other object goes straight to the dom4j
   * element's equals.
   */
  public boolean equals( Object obj ) {
    if (obj == null) {
      return (defElem == null);
    } else if (defElem == null) {
        return false;
    } else if (obj instanceof DefaultElement) {
      return defElem.equals(((DefaultElement)obj).getdom4jElement());
    } else {
      return defElem.equals(obj);
    }
  }

}
