/*
 * Describes a script function as a name and description, an ordered list of parameter fields and
 * one result field, and converts it to and from XML, JSON and an info-table row. The static
 * fromXML and fromJSON builders start from an empty definition and read the name first. They then
 * read the optional result and parameter parts, so any part that is absent keeps its default.
 * toXML and toJSON always write both the result and the parameter list, in the shape the matching
 * builder reads back. clone clones the parameter and result fields one by one, so the copy does
 * not share them with the original.
 */
package com.brilabex.scriptfunctionlibraries;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.ValueCollection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FunctionDefinition extends NamedObject implements Cloneable
{
	public FunctionDefinition(){
		super();
	}
	public FunctionDefinition(String name, String description){
		super(name,description);
	}

	/**
	 * Parameters in declaration order: the XML and JSON readers append in document order and the
	 * writers emit in list order, so the order survives a round trip.
	 */
	protected ArrayList<FieldDefinition> _parameters = new ArrayList<FieldDefinition>();

	public ArrayList<FieldDefinition> getParameters(){ return _parameters; }
	public void setParameters(ArrayList<FieldDefinition> value){ _parameters = value; }

	/**
	 * Default result named Result with base type NOTHING; it is kept whenever the XML or JSON
	 * input has no result part, so getResultType returns null only after setResultType is given
	 * null.
	 */
	protected FieldDefinition _result = new FieldDefinition("Result", "Result", BaseTypes.NOTHING);

	public FieldDefinition getResultType() { return(_result); }
	public void setResultType(FieldDefinition value) throws Exception { 
		_result = value;
	}
	
	protected DataShapeDefinition _output = null;

	@Override
	public FunctionDefinition clone() {
		FunctionDefinition copy = new FunctionDefinition();
		copy.setName(this.getName());
		copy.setDescription(this.getDescription());
		for(FieldDefinition parameter: this.getParameters()) {
			copy.getParameters().add(parameter.clone());
		}
		// setResultType declares a checked exception, so the call is wrapped; if it were thrown,
		// the copy would keep its default NOTHING result.
		try {
			copy.setResultType(this.getResultType().clone());
		} catch (Exception ex) {
			
		}
		return copy;
	}

	@Override
	public ValueCollection toValueCollection(){

		// Get all of the properties and values into a value collection
		ValueCollection values = super.toValueCollection();

		return(values);
	}

	/**
	 * Creates a one-row table of the FunctionDefinition relationship type; any failure in creating
	 * the table or adding the row yields null instead of an exception, so callers must check for
	 * null.
	 */
	public InfoTable toInfoTable(){
		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.FunctionDefinition);
			it.addRow(this.toValueCollection());
			return(it);

		} catch (Exception ex) {
			return(null);
		}

	}

	public static FunctionDefinition fromXML(Element element) throws Exception
	{
		FunctionDefinition functionDefinition = new FunctionDefinition();

		SerializationUtilities.readNameFromXML(element, functionDefinition);

		/*
		 * <ResultType>
    	 *		<FieldDefinition name="New Field" 
    	 *		aspects="isPrimaryKey:false,
    	 *				 isLogged:false"
    	 *		baseType="NUMBER" 
    	 *		description="" 
    	 *		ordinal="0">
    	 *		</FieldDefinition>
    	 *	</ResultType>
		 */
		Element eResultFieldDefinition = null;
		// The ResultType child is itself the serialized field element, the same element toXML
		// writes, and is handed straight to FieldDefinition.fromXML; when it is missing, the
		// default NOTHING result stays.
		eResultFieldDefinition = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ResultType.name());
		
		if(eResultFieldDefinition != null)
		{
			FieldDefinition field = FieldDefinition.fromXML(eResultFieldDefinition);
			functionDefinition.setResultType(field);
		}
		
		/*
		 * <ParameterDefinitions>
		 * 	<FieldDefinition .../>
		 * </ParameterDefinitions>
		 */

		Element eFieldDefinitionCollection = null;
		eFieldDefinitionCollection = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ParameterDefinitions.name());
		
		if(eFieldDefinitionCollection != null)
		{
			Element eField;
			// Only FieldDefinition children of ParameterDefinitions are read, and they are
			// appended in document order; a missing ParameterDefinitions element leaves the list
			// empty.
			ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(eFieldDefinitionCollection, RelationshipTypes.BrilabexRelationshipTypes.FieldDefinition.name());

			for(int i=0;i<nlElements.size();i++)
			{
				eField = nlElements.get(i);
				FieldDefinition field = FieldDefinition.fromXML(eField);
				functionDefinition.getParameters().add(field);
			}
		}
		
		return(functionDefinition);
	}
	public Element toXML(Document doc, String name) throws Exception
	{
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
		Element element = doc.createElement(name);
		SerializationUtilities.writeNameToXML(element, this);
		Element eResult = null;
		Element eFieldDefinitions = null;
		Element eFieldDefinition = null;
		
		//write result type to ResultType -> FieldDefinition
		eResult = getResultType().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ResultType.name());
		// The result field is written as an element named ResultType placed directly under the
		// function element, which is the tag fromXML searches for.
		element.appendChild(eResult);
		
		//write field definitions to ParameterDefinitions -> FieldDefinition[]
		eFieldDefinitions = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ParameterDefinitions.name());
		for(FieldDefinition item:getParameters()) {
			eFieldDefinition = item.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.FieldDefinition.name());
			eFieldDefinitions.appendChild(eFieldDefinition);
		}
		// ParameterDefinitions is appended even with no parameters, giving an empty element that
		// fromXML reads back as an empty list.
		element.appendChild(eFieldDefinitions);
		return element;
	}

	public static FunctionDefinition fromJSON(Object object) throws Exception{
		
		// The argument must be a JSONObject; any other type fails this cast with a
		// ClassCastException.
		JSONObject jsonObject = (JSONObject)object;
		FunctionDefinition functionDefinition = new FunctionDefinition();
		SerializationUtilities.readNameFromJSON(jsonObject, functionDefinition);
		
		JSONObject jsonResultDefinition = null;
		JSONArray jsonFieldDefinitions = null;
		JSONObject jsonFieldDefinition  = null;

		/*
		 * 	"resultType": {
		 *	        "description": "Calculation for item",
		 *	        "iscollection": false,
		 *	        "anyBaseType": true,
		 *	        "name": ""
		 *	      },
		 */
		jsonResultDefinition = jsonObject.optJSONObject("resultType");
		
		// optJSONObject returns null when resultType is absent or is not an object, and in both
		// cases the default NOTHING result is kept.
		if(jsonResultDefinition!=null){
			FieldDefinition type = FieldDefinition.fromJSON(jsonResultDefinition);
			functionDefinition.setResultType(type);
		}
		
		/*
		 * 	"parameterDefinitions": [
		 *		    {
		 *		      "description": "Discount for material",
		 *		      "ordinal": 1,
		 *		      "baseType": "NUMBER",
		 *		      "name": "AlloyDiscount",
		 *		      "aspects": {
		 *		        "isPrimaryKey": false,
		 *		        "isLogged": false,
		 *		        "defaultValue": 0
		 *		      }
		 *		    }, ...
		 *  The array is optional.
		 */
		
		jsonFieldDefinitions = jsonObject.optJSONArray("parameterDefinitions");
		
		if(jsonFieldDefinitions!=null){
			int nRows = jsonFieldDefinitions.length();
			for(int rowNo=0;rowNo< nRows;rowNo++){
				// Each array entry must be an object; getJSONObject throws a JSONException for any
				// other entry, which aborts the whole read.
				jsonFieldDefinition = jsonFieldDefinitions.getJSONObject(rowNo);
				FieldDefinition fieldDefinition = FieldDefinition.fromJSON(jsonFieldDefinition);
				functionDefinition.getParameters().add(fieldDefinition);
			}
		}
		return(functionDefinition);
	}

	/**
	 * Creates JSON object from the function definition.
	 * 
	 * {
	 * 	"resultType": FieldDefinition,
	 * 	"parameterDefinitions": [
	 * 		FieldDefinition,
	 * 		FieldDefinition
	 * 	]
	 * }
	 */
	public JSONObject toJSON() throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		SerializationUtilities.writeNameToJSON(jsonObject, this);
		
		JSONObject jsonResult = null;
		JSONArray jsonFieldDefinitionCollection = null;
		
		//write result type to ResultType -> FieldDefinition
		jsonResult = this.getResultType().toJSON();
		// resultType and parameterDefinitions are always written, the latter as an empty array
		// when there are no parameters, so fromJSON reads back the same shape.
		jsonObject.put("resultType", jsonResult);
		
		//write field definitions to ParameterDefinitions -> FieldDefinition[]
		jsonFieldDefinitionCollection = JSONUtilities.createJSONArray();
		for(FieldDefinition item:this.getParameters())
		{
			JSONObject jsonFieldDefinition = item.toJSON();
			jsonFieldDefinitionCollection.put(jsonFieldDefinition);
		}
		jsonObject.put("parameterDefinitions", jsonFieldDefinitionCollection);
		
		return jsonObject;
	}
}
