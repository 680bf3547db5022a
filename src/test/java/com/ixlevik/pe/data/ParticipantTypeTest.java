/*
 * Checks the ParticipantType constants through their values list, their name lookups and a
 * serialization round trip. Lookup returns null where an enum would throw, and a deserialized
 * constant must be the same instance as the one in the class.
 */
package com.ixlevik.pe.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

import com.ixlevik.core.AbstractTypedConstant;

class ParticipantTypeTest {

	@Test
	void j28ValuesLookupsAndSerializedConstant() throws Exception {
		ParticipantType[] values = ParticipantType.values();
		// Six constants, in declaration order from ADMINISTRATOR to CARD_OPERATOR.
		assertEquals(6, values.length);
		assertSame(ParticipantType.ADMINISTRATOR, values[0]);
		assertSame(ParticipantType.CARD_OPERATOR, values[5]);
		assertSame(ParticipantType.BANK, ParticipantType.valueOf("BANK"));
		// Lookup is case-sensitive and returns null for an unknown name.
		assertNull(ParticipantType.valueOf("bank"));
		assertSame(ParticipantType.CENTRAL_BANK, AbstractTypedConstant.valueOf(ParticipantType.class, "CENTRAL_BANK"));
		// The label key is built as participant.<name>.label.
		assertEquals("participant.BANK.label", ParticipantType.BANK.getKey());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(ParticipantType.MOBILE_NETWORK_OPERATOR);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			// assertSame proves that deserialization yields the existing constant, so identity
			// comparisons still hold for values read from a stream.
			assertSame(ParticipantType.MOBILE_NETWORK_OPERATOR, in.readObject());
		}
	}
}
