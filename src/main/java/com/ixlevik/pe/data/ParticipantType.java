/*
 * Defines the fixed set of participant kinds as typed constants and keeps a registry of them for
 * lookup by name. A static block gathers by reflection each declared field of this type, values
 * and valueOf read that registry, and readResolve sends deserialization through the same lookup.
 */
package com.ixlevik.pe.data;

import com.ixlevik.core.AbstractTypedConstant;

import java.io.ObjectStreamException;
import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Set;

public class ParticipantType extends AbstractTypedConstant {
	private static final long serialVersionUID = -7996829430200777997L;
	
	public static final ParticipantType ADMINISTRATOR = new ParticipantType("ADMINISTRATOR");
	public static final ParticipantType CENTRAL_BANK = new ParticipantType("CENTRAL_BANK");
	public static final ParticipantType BANK = new ParticipantType("BANK");
	public static final ParticipantType MOBILE_NETWORK_OPERATOR = new ParticipantType("MOBILE_NETWORK_OPERATOR");
	public static final ParticipantType VIRTUAL_ACCOUNT_OPERATOR = new ParticipantType("VIRTUAL_ACCOUNT_OPERATOR");
	public static final ParticipantType CARD_OPERATOR = new ParticipantType("CARD_OPERATOR");

	/**
	 * Holds the constants in the order getDeclaredFields returns them; the LinkedHashSet keeps
	 * that order for values().
	 */
	protected static Set<ParticipantType> values;

	static {
		// Collect the declared constants of this type via reflection
		Set<ParticipantType> types = new LinkedHashSet<ParticipantType>();
		if (ParticipantType.class.getDeclaredFields() != null) {
			// This block follows the constant initializers in the source, so field.get reads
			// instances that are already built; placed above them, it would collect nulls.
			for (Field field : ParticipantType.class.getDeclaredFields()) {
				// The values field is declared as a Set, so this type check skips it.
				if (field.getType().equals(ParticipantType.class)) {
					try {
						types.add((ParticipantType) field.get(null));
					} catch (IllegalArgumentException | IllegalAccessException e) {
					}
				}
			}
		}

		values = types;
	}

	protected ParticipantType(String constantValue) {
		super(constantValue);
	}
	
	public static ParticipantType[] values() {
		// Each call returns a new array, so callers cannot change the registry through it.
		return values.toArray(new ParticipantType[0]);
	}

	public static ParticipantType valueOf(String participantType) {
		// Delegates to the inherited lookup over the registered constants.
		return valueOf(participantType, values.toArray(new ParticipantType[0]));
	}

	@Override
	public String getKey() {
		// E.g. a name of BANK gives participant.BANK.label.
		return "participant." + getName() + ".label";
	}
	
    /**
     * Replaces a deserialized object with the result of valueOf on its name, so values read back
     * map to the registered constants.
     */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(getName());
    }
}
