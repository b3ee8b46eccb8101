/*
 * Uploads extension packages, built in memory as zips, to the running test server and checks how
 * they are installed, listed and removed. The first test checks that a zip without metadata.xml is
 * refused. It then installs a package with one widget and checks its vendor, version, listing and
 * details. Next it confirms that the widget's script reaches a file the Runtime page loads and
 * that the widget cannot be deleted on its own. Finally, deleting the package must restore every
 * UI page and remove the package's entities and folder. The second test checks that an update
 * refused for a missing dependency leaves in place the widget it would drop.
 */
package com.brilabex.extensibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExtensionPackageTest {
	private static final String PACKAGE = "ExtensionPackageTest";
	/**
	 * UI folders whose index.html is saved before the install and must read the same after the
	 * uninstall.
	 */
	private static final String[] PAGES = { "Composer", "Runtime", "Squeal" };

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	/**
	 * Takes entry names and texts in alternating order, so zip("a", "x", "b", "y") makes two
	 * entries. An odd count fails on entries[i + 1]. Each text is stored as UTF-8.
	 */
	private static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads a page straight from the server's webapp folder on disk rather than over HTTP.
	 */
	private static String page(String ui) throws Exception {
		return Files.readString(new File(WebAppServer.webapp(), ui + "/index.html").toPath());
	}

	/**
	 * Calls a PlatformSubsystem service with this test's package name as its only parameter.
	 */
	private static HttpResponse<String> platform(String service) throws Exception {
		return WebAppServer.admin("POST", "/Subsystems/PlatformSubsystem/Services/" + service, "{\"packageName\":\"" + PACKAGE + "\"}");
	}

	@Test
	void uploadedPackageInstallsIsListedAndUninstallsCleanly() throws Exception {
		// A zip holding only readme.txt is refused with 406 and a message naming metadata.xml.
		HttpResponse<byte[]> refused = WebAppServer.upload("/Extensions", "NoMetadata.zip", "application/zip", zip("readme.txt", "no metadata"));
		assertEquals(406, refused.statusCode());
		assertTrue(new String(refused.body(), StandardCharsets.UTF_8).contains("metadata.xml"));

		// The pages are read before the upload so that the uninstall can be checked against them.
		String[] pages = new String[PAGES.length];
		for (int i = 0; i < PAGES.length; i++)
			pages[i] = page(PAGES[i]);
		String metadata = "<Entities><ExtensionPackages><ExtensionPackage name=\"" + PACKAGE + "\" vendor=\"Tester\" packageVersion=\"1.2.3\" minimumBrilaBexVersion=\"5.0.0\"/>"
				+ "</ExtensionPackages><Widgets><Widget name=\"ExtensionPackageTestWidget\"><UIResources>"
				+ "<FileResource type=\"JS\" file=\"widget.ide.js\" isDevelopment=\"true\" isRuntime=\"true\"/></UIResources></Widget></Widgets></Entities>";
		byte[] zip = zip("metadata.xml", metadata, "ui/ExtensionPackageTestWidget/widget.ide.js", "var extensionPackageTestLoaded = true;");
		try {
			// the zip's name need not be the package's
			assertEquals(200, WebAppServer.upload("/Extensions", PACKAGE + "-1.2.3.zip", "application/zip", zip).statusCode());
			JSONObject installed = new JSONObject(WebAppServer.admin("GET", "/ExtensionPackages/" + PACKAGE, null).body());
			assertEquals("Tester", installed.getString("vendor"));
			assertEquals("1.2.3", installed.getString("packageVersion"));
			assertTrue(platform("GetExtensionPackageList").body().contains("\"name\":\"" + PACKAGE + "\""));
			JSONObject detail = new JSONObject(platform("GetExtensionPackageDetails").body()).getJSONArray("rows").getJSONObject(0);
			assertEquals("ExtensionPackageTestWidget", detail.getString("name"));
			assertEquals("Widget", detail.getString("type"));
			// the widget's script is combined into a file each page loads
			String runtime = page("Runtime");
			// Cuts from just after the first src=" that begins with js/ to the end of the first
			// .js" in the page. For example, src="js/all.js" gives js/all.js.
			String script = runtime.substring(runtime.indexOf("src=\"js/") + 5, runtime.indexOf(".js\"") + 3);
			assertTrue(Files.readString(new File(WebAppServer.webapp(), "Runtime/" + script).toPath()).contains("extensionPackageTestLoaded"));
			// extension entities are not deleted one by one
			assertEquals(403, WebAppServer.admin("DELETE", "/Widgets/ExtensionPackageTestWidget", null).statusCode());
		} finally {
			// The uninstall sits in finally, so the package is removed even when an assertion
			// above fails.
			assertEquals(200, platform("DeleteExtensionPackage").statusCode());
		}
		// After removal, both the package and its widget answer 404, every page reads as before,
		// and the package's folder under Common/extensions is gone.
		assertEquals(404, WebAppServer.admin("GET", "/ExtensionPackages/" + PACKAGE, null).statusCode());
		assertEquals(404, WebAppServer.admin("GET", "/Widgets/ExtensionPackageTestWidget", null).statusCode());
		for (int i = 0; i < PAGES.length; i++)
			assertEquals(pages[i], page(PAGES[i]), PAGES[i]);
		assertFalse(new File(WebAppServer.webapp(), "Common/extensions/" + PACKAGE).exists());
	}

	@Test
	void updateRefusedForAMissingDependencyKeepsTheEntitiesItDrops() throws Exception {
		String name = "ExtensionPackageTestDrop";
		// One metadata template whose version and dependsOn are filled in by String.format. The
		// first version carries a second widget that the second version leaves out.
		String head = "<Entities><ExtensionPackages><ExtensionPackage name=\"" + name + "\" vendor=\"Tester\" packageVersion=\"%s\" minimumBrilaBexVersion=\"5.0.0\" dependsOn=\"%s\"/>"
				+ "</ExtensionPackages><Widgets><Widget name=\"ExtensionPackageTestKept\"/>";
		String first = String.format(head, "1.0.0", "") + "<Widget name=\"ExtensionPackageTestDropped\"/></Widgets></Entities>";
		String second = String.format(head, "2.0.0", "ExtensionPackageTestMissing") + "</Widgets></Entities>";
		assertEquals(200, WebAppServer.upload("/Extensions", name + ".zip", "application/zip", zip("metadata.xml", first)).statusCode());
		try {
			// Any status of 400 or above counts as a refusal.
			assertTrue(WebAppServer.upload("/Extensions", name + ".zip", "application/zip", zip("metadata.xml", second)).statusCode() >= 400);
			// The widget that only the old version had is still there, so the refused update did
			// not remove it.
			assertEquals(200, WebAppServer.admin("GET", "/Widgets/ExtensionPackageTestDropped", null).statusCode());
		} finally {
			// Unlike the first test, this cleanup does not check the status.
			WebAppServer.admin("POST", "/Subsystems/PlatformSubsystem/Services/DeleteExtensionPackage", "{\"packageName\":\"" + name + "\"}");
		}
	}
}
