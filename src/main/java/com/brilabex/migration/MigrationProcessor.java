/*
 * Runs the chain of version migrators over entities imported from an export document. A single
 * shared instance builds an ordered list of migrators once. migrate reads the export's version,
 * runs each migrator whose starting version is at or past it, and stops once a migrator reaches
 * the running version. The migration logger is raised to INFO for the run and set to WARN
 * afterwards, whether or not the run failed.
 */
package com.brilabex.migration;

import ch.qos.logback.classic.Level;

import com.brilabex.common.VersionInfo;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.subsystems.Subsystem;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.w3c.dom.Document;

public class MigrationProcessor {

    public static String SUBLOGGER_NAME = "com.brilabex.migration";
    /**
     * Version of the running code; migration stops once a migrator's target version reaches it.
     */
    private Version _currentVersion = new Version(VersionInfo.MAJOR_VERSION,VersionInfo.MINOR_VERSION,VersionInfo.REVISION,VersionInfo.BUILD);
    private static  Logger _logger = LogUtilities.getInstance().getApplicationLogger(SUBLOGGER_NAME);
    private static MigrationProcessor _singleton = null;
    private static List<MigratorBase> _migrators = null;

    /**
     * List order is the order in which migrate runs the migrators, so they are added oldest first.
     */
    private  MigrationProcessor() {

        _migrators = new ArrayList<MigratorBase>();

        //only makes sense to include the 4.0 migrator if we're upgrading against an Always On server
        Subsystem alwayson = SubsystemManager.getInstance().getEntityDirect("AlwaysOnSubsystem");
        if(alwayson != null) {
            try {
                // Loaded by name only when the AlwaysOnSubsystem entity exists. If loading or
                // instantiating fails, the error is logged and the other migrators are still
                // added.
                Class migratorClass = Class.forName("com.brilabex.migration.Migrator_400");
                MigratorBase migrator400 = (MigratorBase) migratorClass.newInstance();
                _migrators.add(migrator400);
            } catch (Exception e) {
                LogUtilities.logExceptionDetails(getClass(), e, "Could not initialize migrator class. " + e.getMessage());
            }
        }

        _migrators.add(new Migrator_401());
        _migrators.add(new Migrator_410());
        _migrators.add(new Migrator_420());
    }

    public static MigrationProcessor getInstance(){
        if(null == _singleton){
            _singleton = new MigrationProcessor();
        }
        return _singleton;
    }

    public void migrate(ImportedEntityCollection importedEntityCollection, Document exportDoc)
            throws Exception{
        try {
            enableLogging(); //this will turn logging back on if it was disabled

            // Missing version attributes leave their parts at zero, which isEmpty treats as no
            // version.
            Version exportFileVersion = new Version(exportDoc);

            if(exportFileVersion.isEmpty() == false) {

                for(MigratorBase migrator : _migrators) {
                    // Example: an export at 4.1.0 skips Migrator_401, because 4.0.1 compares
                    // lower. It runs Migrator_410, because a missing build compares equal, and
                    // then Migrator_420 unless the break has already fired.
                    if(migrator.getFromVersion().compareTo(exportFileVersion) >= 0) {
                        _logger.info("Start migrating from version [{}] to version [{}] ...", migrator.getFromVersion().toString(), migrator.getToVersion().toString());
                        migrator.doMigration(importedEntityCollection);
                        _logger.info("Finished migrating from version [{}] to version [{}].", migrator.getFromVersion().toString(), migrator.getToVersion().toString());

                        // Break after the step whose target is at or above the running version, so
                        // later steps don't run.
                        if(migrator.getToVersion().compareTo(_currentVersion) >= 0){
                            break; //we reached the current version, finished migrating
                        }
                    }
                }
            }
            else{
                _logger.info("Export file missing version information.  No migration will be performed.");
            }

        } catch (Exception x) {
            // Each stack frame is logged on its own line before the exception is rethrown to the
            // caller.
            _logger.error("Migration failed, reason: {}", x.getMessage());
            StackTraceElement[] stack = x.getStackTrace();
            _logger.error("BEGIN STACK TRACE");
            for (int i=0;i<stack.length;i++)
            {
                _logger.error(stack[i].toString());
            }
            _logger.error("END STACK TRACE");
            throw x;
        } finally{
            //Lower the logging level back to WARN once migration is done.
            disableLogging();
        }
    }

    private void enableLogging(){
        LogUtilities.setLoggerLevel(SUBLOGGER_NAME, Level.INFO);
    }

    private void disableLogging(){
        LogUtilities.setLoggerLevel(SUBLOGGER_NAME, Level.WARN);
    }

}
