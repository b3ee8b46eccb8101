/*
 * Bootstraps the Neo4j graph database at startup and upgrades it when its schema version changes.
 * checkSystemInitializationStatus opens one transaction. If the root node has no relationships, it
 * runs initializeSystemData, which stamps the root as the server node, imports system entities and
 * then grants default group permissions. Otherwise it installs a super-user security context and
 * re-runs the entity import only when the stored schemaVersion differs from 701.
 * importSystemEntities creates top-level collection nodes, pre-initializes loaded entities,
 * creates the SuperUser, Administrator and System accounts when absent, then imports default
 * entities from XML and default data from JSON, with the root node and thread-local flags as
 * shared state.
 */
package com.brilabex.system.initialization;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.ResourceLoader;
import com.brilabex.contentmanagement.Import;
import com.brilabex.contentmanagement.ImportProcessor;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.contentmanagement.JSONDataImportProcessor;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.neo4j.factories.entities.UserFactory;
import com.brilabex.persistence.neo4j.relationships.Neo4JRelationships;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.users.User;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.PasswordPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.slf4j.Logger;
import org.w3c.dom.Document;

public class GraphDatabaseInitializer {
	/**
	 * Shared by all instances; failures in the import and permission steps are written here rather
	 * than rethrown, so startup can continue after them.
	 */
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(GraphDatabaseInitializer.class);
	
	/**
	 * tx.success is reached only if every step in the try block completes; tx.finish always runs,
	 * and a transaction finished without success is rolled back under this Neo4j API, so a failed
	 * initialization leaves nothing half-written.
	 */
	public void checkSystemInitializationStatus() throws Exception {
		boolean		bIsInitialized	=	false;
		GraphDatabaseService	neoService	=	GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
		Transaction	tx				=	neoService.beginTx();
		try {
			// A root node with any relationship at all counts as initialized; only a root with
			// none triggers the full first-time setup.
			bIsInitialized	=	NodeUtilities.getRootNode().hasRelationship();
			
			if (!bIsInitialized) {
				initializeSystemData(neoService);
				_logger.info("Brilabex database initialization completed...");
			}
			else {
				// The fresh path sets its own super-user context inside initializeSystemData; this
				// branch needs one too so that a re-import triggered by checkSchemaVersion runs
				// with super-user rights.
				ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
				checkSchemaVersion(neoService);
			}
			// Runs on both branches after any stamping, so after a successful fresh setup or
			// re-import the logged schemaVersion reads 701.
			logVersionInformation(NodeUtilities.getRootNode());
			tx.success();
		}
		catch (Exception ex) {
			String	msg	=	"ERROR checking system initialization : " + ex.getMessage();
			// Only the original message is carried into the new exception; the finally block still
			// closes the transaction.
			throw new Exception(msg);
		}
		finally {
			tx.finish();
		}
	}
	
	public void checkSchemaVersion(GraphDatabaseService neoService) throws Exception {
		// The default 0 makes a root without the property read as 0, which differs from 701 and so
		// forces a re-import; the cast works because setVersionInformation stores an int, boxed as
		// Integer.
		int schemaVersion		=	(Integer)NodeUtilities.getRootNode().getProperty("schemaVersion",0);
		// Example: a stored 700 triggers importSystemEntities, which on success writes 701, so the
		// next startup skips the import.
		if (schemaVersion != 701) {
			importSystemEntities(neoService);
		}
	}
	
	/**
	 * The 701 written here is the value checkSchemaVersion compares against; the two must change
	 * together or every startup re-imports.
	 */
	public void setVersionInformation(Node node) throws Exception {
		node.setProperty("schemaVersion", 701);
		node.setProperty("majorVersion", 5);
		node.setProperty("minorVersion", 0);
	} 

