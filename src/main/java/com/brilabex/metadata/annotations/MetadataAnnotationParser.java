/*
 * Reads Brilabex annotations by reflection and turns them into the metadata types. Class-level
 * annotations supply events, properties and data shapes, while annotated public methods supply
 * services with their parameters and results. Methods are matched to the class that declares them
 * by comparing class names, so an inherited method is only seen when a walk reaches its own class.
 * The methods are static and keep no state, so they can be called in any order.
 */
package com.brilabex.metadata.annotations;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.AspectCollection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * 
 * Parses annotation information for code based services
 * 
 */

public class MetadataAnnotationParser {

	/**
	 * Get all service names in an internal class
	 * 
	 * @param c
	 *            The class to get service names from
	 * @return Service names in a class
	 */
	public static HashSet<String> getServiceNames(Class c) {
		// Collects the name() of every @BrilabexServiceDefinition method declared by c itself.
		// getMethods() returns only public methods, and duplicate names collapse into one entry.
		HashSet<String> services = new HashSet<String>();
		try {
			for (Method m : c.getMethods()) {
				if (m.getDeclaringClass().getName().equals(c.getName())) {
					BrilabexServiceDefinition internalServiceDefinition = m
							.getAnnotation(BrilabexServiceDefinition.class);
					if (internalServiceDefinition != null) {
						// A method whose annotation leaves name() at its default adds an empty
						// string to the set.
						services.add(internalServiceDefinition.name());
					}
				}
			}
		} catch (Exception eParse) {
		}
		return services;
	}

