/*
 * Caches DirectoryService entities and keeps a second view of them, _orderedServices, sorted by
 * ascending priority. After the base load, initializeCollection calls initializeEntity on each
 * service and then builds the ordered list. Create, update and delete each rebuild the list only
 * after their storage write and cache change succeed. If a handler throws, the list keeps its
 * previous contents. Persistence uses a fresh DirectoryServiceFactory in each handler. getInstance
 * hands out one shared, lazily built manager.
 */
package com.brilabex.system.managers;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.DirectoryServiceFactory;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.directoryservices.DirectoryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class DirectoryServiceManager extends BaseManager {

    /**
     * Volatile, so the unlocked null check in getInstance sees a fully built instance.
     */
    private volatile static DirectoryServiceManager singleton = null;
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DirectoryServiceManager.class);
    /**
     * The ordered view of the cache. It is cleared and refilled in place, never replaced, so it is
     * only accurate after generateOrderedServicesList has run.
     */
    protected ArrayList<DirectoryService> _orderedServices = new ArrayList<DirectoryService>();

    private DirectoryServiceManager() {
                _collectionType = RelationshipTypes.BrilabexRelationshipTypes.DirectoryServices;
                _entityType = RelationshipTypes.BrilabexRelationshipTypes.DirectoryService;
                initializeAvatar();
    }

    @Override
    public void initializeCollection() {
        super.initializeCollection();

        // A service whose initializeEntity throws is logged and skipped. It still stays in the
        // collection, and it is still added to the ordered list below.
        for (RootEntity entity : getEntityCollection().values()) {
            DirectoryService ds = (DirectoryService) entity;
            try {
                ds.initializeEntity();
            } catch (Exception e) {
                _logger.error("Unable To Initialize Directory Service [" + ds.getName()
                    + "] : " + e.getMessage());
            }
        }
                // Built after every service has been through initialization, so the list reflects
                // the whole loaded collection.
                generateOrderedServicesList();
    }

        /**
         * Returns the live list, not a copy. A caller holding it sees later rebuilds, including
         * the moment between clear and refill.
         */
        public ArrayList<DirectoryService> getOrderedDirectoryServices() {
                return _orderedServices;
        }

        /**
         * Rebuilds from the current collection. For example, services with priorities 3, 1 and 2
         * come out in the order 1, 2, 3.
         */
        protected void generateOrderedServicesList() {
                _orderedServices.clear();
                for (RootEntity entity : getEntityCollection().values()) {
                        _orderedServices.add((DirectoryService) entity);
                }

                // Collections.sort is stable. Services with equal priority keep the order in which
                // the collection's values were iterated.
                Collections.sort(_orderedServices, new DirectoryServiceComparator());
        }


    @Override
    public RootEntity fromJSON(JSONObject jsonObject) throws Exception {
        return DirectoryService.fromJSON(jsonObject);
    }

    @Override
    public RootEntity fromXML(Element xmlElement) throws Exception {
        return DirectoryService.fromXML(xmlElement);
    }

    public static DirectoryServiceManager getInstance() {
        if (singleton == null) {
            synchronized(DirectoryServiceManager.class) {
                if (singleton == null) {
                    singleton = new DirectoryServiceManager();
                }
            }
        }

        return singleton;
    }

    @Override
    public RootEntity getSkeletonInstance()
        throws Exception
    {
        return new DirectoryService();
    }

    @Override
    public RootEntityFactory getEntityFactory() {
        return new DirectoryServiceFactory();
    }

    @Override
    public DirectoryService getEntity(String ID) {
        return (DirectoryService) super.getEntity(ID);
    }


    @Override
    public DirectoryService getEntityDirect(String ID) {
        return (DirectoryService) super.getEntityDirect(ID);
    }


    /**
     * Orders services by ascending priority. It returns zero for equal priorities, which leaves
     * tie-breaking to the stable sort.
     */
    public class DirectoryServiceComparator implements Comparator<DirectoryService> {
        @Override
        public int compare(DirectoryService ds1, DirectoryService ds2) {
                        // Both priorities are wrapped as Integer and compared numerically. With
                        // priorities 10 and 2, compare returns a positive number, so the priority
                        // 2 service sorts first.
                        Integer priority1 = new Integer(ds1.getPriority());
                        Integer priority2 = new Integer(ds2.getPriority());
            return (priority1.compareTo(priority2));
        }
    }


    @Override
    protected void handleDeleteEntity(String directoryServiceID)
        throws Exception
    {
        // The key passed in is used for both lookup and removal. An unknown key throws before
        // storage or the ordered list are touched.
        DirectoryService directoryService = (DirectoryService)getEntityCollection().get(directoryServiceID);
        if (directoryService == null) {
             throw new Exception("DirectoryService " + directoryServiceID + " Does Not Exist - Cannot Delete");
        }
        try {
            DirectoryServiceFactory factory = new DirectoryServiceFactory();
            factory.deleteFromStorage(directoryService);
            getEntityCollection().remove(directoryServiceID);
        } catch (Exception ex) {
            _logger.warn("Unable to delete directoryService: [" + directoryServiceID + "] " + ex.getMessage());
            throw new Exception("Unable to delete directoryService: " + ex.getMessage());
        }

                // Runs after a successful delete, so the list always mirrors the collection.
                generateOrderedServicesList();

    }

    @Override
    protected void handleCreateEntity(RootEntity entity)
        throws Exception
    {
        DirectoryService directoryService = (DirectoryService)entity;
        // A cached entry with the same name rejects creation before anything is stored.
        DirectoryService existingDirectoryService = (DirectoryService)getEntityCollection().get(directoryService.getName());
        if (existingDirectoryService != null) {
             throw new Exception("DirectoryService " + directoryService.getName() + " Already Exists");
        }
        try {
            DirectoryServiceFactory factory = new DirectoryServiceFactory();
            factory.toStorage(directoryService);
            getEntityCollection().put(directoryService.getName(), directoryService);
            _logger.debug("*** DirectoryService added successfully ***..");
        } catch (Exception ex) {
            throw new Exception("Unable to create directoryService: " + ex.getMessage());
        }

                // Reached only when the create succeeded, so the new service now takes its
                // priority position in the ordered list.
                generateOrderedServicesList();
    }

    @Override
    protected void handleUpdateEntity(RootEntity sourceEntity, RootEntity entity) throws Exception
    {
        DirectoryService directoryService = (DirectoryService)entity;
        DirectoryService existingDirectoryService = (DirectoryService)getEntityCollection().get(directoryService.getName());
        if (existingDirectoryService == null) {
             throw new Exception("DirectoryService " + directoryService.getName() + " Does Not Exist");
        }
        try {
            DirectoryServiceFactory factory = new DirectoryServiceFactory();
            // Copies the existing ID onto the incoming object before storing. The update then
            // replaces the same identity, and the put keeps the same name key.
            directoryService.setID(existingDirectoryService.getID());
            factory.toStorage(directoryService);
            getEntityCollection().put(directoryService.getName(), directoryService);
            _logger.debug("*** DirectoryService updated successfully ***..");
        } catch (Exception ex) {
            throw new Exception("Unable to update directoryService: " + ex.getMessage());
        }

                // Rebuilt because the update may have changed the service's priority, and that can
                // move it within the ordered list.
                generateOrderedServicesList();
    }
}
