/*
 * Streams HTML to a wrapped Writer by emitting tokens straight through, with no tree and no
 * tracking of open tags, so callers must pair each start call with its end call in nesting order.
 * Start and self-closing tags are assembled in a StringBuilder from an HTMLTagAttributeCollection,
 * where a null value drops the attribute, and are then passed to writeValue. Text written by the
 * title, cell, header and hyperlink helpers goes through escapeText, while attribute values only
 * get their single quote escaped. A typical sequence is writeDoctype, startDocument, createHead,
 * startBody, content, endBody, endDocument.
 */
package com.brilabex.webservices.serialization.html;

import java.io.PrintWriter;
import java.io.Writer;

/*
 * <TABLE> <TR><TH> </TH><TH> </TH></TR> <TR><TD> </TD><TD> </TD></TR>
 * </TABLE>
 */

public class HTMLWriter extends PrintWriter {

	public static final String DEFAULT_HTML_DOCTYPE = "<!DOCTYPE html>";

	/**
	 * Tag names are upper case and emitted exactly as given, so endTag(TABLE_TAG) writes </TABLE>.
	 */
	public static final String HTML_TAG = "HTML";
	public static final String HEAD_TAG = "HEAD";
	public static final String BODY_TAG = "BODY";
	public static final String META_TAG = "META";
	public static final String TITLE_TAG = "TITLE";
	public static final String LINK_TAG = "LINK";

	public static final String TABLE_TAG = "TABLE";
	public static final String TABLE_ROW_TAG = "TR";
	public static final String TABLE_CELL_TAG = "TD";
	public static final String TABLE_HEADER_TAG = "TH";

	public static final String DIV_TAG = "DIV";

	public static final String HYPERLINK_TAG = "A";
	public static final String IMAGE_TAG = "IMG";
	public static final String SPAN_TAG = "SPAN";

	public static final String BOLD_TAG = "B";
	public static final String ITALIC_TAG = "I";
	public static final String BREAK_TAG = "BR";
	public static final String PARAGRAPH_TAG = "P";
	public static final String LIST_ITEM_TAG = "LI";
	public static final String ORDERED_LIST_TAG = "OL";
	public static final String UNORDERED_LIST_TAG = "UL";
	public static final String HORIZONTAL_LINE_TAG = "HR";
	public static final String HEADING_1_TAG = "H1";
	public static final String HEADING_2_TAG = "H2";
	public static final String HEADING_3_TAG = "H3";
	public static final String HEADING_4_TAG = "H4";
	public static final String HEADING_5_TAG = "H5";
	public static final String HEADING_6_TAG = "H6";
	
	public static final String SCRIPT_TAG = "SCRIPT";

	/**
	 * TAG_END opens a closing tag and TAG_SELFCLOSE ends a self-closing one, so
	 * closeTag(BREAK_TAG) writes <BR/>.
	 */
	public static final String TAG_START = "<";
	public static final String TAG_END = "</";
	public static final String TAG_CLOSE = ">";
	public static final String TAG_SELFCLOSE = "/>";

	public static final String ALIGN_LEFT = "left";
	public static final String ALIGN_CENTER = "center";
	public static final String ALIGN_RIGHT = "right";
	public static final String ALIGN_JUSTIFY = "justify";
	
	public static final String VALIGN_TOP = "top";
	public static final String VALIGN_MIDDLE = "middle";
	public static final String VALIGN_BOTTOM = "bottom";
	public static final String VALIGN_BASELINE = "baseline";

	/**
	 * STRING_DELIMITER wraps every attribute value, which is why addAttribute escapes single
	 * quotes but leaves double quotes alone.
	 */
	public static final char STRING_DELIMITER = '\'';
	public static final char SPACE_CHARACTER = ' ';
	public static final char EQUALS_CHARACTER = '=';

