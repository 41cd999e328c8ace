package com.milavik.de.contact.tasks;

import java.util.Comparator;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * ElementComparator.
 * Orders elements by their numeric "order" attribute; elements without it sort last.
 */
class ElementComparator implements Comparator {
    /**
     * Compare method.
     *
     * @param n1 first element
     * @param n2 second element
     * @return negative, zero or positive as n1 sorts before, with or after n2
     */
    public int compare(Object n1, Object n2) {

        // Nulls and non-elements compare equal to anything.
        if (n1 == null || n2 == null)
            return 0;

        if (!(n1 instanceof Element) || !(n2 instanceof Element))
            return 0;

        Element e1 = (Element) n1;
        Element e2 = (Element) n2;
        Attribute a1;
        Attribute a2;

        a1 = e1.attribute("order");
        a2 = e2.attribute("order");

        // An element without "order" sorts after one that has it; two without it compare equal.
        if (a1 == null)
            return a2 == null ? 0 : 1;
        else {
            // Orders compare numerically: 2 against 10 gives -8, so 2 comes first. A non-numeric
            // order throws NumberFormatException.
            if (a2 == null)
                return -1;
            else
                return Integer.parseInt(a1.getValue()) - Integer.parseInt(a2.getValue());
        }
    }
}
