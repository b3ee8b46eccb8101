/*
 * Builds a package, shape, template and thing in memory under a superuser context, then activates
 * the thing. Each entity is put into its manager's collection before it is initialized, so later
 * steps can find it there by name. The tests share the one static thing. They check that the thing
 * carries both the template's and the shape's members, count how often each shape subscription's
 * script runs for each data change type, and call a script service that reads one of those
 * properties. Each test writes the property values it asserts on before reading them, so test
 * order does not matter.
 */
package com.brilabex.things;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.entities.EntityReference;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingPackageManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.eventprocessing.EventProcessingSubsystem;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A thing built in memory from a template that implements a shape: the shape declares three
 * NUMBER properties with the data change types VALUE (threshold 1), ALWAYS and NEVER, a
 * DataChange subscription on each that counts its calls, and a script service.
 */
class ThingModelTest {

	/**
	 * Built once in buildModel and shared by every test; tests change its property values, so none
	 * may rely on values left by another.
	 */
	static Thing _thing;

	/**
	 * The handler name and the configuration table are both "Script"; the table holds one row
	 * whose STRING field code carries the script body, e.g. "me.VALUECalls = me.VALUECalls + 1;".
	 */
	static ServiceImplementation script(String name, String code) throws Exception {
		ConfigurationTable table = new ConfigurationTable();
		table.setName("Script");
		DataShapeDefinition fields = new DataShapeDefinition();
		fields.getFields().addFieldDefinition(new FieldDefinition("code", BaseTypes.STRING));
		table.setDataShape(fields);
		ValueCollection row = new ValueCollection();
		row.put("code", new StringPrimitive(code));
		table.addRow(row);
		ConfigurationTableCollection tables = new ConfigurationTableCollection();
		tables.put("Script", table);
		ServiceImplementation implementation = new ServiceImplementation(name, "");
		implementation.setHandlerName("Script");
		implementation.setConfigurationData(tables);
		return implementation;
	}

	/**
	 * Every property added here gets the threshold 1.0, including the ALWAYS, NEVER and counter
	 * properties; putting a name that already exists replaces that definition.
	 */
	static void addNumber(ThingShape shape, String name, String dataChangeType) {
		PropertyDefinition property = new PropertyDefinition(name, "", BaseTypes.NUMBER);
		property.getAspects().setStringAspect("dataChangeType", dataChangeType);
		property.getAspects().setDoubleAspect("dataChangeThreshold", 1.0);
		shape.getInstanceShape().getPropertyDefinitions().put(name, property);
	}