	public static final String ATTRIBUTE_REL = "rel";
	public static final String ATTRIBUTE_HTTP_EQUIV = "http-equiv";
	public static final String ATTRIBUTE_ID = "id";
	public static final String ATTRIBUTE_ALIGN = "align";
	public static final String ATTRIBUTE_VALIGN = "valign";
	public static final String ATTRIBUTE_CLASS = "class";
	public static final String ATTRIBUTE_STYLE = "style";
	public static final String ATTRIBUTE_COLSPAN = "colspan";
	public static final String ATTRIBUTE_ROWSPAN = "rowspan";
	public static final String ATTRIBUTE_BORDER = "border";
	public static final String ATTRIBUTE_CELLPADDING = "cellpadding";
	public static final String ATTRIBUTE_CELLSPACING = "cellspacing";
	public static final String ATTRIBUTE_HEIGHT = "height";
	public static final String ATTRIBUTE_WIDTH = "width";
	public static final String ATTRIBUTE_HREF = "href";
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_CONTENT = "content";
	public static final String ATTRIBUTE_TARGET = "target";
	public static final String ATTRIBUTE_SRC = "src";
	public static final String ATTRIBUTE_ALT = "alt";
	public static final String ATTRIBUTE_SIZE = "size";
	public static final String ATTRIBUTE_FACE = "face";
	public static final String ATTRIBUTE_COLOR = "color";
	public static final String ATTRIBUTE_TYPE = "type";
	public static final String ATTRIBUTE_LANGUAGE = "language";

	/**
	 * Values for the target attribute that startHyperlink accepts.
	 */
	public static final String TARGET_BLANK = "_blank";
	public static final String TARGET_SELF = "_self";
	public static final String TARGET_TOP = "_top";
	public static final String TARGET_PARENT = "_parent";

	/**
	 * Output goes through PrintWriter, which records I/O failures in its error flag, read with
	 * checkError, instead of throwing them.
	 */
	public HTMLWriter(Writer writer) {
		super(writer);
	}

	public void writeDoctype() throws Exception {
		// println adds the platform line separator after the doctype; every other method writes
		// with no line breaks.
		println(DEFAULT_HTML_DOCTYPE);
	}

	public void startDocument() throws Exception {
		startTag(HTML_TAG, null);
	}

	public void endDocument() throws Exception {
		endTag(HTML_TAG);
	}

	public void startBody() throws Exception {
		startTag(BODY_TAG, null);
	}

	public void endBody() throws Exception {
		endTag(BODY_TAG);
	}

	public void writeTitle(String title) throws Exception {

		// Emits only the TITLE element; when the head is built with startHead and endHead, call
		// this between them.
		startTag(TITLE_TAG);
		writeValue(escapeText(title));
		endTag(TITLE_TAG);
	}

	public void writeNoCacheTags() throws Exception {
	}
	
	public void writeMetaTag(HTMLMetaTag metatag) throws Exception {

		startTag(META_TAG, metatag.getAttributes());
		endTag(META_TAG);
	}

	public void writeLink(HTMLLink link) throws Exception {

		startTag(LINK_TAG, link.getAttributes());
		endTag(LINK_TAG);
	}

	public void startScript(String type, String language, String srcURL) throws Exception {

		HTMLTagAttributeCollection hmAttributes = new HTMLTagAttributeCollection();

		// Each attribute is added only when its argument is non-null, so startScript(null, null,
		// null) writes a bare <SCRIPT>.
		if(type != null) hmAttributes.put(ATTRIBUTE_TYPE, type);
		if(language != null) hmAttributes.put(ATTRIBUTE_LANGUAGE, language);
		if(srcURL != null) hmAttributes.put(ATTRIBUTE_SRC, srcURL);

		startTag(SCRIPT_TAG, hmAttributes);
	}

	public void endScript() throws Exception {
		endTag(SCRIPT_TAG);
	}

	/**
	 * Writes the whole head in one call: the title, then every link, then every meta tag. A null
	 * collection is skipped, so passing both as null yields only HEAD and TITLE.
	 */
	public void createHead(String title, HTMLMetaTagCollection metatags, HTMLLinkCollection links) throws Exception {

		startTag(HEAD_TAG, null);
		startTag(TITLE_TAG, null);
		writeValue(escapeText(title));
			
		endTag(TITLE_TAG);

		if (links != null) {
			for (HTMLLink link : links) {
				writeLink(link);
			}
		}
		
		if (metatags != null) {
			for (HTMLMetaTag metatag : metatags) {
				writeMetaTag(metatag);
			}
		}
		endTag(HEAD_TAG);
	}

	public void startHead() throws Exception {
		startTag(HEAD_TAG);
	}

	public void endHead() throws Exception {
		endTag(HEAD_TAG);
	}