	/**
	 * Only schemaVersion is read from the node; the major, minor, revision and build values are
	 * logged as fixed literals.
	 */
	public void logVersionInformation(Node node) throws Exception {
		_logger.info("majorVersion = " + 5);
		_logger.info("minorVersion = " + 0);
		_logger.info("revision = " + 0);
		_logger.info("build = " + 396);
		_logger.info("schemaVersion = " + node.getProperty("schemaVersion",0));
	}
	
	
	/**
	 * Runs only on first-time setup and depends on importSystemEntities having run first. It looks
	 * up the Administrator user and four groups by name. Any exception is caught and logged, so
	 * grants made before the failure stay and later ones are skipped.
	 */
	protected void assignDefaultPermissions(GraphDatabaseService neoService) throws Exception {
		try {
			User 	administrator   =   	UserUtilities.findUserDirect("Administrator");
			Group administratorsGroup = GroupManager.getInstance().getEntityDirect("Administrators");
			Group securityAdministratorsGroup = GroupManager.getInstance().getEntityDirect("SecurityAdministrators");
			Group developersGroup = GroupManager.getInstance().getEntityDirect("Developers");
			Group usersGroup = GroupManager.getInstance().getEntityDirect("Users");
			
			// The Administrator joins Administrators, SecurityAdministrators and Developers but is
			// not added to Users here.
			administrator.addGroup(administratorsGroup);
			administrator.addGroup(securityAdministratorsGroup);
			administrator.addGroup(developersGroup);

			
			// Each registered manager's entity collection is used both as a design-time securable
			// and as a visibility securable.
			HashMap<String, BaseManager> entityManagers = BrilaBexEntityManager.getInstance().getEntityManagers();
			for(BaseManager manager : entityManagers.values()) {			// Grant design time permissions on all entity collections (top level lists)
			
				// Assign design time create/read/update/delete permissions on every top level collection
				IDesignTimeSecurable collectionDesignTimePermissions = manager.getEntityCollection();

				
				// Per collection, Administrators and Developers get Create, Read and Update, while
				// Delete goes to Administrators alone.
				collectionDesignTimePermissions.addDesignTimePermission(PermissionTypes.Create,  new Permission(new EntityReference(administratorsGroup),true));
				collectionDesignTimePermissions.addDesignTimePermission(PermissionTypes.Create,  new Permission(new EntityReference(developersGroup),true));
				collectionDesignTimePermissions.addDesignTimePermission(PermissionTypes.Read,  new Permission(new EntityReference(administratorsGroup),true));
				collectionDesignTimePermissions.addDesignTimePermission(PermissionTypes.Read,  new Permission(new EntityReference(developersGroup),true));
				
				//Special case: allow users to read Mashups, StateDefinitions, StyleDefinitions
				if(manager.getCollectionType()==BrilabexRelationshipTypes.StyleDefinitions 
						|| manager.getCollectionType()==BrilabexRelationshipTypes.StateDefinitions
						|| manager.getCollectionType()==BrilabexRelationshipTypes.Mashups){
					// Users receive Read only on the StyleDefinitions, StateDefinitions and
					// Mashups collections, not on any other collection.
					collectionDesignTimePermissions.addDesignTimePermission(PermissionTypes.Read,  new Permission(new EntityReference(usersGroup),true));
				}
				
				collectionDesignTimePermissions.addDesignTimePermission(PermissionTypes.Update,  new Permission(new EntityReference(administratorsGroup),true));
				collectionDesignTimePermissions.addDesignTimePermission(PermissionTypes.Update,  new Permission(new EntityReference(developersGroup),true));
				collectionDesignTimePermissions.addDesignTimePermission(PermissionTypes.Delete,  new Permission(new EntityReference(administratorsGroup),true));

				
				
				// Now give all top level collections visibility permissions visible on Development and Everyone organizations
				IVisibilitySecurable collectionVisibilityPermissions = manager.getEntityCollection();
				// Organizations are referenced by name and type rather than by loaded entities, so
				// every collection is granted visibility to Development and Everyone.
				collectionVisibilityPermissions.addVisibilityPermission(PermissionTypes.Visibility,  new Permission(new EntityReference("Development", BrilabexRelationshipTypes.Organization),true));
				collectionVisibilityPermissions.addVisibilityPermission(PermissionTypes.Visibility,  new Permission(new EntityReference("Everyone", BrilabexRelationshipTypes.Organization),true));
				//Special case: make Mashups, StateDefinitions, StyleDefinitions visible to the Everyone organization
				if(manager.getCollectionType()==BrilabexRelationshipTypes.StyleDefinitions 
						|| manager.getCollectionType()==BrilabexRelationshipTypes.StateDefinitions
						|| manager.getCollectionType()==BrilabexRelationshipTypes.Mashups){
					collectionVisibilityPermissions.addVisibilityPermission(PermissionTypes.Visibility,  new Permission(new EntityReference("Everyone", BrilabexRelationshipTypes.Organization),true));
				}
			}
		}
		catch (Exception ePermissions) {
			// Only the message is logged and nothing is rethrown, so initializeSystemData goes on
			// to log that permissions were assigned.
			_logger.error("Unable to assign default permissions: " + ePermissions.getMessage());
		}
		
	}

