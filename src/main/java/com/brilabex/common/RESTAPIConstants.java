/*
 * Holds the shared constants of the REST layer: URL pieces, request parameter names, header names,
 * form field names and MIME types. It also holds small enums and static helpers that translate
 * between them. Method, Characteristic and StatusCode each pair their constants with compact byte
 * codes and find them by linear search, and isRequest/isResponse tell a Method code from a
 * StatusCode binary code carried in the same byte. The helpers build and split "/Brilabex/..."
 * paths, match content and accept types against fixed lists, and reject strings containing line
 * breaks, '<' or "..". The two type sets are filled by the static initializer when the class is
 * first initialised.
 */
package com.brilabex.common;

import com.brilabex.common.exceptions.InvalidRequestException;

import java.nio.charset.Charset;
import java.util.HashSet;

public class RESTAPIConstants {
	// Type/Name Constants
	public static final String UTF8_ENCODING = "UTF-8";
	public static final String PROTOCOL_HTTP = "http";
	public static final String PROTOCOL_HTTPS = "https";
	public static final String PROTOCOL_FTP = "ftp";
	public static final String PROTOCOL_SFTP = "sftp";
	public static final String PROTOCOL_WS = "ws";
	public static final String PROTOCOL_WSS = "wss";
	public static final String WEBAPP_NAME = "Brilabex";
	public static final String WEBAPP_PATH_DELIMITER = "/";
	public static final String WEBAPP_SCHEME_DELIMITER = "//";
	public static final String QUERY_DELIMITER = "?";
	public static final String PARAMETER_DELIMITER = "&";
	public static final String PARAMETER_VALUE_DELIMITER = "=";
	public static final String WEBSOCKET_API_ENDPOINT = "WS";
	/**
	 * Evaluates to "/Brilabex/WS"; it uses the same delimiter and name constants as buildBaseURL
	 * and createURI, so a change to WEBAPP_NAME moves all three together.
	 */
	public static final String WEBSOCKET_RELATIVE_URI = WEBAPP_PATH_DELIMITER
			+ WEBAPP_NAME + WEBAPP_PATH_DELIMITER + WEBSOCKET_API_ENDPOINT;
	public static final String FORM_LOGIN_SERVLET = "FormLogin";

	// Parameter Constants
	public static final String PARAM_METHOD = "method";
	public static final String PARAM_MAXITEMS = "maxItems";
	public static final String PARAM_SEARCHTAGS = "searchTags";
	public static final String PARAM_SEARCHASPECTS = "searchAspects";
	public static final String PARAM_NAMEMASK = "nameMask";
	public static final String PARAM_METADATA = "metadata";
	public static final String PARAM_ENTITYTYPE = "entityType";
	public static final String PARAM_ENTITYNAME = "entityName";
	public static final String PARAM_THINGNAME = "Thing";
	public static final String PARAM_CHARACTERISTIC = "characteristic";
	public static final String PARAM_TARGET = "target";
	public static final String PARAM_APIMETHOD = "apiMethod";
	public static final String PARAM_WITHPERMISSIONS = "withPermissions";
	public static final String PARAM_POSTPARAMETER = "postParameter";

	// Session Related Constants
	public static final String LOCALHOST_STRING = "localhost";
	public static final String LOCALHOST_IPV4 = "127.0.0.1";
	public static final int SESSION_FOREVER = -1;
	public static final int SESSION_DEFAULT_TIMEOUT = 30;
	public static final String BRILABEX_SESSIONID = "TWORXSESSIONID";
	public static final String BRILABEX_JSESSIONID = "JSESSIONID";
	// Header Constants
	public static final String HEADER_AUTHENTICATE_CHALLENGE = "WWW-Authenticate";
	public static final String HEADER_AUTHORIZATION = "Authorization";
	/**
	 * Two spellings of the forwarded-for header name: one hyphenated in lower case, one with an
	 * underscore in upper case.
	 */
	public static final String HEADER_X_FORWARDED_FOR1 = "x-forwarded-for";
	public static final String HEADER_X_FORWARDED_FOR2 = "X_FORWARDED_FOR";

	// Authentication Constants
	public static final String PARAM_AUTHTYPE = "authType";
	public static final String PARAM_USERID = "userid";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_APPKEY = "appKey";
	public static final String PARAM_USE_SESSION = "x-brilabex-session";

