/*
 * Writes an InfoTable as comma-separated text, one line per row, with an optional first line of
 * field names. toStream wraps the byte stream in a default-charset writer and hands it to
 * toWriter. toWriter reads the Heading property, takes the field order from getOrderedFields, then
 * writes every cell through the protected write helpers, so a subclass can change separators,
 * quoting or value formats by overriding them. Numbers, integers and dates are written bare; every
 * other type is quoted by writeString.
 */
package com.brilabex.webservices.serialization;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Converts InfoTables to CSV format
 */
public class InfoTableCSVConverter implements IInfoTableSerializer {
	
	
	/**
	 * Property key read as text: only "true" in any letter case keeps the header line, any other
	 * text such as "yes" turns it off, and an absent key leaves headers on.
	 */
	public static final String HEADING = "Heading";
	
	@Override
	public void toStream(OutputStream stream, InfoTable it, NamedValueCollection properties) throws Exception {
		OutputStreamWriter writer = new OutputStreamWriter(stream);
		toWriter(writer, it, properties);
		// The writer holds encoded characters in its own buffer, so without this flush the end of
		// the CSV may never reach the stream.
		writer.flush();
	}

	@Override
	public void toWriter(Writer writer, InfoTable it, NamedValueCollection properties) throws Exception {
		boolean isFirst = true;	
		// 24-hour clock at second precision; milliseconds and the time zone are not written.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");		
		PrintWriter pw = new PrintWriter(writer);
		boolean useHeaders = true;
		if(properties != null) {
			Object value = properties.get(HEADING);
			if(value != null) {
				try { 
					useHeaders = Boolean.parseBoolean(value.toString());
				} catch (Exception e) {}
			}
		}
	
		// One list drives both the header and every row, so each column lines up with its heading.
		ArrayList<FieldDefinition> fdOrder = getOrderedFields(it);
		

		if(useHeaders) {
			for(FieldDefinition fieldDefinition : fdOrder) {
				// The flag makes separators go only between cells: three fields give two commas
				// and no trailing one.
				if(isFirst) {
					isFirst = false;
				} else {
					writeSeparator(pw);
				}
				writeString(pw, fieldDefinition.getName());
			}
			writeLineEnd(pw);
		}
		
		for (ValueCollection row : it.getRows()) {
			// Reset per row so each line starts without a leading comma.
			isFirst = true;
			for (FieldDefinition fieldDefinition : fdOrder) {
				if (isFirst) {
					isFirst = false;
				} else {
					writeSeparator(pw);
				}
				// A missing value writes nothing, leaving an empty cell between separators so
				// later columns keep their positions.
				IPrimitiveType value = row.get(fieldDefinition.getName());
				if (value != null) {
					// The format is chosen by the field's declared base type, and the cast assumes
					// the stored value matches that type.
					if (fieldDefinition.getBaseType() == BaseTypes.NUMBER) {
						writeNumber(pw, ((NumberPrimitive) value).getValue());
					} else if (fieldDefinition.getBaseType() == BaseTypes.INTEGER) {
						writeInteger(pw, ((IntegerPrimitive) value).getValue());
					} else if (fieldDefinition.getBaseType() == BaseTypes.DATETIME) {
						writeDate(pw, ((DatetimePrimitive) value).getValue(), formatter);
					} else {
						writeString(pw, value.getStringValue());
					}
				}
			}
			writeLineEnd(pw);
		}
	}
	
	protected void writeLineEnd(PrintWriter writer) {
		writer.println();
	}
	
	protected void writeSeparator(PrintWriter writer) {
		writer.append(',');
	}
	
	/**
	 * Every value is wrapped in quotes and each embedded quote is doubled, so He said "hi" becomes
	 * "He said ""hi""". Commas and line breaks inside the value stay inside the quotes.
	 */
	protected void writeString(PrintWriter writer, String value) {
		writer.append('"');
		int length = value.length();
		int charPos = 0;
		//escape double quotes, if any
		for(charPos = 0; charPos < length; ++charPos) {
			char charValue = value.charAt(charPos);
			if(charValue == '"') {
				writer.print(charValue);	
			}
			writer.print(charValue);
		}
		writer.append('"');
	}
	
	protected void writeNumber(PrintWriter writer, Double value) {
		writer.print(value);
	}
	
	protected void writeInteger(PrintWriter writer, Integer value) {
		writer.print(value);
	}

	protected void writeLong(PrintWriter writer, Long value) {
		writer.print(value);
	}
	
	protected void writeDate(PrintWriter writer, DateTime value, DateTimeFormatter formatter) {
		writer.print(formatter.print(value));
	}
	
	/**
	 * Fields are sorted by their ordinal in the data shape, giving a stable column order.
	 */
	protected ArrayList<FieldDefinition> getOrderedFields(InfoTable it) {
		return it.getDataShape().getFields().getOrderedFieldsByOrdinal();
	}
}
