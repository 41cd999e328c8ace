package com.milavik.de;

import com.milavik.de.stateful.IStateful;
import com.milavik.de.xml.ParseEngine;
import com.milavik.de.xml.XML;

import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Represents a TypeCheckingHashMap of ProcessSteps. ProcessSteps can represent
 * other Jobs, or TaskDefs.
 * <p>
 * A ProcessSteps represents a collection of ProcessStep objects, which
 * represent either processes in other jobs or tasks within this job.
 * <p>
 * <b>Valid Elements for ProcessSteps state are:</b><br>
 * <br>
 * <b>Node:</b> ProcessSteps <code>(required)<code>
 * <br>
 * <br><b>Attributes:</b>
 * <ul>
 *      <li> <code>Name</code> ( opt ) -- The instance name for the ProcessSteps
 * </ul>
 * <b>Elements:</b>
 * <ul>
 *      <li> <code>ProcessStep</code> ( req ) -- The process steps, and links that describe this job.
 * </ul>
 * <p>
 * <b>Example XML:</b>
 * <pre>
 * &lt;processstepgroup&gt;
 *      &lt;processstep name=""
 *                  processsteptype=""
 *                  configdata=""&gt;
 *          &lt;process name=""&gt;
 *      &lt;/processstep&gt;
 * &lt;/processstepgroup&gt;
 * </pre>
 *
 * @see com.milavik.de.ProcessStep
 * @see com.milavik.de.stateful.IStateful
 */
public class ProcessSteps extends TypeCheckingHashMap
{
    /**
     * TAG_THISOBJECT is the Tag used by ProcessSteps to identify itself within XML data.
     */
    public static final String TAG_THISOBJECT = "processstepgroup";
    /**
     * For internal API use only. <br>
     * OBJECTKEY is the key used by the class factory, and serialization classes to distinguish this class type.
     */
    public static final String OBJECTKEY = "PS";
    /**
     * Becomes true only after a setState call completes without throwing.
     */
    private boolean m_IsLoaded = false;
    private ITree m_Parent;
    private DEInternal m_DEI_Empty = new DEInternal();

    /**
     * Returns a boolean value indicating if this ProcessSteps object is valid.
     * ( all objects in this map are valid.)
     * @return A boolean indicating whether all of the elements that represent this object are valid.
     */
    public boolean isValid()
    {
        boolean lv_Success = true;

        // Stops at the first invalid step.
        for (Object lv_Key : super.keySet())
        {
            // Values are cast to ProcessStep, which holds as long as entries arrive through the
            // typed put overloads or createNew.
            ProcessStep lv_Step = (ProcessStep) super.get(lv_Key);

            // Stops at the first invalid step; an empty map counts as valid.
            if (!lv_Step.isValid())
            {
                lv_Success = false;
                break;
            } //if
        } //for

        return lv_Success;
    }

    /**
     * @return A deep copy of this ProcessSteps object.
     */
    @Override
    public Object clone()
    {
        return super.clone(ProcessSteps.OBJECTKEY);
    }

    /**
     * @return A constant name for this class.
     */
    public String getName()
    {
        // A fixed name, the same for every instance.
        return "ProcessSteps";
    }

    /**
     * Get the state of the object represented as an XML string.
     * @return An XML string that describes the state of this object and any child objects it has.
     * @see com.milavik.de.ProcessSteps#getState()
     */
    public String getState()
    {
        return XML.getXMLString(getState(null));
    }

    /**
     * @param pv_DocumentFactory The DocumentFactory to use in the creation of the Element.
     * @return An XML Element that describes the state of this object and any child objects it has.
     * @see com.milavik.de.ProcessSteps#getState(DocumentFactory)
     */
    public Element getState(DocumentFactory pv_DocumentFactory)
    {
        Element rv_Return = null;

        if (pv_DocumentFactory == null)
        {
            // The factory defaults to DocumentFactory.getInstance(), not the DOM factory that
            // ProcessStep uses.
            pv_DocumentFactory = DocumentFactory.getInstance();
        }

        rv_Return = super.getState(pv_DocumentFactory, ProcessSteps.TAG_THISOBJECT);

        return rv_Return;
    }

