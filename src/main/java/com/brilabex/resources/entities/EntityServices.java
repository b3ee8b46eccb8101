package com.brilabex.resources.entities;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.contentmanagement.ImportProcessor;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.localization.LocalizationTable;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.networks.Network;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.encryption.SecureData;
import com.brilabex.security.groups.Group;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.organizations.OrganizationalUnit;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.users.User;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DataTagManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.LocalizationTableManager;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.system.managers.NetworkManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.vocabularies.DataTagVocabulary;
import com.brilabex.vocabularies.ModelTagVocabulary;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Service resource that creates, clones, edits, deletes, reads and lists model entities. Every
 * create, clone and shape change builds the entity locally and hands it to ImportProcessor, so all
 * of them pass through the same import path.
 */
public class EntityServices extends Resource
{
    /**
     * Shared application logger. In this class it is used only for the partial group-membership
     * warning.
     */
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EntityServices.class);


    /**
     * Delete Application Key
     * @param name Application Key Name
     */
    @BrilabexServiceDefinition(name="DeleteApplicationKey",description="Delete an application key",category="ApplicationKeys")
    public void DeleteApplicationKey(@BrilabexServiceParameter(name="name",description="ApplicationKey name",baseType="APPLICATIONKEYNAME") String name)
            throws Exception
    {

        // Check for existing AK
        ApplicationKey pk = ApplicationKeyManager.getInstance().getEntity(name);
        // A missing key becomes a not-found request error before deleteEntity is called.
        if (pk == null)
        {
            throw new InvalidRequestException("ApplicationKey ["+name+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Delete
        ApplicationKeyManager.getInstance().deleteEntity(name, "Deleting ApplicationKey Programatically", true);
    }


    /**
     * Create Application Key
     * @param name Name of ApplicationKey
     * @param description Description
     * @param user Associated user
     * @param whitelist IP white list
     */
    @BrilabexServiceDefinition(name="CreateApplicationKey",description="Create a new application key",category="ApplicationKeys")
    public void CreateApplicationKey(@BrilabexServiceParameter(name="name",description="Application key name",baseType="STRING") String name,
                                 @BrilabexServiceParameter(name="description",description="Application key description",baseType="STRING") String description,
                                 @BrilabexServiceParameter(name="user",description="Associated user name",baseType="USERNAME") String user,
                                 @BrilabexServiceParameter(name="whitelist",description="IP whitelist",baseType="STRING") String whitelist
                                )
            throws Exception
    {
        // Check for existing AK
        ApplicationKey pk = ApplicationKeyManager.getInstance().getEntity(name);
        // A duplicate name is rejected before validateEntityName, so the lookup runs on the raw
        // name.
        if (pk != null)
        {
            throw new InvalidRequestException("ApplicationKey ["+name+"] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        ThingUtilities.validateEntityName(name);

        ApplicationKey akNew = new ApplicationKey();
        // Set name
        akNew.setName(name);
        // Set description
        if (description == null)
            description = "";
        akNew.setDescription(description);

        // The user name and whitelist are stored as passed, without checks in this method.
        akNew.setUserNameReference(user);
        akNew.setIPWhitelist(whitelist);

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        // One empty collection is registered for every manager, in getOrderedManagers order. Only
        // the one for this entity's type is filled below. All creates, clones and shape edits in
        // this class build the same full set before calling processImport.
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.ApplicationKeys);
        // The entity is keyed by its own name. The import sees exactly one entity, in the
        // ApplicationKeys collection.
        col.put(akNew.getName(), akNew);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        // No manager call creates the key before this point. Every check above throws before
        // processImport, so a rejected request creates nothing.
        imp.processImport(collections,  true, false, "Created Programatically");
    }


    /**
     * Delete User
     * @param name User Name
     */
    @BrilabexServiceDefinition(name="DeleteUser",description="Delete a user",category="Users")
    public void DeleteUser(@BrilabexServiceParameter(name="name",description="User name",baseType="USERNAME") String name)
            throws Exception
    {

        // Check for existing User
        User usr = UserManager.getInstance().getEntity(name);
        if (usr == null)
        {
            throw new InvalidRequestException("User ["+name+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Delete
        UserManager.getInstance().deleteEntity(name, "Deleting User Programatically", true);
    }


    /**
     * Delete Network
     * @param name Network Name
     */
    @BrilabexServiceDefinition(name="DeleteNetwork",description="Delete a network",category="Networks")
    public void DeleteNetwork(@BrilabexServiceParameter(name="name",description="Network name",baseType="NETWORKNAME") String name)
            throws Exception
    {

        // Check for existing Network
        Network net = NetworkManager.getInstance().getEntity(name);
        if (net == null)
        {
            throw new InvalidRequestException("Network ["+name+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Delete
        NetworkManager.getInstance().deleteEntity(name, "Deleting Network Programatically", true);
    }


    /**
     * Delete Organization
     * @param name Organization name
     */
    @BrilabexServiceDefinition(name="DeleteOrganization",description="Delete an organization",category="Organizations")
    public void DeleteOrganization(@BrilabexServiceParameter(name="name",description="Organization name",baseType="ORGANIZATIONNAME") String name)
            throws Exception
    {

        // Check for existing Organization
        Organization org = OrganizationManager.getInstance().getEntity(name);
        if (org == null)
        {
            throw new InvalidRequestException("Organization ["+name+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Delete
        OrganizationManager.getInstance().deleteEntity(name, "Deleting Organization Programatically", true);
    }


    /**
     * Delete group
     * @param name Group name
     */
    @BrilabexServiceDefinition(name="DeleteGroup",description="Delete a group",category="Groups")
    public void DeleteGroup(@BrilabexServiceParameter(name="name",description="Group name",baseType="GROUPNAME") String name)
            throws Exception
    {

        // Check for existing Group
        Group group = GroupManager.getInstance().getEntity(name);
        if (group == null)
        {
            throw new InvalidRequestException("Group ["+name+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Delete
        GroupManager.getInstance().deleteEntity(name, "Deleting Group Programatically", true);
    }


    /**
     * Delete thing
     * @param name Thing name
     */
    @BrilabexServiceDefinition(name="DeleteThing",description="Delete a thing",category="Things")
    public void DeleteThing(@BrilabexServiceParameter(name="name",description="Thing name",baseType="THINGNAME") String name)
            throws Exception
    {

        // Check for existing Thing
        Thing thing = ThingUtilities.findThing(name);
        // Existence is checked through ThingUtilities.findThing, while the delete goes through
        // ThingManager.
        if (thing == null)
        {
            throw new InvalidRequestException("Thing ["+name+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Delete
        ThingManager.getInstance().deleteEntity(name, "Deleting Thing Programatically", true);
    }


    /**
     * Delete thing template
     * @param name Thing Template name
     */
    @BrilabexServiceDefinition(name="DeleteThingTemplate",description="Delete a thing template",category="ThingTemplates")
    public void DeleteThingTemplate(@BrilabexServiceParameter(name="name",description="Thing template name",baseType="THINGTEMPLATENAME") String name)
            throws Exception
    {

        // Check for existing Thing Template
        ThingTemplate tt = ThingTemplateManager.getInstance().getEntity(name);
        if (tt == null)
        {
            throw new InvalidRequestException("Thing Template ["+name+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Delete
        ThingTemplateManager.getInstance().deleteEntity(name, "Deleting Thing Template Programatically", true);
    }


    /**
     * Delete thing shape
     * @param name Thing Shape name
     */
    @BrilabexServiceDefinition(name="DeleteThingShape",description="Delete a thing shape",category="ThingShapes")
    public void DeleteThingShape(@BrilabexServiceParameter(name="name",description="Thing shape name",baseType="THINGSHAPENAME") String name)
        throws Exception
    {

        // Check for existing TS
        ThingShape ts = ThingShapeManager.getInstance().getEntity(name);
        if (ts == null)
        {
            throw new InvalidRequestException("Thing Shape ["+name+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Delete
        ThingShapeManager.getInstance().deleteEntity(name, "Deleting Thing Shape Programatically", true);
    }


    /**
     * Create User
     * @param name User name
     * @param description User description
     * @param password User password
     */
    @BrilabexServiceDefinition(name="CreateUser",description="Create a new user",category="Users")
    public void CreateUser(@BrilabexServiceParameter(name="name",description="New user name",baseType="STRING") String name,
                             @BrilabexServiceParameter(name="description",description="New user description",baseType="STRING") String description,
                             @BrilabexServiceParameter(name="password",description="New user password",baseType="STRING") String password
    )
        throws Exception
    {
        // Check for existing user
        User usr = UserManager.getInstance().getEntity(name);
        if (usr != null)
        {
            throw new InvalidRequestException("User ["+name+"] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        // Validation runs after the existence check, so a duplicate is reported as "already
        // exists" before any format error.
        UserUtilities.validateUserName(name);

        User uNew = new User();
        // Initialize
        uNew.initializeEntity();
        // Set name
        uNew.setName(name);
        // Set description
        if (description == null)
            description = "";
        uNew.setDescription(description);
        // Encrypt the password.
        uNew.setPassword(SecureData.encryptBase64Internal(password));
        // Enable
        uNew.setEnabled(true);



        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.Users);
        col.put(uNew.getName(), uNew);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        // Same single-import pattern: every check above throws before processImport.
        imp.processImport(collections,  true, false, "Created Programatically");
    }


    /**
     * Clone User
     * @param sourceUserName Source User Name
     * @param name User name
     * @param description User description
     * @param password User password
     */
    @BrilabexServiceDefinition(name="CloneUser",description="Clone an existing user",category="Users")
    public void CloneUser(@BrilabexServiceParameter(name="sourceUserName",description="Existing user name",baseType="USERNAME") String sourceUserName,
                       @BrilabexServiceParameter(name="name",description="New user name",baseType="STRING") String name,
                       @BrilabexServiceParameter(name="description",description="New user description",baseType="STRING") String description,
                       @BrilabexServiceParameter(name="password",description="New user password",baseType="STRING") String password
    )
            throws Exception
    {
        this.internalCloneUser(sourceUserName,name,description,password);
    }


    /**
     * Clone User And Groups
     * @param sourceUserName Source User Name
     * @param name User name
     * @param description User description
     * @param password User password
     */
    @BrilabexServiceDefinition(name="CloneUserWithGroups",description="Clone an existing user and clone group memberships",category="Users")
    public void CloneUserWithGroups(@BrilabexServiceParameter(name="sourceUserName",description="Existing user name",baseType="USERNAME") String sourceUserName,
                          @BrilabexServiceParameter(name="name",description="New user name",baseType="STRING") String name,
                          @BrilabexServiceParameter(name="description",description="New user description",baseType="STRING") String description,
                          @BrilabexServiceParameter(name="password",description="New user password",baseType="STRING") String password
    )
            throws Exception
    {
        this.internalCloneUser(sourceUserName, name, description, password);
        // Order matters. The user must be created first, because cloneGroupMemberships looks the
        // target user up by name and adds groups to it.
        this.cloneGroupMemberships(sourceUserName,name);
    }


    /**
     * Create Group
     * @param name Group name
     * @param description Group description
     */
    @BrilabexServiceDefinition(name="CreateGroup",description="Create a new group",category="Groups")
    public void CreateGroup(@BrilabexServiceParameter(name="name",description="New group name",baseType="STRING") String name,
                           @BrilabexServiceParameter(name="description",description="New group description",baseType="STRING") String description
                            )
            throws Exception
    {

        // Check for existing Group
        Group group = GroupManager.getInstance().getEntity(name);
        if (group != null)
        {
            throw new InvalidRequestException("Group ["+name+"] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        ThingUtilities.validateEntityName(name);

        Group gNew = new Group();
        // Initialize
        gNew.initializeEntity();
        // Set name
        gNew.setName(name);
        // Set description
        if (description == null)
            description = "";
        gNew.setDescription(description);

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.Groups);
        col.put(gNew.getName(), gNew);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        // Same single-import pattern: no manager call happens before processImport.
        imp.processImport(collections,  true, false, "Created Programatically");
    }


    /**
     * Create Data Tag Vocabulary
     * @param name The new name
     * @param description Description
     * @param dynamic Dynanic vs uniquely defined
     */
    @BrilabexServiceDefinition(name="CreateDataTagVocabulary",description="Create a new data tag vocabulary",category="DataTags")
    public void CreateDataTagVocabulary(@BrilabexServiceParameter(name="name",description="New group name",baseType="STRING") String name,
                                     @BrilabexServiceParameter(name="description",description="New group description",baseType="STRING") String description,
                                     @BrilabexServiceParameter(name="dynamic",description="Make the vocabulary dynamic",baseType="BOOLEAN") Boolean dynamic
                                    )
            throws Exception
    {
        // Check for bad name
        if (StringUtilities.isNullOrEmpty(name)) {
            // Null or empty names are rejected before the lookup, so getEntity never sees an empty
            // name here.
            throw new InvalidRequestException("Invalid name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        // Check for existing vocabulary
        Vocabulary v = DataTagManager.getInstance().getEntity(name);
        if (v != null)
        {
            throw new InvalidRequestException("Data Tag Vocabulary ["+name+"] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        ThingUtilities.validateEntityName(name);

        DataTagVocabulary vNew = new DataTagVocabulary();
        // Initialize
        vNew.initializeEntity();
        // Set name
        vNew.setName(name);
        // Set description
        if (description == null)
            description = "";
        vNew.setDescription(description);

        // A null dynamic flag defaults to true, so vocabularies are dynamic unless the caller
        // passes false.
        if (dynamic == null)
            dynamic = true;
        vNew.setDynamic(dynamic);



        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.DataTags);
        col.put(vNew.getName(), vNew);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        imp.processImport(collections,  true, false, "Created Programatically");
    }


    /**
     * Create Model Tag Vocabulary
     * @param name The new name
     * @param description Description
     * @param dynamic Dynanic vs uniquely defined
     */
    @BrilabexServiceDefinition(name="CreateModelTagVocabulary",description="Create a new model tag vocabulary",category="ModelTags")
    public void CreateModelTagVocabulary(@BrilabexServiceParameter(name="name",description="New group name",baseType="STRING") String name,
                                        @BrilabexServiceParameter(name="description",description="New group description",baseType="STRING") String description,
                                        @BrilabexServiceParameter(name="dynamic",description="Make the vocabulary dynamic",baseType="BOOLEAN") Boolean dynamic
    )
            throws Exception
    {
        // Check for bad name
        if (StringUtilities.isNullOrEmpty(name)) {
            // Null or empty names are rejected before the manager lookup.
            throw new InvalidRequestException("Invalid ame", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        // Check for existing vocabulary
        Vocabulary v = ModelTagManager.getInstance().getEntity(name);
        if (v != null)
        {
            throw new InvalidRequestException("Data Tag Vocabulary ["+name+"] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        ThingUtilities.validateEntityName(name);

        ModelTagVocabulary vNew = new ModelTagVocabulary();
        // Initialize
        vNew.initializeEntity();
        // Set name
        vNew.setName(name);
        // Set description
        if (description == null)
            description = "";
        vNew.setDescription(description);

        // Same default as data tag vocabularies: null means dynamic.
        if (dynamic == null)
            dynamic = true;
        vNew.setDynamic(dynamic);



        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.ModelTags);
        col.put(vNew.getName(), vNew);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        imp.processImport(collections,  true, false, "Created Programatically");
    }


    /**
     * Create Network
     * @param name
     * @param description
     * @param connections
     */
    @BrilabexServiceDefinition(name="CreateNetwork",description="Create a new network",category="Networks")
    public void CreateNetwork(@BrilabexServiceParameter(name="name",description="New network name",baseType="STRING") String name,
                            @BrilabexServiceParameter(name="description",description="New network description",baseType="STRING") String description,
                            @BrilabexServiceParameter(name="connections",description="Connections",baseType="INFOTABLE",aspects={"dataShape:NetworkConnection"}) InfoTable connections
    )
            throws Exception
    {
        // Check for existing network
        Network net = NetworkManager.getInstance().getEntity(name);
        if (net != null)
        {
            throw new InvalidRequestException("Network ["+name+"] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        ThingUtilities.validateEntityName(name);

        Network nNew = new Network();
        // Initialize
        nNew.initializeEntity();
        // Set name
        nNew.setName(name);
        // Set description
        if (description == null)
            description = "";
        nNew.setDescription(description);

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.Networks);
        col.put(nNew.getName(), nNew);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        // The network has no connections yet when it is imported. They are added afterwards.
        imp.processImport(collections,  true, false, "Created Programatically");

        // NOW DEFINE CONNECTIONS
        if (connections != null)
        {
            // Connections are set only after the import, so the network already exists when
            // SetConnections runs. A failure here removes that network, so the call either fully
            // succeeds or leaves no network behind.
            try
            {
                nNew.SetConnections(connections);
            }
            catch (Exception UpdateDesignException)
            {
                // Remove the newly created network
                try
                {
                    // net is always null at this point, because an existing network threw at the
                    // top of the method. So this delete always runs on failure.
                    if (net == null)
                        NetworkManager.getInstance().deleteEntity(nNew.getName(),
                                "Deleting network on failed connections",
                                true);
                }
                catch (Exception e)
                {
                    // IGNORE
                }
                // Now throw out the problem
                throw UpdateDesignException;
            }
        }
    }


    /**
     * Create new Organization
     * @param name
     * @param description
     * @param topOUName
     * @param topOUDescription
     */
    @BrilabexServiceDefinition(name="CreateOrganization",description="Create a new organization",category="Organizations")
    public void CreateOrganization(@BrilabexServiceParameter(name="name",description="New organization name",baseType="STRING") String name,
                              @BrilabexServiceParameter(name="description",description="New organization description",baseType="STRING") String description,
                              @BrilabexServiceParameter(name="topOUName",description="Top level organizational unit in the Organization",baseType="STRING") String topOUName,
                              @BrilabexServiceParameter(name="topOUDescription",description="Description for the top level organizational unit",baseType="STRING") String topOUDescription
    )
            throws Exception
    {
        // Check for existing org
        Organization org = OrganizationManager.getInstance().getEntity(name);
        if (org != null)
        {
            throw new InvalidRequestException("Organization ["+name+"] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        ThingUtilities.validateEntityName(name);
        // The top organizational unit name goes through the same entity-name validation as the
        // organization name.
        ThingUtilities.validateEntityName(topOUName);

        // Create Organization
        Organization oNew = new Organization();
        // Assign TOP OU
        OrganizationalUnit ouNew = new OrganizationalUnit();
        ouNew.setName(topOUName);
        // A null top unit description becomes an empty string, like the organization's own
        // description.
        if (topOUDescription == null)
            topOUDescription = "";
        ouNew.setDescription(topOUDescription);
        // The root unit is attached before initializeEntity runs on the organization.
        oNew.setRootOrgUnit(ouNew);
        // Initialize
        oNew.initializeEntity();
        // Set name
        oNew.setName(name);
        // Set description
        if (description == null)
            description = "";
        oNew.setDescription(description);

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.Organizations);
        col.put(oNew.getName(), oNew);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        // The organization and its root unit go through one import together.
        imp.processImport(collections,  true, false, "Created Programatically");
    }


    /**
     * Create Localization Table
     */
    @BrilabexServiceDefinition(name="CreateLocalizationTable",description="Create a new localization table",category="LocalizationTables")
    public void CreateLocalizationTable(@BrilabexServiceParameter(name="name",description="New localization table name, i.e. language",baseType="STRING") String name,
                               @BrilabexServiceParameter(name="description",description="New localization table description",baseType="STRING") String description)
            throws Exception
    {
        // Check for existing loc table
        LocalizationTable lt = LocalizationTableManager.getInstance().getEntity(name);
        if (lt != null)
        {
            throw new InvalidRequestException("Localization table ["+name+"] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        ThingUtilities.validateEntityName(name);

        LocalizationTable ltNew = new LocalizationTable();
        // Initialize
        ltNew.initializeEntity();
        // Set name
        ltNew.setName(name);
        // Set description
        if (description == null)
            description = "";
        ltNew.setDescription(description);

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.LocalizationTables);
        col.put(ltNew.getName(), ltNew);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        // The localization table is created only through this import.
        imp.processImport(collections,  true, false, "Created Programatically");
    }


    /**
     * Create New Thing
     * @param name
     * @param description
     * @param thingTemplateName
     */
    @BrilabexServiceDefinition(name="CreateThing",description="Create a new thing",category="Things")
    public void CreateThing(@BrilabexServiceParameter(name="name",description="New thing name",baseType="STRING") String name,
                            @BrilabexServiceParameter(name="description",description="New thing description",baseType="STRING") String description,
                            @BrilabexServiceParameter(name="thingTemplateName",description="Thing template name",baseType="THINGTEMPLATENAME") String thingTemplateName
                            )
            throws Exception
    {
        // Creation, including the existence checks on the name and the template, is left entirely
        // to createThingFromTemplate.
        ThingTemplateUtilities.createThingFromTemplate(thingTemplateName,name,description,true);
    }


    /**
     * Create New Thing Template
     * @param name
     * @param description
     * @param thingTemplateName
     */
    @BrilabexServiceDefinition(name="CreateThingTemplate",description="Create a new thing template from a base template",category="ThingTemplates")
    public void CreateThingTemplate(@BrilabexServiceParameter(name="name",description="New thing template name",baseType="STRING") String name,
                            @BrilabexServiceParameter(name="description",description="New thing template description",baseType="STRING") String description,
                            @BrilabexServiceParameter(name="thingTemplateName",description="Base thing template name",baseType="THINGTEMPLATENAME") String thingTemplateName
    )
            throws Exception
    {
        // Null or empty names are rejected before validation and lookup. This throws a plain
        // Exception rather than an InvalidRequestException.
        if (StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in CreateThingTemplate");
        ThingUtilities.validateEntityName(name);

        ThingTemplateManager ttm = ThingTemplateManager.getInstance();
        ThingTemplate thingTemplate = ttm.getEntity(name);
        if (thingTemplate != null)
        {
            throw new InvalidRequestException("Thing Template ["+name+"] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Get the Base Thing Template
        thingTemplate = ThingTemplateManager.getInstance().getEntity(thingTemplateName);
        // The base template must exist. Only its name is stored on the new template; none of its
        // content is copied here.
        if (thingTemplate == null)
        {
            throw new InvalidRequestException("Base Thing Template ["+thingTemplateName+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Define the template
        ThingTemplate ttnew = new ThingTemplate();
        // Define Name
        ttnew.setName(name);
        // Define Description
        if (description == null)
            description = "";
        ttnew.setDescription(description);
        // Define Base template name
        ttnew.setBaseThingTemplateName(thingTemplateName);
        // ENSURE STUDIO ONLY
        ttnew.getAspects().setBooleanAspect("isSystemObject",false);

        // Initialization comes after the name, description, base template and aspect are set.
        ttnew.initializeEntity();

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates);
        col.put(ttnew.getName(), ttnew);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        imp.processImport(collections,  true, false, "Created Programatically");
    }


    /**
     * Create New Thing Shape
     * @param name
     * @param description
     */
    @BrilabexServiceDefinition(name="CreateThingShape",description="Create a new thing shape",category="ThingShape")
    public void CreateThingShape(@BrilabexServiceParameter(name="name",description="New thing shape name",baseType="STRING") String name,
                            @BrilabexServiceParameter(name="description",description="New thing shape description",baseType="STRING") String description
    )
            throws Exception
    {
        if (StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in CreateThingShape");
        ThingUtilities.validateEntityName(name);

        ThingShapeManager tsm = ThingShapeManager.getInstance();
        ThingShape thingShape = tsm.getEntity(name);
        if (thingShape != null)
        {
            throw new InvalidRequestException("Thing Shape ["+name+"] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }


        // Define the shape
        ThingShape ts = new ThingShape();
        // Define Name
        ts.setName(name);
        // Define Description
        if (description == null)
            description = "";
        ts.setDescription(description);
        // ENSURE STUDIO ONLY
        ts.getAspects().setBooleanAspect("isSystemObject",false);

        // Initialization comes after the name, description and aspect are set.
        ts.initializeEntity();

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes);
        col.put(ts.getName(), ts);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        imp.processImport(collections,  true, false, "Created Programatically");
    }


    /**
     * Clone Thing
     * @param sourceThingName
     * @param name
     * @param description
     */
    @BrilabexServiceDefinition(name="CloneThing",description="Clone an existing thing with a new name",category="Things")
    public void CloneThing(@BrilabexServiceParameter(name="sourceThingName",description="Existing thing name",baseType="THINGNAME") String sourceThingName,
                                    @BrilabexServiceParameter(name="name",description="New thing name",baseType="STRING") String name,
                                    @BrilabexServiceParameter(name="description",description="New thing description",baseType="STRING") String description
    )
            throws Exception
    {
        if (StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in CloneThing");
        ThingUtilities.validateEntityName(name);

        ThingManager tm = ThingManager.getInstance();
        // The target name is checked with getEntityDirect, while the source is read with
        // readEntity. The two lookups are not interchangeable.
        Thing thing = tm.getEntityDirect(name);
        if (thing != null)
        {
            throw new InvalidRequestException("Thing ["+name+"] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Get the Thing we are cloning
        thing = (Thing) ThingManager.getInstance().readEntity(sourceThingName,true);
        if (thing == null)
        {
            throw new InvalidRequestException("Thing ["+sourceThingName+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Turn it into JSON
        JSONObject jsonThing = thing.toJSON();
        // Now recreate it from the JSON as a separate copy
        thing = Thing.fromJSON(jsonThing);


        // Define Name
        thing.setName(name);
        // Define Description
        if (description == null)
            description = "";
        thing.setDescription(description);
        // Reset aspects
        thing.setAspects(new AspectCollection());

        // Make it a 'real' class
        Thing fullThing = ThingUtilities.createThingInstance(thing);
        // Add the initial values
        fullThing.setInitialValues(thing.getInitialValues());
        // Initialize
        fullThing.initializeEntity();
        // Copy back some attributes
        ThingUtilities.transferInitializedProperties(fullThing);
        // Created disabled
        fullThing.setEnabled(false);

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in a thing instance with name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.Things);
        col.put(fullThing.getName(), fullThing);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        // The clone is imported once here, then initialized again below.
        imp.processImport(collections,  true, false, "Created Programatically");

        // Initialize again after the import
        fullThing.initializeEntity();

    }


    /**
     * Clone Thing Template
     * @param sourceThingTemplateName
     * @param name
     * @param description
     */
    @BrilabexServiceDefinition(name="CloneThingTemplate",description="Clone an existing thing template with a new name",category="ThingTemplates")
    public void CloneThingTemplate(@BrilabexServiceParameter(name="sourceThingTemplateName",description="Existing thing template name",baseType="THINGTEMPLATENAME") String sourceThingTemplateName,
                                    @BrilabexServiceParameter(name="name",description="New thing name",baseType="STRING") String name,
                                    @BrilabexServiceParameter(name="description",description="New thing description",baseType="STRING") String description
    )
            throws Exception
    {
        if (StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in CloneThingTemplate");
        ThingUtilities.validateEntityName(name);

        ThingTemplateManager ttm = ThingTemplateManager.getInstance();
        ThingTemplate thingTemplate = ttm.getEntityDirect(name);
        if (thingTemplate != null)
        {
            throw new InvalidRequestException("Thing Template ["+name+"] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Get the Thing Template we are cloning
        thingTemplate = (ThingTemplate) ThingTemplateManager.getInstance().readEntity(sourceThingTemplateName,true);
        if (thingTemplate == null)
        {
            throw new InvalidRequestException("Thing Template ["+sourceThingTemplateName+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Turn it into JSON
        JSONObject jsonThingTemplate = thingTemplate.toJSON();
        // Now recreate it from the JSON as a separate copy
        ThingTemplate ttnew = ThingTemplate.fromJSON(jsonThingTemplate);


        // Define Name
        ttnew.setName(name);
        // Define Description
        if (description == null)
            description = "";
        ttnew.setDescription(description);
        // Reset aspects
        ttnew.setAspects(new AspectCollection());

        // Initialize
        ttnew.initializeEntity();

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates);
        col.put(ttnew.getName(), ttnew);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        // The renamed copy is imported as a new template under its new name.
        imp.processImport(collections,  true, false, "Created Programatically");

    }


    /**
     * Clone Thing Shape
     * @param sourceThingShapeName
     * @param name
     * @param description
     */
    @BrilabexServiceDefinition(name="CloneThingShape",description="Clone an existing thing shape with a new name",category="ThingShapes")
    public void CloneThingShape(@BrilabexServiceParameter(name="sourceThingShapeName",description="Existing thing shape name",baseType="THINGSHAPENAME") String sourceThingShapeName,
                                    @BrilabexServiceParameter(name="name",description="New thing name",baseType="STRING") String name,
                                    @BrilabexServiceParameter(name="description",description="New thing description",baseType="STRING") String description
    )
            throws Exception
    {
        if (StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in CloneThingShape");
        ThingUtilities.validateEntityName(name);

        ThingShapeManager tsm = ThingShapeManager.getInstance();
        ThingShape thingShape = tsm.getEntityDirect(name);
        if (thingShape != null)
        {
            throw new InvalidRequestException("Thing Shape ["+name+"] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Get the Shape we are cloning
        thingShape = (ThingShape) ThingShapeManager.getInstance().readEntity(sourceThingShapeName,true);
        if (thingShape == null)
        {
            throw new InvalidRequestException("Thing Shape ["+sourceThingShapeName+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Turn it into JSON
        JSONObject jsonThingShape = thingShape.toJSON();
        // Now recreate it from the JSON as a separate copy
        ThingShape ts = ThingShape.fromJSON(jsonThingShape);


        // Define Name
        ts.setName(name);
        // Define Description
        if (description == null)
            description = "";
        ts.setDescription(description);
        // Reset aspects
        ts.setAspects(new AspectCollection());

        // Initialize
        ts.initializeEntity();

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes);
        col.put(ts.getName(), ts);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        // The renamed copy is imported as a new shape under its new name.
        imp.processImport(collections,  true, false, "Created Programatically");

    }


    /**
     * Add Shape to Thing
     * @param name
     * @param thingShapeName
     */
    @BrilabexServiceDefinition(name="AddShapeToThing",description="Add a thing shape to an existing thing",category="Things")
    public void AddShapeToThing(@BrilabexServiceParameter(name="name",description="Thing name",baseType="THINGNAME") String name,
                                @BrilabexServiceParameter(name="thingShapeName",description="Thing shape name",baseType="THINGSHAPENAME") String thingShapeName)
            throws Exception
    {
        // Only the thing name is checked for emptiness here. The shape name is checked by the
        // lookup below, which fails as not found.
        if (StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in AddShapeToThing");

        // Get the Thing we are updating
        ThingManager tm = ThingManager.getInstance();
        // readEntity result is copied through JSON before the shape list is changed.
        Thing thing = (Thing)tm.readEntity(name, true);
        if (thing == null) {
            throw new InvalidRequestException("Thing [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Turn it into JSON
        JSONObject jsonThing = thing.toJSON();
        // Now recreate it from the JSON as a separate copy
        thing = Thing.fromJSON(jsonThing);

        // Get the target thing shape
        ThingShapeManager tsm = ThingShapeManager.getInstance();
        ThingShape ts = tsm.getEntity(thingShapeName);
        if (ts == null)
        {
            throw new InvalidRequestException("Thing Shape ["+thingShapeName+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Add to shapes
        thing.getImplementedThingShapes().addMember(new EntityReference(ts));

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in a thing instance with name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.Things);
        col.put(thing.getName(), thing);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        // The import message names both the shape and the thing.
        imp.processImport(collections,  true, false, "Adding ThingShape "+thingShapeName+" to thing "+name);
    }


    /**
     * Add Shape to Thing Template
     * @param name
     * @param thingShapeName
     */
    @BrilabexServiceDefinition(name="AddShapeToThingTemplate",description="Add a thing shape to an existing thing template",category="ThingTemplates")
    public void AddShapeToThingTemplate(@BrilabexServiceParameter(name="name",description="Thing template name",baseType="THINGTEMPLATENAME") String name,
                                @BrilabexServiceParameter(name="thingShapeName",description="Thing shape name",baseType="THINGSHAPENAME") String thingShapeName)
            throws Exception
    {
        if (StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in AddShapeToThingTemplate");

        // Get the ThingTemplate we are updating
        ThingTemplateManager ttm = ThingTemplateManager.getInstance();
        // readEntity result is copied through JSON before the shape list is changed.
        ThingTemplate thingTemplate = (ThingTemplate) ttm.readEntity(name, true);
        if (thingTemplate == null) {
            throw new InvalidRequestException("Thing Template [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Turn it into JSON
        JSONObject jsonThingTemplate = thingTemplate.toJSON();
        // Now recreate it from the JSON as a separate copy
        thingTemplate = ThingTemplate.fromJSON(jsonThingTemplate);

        // Get the target thing shape
        ThingShapeManager tsm = ThingShapeManager.getInstance();
        ThingShape ts = tsm.getEntity(thingShapeName);
        if (ts == null)
        {
            throw new InvalidRequestException("Thing Shape ["+thingShapeName+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Add to shapes
        thingTemplate.getImplementedThingShapes().addMember(new EntityReference(ts));

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates);
        col.put(thingTemplate.getName(), thingTemplate);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        imp.processImport(collections,  true, false, "Adding ThingShape "+thingShapeName+" to thing tempalte "+name);
    }


    /**
     * Remove Shape from Thing
     * @param name
     * @param thingShapeName
     */
    @BrilabexServiceDefinition(name="RemoveShapeFromThing",description="Remove a thing shape from an existing thing",category="Things")
    public void RemoveShapeFromThing(@BrilabexServiceParameter(name="name",description="Thing name",baseType="THINGNAME") String name,
                                     @BrilabexServiceParameter(name="thingShapeName",description="Thing shape name",baseType="THINGSHAPENAME") String thingShapeName)
            throws Exception
    {
        if (StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in RemoveShapeFromThing");

        // Get the Thing we are updating
        ThingManager tm = ThingManager.getInstance();
        // readEntity is used for the lookup, and its result is copied through JSON below before
        // any change.
        Thing thing = (Thing)tm.readEntity(name, true);
        if (thing == null) {
            throw new InvalidRequestException("Thing [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Turn it into JSON
        JSONObject jsonThing = thing.toJSON();
        // Now recreate it from the JSON as a separate copy
        thing = Thing.fromJSON(jsonThing);

        // Get the target thing shape
        ThingShapeManager tsm = ThingShapeManager.getInstance();
        ThingShape ts = tsm.getEntity(thingShapeName);
        if (ts == null)
        {
            throw new InvalidRequestException("Thing Shape ["+thingShapeName+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Remove from shapes
        thing.getImplementedThingShapes().removeMember(new EntityReference(ts));

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in a thing instance with name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.Things);
        col.put(thing.getName(), thing);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        imp.processImport(collections,  true, false, "Removing ThingShape "+thingShapeName+" from thing "+name);
    }


    /**
     * Remove Shape from Thing Template
     * @param name
     * @param thingShapeName
     */
    @BrilabexServiceDefinition(name="RemoveShapeFromThingTemplate",description="Remove a thing shape from an existing thing template",category="ThingTemplates")
    public void RemoveShapeFromThingTemplate(@BrilabexServiceParameter(name="name",description="Thing template name",baseType="THINGTEMPLATENAME") String name,
                                @BrilabexServiceParameter(name="thingShapeName",description="Thing shape name",baseType="THINGSHAPENAME") String thingShapeName)
            throws Exception
    {
        if (StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in RemoveShapeFromThingTemplate");

        // Get the ThingTemplate we are updating
        ThingTemplateManager ttm = ThingTemplateManager.getInstance();
        // readEntity result is copied through JSON before the shape list is changed.
        ThingTemplate thingTemplate = (ThingTemplate) ttm.readEntity(name, true);
        if (thingTemplate == null) {
            throw new InvalidRequestException("Thing Template [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Turn it into JSON
        JSONObject jsonThingTemplate = thingTemplate.toJSON();
        // Now recreate it from the JSON as a separate copy
        thingTemplate = ThingTemplate.fromJSON(jsonThingTemplate);

        // Get the target thing shape
        ThingShapeManager tsm = ThingShapeManager.getInstance();
        ThingShape ts = tsm.getEntity(thingShapeName);
        if (ts == null)
        {
            throw new InvalidRequestException("Thing Shape ["+thingShapeName+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Remove from shapes
        thingTemplate.getImplementedThingShapes().removeMember(new EntityReference(ts));

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates);
        col.put(thingTemplate.getName(), thingTemplate);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        imp.processImport(collections,  true, false, "Adding ThingShape "+thingShapeName+" to thing template "+name);
    }


    /**
     * Restart dependencies for a thing template by re-importing it
     * @param name
     */
    @BrilabexServiceDefinition(name="RestartDependenciesForThingTemplate",description="Restart dependencies for an existing thing template",category="ThingTemplates")
    public void RestartDependenciesForThingTemplate(@BrilabexServiceParameter(name="name",description="Thing template name",baseType="THINGTEMPLATENAME") String name)
            throws Exception
    {
        // Empty names fail before any manager call, as a plain Exception.
        if (StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in RestartDependenciesForThingTemplate");

        // Get the ThingTemplate we are updating
        ThingTemplateManager ttm = ThingTemplateManager.getInstance();
        // readEntity is used, and a null result becomes not found.
        ThingTemplate thingTemplate = (ThingTemplate) ttm.readEntity(name, true);
        if (thingTemplate == null) {
            throw new InvalidRequestException("Thing Template [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Turn it into JSON
        JSONObject jsonThingTemplate = thingTemplate.toJSON();
        // Now recreate it from the JSON as a separate copy
        thingTemplate = ThingTemplate.fromJSON(jsonThingTemplate);

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates);
        col.put(thingTemplate.getName(), thingTemplate);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        imp.processImport(collections,  true, false, "Restarting Dependencies For Thing Template "+name);
    }


    /**
     * Restart dependencies for a thing shape by re-importing it
     * @param name
     */
    @BrilabexServiceDefinition(name="RestartDependenciesForThingShape",description="Restart dependencies for an existing thing template",category="ThingShapes")
    public void RestartDependenciesForThingShape(@BrilabexServiceParameter(name="name",description="Thing template name",baseType="THINGSHAPENAME") String name)
            throws Exception
    {
        // Empty names fail before any manager call, as a plain Exception.
        if (StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in RestartDependenciesForThingShape");

        // Get the Thing Shape we are updating
        ThingShapeManager tsm = ThingShapeManager.getInstance();
        // readEntity is used, and a null result becomes not found.
        ThingShape thingShape = (ThingShape) tsm.readEntity(name, true);
        if (thingShape == null) {
            throw new InvalidRequestException("Thing Shape [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Turn it into JSON
        JSONObject jsonThingShape = thingShape.toJSON();
        // Now recreate it from the JSON as a separate copy
        thingShape = ThingShape.fromJSON(jsonThingShape);

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        // Same set of one empty collection per manager, with only ThingShapes filled.
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes);
        col.put(thingShape.getName(), thingShape);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        imp.processImport(collections,  true, false, "Restarting Dependencies For Thing Shape "+name);
    }


    // Helper for read service
    protected RootEntity loadEntity(String type, String name)
            throws Exception
    {
        // Get the manager that handles this type
        BaseManager manager = BaseManager.getManagerFromCollectionType(type);
        if (manager == null)
        {
            throw new InvalidRequestException("Invalid Type ["+type+"]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        // Ensure reasonable name
        if (StringUtilities.isNullOrEmpty(name))
        {
            throw new InvalidRequestException("Invalid Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        // Get the entity
        RootEntity entity = manager.getEntity(name);
        // getEntity is the existence check. readEntity is called only after both this check and
        // checkReadPermission have passed.
        if (entity == null)
        {
            throw new InvalidRequestException("Entity Not Found : ["+name+"]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        // Ensure we have access to come here
        manager.checkReadPermission(entity,false);

        // Re read the entity
        entity = manager.readEntity(name, false);

        return entity;
    }


    /**
     * Read Entity as JSON
     * @param type Entity Collection Type
     * @param name Entity Name
     */
    @BrilabexServiceDefinition(name="ReadEntityAsJSON",description="Read the definition for an entity as JSON")
    @BrilabexServiceResult(name="result",description="Entity definition",baseType="JSON")
    public JSONObject ReadEntityAsJSON(@BrilabexServiceParameter(name="type",description="Entity Collection Type (Things, Mashups, Users, etc)",baseType="STRING") String type,
                                       @BrilabexServiceParameter(name="name",description="Entity Name",baseType="STRING") String name
    )
            throws Exception
    {
        // Get the entity
        RootEntity entity = loadEntity(type,name);
        // Return the JSON
        return entity.toJSON();
    }


    /**
     * Load an entity and return it as XML
     * @param type Entity Type
     * @param name Entity Name
     */
    @BrilabexServiceDefinition(name="ReadEntityAsXML",description="Read the definition for an entity as XML")
    @BrilabexServiceResult(name="result",description="Entity definition",baseType="XML")
    public Document ReadEntityAsXML(@BrilabexServiceParameter(name="type",description="Entity Type (Thing, Mashup, User, etc)",baseType="STRING") String type,
                               @BrilabexServiceParameter(name="name",description="Entity name",baseType="STRING") String name
    )
            throws Exception
    {
        // Get the entity
        RootEntity entity = loadEntity(type,name);
        // Transform to XML
        Document doc = XMLUtilities.createDocument();
        // type is passed through to toXML as given. The returned element belongs to doc and
        // becomes its single root.
        Element element = entity.toXML(doc,type);
        doc.appendChild(element);
        // Return the XML
        return doc;
    }


    /**
     * Find all entities of the specified type that match the criteria
     * @param type Entity Type
     * @param nameMask Name mask to apply to the list
     * @param tags Tags to match
     */
    @BrilabexServiceDefinition(name="GetEntityList",description="Retrieve a list of all model entities")
    @BrilabexServiceResult(name="result",description="Matching entries",baseType="INFOTABLE",aspects={"dataShape:RootEntityList"})
    public InfoTable GetEntityList(@BrilabexServiceParameter(name="type",description="Entity Type (Thing, Mashup, User, etc)",baseType="STRING") String type,
                                   @BrilabexServiceParameter(name="nameMask",description="Entity name pattern to match",baseType="STRING") String nameMask,
                                   @BrilabexServiceParameter(name="tags",description="Tags",baseType="TAGS",aspects={"tagType:ModelTags"}) TagCollection tags,
                                   @BrilabexServiceParameter(name="maxItems",description="Maximum number of items to return",baseType="NUMBER",aspects={"defaultValue:500"}) Double maxItems

    )
            throws Exception
    {
        // Ensure reasonable type
        if (StringUtilities.isNullOrEmpty(type))
        {
            throw new InvalidRequestException("You Must Specify An Entity Type",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Load all entities of type
        BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
        // An unknown type is reported as not found here, whereas loadEntity reports it as a bad
        // request.
        if (manager == null)
        {
            throw new InvalidRequestException("Invalid Entity Type ["+type+"]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        // Iterates the manager's live collection. Each row is built fresh from the entity's
        // getters, so the returned table does not hold entity objects.
        RootEntityCollection collection = manager.getEntityCollection();

        // Prepare the infotable
        InfoTable entries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");

        // Make sure we can't return too much information
        int                 nItemCount = 0;
        // Matches the defaultValue:500 aspect on maxItems, so a null argument behaves the same as
        // the declared default.
        int                 nMaxItems = 500;
        // intValue truncates, so 2.9 becomes 2. Values beyond int range clamp to
        // Integer.MAX_VALUE, which in effect removes the cap.
        if (maxItems != null)
            nMaxItems = maxItems.intValue();

        // Any failure inside the loop, including one from building or resolving the name filter,
        // is rethrown as a plain Exception carrying only the original message. The cause and any
        // status code are not passed on.
        try
        {
            // Try to create filters if name provided
            AndFilterCollection allFilters = null;
            if (StringUtilities.isNonEmpty(nameMask))
            {
                allFilters = new AndFilterCollection();
                // The mask is applied to the "name" column of the row built below, not to the
                // entity itself. So filtering can only see the four values put into entryValues.
                allFilters.addFilter(new LikeFilter("name", nameMask, true, true, false /* no value checking */));
                // Resolving against the RootEntityList data shape binds the "name" field the
                // LikeFilter refers to. It must run before evaluateFilter, and it uses the same
                // shape the rows are added to.
                allFilters.resolveFields(entries.getDataShape());
            }

            // Go through all
            for (Object oEntity : collection.values())
            {
                // Cast to right type
                RootEntity entity = (RootEntity)oEntity;

                // Match tags
                if (entity.getTags().matches(tags))
                {
                    // Create value collection
                    ValueCollection entryValues = new ValueCollection();
                    // These four values are everything the name filter and the returned row can
                    // see.
                    entryValues.put("name",new StringPrimitive(entity.getName()));
                    entryValues.put("description",new StringPrimitive(entity.getDescription()));
                    entryValues.put("isSystemObject",new BooleanPrimitive(entity.isSystemObject()));
                    entryValues.put("tags", new TagCollectionPrimitive(entity.getTags()));

                    // See if it matches
                    if (allFilters != null)
                    {
                        if (allFilters.evaluateFilter(entryValues))
                        {
                            entries.addRow(entryValues);
                            // The counter is checked only after a row is added, so at least one
                            // matching row is always returned. For example, maxItems 0 or -5 still
                            // yields one row, because 1 >= 0 breaks only after the first add.
                            if (++nItemCount >= nMaxItems)
                                break;
                        }
                    }
                    else
                    {
                        entries.addRow(entryValues);
                        if (++nItemCount >= nMaxItems)
                            break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            throw new Exception("Unable to get entity list : "+ex.getMessage());
        }

        // Always sort by name
        SortCollection sorts = new SortCollection();
        // Sorting happens after the cap. When more entities match than nMaxItems, the rows
        // returned are whichever came first from the collection's own iteration order, then put in
        // name order. They are not the alphabetically first nMaxItems names.
        sorts.addSort(new GenericSorter("name",true,false));
        entries.sortRows(sorts);

        return entries;
    }

    
    /**
     * Find all entities of the specified for which the current user has the specified permission on the specified target
     * @param type Entity Type
     * @param nameMask Name mask to apply to the list
     * @param permissionType Permission type (ServiceInvoke, PropertyRead, PropertyWrite, etc.)
     * @param permissionTarget Permission target
     * @param tags Tags to match
     */
    @BrilabexServiceDefinition(name="GetEntityListWithPermissionMask",description="Retrieve a list of all model entities for which the current user has a specific permission")
    @BrilabexServiceResult(name="result",description="Matching entries",baseType="INFOTABLE",aspects={"dataShape:RootEntityList"})
    public InfoTable GetEntityListWithPermissionMask(@BrilabexServiceParameter(name="type",description="Entity Type (Thing, Mashup, User, etc)",baseType="STRING") String type,
                                   @BrilabexServiceParameter(name="nameMask",description="Entity name pattern to match",baseType="STRING") String nameMask,
                                   @BrilabexServiceParameter(name="permissionType",description="Permission Type (ServiceInvoke, PropertyRead, PropertyWrite, etc.)",baseType="STRING") String permissionType,
                                   @BrilabexServiceParameter(name="permissionTarget",description="Permission target",baseType="STRING") String permissionTarget,
                                   @BrilabexServiceParameter(name="tags",description="Tags",baseType="TAGS",aspects={"tagType:ModelTags"}) TagCollection tags,
                                   @BrilabexServiceParameter(name="maxItems",description="Maximum number of items to return",baseType="NUMBER",aspects={"defaultValue:500"}) Double maxItems

    )
            throws Exception
    {
        // Ensure reasonable type
        if (StringUtilities.isNullOrEmpty(type))
        {
            throw new InvalidRequestException("You Must Specify An Entity Type",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Load all entities of type
        BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
        // An unknown entity type is rejected before the permission arguments are examined.
        if (manager == null)
        {
            throw new InvalidRequestException("Invalid Entity Type ["+type+"]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        
        // REQUIRES A PERMISSION TYPE AND TARGET
        if (StringUtilities.isNullOrEmpty(permissionType))
        {
            throw new InvalidRequestException("You Must Specify A Permission Type",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        if (StringUtilities.isNullOrEmpty(permissionTarget))
        {
        	throw new InvalidRequestException("You Must Specify A Permission Target",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        
        // NOW find the appropriate permission
        PermissionTypes permission = PermissionTypes.fromString(permissionType);
        // fromString yields null for an unrecognised name. That case is rejected here, so the loop
        // never runs with a null permission.
        if (permission == null)
        {
        	throw new InvalidRequestException("Invalid Permission Type ["+permissionType+"]",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // The live collection is read only after all argument checks have passed.
        RootEntityCollection collection = manager.getEntityCollection();

        // Prepare the infotable
        InfoTable entries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");

        // Make sure we can't return too much information
        int                 nItemCount = 0;
        int                 nMaxItems = 500;
        // Same conversion as GetEntityList: null keeps 500, fractions truncate toward zero, and
        // zero or negative still lets the first added row through.
        if (maxItems != null)
            nMaxItems = maxItems.intValue();

        // Same wrapping as GetEntityList. Only the message of an inner failure reaches the caller.
        // Permission failures never get here, because the inner catch absorbs them.
        try
        {
            // Try to create filters if name provided
            AndFilterCollection allFilters = null;
            if (StringUtilities.isNonEmpty(nameMask))
            {
                allFilters = new AndFilterCollection();
                allFilters.addFilter(new LikeFilter("name", nameMask, true, true, false /* no value checking */));
                allFilters.resolveFields(entries.getDataShape());
            }

            // Go through all
            for (Object oEntity : collection.values())
            {
                // Cast to right type
                RootEntity entity = (RootEntity)oEntity;

                // Match tags
                if (entity.getTags().matches(tags))
                {
                    // Create value collection
                    ValueCollection entryValues = new ValueCollection();
                    // The same four columns as GetEntityList, so the name filter and the sort see
                    // identical rows.
                    entryValues.put("name",new StringPrimitive(entity.getName()));
                    entryValues.put("description",new StringPrimitive(entity.getDescription()));
                    entryValues.put("isSystemObject",new BooleanPrimitive(entity.isSystemObject()));
                    entryValues.put("tags", new TagCollectionPrimitive(entity.getTags()));

                    // See if it matches
                    if (allFilters != null)
                    {
                        if (allFilters.evaluateFilter(entryValues))
                        {
                        	try
                        	{
                        		// A thrown exception here means the current security context lacks
                        		// the requested permission on permissionTarget. The catch below
                        		// swallows it, so that entity is simply left out of the result.
                        		entity.checkRunTimeAuthorization(permission,permissionTarget,
                            			ThreadLocalContext.getSecurityContext(),false);
                        		// Get here and we have permission
                                entries.addRow(entryValues);
                                if (++nItemCount >= nMaxItems)
                                    break;
                        	}
                        	catch (Exception ePermission)
                        	{
                        		// IGNORE
                        	}	
                        }
                    }
                    else
                    {
                    	try
                    	{
                    		// Same check as the filtered branch. An entity the caller cannot
                    		// access is dropped silently rather than failing the whole list.
                    		entity.checkRunTimeAuthorization(permission,permissionTarget,
                        			ThreadLocalContext.getSecurityContext(),false);
                    		// Get here and we have permission
                            entries.addRow(entryValues);
                            if (++nItemCount >= nMaxItems)
                                break;
                    	}
                    	catch (Exception ePermission)
                    	{
                    		// IGNORE
                    	}	
                    }
                }
            }
        }
        catch (Exception ex)
        {
            throw new Exception("Unable to get entity list : "+ex.getMessage());
        }

        // Always sort by name
        SortCollection sorts = new SortCollection();
        // As in GetEntityList, sorting runs after the cap, so a capped result is the first
        // permitted entities in collection order, re-sorted by name.
        sorts.addSort(new GenericSorter("name",true,false));
        entries.sortRows(sorts);

        return entries;
    }

    /**
     * Does the work for cloning a user
     * @param sourceUserName
     * @param name
     * @param description
     * @param password
     */
    protected void internalCloneUser(String sourceUserName,
                                     String name,
                                     String description,
                                     String password)
            throws Exception
    {
        // The name must be present before any lookup. The message names CloneUser for both clone
        // services.
        if (StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in CloneUser");

        UserManager um = UserManager.getInstance();
        // The new name is checked with getEntityDirect, while the source is read with getEntity.
        User user = um.getEntityDirect(name);
        if (user != null)
        {
            throw new InvalidRequestException("User ["+name+"] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Get the User we are cloning
        user = um.getEntity(sourceUserName);
        if (user == null)
        {
            throw new InvalidRequestException("User ["+sourceUserName+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Turn it into JSON
        JSONObject jsonUser = user.toJSON();
        // Now recreate it from the JSON as a separate copy
        user = User.fromJSON(jsonUser);


        // Define Name
        UserUtilities.validateUserName(name);
        user.setName(name);
        // Define Description
        if (description == null)
            description = "";
        user.setDescription(description);
        // SET PASSWORD (ENCRYPTED)
        if (StringUtilities.isNullOrEmpty(password))
            throw new Exception("No password provided in CloneUser");
        // Only the encrypted form of the password is stored on the user.
        user.setPassword(SecureData.encryptBase64Internal(password));

        // Initialize
        user.initializeEntity();

        // Create Import collections so we call only call notify listeners once
        ImportedEntityCollection collections = new ImportedEntityCollection();

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            // One empty collection per manager, with only Users filled with the clone.
            RootEntityCollection targetCollection = new RootEntityCollection(manager.getCollectionType());
            collections.put(manager.getCollectionType(), targetCollection);

        }

        //Get the collection from relationship type name. And put in the entity with its name.
        RootEntityCollection col = collections.get(RelationshipTypes.BrilabexRelationshipTypes.Users);
        // The clone is keyed by its new name, which was validated above.
        col.put(user.getName(), user);

        // TODO: Catch exceptions and clean up
        ImportProcessor imp = new ImportProcessor();
        // The clone reaches the import only after the password check has passed.
        imp.processImport(collections,  true, false, "Created Programatically");
    }


    /**
     * Clone the memberships of one user to another
     * @param sourceUserName
     * @param targetUserName
     */
    protected void cloneGroupMemberships(String sourceUserName,
                                         String targetUserName)
            throws Exception
    {
        // Find source user
        User user = UserUtilities.findUser(sourceUserName);
        // The source user must exist. If it does not, the method throws before any group is
        // touched.
        if (user == null)
        {
            throw new InvalidRequestException("User ["+sourceUserName+"] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        // Get source groups
        EntityReferenceCollection groups = user.getGroups();

        // Get target user
        User targetUser = UserUtilities.findUser(targetUserName);

        // Now clone groups
        for (EntityReference myGroup : groups)
        {
            // A null reference is skipped with a warning rather than failing, so the target may
            // end up in only some of the source's groups.
            Group myNewGroup = (Group) myGroup.getReference();
            if (myNewGroup == null) {
                _logger.warn("Warning:  Not all Group Memberships assigned due to security restrictions when cloning user: " + targetUserName);
                continue;
            }
            // Groups are added one at a time. If an add throws, memberships already added stay in
            // place.
            targetUser.addGroup(myNewGroup);
        }
    }

}
