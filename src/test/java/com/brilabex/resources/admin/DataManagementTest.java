/*
 * Calls the data management backup service: a partial mode is refused, a full backup writes the
 * database store file into the backup directory, and a request without a mode also succeeds.
 */
package com.brilabex.resources.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.brilabex.system.ApplicationContext;
import com.brilabex.testing.WebAppServer;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataManagementTest {
	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	@Test
	void backupCopiesTheLiveDatabaseIntoBackupStorage() throws Exception {
		String backup = "/Resources/DataManagement/Services/Backup";
		// The partial-mode refusal is checked before the backup-server assumption, so it runs even
		// when the rest of the test is skipped.
		assertEquals(500, WebAppServer.admin("POST", backup, "{\"mode\":\"PARTIAL\"}").statusCode());
		// the online backup server runs only when the harness could give it its fixed port
		assumeTrue(ApplicationContext.getInstance().isBackupEnabled());
		assertEquals(200, WebAppServer.admin("POST", backup, "{\"mode\":\"FULL\"}").statusCode());
		// A store file under data in the backup directory shows the database was copied.
		assertTrue(new File(ApplicationContext.getInstance().getBackupDirectory(), "data/neostore").isFile());
		assertEquals(200, WebAppServer.admin("POST", backup, "{}").statusCode());
	}
}
