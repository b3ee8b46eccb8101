/*
 * Reads annotations from an entity class and turns them into runtime metadata objects: a thing
 * shape with its events, subscriptions, properties, services and service mappings, plus named data
 * shapes, implemented-shape references, handler definitions and a base template name. Each public
 * method is static, keeps no shared state and builds a fresh result on every call. Most of them
 * walk the class chain upward through getSuperclass until it reaches null, so a subclass's
 * annotations are read before those of its superclasses.
 */
package com.brilabex.entities.annotations;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.handlers.HandlerDefinition;
import com.brilabex.handlers.collections.HandlerDefinitionCollection;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.annotations.BrilabexSubscription;
import com.brilabex.metadata.annotations.BrilabexSubscriptions;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.AspectCollection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Static helper with no fields; nothing has to be set up or called in any order before using its
 * methods.
 */
public class AnnotationParser 
{
	
	/**
	 * Passes true, so the shape gathers annotations from the whole class chain up to and including
	 * Object.
	 */
	public static ThingShapeImplementation createInternalShape(Class entityClass) throws Exception
	{
		return createInternalShape(entityClass, true);
	}
	
	/**
	 * Scans every class in the chain, and the loop does not stop at the first match. If both a
	 * subclass and its superclass declare a data shape named "Reading", dataShape is rebuilt on
	 * each match, so the superclass's fields are returned. Any failure while building it is
	 * wrapped in an unchecked RuntimeException.
	 */
	public static DataShapeDefinition getInternalDataShape(Class entityClass, String name)
	{
		DataShapeDefinition dataShape = null;
		
		try
		{
		// Loop through all super classes looking for our data shape definitions
		Class c = entityClass;
		while (c != null)
		{
			BrilabexDataShapeDefinitions dataShapeDefinitions = (BrilabexDataShapeDefinitions)c.getAnnotation(BrilabexDataShapeDefinitions.class);
			if (dataShapeDefinitions != null)
			{
				for (BrilabexDataShapeDefinition dataShapeDefinition : dataShapeDefinitions.dataShapes()) {
					// The annotation's name is the receiver, so a null name argument simply never
					// matches.
					if(dataShapeDefinition.name().equals(name)) {				
						// dataShape is assigned before its fields are filled; an exception
						// while building the fields is rethrown to the caller.
						dataShape = new DataShapeDefinition();
						for (BrilabexFieldDefinition field : dataShapeDefinition.fields())
							{
								// Field ordinals are taken as written in the annotation here,
								// unlike service parameters below, whose ordinals are counted.
								FieldDefinition f = new FieldDefinition(field.name(), field.description(), BaseTypes.valueOf(field.baseType()));
								f.setOrdinal(field.ordinal());
								// Aspects are parsed against the field's base type, so that type
								// is resolved first in the constructor call above.
								f.setAspects(AspectCollection.fromArray(field.aspects(), f.getBaseType()));
								dataShape.addFieldDefinition(f);
							}
						}
					}					
				}
			// Moves one level up; the loop ends after Object, whose superclass is null.
			c = c.getSuperclass();
			}
		}
		catch(Exception ex) {
			throw new RuntimeException(ex);
		}
		// Null when no class in the hierarchy declares a data shape with this name.
		return dataShape;
	}
	
