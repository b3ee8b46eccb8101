/*
 * Runs file copies through the Copy service of FileTransferSubsystem and checks the outcome row it
 * returns. The first test connects a virtual edge device whose logs root is a temporary folder. It
 * copies a file up to a repository and back, then compares checksums and contents. The second test
 * copies between two repositories thirty times. copy sends the six source and target fields and
 * returns the first result row, whose state, checksums, code and message the tests inspect.
 */
package com.brilabex.system.subsystems.filetransfer;

import static com.brilabex.communications.client.EdgeDevices.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brilabex.communications.client.EdgeDevices;
import com.brilabex.communications.client.things.filetransfer.FileTransferVirtualThing;
import com.brilabex.testing.WebAppServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTransferSubsystemTest {
	private static final String DEVICE = "FileTransferSubsystemTestDevice";
	private static final String REPOSITORY = "FileTransferSubsystemTestRepository";

	@BeforeAll
	static void server() throws Exception {
		WebAppServer.start();
	}

	private static JSONObject copy(String sourceRepo, String sourcePath, String sourceFile, String targetRepo, String targetPath, String targetFile) throws Exception {
		return new JSONObject(call("POST", "/Subsystems/FileTransferSubsystem/Services/Copy", new JSONObject().put("sourceRepo", sourceRepo).put("sourcePath", sourcePath)
				.put("sourceFile", sourceFile).put("targetRepo", targetRepo).put("targetPath", targetPath).put("targetFile", targetFile).toString())).getJSONArray("rows").getJSONObject(0);
	}

	@Test
	void filesAreCopiedBetweenDeviceFolderAndRepositoryBothWaysAndAMissingSourceFails(@TempDir Path folder) throws Exception {
		call("PUT", "/Things", "{\"name\":\"" + DEVICE + "\",\"thingTemplate\":\"RemoteThingWithFileTransfer\"}");
		call("PUT", "/Things", "{\"name\":\"" + REPOSITORY + "\",\"thingTemplate\":\"FileRepository\"}");
		// Twenty thousand numbered lines give a file large enough for the content check after the
		// round trip to cover a real transfer.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 20000; i++)
			text.append("line ").append(i).append('\n');
		Files.writeString(folder.resolve("log.txt"), text);
		// The device exposes the temporary folder under the root name logs, so a path of /logs in
		// a copy means that folder.
		HashMap<String, String> roots = new HashMap<>();
		roots.put("logs", folder.toString());
		var client = EdgeDevices.connect(EdgeDevices.appKey("FileTransferSubsystemTestKey"), new FileTransferVirtualThing(DEVICE, "", null, roots));

		JSONObject up = copy(DEVICE, "/logs", "log.txt", REPOSITORY, "/in", "copy.txt");
		assertEquals("VALIDATED", up.getString("state"), up.toString());
		// VALIDATED with equal source and target checksums means the upload matches; the download
		// is then checked against the upload's source checksum and against the original text.
		assertEquals(up.getString("sourceChecksum"), up.getString("targetChecksum"));
		JSONObject down = copy(REPOSITORY, "/in", "copy.txt", DEVICE, "/logs", "back.txt");
		assertEquals("VALIDATED", down.getString("state"), down.toString());
		assertEquals(up.getString("sourceChecksum"), down.getString("targetChecksum"));
		assertEquals(text.toString(), Files.readString(folder.resolve("back.txt"), StandardCharsets.UTF_8));

		// A missing source ends in state ERROR, not complete, and leaves no none.txt in the device
		// folder.
		JSONObject missing = copy(DEVICE, "/logs", "none.txt", REPOSITORY, "/in", "none.txt");
		assertEquals("ERROR", missing.getString("state"));
		assertFalse(missing.getBoolean("isComplete"));
		assertFalse(new File(folder.toFile(), "none.txt").exists());
		client.shutdown();
	}

	@Test
	void aQuickCopyReportsItsOwnOutcome() throws Exception {
		String source = "FileTransferSubsystemTestSource", target = "FileTransferSubsystemTestTarget";
		call("PUT", "/Things", "{\"name\":\"" + source + "\",\"thingTemplate\":\"FileRepository\"}");
		call("PUT", "/Things", "{\"name\":\"" + target + "\",\"thingTemplate\":\"FileRepository\"}");
		call("POST", "/Things/" + source + "/Services/CreateTextFile", "{\"path\":\"/small.txt\",\"data\":\"small\",\"overwrite\":true}");
		// Each round pairs a good copy with a missing-source copy, and every result must carry its
		// own outcome: 200 with Transfer complete for the first, 404 for the second.
		for (int i = 0; i < 30; i++) {
			JSONObject done = copy(source, "/", "small.txt", target, "/", "small" + i + ".txt");
			// Code and message are joined into one string, so a failure shows both.
			assertEquals("200 Transfer complete", done.getInt("code") + " " + done.getString("message"), done.toString());
			JSONObject missing = copy(source, "/", "none.txt", target, "/", "none.txt");
			assertEquals(404, missing.getInt("code"), missing.toString());
		}
	}
}
