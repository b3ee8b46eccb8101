/*
 * Keeps function definitions keyed by each definition's own name and converts the whole set to and
 * from XML, JSON and an info table. The readers build each entry with FunctionDefinition's own
 * readers. They then store it under the name that entry carries, not under any outer key or tag.
 * The writers walk values() and hand each entry to FunctionDefinition's writers, and clone copies
 * each entry through FunctionDefinition.clone.
 */
package com.brilabex.scriptfunctionlibraries;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FunctionDefinitionCollection extends NamedObjectCollection<FunctionDefinition> 
{
	public InfoTable toInfoTable()
	{
		InfoTable dt;
		try {
			// One row per definition, each built from toValueCollection; any failure returns null
			// rather than a partial table.
			dt = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.FunctionDefinition);
			for(FunctionDefinition functionDefinition : this.values()) {
				dt.addRow(functionDefinition.toValueCollection());
			}
			return(dt);
		} catch (Exception eBadType) {
			return null;
		}
	}

	public FunctionDefinition getFunctionDefinition(String name){
		return(get(name));
	}

	/**
	 * Stored under field.getName(), so the definition's name must be set before adding; a null
	 * definition fails here with a NullPointerException.
	 */
	public void addFunctionDefinition(FunctionDefinition field){
		put(field.getName(),field);
	}

	@Override
	public FunctionDefinitionCollection clone(){

		// Create a function definition collection
		FunctionDefinitionCollection newFields = new FunctionDefinitionCollection();
		newFields.setName(this.getName());
		newFields.setDescription(this.getDescription());

		// Iterate over current definitions and clone them
		for(FunctionDefinition functionDefinition : this.values()){
			// Each definition is cloned, so the new collection shares no definition objects with
			// this one.
			FunctionDefinition newDefinition = functionDefinition.clone();
			newFields.put(newDefinition.getName(),newDefinition);
		}

		return(newFields);
	}	

	public static FunctionDefinitionCollection fromXML(Element element) throws Exception
	{
		/*
		 *   	<FunctionDefinition name="MyThing"
		 *			description="My Thing" />
		 *   	<FunctionDefinition .../>
		 */

		FunctionDefinitionCollection collection = new FunctionDefinitionCollection();
		
		Element eFunctionDefinition;
		// Only FunctionDefinition-tagged children are read, and each is keyed by the name read
		// from its own element.
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.FunctionDefinition.name());

		for(int i=0;i<nlElements.size();i++)
		{
			eFunctionDefinition = nlElements.get(i);
			FunctionDefinition functionDefinition = FunctionDefinition.fromXML(eFunctionDefinition);
			collection.put(functionDefinition.getName(),functionDefinition);
		}
		return(collection);
	}
	public Element toXML(Document doc, String name) throws Exception
	{
		Element eFunctionDefinition = null;
		// The container tag comes from the caller, while every entry is written with the
		// FunctionDefinition tag that fromXML looks for.
		Element eFunctionDefinitions = doc.createElement(name);

		/*
		 * 	<FunctionDefinition name="MyThing"
   		 *		description="My Thing">
		 *		<ResultType>
		 *			<FieldDefinition .../>
		 *		</ResultType>
		 *		<ParameterDefinitions>
		 *			<FieldDefinition .../>
		 *		</ParameterDefinitions> 
		 *	</FunctionDefinition>
		 */
		
		for(FunctionDefinition item:this.values())
		{
			eFunctionDefinition = item.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.FunctionDefinition.name());
			eFunctionDefinitions.appendChild(eFunctionDefinition);
		}
		return eFunctionDefinitions;
	}

	public static FunctionDefinitionCollection fromJSON(JSONObject jsonObject) throws Exception
	{
		// Each property of the object holds one function definition
		FunctionDefinitionCollection collection = new FunctionDefinitionCollection();
		FunctionDefinition functionDefinition = null;
		JSONObject jsonFunctionDefinition = null;
		// JSONObject.getNames returns null for an object with no keys, hence the check; an empty
		// object gives an empty collection.
		String[] keyNames = JSONObject.getNames(jsonObject);
		
		if(keyNames!=null)
		{
			for(String key : keyNames)
			{
				jsonFunctionDefinition = jsonObject.getJSONObject(key);
				functionDefinition = FunctionDefinition.fromJSON(jsonFunctionDefinition);
				// The property key is ignored: a property "calc" whose value has name "Total" is
				// stored under Total, the name inside the value.
				collection.put(functionDefinition.getName(),functionDefinition);
			}
		}
		return(collection);
	}

	/**
	 * Converts collection to JSON representation
	 * {
	 *	"FunctionName1" : FunctionDefinition,
	 *	"FunctionName2" : FunctionDefinition
	 * }
	 */
	public JSONObject toJSON() throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		
		// Add each function definition as a named property in the JSON object
		for(FunctionDefinition definition : this.values())
		{
			// Each property key is the definition's name, the same name fromJSON stores it under,
			// so a round trip keeps the keys.
			jsonObject.put(definition.getName(), definition.toJSON());
		}
		return(jsonObject);
	}
	
}
