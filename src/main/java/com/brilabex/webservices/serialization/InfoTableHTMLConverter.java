/*
 * Renders an InfoTable as an HTML table, optionally inside a full page, driven by keys in the
 * properties collection. toWriter opens the head and body only when StartBody is present. It then
 * writes optional H1 and H2 headings, the table through writeInfoTable, hyperlink paragraphs and a
 * footer, and closes body and document only when EndBody is present, so callers can produce either
 * a page or a fragment. writeInfoTable lays out the table transposed or conventionally, renders
 * each cell by the field's base type, and recurses for nested InfoTables with a pruned copy of the
 * properties.
 */
package com.brilabex.webservices.serialization;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.serialization.html.HTMLEquivalentMetaTag;
import com.brilabex.webservices.serialization.html.HTMLHyperlink;
import com.brilabex.webservices.serialization.html.HTMLHyperlinkCollection;
import com.brilabex.webservices.serialization.html.HTMLLinkCollection;
import com.brilabex.webservices.serialization.html.HTMLMetaTagCollection;
import com.brilabex.webservices.serialization.html.HTMLWriter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Converts InfoTables to HTML format
 */
public class InfoTableHTMLConverter	implements IInfoTableSerializer{
	
	/**
	 * Only presence matters for StartBody and EndBody: any non-null value turns on the page
	 * opening or closing, whatever the value is.
	 */
	public static final String START_BODY = "StartBody";
	public static final String END_BODY = "EndBody";
	/**
	 * Stylesheet and Title are cast to String; Title defaults to "Results" when absent.
	 */
	public static final String STYLESHEET = "Stylesheet";
	public static final String TITLE = "Title";
	/**
	 * Must hold an Integer, since it is cast directly before the refresh meta tag is built.
	 */
	public static final String REFRESHRATE = "RefreshRate";
	public static final String HEADING = "Heading";
	/**
	 * Expected to hold a Boolean; only true selects the transposed layout with one table row per
	 * field.
	 */
	public static final String SHOWVERTICAL = "ShowVertical";
	public static final String SERVICEURL = "ServiceURL";
	/**
	 * LinkField and ServiceURL act together: in the conventional layout, the named field's value
	 * is appended to ServiceURL to form the cell's hyperlink.
	 */
	public static final String LINKFIELD = "LinkField";
	/**
	 * When present, ThingName is URL-encoded and appended as a Thing query parameter to service
	 * links and to mashup links.
	 */
	public static final String THINGNAME = "ThingName";
	/**
	 * DisplayFields and DisplayHeadings are semicolon-separated lists; for example "Name;Temp"
	 * selects two columns by field name, and headings are matched to columns by position.
	 */
	public static final String DISPLAYFIELDS = "DisplayFields";
	public static final String DISPLAYHEADINGS = "DisplayHeadings";
	public static final String SUBHEADING = "SubHeading";
	public static final String FOOTER = "Footer";
	/**
	 * The four CSS class keys are passed to the table, row, heading and cell writers, and are
	 * carried into nested tables.
	 */
	public static final String TABLE_CSS_CLASS = "TableCSSClass";
	public static final String ROW_CSS_CLASS = "RowCSSClass";
	public static final String HEADING_CSS_CLASS = "HeadingCSSClass";
	public static final String CELL_CSS_CLASS = "CellCSSClass";
	/**
	 * Must hold an HTMLHyperlinkCollection; each link is written after its own empty paragraph
	 * tag.
	 */
	public static final String HYPERLINKS = "Hyperlinks";
	
