/*
 * Builds two Rhino top-level scopes on first request, caches them in static fields and returns the
 * same objects to every later caller. Both start from the standard JavaScript objects with the
 * Java-reaching globals removed, and both define every registered script function library as
 * hidden global functions. The expanded scope also holds the data slots me, principal and
 * parameters, one wrapped entity collection per manager, and the script logger. Each build runs
 * under a lock on ScriptableObject.class, so the first call to each method fixes that scope's
 * content and later changes to libraries are not seen.
 */
package com.brilabex.dsl.engine;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.scriptfunctionlibraries.ScriptFunctionLibrary;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.DataTagManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.LocalizationTableManager;
import com.brilabex.system.managers.LogManager;
import com.brilabex.system.managers.MediaEntityManager;
import com.brilabex.system.managers.MenuManager;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.system.managers.NetworkManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.ResourceManager;
import com.brilabex.system.managers.ScriptFunctionLibraryManager;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.managers.UserManager;

import java.util.Collection;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.slf4j.Logger;

public class DSLScopeBuilder {

	/**
	 * Null until the first createMinimalScope call, then shared by all callers.
	 */
	private static ScriptableObject _minimalScope = null;
	private static ScriptableObject _expandedScope = null;
	
	/**
	 * Keyed to DSLScript and exposed to scripts as the global logger in the expanded scope.
	 */
	private static Logger _logger = LogUtilities.getInstance().getScriptLogger(DSLScript.class);
	
	/**
	 * These global names hold the same strings as the matching DSLScript constants.
	 */
	public static final String PARAMETERS = "parameters";
	public static final String LOGGER = "logger";
	public static final String ME = "me";
	public static final String PRINCIPAL = "principal";
	