	/**
	 * Reads the current class's annotations in five groups, then either moves to its superclass or
	 * ends after one pass when includeSuperClasses is false. Every definition goes into a keyed
	 * collection on the same ThingShapeImplementation, so entries from several classes in the
	 * chain end up in one shape.
	 */
	public static ThingShapeImplementation createInternalShape(Class entityClass, boolean includeSuperClasses) throws Exception
	{
		ThingShapeImplementation thingShape = new ThingShapeImplementation();
		Class c = entityClass;
		// Loop if neccessary
		while (c != null)
		{
			// Events
			BrilabexEventDefinitions eventDefinitions = (BrilabexEventDefinitions)c.getAnnotation(BrilabexEventDefinitions.class);
			if (eventDefinitions != null)
			{
				for (BrilabexEventDefinition internalEventDefinition : eventDefinitions.events())
				{
					EventDefinition eventDefinition = new EventDefinition();
					eventDefinition.setName(internalEventDefinition.name());
					eventDefinition.setCategory(internalEventDefinition.category());
					eventDefinition.setDescription(internalEventDefinition.description());
					eventDefinition.setDataShapeName(internalEventDefinition.dataShape());
					eventDefinition.setInvocable(internalEventDefinition.isInvocable());
					eventDefinition.setPropertyEvent(internalEventDefinition.isPropertyEvent());
					eventDefinition.setLocalOnly(internalEventDefinition.isLocalOnly());
					
					// Events are keyed by their name.
					thingShape.getEventDefinitions().put(eventDefinition.getName(), eventDefinition);
				}
			}
			
			// Subscriptions
			BrilabexSubscriptions subscriptions = (BrilabexSubscriptions)c.getAnnotation(BrilabexSubscriptions.class);
			if (subscriptions != null)
			{
				for (BrilabexSubscription internalSubscription : subscriptions.subscriptions())
				{
					Subscription subscription = new Subscription();
					subscription.setSource(internalSubscription.source());
					subscription.setSourceProperty(internalSubscription.sourceProperty());
					subscription.setEventName(internalSubscription.eventName());
					subscription.setEnabled(internalSubscription.enabled());
					
					// Internal subscriptions are always reflection
					String handler = internalSubscription.handler();
					// The handler string is used as both the name and the description of the
					// implementation, and it is marked non-overridable with the "Reflection"
					// handler, as annotated services are below.
					ServiceImplementation serviceImplementation = new ServiceImplementation(handler, handler);
					serviceImplementation.setAllowOverride(false);
					serviceImplementation.setHandlerName("Reflection");
					subscription.setServiceImplementation(serviceImplementation);
					
					// The key comes from getEventDescriptor(), which is read only after the
					// source, property and event name setters above have run.
					thingShape.getSubscriptions().put(subscription.getEventDescriptor(), subscription);
				}
			}
			
			// Properties
			BrilabexPropertyDefinitions propertyDefinitions = (BrilabexPropertyDefinitions)c.getAnnotation(BrilabexPropertyDefinitions.class);
			if (propertyDefinitions != null)
			{
				for (BrilabexPropertyDefinition internalPropertyDefinition : propertyDefinitions.properties())
				{
					PropertyDefinition propertyDefinition = new PropertyDefinition(internalPropertyDefinition.name(), internalPropertyDefinition.description(), BaseTypes.valueOf(internalPropertyDefinition.baseType())); 
					propertyDefinition.setAspects(AspectCollection.fromArray(internalPropertyDefinition.aspects(), propertyDefinition.getBaseType()));
					propertyDefinition.setCategory(internalPropertyDefinition.category());
					propertyDefinition.setLocalOnly(internalPropertyDefinition.isLocalOnly());
					
					thingShape.getPropertyDefinitions().put(propertyDefinition.getName(), propertyDefinition);
				}
			}
			
			// Services And Service Implementations
			Method m;
			// getMethods returns only public methods, inherited ones included, so non-public
			// methods are never turned into services even when they are annotated.
			Method[] methods = c.getMethods();
			for(int i =0; i < methods.length; i++)
			{
				m = methods[i];
				// We have to check that the implementation is actually declared in this class.  Otherwise we'll get the parent
				// class definitions for each sub class
				if(m.getDeclaringClass().getName().equals(c.getName()))
				{
					// Methods without BrilabexServiceDefinition are skipped entirely, together
					// with any parameter or result annotations they carry.
					BrilabexServiceDefinition internalServiceDefinition = m.getAnnotation(BrilabexServiceDefinition.class);
					if(internalServiceDefinition != null)
					{
						// We have a service
						ServiceDefinition serviceDefinition = new ServiceDefinition(internalServiceDefinition.name(), internalServiceDefinition.description());
						serviceDefinition.setCategory(internalServiceDefinition.category());
						serviceDefinition.setOpen(internalServiceDefinition.isOpen());
						serviceDefinition.setPrivate(internalServiceDefinition.isPrivate());
						serviceDefinition.setLocalOnly(internalServiceDefinition.isLocalOnly());
						
						// Now for the params
						Annotation[][] parameterAnnotations =  m.getParameterAnnotations();
						// The ordinal counts only parameters carrying BrilabexServiceParameter. A
						// parameter without it takes no slot, so with parameters (annotated,
						// plain, annotated) the ordinals are 0 and 1.
						int ordinal = 0;
						// One inner array per declared parameter, in declaration order, and it is
						// empty for a parameter with no annotations.
						for(Annotation[] annotations : parameterAnnotations)
						{
							// Run through all annotations of each parameter until we find the BrilabexServiceParameter
							for(Annotation annotation : annotations)
							{
								if(annotation instanceof BrilabexServiceParameter)
								{
									BrilabexServiceParameter paramAnnotation = (BrilabexServiceParameter)annotation;
									// Parameter names, descriptions, types and aspects come from
									// the annotation, not from the Java parameter itself.
									FieldDefinition f = new FieldDefinition(paramAnnotation.name(), paramAnnotation.description(), BaseTypes.valueOf(paramAnnotation.baseType()));
									f.setAspects(AspectCollection.fromArray(paramAnnotation.aspects(), f.getBaseType()));
									f.setOrdinal(ordinal);
									serviceDefinition.getParameters().addFieldDefinition(f);
									ordinal++;
								}
							}
						}
						
						
						// Result
						BrilabexServiceResult internalResultDefinition = m.getAnnotation(BrilabexServiceResult.class);
						// Without BrilabexServiceResult no result type is set on the definition.
						if(internalResultDefinition != null)
						{
							// We have a service result
							FieldDefinition result = new FieldDefinition(internalResultDefinition.name(), internalResultDefinition.description(), BaseTypes.valueOf(internalResultDefinition.baseType()));
							result.setAspects(AspectCollection.fromArray(internalResultDefinition.aspects(), result.getBaseType()));
							serviceDefinition.setResultType(result);
						}
						
						// Services are keyed by the name in the annotation, not by the Java method
						// name.
						thingShape.getServiceDefinitions().put(serviceDefinition.getName(), serviceDefinition);
						
						// Annotated services are reflection based and cannot be overridden; the service implementation
						// uses the "Reflection" handler and is named after the service definition.
						ServiceImplementation serviceImplementation = new ServiceImplementation(serviceDefinition.getName(), serviceDefinition.getDescription());
						serviceImplementation.setAllowOverride(false);
						serviceImplementation.setHandlerName("Reflection");
						// The implementation is stored under the same key as its definition, which
						// pairs the two entries by service name.
						thingShape.getServiceImplementations().put(serviceImplementation.getName(), serviceImplementation);
					}
				}
			}
			
			// Service Mappings
			BrilabexServiceMappings serviceMappings = (BrilabexServiceMappings)c.getAnnotation(BrilabexServiceMappings.class);
			// Mappings only record the names of the list, query and delete services; nothing here
			// checks that those services exist.
			if (serviceMappings != null)
			{
				for (BrilabexServiceMapping internalServiceMapping : serviceMappings.mappings())
				{
					ServiceMapping serviceMapping = new ServiceMapping();
					serviceMapping.setName(internalServiceMapping.name());
					serviceMapping.setDescription(internalServiceMapping.description());
					serviceMapping.setListService(internalServiceMapping.listService());
					serviceMapping.setQueryService(internalServiceMapping.queryService());
					serviceMapping.setDeleteService(internalServiceMapping.deleteService());
					
					thingShape.getServiceMappings().put(serviceMapping.getName(), serviceMapping);
				}
			}
			
			// Get the super class if we are to include them
			if (includeSuperClasses)
				c = c.getSuperclass();
			else
				c = null;
		}
			
		// Returned with every group filled from each class that was visited.
		return thingShape;
	}
	
