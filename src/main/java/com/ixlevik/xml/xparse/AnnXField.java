package com.ixlevik.xml.xparse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds an {@link XBlock} field to the XML element (or attribute) at its path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AnnXField {
	/**
	 * The tags leading to the element, below the root tag.
	 */
	String[] path() default {};

	/**
	 * Written even when empty.
	 */
	boolean mandatory() default false;

	/**
	 * "emptyTag" marks a Boolean written as an empty tag.
	 */
	String type() default "";

	/**
	 * The attribute name; empty for the element text.
	 */
	String attr() default "";

	/**
	 * An XBlock array which {@link XBlock#split(int)} may cut into parts.
	 */
	boolean splittable() default false;

	/**
	 * Set to the number of the part by {@link XBlock#split(int)}.
	 */
	boolean counter() default false;

	/**
	 * The number of the first part.
	 */
	int counterStartIndex() default 1;

	/**
	 * The value of the field on the last part [0] and on the other parts [1].
	 */
	boolean[] counterIndicators() default {};
}
