/*
 * Serves an organization's login image, or a default avatar, as raw bytes for GET requests. The
 * fourth segment of the split request URI names the organization. Without that segment the default
 * avatar from OrganizationManager is sent; otherwise the named organization's login image is sent,
 * and an unknown name ends in an error. Any failure is logged and rethrown as a ServletException,
 * so the container produces the error response.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.organizations.Organization;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.types.primitives.ImagePrimitive;

import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

public class OrganizationLogoViewer extends HttpServlet {
    ////////////////////////////////////////////////////////////////////////////////////////////
    // Private variables
    ////////////////////////////////////////////////////////////////////////////////////////////

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(OrganizationLogoViewer.class);

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Public methods
    ////////////////////////////////////////////////////////////////////////////////////////////

    public OrganizationLogoViewer() {
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // Set the default encodings
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");

        BrilaBexServer server = BrilaBexServer.getInstance();
        // Serving is refused when the server is not running. This check sits outside the try, so
        // this failure is not logged here.
        if (!server.isRunning())
            throw new ServletException("Brilabex Is Not Running");

        try {
            // The success status is set up front; the mime type is set only once the image is
            // known.
            response.setStatus(RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode());
            BufferedOutputStream _outputStream = new BufferedOutputStream(response.getOutputStream());
            ImagePrimitive imagePrimitive = null;
            // The asterisk stands for "no organization named" and selects the default avatar.
            String entityName = "*";

            String[] sRequestInfo = RESTAPIConstants.splitURI(request.getRequestURI());

            // Example: a split of length 4 or 5 takes index 3 as the name; any other length,
            // shorter or longer, keeps the asterisk.
            switch (sRequestInfo.length) {
                // case must fall through
                case 5:
                case 4:
                    entityName = sRequestInfo[3];
                    break;
                default:
                    break;
            }

            if(entityName.equals("*"))
            {
                imagePrimitive = new ImagePrimitive(OrganizationManager.getInstance().getAvatarContent());
            }
            else
            {
                Organization organization = OrganizationManager.getInstance().getEntityDirect(entityName);
                // An unknown name throws with a not-found status, but the catch below wraps it
                // into a ServletException like any other error.
                if(organization == null)
                    throw new InvalidRequestException("Organization Not Found : ["+entityName+"]",
                            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                imagePrimitive = new ImagePrimitive(organization.getLoginImage());
            }
            if(imagePrimitive != null) {
                response.setContentType(imagePrimitive.getMimeType());
                // The image bytes go through the buffered stream and reach the client at the flush
                // below.
                _outputStream.write(imagePrimitive.getValue());
            }

            _outputStream.flush();
            _outputStream.close();
        } catch (Throwable t) {
            _logger.error("Error sending response: {}",t.toString());
            throw new ServletException(t);
        }
    }
}