	// Caching Constants
	public static final String PARAM_IF_MODIFIED_SINCE = "If-Modified-Since";
	public static final String PARAM_IF_UNMODIFIED_SINCE = "If-Unmodified-Since";
	public static final String PARAM_LAST_MODIFIED = "Last-Modified";
	public static final String PARAM_EXPIRES = "Expires";

	// Form & Cookie Constants
	public static final String ACTION_LOGIN = "action-login";
	public static final String ACTION_CHANGE_PASSWORD = "action-change-password";
	public static final String ACTION_LOGOUT = "Services/Logout";
	public static final String BRILABEX_LOGIN_PAGE = "BrilabexLogin.jsp";
	public static final String BRILABEX_MAIN_PAGE = "BrilabexMain.html";
	public static final String BRILABEX_CHANGEPASSWORD_PAGE = "BrilabexChangePassword.jsp";
	public static final String BRILABEX_FORM_USERNAME = "brilabex-form-userid";
	public static final String BRILABEX_FORM_PASSWORD = "brilabex-form-password";
	public static final String BRILABEX_FORM_CURRENT_PASSWORD = "brilabex-form-current-password";
	public static final String BRILABEX_FORM_NEW_PASSWORD = "brilabex-form-new-password";
	public static final String BRILABEX_FORM_NEW_PASSWORD_CONFIRM = "brilabex-form-new-password-confirm";
	public static final String BRILABEX_FORM_ORIGINAL_URI_FIELD = "originalURI";
	public static final String BRILABEX_LOGIN_ERROR_MESSAGE = "loginErrorMessage";
	public static final String BRILABEX_PASSWORD_CHANGE_MESSAGE = "changePasswordResponseMessage";

	// Message Constants
	public static final String MESSAGE_FIELD_NAME = "message";
	public static final String SUCCESS_MESSAGE = "Success";

	// MIME Type constants
	public static final String MIME_TYPE_XML = "text/xml";
	public static final String MIME_TYPE_HTML = "text/html";
	public static final String MIME_TYPE_ATOM = "application/atom+xml";
	public static final String MIME_TYPE_RSS = "application/rss+xml";
	public static final String MIME_TYPE_JSON = "application/json";
	public static final String MIME_TYPE_JSONCOMPRESSED = "application/json-compressed";
	public static final String MIME_TYPE_CSV = "text/csv";
	public static final String MIME_TYPE_FORMENCODED = "application/x-www-form-urlencoded";
	public static final String MIME_TYPE_SVG = "image/svg+xml";
	public static final String MIME_TYPE_PNG = "image/png";
	public static final String MIME_TYPE_ZIP = "application/zip";
	public static final String MIME_TYPE_JPG = "image/jpeg";
	public static final String MIME_TYPE_GIF = "image/gif";
	public static final String MIME_TYPE_BMP = "image/bmp";
	public static final String MIME_TYPE_PDF = "application/pdf";
	public static final String MIME_TYPE_UNKNOWNIMAGE = "image/unknown";
	public static final String MIME_TYPE_BINARY = "application/binary";
	public static final String MIME_TYPE_TEXT = "text/plain";

	// Other Type Constants
	public static final String DEFAULT_CONTENT_TYPE = MIME_TYPE_HTML;
	/**
	 * Request kinds with one-byte codes in three bands: 1 to 4 for the HTTP verbs, 10 and 11 for
	 * bind and unbind, and 20 and 21 for auth and clear-auth, with UNKNOWN at 0. The predicates
	 * below test these bands, so a new constant needs a code in the right band to be classified.
	 */
	public static enum Method {
		UNKNOWN((byte)0), GET((byte)1), PUT((byte)2), POST((byte)3), DELETE((byte)4), 
		BINDREQUEST((byte)10), UNBINDREQUEST((byte)11), AUTHREQUEST((byte)20), CLEARAUTHREQUEST((byte)21);
		;
		private byte _code;
		Method(byte code) {
			_code = code;
		}
		public byte code() { return _code; }
		/**
		 * True only for GET, PUT, POST and DELETE, because it tests the codes 1 to 4 as a range
		 * rather than naming the constants.
		 */
		public boolean isAPIRequest() {
			return _code >= Method.GET.code() && _code <= Method.DELETE.code();
		}		
		public boolean isBindRequest() {
			return _code == Method.BINDREQUEST.code() || _code == Method.UNBINDREQUEST.code();
		}		
		public boolean isAuthRequest() {
			return _code == Method.AUTHREQUEST.code();
		}		
		public boolean isClearAuthRequest() {
			return _code == Method.CLEARAUTHREQUEST.code();
		}		
		/**
		 * Scans values() in order and returns null when no constant has the code; for example,
		 * fromCode((byte)5) is null, so callers must check the result before using it.
		 */
		public static Method fromCode(byte code) {
			for (Method type : values()) {
				if (type.code() == code)
					return type;
			}
			return null;				
		}
	}
	/**
	 * Treats a raw byte as a request when it lies in 1..21, the span of the Method codes other
	 * than UNKNOWN. Every StatusCode binary code is either 64 or more or, from 4xx up, negative
	 * once cast to byte, so all of them fall on the response side. For example, GET's 1 gives
	 * true, STATUS_SUCCESS's 64 gives false, and UNKNOWN's 0 also gives false.
	 */
	public static boolean isRequest(byte code) {
		return (code > 0 && code <= 21);
	}
	/**
	 * The exact complement of isRequest, so any byte outside 1..21, including 0 and all negative
	 * values, counts as a response.
	 */
	public static boolean isResponse(byte code) {
		return !isRequest(code);
	}

