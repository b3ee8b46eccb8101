/*
 * Runs against the web app started by WebAppServer.start, creating entities as Administrator
 * through WebAppServer.admin and reading them back over REST. The tests cover a mashup's
 * related-thing list, and style and state definitions gathered by platform subsystem services.
 * They also cover a media entity's binary upload, its download as an image, and its reported MIME
 * type.
 */
package com.brilabex.ux;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilabex.testing.WebAppServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UxContentTest {
	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	@Test
	void mashupListsItsRelatedThings() throws Exception {
		// The thing is created before the mashup that names it in its things list.
		WebAppServer.admin("PUT", "/Things", "{\"name\":\"UxContentTestThing\",\"thingTemplate\":\"GenericThing\"}");
		// mashupContent is itself a JSON string, "{}", not a nested object.
		assertEquals(200, WebAppServer.admin("PUT", "/Mashups", "{\"name\":\"UxContentTestMashup\",\"mashupContent\":\"{}\",\"things\":[\"UxContentTestThing\"]}").statusCode());
		// GetRelatedThings answers with a table in JSON whose rows hold one entry per related
		// thing, here exactly one.
		JSONArray rows = new JSONObject(WebAppServer.admin("POST", "/Mashups/UxContentTestMashup/Services/GetRelatedThings", "{}").body()).getJSONArray("rows");
		assertEquals(1, rows.length());
		assertEquals("UxContentTestThing", rows.getJSONObject(0).getString("name"));
	}

	@Test
	void styleAndStateDefinitionsKeepTheirContentAndAreGathered() throws Exception {
		WebAppServer.admin("PUT", "/StyleDefinitions", "{\"name\":\"UxContentTestStyle\",\"content\":{\"backgroundColor\":\"#00ff00\"}}");
		// The state's single definition names the style created just before as its
		// defaultStyleDefinition.
		WebAppServer.admin("PUT", "/StateDefinitions", "{\"name\":\"UxContentTestState\",\"content\":{\"stateDefinitionType\":\"string\","
				+ "\"stateDefinitions\":[{\"name\":\"On\",\"defaultValue\":\"on\",\"defaultStyleDefinition\":\"UxContentTestStyle\"}]}}");
		String platform = "/Subsystems/PlatformSubsystem/Services/";
		// GetAllStyleDefinitions returns one object keyed by definition name, so the test's style
		// is picked out by its name.
		JSONObject style = new JSONObject(WebAppServer.admin("POST", platform + "GetAllStyleDefinitions", "{}").body()).getJSONObject("UxContentTestStyle");
		assertEquals("#00ff00", style.getJSONObject("content").getString("backgroundColor"));
		JSONObject state = new JSONObject(WebAppServer.admin("POST", platform + "GetAllStateDefinitions", "{}").body()).getJSONObject("UxContentTestState");
		assertEquals("UxContentTestStyle", state.getJSONObject("content").getJSONArray("stateDefinitions").getJSONObject(0).getString("defaultStyleDefinition"));
	}

	@Test
	void mediaEntityKeepsAnUploadedImageAndServesIt() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8x6 RGB image encoded as PNG in memory serves as the upload body and as the expected
		// download.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpClient client = HttpClient.newHttpClient();
		// The upload sends raw bytes as application/binary, takes the entity name from the query
		// string, and authenticates with a basic header.
		HttpRequest put = HttpRequest.newBuilder(URI.create(WebAppServer.url("/MediaEntities?name=UxContentTestImage")))
				.header("Authorization", WebAppServer.basic("Administrator", "admin")).header("Content-Type", "application/binary")
				.PUT(HttpRequest.BodyPublishers.ofByteArray(png.toByteArray())).build();
		assertEquals(200, client.send(put, HttpResponse.BodyHandlers.ofString()).statusCode());

		HttpRequest get = HttpRequest.newBuilder(URI.create(WebAppServer.url("/MediaEntities/UxContentTestImage")))
				.header("Authorization", WebAppServer.basic("Administrator", "admin")).header("Accept", "text/html").build();
		HttpResponse<byte[]> image = client.send(get, HttpResponse.BodyHandlers.ofByteArray());
		// Parameters after ";" in the content type, such as a charset, are dropped before
		// comparing.
		assertEquals("image/png", image.headers().firstValue("Content-Type").get().split(";")[0]);
		assertArrayEquals(png.toByteArray(), image.body());
		String mime = WebAppServer.admin("POST", "/MediaEntities/UxContentTestImage/Services/GetMimeType", "{}").body();
		// GetMimeType answers as a table whose first row holds the type in the result column.
		assertEquals("image/png", new JSONObject(mime).getJSONArray("rows").getJSONObject(0).getString("result"));
	}
}
