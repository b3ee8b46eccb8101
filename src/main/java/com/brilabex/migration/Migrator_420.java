/*
 * Migration step from 4.2.0 to 5.0.0. It removes the entries keyed XmppSubsystemAdmin from the
 * imported things and thing templates, and XmppSubsystemAdminThing from the thing packages. It
 * also deletes the ConnectionList configuration table from each imported user that has one. A
 * category that is absent from the import is skipped.
 */
package com.brilabex.migration;

import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.users.User;
import com.brilabex.types.ConfigurationTable;

import java.util.Map;

public class Migrator_420 extends MigratorBase {

    private Version _fromVersion = null;
    private Version _toVersion = null;

    Map<String, String> _templateRenameMap = null;
    Map<String, String> _edgeTemplateMap = null;

    public Migrator_420(){
        _fromVersion = new Version(4,2,0);
        _toVersion = new Version(5,0,0);
    }

    public Version getFromVersion() {
        return _fromVersion;
    }

    public Version getToVersion() {
        return _toVersion;
    }

    public void doMigration(ImportedEntityCollection importedEntityCollection) throws Exception {

        // Each category lookup is null-checked, so an import without that category is left alone.
        RootEntityCollection things = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.Things);
        if(things != null) {
            things.remove("XmppSubsystemAdmin");
        }

        RootEntityCollection thingTemplates = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates);
        if(thingTemplates != null) {
            thingTemplates.remove("XmppSubsystemAdmin");
        }

        RootEntityCollection thingPackages = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.ThingPackages);
        if(thingPackages != null) {
            thingPackages.remove("XmppSubsystemAdminThing");
        }

        RootEntityCollection users = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.Users);
        if(users != null) {
            // Only entries that are User instances are inspected; other root entities in the Users
            // collection are ignored.
            for (RootEntity entity : users.values()){
                if (entity instanceof  User){
                    User user = (User)entity;
                    ConfigurationTable connectionList = null;
                    try {
                        // A lookup that throws is treated like a missing table: connectionList
                        // stays null and nothing is deleted.
                        connectionList = user.getConfigurationTable("ConnectionList");
                    } catch (Exception x){}

                    if (connectionList != null) {
                        user.DeleteConfigurationTable("ConnectionList", true);
                    }
                }
            }
        }
    }
}
