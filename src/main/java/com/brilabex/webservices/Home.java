/*
 * Redirects a home request to a starting page chosen for the signed-in user. handleList looks up
 * the user named in the thread's security context and classifies the browser from its user agent.
 * It then picks a mashup from the user's settings and from those of the organization named by an
 * OrganizationName parameter. A found mashup opens in the runtime, administrative accounts without
 * one go to the composer, and anyone else, including an unknown user, goes to the default page.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import javax.servlet.ServletException;

/**
 * 
 * Servlet implementation class Home
 */
public class Home extends BaseService {
	/** the name of this servlet */
	public static final String SERVLET_NAME = "Home";

	/**
	 * Servlet Register
	 * 
	 * @return name of this servlet to which it is bound
	 */
	public String getServletName() {
		return SERVLET_NAME;
	}

	@Override
	protected void handleList(HttpExecutionContext context) throws Exception {
		try {
			// Remains the target for an unknown user, or when no mashup is found and the account
			// is not administrative.
			String redirectURL = "/Brilabex/Squeal";
			SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
			String userName = securityContext.getName();
			User authenticatedUser = UserManager.getInstance().getEntityDirect(userName);
			
			if (authenticatedUser != null) {
				String userAgent = context.getRequest().getHeader("user-agent");
				if (userAgent != null)
					userAgent = userAgent.toUpperCase();
				else
					userAgent = "";

				boolean useMobile = false;
				// Because && binds tighter than ||, an Android agent counts as mobile only when
				// MOBILE also appears, while iPhone or Windows Phone alone suffice. For example,
				// an Android tablet agent without MOBILE gets the desktop choice.
				if (userAgent.toUpperCase().indexOf("ANDROID") >= 0 && userAgent.toUpperCase().indexOf("MOBILE") >= 0 || userAgent.toUpperCase().indexOf("IPHONE") >= 0 ||
						userAgent.toUpperCase().indexOf("WINDOWS PHONE") >= 0)
					useMobile = true;

				String sMashup = "";
				Organization currentOrg = null;
				String OrgName = context.getRequest().getParameter("OrganizationName");

				if (StringUtilities.isNonEmpty(OrgName)) {
					OrganizationManager orgManager = OrganizationManager.getInstance();
					currentOrg = orgManager.getEntityDirect(OrgName);
				}

				// The mobile order is user mobile, organization mobile, user home, then
				// organization home; the desktop order is user home, then organization home. An
				// unmatched organization name leaves currentOrg null and skips its steps.
				if (useMobile) {
					sMashup = authenticatedUser.getMobileMashup();
					if (StringUtilities.isNullOrEmpty(sMashup)) {
						
						if( currentOrg != null )
						{
							sMashup = currentOrg.getMobileMashup();
						}
						
						if (StringUtilities.isNullOrEmpty(sMashup))
							sMashup = authenticatedUser.getHomeMashup();
						
						if( StringUtilities.isNullOrEmpty(sMashup) && currentOrg != null )
						{
							sMashup = currentOrg.getHomeMashup();
						}
					}
				} else {
					sMashup = authenticatedUser.getHomeMashup();
					
					if( StringUtilities.isNullOrEmpty(sMashup) && currentOrg != null )
					{
						sMashup = currentOrg.getHomeMashup();
					}
				}

				// For example, a mashup named Sales yields
				// /Brilabex/Runtime/index.html#mashup=Sales.
				if (StringUtilities.isNonEmpty(sMashup))
					redirectURL = "/Brilabex/Runtime/index.html#mashup=" + sMashup;
				else if (securityContext.isAdministrativeAccount())
					redirectURL = "/Brilabex/Composer/index.html"; 	// Composer serves as the default home page for administrative accounts
			}

			/*
			 * Prevent context from attempting to write a status code.
			 */
			context.setWasRedirected(true);
			RESTAPIConstants.checkResponseString(redirectURL);
			context.getResponse().sendRedirect(redirectURL);

		} catch (Exception e) {
			// Any failure, including the redirect itself, is rethrown as a ServletException
			// carrying only the message text.
			throw new ServletException(e.getMessage());
		}
	}
}
