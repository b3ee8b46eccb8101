package com.brilabex.handlers.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.handlers.HandlerDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handler definitions keyed by name. Each serializer writes or reads one HandlerDefinition per
 * entry.
 */
public class HandlerDefinitionCollection extends NamedObjectCollection<HandlerDefinition>
{
	public InfoTable toInfoTable() 
	{
		// Any failure, including creating the table from the HandlerDefinition type, makes this
		// return null instead of a partial table, so callers must check.
		try 
		{
			InfoTable dt = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.HandlerDefinition);
			for(HandlerDefinition handlerDefinition : values())  
			{
				dt.addRow(handlerDefinition.toValueCollection());	
			}
			return dt;
		} 
		catch (Exception eBadType) 
		{

		}
		return null;
	}

    /**
     * Creates an instance of handlerDefinitionCollection object from the XML node representation
     * of a handlerDefinitionCollection.
     *
     * @param element
     *            The node to parse through
     * @return The newly created instance of a handlerDefinitionCollection
     * @throws Exception
     */
	public static HandlerDefinitionCollection fromXML(Element element) throws Exception 
	{
		HandlerDefinitionCollection collection = new HandlerDefinitionCollection();

		// We will collect all childNodes for the indicated XML Element type
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.HandlerDefinition.name());
		
		// Each entry is stored under the name read from its element, not under the tag, so
		// elements sharing a name map to one key.
		for (int i = 0; i < nlElements.size(); i++) 
		{
			Element eThing = nlElements.get(i);
			HandlerDefinition handlerDefinition = HandlerDefinition.fromXML(eThing);
			collection.put(handlerDefinition.getName(), handlerDefinition);
		}
		return collection;
	}

    /**
     * Serializes a handlerDefinitionCollection to XML.
     *
     * @param doc
     *            The document to use for creating any new nodes
     * @param name
     *            The XML start tag and end tag for the XML produced by this call
     * @return XML node which represents the hashMap handlerDefinitionCollection class
     * @throws Exception
     */
	public Element toXML(Document doc, String name) throws Exception 
	{
		Element eHandlerDefinitions = doc.createElement(name);
		
		for	(HandlerDefinition item : values()) 
		{
			// Child tags use the HandlerDefinition type name, the same tag fromXML collects, so
			// the output reads back.
			Element eHandlerDefinition = item.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.HandlerDefinition.name());
            eHandlerDefinitions.appendChild(eHandlerDefinition);
		}
		return eHandlerDefinitions;
	}

    /**
     * Creates an instance of handlerDefinitionCollection object from the JSON node representation
     * of a handlerDefinitionCollection.
     *
     * @param object
     *            The JSONObject to parse through
     * @return The newly created instance of a handlerDefinitionCollection
     * @throws Exception
     */
    public static HandlerDefinitionCollection fromJSON(Object object) throws Exception
    {
        // Throws ClassCastException when the argument is not a JSONObject.
        JSONObject jsonObject = (JSONObject)object;
        HandlerDefinitionCollection collection = new HandlerDefinitionCollection();

        // org.json returns null rather than an empty array for an object with no keys. An empty
        // object therefore yields an empty collection.
        String[] keyNames = JSONObject.getNames(jsonObject);
        if(keyNames != null)
        {
            for(String key : keyNames)
            {
                // The outer key only locates the entry. The collection key comes from the name
                // inside it.
                HandlerDefinition handlerDefinition = HandlerDefinition.fromJSON(jsonObject.getJSONObject(key));
                collection.put(handlerDefinition.getName(), handlerDefinition);
            }
        }

        return collection;
    }
    
    /**
     * Creates JSON representation of a handlerDefinitionCollection object
     *
     * @return JSONObject which represents a handlerDefinitionCollection class
     * @throws Exception
     */
    public JSONObject toJSON() throws Exception
    {
        JSONObject jsonObject = JSONUtilities.createJSON();

        for (HandlerDefinition handlerDefinition : values())
        {
            // Outer keys are the definition names, which fromJSON does not use; it reads each
            // inner name instead.
            jsonObject.put(handlerDefinition.getName(), handlerDefinition.toJSON());
        }

        return jsonObject;
    }
}
