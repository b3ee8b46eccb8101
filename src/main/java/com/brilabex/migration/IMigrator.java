/*
 * Contract for a migration step that runs with no arguments.
 */
package com.brilabex.migration;

public interface IMigrator {
    void doMigration() throws Exception;
}
