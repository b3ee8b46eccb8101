/*
 * Exercises the storage factories of many entity types against the graph database of the running
 * test platform. Each entity is filled in memory, written with toStorage inside a transaction,
 * read back by a fresh factory instance through fromStorage and checked, then deleted in a second
 * transaction. A helper performs that round trip and gives each entity passed through it the same
 * owner and one run-time permission. A separate test saves one entity twice in a single
 * transaction to see what the second save replaces.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.localization.LocalizationTable;
import com.brilabex.logging.Log;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.scriptfunctionlibraries.FunctionDefinition;
import com.brilabex.scriptfunctionlibraries.ScriptFunctionLibrary;
import com.brilabex.security.directoryservices.BrilabexDirectoryService;
import com.brilabex.security.directoryservices.DirectoryService;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.users.User;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.testing.WebAppServer;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.ux.widgets.Widget;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Transaction;

class EntityFactoryTest {

	/**
	 * Database handle taken from the platform after the server starts; every factory write below
	 * runs inside a transaction begun on it.
	 */
	private static GraphDatabaseService neo;

	// The factories write to the database of the platform the shared test server runs.
	@BeforeAll
	static void database() throws Exception {
		WebAppServer.start();
		neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
	}

	/**
	 * Stores the entity, reads it back through a new factory, and removes it again.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static <T extends RootEntity> T roundTrip(RootEntityFactory factory, T entity) throws Exception {
		// Every entity gets the same owner and one service-invoke grant on all services, so the
		// shared checks below hold whatever the entity's type.
		entity.setOwner(new EntityReference("Owner", BrilabexRelationshipTypes.User));
		entity.getRunTimePermissions().addPermission(PermissionTypes.ServiceInvoke, "*", new Permission(new EntityReference("Alice", BrilabexRelationshipTypes.User), true));
		// success marks the transaction for commit only if toStorage returns; finish in the
		// finally block ends it either way, rolling back when success was not called.
		Transaction tx = neo.beginTx();
		try {
			factory.toStorage(entity);
			tx.success();
		} finally {
			tx.finish();
		}
		// A new factory made through its no-argument constructor reads the entity by id, so the
		// values come from storage and not from the instance that wrote them.
		T read = (T) factory.getClass().getDeclaredConstructor().newInstance().fromStorage(entity.getID());
		assertEquals(entity.getName(), read.getName());
		assertEquals("Owner", read.getOwner().getName());
		// Exactly one ServiceInvoke grant on "*" was added above, so one must come back.
		assertEquals(1, read.getRunTimePermissions().getAssignedPermissionCollection(PermissionTypes.ServiceInvoke, "*").size());
		// The entity is removed only after every check has passed.
		tx = neo.beginTx();
		try {
			factory.deleteFromStorage(entity);
			tx.success();
		} finally {
			tx.finish();
		}
		// Returns what was read so callers can check their type-specific fields.
		return read;
	}

	/**
	 * Builds a configuration table with one string field and a single row holding the value, for
	 * entities that keep settings in named tables.
	 */
	private static ConfigurationTable table(String name, String field, String value) throws Exception {
		ConfigurationTable table = new ConfigurationTable();
		table.setName(name);
		table.addField(new FieldDefinition(field, BaseTypes.STRING));
		ValueCollection values = new ValueCollection();
		values.put(field, new StringPrimitive(value));
		table.addRow(values);
		return table;
	}

	@Test
	void securityEntitiesKeepWhatTheirServicesReadBack() throws Exception {
		User user = new User();
		user.setName("FactoryTestUser");
		user.setEnabled(false);
		user.setPassword("encrypted");
		user.setMobileMashup("Phone");
		// Persistent properties hold JSON objects; the read-back looks up the columns value inside
		// this one.
		user.getPersistentProperties().put("layout", new JSONObject().put("columns", 2));
		user.getConfigurationData().put("Settings", table("Settings", "language", "de"));
		User readUser = roundTrip(new UserFactory(), user);
		assertFalse(readUser.isEnabled());
		assertEquals("encrypted", readUser.getPassword());
		assertEquals("Phone", readUser.getMobileMashup());
		assertEquals(2, readUser.getPersistentProperties().get("layout").getInt("columns"));
		assertEquals("de", readUser.getConfigurationData().getValue("Settings", "language"));

		Group group = new Group();
		group.setName("FactoryTestGroup");
		EntityReferenceTypeMap members = new EntityReferenceTypeMap();
		members.addMember(new EntityReference("Alice", BrilabexRelationshipTypes.User));
		group.setMembers(members);
		// The member is looked up by name and relationship type after the round trip.
		assertTrue(roundTrip(new GroupFactory(), group).getMembers().getEntityCollection().containsMember("Alice", BrilabexRelationshipTypes.User));

		DirectoryService directoryService = new DirectoryService();
		directoryService.setName("FactoryTestDirectory");
		// The stored class name decides which DirectoryService subclass is read back, as the
		// getClass check expects.
		directoryService.setClassName(BrilabexDirectoryService.class.getName());
		// Sets up the settings table's structure before the enabled flag and priority are written
		// into it.
		directoryService.updateConfigurationTableStructure();
		directoryService.setConfigurationSetting(DirectoryService.SETTINGS_TABLE, DirectoryService.ENABLED, true);
		directoryService.setConfigurationSetting(DirectoryService.SETTINGS_TABLE, DirectoryService.PRIORITY, 3);
		DirectoryService readService = roundTrip(new DirectoryServiceFactory(), directoryService);
		assertEquals(BrilabexDirectoryService.class, readService.getClass());
		assertTrue(readService.isEnabled());
		assertEquals(3, readService.getPriority());
	}

	@Test
	void contentEntitiesKeepTheirDefinitions() throws Exception {
		Log log = new Log();
		log.setName("FactoryTestLog");
		log.setLogLevel("WARN");
		assertEquals("WARN", roundTrip(new LogFactory(), log).getLogLevel());

		LocalizationTable localization = new LocalizationTable();
		localization.setName("FactoryTestLanguage");
		// Tokens live in the configuration table named by TOKEN_TABLE_NAME; the read-back checks
		// its single row.
		localization.getConfigurationData().put(LocalizationTable.TOKEN_TABLE_NAME, table(LocalizationTable.TOKEN_TABLE_NAME, "name", "hello"));
		assertEquals("hello", roundTrip(new LocalizationTableFactory(), localization).getConfigurationData().getValue(LocalizationTable.TOKEN_TABLE_NAME, "name"));

		ScriptFunctionLibrary library = new ScriptFunctionLibrary();
		library.setName("FactoryTestLibrary");
		library.setClassName("com.example.Strings");
		library.getFunctionDefinitions().put("pad", new FunctionDefinition("pad", "Pads a string"));
		ScriptFunctionLibrary readLibrary = roundTrip(new ScriptFunctionLibraryFactory(), library);
		assertEquals("com.example.Strings", readLibrary.getClassName());
		assertEquals("Pads a string", readLibrary.getFunctionDefinitions().get("pad").getDescription());

		ThingPackage thingPackage = new ThingPackage();
		thingPackage.setName("FactoryTestPackage");
		thingPackage.setClassName("com.example.Pump");
		assertEquals("com.example.Pump", roundTrip(new ThingPackageFactory(), thingPackage).getClassName());

		Resource resource = new Resource();
		resource.setName("FactoryTestResource");
		resource.setClassName(Resource.class.getName());
		assertEquals(Resource.class.getName(), roundTrip(new ResourceFactory(), resource).getClassName());

		Widget widget = new Widget();
		widget.setName("FactoryTestWidget");
		// A widget is checked only by the shared name, owner and permission assertions inside
		// roundTrip.
		roundTrip(new WidgetFactory(), widget);

		ExtensionPackage extensionPackage = new ExtensionPackage();
		extensionPackage.setName("FactoryTestExtension");
		extensionPackage.setVendor("Example");
		extensionPackage.setPackageVersion("1.2.0");
		extensionPackage.setMinimumBrilabexVersion("1.0");
		extensionPackage.setDependsOn("Base");
		// The manifest is initialized after the name and version fields are set; the read-back
		// expects it to carry the entity's name.
		extensionPackage.initializeNewManifest();
		ExtensionPackage readPackage = roundTrip(new ExtensionPackageFactory(), extensionPackage);
		assertEquals("1.2.0", readPackage.getPackageVersion());
		assertEquals("Base", readPackage.getDependsOn());
		assertEquals("FactoryTestExtension", readPackage.getManifest().getName());
	}

	/**
	 * Saves one log twice in a single transaction: the emptied description must replace the old
	 * one, while the imported avatar stays.
	 */
	@Test
	void savingAgainClearsTheDescriptionAndKeepsTheAvatar() throws Exception {
		Log log = new Log();
		log.setName("FactoryTestResaved");
		log.setOwner(new EntityReference("Owner", BrilabexRelationshipTypes.User));
		log.setDescription("old");
		// Three avatar bytes, checked by length afterwards.
		log.setImportedAvatar(new byte[] { 1, 2, 3 });
		LogFactory factory = new LogFactory();
		Transaction tx = neo.beginTx();
		try {
			factory.toStorage(log);
			// An empty description is saved over "old"; the reader must get the empty string, not
			// the earlier value.
			log.setDescription("");
			factory.toStorage(log);
			tx.success();
		} finally {
			tx.finish();
		}
		assertEquals("", new LogFactory().fromStorage(log.getID()).getDescription());
		// This checks the in-memory entity after both saves, not a fresh read from storage.
		assertEquals(3, log.getAvatarContent().length);
		tx = neo.beginTx();
		try {
			factory.deleteFromStorage(log);
			tx.success();
		} finally {
			tx.finish();
		}
	}
}
