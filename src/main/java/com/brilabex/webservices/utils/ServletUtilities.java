package com.brilabex.webservices.utils;

import com.brilabex.common.RESTAPIConstants;

import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers that derive the request and response media types and the URL segments from a
 * servlet request.
 */
public class ServletUtilities {

	/**
	 * getResponseMIMEType
	 * 
	 * Looks into the HttpServletRequest for supported responseMIMETypes. If the
	 * MIMEType is determined to be a supported MIMEType then that
	 * responseMIMEType is returned. Will check the request's Accept parameter
	 * first; if it is not set then the request's Accept header is checked for
	 * supported types. If we find nothing then the default response type is html
	 * 
	 * @param request
	 *            a HttpServletRequest request
	 * @return a returnType as a String
	 */
	public static String getResponseMIMEType(HttpServletRequest request) {
		// default return type is html
		String returnType = "text/html";

		// First check to see if the Accept parameter is set. This parameter will take precedence over the
		// Accept header for determining the response format.
		if(request.getParameter("Accept") != null) {
			// Check if accept parameter is the type of Accept that we support, e.g. "application/json" and set the
			// returnType if it is a supported type
			String acceptType = request.getParameter("Accept");
			// Null means the value is not supported, and the default is kept. A parameter that is
			// present but unsupported still stops the Accept header from being checked.
			acceptType = RESTAPIConstants.getSupportedAcceptType(acceptType);

			if (acceptType != null) {
				returnType = acceptType;
			}
		} else {
			// Check if accept header is set from the request
			String acceptHeader = request.getHeader("Accept");

			// If the accept parameter is not set then use the value from the accept header
			if (acceptHeader != null) {
				// Get all of the accept types
				String[] acceptTypes = acceptHeader.split(",");

				// Check if accept type is supported and set return type if it is supported
				for(int i = 0; i < acceptTypes.length; i++) {
					// Check if set accept type is one of the supported accept types
					String acceptType = RESTAPIConstants.getSupportedAcceptType(acceptTypes[i]);

					// accept type exists return the mime type
					if (acceptType != null) {
						// Entries are tried in the order the client listed them and the first
						// supported one wins. They are split on commas only, so each entry reaches
						// the lookup with any surrounding spaces or ";q=" suffix it was sent with.
						returnType = acceptType;
						break;
					}
				}
			}
		}

		// Never null. Falls back to "text/html" when nothing supported is found.
		return returnType;
	}

	/**
	 * getRequestMIMEType
	 * 
	 * Looks into the HttpServletRequest for supported requestMIMETypes. If the
	 * MIMEType is determined to be a supported MIMEType then that
	 * requestMIMEType is returned. Will check the request's Content-Type
	 * parameter first; if it is not set then the request's Content-Type is
	 * checked for supported types. If we find nothing then the default type is html
	 * 
	 * @param request
	 *            a HttpServletRequest request
	 * @return a returnType as a String
	 */
	public static String getRequestMIMEType(HttpServletRequest request) {
		// default return type is html
		String returnType = "text/html";

		// First check to see if the Content-Type parameter is set. This parameter will take precedence over the
		// Content-Type header for determining the request format.
		if(request.getParameter("Content-Type") != null) {
			// Check if content-type parameter is the type of Content-Type that we support, e.g. "application/json" and set the
			// returnType if it is a supported type
			String contentType = request.getParameter("Content-Type");
			// Only the text before the first ';' is matched, so "multipart/form-data;
			// boundary=xyz" is looked up as "multipart/form-data". A value with no ';' is passed
			// through whole.
			contentType = contentType.split(";")[0]; // Strip off any boundaries provided with some media types
			contentType = RESTAPIConstants.getSupportedContentType(contentType);

			if (contentType != null) {
				returnType = contentType;
			}
		} else {
		
			// Check if content-type header is set from the request
			String contentTypeHeader = request.getContentType();
	
			// If the content-type parameter is not set then use the value from the request's content type
			if(contentTypeHeader != null) {
				// Remove boundaries for multipart requests
				contentTypeHeader = contentTypeHeader.split(";")[0];
	
				// Check if Content-Type is supported and set return type if it is supported
				contentTypeHeader = RESTAPIConstants.getSupportedContentType(contentTypeHeader);
	
				// Content-Type exists return the mime type
				if (contentTypeHeader != null) {
					returnType = contentTypeHeader;
				}
			}
		}

		return returnType;
	}

	/**
	 * splitURL
	 * 
	 * takes the request and attempts to divide up into an array of Strings.
	 * 
	 * @param request
	 *            a HttpServletRequest request
	 * @return a String[] of the url items
	 */
	public static String[] splitURL(HttpServletRequest request, String servletName) {
		// The servlet API returns the path without the query string, so query parameters never
		// appear among the segments.
		String sURI = request.getRequestURI(); // this is the primary URL info
		return RESTAPIConstants.splitURL(sURI, servletName);
	}

}