	public void startTable(String id, String sClass, String sStyle) throws Exception {
	
		// Null id, class or style values are stored but dropped by startTag, so the no-argument
		// overload writes a plain <TABLE>.
		HTMLTagAttributeCollection attrs = createBasicAttributeCollection(id, sClass, sStyle);
		 
		startTag(TABLE_TAG, attrs);
	}

	public void startTable() throws Exception {
		startTable(null, null, null);
	}

	public void endTable() throws Exception {
		endTag(TABLE_TAG);
	}

	public void startTableRow(String id, String sClass, String sStyle) throws Exception {
		
		HTMLTagAttributeCollection attrs = createBasicAttributeCollection(id, sClass, sStyle);
		 
		startTag(TABLE_ROW_TAG, attrs);
	}

	public void startTableRow() throws Exception {
		startTableRow(null, null, null);
	}

	public void endTableRow() throws Exception {
		endTag(TABLE_ROW_TAG);
	}

	public void writeTableCell(String value, String id, String sClass, String sStyle) throws Exception {
		
		startTableCell(id, sClass, sStyle);
		// The cell text is escaped, so a<b renders as a&lt;b. For markup inside a cell, use
		// startTableCell, writeValue and endTableCell instead.
		write(escapeText(value));
		endTableCell();
	}

	public void writeTableCell(String value) throws Exception {
		writeTableCell(value, null, null, null);
	}

	public void startTableCell(String id, String sClass, String sStyle) throws Exception {
	
		HTMLTagAttributeCollection attrs = createBasicAttributeCollection(id, sClass, sStyle);
	
		startTag(TABLE_CELL_TAG, attrs);
	}

	public void startTableCell() throws Exception {
		startTableCell(null, null, null);
	}

	public void endTableCell() throws Exception {
		endTag(TABLE_CELL_TAG);
	}

	public void writeTableHeader(String value, String id, String sClass, String sStyle) throws Exception {

		startTableHeader(id, sClass, sStyle);
		write(escapeText(value));
		endTableHeader();
	}

	public void writeTableHeader(String value) throws Exception {
		writeTableHeader(value, null, null, null);
	}

	public void startTableHeader(String id, String sClass, String sStyle) throws Exception {
	
		HTMLTagAttributeCollection attrs = createBasicAttributeCollection(id, sClass, sStyle);
		
		startTag(TABLE_HEADER_TAG, attrs);
	}

	public void startTableHeader() throws Exception {
		startTableHeader(null, null, null);
	}

	public void endTableHeader() throws Exception {
		endTag(TABLE_HEADER_TAG);
	}
	
	public void startDiv() throws Exception {
		startTag(DIV_TAG, null);
	}
	
	public void endDiv() throws Exception {
		endTag(DIV_TAG);
	}

	public void writeHyperlink(String value, String url, String target, String id, String sClass, String sStyle) throws Exception {

		startHyperlink(url, target, id, sClass, sStyle);
		write(escapeText(value));
		endHyperlink();
	}

	/**
	 * Leaves target, id and style null, so only href and class can appear on the tag.
	 */
	public void writeSimpleHyperlink(String value, String url, String sClass) throws Exception {
		startHyperlink(url, null, null, sClass, null);
		write(escapeText(value));
		endHyperlink();
	}
	
	public void writeImageTag(String src, String text, String id, String sClass, String sStyle) throws Exception {
		
		HTMLTagAttributeCollection attrs = createBasicAttributeCollection(id, sClass, sStyle);
		// src and alt are put unconditionally, and a null alt is then left out of the tag rather
		// than written empty.
		attrs.put(ATTRIBUTE_SRC, src);
		attrs.put(ATTRIBUTE_ALT, text);
		
		if (id != null) {
			attrs.put(ATTRIBUTE_ID, id);
		}
		
		// A null value sends writeSimpleTag to closeTag, producing a self-closing <IMG .../> with
		// no end tag.
		writeSimpleTag(IMAGE_TAG, null, attrs);
	}
	
	public void startHyperlink(String url, String target, String id, String sClass, String sStyle) throws Exception {
		
		HTMLTagAttributeCollection attrs = createBasicAttributeCollection(id, sClass, sStyle);
		attrs.put(ATTRIBUTE_HREF, url);
		
		if (id != null) {
			attrs.put(ATTRIBUTE_ID, id);
		}
		
		// A null target is dropped like any other null attribute, so the link opens with the
		// browser's default behavior.
		attrs.put(ATTRIBUTE_TARGET, target);
		 
		startTag(HYPERLINK_TAG, attrs);
	}