	public static enum FunctionType {
		NONE, LIST, QUERY, WRITE, CREATE, READ, UPDATE, DELETE, INVOKE
	}

	/**
	 * Kinds of entity member, with byte codes running from -1 for Unknown to 4.
	 */
	public static enum Characteristic {
		Unknown((byte)-1), Custom((byte)0), Properties((byte)1), Services((byte)2), Events((byte)3), PropertiesVTQ((byte)4);
		private byte _code;
		Characteristic(byte code) {
			_code = code;
		}
		public byte code() { return _code; }
		/**
		 * Unlike Method.fromCode, an unmatched code falls back to Unknown instead of null; for
		 * example, fromCode((byte)9) returns Unknown.
		 */
		public static Characteristic fromCode(byte code) {
			for (Characteristic type : values()) {
				if (type.code() == code)
					return type;
			}
			return Characteristic.Unknown;				
		}
	}

	/**
	 * Looks the charset up by name on every call; UTF-8 is a charset every Java platform must
	 * support, so the lookup does not fail.
	 */
	public static Charset getUTF8Charset() {
		return Charset.forName(UTF8_ENCODING);
	}

	/**
	 * Pairs each HTTP-style status with a one-byte code equal to the hundreds digit times 32 plus
	 * the last two digits, so 404 gives 4*32+4 = 132. Values of 128 and above wrap to negative
	 * when cast to byte, so 132 is stored as -124, and fromBinaryCode must be given that same cast
	 * value.
	 */
	public static enum StatusCode {
		//2xx
		STATUS_SUCCESS ((short)200, (byte)64),
		STATUS_CREATED ((short)201, (byte)65),
		STATUS_ACCEPTED ((short)202, (byte)66),
		
		STATUS_NO_CONTENT ((short)204, (byte)68),
		STATUS_PARTIAL_CONTENT ((short)206, (byte)70),
		
		//3xx		
		STATUS_MULTIPLE_CHOICES ((short)300, (byte)96),
		STATUS_MOVED_PERMANENTLY ((short)301, (byte)97),
		STATUS_FOUND ((short)302, (byte)98),
		STATUS_SEE_OTHER ((short)303, (byte)99),
		STATUS_NOT_MODIFIED ((short)304, (byte)100),
		STATUS_USE_PROXY ((short)305, (byte)101),
		STATUS_TEMPORARY_REDIRECT ((short)307, (byte)103),
		//4xx
		STATUS_BAD_REQUEST ((short)400, (byte)128),
		STATUS_UNAUTHORIZED ((short)401, (byte)129),
		STATUS_PAYMENT_REQUIRED ((short)402, (byte)130),
		STATUS_FORBIDDEN ((short)403, (byte)131),
		STATUS_NOT_FOUND ((short)404, (byte)132),
		STATUS_METHOD_NOT_ALLOWED ((short)405, (byte)133),
		STATUS_NOT_ACCEPTABLE ((short)406, (byte)134),
		STATUS_REQUEST_TIMEOUT ((short)408, (byte)136),
		
		STATUS_CONFLICT ((short)409, (byte)137),
		STATUS_I_AM_A_TEAPOT ((short)418, (byte)146),
		STATUS_I_AM_BUZZED ((short)420, (byte)148),

