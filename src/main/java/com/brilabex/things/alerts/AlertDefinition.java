/*
 * Describes one configured alert: its type, enabled flag, priority and a table of type-specific
 * attributes, plus the name and description inherited from NamedObject. Every attribute lookup and
 * update goes through the first row of the attributes table, so that table must be set before they
 * are called. The same fields are converted to and from XML elements, JSON objects, a
 * ValueCollection row and a one-row InfoTable. The readers fill in defaults for missing values,
 * while the writers expect type, enabled flag and priority to be set.
 */
package com.brilabex.things.alerts;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.things.alerts.AlertTypes.AlertType;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AlertDefinition extends NamedObject implements Cloneable
{
	private AlertType _alertType;
	/**
	 * Only the first row is used by the attribute accessors; it stays null when a serialized form
	 * carried no attributes.
	 */
	private InfoTable _attributes;
	private Boolean _enabled;
	private Integer _priority;

	public AlertDefinition()
	{
	}
	
	public void setPriority(Integer value)
	{
		_priority = value;
	}
	
	public Integer getPriority()
	{
		return _priority;
	}
	
	public void setEnabled(Boolean value)
	{
		_enabled = value;
	}
	
	public Boolean isEnabled()
	{
		return _enabled;
	}
	
	public void setAttributes(InfoTable values)
	{
		_attributes = values;
	}
	
	public InfoTable getAttributes()
	{
		return _attributes;
	}
	
	/**
	 * Requires an attributes table to be set, since it is dereferenced without a check; each
	 * attribute accessor below goes through this row.
	 */
	public ValueCollection getAttributeValues()
	{
		return getAttributes().getFirstRow();
	}
	
	public Boolean hasAttribute(String parameterName)
	{
		return getAttributeValues().containsKey(parameterName);
	}
	
	public IPrimitiveType getAttribute(String parameterName)
	{
		return getAttributeValues().get(parameterName);
	}

	/**
	 * Writes into the row returned by getFirstRow, replacing any value already stored under the
	 * same name.
	 */
	public void setAttribute(String parameterName, IPrimitiveType value) 
	{
		getAttributeValues().put(parameterName, value);
	}
	
	public void setAlertType(AlertType value)
	{
		_alertType = value;
	}
	
	public AlertType getAlertType()
	{
		return _alertType;
	}
	
	@Override
	public AlertDefinition clone() 
	{
		AlertDefinition alertDefinition = new AlertDefinition();
		alertDefinition.setName(getName());
		alertDefinition.setDescription(getDescription());
		alertDefinition.setAlertType(getAlertType());
		alertDefinition.setEnabled(isEnabled());
		alertDefinition.setPriority(getPriority());
		if (getAttributes() != null) {
			alertDefinition.setAttributes(getAttributes().clone());
		}
		return alertDefinition;
	}

	@Override
	public ValueCollection toValueCollection() 
	{
		ValueCollection values = new ValueCollection();
		
		values.put("alertType", new StringPrimitive(getAlertType().name()));
		values.put("name", new StringPrimitive(getName()));
		values.put("description", new StringPrimitive(getDescription()));
		values.put("priority", new IntegerPrimitive(getPriority()));
		values.put("enabled", new BooleanPrimitive(isEnabled()));
		values.put("alertAttributes", new InfoTablePrimitive(getAttributes()));

		return values;
	}
    
	public static AlertDefinition fromXML(Element element) throws Exception 
	{
        AlertDefinition alertDefinition = new AlertDefinition();
        SerializationUtilities.readNameFromXML(element, alertDefinition);
        // A missing or empty alertType attribute becomes Unknown, but a non-empty text that
        // matches no AlertType makes valueOf throw, and that exception leaves this method.
        String alertType = element.getAttribute("alertType");
        if (StringUtilities.isNullOrEmpty(alertType)) {
        	alertType = AlertType.Unknown.name();
        }
        alertDefinition.setAlertType(AlertType.valueOf(alertType));
		try {
			// Boolean.parseBoolean gives true only for the text true in any letter case; anything
			// else, including a missing attribute, gives false.
			alertDefinition.setEnabled(Boolean.parseBoolean(element.getAttribute("enabled")));
		} catch (Exception eParse) {
			alertDefinition.setEnabled(false);
		}
		try {
			// An absent, empty or non-numeric priority makes parseInt throw, so the default
			// priority is used instead.
			alertDefinition.setPriority(Integer.parseInt(element.getAttribute("priority")));
		} catch (Exception eParse) {
			alertDefinition.setPriority(AlertConstants.DEFAULT_PRIORITY);
		}
		
        InfoTable configuration = null;
        // Attributes live in a child element named after the AlertAttributes relationship type;
        // without that child the attributes stay null.
        Element eConfiguration = XMLUtilities.getChildElementByTagName(
        						  element, 
        						  RelationshipTypes.BrilabexRelationshipTypes.AlertAttributes.name());
        if (eConfiguration != null) {
        	configuration = InfoTable.fromXML(eConfiguration);
        }
        alertDefinition.setAttributes(configuration);
        
		return alertDefinition;
	}

    public Element toXML(Document doc, String name) throws Exception 
    {
        Element element = doc.createElement(name);
        SerializationUtilities.writeNameToXML(element, this);
        // Alert type, enabled flag and priority must all be set, because each is dereferenced or
        // unboxed here. The attributes child is written only when a table exists, which fromXML
        // reads back as null attributes.
        element.setAttribute("alertType", this.getAlertType().name());
        element.setAttribute("enabled", Boolean.toString(this.isEnabled()));
        element.setAttribute("priority", this.getPriority().toString());
        if (this.getAttributes() != null) {
            Element eConfiguration = this.getAttributes().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.AlertAttributes.name());
            element.appendChild(eConfiguration);
        }
        return element;
    }

    public static AlertDefinition fromJSON(JSONObject jsonObject) throws Exception {
        AlertDefinition alertDefinition = new AlertDefinition();
        SerializationUtilities.readNameFromJSON(jsonObject, alertDefinition);
        // optString supplies Unknown only when the key is absent, so an unrecognized name still
        // makes valueOf throw; optBoolean and optInt fall back to false and the default priority.
        alertDefinition.setAlertType(AlertType.valueOf(jsonObject.optString("alertType", AlertType.Unknown.name())));
        alertDefinition.setEnabled(jsonObject.optBoolean("enabled", false));
        alertDefinition.setPriority(jsonObject.optInt("priority", AlertConstants.DEFAULT_PRIORITY));
        
        InfoTable configuration = null;
        // optJSONObject returns null when alertAttributes is missing or not a JSON object, leaving
        // the attributes null.
        JSONObject jsonConfiguration = jsonObject.optJSONObject("alertAttributes");
        if (jsonConfiguration != null) {
        	configuration = InfoTable.fromJSON(jsonConfiguration);
        }
        alertDefinition.setAttributes(configuration);
        return alertDefinition;
    }

    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();
        SerializationUtilities.writeNameToJSON(jsonObject, this);
        jsonObject.put("alertType", getAlertType().name());
        jsonObject.put("enabled", isEnabled());
        jsonObject.put("priority", getPriority());
        if (getAttributes() != null) {
            jsonObject.put("alertAttributes", getAttributes().toJSON());
        }
        return jsonObject;
    }
    
	/**
	 * Builds a one-row table from the entity argument rather than from this instance, and does not
	 * read name. If the factory cannot create the AlertDefinition-typed table, a plain new
	 * InfoTable is used and the row is still added.
	 */
	public InfoTable toInfoTable(AlertDefinition entity, String name) {
		InfoTable it;
		try {
			it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.AlertDefinition);
		} catch (Exception e) {
			it = new InfoTable();
		}
		it.addRow(entity.toValueCollection());
		
		return it;
	}    
}
