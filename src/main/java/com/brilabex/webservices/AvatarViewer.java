/*
 * Serves an entity avatar image over HTTP GET. The request path picks an entity collection and,
 * optionally, one entity; the matching manager supplies the image, and its bytes and mime type are
 * written to the response. With no entity given, the manager's own avatar content is used. Any
 * failure is logged and rethrown as a ServletException.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.types.primitives.ImagePrimitive;

import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * A servlet for viewing entity avatars,
 * it writes the content, performs error checking, and sets the mime type.
 */
public class AvatarViewer extends HttpServlet {

	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(AvatarViewer.class);
	
	protected void doGet(HttpServletRequest Request, HttpServletResponse Response) throws ServletException, IOException {
		BufferedOutputStream _outputStream = null;

		Request.setCharacterEncoding("UTF-8");
		Response.setCharacterEncoding("UTF-8");

		// Requests are refused outright while the server is not running, before any status or
		// output is set.
		if (!BrilaBexServer.getInstance().isRunning())
			throw new ServletException("Brilabex Is Not Running");

		try {
			// The success status is set before the image is known, so a missing image still
			// returns that status with an empty body and no content type.
			Response.setStatus(RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode());
			_outputStream = new BufferedOutputStream(Response.getOutputStream());

			// this is the actual work
			ImagePrimitive imgAvatar = null;
			// These defaults apply when the path has neither four nor five parts: the
			// organizations collection and the wildcard entity id.
			String sEntityType = RelationshipTypes.BrilabexRelationshipTypes.Organizations.name();
			String sEntityId = "*";

			String[] sRequestInfo = RESTAPIConstants.splitURI(Request.getRequestURI());

			// A four-part path overrides only the collection name, and a five-part path also names
			// the entity; any other length keeps both defaults.
			switch (sRequestInfo.length) {
			case 4:
				sEntityType = sRequestInfo[3];
				break;
			case 5:
				sEntityType = sRequestInfo[3];
				sEntityId = sRequestInfo[4];
				break;
			}

			// now go get the equivalent thing
			BaseManager tManager = null;

			tManager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(sEntityType);

			if (sEntityId.equals("*"))
				imgAvatar = new ImagePrimitive(tManager.getAvatarContent());
			else {
				IAvatar theEntity = tManager.getEntityDirect(sEntityId);

				// This exception is caught by the Throwable handler below and wrapped, so its
				// not-found status code is not applied to the response here.
				if (theEntity == null)
				    throw new InvalidRequestException("Entity Not Found : [" + sEntityId + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

				imgAvatar = theEntity.GetAvatar();

			}

			if (imgAvatar != null) {

				Response.setContentType(imgAvatar.getMimeType());
				_outputStream.write(imgAvatar.getValue());

			}

			_outputStream.flush();
			_outputStream.close();
		} catch (Throwable Ex) {
			_logger.error("Error sending response: {}", Ex.toString());
			throw new ServletException(Ex);
		}

	}

}
