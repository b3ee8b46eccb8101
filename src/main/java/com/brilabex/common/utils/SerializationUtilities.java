package com.brilabex.common.utils;

import com.brilabex.metadata.ICategorizedObject;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.INamedObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.constants.Aspects;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class contains functions useful for Serialization in common cases.
 */
public class SerializationUtilities {
	/**
	 * @param element XML Element
	 * @param entity Entity to write aspects to XML
	 */
	public static void writeAspectsToXML(Element element, IAspectContainer entity) {

		for (String aspectName : entity.getAspects().keySet()) {
			// Names are qualified with "aspect", which readAspectsFromXML matches by prefix.
			// Values are written in their string form.
			element.setAttribute(Aspects.createQualifiedName("aspect", aspectName), entity.getAspects().getPrimitive(aspectName).getStringValue());
		}
    }

    /**
     * @param jsonObject JSON Object
     * @param entity Entity to write aspects to JSON
     */
	public static void writeAspectsToJSON(JSONObject jsonObject, IAspectContainer entity) throws Exception {
		jsonObject.put("aspects", entity.getAspects().toJSON());
	}

	/**
     * @param element XML Element
     * @param entity Entity to read aspects from XML file
     */
    public static void readAspectsFromXML(Element element, IAspectContainer entity, BaseTypes baseType) throws Exception {
        
        // Existing aspects are replaced even when the element has no aspect attributes.
        entity.setAspects(new AspectCollection());
        
        NamedNodeMap attributes = element.getAttributes();
        
        for (int i = 0; i < attributes.getLength(); i++) {
            Node node = attributes.item(i);
            String propName = node.getNodeName();

            // Every attribute starting with "aspect" is treated as qualified, and its second split
            // part is taken as the aspect name.
            if (propName.startsWith("aspect")) {
            	String[] parts = Aspects.splitQualifiedName(propName);
            	
            	String aspect = parts[1];
            	Object oValue = element.getAttribute(propName);
            	
            	// if it is a type specific aspect, then use the type designated,
            	// otherwise use the aspect's own type
            	if(Aspects.isTypeSpecific(aspect)) {
           			entity.getAspects().put(aspect, BaseTypes.ConvertToPrimitive(oValue, baseType));
            	}
            	else {
           			entity.getAspects().put(aspect, BaseTypes.ConvertToPrimitive(oValue, Aspects.getAspectType(aspect)));
            	}
            }
        }
    }

    /**
     * @param jsonObject JSON Object
     * @param entity Entity to read aspects from JSON
     */
    public static void readAspectsFromJSON(JSONObject jsonObject, IAspectContainer entity, BaseTypes baseType) throws Exception {
        
    	// Aspects are cleared first, so a missing "aspects" key leaves the entity empty rather
    	// than unchanged.
    	entity.setAspects(new AspectCollection());

    	JSONObject jsonAspects = jsonObject.optJSONObject("aspects");
    	if(jsonAspects != null) {
        	entity.setAspects(AspectCollection.fromJSON(jsonAspects, baseType));
        }
    }

    public static void readAspectsFromXML(Element element, IAspectContainer entity) throws Exception {
    	// STRING is the type used for type-specific aspects when none is given.
    	readAspectsFromXML(element, entity, BaseTypes.STRING);
    }

    public static void readAspectsFromJSON(JSONObject jsonObject, IAspectContainer entity) throws Exception {
    	readAspectsFromJSON(jsonObject, entity, BaseTypes.STRING);
    }
	
	/**
	 * @param element XML Element
	 * @param entity Entity to write name to XML 
	 */
	public static void writeNameToXML(Element element, INamedObject entity) {
		element.setAttribute("name", entity.getName());
		element.setAttribute("description", entity.getDescription());
    }

    /**
     * @param element XML Element
     * @param entity Entity to read name from XML file
     */
    public static void readNameFromXML(Element element, INamedObject entity) {
        // DOM returns an empty string for a missing attribute, so the name becomes "" and the
        // description is set to "".
        entity.setName(element.getAttribute("name").trim());
        
        String sDescription = element.getAttribute("description");
        if(sDescription != null) {
        	entity.setDescription(sDescription);
        }
    }

	/**
	 * @param element XML Element
	 * @param entity Entity to write category to XML 
	 */
	public static void writeCategoryToXML(Element element, ICategorizedObject entity) {
		element.setAttribute("category", entity.getCategory());
    }

    /**
     * @param element XML Element
     * @param entity Entity to read category from XML file
     */
    public static void readCategoryFromXML(Element element, ICategorizedObject entity) {
        String sCategory = element.getAttribute("category");
        if(sCategory != null) {
        	entity.setCategory(sCategory);
        }
    }

	/**
	 * @param jsonObject JSON Object
	 * @param entity Entity to write name to JSON
	 */
	public static void writeNameToJSON(JSONObject jsonObject, INamedObject entity) throws Exception {
		jsonObject.put("name", entity.getName());
		jsonObject.put("description", entity.getDescription());
	}

    /**
     * @param jsonObject JSON Object
     * @param entity Entity to read name from JSON
     */
    public static void readNameFromJSON(JSONObject jsonObject, INamedObject entity) throws Exception {
        // optString returns "" for a missing key, so the name becomes empty rather than null.
        entity.setName(jsonObject.optString("name").trim());
        entity.setDescription(jsonObject.optString("description", ""));
    }

	/**
	 * @param jsonObject JSON Object
	 * @param entity Entity to write category to JSON
	 */
	public static void writeCategoryToJSON(JSONObject jsonObject, ICategorizedObject entity) throws Exception {
		jsonObject.put("category", entity.getCategory());
	}

    /**
     * @param jsonObject JSON Object
     * @param entity Entity to read category from JSON
     */
    public static void readCategoryFromJSON(JSONObject jsonObject, ICategorizedObject entity) throws Exception {
        // The category is trimmed here, but readCategoryFromXML does not trim it.
        entity.setCategory(jsonObject.optString("category", "").trim());
    }
}
