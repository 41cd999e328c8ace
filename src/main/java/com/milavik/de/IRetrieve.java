/*
 * Looks up an executable either from an XML element or from a uri, step and reload flag.
 */
package com.milavik.de;

import org.dom4j.Element;

public interface IRetrieve
{
   public IExecutable retrieve(Element element);
   public IExecutable retrieve(String uri, String step, boolean forceReload)
   ;

}
