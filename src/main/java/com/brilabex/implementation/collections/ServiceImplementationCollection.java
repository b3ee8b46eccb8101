package com.brilabex.implementation.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collection of service implementations keyed by each implementation's own name. Both readers
 * rekey entries by getName instead of using the input's key or position.
 */
public class ServiceImplementationCollection extends
		NamedObjectCollection<ServiceImplementation> {

	// ====================================================================================
	// BEGIN XML Import/Export
	// ====================================================================================

	/**
	 * Returns an instance of ServiceImplementationCollection based on data from the supplied
	 * Element. This method supports all forms of serialization and should be used for
	 * all import and export functionality that deals with files on the file system.
	 * 
	 * @param element - The XML element to use.
	 * 
	 * @return {@link ServiceImplementationCollection} - The resulting instance.
	 * 
	 * @throws Exception
	 */
	public static ServiceImplementationCollection fromXML(Element element) throws Exception {

		ServiceImplementationCollection collection = new ServiceImplementationCollection();
		// Each entry is a ServiceImplementation tag inside the container. An empty container
		// yields an empty collection, which toXML reproduces as an empty element.
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,
				BrilabexRelationshipTypes.ServiceImplementation.name());

		for (int i = 0; i < nlElements.size(); i++) {

			Element eType = nlElements.get(i);
			ServiceImplementation serviceImplementation = ServiceImplementation.fromXML(eType);
			// The key comes from the parsed name, so entries sharing a name land on one key.
			collection.put(serviceImplementation.getName(), serviceImplementation);
			
		} // end for

		return collection;
		
	}

	/**
	 * Returns an Element filled in with data from this ServiceImplementationCollection
	 * object. This method supports all forms of serialization and should be 
	 * used for all import and export functionality that deals with files on 
	 * the file system.
	 * 
	 * @param doc - The document to use when creating the XML.
	 * @param name - The name of this element.
	 * 
	 * @return Element - The XML representation.
	 * 
	 * @throws Exception
	 */
	public Element toXML(Document doc, String name) throws Exception {

		Element eServiceImplementations = doc.createElement(name);
		
		for(ServiceImplementation item : values()) {
			
			Element eServiceImplementation = item.toXML(doc, BrilabexRelationshipTypes.ServiceImplementation.name());
			eServiceImplementations.appendChild(eServiceImplementation);
			
		} // end for
		
		return eServiceImplementations;
		
	}

	// ====================================================================================
	// END XML Import/Export
	// ====================================================================================

    /**
     * Creates a new ServiceImplementationCollection based on the contents of the 
     * JSON object ({@link JSONObject} provided.
     *
     * This method should be used for all import and export functionality that deals 
     * with either a string result, or files on the file system.
     * 
     * @param jsonObject {@link JSONObject} - Root JSON object. 
     *
     * @return ServiceImplementationCollection - The created instance.
     *
     * @throws Exception if an error occurs.
     */
	public static ServiceImplementationCollection fromJSON(JSONObject jsonObject) throws Exception {

		ServiceImplementationCollection collection = new ServiceImplementationCollection();
		// org.json returns null rather than an empty array for an object with no keys, hence the
		// check. An empty object gives an empty collection.
		String[] keyNames = JSONObject.getNames(jsonObject);
		
		if (keyNames != null){
			for (String key : keyNames) {
				
				// The JSON key only locates the value, and the map key comes from the parsed name.
				// A value that is not an object makes getJSONObject throw.
				ServiceImplementation serviceImplementation = ServiceImplementation.fromJSON(jsonObject.getJSONObject(key));
				collection.put(serviceImplementation.getName(), serviceImplementation);
				
			}
		}
		return collection;
		
	}

	/**
	 * Returns an instance of JSONObject filled in with data from this ServiceImplementationCollection
	 * object. This method supports all forms of serialization and should be used for all import and
	 * export functionality that deals with strings and files on the file system.
	 *
	 * @return JSONObject - The JSON representation.
	 * 
	 * @throws Exception
	 */
	public JSONObject toJSON() throws Exception {
		
		JSONObject jsonObject = JSONUtilities.createJSON();
		
		for(ServiceImplementation serviceImplementation : values()) {
			
			JSONObject jsonServiceImplementation = serviceImplementation.toJSON();
			// Written under getName, the same key fromJSON rebuilds from, so a round trip keeps
			// entry names.
			jsonObject.put(serviceImplementation.getName(), jsonServiceImplementation);
			
		}

		return jsonObject;
		
	}

}