	@BeforeAll
	static void buildModel() throws Exception {
		// The context is thread-local, so it covers the manager and initialize calls made on this
		// thread below.
		ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
		// the web app of an earlier test class runs its own; replacing it would stop its events
		if (EventProcessingSubsystem.getSubsystemInstance() == null)
			new EventProcessingSubsystem();

		// The class name Thing is what the template later names by package; the package is
		// registered before its two initialize calls.
		ThingPackage thingPackage = new ThingPackage();
		thingPackage.setName("ModelTestPackage");
		thingPackage.setClassName(Thing.class.getName());
		ThingPackageManager.getInstance().getEntityCollection().put(thingPackage.getName(), thingPackage);
		thingPackage.initializeEntity();
		thingPackage.initializeThingPackage();

		ThingShape shape = new ThingShape();
		shape.setName("ModelTestShape");
		// Each type gives a property of that data change type, a counter typeCalls of type NEVER,
		// and a DataChange subscription with an empty source name on the property whose script
		// adds 1 to the counter, keyed by its event descriptor.
		for (String type : new String[] { "VALUE", "ALWAYS", "NEVER" }) {
			addNumber(shape, type, type);
			addNumber(shape, type + "Calls", "NEVER");
			Subscription subscription = new Subscription();
			subscription.setSourceName("");
			subscription.setEventName("DataChange");
			subscription.setSourceProperty(type);
			subscription.setEnabled(true);
			subscription.setServiceImplementation(script(type, "me." + type + "Calls = me." + type + "Calls + 1;"));
			shape.getInstanceShape().getSubscriptions().put(subscription.getEventDescriptor(), subscription);
		}
		ServiceDefinition add = new ServiceDefinition("Add", "");
		add.getParameters().addFieldDefinition(new FieldDefinition("a", BaseTypes.NUMBER));
		add.getParameters().addFieldDefinition(new FieldDefinition("b", BaseTypes.NUMBER));
		add.setResultType(new FieldDefinition("result", BaseTypes.NUMBER));
		shape.getInstanceShape().getServiceDefinitions().put("Add", add);
		// The result adds me.VALUE, so it depends on the thing's current VALUE; with VALUE 2, a 3
		// and b 4 it is 9.
		shape.getInstanceShape().getServiceImplementations().put("Add", script("Add", "result = a + b + me.VALUE;"));
		ThingShapeManager.getInstance().getEntityCollection().put(shape.getName(), shape);
		shape.initializeEntity();
		shape.initializeThingShape();

		// The template takes the shape through an EntityReference of relationship type ThingShape
		// and adds its own STRING label, so the thing gets label from the template and VALUE from
		// the shape.
		ThingTemplate template = new ThingTemplate();
		template.setName("ModelTestTemplate");
		template.setThingPackageName(thingPackage.getName());
		template.getImplementedThingShapes().add(new EntityReference(shape.getName(), BrilabexRelationshipTypes.ThingShape));
		template.getInstanceShape().getPropertyDefinitions().put("label", new PropertyDefinition("label", "", BaseTypes.STRING));
		ThingTemplateManager.getInstance().getEntityCollection().put(template.getName(), template);
		template.initializeEntity();
		template.initializeThingTemplate();

		// Registered in ThingManager before initializeEntity and enabled before activate; the
		// first test checks isRunning on the result.
		_thing = new Thing();
		_thing.setName("ModelTestThing");
		_thing.setID("model-test");
		_thing.setThingTemplateName(template.getName());
		ThingManager.getInstance().getEntityCollection().put(_thing.getName(), _thing);
		_thing.initializeEntity();
		_thing.setEnabled(true);
		_thing.activate();
	}

	@Test
	void thingGetsTheTemplatesAndShapesPropertiesAndServices() {
		assertTrue(_thing.isRunning());
		assertTrue(_thing.hasProperty("label"));
		assertTrue(_thing.hasProperty("VALUE"));
		assertEquals(BaseTypes.NUMBER, _thing.getPropertyType("VALUE"));
		assertNotNull(_thing.getInstanceServiceDefinition("Add"));
	}

	@Test
	void writesRaiseDataChangeByTheDataChangeType() throws Exception {
		// The first write only sets the starting value, and the counter is zeroed after it, so
		// only the next four writes count; the counters are read straight after the writes with no
		// waiting.
		double[] writes = { 10.0, 10.5, 11.5, 13.0, 13.0 };
		for (String type : new String[] { "VALUE", "ALWAYS", "NEVER" }) {
			_thing.setPropertyValue(type, new NumberPrimitive(writes[0]));
			_thing.setPropertyValue(type + "Calls", new NumberPrimitive(0.0));
			for (int i = 1; i < writes.length; i++) {
				_thing.setPropertyValue(type, new NumberPrimitive(writes[i]));
			}
		}
		// VALUE: only 11.5 -> 13.0 moves by more than the threshold of 1
		assertEquals(1.0, _thing.getPropertyValue("VALUECalls").getValue());
		// ALWAYS counts all four later writes, including 13.0 written a second time with no
		// change.
		assertEquals(4.0, _thing.getPropertyValue("ALWAYSCalls").getValue());
		// NEVER raises no DataChange on any write, so its counter stays at the zero set above.
		assertEquals(0.0, _thing.getPropertyValue("NEVERCalls").getValue());
	}

	@Test
	void scriptServiceRunsWithMeAndItsParameters() throws Exception {
		// Sets the VALUE that the Add script adds: 3 + 4 + 2 gives 9.
		_thing.setPropertyValue("VALUE", new NumberPrimitive(2.0));
		ValueCollection params = new ValueCollection();
		params.put("a", new NumberPrimitive(3.0));
		params.put("b", new NumberPrimitive(4.0));
		assertEquals(9.0, _thing.processServiceRequest("Add", params).getReturnValue());
	}
}
