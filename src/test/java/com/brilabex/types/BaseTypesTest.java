/*
 * Checks how BaseTypes.ConvertToPrimitive turns strings, booleans, numbers, millisecond longs,
 * existing primitives, null and XML documents into typed primitives. It also checks the truth rule
 * of BaseTypes.isTrue. Each test makes its assertions directly on the returned primitive's value.
 */
package com.brilabex.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

public class BaseTypesTest {

	@Test
	public void convertsBetweenBaseTypesAndRejectsBadInput() throws Exception {
		assertEquals(12.5, BaseTypes.ConvertToPrimitive("12.5", BaseTypes.NUMBER).getValue());
		// A Java boolean converted under NUMBER is expected as 1.0, so true maps to one.
		assertEquals(1.0, BaseTypes.ConvertToPrimitive(true, BaseTypes.NUMBER).getValue());
		assertEquals(42, BaseTypes.ConvertToPrimitive("42", BaseTypes.INTEGER).getValue());
		assertEquals(true, BaseTypes.ConvertToPrimitive("true", BaseTypes.BOOLEAN).getValue());
		assertEquals("3.0", BaseTypes.ConvertToPrimitive(new NumberPrimitive(3d), BaseTypes.STRING).getStringValue());
		DateTime when = new DateTime(1500000000000L);
		// A long under DATETIME is read as epoch milliseconds. Comparing getMillis alone ignores
		// the zone and chronology that DateTime.equals also compares.
		assertEquals(when.getMillis(), ((DateTime) BaseTypes.ConvertToPrimitive(when.getMillis(), BaseTypes.DATETIME).getValue()).getMillis());
		IPrimitiveType same = new StringPrimitive("x");
		// A primitive that already has the target type is expected back as the very same instance.
		assertSame(same, BaseTypes.ConvertToPrimitive(same, BaseTypes.STRING));
		// A null input yields null without throwing, while unparsable text such as "abc" under
		// NUMBER throws.
		assertNull(BaseTypes.ConvertToPrimitive(null, BaseTypes.NUMBER));
		assertThrows(Exception.class, () -> BaseTypes.ConvertToPrimitive("abc", BaseTypes.NUMBER));

		// The text "2" becomes a number that counts as true, while NaN and the empty string both
		// count as false.
		assertTrue(BaseTypes.isTrue(BaseTypes.ConvertToPrimitive("2", BaseTypes.NUMBER)));
		assertFalse(BaseTypes.isTrue(new NumberPrimitive(Double.NaN)));
		assertFalse(BaseTypes.isTrue(new StringPrimitive("")));
	}

	@Test
	public void convertsAnXMLDocumentByItsText() throws Exception {
		// A document is converted through its text content, so <v>12.5</v> under NUMBER yields
		// 12.5.
		assertEquals(12.5, BaseTypes.ConvertToPrimitive(com.brilabex.common.utils.XMLUtilities.createDocument("<v>12.5</v>"), BaseTypes.NUMBER).getValue());
		assertEquals(true, BaseTypes.ConvertToPrimitive(com.brilabex.common.utils.XMLUtilities.createDocument("<v>true</v>"), BaseTypes.BOOLEAN).getValue());
		assertEquals("abc", BaseTypes.ConvertToPrimitive(com.brilabex.common.utils.XMLUtilities.createDocument("<v>abc</v>"), BaseTypes.STRING).getValue());
	}
}
