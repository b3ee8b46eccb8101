/*
 * Builds the service definition for a subscription's handler from the generic event service
 * template, taking its name, source and aspects from the subscription.
 */
package com.brilabex.entities.utils;

import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.things.events.BrilabexEvent;

/**
 * Internal event utilities
 */
public class EventUtilities 
{    
    public static ServiceDefinition createServiceDefinition(EventDefinition eventDefinition, Subscription subscription)
    {
        ServiceDefinition serviceDefinition = BrilabexEvent.createGenericServiceDefinition();
        
        serviceDefinition.setName(subscription.getEventDescriptor());
        // Adds one infotable parameter, eventData, whose data shape comes from the event
        // definition, so the handler's input layout differs from event to event.
        serviceDefinition .getParameters().addFieldDefinition(FieldDefinition.createInfoTableFieldDefinition("eventData","Event Data (Data shape is event-specific)", eventDefinition.getDataShapeName()));
        
        serviceDefinition.setSourceName(subscription.getSourceName());
        serviceDefinition.setSourceType(subscription.getSourceType());
        serviceDefinition.setAspects(subscription.getAspects());
        
        return serviceDefinition;
    }            
}
