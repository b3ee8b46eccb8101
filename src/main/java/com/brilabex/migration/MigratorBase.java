/*
 * Base for version migrators. Each migrator reports the version it starts from and the version it
 * produces, and migrates the imported entity collection; all of them share the migration logger.
 */
package com.brilabex.migration;

import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.logging.LogUtilities;

import org.slf4j.Logger;

public abstract class MigratorBase {

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(MigrationProcessor.SUBLOGGER_NAME);

    abstract public Version getFromVersion();
    abstract public Version getToVersion();
    abstract public void doMigration(ImportedEntityCollection importedEntityCollection) throws Exception;

}
