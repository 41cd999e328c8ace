/*
 * Wraps an iterator over dom4j content so that each next() hands back a wrapper: dom4j default
 * attributes become DefaultAttribute, default elements become DefaultElement and other nodes
 * become DefaultNode. Objects that are already wrapped, or are not nodes, pass through unchanged.
 * A null inner iterator acts as empty.
 */
package com.milavik.awddom.tree;

import java.util.Iterator;

public class DefaultIterator implements Iterator {
  protected Iterator defIter = null;

  public DefaultIterator(Iterator defIter) {
    this.defIter = defIter;
  }

  public boolean hasNext() {
    if (defIter != null) {
      return (defIter.hasNext());
     } else
       return false;
  }
  
  public Object next() {
    if (defIter != null) {
      Object nextObj = defIter.next();
      if (nextObj != null) {
        // Order matters: the attribute and element checks come before the general Node check,
        // otherwise every dom4j element would be wrapped as a plain DefaultNode.
        if (nextObj instanceof DefaultAttribute) {
          return (DefaultAttribute)nextObj;
        } else if (nextObj instanceof org.dom4j.tree.DefaultAttribute) {
          return new DefaultAttribute((org.dom4j.tree.DefaultAttribute)nextObj);
        } else if (nextObj instanceof DefaultElement) {
          return (DefaultElement)nextObj;
        } else if (nextObj instanceof org.dom4j.tree.DefaultElement) {
          return new DefaultElement((org.dom4j.tree.DefaultElement)nextObj);
        } else if (nextObj instanceof DefaultNode) {
          return (DefaultNode)nextObj;
        } else if (nextObj instanceof org.dom4j.Node) {
          return new DefaultNode((org.dom4j.Node)nextObj);
        } else {
          return nextObj;
        }
      } else
        return null;
     } else
       return null;
  }
 
  public void remove() {
    if (defIter != null) {
      defIter.remove();
    }
  }

}