		//5xx
		STATUS_INTERNAL_ERROR ((short)500, (byte)160),
		STATUS_INVALID_SESSION ((short)501, (byte)161),
		STATUS_BAD_GATEWAY ((short)502, (byte)162),
		STATUS_SERVICE_UNAVAILABLE ((short)503, (byte)163),
		STATUS_GATEWAY_TIMEOUT ((short)504, (byte)164),
		STATUS_NOT_IMPLEMENTED ((short)505, (byte)165),

		//7xx - client errors
		STATUS_COMM_ERROR ((short)700, (byte)224),
		STATUS_SERVER_REFUSED ((short)701, (byte)225),
		STATUS_SERVER_UNAVAILABLE ((short)702, (byte)226),
		STATUS_COMM_TIMEOUT ((short)703, (byte)227),
		STATUS_INVALID_PROTOCOL_VERSION ((short)704, (byte)228);

		private short _httpCode;
		private byte _binaryCode;
		
		StatusCode(short httpCode, byte binaryCode) {
			_httpCode = httpCode;
			_binaryCode = binaryCode;
		}

		public short httpCode() { return _httpCode; }
		public byte binaryCode() { return _binaryCode; }

		/**
		 * Linear search that compares each short code widened to int; it returns null for codes
		 * not listed, such as 207 or 419.
		 */
		public static StatusCode fromHttpCode(int code) {
			for (StatusCode type : values()) {
				if (type.httpCode() == code)
					return type;
			}
			return null;				
		}
		/**
		 * Returns null when no constant matches, for example for any byte from 1 to 21, the range
		 * isRequest reserves for Method codes.
		 */
		public static StatusCode fromBinaryCode(byte code) {
			for (StatusCode type : values()) {
				if (type.binaryCode() == code)
					return type;
			}
			return null;				
		}

		/**
		 * True for 400 and above, which includes the 5xx and 7xx codes; 3xx redirects are not
		 * errors here, unlike in the static isError(int) below.
		 */
		public boolean isError() {
			return (_httpCode >= StatusCode.STATUS_BAD_REQUEST.httpCode());
		}
	}

	/**
	 * Matched case-insensitively by getSupportedContentType; the list includes form-encoded but
	 * not CSV, the opposite of SUPPORTED_ACCEPT_TYPES.
	 */
	public static final String SUPPORTED_CONTENT_TYPES[] = {
			MIME_TYPE_HTML,
			MIME_TYPE_FORMENCODED,
			MIME_TYPE_XML,
			MIME_TYPE_JSON,
			MIME_TYPE_JSONCOMPRESSED,
			MIME_TYPE_BINARY
	};

	public static final String DEFAULT_ACCEPT_TYPE = MIME_TYPE_HTML;

	/**
	 * Filled with lower-case MIME types by the static initializer below; getSupportedAcceptType
	 * lowercases its input before the lookup, so entries must stay lower case to be found.
	 */
	public static HashSet<String> SUPPORTED_ACCEPT_TYPES = new HashSet<String>();

	/**
	 * Also filled by the static initializer and also queried after lowercasing; PDF is in the set,
	 * so isImageType counts it as an image.
	 */
	public static HashSet<String> SUPPORTED_IMAGE_TYPES = new HashSet<String>();

	// keys to HTTP headers
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_LENGTH = "Content-Length";
	public static final String ACCEPT_HEADER = "Accept";

	// HTTP Parameter
	public static final int DEFAULT_ITEM_COUNT = 500;
	public static final int DEFAULT_SEARCH_ITEM_COUNT = 100000;
	public static final int DEFAULT_FEED_ITEM_COUNT = 20;

	// Default timeout
	public static final int DEFAULT_TIMEOUT = 60;

	// Built-in Properties
	public static final String AVATAR_CHARACTERISTIC = "Avatar";

	// Built-in Services
	public static final String METADATA_CHARACTERISTIC = "Metadata";
	public static final String METADATAWITHPERMISSIONS_CHARACTERISTIC = "MetadataWithPermissions";
	public static final String INSTANCEMETADATA_CHARACTERISTIC = "InstanceMetadata";
	public static final String INSTANCEMETADATAWITHPERMISSIONS_CHARACTERISTIC = "InstanceMetadataWithPermissions";
	public static final String FUNCTIONDEFINITIONS_CHARACTERISTIC = "FunctionDefinitions";
	public static final String IMPLEMENTINGTHINGS_CHARACTERISTIC = "ImplementingThings";
	public static final String IMPLEMENTINGTHINGSWITHDATA_CHARACTERISTIC = "ImplementingThingsWithData";
	public static final String SUMMARY_CHARACTERISTIC = "Summary";
	public static final String DESIGNTIMEPERMISSIONCHECK_CHARACTERISTIC = "DesignTimePermissionCheck";
	public static final String VISIBILITYPERMISSIONCHECK_CHARACTERISTIC = "VisibilityPermissionCheck";