	/**
	 * Checks only the interfaces c names directly, not those of its superclasses or interfaces
	 * that those interfaces extend. Matching is by fully qualified name, so two distinct Class
	 * objects with the same name, such as ones loaded by different class loaders, still count as a
	 * match.
	 */
	public static boolean implementsInterface(Class c, Class interfaceClass)
	{
		for(Class iClass : c.getInterfaces())
			if(iClass.getName().equals(interfaceClass.getName()))
				return true;
		
		return false;
	}
	
	
	/**
	 * Collects one ThingShape reference per declared shape across the whole chain, subclass first.
	 * The same name declared at two levels is added twice unless addMember itself merges it.
	 */
	public static EntityReferenceCollection getImplementedShapes(Class entityClass) throws Exception
	{
		EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
		
		// Build up the entity refs of the implemented shapes declared on the class and its super classes
		Class c = entityClass;
		while (c != null)
		{
			BrilabexImplementedShapeDefinitions shapeDefinitions = (BrilabexImplementedShapeDefinitions)c.getAnnotation(BrilabexImplementedShapeDefinitions.class);
			if (shapeDefinitions != null)
			{
				for (BrilabexImplementedShapeDefinition shapeDefinition : shapeDefinitions.shapes())
				{
					// Only the name is taken from the annotation; the reference type is always
					// ThingShape.
					EntityReference implementedShape = new EntityReference(shapeDefinition.name(), RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
					implementedShapes.addMember(implementedShape);
				}
			}
			c = c.getSuperclass();
		}
		
		return implementedShapes;
	}
	
	/**
	 * Handler definitions from the whole chain are keyed by name; the class name is stored as text
	 * and is not loaded or checked here.
	 */
	public static HandlerDefinitionCollection getHandlerDefinitions(Class entityClass) throws Exception
	{
		HandlerDefinitionCollection handlers = new HandlerDefinitionCollection();
		
		// Loop through all to make sure we have them
		Class c = entityClass;
		while (c != null)
		{
			BrilabexHandlerDefinitions handlerDefinitions = (BrilabexHandlerDefinitions)c.getAnnotation(BrilabexHandlerDefinitions.class);
			if (handlerDefinitions != null)
			{
				for (BrilabexHandlerDefinition handlerDefinition : handlerDefinitions.handlers())
				{
					HandlerDefinition handler = new HandlerDefinition();
					handler.setName(handlerDefinition.name());
					handler.setDescription(handlerDefinition.description());
					handler.setUserDefinable(handlerDefinition.isUserDefinable());
					handler.setClassName(handlerDefinition.className());
					
					handlers.put(handler.getName(), handler);
				}
			}
			// Moves one level up; the walk ends after Object, whose superclass is null.
			c = c.getSuperclass();

		}
		
		return handlers;
	}
	
	/**
	 * Looks only at the class passed in, with no walk up the chain, and returns null when the
	 * annotation is absent.
	 */
	public static String getBaseThingTemplate(Class entityClass)
	{
		BrilabexBaseTemplateDefinition baseTemplateDefinition = (BrilabexBaseTemplateDefinition)entityClass.getAnnotation(BrilabexBaseTemplateDefinition.class);
		
		if (baseTemplateDefinition != null)
		{
			return baseTemplateDefinition.name();
		}
		
		return null;
	}
}