    /**
     * Adds the key value pair to this map; the key must be a String and the value a ProcessStep.
     *
     * @param pv_Key The string key used as an index in the collection.
     * @param pv_Value ProcessStep object.
     * @return The object that was in the hashmap already if it existed.
     */
    public Object put(Object pv_Key, Object pv_Value)
    {
        // A non-String key or a non-ProcessStep value throws ClassCastException here, before
        // anything reaches the map.
        return put((String) pv_Key, (ProcessStep) pv_Value);
    }

    /**
     * Adds the key value pair to this map.
     *
     * @param pv_Key The string key used as an index in the collection.
     * @param pv_Value strongly typed ProcessStep object.
     * @return The object that was in the hashmap already if it existed.
     */
    public Object put(String pv_Key, ProcessStep pv_Value)
    {
        Object rv_Return = null;
        rv_Return = super.put(pv_Key, pv_Value);

        return rv_Return;
    }

    /**
     * Places every key/value pair found in the passed HashMap.
     *
     * @param pv_Map A map of ProcessStep objects.
     * @see java.util.HashMap
     * @see java.util.Map
     */
    @SuppressWarnings("unchecked")
    public void putAll(Map pv_Map)
    {
        // Entries are handed to the superclass unchanged; no cast happens in this method.
        super.putAll(pv_Map);
    }

    /**
     * Sets the state for this Processsteps object the the XML State Node
     * passed.
     *
     * @param pv_State The Element that is used to represent the processsteps
     *            object.
     * @throws Exception Thrown if the node passed makes the object invalid,
     *             or the parser fails.
     * @see com.milavik.de.ProcessSteps#setState(String)
     */
    public void setState(String pv_State) throws Exception
    {
        setState(ParseEngine.getSingleton().parseXML(pv_State));
    }

    /**
     * Sets the state for this Processsteps object the the XML State Node
     * passed.
     * @param pv_Node The Element that is used to represent the processsteps
     *            object.
     * @param pv_DEInternal An object designed to contain flags and a messages object.
     * @throws Exception Thrown if the node passed makes the object invalid,
     *             or the parser fails.
     * @see com.milavik.de.ProcessSteps#setState(org.dom4j.Element, DEInternal)
     */
    public void setState(Element pv_Node, DEInternal pv_DEInternal) throws Exception
    {
        // Child elements named "processstep" are built through factory key "P"; m_IsLoaded is set
        // only if the superclass load does not throw.
        super.setState(pv_Node, ProcessStep.OBJECTKEY, ProcessStep.TAG_THISOBJECT, pv_DEInternal);
        m_IsLoaded = true;
    }

    public void setState(Element pv_Node) throws Exception
    {
        // Same load as the overload above, using this object's default DEInternal.
        super.setState(pv_Node, ProcessStep.OBJECTKEY, ProcessStep.TAG_THISOBJECT, m_DEI_Empty);
        m_IsLoaded = true;
    }

    /**
     * Used internally to create objects of the correct type during a setstate operation.
     * @param pv_Value Name given to the new ProcessStep.
     * @return A new ProcessStep with the given name.
     */
    public IStateful createNew(String pv_Value)
    {
        ProcessStep rv_Return = null;

        // Uses the same factory key as ProcessStep.OBJECTKEY, so the cast to ProcessStep matches
        // what the factory builds.
        rv_Return = (ProcessStep) ClassFactory.getSingleton().getObject(ProcessStep.OBJECTKEY);
        // setName trims, so a null value throws; the name set here is replaced when
        // ProcessStep.setState reads the name from the node.
        rv_Return.setName(pv_Value);

        return rv_Return;
    }
}