	/**
	 * checkPath searches for this as a plain substring anywhere in the value.
	 */
	public static final String RELATIVE_PATH_STRING = "..";

	static {
		// Runs once at class initialisation, before any static method of the class can execute, so
		// both sets are already populated whenever the helpers read them.
		SUPPORTED_ACCEPT_TYPES.add(MIME_TYPE_HTML);
		SUPPORTED_ACCEPT_TYPES.add(MIME_TYPE_XML);
		SUPPORTED_ACCEPT_TYPES.add(MIME_TYPE_JSON);
		SUPPORTED_ACCEPT_TYPES.add(MIME_TYPE_JSONCOMPRESSED);
		SUPPORTED_ACCEPT_TYPES.add(MIME_TYPE_CSV);
		SUPPORTED_ACCEPT_TYPES.add(MIME_TYPE_BINARY);

		SUPPORTED_IMAGE_TYPES.add(MIME_TYPE_SVG);
		SUPPORTED_IMAGE_TYPES.add(MIME_TYPE_PNG);
		SUPPORTED_IMAGE_TYPES.add(MIME_TYPE_GIF);
		SUPPORTED_IMAGE_TYPES.add(MIME_TYPE_BMP);
		SUPPORTED_IMAGE_TYPES.add(MIME_TYPE_JPG);
		SUPPORTED_IMAGE_TYPES.add(MIME_TYPE_PDF);
	}

	// used for input validation
	// when coming in from a web request, you'll have a value
	// if that value is to be pushed into a JS string, XML element or other context
	// where newlines are not interpreted correctly you could have a problem
	public static final String TRACE_PARAMETER = "__trace__";
	/**
	 * Line feed, carriage return and the tag opener '<' are the three characters
	 * checkResponseString rejects.
	 */
	public static final char NL_CHARACTER = 0x0a;
	public static final char CR_CHARACTER = 0x0d;
	public static final char HTML_TAG_START_CHARACTER = '<';