	/**
	 * Walks entityClass and then each superclass. Returns null if no class declares a data shape
	 * with this name. An exception while building the shape is rethrown to the caller.
	 */
	public static DataShapeDefinition getInternalDataShape(Class entityClass,
			String name) {
		DataShapeDefinition dataShape = null;
		try {
			Class c = entityClass;
			while (c != null) {
				BrilabexDataShapeDefinitions dataShapeDefinitions = (BrilabexDataShapeDefinitions) c
						.getAnnotation(BrilabexDataShapeDefinitions.class);
				if (dataShapeDefinitions != null) {
					for (BrilabexDataShapeDefinition dataShapeDefinition : dataShapeDefinitions
							.dataShapes()) {
						// Every class in the chain is checked even after a match. If a subclass
						// and a superclass both declare this name, the superclass's fields replace
						// the subclass's shape.
						if (dataShapeDefinition.name().equals(name)) {
							dataShape = new DataShapeDefinition();
							for (BrilabexFieldDefinition field : dataShapeDefinition
									.fields()) {
								// Field order comes from the annotation's ordinal(), not from
								// position in fields(). Aspects are parsed against the field's
								// base type, which is why the base type is resolved first.
								FieldDefinition f = new FieldDefinition(
										field.name(), field.description(),
										BaseTypes.valueOf(field.baseType()));
								f.setOrdinal(field.ordinal());
								f.setAspects(AspectCollection.fromArray(field
										.aspects(), f.getBaseType()));
								dataShape.addFieldDefinition(f);
							}
						}
					}
				}
				c = c.getSuperclass();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return dataShape;
	}
	
	/**
	 * Walks entityClass and, when includeSuperClasses is true, each superclass until getSuperclass
	 * returns null. With false the loop runs once, because c is set to null. Everything is put
	 * into the collections returned by the ThingShapeDefinition getters, keyed by name, with
	 * subclass entries added before superclass ones.
	 */
	public static ThingShapeDefinition createInternalShape(Class entityClass, boolean includeSuperClasses) throws Exception {
		ThingShapeDefinition thingShape = new ThingShapeDefinition();
		Class c = entityClass;
		while (c != null) {
			// Each BrilabexEventDefinition in the class-level container becomes an
			// EventDefinition. dataShape() is stored only as a name and is not resolved to a shape
			// here.
			BrilabexEventDefinitions eventDefinitions = (BrilabexEventDefinitions) c.getAnnotation(BrilabexEventDefinitions.class);
			if(eventDefinitions != null) {
				for(BrilabexEventDefinition internalEventDefinition : eventDefinitions.events()) {
					EventDefinition eventDefinition = new EventDefinition();
					
					eventDefinition.setName(internalEventDefinition.name());
					eventDefinition.setCategory(internalEventDefinition.category());
					eventDefinition.setDescription(internalEventDefinition.description());
					eventDefinition.setDataShapeName(internalEventDefinition.dataShape());
					eventDefinition.setInvocable(internalEventDefinition.isInvocable());
					eventDefinition.setPropertyEvent(internalEventDefinition.isPropertyEvent());
					eventDefinition.setLocalOnly(internalEventDefinition.isLocalOnly());

					thingShape.getEventDefinitions().put(eventDefinition.getName(), eventDefinition);
				}
			}
			
			BrilabexPropertyDefinitions propertyDefinitions = (BrilabexPropertyDefinitions) c.getAnnotation(BrilabexPropertyDefinitions.class);
			if (propertyDefinitions != null) {
				for(BrilabexPropertyDefinition internalPropertyDefinition : propertyDefinitions.properties()) {
					// The property's base type is resolved before its aspects, because
					// AspectCollection.fromArray is given that type.
					PropertyDefinition propertyDefinition = new PropertyDefinition(internalPropertyDefinition.name(), internalPropertyDefinition.description(), BaseTypes.valueOf(internalPropertyDefinition.baseType()));
					propertyDefinition.setAspects(AspectCollection.fromArray(internalPropertyDefinition.aspects(), propertyDefinition.getBaseType()));
					propertyDefinition.setCategory(internalPropertyDefinition.category());
					propertyDefinition.setLocalOnly(internalPropertyDefinition.isLocalOnly());
					
					thingShape.getPropertyDefinitions().put(propertyDefinition.getName(), propertyDefinition);
				}
			}
			// As in getServiceNames, only public methods declared by c itself are considered, so
			// during a superclass walk each method is handled once, at the class that declares it.
			for (Method m : c.getMethods()) {
				if (m.getDeclaringClass().getName().equals(c.getName())) {
					BrilabexServiceDefinition internalServiceDefinition = m.getAnnotation(BrilabexServiceDefinition.class);
					if(internalServiceDefinition != null) {
						ServiceDefinition serviceDefinition = new ServiceDefinition(internalServiceDefinition.name(), internalServiceDefinition.description());
						
						serviceDefinition.setCategory(internalServiceDefinition.category());
						serviceDefinition.setOpen(internalServiceDefinition.isOpen());
						serviceDefinition.setPrivate(internalServiceDefinition.isPrivate());
						serviceDefinition.setLocalOnly(internalServiceDefinition.isLocalOnly());
						
						Annotation[][] parameterAnnotations = m.getParameterAnnotations();
						// Ordinals count only parameters carrying BrilabexServiceParameter,
						// starting at 0 for each method. For annotated a, unannotated b and
						// annotated c, the fields get ordinals 0 and 1, and b takes no slot.
						int ordinal = 0;
						for (Annotation[] annotations : parameterAnnotations) {
							for (Annotation annotation : annotations) {
								if(annotation instanceof BrilabexServiceParameter) {
									BrilabexServiceParameter paramAnnotation = (BrilabexServiceParameter)annotation;
									FieldDefinition f = new FieldDefinition(paramAnnotation.name(), paramAnnotation.description(), BaseTypes.valueOf(paramAnnotation.baseType()));
									f.setAspects(AspectCollection.fromArray(paramAnnotation.aspects(), f.getBaseType()));
									f.setOrdinal(ordinal);
									serviceDefinition.getParameters().addFieldDefinition(f);
									ordinal++;
								}
							}
						}
						
						// Without a BrilabexServiceResult annotation, the service's result type is
						// left as the ServiceDefinition constructor set it.
						BrilabexServiceResult internalResultDefinition = m.getAnnotation(BrilabexServiceResult.class);
						if(internalResultDefinition != null) {
							FieldDefinition result = new FieldDefinition(internalResultDefinition.name(), internalResultDefinition.description(), BaseTypes.valueOf(internalResultDefinition.baseType()));
							result.setAspects(AspectCollection.fromArray(internalResultDefinition.aspects(), result.getBaseType()));
							serviceDefinition.setResultType(result);
						}
						thingShape.getServiceDefinitions().put(serviceDefinition.getName(), serviceDefinition);
					}
				}
			}
			if(includeSuperClasses == true) {
				c = c.getSuperclass();
			}
			else {
				c = null;
			}
		}
		
		return thingShape;
	}
}
