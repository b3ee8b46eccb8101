/*
 * A subscription that also carries a service implementation plus a source name and source type. It
 * reads and writes itself as XML and JSON. It extends its parent's value collection with the
 * service implementation as a nested table. Source name and source type live only in memory: none
 * of the conversions or clone shown here read or write them.
 */
package com.brilabex.subscriptions;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Subscription extends BaseSubscription implements Cloneable {
	/**
	 * Defaults to a fresh empty implementation, which clearServiceImplementation also restores.
	 */
	protected ServiceImplementation _serviceImplementation = new ServiceImplementation();
	protected String _sourceName = "";
	protected RelationshipTypes.BrilabexRelationshipTypes _sourceType = RelationshipTypes.BrilabexRelationshipTypes.Unknown;

	public void setServiceImplementation(ServiceImplementation implementation){
		_serviceImplementation = implementation;
	}

	public ServiceImplementation getServiceImplementation(){
		return _serviceImplementation;
	}
	
	public void clearServiceImplementation(){
		_serviceImplementation = new ServiceImplementation();
	}
	
	public RelationshipTypes.BrilabexRelationshipTypes getSourceType(){
		return _sourceType;
	}
	
	public void setSourceType(RelationshipTypes.BrilabexRelationshipTypes value){
		_sourceType = value;
	}
	
	public String getSourceName(){
		return _sourceName;
	}
	
	public void setSourceName(String value){
		_sourceName = value;
	}

	/**
	 * Adds the service implementation as a nested InfoTable under the serviceImplementation key,
	 * on top of the parent's four values.
	 */
	@Override
	public ValueCollection toValueCollection() {
		ValueCollection values = super.toValueCollection();

		values.put("serviceImplementation", new InfoTablePrimitive(getServiceImplementation().toInfoTable()));

		return values;
	}
	
	/**
	 * Returns null if creating or filling the table throws.
	 */
	@Override
	public InfoTable toInfoTable(){
		try {
			InfoTable it = InfoTableInstanceFactory
					.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.Subscription);
			it.addRow(toValueCollection());
			return it;
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public Subscription clone() {
		Subscription newSubscription = new Subscription();
		newSubscription.setEventName(this.getEventName());
		newSubscription.setSource(this.getSource());
		newSubscription.setEnabled(this.isEnabled());
		newSubscription.setSourceProperty(this.getSourceProperty());
		newSubscription.setServiceImplementation(this.getServiceImplementation());
		return newSubscription;
	}

	public static Subscription fromXML(Element element) throws Exception{
		Subscription subscription = new Subscription();

		try {
			// If parsing throws, the subscription defaults to enabled.
			subscription.setEnabled(StringUtilities.parseBoolean(element.getAttribute("enabled")));
		} catch (Exception eParse) {
			subscription.setEnabled(true);
		}

		subscription.setEventName(element.getAttribute("eventName"));
		subscription.setSource(element.getAttribute("source"));
		
		String sSourceProperty = element.getAttribute("sourceProperty");
		if(sSourceProperty!=null){
			subscription.setSourceProperty(element.getAttribute("sourceProperty"));
		}

		// Reads the child element named after the ServiceImplementation relationship type,
		// matching what toXML writes. Without that child, the default empty implementation stays.
		Element elementServiceImplementation = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ServiceImplementation.name());

		if(elementServiceImplementation != null)
			subscription.setServiceImplementation(ServiceImplementation.fromXML(elementServiceImplementation));

		// Aspect values are read with a STRING base type.
		SerializationUtilities.readAspectsFromXML(element, subscription, BaseTypes.STRING);
		
		return subscription;
	}
	
	/**
	 * Writes the four attributes, a ServiceImplementation child element and the aspects, the same
	 * layout fromXML reads back.
	 */
	public Element toXML(Document doc, String name) throws Exception{
		Element element = doc.createElement(name);

		element.setAttribute("enabled", Boolean.toString(isEnabled()));
		element.setAttribute("eventName", getEventName());
		element.setAttribute("source", getSource());
		element.setAttribute("sourceProperty", getSourceProperty());
		Element elementServiceImplementation = getServiceImplementation().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ServiceImplementation.name());
		element.appendChild(elementServiceImplementation);

		SerializationUtilities.writeAspectsToXML(element, this);

		return element;
	}
	
	/**
	 * The argument must be a JSONObject; any other type fails the cast with ClassCastException.
	 */
	public static Subscription fromJSON(Object object) throws Exception {
		JSONObject jsonObject = (JSONObject)object;
		Subscription subscription = new Subscription();

		// The org.json getters throw when a key is missing, so enabled and eventName are required.
		// Source and sourceProperty fall back to empty strings below.
		subscription.setEnabled(jsonObject.getBoolean("enabled"));
		subscription.setEventName(jsonObject.getString("eventName"));
		if(jsonObject.has("source"))
			subscription.setSource(jsonObject.getString("source"));
		else{
			subscription.setSource("");
		}
		if(jsonObject.has("sourceProperty"))
			subscription.setSourceProperty(jsonObject.getString("sourceProperty"));
		else{
			subscription.setSourceProperty("");
		}
		// Without this key, the default empty implementation is kept.
		if(jsonObject.has("serviceImplementation"))
			subscription.setServiceImplementation(ServiceImplementation.fromJSON(jsonObject.getJSONObject("serviceImplementation")));

		SerializationUtilities.readAspectsFromJSON(jsonObject, subscription, BaseTypes.STRING);

		return subscription;
	}
	
	/**
	 * Produces the keys fromJSON reads, with the service implementation nested as its own JSON
	 * object, then appends the aspects.
	 */
	public JSONObject toJSON() throws Exception{
		JSONObject jsonObject = JSONUtilities.createJSON();
		
		jsonObject.put("enabled", isEnabled());
		jsonObject.put("eventName", getEventName());
		jsonObject.put("source", getSource());
		jsonObject.put("sourceProperty", getSourceProperty());
		jsonObject.put("serviceImplementation", getServiceImplementation().toJSON());
		
		SerializationUtilities.writeAspectsToJSON(jsonObject, this);
		
		return jsonObject;
	}

}
