/*
 * Migration step from 4.1.0 to 4.2.0 that changes nothing; it only lets the chain move from 4.1.0
 * exports on to the 4.2.0 step.
 */
package com.brilabex.migration;

import com.brilabex.contentmanagement.ImportedEntityCollection;

import java.util.Map;

public class Migrator_410 extends MigratorBase {

    private Version _fromVersion = null;
    private Version _toVersion = null;

    Map<String, String> _templateRenameMap = null;
    Map<String, String> _edgeTemplateMap = null;

    /**
     * Version(4,1,0) has no build, so this start version matches a 4.1.0 export with any build
     * number.
     */
    public Migrator_410(){
        _fromVersion = new Version(4,1,0);
        _toVersion = new Version(4,2,0);
    }

    public Version getFromVersion() {
        return _fromVersion;
    }

    public Version getToVersion() {
        return _toVersion;
    }

    public void doMigration(ImportedEntityCollection importedEntityCollection) throws Exception {

    }
}