	/**
	 * checkResponseString:  
	 * @param  (String value)
	 * @return void
	 * @see com.brilabex.common.RESTAPIConstants#checkResponseString
	 * @throws (InvalidRequestException)
	 */
	public static void checkResponseString(String value) throws InvalidRequestException
	{
		// A null value passes without any check.
		if (value == null) return;

		if(value.indexOf(NL_CHARACTER)<0 && value.indexOf(CR_CHARACTER)<0 && value.indexOf(HTML_TAG_START_CHARACTER)<0) return; // no special chars - we're good

		// One of the three characters is enough; for example, "a<b" or a value ending in a
		// carriage return is refused with STATUS_FORBIDDEN (403).
		throw new InvalidRequestException("Illegal Content", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
	}

	/**
	 * checkPath is used to make sure there isn't path traversal within the item being acted on
	 * this is needed to help prevent security violations from occuring when using this infrastructure for files on disk etc. 
	 * @param  (String path)
	 * @return void
	 * @see com.brilabex.common.RESTAPIConstants#checkPath
	 * @throws (InvalidRequestException)
	 */
	public static void checkPath(String value) throws InvalidRequestException
	{
		if (value == null) return;
		// The test is a plain substring match, so any value containing two consecutive dots is
		// refused with 403, whether "../x" or "a..b".
		if(value.indexOf(RELATIVE_PATH_STRING)<0) return; // no path traversal - we're good

		throw new InvalidRequestException("Illegal Path - Relative URLs not permitted", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
	}

	/**
	 * Upper-cases the name before Enum.valueOf, so "get" and "Get" both give GET; a name with no
	 * matching constant makes valueOf throw IllegalArgumentException, and a null name throws
	 * NullPointerException.
	 */
	public static Method getMethod(String method) throws Exception {
		return Method.valueOf(method.toUpperCase());
	}

	/**
	 * The byte must match a Method code; otherwise fromCode returns null and calling name() on it
	 * throws NullPointerException.
	 */
	public static String getMethodName(byte method) throws Exception {
		return Method.fromCode(method).name();
	}

	/**
	 * Returns the array's own constant rather than the argument, so "Application/JSON" comes back
	 * as "application/json"; a type that is not in the list gives null.
	 */
	public static String getSupportedContentType(String type) {
		for (int supportedType = 0; supportedType < SUPPORTED_CONTENT_TYPES.length; supportedType++)
			if (type.equalsIgnoreCase(SUPPORTED_CONTENT_TYPES[supportedType]))
				return SUPPORTED_CONTENT_TYPES[supportedType];

		return null;
	}

	/**
	 * Lowercases before the lookup, so "IMAGE/PNG" matches; a null type throws
	 * NullPointerException.
	 */
	public static boolean isImageType(String type) {
		return SUPPORTED_IMAGE_TYPES.contains(type.toLowerCase());
	}

	/**
	 * Returns the lowercased input when it is in the set, so "Text/CSV" gives "text/csv". Only
	 * whole bare types match, so a value with parameters such as "text/html; charset=utf-8"
	 * returns null.
	 */
	public static String getSupportedAcceptType(String type) {
		String convertedType = type.toLowerCase();
		if (SUPPORTED_ACCEPT_TYPES.contains(convertedType))
			return convertedType;

		return null;
	}

	/**
	 * The result always ends with "/": null gives "/Brilabex/", and "Things" gives
	 * "/Brilabex/Things/".
	 */
	public static String buildBaseURL(String servletName) {

		StringBuilder sbURL = new StringBuilder();

		sbURL.append(WEBAPP_PATH_DELIMITER);
		sbURL.append(WEBAPP_NAME);
		sbURL.append(WEBAPP_PATH_DELIMITER);

		if (servletName != null) {
			sbURL.append(servletName);
			sbURL.append(WEBAPP_PATH_DELIMITER);
		}

		return sbURL.toString();
	}

	public static String[] splitURI(String uri) {
		// A leading "/" yields an empty first element and trailing empties are dropped. For
		// example, "/Brilabex/Things/" gives ["", "Brilabex", "Things"].
		return uri.split(RESTAPIConstants.WEBAPP_PATH_DELIMITER);
	}

	/**
	 * Both arguments must be non-null, and servletName is expected to occur in requestURI, because
	 * the cut starts right after its first occurrence.
	 */
	public static String[] splitURL(String requestURI, String servletName) {
		String[] urlParts = null;

		if (requestURI.endsWith(RESTAPIConstants.WEBAPP_PATH_DELIMITER))
			requestURI = requestURI.substring(0, requestURI.length() - 1);

		// Takes the text after the first occurrence of servletName. For example,
		// "/Brilabex/Things/Foo/Properties/" with "Things" gives ["", "Foo", "Properties"], so
		// element 0 is empty.
		urlParts = requestURI.substring(
				requestURI.indexOf(servletName) + servletName.length())
				.split(RESTAPIConstants.WEBAPP_PATH_DELIMITER);

		return urlParts;
	}

	/**
	 * Builds "/Brilabex/<entityType>[/<entityName>[/<characteristic>[/<target>]]]" with no
	 * trailing slash, unlike buildBaseURL.
	 */
	public static String createURI(String entityType, String entityName,
			String characteristic, String target) {
		StringBuilder sbURI = new StringBuilder();

		sbURI.append(WEBAPP_PATH_DELIMITER);
		sbURI.append(WEBAPP_NAME);
		sbURI.append(WEBAPP_PATH_DELIMITER);

		// entityType is appended without a null check; StringBuilder writes a null as the text
		// "null".
		sbURI.append(entityType);

		// Each part is appended only when all earlier parts are non-null. For example, ("Things",
		// "Foo", null, "x") gives "/Brilabex/Things/Foo" and target is ignored.
		if (entityName != null) {
			sbURI.append(WEBAPP_PATH_DELIMITER);
			sbURI.append(entityName);

			if (characteristic != null) {
				sbURI.append(WEBAPP_PATH_DELIMITER);
				sbURI.append(characteristic);

				if (target != null) {
					sbURI.append(WEBAPP_PATH_DELIMITER);
					sbURI.append(target);
				}
			}
		}

		return sbURI.toString();

	}

	/**
	 * True only for 200 through 299; 204 passes, while 304 fails and so counts as an error in
	 * isError(int).
	 */
	public static boolean isOK(int statusCode) {
		return (statusCode >= StatusCode.STATUS_SUCCESS.httpCode() && statusCode < StatusCode.STATUS_MULTIPLE_CHOICES.httpCode());
	}

	/**
	 * Broader than StatusCode.isError: any code outside 2xx, including 1xx and 3xx, is an error
	 * here.
	 */
	public static boolean isError(int statusCode) {
		return !isOK(statusCode);
	}

}
