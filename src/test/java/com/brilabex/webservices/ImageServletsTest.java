/*
 * Exercises the image servlets: ImageEncoder and two viewers. ImageEncoder takes an uploaded file
 * and either returns it as Base64 text or crops and resizes it into an image. The viewers serve
 * thing avatars and organization login images. start() builds one 40x30 PNG with a single red
 * pixel at (12,8), kept in _png and shared by both tests.
 */
package com.brilabex.webservices;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilabex.testing.WebAppServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImageServletsTest {
	/**
	 * Filled once in start() before any test runs and only read afterwards.
	 */
	private static byte[] _png;

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		// The lone red pixel marks a position whose shift after cropping can be checked.
		image.setRGB(12, 8, 0xff0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		_png = png.toByteArray();
	}

	/**
	 * fields are name and value pairs sent with the upload; a 200 is required and the body is
	 * decoded as an image.
	 */
	private static BufferedImage encode(String... fields) throws Exception {
		HttpResponse<byte[]> response = WebAppServer.upload("/ImageEncoder", "image.png", "image/png", _png, fields);
		assertEquals(200, response.statusCode());
		return ImageIO.read(new ByteArrayInputStream(response.body()));
	}

	private static HttpResponse<byte[]> view(String path) throws Exception {
		// Sends no Authorization header, so the viewers must answer anonymous requests.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(WebAppServer.url(path))).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	@Test
	void encoderReturnsBase64OrACroppedAndResizedImage() throws Exception {
		HttpResponse<byte[]> encoded = WebAppServer.upload("/ImageEncoder", "image.png", "image/png", _png);
		// Without options the encoder's body is ASCII Base64 that decodes back to the exact
		// uploaded bytes.
		assertArrayEquals(_png, Base64.getDecoder().decode(new String(encoded.body(), StandardCharsets.US_ASCII)));

		// Cropping 20x10 from (10,6) moves the red pixel at (12,8) to (12-10, 8-6) = (2,2) in the
		// result.
		BufferedImage cropped = encode("cropX", "10", "cropY", "6", "cropWidth", "20", "cropHeight", "10", "asImage", "true");
		assertEquals(20, cropped.getWidth());
		assertEquals(10, cropped.getHeight());
		// Masking with 0xffffff drops the alpha byte that getRGB includes.
		assertEquals(0xff0000, cropped.getRGB(2, 2) & 0xffffff);
		// The 20x10 crop is then scaled to the requested 10x5.
		BufferedImage resized = encode("cropX", "0", "cropY", "0", "cropWidth", "20", "cropHeight", "10", "width", "10", "height", "5", "asImage", "true");
		assertEquals(10, resized.getWidth());
		assertEquals(5, resized.getHeight());

		// An empty file upload is rejected with 400.
		assertEquals(400, WebAppServer.upload("/ImageEncoder", "empty.png", "image/png", new byte[0]).statusCode());
	}

	@Test
	void viewersServeAvatarsAndOrganizationLogos() throws Exception {
		String png = Base64.getEncoder().encodeToString(_png);
		WebAppServer.admin("PUT", "/Things", "{\"name\":\"ImageServletsTestThing\",\"thingTemplate\":\"GenericThing\",\"avatar\":\"" + png + "\"}");
		BufferedImage avatar = ImageIO.read(new ByteArrayInputStream(view("/AvatarViewer/Things/ImageServletsTestThing").body()));
		// The avatar comes back 48 pixels wide although the stored image is 40 wide.
		assertEquals(48, avatar.getWidth());
		// The collection path with no thing name still answers with a PNG content type.
		assertEquals("image/png", view("/AvatarViewer/Things").headers().firstValue("Content-Type").get().split(";")[0]);

		WebAppServer.admin("PUT", "/Organizations", "{\"name\":\"ImageServletsTestOrg\",\"loginImage\":\"" + png + "\",\"connections\":[{\"from\":\"\",\"to\":\"ImageServletsTestOrg\"}],"
				+ "\"organizationalUnits\":{\"ImageServletsTestOrg\":{\"name\":\"ImageServletsTestOrg\",\"members\":[]}}}");
		// The login image is served as the exact stored bytes.
		assertArrayEquals(_png, view("/OrganizationLogoViewer/ImageServletsTestOrg").body());
		// An organization that does not exist answers 500, not 404.
		assertEquals(500, view("/OrganizationLogoViewer/ImageServletsTestMissing").statusCode());
	}
}
