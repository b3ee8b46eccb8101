/*
 * Wraps Apache HttpClient in static helpers that each send one GET, POST, PUT or DELETE request
 * and return the response as a string, byte array, JSON object or DOM document. Every request
 * method builds its own client through createHttpClient, copies the headers JSON onto the request,
 * executes it, reads the body, then resets the request and closes the response and client in
 * finally blocks, so no client or connection outlives a single call. Timeouts, proxy, certificate
 * handling and Basic or NTLM credentials all come from the same trailing parameter list. The
 * cookie-aware methods run the call in a context holding a fresh cookie store and, when asked,
 * fold the cookies set during that exchange into the result through cookiesToString.
 */
package com.brilabex.common.utils;

import com.brilabex.common.RESTAPIConstants;

import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class HttpUtilities 
{
    private static final Logger _logger = LoggerFactory.getLogger(HttpUtilities.class);
    
    /**
     * Root-element attribute name under which the XML methods store the cookie string; the JSON
     * methods write the same name as a literal key, so both result shapes carry cookies under
     * "_cookies".
     */
    public static final String COOKIES_PROPERTY = "_cookies";

	/**
	 * Builds a client from nullable settings, filling defaults first: 60 seconds of timeout,
	 * certificate checks on and the http proxy scheme. Synchronized on the class, so concurrent
	 * callers build clients one at a time even though nothing in the method holds shared state.
	 * Each caller owns and must close the returned client.
	 */
	public static synchronized CloseableHttpClient createHttpClient(String username, String password, Boolean ignoreSSLErrors, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme)
	{
		try
		{
			// Handle Defaults
			if (timeout == null)
			{
				// The timeout is in seconds here; it is converted to milliseconds below.
				timeout = 60.0;
			}
			if (ignoreSSLErrors == null)
			{
				ignoreSSLErrors = false;
			}
			if (proxyScheme == null)
			{
				proxyScheme = "http";
			}
			
			// Configure holding client and timeout values.  Timeout is in milliseconds.
			int httpTimeout = timeout.intValue() * 1000;
			HttpClientBuilder clientBuilder = HttpClientBuilder.create();
			// httpTimeout came from truncating to whole seconds, e.g. 2.7 gives 2000 ms and 0.4
			// gives 0, which HttpClient reads as no limit. The same value bounds both the connect
			// phase and the wait between incoming data.
			RequestConfig.Builder requestConfigBuilder = RequestConfig.custom().setConnectTimeout(httpTimeout)
																			  .setSocketTimeout(httpTimeout);
			
			// Setup the proxy config, if configured
			if (useProxy && StringUtilities.isNonEmpty(proxyHost) && proxyPort != null)
			{
				// Reached only when useProxy is true and both host and port are present; useProxy
				// is unboxed in that test, so a null value throws and comes back wrapped as a
				// RuntimeException.
				HttpHost proxy = new HttpHost(proxyHost, proxyPort, proxyScheme);
				requestConfigBuilder.setProxy(proxy);
			}
			
			// Build request config
			RequestConfig requestConfig = requestConfigBuilder.build();
			// The request config is fixed into the builder before build(), so timeouts and proxy
			// apply to every request this client sends.
			clientBuilder.setDefaultRequestConfig(requestConfig);
			
			// Setup the SSL layer to ignore certificate errors
			if (ignoreSSLErrors)
			{
				// With ignoreSSLErrors true, the default certificate checks are replaced by this
				// context; otherwise the builder keeps its standard TLS setup.
				SSLContextBuilder sslBuilder = new SSLContextBuilder();
				// A null key store keeps the JVM default trust store, and TrustSelfSignedStrategy
				// additionally accepts any server chain of length one.
				sslBuilder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
				SSLContext sslContext = sslBuilder.build();
				// ALLOW_ALL_HOSTNAME_VERIFIER skips matching the certificate's host name against
				// the requested host.
				SSLConnectionSocketFactory sslConnectionFactory = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				clientBuilder.setSSLSocketFactory(sslConnectionFactory);
			}
			
			// Setup the credentials provider
			if (username != null && password != null)
			{
				// Credentials are registered only when both username and password are non-null; if
				// either is null the client sends no credentials at all.
				BasicCredentialsProvider provider = new BasicCredentialsProvider();
				// The null check comes first so a null useNTLM falls through to Basic-style
				// credentials instead of failing on unboxing.
				if (useNTLM != null && useNTLM == true)
				{
					// NTCredentials is given empty strings rather than nulls for a missing
					// workstation or domain.
					if (workstation == null)
					{
						workstation = "";
					}
					if (domain == null)
					{
						domain = "";
					}
					NTCredentials creds = new NTCredentials(username, password, workstation, domain);
					provider.setCredentials(AuthScope.ANY, creds);
				}
				else
				{
					// AuthScope.ANY offers these credentials to any host and realm that
					// challenges, the proxy included.
					provider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
				}
				clientBuilder.setDefaultCredentialsProvider(provider);
			}
			
			// Build the client
			CloseableHttpClient client = clientBuilder.build();
			return client;
		}
		catch(Exception e)
		{
			// Checked exceptions from building the SSL context are rethrown unchecked, so callers
			// see a RuntimeException with the cause attached.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Sends a GET and returns only the cookies the server set during that exchange, as name=value
	 * pairs joined by "; "; the response body is never read. If no cookie was set the result is
	 * the empty string.
	 */
	public static String GetCookies(String url, String username, String password, JSONObject headers, Boolean ignoreSSLErrors, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception
	{
		// Setup the connection
		CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
		HttpGet get = new HttpGet(url);
		
		String result = new String();
		try
		{
			// Setup the incoming headers
			if (headers != null)
			{
				// Each key becomes a request header whose value is the JSON value's toString(), so
				// 30 is sent as "30"; addHeader appends, so it adds to rather than replaces any
				// header the client sets itself.
				Iterator<String> iHeaders = headers.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = headers.get(headerName).toString();
					get.addHeader(headerName, headerValue);
				}
			}
			
			// Make the call
			HttpClientContext context = HttpClientContext.create();
			// A fresh store per call means only cookies received during this one exchange are
			// reported, never cookies from earlier calls.
			context.setCookieStore(new BasicCookieStore());
			CloseableHttpResponse response = client.execute(get, context);
			try
			{
				String cookieResult = cookiesToString(context.getCookieStore().getCookies());
				result = cookieResult;
			}
			finally
			{
				// Closing the response releases its connection; it sits in its own finally so this
				// happens even if reading cookies throws.
				response.close();
			}
		}
		finally
		{
			try
			{
				// Resetting the request is best effort: a failure is logged and swallowed so that
				// client.close() below still runs.
				get.reset();
			}
			catch (Exception eRelease)
			{
				_logger.info("GetCookies ERROR, exception caught resetting HttpGet: {}", eRelease.getMessage());
			}
			// The client is discarded after one request, so every call opens a new connection.
			client.close();
		}
		return result;
	}
	
	/**
	 * Sends a DELETE and returns the response body as text, prefixed with the cookies when
	 * withCookies is true. withCookies is unboxed, so it must not be null.
	 */
	public static String Delete(String url, String username, String password, JSONObject headers, Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception
	{
		// Setup the connection
		CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
		HttpDelete delete = new HttpDelete(url);
		
		// Setup the incoming headers
		String result = new String();
		try 
		{
			if (headers != null)
			{
				Iterator<String> iHeaders = headers.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = headers.get(headerName).toString();
					delete.addHeader(headerName, headerValue);
				}
			}
			
			// Make the call
			HttpClientContext context = HttpClientContext.create();
			context.setCookieStore(new BasicCookieStore());
			CloseableHttpResponse response = client.execute(delete, context);
			try
			{
				// A DELETE response may carry no entity; in that case the result stays the empty
				// string instead of failing on a null entity.
				if (response.getEntity() != null)
				{
					result = StringUtilities.readFromStream(response.getEntity().getContent(), true);
				}
				if (withCookies)
				{
					String cookieResult = cookiesToString(context.getCookieStore().getCookies());
					// With cookies "a=1; b=2" and body "ok" the result is "a=1; b=2;ok"; with no
					// cookies it is ";ok".
					result = cookieResult + ";" + result;
				}
			}
			finally
			{
				response.close();
			}
		}
		finally
		{
			try
			{
				delete.reset();
			}
			catch (Exception eRelease)
			{
				_logger.info("Delete ERROR, exception caught resetting HttpDelete: {}", eRelease.getMessage());
			}
			client.close();
		}
		return result;
	}
	
	/**
	 * Sends a GET and parses the response body as an XML DOM document. The status code is not
	 * examined, so any body the server returns is parsed the same way, and parse errors propagate
	 * to the caller.
	 */
	public static Document LoadXML(String url, String username, String password, JSONObject headers, Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception
	{
		// Setup outgoing connection
		CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
		Document doc = null;
		HttpGet get = new HttpGet(url);
		try
		{
			// Setup incoming headers
			if (headers != null)
			{
				Iterator<String> iHeaders = headers.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = headers.get(headerName).toString();
					get.addHeader(headerName, headerValue);
				}
			}
			
			// Make the call
			HttpClientContext context = HttpClientContext.create();
			context.setCookieStore(new BasicCookieStore());
			CloseableHttpResponse response = client.execute(get, context);
			try
			{
				// A new factory and builder are made per call; the builder gets a
				// GenericEntityResolver before parsing the stream.
				DocumentBuilderFactory dFactory = XMLUtilities.createDocumentBuilderFactory();
				DocumentBuilder dBuilder = dFactory.newDocumentBuilder();
				dBuilder.setEntityResolver(new GenericEntityResolver());
				doc = dBuilder.parse(response.getEntity().getContent());
				
				// Setup cookies
				if (withCookies)
				{
					String cookieResult = cookiesToString(context.getCookieStore().getCookies());
					// Cookies are attached as an attribute of the root element, e.g.
					// _cookies="a=1; b=2", which changes the parsed document that callers receive.
					doc.getDocumentElement().setAttribute(COOKIES_PROPERTY, cookieResult);
				}
			}
			finally
			{
				response.close();
			}
		}
		finally
		{
			try
			{
				get.reset();
			}
			catch (Exception eRelease)
			{
				_logger.info("LoadXML ERROR, exception caught resetting HttpGet: {}", eRelease.getMessage());
			}
			client.close();
		}
		return doc;
	}
	
	/**
	 * Sends a GET and returns the body as text, optionally prefixed with cookies in the same
	 * "cookies;body" form as Delete.
	 */
	public static String LoadText(String url, String username, String password, JSONObject headers, Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception
	{
		// Setup connection
		CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
		HttpGet get = new HttpGet(url);
		
		// Setup incoming headers
		String result = new String();
		try
		{
			if (headers != null)
			{
				Iterator<String> iHeaders = headers.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = headers.get(headerName).toString();
					get.addHeader(headerName, headerValue);
				}
			}
			
			// Make the call
			HttpClientContext context = HttpClientContext.create();
			context.setCookieStore(new BasicCookieStore());
			CloseableHttpResponse response = client.execute(get, context);
			try
			{
				// Unlike Delete this reads the entity without a null check, so a response with no
				// body throws here.
				result = StringUtilities.readFromStream(response.getEntity().getContent(), true);
				if (withCookies)
				{
					String cookieResult = cookiesToString(context.getCookieStore().getCookies());
					result = cookieResult + ";" + result;
				}
			}
			finally
			{
				response.close();
			}
		}
		finally
		{
			try
			{
				get.reset();
			}
			catch (Exception eRelease)
			{
				_logger.info("LoadText ERROR, exception caught resetting HttpGet: {}", eRelease.getMessage());
			}
			client.close();
		}
		return result;
	}
	
	/**
	 * Sends a GET and returns the raw body bytes. No context or cookie store is passed to execute,
	 * so this method has no cookie option.
	 */
	public static byte[] LoadBinary(String url, String username, String password, JSONObject headers, Boolean ignoreSSLErrors, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception
	{
		// Setup connection
		CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
		HttpGet get = new HttpGet(url);
		
		// The empty array is returned only if nothing was assigned, which in practice means
		// execute or reading failed and the exception already propagated.
		byte[] result = new byte[0];
		try
		{
			// Setup incoming headers
			if (headers != null)
			{
				Iterator<String> iHeaders = headers.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = headers.get(headerName).toString();
					get.addHeader(headerName, headerValue);
				}
			}
			
			// Make the call
			CloseableHttpResponse response = client.execute(get);
			try
			{
				result = StreamUtilities.readStreamToByteArray(response.getEntity().getContent());
			}
			finally
			{
				response.close();
			}
		}
		finally
		{
			try
			{
				get.reset();
			}
			catch (Exception eRelease)
			{
				_logger.info("LoadBinary ERROR, exception caught resetting HttpGet: {}", eRelease.getMessage());
			}
			client.close();
		}
		return result;
	}

	/**
	 * Sends a GET and parses the text body as a JSONObject, optionally adding the cookie string
	 * under the "_cookies" key.
	 */
	public static JSONObject LoadJSON(String url, String username, String password, JSONObject headers, Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception
	{
		// Setup connection
		CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
		HttpGet get = new HttpGet(url);
		
		// Setup incoming headers
		JSONObject json = null;
		try 
		{
			if (headers != null)
			{
				Iterator<String> iHeaders = headers.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = headers.get(headerName).toString();
					get.addHeader(headerName, headerValue);
				}
			}
			
			// Make the call
			HttpClientContext context = HttpClientContext.create();
			context.setCookieStore(new BasicCookieStore());
			CloseableHttpResponse response = client.execute(get, context);
			try
			{
				String result = StringUtilities.readFromStream(response.getEntity().getContent(), true);
				// Parsing happens before cookies are added, so a body that is not a JSON object
				// fails here and no cookies are reported.
				json = JSONUtilities.readJSON(result);
				if (withCookies)
				{
					String cookieResult = cookiesToString(context.getCookieStore().getCookies());
					// put overwrites any "_cookies" key the server's own JSON already had.
					json.put("_cookies", cookieResult);
				}
			}
			finally
			{
				response.close();
			}
		}
		finally
		{
			try
			{
				get.reset();
			}
			catch (Exception eRelease)
			{
				_logger.info("LoadJSON ERROR, exception caught resetting HttpGet: {}", eRelease.getMessage());
			}
			client.close();
		}
		return json;
	}
	
	/**
	 * POSTs a text body and returns the response text. The content type defaults to text/plain
	 * when null or empty, and a null content sends the POST without an entity.
	 */
	public static String PostText(String url, String content, String contentType, String username, String password, JSONObject headers, Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception
	{
		// Setup outgoing connection
		CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
		if (StringUtilities.isNullOrEmpty(contentType))
		{
			contentType = "text/plain";
		}
		HttpPost post = new HttpPost(url);
		
		String result = new String();
		try
		{
			// Setup incoming headers
			if (headers != null)
			{
				Iterator<String> iHeaders = headers.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = headers.get(headerName).toString();
					post.addHeader(headerName, headerValue);
				}
			}
			if (content != null)
			{
				// The body is encoded with the charset from RESTAPIConstants, and that charset is
				// also written into the Content-Type, e.g. "text/plain; charset=UTF-8".
				post.setEntity(new StringEntity(content, ContentType.create(contentType, RESTAPIConstants.getUTF8Charset())));
			}
			
			// Make the call
			HttpClientContext context = HttpClientContext.create();
			context.setCookieStore(new BasicCookieStore());
			CloseableHttpResponse response = client.execute(post, context);
			try
			{
				result = StringUtilities.readFromStream(response.getEntity().getContent(), true);
				if (withCookies)
				{
					String cookieResult = cookiesToString(context.getCookieStore().getCookies());
					// This method joins cookies and body with "^" where the other text methods use
					// ";": cookies "a=1" and body "ok" give "a=1^ok".
					result = cookieResult + "^" + result;
				}
			}
			finally
			{
				response.close();
			}
		}
		finally
		{
			try
			{
				post.reset();
			}
			catch (Exception eRelease)
			{
				_logger.info("PostText ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
			}
			client.close();
		}
		return result;
	}
	
	/**
	 * POSTs raw bytes and returns the raw response bytes, without cookie handling.
	 */
	public static byte[] PostImage(String url, byte[] content, String mimeType, String username, String password, JSONObject headers, Boolean ignoreSSLErrors, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception
	{
		byte[] result = new byte[0];
		CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
		HttpPost post = new HttpPost(url);
		
		try
		{
			// Set incoming headers
			if (headers != null)
			{
				Iterator<String> iHeaders = headers.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = headers.get(headerName).toString();
					post.addHeader(headerName, headerValue);
				}
			}
			if (content != null)
			{
				// ByteArrayEntity here carries no content type, so any Content-Type header must
				// come from the headers argument.
				post.setEntity(new ByteArrayEntity(content));
			}
			
			// Make the call
			CloseableHttpResponse response = client.execute(post);
			try
			{
				result = StreamUtilities.readStreamToByteArray(response.getEntity().getContent());
			}
			finally
			{
				response.close();
			}
		}
		finally
		{
			try
			{
				post.reset();
			}
			catch (Exception eRelease)
			{
				_logger.info("PostImage ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
			}
			client.close();
		}
		return result;
	}
	
	/**
	 * Same flow as PostImage: raw bytes out, raw bytes back, no cookie support.
	 */
	public static byte[] PostBinary(String url, byte[] content, String username, String password, JSONObject headers, Boolean ignoreSSLErrors, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception
	{
		byte[] result = new byte[0];
		CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
		HttpPost post = new HttpPost(url);
		
		try
		{
			// Set incoming headers
			if (headers != null)
			{
				Iterator<String> iHeaders = headers.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = headers.get(headerName).toString();
					post.addHeader(headerName, headerValue);
				}
			}
			if (content != null)
			{
				post.setEntity(new ByteArrayEntity(content));
			}
			
			// Make the call
			CloseableHttpResponse response = client.execute(post);
			try
			{
		    	result = StreamUtilities.readStreamToByteArray(response.getEntity().getContent());
			}
			finally
			{
				response.close();
			}
		}
		finally
		{
			try
			{
				post.reset();
			}
			catch (Exception eRelease)
			{
				_logger.info("PostBinary ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
			}
			client.close();
		}
		return result;
	}

	/**
	 * POSTs a JSONObject serialized by JSONUtilities as application/json and parses the reply as a
	 * JSONObject, optionally adding "_cookies".
	 */
	public static JSONObject PostJSON(String url, JSONObject content, String username, String password, JSONObject headers, Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception
	{
		// Setup outgoing connection
		JSONObject json = null;
		CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
		HttpPost post = new HttpPost(url);
		
		try
		{
			// Setup incoming headers
			if (headers != null)
			{
				Iterator<String> iHeaders = headers.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = headers.get(headerName).toString();
					post.addHeader(headerName, headerValue);
				}
			}
			if (content != null)
			{
				// A null content sends the POST with no body and no Content-Type from the entity.
				post.setEntity(new StringEntity(JSONUtilities.writeJSON(content), ContentType.create("application/json", RESTAPIConstants.getUTF8Charset())));
			}
			
			// Make the call
			HttpClientContext context = HttpClientContext.create();
			context.setCookieStore(new BasicCookieStore());
			CloseableHttpResponse response = client.execute(post, context);
			try
			{
		        String result = StringUtilities.readFromStream(response.getEntity().getContent(), true);
	            json = JSONUtilities.readJSON(result);
	            if (withCookies)
	            {
					String cookieResult = cookiesToString(context.getCookieStore().getCookies());
					// Cookies are added after parsing, so the "_cookies" entry reflects only
					// cookies set by this POST exchange.
					json.put("_cookies", cookieResult);
	            }
			}
			finally
			{
				response.close();
			}
		}
		finally 
		{
			try
			{
				post.reset();
			}
			catch (Exception eRelease)
			{
				_logger.info("PostJSON ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
			}
			client.close();
		}
		return json;
	}
	
	/**
	 * POSTs a DOM document rendered by XMLUtilities.outputXMLDoc as text/xml and parses the
	 * response into a new document.
	 */
	public static Document PostXML(String url, Document content, String username, String password, JSONObject headers, Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception
	{
		Document doc = null;
		CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
		HttpPost post = new HttpPost(url);
		
		try
		{
			// Setup incoming headers
			if (headers != null)
			{
				Iterator<String> iHeaders = headers.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = headers.get(headerName).toString();
					post.addHeader(headerName, headerValue);
				}
			}
			if (content != null)
			{
				// The charset is applied when turning the rendered XML text into bytes; an
				// encoding declared inside that text is not changed here.
				post.setEntity(new StringEntity(XMLUtilities.outputXMLDoc(content), ContentType.create("text/xml", RESTAPIConstants.getUTF8Charset())));
			}
			
			// Make the call
			HttpClientContext context = HttpClientContext.create();
			context.setCookieStore(new BasicCookieStore());
			CloseableHttpResponse response = client.execute(post, context);
			try
			{
				DocumentBuilderFactory dFactory = XMLUtilities.createDocumentBuilderFactory();
				DocumentBuilder dBuilder = dFactory.newDocumentBuilder();
				dBuilder.setEntityResolver(new GenericEntityResolver());
				doc = dBuilder.parse(response.getEntity().getContent());
				
				// Handle cookies
				if (withCookies)
				{
					String cookieResult = cookiesToString(context.getCookieStore().getCookies());
					// As in LoadXML, the cookie string lands on the returned document's root
					// element under COOKIES_PROPERTY.
					doc.getDocumentElement().setAttribute(COOKIES_PROPERTY, cookieResult);
				}
			}
			finally
			{
				response.close();
			}
		}
		finally
		{
			try
			{
				post.reset();
			}
			catch (Exception eRelease)
			{
				_logger.info("PostXML ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
			}
			client.close();
		}
		return doc;
	}
	
	/**
	 * PUT counterpart of PostJSON: JSON body out, JSON object back, optional "_cookies" key.
	 */
	public static JSONObject PutJSON(String url, JSONObject content, String username, String password, JSONObject headers, Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception
	{
		// Setup outgoing connection
		JSONObject json = null;
		CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
		HttpPut put = new HttpPut(url);

		try
		{
			// Handle incoming headers
			if (headers != null)
			{
				Iterator<String> iHeaders = headers.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = headers.get(headerName).toString();
					put.addHeader(headerName, headerValue);
				}
			}
			if (content != null)
			{
				put.setEntity(new StringEntity(JSONUtilities.writeJSON(content), ContentType.create("application/json", RESTAPIConstants.getUTF8Charset())));
			}
			
			// Make the call
			HttpClientContext context = HttpClientContext.create();
			context.setCookieStore(new BasicCookieStore());
			CloseableHttpResponse response = client.execute(put, context);
			try
			{
				String result = StringUtilities.readFromStream(response.getEntity().getContent(), true);
				json = JSONUtilities.readJSON(result);
				
				// Handle cookies
				if (withCookies)
				{
					String cookieResult = cookiesToString(context.getCookieStore().getCookies());
					json.put("_cookies", cookieResult);
				}
			}
			finally
			{
				response.close();
			}
		}
		finally
		{
			try
			{
				put.reset();
			}
			catch (Exception eRelease)
			{
				_logger.info("PutJSON ERROR, exception caught resetting HttpPut: {}", eRelease.getMessage());
			}
			client.close();
		}
		return json;
	}
	
	/**
	 * PUT counterpart of PostBinary: raw bytes sent and returned, no cookie support.
	 */
	public static byte[] PutBinary(String url, byte [] content, String username, String password, JSONObject headers, Boolean ignoreSSLErrors, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception
	{
		// Setup connection
		byte[] result = new byte[0];
		CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
		HttpPut put = new HttpPut(url);
		
		try 
		{
			// Setup incoming headers
			if (headers != null)
			{
				Iterator<String> iHeaders = headers.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = headers.get(headerName).toString();
					put.addHeader(headerName, headerValue);
				}
			}
			if (content != null)
			{
				put.setEntity(new ByteArrayEntity(content));
			}
			
			// Make the call
			CloseableHttpResponse response = client.execute(put);
			try
			{
				result = StreamUtilities.readStreamToByteArray(response.getEntity().getContent());
			}
			finally
			{
				response.close();
			}
		}
		finally
		{
			try
			{
				put.reset();
			}
			catch (Exception eRelease)
			{
				_logger.info("PutBinary ERROR, exception caught resetting HttpPut: {}", eRelease.getMessage());
			}
			client.close();
		}
		return result;
	}
	
	/**
	 * PUT counterpart of PostText with the same text/plain default, but cookies are joined to the
	 * body with ";" rather than "^".
	 */
	public static String PutText(String url, String content, String contentType, String username, String password, JSONObject headers, Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception
	{
		// Setup outgoing connection
		String result = "";
		CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
		if (StringUtilities.isNullOrEmpty(contentType))
		{
			contentType = "text/plain";
		}
		HttpPut put = new HttpPut(url);
		
		try 
		{
			// setup incoming headers
			if (headers != null)
			{
				Iterator<String> iHeaders = headers.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = headers.get(headerName).toString();
					put.addHeader(headerName, headerValue);
				}
			}
			if (content != null)
			{
				put.setEntity(new StringEntity(content, ContentType.create(contentType, RESTAPIConstants.getUTF8Charset())));
			}
			
			// Make the call
			HttpClientContext context = HttpClientContext.create();
			context.setCookieStore(new BasicCookieStore());
			CloseableHttpResponse response = client.execute(put, context);
			try
			{
				result = StringUtilities.readFromStream(response.getEntity().getContent(), true);
				if (withCookies)
				{
					String cookieResult = cookiesToString(context.getCookieStore().getCookies());
					// Cookies "a=1" and body "ok" give "a=1;ok".
					result = cookieResult + ";" + result;
				}
			}
			finally
			{
				response.close();
			}
		}
		finally
		{
			try
			{
				put.reset();
			}
			catch (Exception eRelease)
			{
				_logger.info("PutText ERROR, exception caught resetting HttpPut: {}", eRelease.getMessage());
			}
			client.close();
		}
		return result;
	}

	/**
	 * PUT counterpart of PostXML: the document is sent as text/xml and the reply is parsed, with
	 * cookies optionally set on its root element.
	 */
	public static Document PutXML(String url, Document content, String username, String password, JSONObject headers, Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception
	{
		// Setup outgoing connection
		Document doc = null;
		CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
		HttpPut put = new HttpPut(url);
		
		try 
		{
			// Setup incoming headers
			if (headers != null)
			{
				Iterator<String> iHeaders = headers.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = headers.get(headerName).toString();
					put.addHeader(headerName, headerValue);
				}
			}
			if (content != null)
			{
				put.setEntity(new StringEntity(XMLUtilities.outputXMLDoc(content), ContentType.create("text/xml", RESTAPIConstants.getUTF8Charset())));
			}
			
			// Make the call
			HttpClientContext context = HttpClientContext.create();
			context.setCookieStore(new BasicCookieStore());
			CloseableHttpResponse response = client.execute(put, context);
			try
			{
				DocumentBuilderFactory dFactory = XMLUtilities.createDocumentBuilderFactory();
				DocumentBuilder dBuilder = dFactory.newDocumentBuilder();
				dBuilder.setEntityResolver(new GenericEntityResolver());
				doc = dBuilder.parse(response.getEntity().getContent());
				
				// Handle cookies
				if (withCookies)
				{
					String cookieResult = cookiesToString(context.getCookieStore().getCookies());
					doc.getDocumentElement().setAttribute(COOKIES_PROPERTY, cookieResult);
				}
			}
			finally
			{
				response.close();
			}
		}
		finally
		{
			try
			{
				put.reset();
			}
			catch (Exception eRelease)
			{
				_logger.info("PutXML ERROR, exception caught resetting HttpPut: {}", eRelease.getMessage());
			}
			client.close();
		}
		return doc;
	}
	
	/**
	 * Formats cookies as name=value pairs separated by "; ", e.g. cookies a=1 and b=2 give "a=1;
	 * b=2". Only names and values are kept; domain, path and expiry are dropped. When
	 * CollectionUtilities.isNonEmpty reports false the result is the empty string.
	 */
	protected static String cookiesToString(List<Cookie> cookies)
	{
		StringBuilder cookieResult = new StringBuilder();
		if (CollectionUtilities.isNonEmpty(cookies))
		{
			// The flag puts the separator before every pair except the first, so the result has no
			// leading or trailing "; ".
			boolean isFirst = true;
			for (Cookie cookie : cookies)
			{
				if (isFirst)
				{
					isFirst = false;
				}
				else
				{
					cookieResult.append("; ");
				}
				cookieResult.append(cookie.getName());
				cookieResult.append('=');
				// A cookie with a null value appends the text "null", since StringBuilder.append
				// writes that for a null String.
				cookieResult.append(cookie.getValue());
			}
		}
		return cookieResult.toString();
	}
}