	/**
	 * Two separate try blocks: a failure while importing entities is logged and the default data
	 * import below still runs.
	 */
	protected void importSystemEntities(GraphDatabaseService neoService) throws Exception {
		try {
			// Serialized to JSON as the owner of each top-level collection node created below.
			SecurityContext superUserContext = SecurityContext.createSuperUserContext();
			
			/*
			 * Create the top level relationship types under the root node 
			 */
			for(BrilabexRelationshipTypes relType : BrilabexRelationshipTypes.values()) {
				// Only relationship types flagged as top-level collections get a node hanging off
				// the root.
				if(relType.isTopLevelEntityCollection()) {
					RelationshipType dataRelationshipType		=	Neo4JRelationships.getEntityRelationshipType(relType);
	
					// Checking each type on its own lets a re-import keep existing collection
					// nodes and add nodes only for types that have none yet.
					if (!NodeUtilities.getRootNode().hasRelationship(dataRelationshipType)) {	
	
						//If no relationships already exist, then add one for each top level collection type
						Node	nTopLevelNode	=	neoService.createNode();
						nTopLevelNode.setProperty("name", relType.name());
						nTopLevelNode.setProperty("description", relType.name());
						// The stored type is the relationship type's code, while name and
						// description both hold its enum name.
						nTopLevelNode.setProperty("type", relType.code());
						nTopLevelNode.setProperty("isTopLevelCollection", Boolean.TRUE);
						NodeUtilities.getRootNode().createRelationshipTo(nTopLevelNode, dataRelationshipType);		
						nTopLevelNode.setProperty("owner", JSONUtilities.writeJSON(superUserContext.toJSON()));
					}
				}
			}
			
			
			
			//Initialize Entity Managers
			BrilaBexEntityManager.getInstance().initializeCollections();

			//Pre-initialize all top level collection entities
			for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()){
				// Pre-initialization follows getOrderedManagers after initializeCollections has
				// loaded every collection, so each entity is pre-initialized with its collections
				// already loaded.
				RootEntityCollection entityCollection = manager.getEntityCollection();
				for (Object entity: entityCollection.values()) {
					((RootEntity)entity).preInitializeEntity();
				}
				
			}
			
			
			/*
			 * Create the required user accounts
			 */
			
			//Create the SuperUser account
			if (UserUtilities.findUserDirect("SuperUser") == null) {
				// Each of the three accounts is built only when a direct lookup finds none, so a
				// re-import never replaces an existing account or its password.
				User systemAccount	=	new User();
				
				//set the name and description
				systemAccount.setName("SuperUser");
				systemAccount.setDescription("SuperUser");
				
				//enable the user 
				systemAccount.setEnabled(true);
				
				//Build and populate the default user configuration data table
				ConfigurationTable	configData	=	new ConfigurationTable();
				configData.setName("Settings");
				configData.addField(new FieldDefinition("password", BaseTypes.PASSWORD));
				configData.addField(new FieldDefinition("language", BaseTypes.STRING));
				systemAccount.getConfigurationData().put("Settings", configData);
				
				ValueCollection	values	=	new ValueCollection();
				// Every field in the new table is first seeded with an empty string. Password and
				// language are then overwritten, giving one row of password "" and language "en".
				for (FieldDefinition field : configData.getDataShape().getFields().values()) {
					values.put(field.getName(),new StringPrimitive(""));
				}
				values.put("password",new PasswordPrimitive(""));
				values.put("language",new StringPrimitive("en"));
				configData.addRow(values);
				
				//add the System Object aspect
				systemAccount.getAspects().put("isSystemObject", new BooleanPrimitive(true));
				
				//set the owner
				systemAccount.setOwner(new EntityReference("SuperUser",BrilabexRelationshipTypes.User));
				
				//save to the database
				UserFactory factory = new UserFactory();
				// Persisted through UserFactory, then put into the UserManager's collection keyed
				// by the account name.
				factory.toStorage(systemAccount);
				
				//Then register the SuperUser account with the UserManager
				UserManager.getInstance().getEntityCollection().put(systemAccount.getName(),systemAccount);
			}
			
			// Create the Administrator account
			if (UserUtilities.findUserDirect("Administrator") == null) {
				User administratorAccount = new User();
				
				//set the name and description
				administratorAccount.setName("Administrator");
				administratorAccount.setDescription("Administrator");
				
				//enable the user 
				administratorAccount.setEnabled(true);
				
				//Build and populate the default user configuration data table
				ConfigurationTable	configData	=	new ConfigurationTable();
				configData.setName("Settings");
				configData.addField(new FieldDefinition("password", BaseTypes.PASSWORD));
				configData.addField(new FieldDefinition("language", BaseTypes.STRING));
				administratorAccount.getConfigurationData().put("Settings", configData);
				
				ValueCollection	values	=	new ValueCollection();
				for (FieldDefinition field : configData.getDataShape().getFields().values()) {
					values.put(field.getName(),new StringPrimitive(""));
				}
				// The Administrator is the only account whose password is taken from
				// PlatformSettings.
				values.put("password",new PasswordPrimitive(PlatformSettings.getInstance().getAdministratorPassword()));
				values.put("language",new StringPrimitive("en"));
				configData.addRow(values);
				
				//add the Editable System Object aspect
				administratorAccount.getAspects().put("isEditableSystemObject", new BooleanPrimitive(true));
				
				//set the owner
				administratorAccount.setOwner(new EntityReference("SuperUser",BrilabexRelationshipTypes.User));
				
				//save to the database
				UserFactory factory = new UserFactory();
				factory.toStorage(administratorAccount);
				
				//Then register the Administrator account with the UserManager
				UserManager.getInstance().getEntityCollection().put(administratorAccount.getName(),administratorAccount);
			}

			
			//Create the System account
			if (UserUtilities.findUserDirect("System") == null) {
				// Built like SuperUser: empty password, language "en", isSystemObject and owned by
				// SuperUser.
				User systemAccount	=	new User();
				
				//set the name and description
				systemAccount.setName("System");
				systemAccount.setDescription("System");
				
				//enable the user 
				systemAccount.setEnabled(true);
				
				//Build and populate the default user configuration data table
				ConfigurationTable	configData	=	new ConfigurationTable();
				configData.setName("Settings");
				configData.addField(new FieldDefinition("password", BaseTypes.PASSWORD));
				configData.addField(new FieldDefinition("language", BaseTypes.STRING));
				systemAccount.getConfigurationData().put("Settings", configData);
				
				ValueCollection	values	=	new ValueCollection();
				for (FieldDefinition field : configData.getDataShape().getFields().values()) {
					values.put(field.getName(),new StringPrimitive(""));
				}
				values.put("password",new PasswordPrimitive(""));
				values.put("language",new StringPrimitive("en"));
				configData.addRow(values);
				
				//add the System Object aspect
				systemAccount.getAspects().put("isSystemObject", new BooleanPrimitive(true));
				
				//set the owner
				systemAccount.setOwner(new EntityReference("SuperUser",BrilabexRelationshipTypes.User));
				
				//save to the database
				UserFactory factory = new UserFactory();
				factory.toStorage(systemAccount);
				
				//Then register the System account with the UserManager
				UserManager.getInstance().getEntityCollection().put(systemAccount.getName(),systemAccount);
			}
			
			// import default BrilaBex configuration entities
			Document				docDefaults	=	ResourceLoader.loadResourceAsXML(this,"/com/brilabex/system/initialization/resources/DefaultEntities.xml");
			// The thread-local import flag is raised before the XML is parsed and processed, and
			// cleared right after processing.
			ThreadLocalContext.setImportActive(true);
			ImportedEntityCollection	importedEntityCollections = Import.parseImportDocument(docDefaults);
			new ImportProcessor().processImport(importedEntityCollections, false, true,null);
			ThreadLocalContext.setImportActive(false);

			//stamp the server with the current server version and structure information
			setVersionInformation(NodeUtilities.getRootNode());

			
		} catch(Exception eImport) {
			_logger.error("Unable to import default entities: " + eImport.getMessage());
			
		}

		
		//import the default data
		try {
			// Default data is imported from JSON separately, so it is attempted even when the
			// entity import above failed.
			BufferedReader	docReader	= new BufferedReader(new InputStreamReader(ResourceLoader.loadResourceAsStream(this,"/com/brilabex/system/initialization/resources/DefaultData.json")));
			new JSONDataImportProcessor().processDataImport(docReader);
			docReader.close();
		}