	/**
	 * Create a minimal scope, for preprocessing scripts
	 */
	public static ScriptableObject createMinimalScope(Context context) {
		
			// Both builder methods use this one lock, so building either scope blocks the other
			// method. Checking and assigning inside the lock lets only one thread build the scope.
			synchronized (ScriptableObject.class) {
			if (_minimalScope == null) {
				
				// Only the context passed on the first call is used; contexts passed on later
				// calls are ignored because the cached scope is returned.
				_minimalScope = context.initStandardObjects();
				
				//Remove Java access and other scriptable classes that scripts should not reach
				_minimalScope.delete("Packages");
				_minimalScope.delete("getClass");
				_minimalScope.delete("JavaAdapter");
				_minimalScope.delete("JavaImporter");
				_minimalScope.delete("Continuation");
				// Removing the package roots means a script that names java, org and the like gets
				// a reference error instead of a Java package object.
				_minimalScope.delete("java");
				_minimalScope.delete("javax");
				_minimalScope.delete("org");
				_minimalScope.delete("com");
				_minimalScope.delete("edu");
				_minimalScope.delete("net");
				
				//Load some easy function definitions
				Collection<RootEntity> entities = ScriptFunctionLibraryManager.getInstance().getEntityCollection().values();
				// The library collection is read once here, so libraries registered after the
				// first build never appear in this scope.
				for(RootEntity entity : entities)
				{
					ScriptFunctionLibrary lib = (ScriptFunctionLibrary)entity;
					try {
						// Each name is looked up as a method on the loaded class and defined as a
						// global function, and DONTENUM keeps these functions out of for-in over
						// the global. A missing class or method throws and the library is skipped,
						// though names defined before the failure stay.
						_minimalScope.defineFunctionProperties(lib.getFunctionNames().toArray(new String[]{}), Class.forName(lib.getClassName()), ScriptableObject.DONTENUM);
					}
					catch(Exception e) {
						//Libraries that cannot be loaded are skipped
					}
				}
			}
		}
		// Callers receive the cached object itself, not a per-call copy.
		return _minimalScope;
	}
	
	
	/**
	 * Create the full scope for running the dsl
	 */
	public static ScriptableObject createExpandedScope(Context context) {
		
		
		synchronized (ScriptableObject.class) {
			if (_expandedScope == null) {

				// Built from its own standard objects, not layered on the minimal scope.
				_expandedScope = context.initStandardObjects();
			
				//Remove Java access and other scriptable classes that scripts should not reach
				_expandedScope.delete("Packages");
				_expandedScope.delete("getClass");
				_expandedScope.delete("JavaAdapter");
				_expandedScope.delete("JavaImporter");
				_expandedScope.delete("Continuation");
				_expandedScope.delete("java");
				_expandedScope.delete("javax");
				_expandedScope.delete("org");
				_expandedScope.delete("com");
				_expandedScope.delete("edu");
				_expandedScope.delete("net");
				
				//Create the data scopes
				ScriptableObject.putProperty(_expandedScope, ME, Undefined.instance);
				// These slots are defined with the value undefined, so a script that reads one
				// before it is filled gets undefined rather than a reference error.
				ScriptableObject.putProperty(_expandedScope, PRINCIPAL, Undefined.instance);
				ScriptableObject.putProperty(_expandedScope, PARAMETERS, Undefined.instance);
				
				// Each collection is published under its relationship type's enum constant name,
				// for example Things. javaToJS wraps it with the wrap factory of the context
				// current on this thread at build time.
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.ApplicationKeys.name(), Context.javaToJS(ApplicationKeyManager.getInstance().getEntityCollection(), _expandedScope));
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.Things.name(), Context.javaToJS(ThingManager.getInstance().getEntityCollection(), _expandedScope));
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.ThingShapes.name(), Context.javaToJS(ThingShapeManager.getInstance().getEntityCollection(), _expandedScope));
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.DataShapes.name(), Context.javaToJS(DataShapeManager.getInstance().getEntityCollection(), _expandedScope));
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.ThingTemplates.name(), Context.javaToJS(ThingTemplateManager.getInstance().getEntityCollection(), _expandedScope));
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.ModelTags.name(), Context.javaToJS(ModelTagManager.getInstance().getEntityCollection(), _expandedScope));
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.DataTags.name(), Context.javaToJS(DataTagManager.getInstance().getEntityCollection(), _expandedScope));
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.Networks.name(), Context.javaToJS(NetworkManager.getInstance().getEntityCollection(), _expandedScope));
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.Resources.name(), Context.javaToJS(ResourceManager.getInstance().getEntityCollection(), _expandedScope));
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.Logs.name(), Context.javaToJS(LogManager.getInstance().getEntityCollection(), _expandedScope));
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.MediaEntities.name(), Context.javaToJS(MediaEntityManager.getInstance().getEntityCollection(), _expandedScope));
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.Menus.name(), Context.javaToJS(MenuManager.getInstance().getEntityCollection(), _expandedScope));
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.LocalizationTables.name(), Context.javaToJS(LocalizationTableManager.getInstance().getEntityCollection(), _expandedScope));
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.Organizations.name(), Context.javaToJS(OrganizationManager.getInstance().getEntityCollection(), _expandedScope));
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.Users.name(), Context.javaToJS(UserManager.getInstance().getEntityCollection(), _expandedScope));
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.Groups.name(), Context.javaToJS(GroupManager.getInstance().getEntityCollection(), _expandedScope));
				ScriptableObject.putProperty(_expandedScope, LOGGER, Context.javaToJS(_logger, _expandedScope));
				ScriptableObject.putProperty(_expandedScope, BrilabexRelationshipTypes.Subsystems.name(), Context.javaToJS(SubsystemManager.getInstance().getEntityCollection(), _expandedScope));
			
				//Load some easy function definitions
				Collection<RootEntity> entities = ScriptFunctionLibraryManager.getInstance().getEntityCollection().values();
				for(RootEntity entity : entities)
				{
					ScriptFunctionLibrary lib = (ScriptFunctionLibrary)entity;
					try {
						// Loads libraries the same way as the minimal scope; a library that fails
						// to load is skipped without any log entry.
						_expandedScope.defineFunctionProperties(lib.getFunctionNames().toArray(new String[]{}), Class.forName(lib.getClassName()), ScriptableObject.DONTENUM);
					}
					catch(Exception e) {
						//Libraries that cannot be loaded are skipped
					}
				}				
			}
		}
		return _expandedScope;
	}
}
