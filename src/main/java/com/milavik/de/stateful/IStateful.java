package com.milavik.de.stateful;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Interface to maintain state by allowing the object to
 * save a state stored as an xml string
 *
 */
public interface IStateful
{
	/**
	 * Interface fields are implicitly public, static and final, so this is one shared constant
	 * rather than per-object state.
	 */
	String value = "";

	/**
	 * Get the Object's state as an xml string
	 * @return String the current state
	 */
	abstract String getState();

	/**
	 * Get the Object's XML node encapsulating the states properties
	 * @param factory the DocumentFactory to create the node from
	 * @return the node presenting the current state
	 */
	abstract Element getState( DocumentFactory factory );

	/**
	 * Sets the properties and stete of the object based on the xml input state
	 * @param newState xml string containing state
	 * @throws Exception if xml string is malformed or class cast exception occurs
	 */
	abstract void setState( String newState )
		throws Exception;

	/**
	 * Sets the properties and state of the object based on the xml input state
	 * @param newState xml node containing state
	 * @throws Exception if class cast exception occcurs
	 */
	abstract void setState( Element newState )
		throws Exception;

	/**
	 * Like the other members this is implicitly public; the abstract modifier adds nothing in an
	 * interface.
	 */
	abstract boolean isValid();
}