	@Override
	public void toStream(OutputStream stream, InfoTable it,
			NamedValueCollection properties) throws Exception {
		// This PrintWriter buffers its output, so without the flush part of the HTML could stay
		// unwritten.
		PrintWriter printWriter = new PrintWriter(stream);
		toWriter(printWriter, it, properties);
		printWriter.flush();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void toWriter(Writer writer, InfoTable it, 
			NamedValueCollection properties) throws Exception {


		HTMLWriter html = new HTMLWriter(writer);
		
		//Start Body Writes the Head of the HTML
		if(properties.get(START_BODY) != null) {
			html.startDocument();

			// Get the Stylesheet
			String stylesheetURL = (String) properties.get(STYLESHEET);
			// Stays null when no stylesheet is given, and createHead receives null links.
			HTMLLinkCollection links = null;
			if (stylesheetURL != null) {
				links = HTMLLinkCollection.createStylesheetLinkCollection(stylesheetURL);
			}
			// Get the Page Title
			String title = "Results";
			if (properties.get(TITLE) != null) {
				title = (String) properties.get(TITLE);
			}

			// Set up our MetaTags collection
			HTMLMetaTagCollection metaTags = HTMLMetaTagCollection.createNoCacheMetaTags("text/html");


			// Add the Refresh tag (if requested) - it should be a refresh rate in seconds
			if (properties.get(REFRESHRATE) != null) {
				metaTags.add(HTMLEquivalentMetaTag.createRefresh((Integer) properties.get(REFRESHRATE)));
			}
			html.createHead(title, metaTags, links);


			// The logo image always follows the body start, so it appears only when a full page is
			// being written.
			html.startBody();
			html.write("<IMG SRC=\"/Brilabex/images/BrilabexLogo.png\"/><BR/>");
		}
		

		// Heading
		if (properties.get(HEADING) != null) {
			html.writeSimpleTag("H1", (String) properties.get(HEADING));
		}
		// Sub Heading
		if (properties.get(SUBHEADING) != null) {
			html.writeSimpleTag("H2", (String) properties.get(SUBHEADING));
		}

		// write the info table itself
		
		writeInfoTable(html, it, properties);
				
		//Write the hyperlinks
		
		if (properties.get(HYPERLINKS) != null) {
			// Each link opens in the same frame, and its label is passed as both the link text and
			// the fourth writer argument.
			HTMLHyperlinkCollection links = (HTMLHyperlinkCollection) properties.get(HYPERLINKS);
			for (HTMLHyperlink link : links) {
				html.writeSimpleTag("P", null);
				html.writeHyperlink(link.getLabel(), link.getURL(), "_self", link.getLabel(), null, null);
			}
		}
		
		
		//Write the Footer message (if there is one)
		
		if (properties.get(FOOTER) != null) {
			html.writeSimpleTag("H2", (String) properties.get(FOOTER));	
		}
		
		//writes the bottom of the HTML
		
		
		if(properties.get(END_BODY) != null) {
			// Paired with StartBody: a caller wanting a complete page must supply both keys.
			html.endBody();
			html.endDocument();
		}
		
	}
	
	/**
	 * Static and typed as HashMap so nested tables can be rendered from a copied and pruned map.
	 * The properties passed from toWriter fit this parameter because NamedValueCollection is
	 * assignable to HashMap.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void writeInfoTable(HTMLWriter html, InfoTable it, HashMap properties) throws Exception {
		
		// Reused for every cell that needs a built URL.
		String sURL;
		
		// CSS class names
		String tableClass = (String)properties.get(TABLE_CSS_CLASS);
		String rowClass = (String)properties.get(ROW_CSS_CLASS);
		String headingClass = (String)properties.get(HEADING_CSS_CLASS);
		String cellClass = (String)properties.get(CELL_CSS_CLASS);

		// Get all of the controlling parameters
		String serviceURL = (String) properties.get(SERVICEURL);
		String linkField = (String) properties.get(LINKFIELD);
		String thingName = (String) properties.get(THINGNAME);
		String displayHeadings = null;
		String displayFieldNames = null;
		String[] fieldNames = null;
		String[] headings = null;

		// The table and its first row are opened here for both layouts. Each branch fills that row
		// with header cells and then ends it.
		html.startTable(null, tableClass, null);
		html.startTableRow(null, rowClass, null);

		// A null or false value falls through to the conventional layout.
		Boolean showVertical = (Boolean) properties.get(SHOWVERTICAL);
		if (showVertical != null && showVertical == true) {
			
			// Write the column headings
			html.writeTableHeader("name", null, headingClass, null);
			html.writeTableHeader("value", null, headingClass, null);
			html.endTableRow();
			
			// The table is transposed: each field becomes a row holding its name and then one cell
			// per InfoTable row. Two fields over three rows give two rows of four cells.
			for(FieldDefinition field : it.getDataShape().getFields().getOrderedList()) {
				
				// Start a row
				html.startTableRow(null, rowClass, null);
				
				// Field Name
				html.writeTableCell(field.getName(), null, headingClass, null);
				
				// Field Data - one cell per row of the InfoTable
				for(ValueCollection row : it.getRows()) {
					// A missing value is shown as "---". The password check runs after that
					// substitution and tests the value's own type, so a present password never
					// shows its text.
					IPrimitiveType value = row.getPrimitive(field.getName());
					if (value == null) {
						value = new StringPrimitive("---");
					}
					if (value.getBaseType() == BaseTypes.PASSWORD) {
						value = new StringPrimitive("*****");
					}
					// A nested InfoTable is rendered inside the cell by recursion, using a copy so
					// the removals do not affect the outer table. Removing ShowVertical makes
					// nested tables render conventionally. Field lists, headings and link settings
					// are dropped because they name outer fields, while CSS classes and ThingName
					// carry over.
					if(value instanceof InfoTablePrimitive) {
						html.startTableCell(null, cellClass, null);
						HashMap newProps = (HashMap<? extends Object, ? extends Object>) new HashMap(properties);
						newProps.remove(SHOWVERTICAL);
						newProps.remove(DISPLAYFIELDS);
						newProps.remove(DISPLAYHEADINGS);
						newProps.remove(LINKFIELD);
						newProps.remove(SERVICEURL);
						writeInfoTable(html, ((InfoTablePrimitive) value).getValue(), newProps);
						html.endTableCell();
					} else if (field.getBaseType() == BaseTypes.IMAGELINK) {
							html.startTableCell();
							sURL = value.getStringValue();
							html.writeImageTag(sURL, field.getName() + "...", null, cellClass, null);
							html.endTableCell();
					} else if (field.getBaseType() == BaseTypes.IMAGE && value instanceof ImagePrimitive) {
						html.startTableCell();
						String mimeType = ((ImagePrimitive) value).getMimeType();
						sURL = "data:" + mimeType + ";base64," + value.getStringValue();
						html.writeImageTag(sURL, field.getName() + "...", null, cellClass, null);
						html.endTableCell();
					} else if (field.getBaseType() == BaseTypes.HYPERLINK) {
						html.startTableCell();
						sURL = value.getStringValue();
						html.writeHyperlink(field.getName() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					} else if(field.getBaseType() == BaseTypes.THINGNAME) {
						html.startTableCell();
						sURL = "/Brilabex/" + RelationshipTypes.BrilabexRelationshipTypes.Things.name() + "/" + value.getStringValue();
						html.writeHyperlink(value.getStringValue() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					} else if(field.getBaseType() == BaseTypes.USERNAME) {
						html.startTableCell();
						sURL = "/Brilabex/" + RelationshipTypes.BrilabexRelationshipTypes.Users.name() + "/" + value.getStringValue();
						html.writeHyperlink(value.getStringValue() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					} else {
						html.writeTableCell(value.getStringValue(), null, cellClass, null);
					}
				}
				
				// end each row
				html.endTableRow();
			}
			
		} else {

			// Get the lists of fields to display and headings to use
			displayHeadings = (String)properties.get(DISPLAYHEADINGS);
			displayFieldNames = (String)properties.get(DISPLAYFIELDS);
			if(displayHeadings != null) {
				headings = displayHeadings.split(";");
			} else {
				// Sized to the field count, so the loop fills every slot exactly once.
				headings = new String[it.getDataShape().getFields().size()];
				int index = 0;
				for(FieldDefinition field : it.getDataShape().getFields().values()) {
					headings[index++] = field.getName();
				}
			}
			if(displayFieldNames != null) {
				fieldNames = displayFieldNames.split(";");
			} else {
				fieldNames = new String[it.getDataShape().getFields().size()];
				int index = 0;
				for(FieldDefinition field : it.getDataShape().getFields().values()) {
					fieldNames[index++] = field.getName();
				}
			}

			// Write out the headings

			if(headings != null) {
				for(int i = 0; i < headings.length; i++) {
					html.writeTableHeader(headings[i], null, headingClass, null);
				}
			}
			// Ends the heading row that was opened before the layout branch.
			html.endTableRow();

			// Write out the rows from the InfoTable
			for(ValueCollection row : it.getRows()) {
				html.startTableRow(null, rowClass, null);
				for(int i = 0; i < fieldNames.length; i++) {
					
					// Each name in fieldNames must exist in the data shape, because the looked-up
					// definition is used immediately.
					FieldDefinition field = it.getDataShape().getFieldDefinition(fieldNames[i]); 
					IPrimitiveType value = row.getPrimitive(field.getName());

					if (value == null) {
						value = new StringPrimitive("---");
					}
					if (value.getBaseType() == BaseTypes.PASSWORD) {
						value = new StringPrimitive("*****");
					}
					// ShowVertical is left in the copy, but in this branch it is already null or
					// false, so nested tables also render conventionally.
					if(value instanceof InfoTablePrimitive) {
						html.startTableCell(null, cellClass, null);
						HashMap newProps = (HashMap<? extends Object, ? extends Object>) new HashMap(properties);
						newProps.remove(DISPLAYFIELDS);
						newProps.remove(DISPLAYHEADINGS);
						newProps.remove(LINKFIELD);
						newProps.remove(SERVICEURL);
						writeInfoTable(html, ((InfoTablePrimitive) value).getValue(), newProps);
						html.endTableCell();
					} else if (field.getBaseType() == BaseTypes.IMAGELINK) {
						html.startTableCell();
						sURL = value.getStringValue();
						html.writeImageTag(sURL, field.getName() + "...", null, cellClass, null);
						html.endTableCell();
					} else if (field.getBaseType() == BaseTypes.IMAGE && value instanceof ImagePrimitive) {
						html.startTableCell();
						String mimeType = ((ImagePrimitive) value).getMimeType();
						sURL = "data:" + mimeType + ";base64," + value.getStringValue();
						html.writeImageTag(sURL, field.getName() + "...", null, cellClass, null);
						html.endTableCell();
					} else if (field.getBaseType() == BaseTypes.HYPERLINK) {
						html.startTableCell();
						sURL = value.getStringValue();
						html.writeHyperlink(field.getName() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					} else if(field.getBaseType() == BaseTypes.THINGNAME) {
						html.startTableCell();
						String collection = RelationshipTypes.BrilabexRelationshipTypes.Things.name();
						sURL = "/Brilabex/" + collection + "/" + value.getStringValue();
						html.writeHyperlink(value.getStringValue() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					} else if(field.getBaseType() == BaseTypes.USERNAME) {
						html.startTableCell();
						sURL = "/Brilabex/" + RelationshipTypes.BrilabexRelationshipTypes.Users.name() + "/" + value.getStringValue();
						html.writeHyperlink(value.getStringValue() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					} else if(field.getBaseType() == BaseTypes.MASHUPNAME) {
						html.startTableCell();
						sURL = "/Brilabex/" + RelationshipTypes.BrilabexRelationshipTypes.Mashups.name() + "/" + value.getStringValue();
						if(thingName != null) {
							sURL += "?Thing=" + URLEncoder.encode(thingName, "UTF8");
						}
						html.writeHyperlink(value.getStringValue() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					} else if(field.getBaseType() == BaseTypes.THINGSHAPENAME) {
						html.startTableCell();
						sURL = "/Brilabex/" + RelationshipTypes.BrilabexRelationshipTypes.ThingShapes.name() + "/" + value.getStringValue();
						html.writeHyperlink(value.getStringValue() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					} else if(field.getBaseType() == BaseTypes.THINGTEMPLATENAME) {
						html.startTableCell();
						sURL = "/Brilabex/" + RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates.name() + "/" + value.getStringValue();
						html.writeHyperlink(value.getStringValue() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					} else if(BaseTypes.isLinkType(field.getBaseType())) {
						html.startTableCell();
						sURL = value.getStringValue();
						html.writeHyperlink(field.getName() + "...", sURL, "_self", null, cellClass, null);
						html.endTableCell();
					} else if(linkField != null && serviceURL != null) {
						if(field.getName().equals(linkField)) {
							html.startTableCell();
							String fieldValue = value.getStringValue();
							sURL = serviceURL + fieldValue;
							if(thingName != null) {
								sURL += "?Thing=" + URLEncoder.encode(thingName, "UTF8");
							}

							html.writeHyperlink(fieldValue,  sURL, null, null, cellClass, null);
							html.endTableCell();
						} else {
							html.writeTableCell(value.getStringValue(), null, cellClass, null);
						}
					} else {
						html.writeTableCell(value.getStringValue(), null, cellClass, null);
					}
				}
				html.endTableRow();
			}
		}
		// Closes the table for either layout, including nested calls.
		html.endTable();
	}
	
}
