/*
 * Manages ExtensionPackage entities, and on initialization redeploys every cached package. First
 * it undeploys each one and cleans the jar deployment location. It then deploys the packages with
 * no dependsOn value, and after those the packages that declare one. UI resources are registered
 * for the whole collection after deployment, and also when the collection is empty. Delete first
 * calls checkInUseDependencies, so a refusal there throws before storage or the cache change.
 * getDependentExtensionPackages answers which packages name a given package in their manifest's
 * dependsOn. Create and update follow the same name-keyed, storage-first pattern used by the other
 * managers.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.ExtensionPackageFactory;
import com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory;
import com.brilabex.relationships.RelationshipTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class ExtensionPackageManager extends BaseManager {

    /**
     * Volatile, so the double-checked null test in getInstance sees a fully constructed manager.
     */
    private volatile static ExtensionPackageManager singleton = null;
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ExtensionPackageManager.class);

    private ExtensionPackageManager() {
    this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackages;
    this._entityType = RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackage;
    initializeAvatar();
    }

    @Override
    public RootEntity fromJSON(JSONObject jsonObject) throws Exception {
        return ExtensionPackage.fromJSON(jsonObject);
    }

    @Override
    public RootEntity fromXML(Element xmlElement) throws Exception {
        return ExtensionPackage.fromXML(xmlElement);
    }

    @Override
    public void initializeCollection() {
    super.initializeCollection();

    /**
    *   If the entity collection is empty, just clean the jar deployment location.
    *
    * Otherwise all packages are undeployed first; packages without dependencies
    * are deployed in phase 1, and those with dependencies are collected in the
    * phase2Deployment list and deployed afterwards.
    */

    if (getEntityCollection().size() > 0) {
        // Undeploys every package before any deploy. Only IOException is caught and logged; any
        // other exception thrown here ends initializeCollection.
        for (RootEntity rootEntity : getEntityCollection().values()) {
        ExtensionPackage xp = (ExtensionPackage) rootEntity;
        try {
            xp.undeploy();
        } catch (IOException e) {
            _logger.error("Unable To UnDeploy " + xp.getName() + " : " + e.getMessage());
        }
        }

        // Cleaned once, after all undeploys and before the first deploy, so both phases start from
        // an empty location.
        ExtensionPackageUtilities.cleanJarDeploymentLocation();

        // Holds, keyed by name, the packages whose manifest declares a dependency. They are
        // deferred until every package without one has been deployed.
        RootEntityCollection phase2Deployment = new RootEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackage);
        for (RootEntity rootEntity : getEntityCollection().values()) {
        ExtensionPackage xp = (ExtensionPackage) rootEntity;
        String dependsOn = xp.getManifest().getDependsOn();
        // A null or empty dependsOn puts the package in phase 1. Any other value sends it to phase
        // 2.
        if (StringUtilities.isNullOrEmpty(dependsOn)) {
            try {
            if (_logger.isDebugEnabled()) {
                _logger.debug("PHASE 1 ExtensionPackage deployment [package: {}]", xp.getName());
            }
            // A failed deploy is logged and the loop moves on, so the remaining packages are still
            // deployed.
            xp.deploy();
            } catch (IOException e) {
            _logger.error("Unable To Deploy " + xp.getName() + " : " + e.getMessage());
            }
        } else {
            phase2Deployment.put(xp.getName(), xp);
        }
        }

        // Phase 2 Deployment, PackageDepends
        for (RootEntity rootEntity : phase2Deployment.values()) {
        ExtensionPackage xp = (ExtensionPackage) rootEntity;
        try {
            String dependsOn = xp.getManifest().getDependsOn();
            if (_logger.isDebugEnabled()) {
                _logger.debug("PHASE 2 ExtensionPackage deployment [package: {}, dependsOn: {}]", xp.getName(), dependsOn);
            }
            // Phase 2 packages are deployed in the iteration order of phase2Deployment, with no
            // ordering among themselves. Each IOException is logged without stopping the loop.
            xp.deploy();
        } catch (IOException e) {
            _logger.error("Unable To Deploy " + xp.getName() + " : " + e.getMessage());
        }
        }
    } else {
        // no packages; clear the jar deployment location
        ExtensionPackageUtilities.cleanJarDeploymentLocation();
    }

    /** UI resources are registered after all packages have been deployed */
    try {
            // Runs in both branches and after failed deploys too, and it is passed the full
            // collection, not just the packages that deployed.
            ExtensionPackageUtilities.registerAllUIResources(getEntityCollection());
        } catch (IOException e) {
            _logger.error("Unable To Register All UI Resources : " + e.getMessage());
        }
    }

    @Override
    public RootEntity getSkeletonInstance() throws Exception {
        return new ExtensionPackage();
    }


    public static ExtensionPackageManager getInstance() {
        if (singleton == null) {
            synchronized (ExtensionPackageManager.class) {
                if (singleton == null) {
                    singleton = new ExtensionPackageManager();
                }
            }
        }

        return singleton;
    }


    @Override
    public RootEntityFactory getEntityFactory() {
        return new ExtensionPackageFactory();
    }


    @Override
    public ExtensionPackage getEntity(String ID) {
        return (ExtensionPackage) super.getEntity(ID);
    }


    @Override
    public ExtensionPackage getEntityDirect(String ID) {
        return (ExtensionPackage) super.getEntityDirect(ID);
    }


    @Override
    protected void handleDeleteEntity(String extensionName)
        throws Exception
    {
        // The name is the cache key. A missing package throws before the in-use check runs.
        ExtensionPackage extension = (ExtensionPackage)getEntityCollection().get(extensionName);
        if (extension == null) {
            throw new Exception("Extension " + extensionName + " Does Not Exist - Cannot Delete");
        }

        // Make sure the extension package can be removed before deleting it
        extension.checkInUseDependencies();

        // Storage is deleted before the cache entry is removed, so a storage failure leaves the
        // package cached.
        try {
            ExtensionPackageFactory factory = new ExtensionPackageFactory();
            factory.deleteFromStorage(extension);
            getEntityCollection().remove(extensionName);
        } catch (Exception ex) {
            _logger.warn("Unable to delete Extension: [" + extensionName + "] " + ex.getMessage());
            // Unlike the other handlers, this keeps the original exception as the cause and reuses
            // its message unchanged.
            throw new Exception(ex.getMessage(), ex);
        }
    }


    @Override
    protected void handleUpdateEntity(RootEntity sourceEntity, RootEntity entity) throws Exception
    {
        ExtensionPackage extension = (ExtensionPackage)entity;
        // Update requires a cached package with the same name. A missing one throws before
        // anything is written.
        ExtensionPackage existingExtension = (ExtensionPackage)getEntityCollection().get(extension.getName());
        if (existingExtension == null) {
            throw new Exception("Extension " + extension.getName() + " Does Not Exist");
        }
        try {
            ExtensionPackageFactory factory = new ExtensionPackageFactory();
            // Takes over the cached package's ID, so the stored record and the cached entry under
            // this name are both replaced.
            extension.setID(existingExtension.getID());
            factory.toStorage(extension);
            getEntityCollection().put(extension.getName(), extension);
            _logger.debug("*** Extension updated successfully ***..");
        } catch (Exception ex) {
            throw new Exception("Unable to update Extension: " + ex.getMessage());
        }
    }


    @Override
    protected void handleCreateEntity(RootEntity entity)
        throws Exception
    {
        ExtensionPackage extension = (ExtensionPackage)entity;
        ExtensionPackage existingExtension = (ExtensionPackage)getEntityCollection().get(extension.getName());
        // A duplicate name is rejected before any storage write.
        if (existingExtension != null) {
            throw new Exception("ExtensionPackage [ " + extension.getName() + " ]: already exists");
        }
        try {
            ExtensionPackageFactory factory = new ExtensionPackageFactory();
            factory.toStorage(extension);
            getEntityCollection().put(extension.getName(), extension);
            _logger.debug("*** Extension added successfully ***..");
        } catch (Exception ex) {
            throw new Exception("Unable to create Extension: " + ex.getMessage());
        }
    }

    /**
     * Returns the names of packages whose dependsOn equals dependencyPackage, in collection
     * iteration order. It returns an empty list when none match. For example, if A and C both
     * declare dependsOn "B", the call for "B" returns A and C.
     */
    public List<String> getDependentExtensionPackages(String dependencyPackage) {
            List<String> dependentPackages = new ArrayList<String>();
            for (RootEntity rootEntity : getEntityCollection().values()) {
                ExtensionPackage xp = (ExtensionPackage) rootEntity;
            if (xp.getName() != dependencyPackage) {
                String dependsOn = xp.getManifest().getDependsOn();
                // Packages without a dependency never match. The comparison is on the whole
                // string, so a dependsOn of "B,C" does not match "B".
                if (StringUtilities.isNonEmpty(dependsOn) && dependsOn.equals(dependencyPackage)) {
                dependentPackages.add(xp.getName());
                }
            }
            }
            return dependentPackages;
        }
}
