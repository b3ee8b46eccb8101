/*
 * An event subscription that adds an enabled flag, an aspect collection and a lazily resolved
 * source thing to the event descriptor it extends. It converts itself to a value collection and a
 * one-row InfoTable of the Subscription relationship type. The value collection holds event name,
 * source property, enabled and source.
 */
package com.brilabex.subscriptions;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.things.Thing;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.events.EventDescriptor;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

public class BaseSubscription extends EventDescriptor implements IAspectContainer, Cloneable {

	protected boolean _enabled = false;
	protected AspectCollection _aspects = new AspectCollection();

	/**
	 * Transient cache of the thing named by getSource(). After the source changes, call
	 * invalidateThingReference so the next getSourceThingReference looks it up again.
	 */
	protected transient Thing _sourceThingReference;
	public void invalidateThingReference(){
		_sourceThingReference=null;
	}
	/**
	 * A null lookup result is not cached, so each call repeats the lookup until a thing is found.
	 */
	public Thing getSourceThingReference(){
		if(_sourceThingReference==null){
			_sourceThingReference = ThingUtilities.findThingDirect(getSource());
		}
		return _sourceThingReference;
	}
	

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public ValueCollection toValueCollection() {
		ValueCollection values = new ValueCollection();

		values.put("eventName", new StringPrimitive(getEventName()));
		values.put("sourceProperty", new StringPrimitive(getSourceProperty()));
		values.put("enabled", new BooleanPrimitive(isEnabled()));
		values.put("source", new StringPrimitive(getSource()));
		
		return values;
	}

	/**
	 * Any exception while creating or filling the table yields null.
	 */
	public InfoTable toInfoTable() {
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
	public BaseSubscription clone() {
		BaseSubscription newSubscription = new BaseSubscription();
		newSubscription.setEventName(this.getEventName());
		newSubscription.setSource(this.getSource());
		newSubscription.setEnabled(this.isEnabled());
		newSubscription.setSourceProperty(this.getSourceProperty());
		return newSubscription;
	}

	/****** IAspectContainer Methods *******/

	@Override
	public AspectCollection getAspects() {
		return _aspects;
	}

	@Override
	public void setAspects(AspectCollection aspects) {
		_aspects = aspects;
	}
	
	/**
	 * Returns true if the isAsync aspect is set on the subscription
	 */
	public boolean isAsync() {
		return this.getAspects().getBooleanAspect("isAsync");
	}
}
