/*
 * Checks XConverter's conversions in both directions. Each round-trip case parses a lexical value,
 * requires the exact result class, prints the value back unchanged and passes validation. The
 * failure test expects null for input that cannot be converted, and false from validation for text
 * that is not canonical.
 */
package com.ixlevik.xml.xparse;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class XConverterTest {
	private final XConverter converter = new XConverter();

	@Test
	void j26RoundTrips() {
		Object[][] cases = { { "12", Long.class }, { "-7", Integer.class }, { "2024-02-29", java.util.Date.class },
				{ "2024-02-29", java.sql.Date.class }, { "true", Boolean.class }, { "abc", String.class },
				{ "10.50", BigDecimal.class }, { "123456789012345678901234567890", BigInteger.class },
				{ "-128", Byte.class } };
		for (Object[] c : cases) {
			Class<?> type = (Class<?>) c[1];
			Object value = converter.stringTo((String) c[0], type);
			assertSame(type, value.getClass(), c[0].toString());
			assertEquals(c[0], converter.toString(value));
			assertTrue(converter.validateConversion((String) c[0], type), c[0].toString());
		}
	}

	@Test
	void conversionFailuresGiveNullOrFailValidation() {
		// 128 is one past Byte's maximum of 127, so the conversion must give null rather than wrap
		// to a negative value.
		assertNull(converter.stringTo("128", Byte.class));
		assertNull(converter.stringTo("1.5", BigInteger.class));
		assertNull(converter.stringTo("x", BigDecimal.class));
		assertNull(converter.stringTo(null, Integer.class));
		assertNull(converter.stringTo("1", StringBuilder.class), "no converter for the type");
		assertEquals("1000", converter.toString(new BigDecimal("1E+3")), "xs:decimal has no exponent");
		// Validation is stricter than plain number parsing: leading zeros make it fail.
		assertFalse(converter.validateConversion("007", Integer.class));
		assertFalse(converter.validateConversion("2024-13-01", java.util.Date.class));
	}
}
