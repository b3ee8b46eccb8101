/*
 * Manages organizations as one shared manager over the inherited name-keyed collection, persisting
 * changes through an OrganizationFactory. Each successful create, update or delete also calls
 * UserManager to invalidate all security contexts, after the map has changed, so contexts built
 * before the change are marked invalid. An update keeps memberships by copying members from
 * same-named units of the cached organization into the incoming one before storing. A storage
 * failure stops the sequence before the map change and the invalidation.
 */
package com.brilabex.system.managers;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.OrganizationFactory;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.organizations.OrganizationalUnit;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class OrganizationManager extends BaseManager {

    /**
     * Volatile, so the instance assigned inside the lock in getInstance is fully constructed when
     * another thread reads it without the lock.
     */
    private static volatile OrganizationManager singleton = null;

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(OrganizationManager.class);


    /**
     * Base Constructor
     */
    private OrganizationManager() {

        this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.Organizations;
        this._entityType = RelationshipTypes.BrilabexRelationshipTypes.Organization;

        initializeAvatar();
    }

    @Override
    public RootEntity fromJSON(JSONObject jsonObject) throws Exception {
        return Organization.fromJSON(jsonObject);
    }

    @Override
    public RootEntity fromXML(Element element) throws Exception {
        return Organization.fromXML(element);
    }

    @Override
    public RootEntity getSkeletonInstance()  throws Exception{
        return new Organization();
    }

    public static OrganizationManager getInstance()
    {
        if (singleton == null)
        {
            // The lock is taken only while the instance is null, and the inner test prevents a
            // second instance when two threads both saw null.
            synchronized (OrganizationManager.class)
            {
                if (singleton == null)
                {
                    singleton = new OrganizationManager();
                }
            }
        }
        return singleton;
    }

    @Override
    public RootEntityFactory getEntityFactory() {
        return new OrganizationFactory();
    }

    @Override
    public Organization getEntity(String ID) {
        // Casts the base result to Organization; the key is the organization's name, as in create
        // and update.
        return (Organization)super.getEntity(ID);
    }

    @Override
    public Organization getEntityDirect(String ID){
        return (Organization)super.getEntityDirect(ID);
    }

    @Override
    protected void handleDeleteEntity(String organizationID) throws Exception {

        // The argument is looked up as the map key, which is the organization's name under which
        // create and update store entries.
        Organization theExistingEntity = (Organization)this.getEntityCollection().get(organizationID);
        if(theExistingEntity == null)
            throw new Exception("Organization " + organizationID + " Does Not Exist - Cannot Delete");

        try{
            OrganizationFactory theFactory = new OrganizationFactory();
            // Removal and invalidation run only if the storage delete succeeds. Otherwise the
            // failure is logged and rethrown, the organization stays cached and contexts are untouched.
            theFactory.deleteFromStorage(theExistingEntity);
            this.getEntityCollection().remove(organizationID);
            UserManager.getInstance().invalidateAllSecurityContexts(); // Mark all existing security contexts as invalid.
        }catch(Exception ex){
            _logger.warn("Unable to delete organization: [" + organizationID + "] " + ex.getMessage());
            throw new Exception("Unable to delete organization: " + ex.getMessage());
        }
    }


    @Override
    protected void handleCreateEntity(RootEntity entity) throws Exception {
        Organization entityToAdd = (Organization)entity;
        Organization theExistingEntity = (Organization)this.getEntityCollection().get(entityToAdd.getName());
        if(theExistingEntity != null)
            throw new Exception("Organization " + entityToAdd.getName() + " Already Exists");

        try
        {
            OrganizationFactory theFactory = new OrganizationFactory();

            // Storage is written first; if it throws, the map put and the invalidation below are
            // both skipped.
            theFactory.toStorage(entityToAdd);

            // Update our map
            this.getEntityCollection().put(entityToAdd.getName(),entityToAdd);
            // Invalidation runs after the put, so the new organization is already cached when
            // existing contexts are marked invalid.
            UserManager.getInstance().invalidateAllSecurityContexts(); // Mark all existing security contexts as invalid.
            _logger.debug("*** Organization added successfully ***..");

        }catch (Exception  ex)
        {
            throw new Exception("Unable to create organization: " + ex.getMessage());
        }
    }


    @Override
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {

        Organization entityToUpdate = (Organization)entity;
        // The cached organization is found by the incoming name, and an unknown name is rejected
        // rather than created.
        Organization theExistingEntity = (Organization)this.getEntityCollection().get(entityToUpdate.getName());
        if(theExistingEntity == null)
            throw new Exception("Organization " + entityToUpdate.getName() + " Does Not Exist");

        // Copy the existing members into the new Organization to maintain memberships
        for(OrganizationalUnit unit : entityToUpdate.getOrganizationalUnits().values()) {
            // Units are matched by name. For example, if the incoming organization has units A and
            // C and the cached one has A with two members and B, then A gains those two members, C
            // stays as given, and B's members are not carried over because B is absent from the
            // incoming organization.
            OrganizationalUnit existingUnit = theExistingEntity.getOrganizationalUnit(unit.getName());
            if(existingUnit != null){
                // This merge runs before the try block, so it changes the incoming units even if
                // storing fails later.
                unit.addMembers(existingUnit.getMembers());
            }
        }

        try
        {
            OrganizationFactory theFactory = new OrganizationFactory();
            // The replacement takes the cached organization's ID, so it keeps the same ID in
            // storage and in the map.
            entityToUpdate.setID(theExistingEntity.getID());
            theFactory.toStorage(entityToUpdate);
            // Update our map...
            this.getEntityCollection().put(entityToUpdate.getName(), entityToUpdate);
            // Contexts are invalidated only after both the storage write and the map put have
            // succeeded.
            UserManager.getInstance().invalidateAllSecurityContexts(); // Mark all existing security contexts as invalid.
            _logger.debug("*** Organization updated successfully ***..");

        }catch(Exception ex)
        {
            // The caller receives only the error's message text under this prefix; on failure the
            // cache and the security contexts are unchanged.
            throw new Exception("Unable to update organization: " + ex.getMessage());
        }
    }
}
