/*
 * Holds organizational units in a map keyed by unit name and converts the whole set to an
 * InfoTable, XML and JSON. Each unit serializes itself; this class only loops over the values and,
 * when reading, keys each parsed unit by the name it carries. Because each unit's own serializers
 * merge and clear its imported members, writing the collection does that for every unit as well.
 */
package com.brilabex.security.organizations;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class that represents a collection of Organizational Units
 *
 */
public class OrganizationalUnitCollection extends SimplifiedConcurrentHashMap<String, OrganizationalUnit> {

	public OrganizationalUnitCollection() {
		super();
	}

	/**
	 * Adds one row per unit; any failure discards the partial table and returns null.
	 */
	public InfoTable toInfoTable(){
		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.OrganizationalUnit);
			for(OrganizationalUnit group : this.values())
				it.addRow(group.toValueCollection());
			return it;
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	public static OrganizationalUnitCollection fromXML(Element element) throws Exception {
		OrganizationalUnitCollection collection = new OrganizationalUnitCollection();
		ArrayList<Element> nlElements;
		
		nlElements = XMLUtilities.getChildElementsByTagName(element, BrilabexRelationshipTypes.OrganizationalUnit.name());
		for (int i = 0; i < nlElements.size(); i++) {
			Element eOrganizationalUnit = nlElements.get(i);
			OrganizationalUnit organizationalUnit = OrganizationalUnit.fromXML(eOrganizationalUnit);
			
			// Units sharing a name overwrite each other, so only the last one read is kept.
			collection.put(organizationalUnit.getName(), organizationalUnit);
		}
		
		return collection;
	}

	public Element toXML(Document doc, String name) throws Exception {
		Element eCollection = doc.createElement(name);
		Element eOrganizationalUnit = null;
				
		for (OrganizationalUnit organizationalUnit : this.values()) {
			eOrganizationalUnit = organizationalUnit.toXML(doc, BrilabexRelationshipTypes.OrganizationalUnit.name());
			eCollection.appendChild(eOrganizationalUnit);
		}

		return eCollection;
	}
	
	public static OrganizationalUnitCollection fromJSON(JSONObject jsonObject) throws Exception {
		OrganizationalUnitCollection collection = new OrganizationalUnitCollection(); 
	
		// JSONObject.getNames returns null for an object with no keys, hence the check; the keys
		// themselves are not used as map keys, the name inside each nested object is.
		String[] keyNames = JSONObject.getNames(jsonObject);
		if(keyNames != null){
			for (String key: keyNames) {
				OrganizationalUnit organizationalUnit = OrganizationalUnit.fromJSON(jsonObject.getJSONObject(key));
				
				collection.put(organizationalUnit.getName(), organizationalUnit);
			}
		}
		return collection;
	}

	public JSONObject toJSON() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		
		for (OrganizationalUnit organizationalUnit : this.values()) {
				// Each unit is written under its own name, matching what fromJSON reads back.
				jsonObject.put(organizationalUnit.getName(), organizationalUnit.toJSON());
		}
		return jsonObject;
	}
}
