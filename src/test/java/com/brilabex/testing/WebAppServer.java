package com.brilabex.testing;

import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.system.configuration.PlatformSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The web app (a copy of src/main/webapp, which the platform writes into) in an embedded Jetty, started once for the whole test run on a
 * fresh database, with the platform settings that surefire names (storage kept under target/).
 * The web app shares the test's class path, so tests also reach the platform's singletons.
 */
public final class WebAppServer {
	public static final String CONTEXT = "/Brilabex";

	private static Server _server;
	private static int _port;
	/**
	 * Redirects are not followed, so tests see 3xx responses exactly as the server sent them.
	 */
	private static final HttpClient _client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

	/**
	 * Every test class calls this. The first call starts the one server that the rest of the JVM
	 * shares; later calls return at once.
	 */
	public static synchronized void start() throws Exception {
		if (_server != null)
			return;
		// The settings and the web app copy must be in place before Jetty starts, because the
		// platform starts with the web app.
		settings();
		// Port 0 lets the system pick a free port; the real one is read after start.
		_server = new Server(0);
		WebAppContext context = new WebAppContext(webapp().getPath(), CONTEXT);
		context.setConfigurations(new Configuration[] { new AnnotationConfiguration(), new WebInfConfiguration(),
				new WebXmlConfiguration(), new MetaInfConfiguration(), new FragmentConfiguration(), new JettyWebXmlConfiguration() });
		// the web app's classes and the websocket implementation sit on the container's class path
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/classes/.*|.*/javax-websocket-server-impl-[^/]*\\.jar$");
		// Classes come from the test's class path first, so the singletons tests reach are the
		// ones the web app uses.
		context.setParentLoaderPriority(true);
		_server.setHandler(context);
		_server.start();
		_port = ((ServerConnector) _server.getConnectors()[0]).getLocalPort();
		// A successful Jetty start does not show that the platform started, so that is checked
		// here.
		if (!BrilaBexServer.getInstance().isRunning())
			throw new IllegalStateException("the platform did not start");
		// Stops Jetty when the JVM exits; errors while stopping are ignored.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				_server.stop();
			} catch (Exception e) {
			}
		}));
	}

	/** A fresh copy of src/main/webapp beside the settings: the platform deploys extensions into its web app. */
	public static File webapp() {
		return new File(PlatformSettings.getConfigurationLocation(), "webapp");
	}

	/** The checkout's settings, with storage in a fresh folder beside them; online backup only while its fixed port is free. */
	private static void settings() throws Exception {
		File folder = new File(PlatformSettings.getConfigurationLocation());
		File storage = new File(folder, "storage");
		// Deleting the storage and the web app copy gives each run a fresh database and a web app
		// without extensions deployed by earlier runs.
		FileUtils.deleteDirectory(storage);
		FileUtils.deleteDirectory(webapp());
		FileUtils.copyDirectory(new File("src/main/webapp"), webapp());
		// Paths written as "target/... in the checkout's settings move under the fresh storage
		// folder; for example "target/db" becomes "<storage>/db". The backup flag is rewritten
		// only where it reads exactly "EnableBackup": true.
		String json = FileUtils.readFileToString(new File("config/platform-settings.json"), StandardCharsets.UTF_8)
				.replace("\"target/", "\"" + storage.getAbsolutePath() + "/")
				.replace("\"EnableBackup\": true", "\"EnableBackup\": " + backupPortFree());
		FileUtils.writeStringToFile(new File(folder, "platform-settings.json"), json, StandardCharsets.UTF_8);
	}

	/** Another run or server holding the port would stop the database from starting. */
	private static boolean backupPortFree() {
		// Binding the port on loopback and closing it at once tests that it is free. Any
		// IOException counts as taken.
		try (ServerSocket socket = new ServerSocket(Integer.parseInt(GraphDatabaseServiceManager.ONLINE_BACKUP_PORT), 0, InetAddress.getLoopbackAddress())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static int port() {
		return _port;
	}

	public static String url(String path) {
		return "http://localhost:" + _port + CONTEXT + path;
	}

	/** A request as Administrator (Basic), answering JSON. */
	public static HttpResponse<String> admin(String method, String path, String jsonBody) throws Exception {
		// Uses fixed Administrator credentials; the Accept header asks for JSON answers.
		return send(method, path, jsonBody, "Authorization", basic("Administrator", "admin"), "Accept", "application/json");
	}

	public static String basic(String user, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** A request with the given headers (name, value, ...); a body is sent as JSON. */
	public static HttpResponse<String> send(String method, String path, String jsonBody, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
				.method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(jsonBody));
		// Content-Type is sent only with a body; a null body sends none.
		if (jsonBody != null)
			request.header("Content-Type", "application/json");
		// Headers come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2)
			request.header(headers[i], headers[i + 1]);
		return _client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A multipart/form-data POST as Administrator: form fields (name, value, ...), then one file part named "file". */
	public static HttpResponse<byte[]> upload(String path, String fileName, String contentType, byte[] content, String... fields) throws Exception {
		// The boundary is fixed, so the fields and the content must not contain it.
		String boundary = "BrilabexTestBoundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpRequest request = HttpRequest.newBuilder(URI.create(url(path))).header("Authorization", basic("Administrator", "admin"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		return _client.send(request, HttpResponse.BodyHandlers.ofByteArray());
	}
}