		catch(Exception eImport){
			_logger.error("Unable to import default data: " + eImport.getMessage());
		}

		
	}

	
	/**
	 * The steps run in a fixed order: stamp the root, set a super-user context, import entities,
	 * then assign permissions. Permissions come last because they look up users and groups by
	 * name.
	 */
	protected void initializeSystemData(GraphDatabaseService neoService) throws Exception {
		_logger.info("Creating initial Brilabex database structure...");
		
		// Marks the root as the server node using the Server type's enum name and code.
		NodeUtilities.getRootNode().setProperty("name",BrilabexRelationshipTypes.Server.name());
		NodeUtilities.getRootNode().setProperty("type",BrilabexRelationshipTypes.Server.code());
		// The version is stamped up front here, and importSystemEntities stamps it again when its
		// entity import succeeds.
		setVersionInformation(NodeUtilities.getRootNode());
		
		_logger.info("Initial Brilabex database created...");

		//establish a security context for the super user
		ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
		
		// The accounts themselves are created later, inside importSystemEntities.
		_logger.info("System user account created...");


		importSystemEntities(neoService);
		_logger.info("Default Brilabex entities created...");
		
		// Must follow importSystemEntities, since it looks up the Administrator account by name.
		assignDefaultPermissions(neoService);
		_logger.info("Default permissions assigned...");
	}

}
