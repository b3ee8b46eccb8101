/*
 * Keeps the in-memory collection of things, moves each thing through its lifecycle, and mirrors
 * create, update and delete into storage through a ThingFactory. Alongside the collection it keeps
 * identifierMap, which maps "*"-prefixed identifiers to thing names, so getEntity and
 * getEntityDirect accept either a name or an identifier. Create, update and delete check the
 * collection first, then change the identifier map, storage and the collection. They undo
 * identifier changes on failure and notify the federation subsystem, when it is enabled, only
 * after success. The start, initialize, stop and notification passes log each failure and
 * continue, while the subscription and binding passes stop at the first failure.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.subsystems.federation.FederationSubsystem;
import com.brilabex.things.ConfiguredThing;
import com.brilabex.things.Thing;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.HashMap;

public class ThingManager extends BaseManager {
	/**
	 * Keys are '*' followed by a thing's identifier, and values are thing names: a thing named
	 * Pump1 with identifier ABC is stored as "*ABC" -> "Pump1". Only insertIdentifier and
	 * updateIdentifier add entries.
	 */
	protected HashMap<String, String> identifierMap = new HashMap<String, String>();
    protected org.slf4j.Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingManager.class);	
	
	/**
	 * Only getInstance calls this constructor; it sets both relationship types before
	 * initializeAvatar runs.
	 */
	private ThingManager() {
		_collectionType = com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.Things;		
		_entityType = com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.Thing;
		initializeAvatar();
	}

	public void initializeCollection() {
		super.initializeCollection();
		// After the base collection loads, each thing's identifier is registered. A duplicate
		// identifier is only logged as a warning, so the first thing seen keeps the key and the
		// later thing cannot be found by identifier.
		for(RootEntity entity : this.getEntityCollection().values()) {
			Thing thing = (Thing)entity;
			try {
				insertIdentifier(thing);
			} catch(Exception ex) {
				_logger.warn(ex.getMessage());
			}
		}
	}
	
	public RootEntity fromJSON(org.json.JSONObject jsonObject) throws Exception {
		return Thing.fromJSON(jsonObject);
	}

	public RootEntity fromXML(org.w3c.dom.Element element) throws Exception {
		return Thing.fromXML(element);
	}

	public RootEntity getSkeletonInstance() throws Exception  {
		// Builds an unsaved ConfiguredThing that is bound to the GenericThing template looked up
		// from ThingTemplateManager.
		ConfiguredThing thing = new ConfiguredThing();
		thing.setThingTemplateName("GenericThing");
		thing.setThingTemplate(ThingTemplateManager.getInstance().getEntity("GenericThing"));
		return thing;
	}

    /**
     * Declaring this volatile, together with the second null check inside the lock in getInstance,
     * lets threads skip the lock once the instance exists while still seeing a fully constructed
     * manager.
     */
    private static volatile ThingManager singleton = null;
    
    public static ThingManager getInstance() {
        if(singleton == null) {
            synchronized(ThingManager.class) {
                if(singleton == null) {
                    singleton = new ThingManager();
                }
            }
        }
        return singleton;
    }
	
    /**
     * The argument must include the leading '*'; when no thing owns the identifier, the result is
     * null.
     */
    public String getNameForIdentifier(String id) {
    	return identifierMap.get(id);
    }
    
    /**
     * Expects a non-empty name, because an empty string makes charAt(0) throw
     * StringIndexOutOfBoundsException.
     */
    public boolean isIdentifierName(String name) {
    	return name.charAt(0) == '*';
    }
    
    /**
     * A name such as "*ABC" is resolved through identifierMap and may come back null, while any
     * other name is returned unchanged.
     */
    public String getActualThingName(String name) {
    	if(isIdentifierName(name)) {
    		return getNameForIdentifier(name);
    	} else {
    		return name;
    	}
    }
    
    /**
     * Start all managed things in the collection
     */    
    public void startAllThings() {
		// Skips disabled things and things that are already running. A thing whose start throws is
		// logged and disabled, so later passes here that check isEnabled leave it alone.
		for(RootEntity entity : this.getEntityCollection().values()) {
			Thing thing = (Thing)entity;
			if(thing.isEnabled() && !thing.isRunning()) {
				if(_logger.isDebugEnabled()) _logger.debug("Starting " + thing.getName());
				try {
				    // start the thing
					thing.start();
				} catch (Throwable eInitialize) {
					// an error occured on start - need to disable this thing
					_logger.error("Unable To Start Thing : " + thing.getName() + " - " + eInitialize.getMessage());
					thing.setEnabled(false);
				}
			}
		}
    }
    
    /**
     * Initialize all managed things in the collection
     */    
    public void initializeAllThings() {
		// Only enabled things are initialized, and a failure disables the thing, which makes
		// startAllThings skip it afterward.
		for(RootEntity entity : this.getEntityCollection().values()) {
			Thing thing = (Thing)entity;
			if(thing.isEnabled()) {
				if(_logger.isDebugEnabled()) _logger.debug("Initializing " + thing.getName());
				try {
				    // initialize the thing - this performs valdiations that are needed prior to thing running
					thing.initialize();
				} catch (Throwable eInitialize) {
				    // an error occured on initialization - need to disable this thing
					_logger.error("Unable To Initialize Thing : " + thing.getName() + " - " + eInitialize.getMessage());
					thing.setEnabled(false);
				}
			}
		}
    }    

	/**
     * Send the post start notification to all enabled and running things
     */    
    public void sendPostStartNotifications() {
    	// The super-user context is placed on the current thread for the callbacks and cleared
    	// after the loop. Each thing's failure is caught inside the loop, so one failing thing
    	// neither skips the clear nor the remaining things.
    	ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
		for(RootEntity entity : this.getEntityCollection().values()) {
			Thing thing = (Thing)entity;
			if(!thing.isEnabled() || !thing.isRunning()) continue;
			try {
				thing.postStartNotification();
			} catch (Throwable ePostStart) {
				_logger.error("Error Sending Post Start Notification for : " + thing.getName() + " - " + ePostStart.getMessage());
			}
		}
		ThreadLocalContext.clearSecurityContext();
    }

    /**
     * Stop all managed things in the collection
     */    
    public void stopAllThings() {
		// A thing that throws on stop is only logged and stays enabled.
		for(RootEntity entity : this.getEntityCollection().values()) {
			Thing thing = (Thing)entity;
			if(thing.isEnabled() && thing.isRunning()) {
		        if(_logger.isDebugEnabled()) _logger.debug("Stopping " + thing.getName());
				try {
					thing.stop();
				} catch (Throwable eStop) {
					_logger.error("Unable To Stop Thing : " + thing.getName() + " - " + eStop.getMessage());
				}				
			}
		}
    }
    
    /**
     * Cleanup the runtime memory of all things
     */    
    public void cleanupRuntimeMemory() {
		// Runs on every entity, whatever its enabled or running state.
		for(RootEntity entity : this.getEntityCollection().values()) {
			if(_logger.isDebugEnabled()) _logger.debug("Cleaning runtime memory for " + entity.getName());
			entity.cleanupRuntimeMemory();
		}
    }
    
    /**
     * Creates a new factory on each call, and the create, update and delete paths cast the result
     * back to ThingFactory.
     */
    public com.brilabex.persistence.neo4j.factories.entities.RootEntityFactory getEntityFactory() {
    	return new com.brilabex.persistence.neo4j.factories.entities.ThingFactory();
    }

    /**
     * A name that is empty or does not start with '*' is looked up directly. "*ABC" is first
     * translated to its thing name, and if no thing owns it, the base lookup receives null.
     */
    public Thing getEntity(String entityName) {
    	if(entityName.length() > 0 && entityName.charAt(0) == '*')
    		return (Thing)super.getEntity(getNameForIdentifier(entityName));
    	else
    		return (Thing)super.getEntity(entityName);
    }

    /**
     * Applies the same identifier translation as getEntity, but to the base direct lookup.
     */
    public Thing getEntityDirect(String entityName) {
    	if(entityName.length() > 0 && entityName.charAt(0) == '*')
    		return (Thing)super.getEntityDirect(getNameForIdentifier(entityName));
    	else
    		return (Thing)super.getEntityDirect(entityName);
    }

    public Thing handleReadEntity(String entityName) {
        // Returns a separate object loaded from storage by the running thing's ID, with the
        // running thing's properties set on it. It returns null when the name is not in the
        // collection or the read fails, and the collection itself is never changed.
        RootEntity entity = this.getEntityCollection().get(entityName);
        Thing readThing = null;
        Thing runningThing = (Thing)entity;
        if (runningThing!= null) {
        	com.brilabex.persistence.neo4j.factories.entities.ThingFactory factory = new com.brilabex.persistence.neo4j.factories.entities.ThingFactory();
            try {
                readThing = factory.fromStorage(runningThing.getID());
                readThing.initializeEntity();
                readThing.setProperties(runningThing.getProperties());
            } catch(Exception ex) {
            	_logger.error("Unable to read thing : " + entityName + " : " + ex.getMessage());
            }
        }

        return readThing;
    }
    	
    /**
     * Delete a thing.
     */
	protected void handleDeleteEntity(String entityName) throws Exception {
		Thing existingThing = (Thing)this.getEntityCollection().get(entityName);
        // A missing name fails before anything is touched.
        if(existingThing == null) throw new Exception("Thing " + entityName + " Does Not Exist - Cannot Delete");

		// deactivate our thing first - this will deactivate all of the listeners and subscriptions
        try { 
        	existingThing.deactivate(); 
        	existingThing.setEnabled(false);

		    // once the thing has been deactivated and disabled, we can finish the cleanup and delete
        	try { existingThing.dispose(); } catch (Exception e) { _logger.warn("Unable to dispose thing: [" + entityName + "] " + e.getMessage()); }
        	// Storage deletion runs only when the thing has an ID. Its failure, like a dispose
        	// failure, is only logged, and removal from memory still follows.
        	if(existingThing.hasID()) {
		        try { 
		        	com.brilabex.persistence.neo4j.factories.entities.ThingFactory factory = (com.brilabex.persistence.neo4j.factories.entities.ThingFactory)this.getEntityFactory();
		        	factory.deleteFromStorage(existingThing);
		        } catch (Exception ex) { _logger.warn("Unable to delete thing: [" + entityName + "] " + ex.getMessage()); }
	        }
        	
        	// If deactivate or setEnabled throws, this step and the collection removal are
        	// skipped, and the wrapped exception leaves the thing registered under both its name
        	// and its identifier.
        	this.removeIdentifier(existingThing);
			getEntityCollection().remove(entityName);
        }
        catch(Exception ex) {
        	throw new Exception("Unable to delete thing: [" + entityName + "] " + ex.getMessage());
        }
        
        // Federation hears of the delete only after a successful removal, because every failure
        // above rethrows before this point.
        FederationSubsystem federationSubsystem = FederationSubsystem.getSubsystemInstance();
        if (federationSubsystem.isEnabled()) {
            federationSubsystem.notifyThingDeleted(existingThing);        	
        }       
	}
	
	/**
	 * Removes the thing from memory only: unlike handleDeleteEntity, it does no dispose and no
	 * storage delete. The thing's current name must match its collection key for the removal to
	 * take effect.
	 */
	public void removeTransientThing(Thing thing) throws Exception {
        try {
			// deactivate our thing first - this will deactivate all of the listeners and subscriptions
        	thing.deactivate();
        	thing.setEnabled(false);

		    // once the thing has been deactivated and disabled, we can finish the cleanup and delete
	        this.removeIdentifier(thing);
			getEntityCollection().remove(thing.getName());
        }
        catch(Exception ex) {
        	throw new Exception("Unable to delete thing: [" + thing.getName() + "] " + ex.getMessage());
        }
        
        FederationSubsystem federationSubsystem = FederationSubsystem.getSubsystemInstance();
        if (federationSubsystem.isEnabled()) {
            federationSubsystem.notifyThingDeleted(thing);   
        }
	}
    
    /**
     * Creates a new Thing, optionally inserts it into the database and puts it in the thing collection
     * @param thing The thing to add to the collection
     */
    public void createThing(Thing thing, boolean saveToStorage) throws Exception {
    	// The duplicate-name check runs before any change, so a rejected name leaves the
    	// identifier map and storage untouched.
    	Thing existingThing = (Thing)getEntityCollection().get(thing.getName());
        if(existingThing != null) throw new Exception("Thing " + thing.getName() + " Already Exists");

        // The flag tells the catch whether to undo the map entry. A duplicate identifier throws
        // from insertIdentifier before the flag is set, so the other thing's entry is not removed.
        boolean identifierInserted = false;
        try {
			insertIdentifier(thing);
			identifierInserted = true;
			if(saveToStorage) {
				com.brilabex.persistence.neo4j.factories.entities.ThingFactory factory = (com.brilabex.persistence.neo4j.factories.entities.ThingFactory)this.getEntityFactory();
				factory.toStorage(thing);
			}
			// The thing enters the collection only after the optional save succeeds, so a failed
			// save also keeps it out of memory.
			getEntityCollection().put(thing.getName(), thing);
			if(_logger.isDebugEnabled()) _logger.debug("*** Thing added successfully ***..");
		} catch (Exception ex) {
			if(identifierInserted) this.removeIdentifier(thing);
			throw new Exception("Unable to create thing: " + thing.getName() + " : " + ex.getMessage());
		}
        
        FederationSubsystem federationSubsystem = FederationSubsystem.getSubsystemInstance();
        if (federationSubsystem.isEnabled()) {
            federationSubsystem.notifyThingUpdated(thing); 
        }
    }

	/**
	 * Always persists, by delegating to createThing with saveToStorage set to true.
	 */
	protected void handleCreateEntity(RootEntity entity) throws Exception {
	    Thing thing = (Thing)entity;
	    this.createThing(thing, true);
	}
	
    /**
     * Updates a thing in the collection
     * @param newEntity The thing definition to update
     */
    protected void handleUpdateEntity(RootEntity oldEntity, RootEntity newEntity) throws Exception {
    	Thing thing = (Thing)newEntity;
        Thing existingThing = (Thing)getEntityCollection().get(thing.getName());
        if(existingThing == null) throw new Exception("Thing " + thing.getName() + " Does Not Exist");

        // The existing identifier is removed first, so a thing that keeps the same identifier does
        // not collide with its own old entry in insertIdentifier.
        this.removeIdentifier(existingThing);
        boolean identifierInserted = false;
        try {
			insertIdentifier(thing);
			identifierInserted = true;
        	com.brilabex.persistence.neo4j.factories.entities.ThingFactory factory = (com.brilabex.persistence.neo4j.factories.entities.ThingFactory)this.getEntityFactory();
        	// Carries the stored ID of the current thing over to the new definition before it is
        	// written.
        	thing.setID(existingThing.getID());
            factory.toStorage(thing);
			// The old instance is deactivated only after the new definition is stored, and is then
			// replaced under the same name.
			existingThing.deactivate();
	        getEntityCollection().put(thing.getName(), thing);
			if(_logger.isDebugEnabled()) _logger.debug("*** Thing updated successfully ***..");
		} catch (Exception ex) {
			// Rollback removes the new identifier if it was added, then restores the old one. For
			// example, with old identifier ABC and new XYZ already owned by another thing, the
			// insert throws with the flag still false, so "*XYZ" keeps its owner and "*ABC" is put
			// back.
			if(identifierInserted) this.removeIdentifier(thing);
			insertIdentifier(existingThing);
			throw new Exception("Unable to update thing: " + ex.getMessage());
		}

        FederationSubsystem federationSubsystem = FederationSubsystem.getSubsystemInstance();
        if (federationSubsystem.isEnabled()) {
            federationSubsystem.notifyThingUpdated(thing);        	
        }        
    }

    /**
     * Touches only enabled, running things. The first activation that throws is logged and
     * rethrown, so things later in iteration order are not processed.
     */
    public void activateAllSubscriptions() throws Exception {
		for(RootEntity entity : this.getEntityCollection().values()) {
			Thing thing = (Thing)entity;			
			if(!thing.isEnabled() || !thing.isRunning()) continue;
	        try { 
	        	thing.getOutgoingSubscriptionProcessor().activateSubscriptions();
	        }
	        catch(Exception ex) { 
	            _logger.error("Error Activating Subscriptions for : " + thing.getName());
	            throw ex;
	        }
		}    	
    }
    
    /**
     * Applies the same filter and stop-at-first-failure rule as activateAllSubscriptions, but to
     * deactivation.
     */
    public void deactivateAllSubscriptions() throws Exception {
		for(RootEntity entity : this.getEntityCollection().values()) {
			Thing thing = (Thing)entity;			
			if(!thing.isEnabled() || !thing.isRunning()) continue;
	        try { 
	        	thing.getOutgoingSubscriptionProcessor().deactivateSubscriptions();
	        }
	        catch(Exception ex) { 
	            _logger.error("Error Deactivating Subscriptions for : " + thing.getName());
	            throw ex;
	        }
		}    	
    }
    
    /**
     * Applies the same filter and stop-at-first-failure rule, here to outgoing property bindings.
     */
    public void activateAllPropertyBindings() throws Exception {
		for(RootEntity entity : this.getEntityCollection().values()) {
			Thing thing = (Thing)entity;			
			if(!thing.isEnabled() || !thing.isRunning()) continue;
	        try { 
	            // activate property bindings
	        	thing.getOutgoingPropertyBindingProcessor().activatePropertyBindings();
	        }
	        catch(Exception ex) { 
	            _logger.error("Error Activating Bindings for : " + thing.getName());
	            throw ex;
	        }
		}    	
    }
    
    /**
     * Mirrors activateAllPropertyBindings for deactivation, and also stops at the first failure.
     */
    public void deactivateAllPropertyBindings() throws Exception{
		for(RootEntity entity : this.getEntityCollection().values()) {
			Thing thing = (Thing)entity;			
			if(!thing.isEnabled() || !thing.isRunning()) continue;
	        try { 
	            // deactivate property bindings
	        	thing.getOutgoingPropertyBindingProcessor().deactivatePropertyBindings();
	        }
	        catch(Exception ex) { 
	            _logger.error("Error Deactivating Bindings for : " + thing.getName());
	            throw ex;
	        }
		}  
    }
    
	/**
	 * The old key is removed before the duplicate check, so keeping the same identifier does not
	 * collide with itself. If the new identifier is a duplicate, the old mapping is put back
	 * before the exception is thrown.
	 */
	public void updateIdentifier(Thing thing, String oldIdentifier) throws Exception {
		if(StringUtilities.isNonEmpty(oldIdentifier))
			identifierMap.remove('*' + oldIdentifier);
		if(StringUtilities.isNonEmpty(thing.getIdentifier())) {
			if(identifierMap.containsKey('*' + thing.getIdentifier())) {
				if(StringUtilities.isNonEmpty(oldIdentifier))
					identifierMap.put('*' + oldIdentifier, thing.getName());
				throw new Exception("Duplicate Thing Identifiers Detected for " + thing.getName() + " and " + identifierMap.get('*' + thing.getIdentifier()));
			} else {
				// With old identifier ABC and new XYZ, "*ABC" is removed and "*XYZ" -> the thing's
				// name is added. If the new identifier is empty, only the old key is removed.
				identifierMap.put('*' + thing.getIdentifier(), thing.getName());
			}
		}
	}
	
	/**
	 * Does nothing when the thing's identifier is empty.
	 */
	protected void removeIdentifier(Thing thing) {
		if(StringUtilities.isNonEmpty(thing.getIdentifier()))
			identifierMap.remove('*' + thing.getIdentifier());
	}
	
	/**
	 * Things with an empty identifier are allowed and never enter the map. A duplicate throws
	 * without changing the existing entry, and the message names both things.
	 */
	protected void insertIdentifier(Thing thing) throws Exception {
		if(StringUtilities.isNonEmpty(thing.getIdentifier())) {
			if(identifierMap.containsKey('*' + thing.getIdentifier())) {
				throw new Exception("Duplicate Thing Identifiers Detected for " + thing.getName() + " and " + identifierMap.get('*' + thing.getIdentifier()));
			} else {
				identifierMap.put('*' + thing.getIdentifier(), thing.getName());
			}
		}
	}
}