	public void endHyperlink() throws Exception {
		endTag(HYPERLINK_TAG);
	}
	
	public void startTag(String tag, HTMLTagAttributeCollection hmAttributes) throws Exception {

		StringBuilder sbToken = new StringBuilder();

		sbToken.append(TAG_START);
		sbToken.append(tag);
		if (hmAttributes != null) {

			// HashMap iteration order decides the order of attributes in the output; it does not
			// follow the order of the put calls.
			for (String attribute : hmAttributes.keySet()) {
				Object oValue = hmAttributes.get(attribute);

				if (oValue != null) {
					addAttribute(attribute, oValue.toString(), sbToken);
				}
			}
		}
		sbToken.append(TAG_CLOSE);
		writeBuffer(sbToken);
	}

	public void writeSimpleTag(String tag, String value, HTMLTagAttributeCollection hmAttributes) throws Exception {

		// A null value selects the self-closing form, while an empty string still writes a start
		// and an end tag, e.g. <P></P>.
		if (value != null) {
			startTag(tag, hmAttributes);
			writeValue(escapeText(value));
			endTag(tag);
		}
		else {
			closeTag(tag, hmAttributes);
		}
	}

	public void writeSimpleTag(String tag, String value) throws Exception {
		writeSimpleTag(tag, value, null);
	}

	public void startTag(String tag) throws Exception {
		startTag(tag, null);
	}

	public void endTag(String tag) throws Exception {

		StringBuilder sbToken = new StringBuilder();
		sbToken.append(TAG_END);
		sbToken.append(tag);
		sbToken.append(TAG_CLOSE);
		writeBuffer(sbToken);
	}

	public void closeTag(String tag, HTMLTagAttributeCollection hmAttributes) throws Exception {

		StringBuilder sbToken = new StringBuilder();

		sbToken.append(TAG_START);
		sbToken.append(tag);
		if (hmAttributes != null) {

			for (String attribute : hmAttributes.keySet()) {
				Object oValue = hmAttributes.get(attribute);

				if (oValue != null) {
					addAttribute(attribute, oValue.toString(), sbToken);
				}
			}
		}
		// Same attribute loop as startTag, but the token ends with /> and no separate end tag is
		// expected.
		sbToken.append(TAG_SELFCLOSE);
		writeBuffer(sbToken);
	}

	public void closeTag(String tag) throws Exception {
		closeTag(tag, null);
	}

	/**
	 * Values go in single quotes. Only the quote is escaped; &, < and > pass through, e.g. it's ->
	 * 'it&#39;s'.
	 */
	private void addAttribute(String attributeName, String attributeValue, StringBuilder sb) {

		if (attributeValue != null) {

			sb.append(SPACE_CHARACTER);
			sb.append(attributeName);
			sb.append(EQUALS_CHARACTER);
			sb.append(STRING_DELIMITER);
			// a raw delimiter inside the value would end the attribute early
			sb.append(attributeValue.replace("'", "&#39;"));
			sb.append(STRING_DELIMITER);
		}
	}

	private HTMLTagAttributeCollection createBasicAttributeCollection(String id, String sClass, String sStyle)
	{
		// All three keys are always present, possibly with null values, and callers add further
		// keys to the returned map before rendering.
		HTMLTagAttributeCollection attrs = new HTMLTagAttributeCollection();
		
		attrs.put(ATTRIBUTE_ID, id);
		attrs.put(ATTRIBUTE_STYLE, sStyle);
		attrs.put(ATTRIBUTE_CLASS, sClass);
		
		return attrs;
	}
	
	private void writeBuffer(StringBuilder sb) throws Exception {
		// Tag tokens and title text reach the stream through writeValue. The cell, header and
		// hyperlink helpers call write directly, and writeDoctype uses println.
		writeValue(sb.toString());
	}

	/**
	 * Null stays null. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeText(String value) {
		if (value == null) {
			return null;
		}
		// The input length is only a starting capacity; each escape replaces one character with
		// several, so the builder may grow.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void writeValue(String value) throws Exception {
		// Writes the string unchanged with no escaping, so it is the path for raw markup or for
		// text that is already escaped.
		write(value);
	}
}
