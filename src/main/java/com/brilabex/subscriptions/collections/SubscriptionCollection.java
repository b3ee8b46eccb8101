/*
 * Converts a keyed set of subscriptions to and from XML elements and JSON objects. Both readers
 * build a fresh collection and key every entry by the parsed subscription's event descriptor, not
 * by an element name or a JSON key. This means the writers' output reads back under the same keys.
 * XML writing emits one child per value under the same relationship-type tag that fromXML scans
 * for. JSON writing uses each event descriptor as the property name.
 */
package com.brilabex.subscriptions.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SubscriptionCollection extends NamedObjectCollection<Subscription>
{
	public static SubscriptionCollection fromXML(Element element) throws Exception
	{
		SubscriptionCollection collection = new SubscriptionCollection();
		// Only direct children whose tag is the Subscription relationship-type name are read;
		// other children are ignored, and no matches yields an empty collection.
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.Subscription.name());
		
		for (int i = 0; i < nlElements.size(); i++)
		{
			Element eSubscription = nlElements.get(i);
			Subscription subscription = Subscription.fromXML(eSubscription);
			
			collection.put(subscription.getEventDescriptor(), subscription);
		}
		
		return collection;
	}
	
	public Element toXML(Document doc, String name) throws Exception
	{
		Element eCollection = doc.createElement(name);
		
		for (Subscription subscription : values())
		{
			Element eSubscription = subscription.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.Subscription.name());
			eCollection.appendChild(eSubscription);
		}
	
		return eCollection;
	}
	
	public static SubscriptionCollection fromJSON(JSONObject jsonObject) throws Exception
    {
		SubscriptionCollection collection = new SubscriptionCollection();
        
		// getNames returns null for an object with no keys, so the guard below turns an empty JSON
		// object into an empty collection.
		String[] keyNames = JSONObject.getNames(jsonObject);
		
		if(keyNames != null) {
			for(String key : keyNames)
	        {
				try {
					Subscription subscription = Subscription.fromJSON(jsonObject.getJSONObject(key));
					collection.put(subscription.getEventDescriptor(), subscription);
				}
				catch (Exception ex) {
					// The message names the failing key so the bad entry can be found; the first
					// failing entry stops the whole load.
					throw new Exception("Unable to process subscription " + key + " from JSON: " + ex.getMessage());
				}
	        }
		}
        
        return collection;
    }
	
	public JSONObject toJSON() throws Exception
    {
        JSONObject jsonObject = JSONUtilities.createJSON();
        
        for(Subscription subscription : this.values())
        {
            try {
            	jsonObject.put(subscription.getEventDescriptor(), subscription.toJSON());
            }
            catch (Exception ex) {
            	throw new Exception("Unable to process subscription " +
            			(subscription != null && subscription.getEventDescriptor() != null ? subscription.getEventDescriptor() : "") + 
            			" to JSON: " + ex.getMessage());
            }
        }

        return jsonObject;
    }
}
