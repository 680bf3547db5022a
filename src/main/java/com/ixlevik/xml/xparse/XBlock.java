package com.ixlevik.xml.xparse;

import com.ixlevik.xml.GenericBlock;
import com.ixlevik.xml.GenericItem;
import com.ixlevik.xml.ParserXML;
import com.ixlevik.xml.ToXmlVisitor;
import com.ixlevik.xml.XMLLogger;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * <p>XBlock objects represent XML structures in Java.</p>
 *
 * <p>They can be processed in both directions: parsing from XML ({@link #parseFields()})
 * and building the XML from objects ({@link #buildContent()}).</p>
 *
 * <p>Required Annotations: {@link AnnXBlock}, {@link AnnXField}.</p>
 * <p>Possible Method Setters:</p>
 * <table>
 * <tr><td valign="top">parse${FieldName}(String value)</td><td>Receives the field (or attribute) value after the annotated fields are parsed.</td></tr>
 * <tr><td></td><td>Note: for most cases, methods such as getField() and getFieldArray() will allow for simpler set methods.</td></tr>
 * <tr><td valign="top">convert${FieldName}</td><td>Returns the equivalent String value of ${FieldName}, used by {@link #buildContent()}.</td></tr>
 * <tr><td></td><td>If missing, a generic conversion of the field value is used.</td></tr>
 * </table>
 */
public class XBlock implements Serializable {
	private static final long serialVersionUID = -3184533559256924069L;
	public static final String METHOD_PREFIX_PARSE = "parse";
	public static final String METHOD_PREFIX_CONVERT = "convert";
	/**
	 * Alias of {@link #METHOD_PREFIX_CONVERT}.
	 */
	public static final String METHOD_PREFIX_TRANSFORM = "convert";
	/**
	 * This is the physical source this object is built from.
	 */
	private GenericBlock xmlSource;
	/**
	 * This represents the logical link to the parent, as it was parsed.
	 */
	private XBlock parent;
	/**
	 * This is the type converter.
	 */
	private XConverter converter;

	/**
	 * Creates a new {@link XBlock} instance.
	 */
	public XBlock() {
		// Each instance gets its own converter; the generic get and convert methods assert that it
		// is non-null.
		setConverter(new XConverter());
	}

	/**
	 * Creates a new {@link XBlock} instance.
	 * @param xmlSource Data source.
	 */
	public XBlock(GenericBlock xmlSource) {
		this();
		setXmlSource(xmlSource);
	}

	private GenericBlock buildXBlockField(Object targetObject) {
		if (targetObject == null) {
			return null;
		}
		else {
			// Callers pass only XBlock fields or elements; null stands for an absent child and
			// builds nothing.
			XBlock xobj = (XBlock)targetObject;
			return xobj.buildContent();
		}
	}

	/**
	 * Returns a {@link List} of annotated fields.
	 * @param annClass {@link Annotation} class.
	 * @return A {@link List} of annotated fields.
	 */
	protected <T extends Annotation> List<Field> getAnnotatedFields(Class<T> annClass) {
		Class<?> cls = getClass();
		return ObjectUtilities.getAnnotatedFields(cls, annClass);
	}

	/**
	 * Builds XML from getField() and convert/transform*Field() methods.
	 * @return Built XML content.
	 */
	public GenericBlock buildContent() {
		// The class must carry AnnXBlock with at least one root tag, because rootPath[0] is read
		// without a check. Nested root tags are chained, and fields are added under the innermost
		// one.
		AnnXBlock clsAnnotation = getClass().getAnnotation(AnnXBlock.class);
		String[] rootPath = clsAnnotation.root();
		GenericBlock root = new GenericBlock(rootPath[0]);
		GenericBlock resultRoot = root;
		for (int i=1; i<rootPath.length; i++) {
			GenericBlock bl = new GenericBlock(rootPath[i]);
			root.add(bl);
			root = bl;
		}
		for (Field field : getAnnotatedFields(AnnXField.class)) {
			AnnXField fieldAnnotation = field.getAnnotation(AnnXField.class);
			Object value = ObjectUtilities.getFieldValue(this, field.getName());
			String[] path = fieldAnnotation.path();
			// Fields with an empty path are not written.
			if (path.length <= 0) {
				continue;
			}
			boolean isMandatoryField = fieldAnnotation.mandatory();
			boolean isEmptyTag = "emptyTag".equals(fieldAnnotation.type());
			boolean isCollectionOfXBlock = ObjectUtilities.isFieldCollectionOfType(field, XBlock.class);
			// Only Boolean.TRUE writes the tag, with empty text; null or false writes nothing.
			if (isEmptyTag) {	// field was flagged as an empty tag
				if (Boolean.TRUE.equals(value)) {
					root.addPath("", true, path);
				}
				continue;
			}
			// A null child adds nothing; otherwise the child's whole built tree is placed at path.
			if (XBlock.class.isAssignableFrom(field.getType())) {	// single XBlock
				GenericBlock subBlock = buildXBlockField(value);
				if (subBlock != null) {
					root.addPath(subBlock, true, path);
				}
				continue;
			}
			if (XBlock[].class.isAssignableFrom(field.getType()) || isCollectionOfXBlock) {	// Array or Collection of XBlocks
				if (value != null) {
					GenericBlock parentRoot = root;
					GenericBlock currentBlock = parentRoot;
					GenericBlock dummyBlock = null;
					// Intermediate tags along path are reused when present. The first missing one
					// is kept detached in dummyBlock, and deeper missing ones hang under it, so
					// nothing is attached to root yet.
					for (int i=0; i < path.length-1; i++) {
						GenericBlock bl = currentBlock.findFirstBlock(path[i]);
						if (bl.isError()) {
							bl = new GenericBlock(path[i]);
							if (dummyBlock == null) {
								parentRoot = currentBlock;
								dummyBlock = bl;
							}
							else {
								currentBlock.add(bl);
							}
						}
						currentBlock = bl;
					}
					if (isCollectionOfXBlock) {
						for (XBlock xobj : (Iterable<XBlock>) value) {
							GenericBlock subBlock = buildXBlockField(xobj);
							if (subBlock != null) {
								// Each element's built root is renamed to the last path tag,
								// replacing the root name from the element's own class annotation.
								subBlock.setName(path[path.length-1]);
								currentBlock.add(subBlock);
							}
						}
					}
					else {
						for (XBlock xobj : (XBlock[]) value) {
							GenericBlock subBlock = buildXBlockField(xobj);
							if (subBlock != null) {
								subBlock.setName(path[path.length-1]);
								currentBlock.add(subBlock);
							}
						}
					}
					// The detached chain is attached only if elements were added. An empty or
					// all-null array or collection therefore leaves no empty wrapper tags.
					if (currentBlock.getItemCount() > 0 && dummyBlock != null) {
						parentRoot.add(dummyBlock);
					}
				}
				continue;
			}
			// Non-mandatory fields with an empty value are skipped; mandatory ones are written
			// even when empty.
			if (!isMandatoryField && !ObjectUtilities.isNotEmpty(value)) {
				continue;
			}
			boolean isArray = field.getType().isArray();
			boolean isCollection = Iterable.class.isAssignableFrom(field.getType());
			String itemValue = null;
			Collection<String> itemValues = new ArrayList<>();
			String methodName = ObjectUtilities.buildMethodName(METHOD_PREFIX_CONVERT, field.getName());
			// Conversion is looked up in this order. First comes convert<FieldName>() on the
			// declaring class. Next is convert<Type>Field, FieldArray or FieldCollection, taking
			// the field name. Then come the convertGeneric*Value methods, taking the name and
			// type. Last, safeToString is applied to each value.
			Method getConversionMethod = ObjectUtilities.getMethod(field.getDeclaringClass(), methodName);
			if (getConversionMethod != null) {		// convert/transform method exists
				if (isArray) {
					itemValues = Arrays.asList((String[])ObjectUtilities.safeInvoke(getConversionMethod, this));
				}
				else if (isCollection) {
					itemValues = (Collection<String>)ObjectUtilities.safeInvoke(getConversionMethod, this);
				}
				else {
					itemValue = (String)ObjectUtilities.safeInvoke(getConversionMethod, this);
				}
			}
			else {		// convert/transform method does not exist; use a generic one
				Method genericConversionMethod = null;
				String genericMethodName = METHOD_PREFIX_CONVERT;
				String suffix = field.getType().getSimpleName();
				if (isArray) {
					genericConversionMethod = ObjectUtilities.findMethod(
							field.getDeclaringClass(), genericMethodName + suffix + "FieldArray", XBlock.class, String.class);
				}
				else if (isCollection) {
					genericConversionMethod = ObjectUtilities.findMethod(
							field.getDeclaringClass(), genericMethodName + suffix + "FieldCollection", XBlock.class, String.class);
				}
				else {
					genericConversionMethod = ObjectUtilities.findMethod(
							field.getDeclaringClass(), genericMethodName + suffix + "Field", XBlock.class, String.class);
				}
				if (genericConversionMethod == null) {
					if (isArray) {
						genericConversionMethod = ObjectUtilities.findMethod(
								field.getDeclaringClass(), genericMethodName + "GenericFieldArrayValue", XBlock.class, String.class);
					}
					else if (isCollection) {
						genericConversionMethod = ObjectUtilities.findMethod(
								field.getDeclaringClass(), genericMethodName + "GenericFieldCollectionValue", XBlock.class, String.class);
					}
					else {
						genericConversionMethod = ObjectUtilities.findMethod(
								field.getDeclaringClass(), genericMethodName + "GenericFieldValue", XBlock.class, String.class, Class.class);
					}
					if (genericConversionMethod != null) { // generic convert/transform method found
						if (isArray) {
							itemValues = Arrays.asList((String[])ObjectUtilities.safeInvoke(genericConversionMethod, this, field.getName(), field.getType()));
						}
						else if (isCollection) {
							itemValues = (Collection<String>)ObjectUtilities.safeInvoke(genericConversionMethod, this, field.getName(), field.getType());
						}
						else {
							itemValue = (String)ObjectUtilities.safeInvoke(genericConversionMethod, this, field.getName(), field.getType());
						}
					}
					else { // no convert/transform method found (code must be safe);
						if (isArray) {
							for (Object v : (Object[])value) {
								itemValues.add(ObjectUtilities.safeToString(v));
							}
						}
						else if (isCollection) {
							for (Object v : (Iterable)value) {
								itemValues.add(ObjectUtilities.safeToString(v));
							}
						}
						else {
							itemValue = ObjectUtilities.safeToString(value);
						}
					}
				}else {		// type specific convert method found
					if (isArray) {
						itemValues = Arrays.asList((String[])ObjectUtilities.safeInvoke(genericConversionMethod, this, field.getName()));
					}
					else if (isCollection) {
						itemValues = (Collection<String>)ObjectUtilities.safeInvoke(genericConversionMethod, this, field.getName());
					}
					else {
						itemValue = (String)ObjectUtilities.safeInvoke(genericConversionMethod, this, field.getName());
					}
				}
			}
			// Each string becomes a separate element at path, in iteration order.
			if (isArray || isCollection) {		// Array of strings or Collection of Strings
				for (String itemVal : itemValues) {
					root.addPath(itemVal, false, path);
				}
				continue;
			}
			String attr = fieldAnnotation.attr();
			if (ObjectUtilities.isNotEmpty(attr)) {		// this is an attribute value
				// The attribute goes on the element at path. If that element is missing, an empty
				// one is created first to hold the attribute.
				GenericItem item = root.getItemByPath(path);
				if (!item.isError()) {
					item.setAttribute(attr, itemValue);
					continue;
				}
				else {
					root.addPath("", true, path);
					root.getItemByPath(path).setAttribute(attr, itemValue);
					continue;
				}
			}
			// this is just a regular field
			root.addPath(itemValue, true, path);
		}
		// The hook receives the outermost tag, not the innermost one that the fields were added
		// to.
		boolean addedExtraContent = buildExtraContent(resultRoot);
		// Emptiness is judged on the innermost root tag only, so the outer root tags alone never
		// make a result, and null is returned instead.
		if (root.getItemCount() == 0 && !addedExtraContent) {
			resultRoot = null;		// XBlock is empty: nothing to build
		}
		return resultRoot;
	}

	private String trimItemValue(String src) {
		// null passes through untouched.
		if (src == null) {
			return src;
		}
		// Trimming is chosen per class by overriding trimItemValue().
		if (trimItemValue()) {
			return src.trim();
		}
		else {
			return src;
		}
	}

	/**
	 * By default XML fields are not trimmed, but you may override this method to do so.
	 * @return <code>true</code> to trim XML field data; <code>false</code> to return it as is.
	 */
	public boolean trimItemValue() {
		return false;
	}

	/**
	 * Hook called after all the annotated fields are built, to add any extra content to the root.
	 *
	 * @param root {@link GenericBlock} corresponding to this class.
	 * @return <code>true</code> if extra content is added to root; <code>false</code> otherwise.
	 */
	public boolean buildExtraContent(GenericBlock root) {
		return false;
	}

	/**
	 * Creates a new instance of the specified {@link XBlock} {@link Class}.
	 * @param clazz {@link XBlock} {@link Class}.
	 * @param block {@link GenericBlock} to create the {@link XBlock} over.
	 * @return A new instance of the specified {@link XBlock} {@link Class}.
	 */
	protected XBlock instantiateXBlockField(Class<?> clazz, GenericBlock block) throws InstantiationException, IllegalAccessException {
		// The default ignores block and needs an accessible no-argument constructor. An override
		// receives the block and may pick the concrete class from it.
		return (XBlock) clazz.newInstance();
	}

	/**
	 * Parses an {@link XBlock} field/object, and populates its sub-fields.
	 *
	 * @param obj {@link XBlock} or derived object.
	 * @param field Reflection {@link Field} in the specified object.
	 * @param item Assigned {@link GenericItem} for the given {@link XBlock} field.
	 */
	private void parseXBlockField(Object obj, Field field, GenericItem item) {
		// A missing or error item leaves the field unchanged.
		if (item == null || item.isError()) {
			return;
		}
		XBlock xBlock;
		try {
			// The item must be a block. The field is assigned before the child is parsed. The
			// source is set before parseFields because getItemByPath throws while the source is
			// null.
			GenericBlock block = (GenericBlock)item;
			xBlock = instantiateXBlockField(field.getType(), block);
			ObjectUtilities.safeSet(field, obj, xBlock);
			xBlock.setXmlSource(block);
			xBlock.setParent(this);
			xBlock.parseFields();
		}
		catch (InstantiationException ie) {
			XMLLogger.error("Could not instantiate", ie);
		}
		catch (IllegalAccessException iae) {
			XMLLogger.error("Could not access", iae);
		}
	}

	/**
	 * Each block named after the last path tag under the parent tag becomes one element. Nothing
	 * is set when the parent is missing or holds no such blocks, so the field keeps its previous
	 * value.
	 */
	private void parseXBlockFieldArray(Object obj, Field field, boolean isCollection) {
		ArrayList<String> path = new ArrayList<String>();
		String itemName = getXmlItemNameAndPath(field.getName(), path);
		GenericItem localParent = getItemByPath(path);
		if (localParent.isError()) {
			return;
		}

		Collection<GenericBlock> blocks = ((GenericBlock)localParent).findBlocks(itemName);
		if (blocks.isEmpty()) {
			return;
		}
		XBlock[] objs = null;
		Collection<XBlock> cobjs = null;
		if (isCollection) {
			cobjs = instantiateCollection(field, blocks.size());	// no type information
		}
		else {
			objs = instantiateArray(field, blocks.size());	// Type is known by Array type
		}
		int n = 0;
		for (GenericBlock block : blocks) {
			// pick up field with same name and create child
			XBlock xobj;
			try {
				xobj = isCollection ?
						instantiateXBlockField(ObjectUtilities.getTypeArgument(field, 0), block) :
						instantiateXBlockField(field.getType().getComponentType(), block);
				xobj.setXmlSource(block);
				xobj.setParent(this);
				xobj.parseFields();
				if (isCollection) {
					cobjs.add(xobj);
				}
				else {
					// An element whose instantiation fails is logged and skipped. Array slots fill
					// from the front, so skipped elements leave trailing nulls.
					objs[n++] = xobj;
				}
			}
			catch (InstantiationException ie) {
				XMLLogger.error("Could not instantiate", ie);
			}
			catch (IllegalAccessException iae) {
				XMLLogger.error("Could not access", iae);
			}
		}
		ObjectUtilities.safeSet(field, obj, isCollection ? cobjs : objs);
	}

	/**
	 * Parses all annotated fields.
	 * @see AnnXBlock
	 * @see AnnXField
	 */
	public void parseFields() {
		Class<?> cls = getClass();
		for (Field field : getAnnotatedFields(AnnXField.class)) {
			Class<?> fieldType = field.getType();
			String fieldName = field.getName();
			boolean isCollectionOfXBlock = ObjectUtilities.isFieldCollectionOfType(field, XBlock.class);
			if (XBlock.class.isAssignableFrom(fieldType)) {	// single XBlock
				parseXBlockField(this, field, getFieldItem(field.getName()));
				continue;
			} else if (XBlock[].class.isAssignableFrom(fieldType) || isCollectionOfXBlock) {	// Array or Collection of XBlocks
				parseXBlockFieldArray(this, field, isCollectionOfXBlock);
				continue;
			}

			// for simple fields, we need to find the get<Type>Field* method (check if it's an attribute)
			AnnXField annotation = field.getAnnotation(AnnXField.class);
			String attributeName = annotation.attr();
			boolean isAttribute = ObjectUtilities.isNotEmpty(attributeName);
			boolean isArray = fieldType.isArray();
			boolean isCollection = Iterable.class.isAssignableFrom(fieldType);
			boolean isStringType = String.class.equals(fieldType) ||
					(isArray && String[].class.equals(fieldType)) ||
					(isCollection && String.class.equals(ObjectUtilities.getTypeArgument(field, 0)));
			// The getter name is built from the type and suffixes. An Integer[] field with attr
			// gives getIntegerFieldAttributeArray, and a plain Integer gives getIntegerField.
			// String types look only on XBlock itself.
			String getterMethodSufix = "Field";
			// add specifier to the get method if it's an attribute
			if (isAttribute) {
				getterMethodSufix += "Attribute";
			}
			String getterMethodPrefix = fieldType.getSimpleName();
			// add specifier to the get method if it's an array or collection
			if (isArray) {
				getterMethodSufix += "Array";
				getterMethodPrefix = fieldType.getComponentType().getSimpleName();
			}
			else if (isCollection) {
				getterMethodSufix += "Collection";
				getterMethodPrefix = ObjectUtilities.getTypeArgument(field, 0).getSimpleName();
			}
			Method getFieldMethod = null;
			if (isStringType) {	// use the String version of the method
				getFieldMethod = isAttribute ?
						ObjectUtilities.getMethod(XBlock.class, "get" + getterMethodSufix, String.class, String.class) :
						ObjectUtilities.getMethod(XBlock.class, "get" + getterMethodSufix, String.class);
			} else {
				getFieldMethod = isAttribute ?
						ObjectUtilities.findMethod(cls, "get" + getterMethodPrefix + getterMethodSufix, XBlock.class, String.class, String.class) :
						ObjectUtilities.findMethod(cls, "get" + getterMethodPrefix + getterMethodSufix, XBlock.class, String.class);
			}
			Object value = null;
			if (getFieldMethod != null) {	// parse using the custom converter method for this type
				value = isAttribute ?
						ObjectUtilities.safeInvoke(getFieldMethod, this, fieldName, attributeName) :
						ObjectUtilities.safeInvoke(getFieldMethod, this, fieldName);
			} else { // custom type converter method not found, use a generic one
				if (isArray) {
					getFieldMethod = ObjectUtilities.getMethod(XBlock.class, "getGenericFieldArrayValues", String.class, Class.class);
					value = ObjectUtilities.safeInvoke(getFieldMethod, this, fieldName, fieldType.getComponentType());
				} else if (isCollection) {
					getFieldMethod = ObjectUtilities.getMethod(XBlock.class, "getGenericFieldCollectionValues", String.class, Class.class);
					value = ObjectUtilities.safeInvoke(getFieldMethod, this, fieldName, ObjectUtilities.getTypeArgument(field, 0));
				} else if (isAttribute) {
					getFieldMethod = ObjectUtilities.getMethod(XBlock.class, "getGenericFieldAttributeValue", String.class, String.class, Class.class);
					value = ObjectUtilities.safeInvoke(getFieldMethod, this, fieldName, attributeName, fieldType);
				} else {
					getFieldMethod = ObjectUtilities.getMethod(XBlock.class, "getGenericFieldValue", String.class, Class.class);
					value = ObjectUtilities.safeInvoke(getFieldMethod, this, fieldName, fieldType);
				}
			}
			// The result is stored even when null, replacing any earlier value.
			ObjectUtilities.setFieldValue(this, value, field);
		}
		// parse<FieldName> hooks run only after every annotated field is set, so they can read any
		// other field.
		parseExtraFieldsFinal();
	}

	private final void parseExtraFieldsFinal() {
		Class<?> cls = getClass();
		for (Field field : getAnnotatedFields(AnnXField.class)) {
			String methodName = ObjectUtilities.buildMethodName(METHOD_PREFIX_PARSE, field.getName());
			// A no-argument parse<FieldName>() found up to XBlock wins. Otherwise
			// parse<FieldName>(String) on the declaring class gets the element text, trimmed if
			// trimItemValue() says so, or the attribute value as found.
			Method parseMethod = ObjectUtilities.findMethod(cls, methodName, XBlock.class);
			if (parseMethod == null) {	// might be defined as a String value
				parseMethod = ObjectUtilities.getMethod(field.getDeclaringClass(), methodName, String.class);
				if (parseMethod != null) {
					AnnXField ann = field.getAnnotation(AnnXField.class);
					String value = ObjectUtilities.isNotEmpty(ann.attr()) ?
							getFieldAttribute(field.getName(), ann.attr()) :			// attribute value
								getField(field.getName());							// regular field
					ObjectUtilities.safeInvoke(parseMethod, this, value);
				}
				continue;
			}
			ObjectUtilities.safeInvoke(parseMethod, this);
		}
		// parseExtraFields runs last, after all parse<FieldName> hooks.
		parseExtraFields();
	}

	/**
	 * Empty hook; override it to derive values once parsing is complete.
	 */
	public void parseExtraFields() {}

	/**
	 * Returns the {@link GenericItem} for a given path.
	 *
	 * @param path Given path.
	 * @return {@link GenericItem} for a given path, or the XML source itself if <code>path</code> is <code>null</code> or empty.
	 *
	 * @throws RuntimeException if the XML source is <code>null</code>.
	 */
	public GenericItem getItemByPath(List<String> path) {
		// Any lookup throws until an XML source is set. A null or empty path returns the source
		// itself.
		GenericBlock localXmlSource = getXmlSource();
		if (localXmlSource == null) {
			throw new RuntimeException("xmlSource is null, must be initialized before trying to populate fields. (path: " + path + ")");
		}
		if (path == null || path.isEmpty()) {
			return getXmlSource();
		}
		String[] fieldPath = path.toArray(new String[path.size()]);
		return getXmlSource().getItemByPath(fieldPath);
	}

	/**
	 * Returns the path of a given field name.
	 *
	 * @param fieldName {@link AnnXField} field name.
	 * @return Path of the given field name.
	 */
	public String[] getFieldPath(String fieldName) {
		assert fieldName != null;
		Field field = ObjectUtilities.findMember(getClass(), fieldName, XBlock.class);
		if (field != null) {
			AnnXField fieldAnnotation = field.getAnnotation(AnnXField.class);
			if (fieldAnnotation != null) {
				return fieldAnnotation.path();
			}
		}
		// Unknown field names and fields without AnnXField give an empty path.
		return new String[0];
	}

	/**
	 * Returns the root path declared by the {@link AnnXBlock} annotation of this class.
	 *
	 * @param fieldName {@link AnnXField} field name.
	 * @return Root path, or an empty array if the class is not annotated.
	 */
	protected String[] getRootPath(String fieldName) {
		AnnXBlock clsAnnotation = getClass().getAnnotation(AnnXBlock.class);
		if (clsAnnotation != null) {
			return clsAnnotation.root();
		}
		return new String[0];
	}

	/**
	 * Root path without its first tag.
	 *
	 * @param fieldName {@link AnnXField} field name.
	 * @return Root path without its first tag.
	 */
	protected String[] getRootPathShort(String fieldName) {
		String[] rootPath = getRootPath(fieldName);
		if (ObjectUtilities.isNotEmpty(rootPath)) {
			return Arrays.copyOfRange(rootPath, 1, rootPath.length);
		}
		return new String[0];
	}

	/**
	 * Retrieves field's item by field name.
	 *
	 * @param fieldName Field name.
	 * @return {@link GenericItem} corresponding to the given field name.
	 *
	 * @see #getRootPathShort(String)
	 * @see #getFieldPath(String)
	 * @see #getItemByPath(List)
	 */
	protected GenericItem getFieldItem(String fieldName) {
		ArrayList<String> path = new ArrayList<String>();
		// The first root tag is dropped because the XML source is that tag itself. Example: root
		// {"Doc","Hdr"} with field path {"Amt"} looks up Hdr/Amt under Doc.
		Collections.addAll(path, getRootPathShort(fieldName));
		Collections.addAll(path, getFieldPath(fieldName));
		return getItemByPath(path);
	}

	/**
	 * Returns the field value of the given field name.
	 *
	 * @param fieldName Field name.
	 * @return Field value of the given field name.
	 *
	 * @see #getFieldItem(String)
	 * @see #trimItemValue(String)
	 */
	public String getField(String fieldName) {
		GenericItem item = getFieldItem(fieldName);
		return item.isError() ? null : trimItemValue(item.getValue());
	}

	/**
	 * Returns the field attribute value of the given field and attribute names.
	 *
	 * @param fieldName Field name.
	 * @param attributeName Attribute name of the given field name.
	 * @return Field attribute value of the given field and attribute names.
	 *
	 * @see #getFieldItem(String)
	 * @see GenericItem#getAttribute(String)
	 */
	public String getFieldAttribute(String fieldName, String attributeName) {
		return getFieldItem(fieldName).getAttribute(attributeName);
	}

	/**
	 * Returns the XML item name and path parsed from the given field name.
	 *
	 * @param fieldName Given field name.
	 * @param path {@link ArrayList} which the XML item path will be stored in via side-effect.
	 * @return XML item name of the given field name.
	 *
	 * @see #getRootPathShort(String)
	 * @see #getFieldPath(String)
	 */
	private String getXmlItemNameAndPath(String fieldName, ArrayList<String> path) {
		assert path != null;
		Collections.addAll(path, getRootPathShort(fieldName));	// remove top tag
		String[] fieldPath = getFieldPath(fieldName);
		Collections.addAll(path, fieldPath);
		// The field path must not be empty. Example: root {"Doc","Hdr"} with field path
		// {"Grp","Item"} leaves path as [Hdr, Grp] and returns "Item".
		String itemName = fieldPath[fieldPath.length-1];
		path.remove(path.size()-1);	// now, path points at the parent tag
		return itemName;
	}

	/**
	 * Returns a {@link String} array of the given field name.
	 *
	 * @param fieldName Given field name.
	 * @return {@link String} array of the given field name.
	 */
	protected String[] getFieldArray(String fieldName) {
		assert fieldName != null;
		ArrayList<String> path = new ArrayList<String>();
		String itemName = getXmlItemNameAndPath(fieldName, path);
		GenericItem localParent = getItemByPath(path);
		// A missing parent gives null; a parent without matching items gives an empty array.
		if (!localParent.isError()) {
			GenericBlock parentBlock = (GenericBlock)localParent;
			Collection<GenericItem> items = parentBlock.findItemsByName(itemName);	// field from same name as current
			String[] values = new String[items.size()];
			int n=0;
			for (GenericItem item : items) {
				values[n++] = trimItemValue(item.getValue());
			}
			return values;
		}
		return null;
	}

	/**
	 * Returns a {@link Collection} of the given field name.
	 *
	 * @param fieldName Given field name.
	 * @return {@link Collection} of the given field name.
	 */
	protected Collection<String> getFieldCollection(String fieldName) {
		assert fieldName != null;
		ArrayList<String> path = new ArrayList<String>();
		String itemName = getXmlItemNameAndPath(fieldName, path);
		GenericItem localParent = getItemByPath(path);
		if (!localParent.isError()) {
			GenericBlock parentBlock = (GenericBlock)localParent;
			Collection<GenericItem> items = parentBlock.findItemsByName(itemName);	// field from same name as current
			// The collection class follows the declared field type; see instantiateCollection for
			// the List and Set fallbacks.
			Collection<String> values = instantiateCollection(fieldName, items.size());
			for (GenericItem item : items) {
				values.add(trimItemValue(item.getValue()));
			}
			return values;
		}
		return null;
	}

	/**
	 * Returns the converted field value for the given field name and {@link Class} type.
	 *
	 * @param fieldName Given field name.
	 * @param clsT {@link Class} type to convert to.
	 * @return Converted field value for the given field name and {@link Class} type.
	 *
	 * @see #getField(String)
	 * @see #getConverter()
	 * @see XConverter#stringTo(String, Class)
	 */
	protected <T> T getGenericFieldValue(String fieldName, Class<T> clsT) {
		assert getConverter() != null;
		String fieldValueAsString = getField(fieldName);
		XConverter formatter = getConverter();
		return formatter.stringTo(fieldValueAsString, clsT);
	}

	/**
	 * Returns the converted field attribute value for the given field and attribute names, and {@link Class} type.
	 *
	 * @param fieldName Given field name.
	 * @param attributeName Given attribute name.
	 * @param clsT {@link Class} type to convert to.
	 * @return Converted field attribute value for the given field and attribute names, and {@link Class} type.
	 *
	 * @see #getFieldAttribute(String, String)
	 * @see #getConverter()
	 * @see XConverter#stringTo(String, Class)
	 */
	protected <T> T getGenericFieldAttributeValue(String fieldName, String attributeName, Class<T> clsT) {
		assert getConverter() != null;
		String fieldValueAsString = getFieldAttribute(fieldName, attributeName);
		XConverter formatter = getConverter();
		return formatter.stringTo(fieldValueAsString, clsT);
	}

	/**
	 * Returns the converted field array values for the given field name and {@link Class} type.
	 *
	 * @param fieldName Given field name.
	 * @param clsT {@link Class} type to convert to.
	 * @return Converted field array values for the given field name and {@link Class} type.
	 *
	 * @see #getFieldArray(String)
	 * @see #instantiateArray(String, int)
	 * @see #getConverter()
	 * @see XConverter#stringTo(String, Class)
	 */
	protected <T> T[] getGenericFieldArrayValues(String fieldName, Class<T> clsT) {
		assert getConverter() != null;
		String[] fieldValuesAsString = getFieldArray(fieldName);
		// A missing parent and zero matching items both give null, never an empty array.
		if (fieldValuesAsString == null || fieldValuesAsString.length <= 0) {
			return null;
		}
		T[] values = instantiateArray(fieldName, fieldValuesAsString.length);
		XConverter formatter = getConverter();
		for (int i=0; i<fieldValuesAsString.length; i++) {
			values[i] = formatter.stringTo(fieldValuesAsString[i], clsT);
		}
		return values;
	}

	/**
	 * Returns the converted field collection values for the given field name and {@link Class} type.
	 *
	 * @param fieldName Given field name.
	 * @param clsT {@link Class} type to convert to.
	 * @return Converted field collection values for the given field name and {@link Class} type.
	 *
	 * @see #getFieldArray(String)
	 * @see #instantiateCollection(String, int)
	 * @see #getConverter()
	 * @see XConverter#stringTo(String, Class)
	 */
	protected <T> Collection<T> getGenericFieldCollectionValues(String fieldName, Class<T> clsT) {
		assert getConverter() != null;
		String[] fieldValuesAsString = getFieldArray(fieldName);
		// As with arrays, missing and empty both give null.
		if (fieldValuesAsString == null || fieldValuesAsString.length <= 0) {
			return null;
		}
		Collection<T> values = instantiateCollection(fieldName, fieldValuesAsString.length);
		XConverter formatter = getConverter();
		for (int i=0; i<fieldValuesAsString.length; i++) {
			values.add(formatter.stringTo(fieldValuesAsString[i], clsT));
		}
		return values;
	}

	/**
	 * Returns a {@link Integer} for the given field name.
	 *
	 * @param fieldName Given field name.
	 * @return A {@link Integer} for the given field name.
	 *
	 * @see #getGenericFieldValue(String, Class)
	 */
	public Integer getIntegerField(String fieldName) {
		return getGenericFieldValue(fieldName, Integer.class);
	}

	/**
	 * Returns a {@link Integer} array for the given field name.
	 *
	 * @param fieldName Given field name.
	 * @return A {@link Integer} array for the given field name.
	 *
	 * @see #getGenericFieldArrayValues(String, Class)
	 */
	public Integer[] getIntegerFieldArray(String fieldName) {
		return getGenericFieldArrayValues(fieldName, Integer.class);
	}

	/**
	 * Returns a {@link Integer} collection for the given field name.
	 *
	 * @param fieldName Given field name.
	 * @return A {@link Integer} collection for the given field name.
	 *
	 * @see #getGenericFieldCollectionValues(String, Class)
	 */
	public Collection<Integer> getIntegerFieldCollection(String fieldName) {
		return getGenericFieldCollectionValues(fieldName, Integer.class);
	}

	/**
	 * Returns a conversion String for the given field name and {@link Class} type.
	 *
	 * @param fieldName Given field name.
	 * @param clsT {@link Class} type for the given field name.
	 * @return A conversion String for the given field name and {@link Class} type.
	 *
	 * @see #getConverter()
	 * @see XConverter#toString(Object)
	 */
	protected <T> String convertGenericFieldValue(String fieldName, Class<T> clsT) {
		assert getConverter() != null;
		// clsT only types the unchecked cast; because of erasure, no check happens at run time.
		@SuppressWarnings("unchecked")
		T fieldValue = (T)ObjectUtilities.getFieldValue(this, fieldName);
		XConverter formatter = getConverter();
		return formatter.toString(fieldValue);
	}

	/**
	 * Returns a conversion String for the given field name.
	 *
	 * @param fieldName Given field name.
	 * @return A conversion String for the given field name.
	 *
	 * @see #convertGenericFieldValue(String, Class)
	 */
	public String convertIntegerField(String fieldName) {
		return convertGenericFieldValue(fieldName, Integer.class);
	}

	/**
	 * Returns the {@link XConverter} to be used by this {@link XBlock}, converting values to and from this {@link XBlock}.
	 * @return Type converter.
	 */
	public <T extends XConverter> T getConverter() {
		// The cast is unchecked, so asking for the wrong subclass fails with a ClassCastException
		// at the caller.
		return (T)converter;
	}

	/**
	 * Sets the {@link XConverter} to be used by this {@link XBlock}, converting values to and from this {@link XBlock}.
	 */
	public void setConverter(XConverter converter) {
		this.converter = converter;
	}

	/**
	 * Returns the source of data for this {@link XBlock}.
	 * @return Source of data for this {@link XBlock}.
	 */
	public GenericBlock getXmlSource() {
		return xmlSource;
	}

	/**
	 * Sets the source of data for this {@link XBlock}.
	 */
	public void setXmlSource(GenericBlock xmlSource) {
		this.xmlSource = xmlSource;
	}

	/**
	 * Returns the {@link XBlock} parent for this {@link XBlock}.
	 * @return The {@link XBlock} parent for this {@link XBlock}.
	 */
	public XBlock getParent() {
		return parent;
	}

	/**
	 * Sets the {@link XBlock} parent for this {@link XBlock}.
	 *
	 * @param parent {@link XBlock} parent for this {@link XBlock}.
	 */
	public void setParent(XBlock parent) {
		this.parent = parent;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Printing a block without a source builds its XML and keeps it as the source, so later
		// size() and toString() calls reuse that snapshot.
		if (getXmlSource() == null) {
			setXmlSource(buildContent());
		}
		return getXmlSource() != null ? getXmlSource().accept(new ToXmlVisitor()) : super.toString();
	}

	private <T> Collection<T> instantiateCollection(Field field, int size) {
		assert field != null;
		Class<?> fieldType = field.getType();
		try {
			// Concrete collection field types need a no-argument constructor.
			return (Collection<T>)fieldType.newInstance();
		} catch (Exception e) {
			// not critical: List and Set types fall back to default implementations
			XMLLogger.debug("Could not instantiate: ", e);
			// A declared type that List can be assigned to, such as List, Collection or Iterable,
			// gets an ArrayList. Otherwise a Set type gets a TreeSet, which sorts its elements and
			// drops duplicates by comparison, or for blocks, which are not comparable, a
			// LinkedHashSet. Anything else throws, and size serves only as an initial capacity.
			if (!fieldType.isAssignableFrom(List.class)) {
				if (!fieldType.isAssignableFrom(Set.class)) {
					String exceptionMessage = "Cannot instantiate type: " + fieldType.getCanonicalName();
					Class<?> genericType = ObjectUtilities.getTypeArgument(field, 0);
					if (genericType != null) {
						exceptionMessage += "<" + genericType.getCanonicalName() + ">";
					}
					if (fieldType.isInterface()) {
						exceptionMessage += " because it's an interface.";
					}else {
						exceptionMessage += " because it doesn't have a default constructor.";
					}
					throw new RuntimeException(exceptionMessage);
				}
				else {
					// a TreeSet is used if the field type accepts a Set
					return ObjectUtilities.isFieldCollectionOfType(field, XBlock.class) ? new LinkedHashSet<T>() : new TreeSet<T>();
				}
			}
			else {
				// an ArrayList is used if the field type accepts a List
				return size > 0 ? new ArrayList<T>(size) : new ArrayList<T>();
			}
		}
	}

	private <T> Collection<T> instantiateCollection(String fieldName, int size) {
		Field field = ObjectUtilities.getMember(getClass(), fieldName);
		return instantiateCollection(field, size);
	}

	private <T> T[] instantiateArray(Field field, int size) {
		// The component type comes from the declared field, so the array matches it exactly.
		return (T[])Array.newInstance(field.getType().getComponentType(), size);
	}

	private <T> T[] instantiateArray(String fieldName, int size) {
		Field field = ObjectUtilities.getMember(getClass(), fieldName);
		return instantiateArray(field, size);
	}

	/**
	 * Approximates the size of this {@link XBlock} serialized to XML.
	 * @return Approximation of the size of this {@link XBlock} serialized to XML.
	 */
	public int size() {
		return size(false);
	}

	private int size(boolean rebuildContent) {
		GenericBlock localXmlSource = getXmlSource();
		// Without rebuildContent, an existing source is reused even if fields changed since; split
		// calls size(true) to measure a changed copy.
		if (localXmlSource == null || rebuildContent) {
			localXmlSource = buildContent();
			setXmlSource(localXmlSource);
		}
		// Size is the character length of the serialized XML; a block with nothing to build has 0.
		return localXmlSource == null ? 0 : ParserXML.toString(localXmlSource).length();
	}

	/**
	 * Returns a debug string of non empty fields.
	 */
	public String toDebugString() {
		StringBuilder result = new StringBuilder();
		for (Field mxField : getAnnotatedFields(AnnXField.class)) {
			Object value = ObjectUtilities.safeGet(mxField, this);
			// Empty fields are skipped; nested blocks contribute their own lines with no prefix.
			if (!ObjectUtilities.isNotEmpty(value)) {	// field is empty
				continue;
			}
			if (XBlock[].class.isAssignableFrom(mxField.getType())) {	// XBlock[] fields: recurse into each element
				XBlock[] xBlocks = (XBlock[])value;
				for (XBlock mtBlock : xBlocks) {
					if (mtBlock != null)
						result.append(mtBlock.toDebugString());
				}
				continue;
			}
			if (XBlock.class.isAssignableFrom(mxField.getType())) {	// XBlock fields: recurse
				XBlock mtBlock = (XBlock)value;
				result.append(mtBlock.toDebugString());
				continue;
			}
			if (ObjectUtilities.isFieldCollectionOfType(mxField, XBlock.class)) {	// XBlock collection fields: recurse into each element
				for (XBlock xobj : (Iterable<XBlock>)value) {
					result.append(xobj.toDebugString());
				}
				continue;
			}
			result.append(mxField.getName());
			result.append(" = ");
			result.append(value);
			result.append('\n');
		}
		if (result.length() > 0) {
			return result.toString();
		}
		// With no non-empty field, Object.toString is returned.
		return super.toString();
	}

	/**
	 * Returns <code>true</code> if this {@link XBlock} has fields that can be split if they are repeating;
	 * <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if this {@link XBlock} has fields that can be split if they are repeating;
	 * <code>false</code> otherwise.
	 */
	public boolean isSplittable() {
		for (Field field : getAnnotatedFields(AnnXField.class)) {
			AnnXField ann = field.getAnnotation(AnnXField.class);
			// One splittable field is enough.
			if (ann.splittable()) {
	    		return true;
			}
		}
		return false;
	}

	/**
	 * Tries to split this {@link XBlock}.
	 *
	 * @param maxMessageSize Biggest block sizes allowed.
	 * @return Splitted message as an array of {@link XBlock}s.
	 */
	public XBlock[] split(int maxMessageSize) {
		XBlock[] results = null;
		try {
	    	// Each of these cases gives a one-element array holding a deep copy, never this
	    	// instance: the block is not splittable, it already fits, or the limit is zero or
	    	// below.
	    	if (!isSplittable() || size() <= maxMessageSize || maxMessageSize <= 0) {
	    		// If object is not splittable, there's nothing to do
	    		results = ObjectUtilities.newArrayInstance(getClass(), 1);
	    		results[0] = (XBlock)deepClone();
	    		return results;
			}
	    	List<Field> splittableFields = new ArrayList<Field>();
	    	ArrayList<Pair<Field, Integer>> counterFields = new ArrayList<Pair<Field,Integer>>();
	    	ArrayList<Pair<Field, boolean[]>> counterIndFields = new ArrayList<Pair<Field, boolean[]>>();
	    	for (Field field : getAnnotatedFields(AnnXField.class)) {
				AnnXField ann = field.getAnnotation(AnnXField.class);
				if (ann.splittable()) {
	    			splittableFields.add(field);
				}
				if (ann.counter()) {
	    			counterFields.add(new Pair<Field, Integer>(field, ann.counterStartIndex()));
				}
				if (ann.counterIndicators().length > 0) {
	    			counterIndFields.add(new Pair<Field, boolean[]>(field, ann.counterIndicators()));
				}
			}
	    	// the following XBlock will only contain all non-splittable fields
	    	XBlock xBlockNoSplitFields = (XBlock)deepClone();
	    	// removes all splittable fields
	    	for (Field field : splittableFields) {
	    		// Splittable fields must be XBlock arrays. Any other type fails this cast, and
	    		// split throws a RuntimeException.
	    		XBlock[] splitMember = (XBlock[])ObjectUtilities.getFieldValue(this, field.getName());
	    		if (splitMember != null) {
	    			ObjectUtilities.setFieldValue(xBlockNoSplitFields, null, field);
	    		}
	    	}
			// now this XBlock contains only non-splittable fields so the following size will be
	    	// the size of the minimum msg that can be built with this non splittable fields
	    	int minimumSize = xBlockNoSplitFields.size(true);
	    	// we now will iterate over all the different splittable fields
	    	ArrayList<XBlock> splitList = new ArrayList<XBlock>();
	    	for (Field field : splittableFields) {
	    		XBlock[] splitMember = (XBlock[])ObjectUtilities.getFieldValue(this, field.getName());
	    		if (splitMember == null || splitMember.length == 0) {
					continue;
				}
				// a copy, since parts that do not fit replace their element in it below
				splitMember = splitMember.clone();
				int currentPosition = 0;
				while (currentPosition < splitMember.length) {
					int splitMemberSize = splitMember[currentPosition].size();
					// An element that cannot fit even next to the fixed fields alone is split
					// recursively with the space left over, never less than 1.
					if (minimumSize + splitMemberSize > maxMessageSize) {
						// We try to split in smaller parts
						int newSplitSize = maxMessageSize - minimumSize;
						if (newSplitSize < 1) {
							newSplitSize = 1;
						}
						// Every part except the last becomes a message of its own. The last part
						// replaces the element in place and is examined again on the next pass, so
						// it may share a message with the elements after it.
						XBlock[] splits = splitMember[currentPosition].split(newSplitSize);
						int splitsLength = splits.length;
						// An empty result ends work on this field; its remaining elements are not
						// placed in any message.
						if (splitsLength == 0) {
							break;
						} else if (splitsLength == 1) {
							// nothing to split
							currentPosition++;
						} else { // splitsLength >= 2
							splitsLength--;
							// the last split will remain in the old place.
							splitMember[currentPosition] = splits[splitsLength];
						}
						// new message will be splitsLength long!
						for (int i=0; i<splitsLength; i++) {
							// non split fields
							XBlock xBlock = (XBlock)xBlockNoSplitFields.deepClone();
							// split fields
							XBlock[] newSplitMember = (XBlock[])instantiateArray(field, 1);
							// Each moved part gets the new message as its logical parent.
							newSplitMember[0] = splits[i];
							newSplitMember[0].setParent(xBlock);
							ObjectUtilities.setFieldValue(xBlock, newSplitMember, field);
							splitList.add(xBlock);
						}
						continue;
					}
					// we know the message with all non split fields has to be lower than maxMessageSize
					XBlock newBlock = (XBlock)xBlockNoSplitFields.deepClone();
					int i = currentPosition;
					int currentSize = newBlock.size();
					while (currentSize < maxMessageSize && i < splitMember.length) {
						currentSize += splitMember[i].size();
						i++;
					}
					// If newBlock.size() is already at or over the limit, the packing loop adds
					// nothing. Stepping i keeps currentPosition moving, so the outer loop always
					// advances.
					if (i == currentPosition) {
						// a message fits (size close to maxMessageSize) but next message does not
						i++;
					}
					// Element i-1 is the one that pushed the size over the limit, so it is left
					// out here and i-1 becomes the next start. Example: minimum 100, limit 300,
					// elements of 80, 80 and 80 give running sizes 180, 260 and 340. i stops three
					// past the start, two elements go in, and the third opens the next message.
					if (currentSize < maxMessageSize) {
						i++;	// the elements ran out below the limit: the last one goes in too
					}
					int numberOfSplits = i - currentPosition - 1;
					// Zero packed elements means the first element already reached the limit
					// alone. The element at currentPosition is then
					// sent alone, and i is advanced so the next start is the following element.
					if (numberOfSplits <= 0 && currentSize >= newBlock.size()) {
						// only this split fits in message
						numberOfSplits = 1;
						i++;
					}
					// this includes all fixed size fields and element i-1 of the current splittable field
					XBlock[] newSplitMember = (XBlock[])instantiateArray(field, numberOfSplits);
					// copy numberOfSplits array elements from the position currentPosition of splitMember into newSplitMember
					System.arraycopy(splitMember, currentPosition, newSplitMember, 0, numberOfSplits);
					for (int k=0; k<numberOfSplits; k++) {
						newSplitMember[k].setParent(newBlock); // Logical parent must be resolved for all splits
					}
					// with above copy we ensure that the new message contains at most numberOfSplits element of a tag plus all its fixed fields
					ObjectUtilities.setFieldValue(newBlock, newSplitMember, field);
					splitList.add(newBlock);
					currentPosition = i-1;
				}
			}
	    	// splitList stays empty when every splittable field is null or empty.
	    	if (splitList.isEmpty()) {
	    		results = ObjectUtilities.newArrayInstance(getClass(), 1);
				results[0] = (XBlock)deepClone();
				return results;
			}
	    	results = ObjectUtilities.newArrayInstance(getClass(), splitList.size());
			results = splitList.toArray(results);
			// Counters are assigned in result order before the XML is rebuilt, so the rebuilt
			// content carries them.
			setCounterFields(results, counterFields, counterIndFields);
			// Do post-processing for splits
			for (XBlock block : results) {
				// adjustSplitBlock runs before buildContent, so its changes reach the stored XML
				// source.
				adjustSplitBlock(block);
				block.setXmlSource(block.buildContent());
			}
			return results;
		}
		catch (Exception e) {
			// Checked reflection exceptions and runtime ones alike come out wrapped in a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Empty hook called on each split part before its XML is rebuilt.
	 */
	public void adjustSplitBlock(XBlock block) {}

	/**
	 * A counter field gets its start index plus the part's position; start 1 with three parts
	 * gives 1, 2 and 3. Indicator fields take counterIndicators()[0] on the last part and [1] on
	 * every other part, so the array needs at least two entries. A single result gets the start
	 * index and [1].
	 */
	private void setCounterFields(XBlock[] results, ArrayList<Pair<Field, Integer>> counterFields, ArrayList<Pair<Field, boolean[]>> counterIndFields) {
		if (results.length == 1) {
			// nothing to split
			for (Pair<Field, Integer> counterField : counterFields) {
				ObjectUtilities.setFieldValue(results[0], counterField.getSecond(), counterField.getFirst());
			}
			for (Pair<Field, boolean[]> counterIndField : counterIndFields) {
				boolean value = counterIndField.getSecond()[1];
				ObjectUtilities.setFieldValue(results[0], Boolean.valueOf(value), counterIndField.getFirst());
			}
		}
		else {
			for (int i = 0; i < results.length; i++) {
				for (Pair<Field, Integer> counterField : counterFields) {
					ObjectUtilities.setFieldValue(results[i], Integer.valueOf(i + counterField.getSecond()) , counterField.getFirst());
				}
				if (i == results.length-1) {
					// last element
					for (Pair<Field, boolean[]> counterIndField : counterIndFields) {
						boolean value = counterIndField.getSecond()[0];
						ObjectUtilities.setFieldValue(results[i], Boolean.valueOf(value), counterIndField.getFirst());
					}
				}
				else {
					for (Pair<Field, boolean[]> counterIndField : counterIndFields) {
						boolean value = counterIndField.getSecond()[1];
						ObjectUtilities.setFieldValue(results[i], Boolean.valueOf(value), counterIndField.getFirst());
					}
				}
			}
		}
	}

	protected Object deepClone() {
		return ObjectUtilities.deepCopy(this);
	}

	/**
	 * Returns the XML root name, if defined.
	 * @return XML root name, if defined.
	 */
	public String getRootName() {
		// The class must carry AnnXBlock; getAnnotation gives null otherwise, and root() is then
		// called on that null.
		AnnXBlock clsAnnotation = getClass().getAnnotation(AnnXBlock.class);
		String[] rootPath = clsAnnotation.root();
		if (rootPath != null && rootPath.length > 0) {
			return rootPath[0];
		}
		else {
			return null;
		}
	}
}
