/*
 * Server-level REST service. The list handler returns a table of entity types and their counts,
 * and the invoke handler performs logout under the Services characteristic. After logout the
 * caller gets either a plain message or a redirect. isSameServerURL decides which: it accepts only
 * relative URLs, or http/https URLs whose host matches the request's server name.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.authentication.BaseAuthenticator;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.webservices.context.HttpExecutionContext;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;

////////////////////////////////////////////////////////////////////////////////////////////
// Server Information and Control         
////////////////////////////////////////////////////////////////////////////////////////////

public class Server extends BaseService { 

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Private variables    
    ////////////////////////////////////////////////////////////////////////////////////////////

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Server.class);

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Public static constants           
    ////////////////////////////////////////////////////////////////////////////////////////////
    
	public static final String SERVLET_NAME = "Server"; 
	public static final String LOGOUT_MESSAGE = "Logged out successfully..."; 
	/**
	 * Request parameter naming where to send the browser after logout.
	 */
	public static final String REDIRECT_URL = "_redirectURL";

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods          
    ////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public String getServletName() {     
		return Server.SERVLET_NAME; 
	} 

	////////////////////////////////////////////////////////////////////////////////////////////
	// Handler Methods         
	////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The  return of the list is virtual entity types and their 
	 * counts
	 * 
	 * @throws Exception
	 */
	@Override
	protected void handleList(HttpExecutionContext context) throws Exception { 
	    // Counts are filtered by the request's search tags. The table shows the name and count
	    // columns under the headers Entity Type and Count, and the name column links relative to
	    // the base URL.
	    processInfoTableOutputWithColumnsAndLinks(context, 
                BrilaBexEntityManager.getInstance().getAllEntityCounts(context.getSearchTags()),
                RESTAPIConstants.buildBaseURL(null),
                "Entity Listing", 
                "name;count", 
                "Entity Type;Count", 
                "name");
	}
	
	/**
	 * Services
	 * 
	 * @throws Exception
	 */
	@Override
    protected void handleInvoke(HttpExecutionContext context) throws Exception { 
		String characteristic = context.getRequestContext().getCharacteristicName();
		String target = context.getRequestContext().getTarget(); 

		// Only the Services characteristic with target Logout does anything; any other combination
		// returns without writing a response.
		if(characteristic.equals(RESTAPIConstants.Characteristic.Services.name()))
		{
			if(target.equals("Logout"))
			{
				// Logout.
				BaseAuthenticator.handleLogout(context.getRequest());
				// Logout happens before the redirect decision, so it takes effect even if sending
				// the reply fails.
				try {
					// check to see if we are redirecting or not
					String redirectURL = context.getRequest().getParameter(REDIRECT_URL);
					// An empty redirect target, or one that is not on this server, falls back to a
					// success status and the plain logout message.
					if(StringUtilities.isNullOrEmpty(redirectURL)
							|| !isSameServerURL(redirectURL, context.getRequest().getServerName())) {
						context.getResponse().setStatus(RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode());
						if(context.getWriter() != null) {
							context.getWriter().write(LOGOUT_MESSAGE);
						}
					} else {
						// The context is flagged as redirected before the URL is checked and the
						// redirect is sent.
						context.setWasRedirected(true);
						RESTAPIConstants.checkResponseString(redirectURL);
						context.getResponse().sendRedirect(redirectURL);
					}
				} catch(Exception ioe) {
					_logger.error("Error sending response: {}",ioe.toString(),context.toString());
				}
			}
		}
	}

	private static boolean isSameServerURL(String url, String serverName) {
		try {
			URI uri = new URI(url);
			// A URL with neither scheme nor authority points within this server and is accepted as
			// is.
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}
			String scheme = uri.getScheme();
			if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
				return false;
			}
			// Only the host is compared; port and path play no part.
			return uri.getHost() != null && uri.getHost().equalsIgnoreCase(serverName);
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
