package com.ixlevik.xml.xparse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an {@link XBlock} class with the path of its root tags.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AnnXBlock {
	/**
	 * The root tags, outermost first.
	 */
	String[] root();
}
