package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.streams.StreamThing;
import com.brilabex.things.Thing;
import com.brilabex.types.IFeed;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletException;

import org.joda.time.DateTime;

/**
 * A service that publishes the feed entries of a Thing as an ATOM feed
 */
public class AtomFeedService extends BaseService {
	/**
	 * Returned by getServletName as the name this service is registered under.
	 */
	public static final String SERVLET_NAME = "AtomFeedService";

	public AtomFeedService() {

	}

	/**
	 * Gets the name of the servlet
	 * @return String 
	 */
	@Override
	public String getServletName() {
		return SERVLET_NAME;
	}
	
	/**
	 * Handles reading of the associated feed entries
	 */
	@Override
	protected void handleRead(HttpExecutionContext context) throws Exception {
		Thing feedProviderThing = null;
		IFeed feedThing = null;
		String startObjectName = context.getRequestContext().getEntityName();
		String targetID = null;

		// The content type is set before the writer is obtained, because the servlet API ignores
		// encoding changes made after getWriter.
		context.getResponse().setContentType("application/atom+xml");

		PrintWriter pwOut = context.getWriter();

		try {
			// The feed provider is looked up by the entity name taken from the request path.
			feedProviderThing = ThingUtilities.findThing(startObjectName);

			if (feedProviderThing == null)
				throw new InvalidRequestException("Invalid Feed [" + startObjectName + "] : Not Found",
						RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

			if (feedProviderThing instanceof IFeed) {

				// ok we should be able to connect to this thing

				try {
					// Reading the feed needs ServiceInvoke permission on GetFeedEntries for the
					// caller's security context. A denial throws and ends up as a ServletException
					// below.
					feedProviderThing.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "GetFeedEntries", ThreadLocalContext.getSecurityContext(),
							false);
					feedThing = (IFeed) feedProviderThing;

					// ok now we have the feed we can go ahead and do the call
					int iCount = context.getMaxItems();

					// the default max items value is replaced by a smaller feed size
					if (iCount == 500)
						iCount = 20;

					// The target may be null. At most iCount rows come back, for example 20 when
					// the default of 500 was left unchanged.
					InfoTable dataRows = feedThing.getFeedEntries(context.getRequestContext().getTarget(), iCount);

					// The header must be written before the entries and the footer after them,
					// since every entry nests inside the feed element. Anything written before an
					// exception stays in the response.
					this.outputFeedHeader(feedThing, feedProviderThing, pwOut);

					for (ValueCollection Row : dataRows.getRows()) {
						// targetID is set only when both target and characteristic are present.
						// Characteristic "c" with target "t" gives "c/t". Otherwise it stays null
						// and the item link leaves out that segment.
						if (StringUtilities.isNonEmpty(context.getRequestContext().getTarget()) && context.getRequestContext().getCharacteristic() != RESTAPIConstants.Characteristic.Unknown)
							targetID = context.getRequestContext().getCharacteristic() + "/" + context.getRequestContext().getTarget();

						this.outputFeedItem(feedThing, feedProviderThing, targetID, Row, pwOut);
					}

					this.outputFeedFooter(feedThing, feedProviderThing, pwOut);

					pwOut.flush();
					pwOut.close();

				} catch (Exception e) {
					// Every failure here, including a denied permission, is rethrown as a
					// ServletException that carries only the message.
					throw new ServletException(e.getMessage());
				}

			} else
				throw new InvalidRequestException("Invalid Feed [" + startObjectName + "] : Not A Valid Feed Provider",
						RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

		} catch (Exception e) {
			// The NOT_FOUND status of an InvalidRequestException is not passed on. Only its
			// message survives in the ServletException.
			throw new ServletException(e.getMessage());
		}

	}

	/**
	 * Sends the output of the feed header information to the web client
	 * 
	 * @param iFeedThing
	 * @param thThing
	 * @param pwOut
	 *            writer
	 */

	protected void outputFeedHeader(IFeed iFeedThing, Thing thThing, PrintWriter pwOut) {
		// Every value taken from the thing goes through escapeXml, so names containing markup
		// characters keep the XML well formed.
		pwOut.println("<feed xmlns=\"http://www.w3.org/2005/Atom\">");
		pwOut.println("<title>Brilabex Feed For " + escapeXml(thThing.getName()) + "</title>");
		pwOut.println("<subtitle>" + escapeXml(thThing.getDescription()) + "</subtitle>");
		pwOut.println("<link href=\"Brilabex/AtomFeedService/" + escapeXml(thThing.getName()) + "\" rel=\"self\" />");
		pwOut.println("<link href=\"Brilabex/Things/" + escapeXml(thThing.getName()) + "\"/>");
		pwOut.println("<id>thing:" + escapeXml(thThing.getName()) + "</id>");
		// The updated element holds the time of this request, not the time of the newest entry.
		pwOut.println("<updated>" + DateUtilities.formatDateTime(new DateTime()) + "</updated>");
		pwOut.println("<author><name>Thingworx</name></author>");
	}

	/**
	 * Sends the output of the feed item information to the web client
	 * 
	 * @param iFeedThing
	 * @param thThing
	 * @param strTarget
	 * @param Row
	 * @param pwOut
	 *            writer
	 */
	protected void outputFeedItem(IFeed iFeedThing, Thing thThing, String strTarget, ValueCollection Row, PrintWriter pwOut) {
		// Each row needs id, source and timestamp columns. The title and content columns are
		// optional.
		pwOut.println("<entry>");
		String sTitle = null;

		try {
			// If reading the title fails, for example because it is null, the title becomes "Entry
			// " plus the id, such as "Entry 42".
			sTitle = Row.getValue("title").toString();
		} catch (Exception eTitle) {
			sTitle = "Entry " + Row.getValue("id").toString();
		}

		pwOut.println("<title>" + escapeXml(sTitle) + "</title>");
		pwOut.println("<id>" + escapeXml(Row.getValue("id").toString()) + "</id>");
		// The link is built across several print calls as
		// /Brilabex/Things/<name>[/<target>]/<collection>/<id>.
		pwOut.print("<link type=\"text/html\" href=\"/Brilabex/Things/" + escapeXml(thThing.getName()));

		if (strTarget != null)
			pwOut.print("/" + escapeXml(strTarget));

		pwOut.print("/" + escapeXml(iFeedThing.getItemCollectionName()));
		pwOut.print("/" + escapeXml(Row.getValue("id").toString()));
		pwOut.println("\" rel=\"alternate\" />");
		pwOut.println("<author><name>" + escapeXml(Row.getValue("source").toString()) + "</name><uri>/Brilabex/Things/" + escapeXml(Row.getValue("source").toString())
				+ "</uri></author>");
		// The timestamp column must hold a DateTime, otherwise the cast throws. Updated and
		// published always carry the same value.
		pwOut.println("<updated>" + DateUtilities.formatDateTime((DateTime) Row.getValue("timestamp")) + "</updated>");
		pwOut.println("<published>" + DateUtilities.formatDateTime((DateTime) Row.getValue("timestamp")) + "</published>");
		pwOut.println("<content type=\"xhtml\" xml:lang=\"en\" xml:base=\"/\">");
		pwOut.println("<div xmlns=\"http://www.w3.org/1999/xhtml\">");

		// Content must be a String or null, otherwise the cast throws. Null is replaced by "Entry
		// From <name>".
		String theContent = (String) Row.getValue("content");

		if (theContent == null) {
			theContent = "Entry From " + thThing.getName();
		}

		// Content goes through fixHTMLEncoding, not escapeXml.
		pwOut.println(StringUtilities.fixHTMLEncoding(theContent));

		// Stream things also get a two-row table: field names in the first row, this row's values
		// in the second. Both rows walk the same field collection, so the columns line up.
		if (thThing instanceof StreamThing) {
			StreamThing STStream = (StreamThing) thThing;
			Collection<FieldDefinition> fields = null;
			FieldDefinition def = null;
			DataShapeDefinition dfsDatashape = STStream.getDataShape();

			fields = dfsDatashape.getFields().values();
			pwOut.println("<table>");

			pwOut.println("<tr>");

			Iterator<FieldDefinition> fit = fields.iterator();

			// begin the table
			while (fit.hasNext()) {
				def = fit.next();
				pwOut.println("<th>" + escapeXml(def.getName()) + "</th>");
			}

			pwOut.println("</tr>");

			pwOut.println("<tr>");
			// A new iterator is needed because the first loop exhausted the previous one.
			fit = fields.iterator();

			// now put out the data
			while (fit.hasNext()) {
				def = fit.next();
				// Each data shape field is read from the row by its name.
				pwOut.println("<td>" + (Row.getValue(def.getName()) == null ? "" : escapeXml(Row.getValue(def.getName()).toString())) + "</td>");
			}

			pwOut.println("</tr>");
			pwOut.println("</table>");
		}

		pwOut.println("</div>");
		pwOut.println("</content>");
		pwOut.println("</entry>");
	}

	/**
	 * Sends the feed footer to the web client
	 * 
	 * @param iFeedThing
	 * @param thThing
	 * @param pwOut
	 *            writer
	 */
	protected void outputFeedFooter(IFeed iFeedThing, Thing thThing, PrintWriter pwOut) {

		pwOut.println("</feed>");
	}

	/**
	 * Encodes a plain text value for use in XML element content or attribute values
	 */
	private static String escapeXml(Object value) {
		// String.valueOf turns null into "null". For example, a<b&"c" becomes
		// a&lt;b&amp;&quot;c&quot;. Both quote kinds are escaped, so the result fits attributes in
		// either quote style.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
