package com.ixlevik.xml.xparse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Utility for objects like Java beans.
 */

public abstract class ObjectUtilities {
    /**
     * Default constructor made 'protected' to prevent users from making objects
     * of this class, while still allowing inheritance.
     */
    protected ObjectUtilities() {
    }

    /**
     * Null-safe wrapper for 'equals' method
     *
     * @param u1,u2 - objects to compare
     * @return true if objects are equal, otherwise - false
     */
    public static <U> boolean equals(U u1, U u2) {
        // Two nulls are equal. One null against a non-null is false. Otherwise u1.equals(u2)
        // decides.
        return Objects.equals(u1, u2);
    }

    /**
     * Deep clone of the object by serializing it.
     * <p>
     * A new object is allocated by serialization to byte array and then deserializing from it.
     * <p>
     * Note: Of course, this method assumes (and depends on) that the source object
     * is fully serializable, that is that it has no references to objects that are not Serializable,
     * without some custom magic on their serialization.
     *
     * @param obj to clone
     * @return the clone object, or null if cloning failed
     */
    public static Serializable deepCopy(final Serializable obj) {
        // A null input yields null without serializing, the same result as a failed copy.
        if (obj == null) {
            return null;
        }

        // Stays null if writing or reading throws, for example when any reachable object is not
        // Serializable. So null also signals failure.
        Serializable ret = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            byte[] serializedImage = baos.toByteArray();

            ByteArrayInputStream bais = new ByteArrayInputStream(serializedImage);
            ObjectInputStream ois = new ObjectInputStream(bais);
            ret = (Serializable) ois.readObject();
        } catch (Exception e) {
            // On failure null is returned
        }
        return ret;
    }

    /**
     * Get field in a class.
     * <p>
     * This method fully hides all exceptions and never throws exceptions.
     *
     * @param cls       - class to search for field
     * @param fieldName - name of the field
     * @return Field object, if such field found, or null, if not found
     */
    public static Field getMember(final Class<?> cls, final String fieldName) {
        // getDeclaredField sees only fields declared in cls itself, of any visibility; inherited
        // fields need findMember.
        assert cls != null && fieldName != null;
        Field result = null;

        try {
            result = cls.getDeclaredField(fieldName);
        } catch (NoSuchFieldException | SecurityException e) {
            // It is OK, expected, we will just return null in this event,
            // so, consume the exception without logging.
        }
        return result;
    }

    /**
     * Search for field in a class and its base classes.
     *
     * @param clazz      class decriptor to look for field; some super-class of 'cls' should be, not necessarily directly base
     * @param fieldName  name of the field to search for
     * @param superClass ancestor class (or 'clazz' itself, or null for {@literal Object.class})
     * @return field, if found, or null otherwise
     */
    public static Field findMember(Class<?> clazz, final String fieldName, final Class<?> superClass) {
        assert clazz != null && fieldName != null;
        Field field = null;
        // The walk stops once cls is no longer a subclass of lastCls, so superClass is searched
        // inclusively and nothing above it. If superClass is not an ancestor of clazz, no class is
        // searched and null is returned.
        Class<?> cls = clazz, lastCls = (superClass != null ? superClass : Object.class);

        while (field == null && cls != null && lastCls.isAssignableFrom(cls)) {
            field = getMember(cls, fieldName);
            if (field == null) {
                cls = cls.getSuperclass();
            }
        }
        return field;
    }

    /**
     * Get field value from a Java Bean.
     * <p>
     * Note: Exceptions are hidden - if any occurred, the result of the method will be 'null'.
     * Moreover, if any exception occurred, we can't distinguish successful getting of field with value 'null',
     * and successful invocation of field with exception
     * <p>
     * This method handles the following situations:
     * 1. If there is 'getXXXX' or 'isXXXX' method for the field, it will be used first for getting the value.
     * 2. If such method is not found, the field is accessed directly.
     * 3. If field is not found, null is returned
     *
     * @param obj       object to get field from
     * @param fieldName field to access in the object
     * @return field value from the object, or null, if such field could not be found
     */
    public static Object getFieldValue(Object obj, String fieldName) {
        assert fieldName != null && obj != null;

        // Getters are searched up to Object, but the direct field fallback looks only at fields
        // declared in obj's own class.
        Class<?> cls = obj.getClass();
        // First trying to use getter method
        Method method = findMethod(cls, buildMethodName("get", fieldName), null);
        // A getter that returns null is treated like a missing one, so the 'is' method and then
        // the field are tried as well.
        Object result = safeInvoke(method, obj);
        // If no getter, trying to use 'is' method
        if (result == null) {
            method = findMethod(cls, buildMethodName("is", fieldName), null);
            result = safeInvoke(method, obj);
        }
        // If neither worked out, trying to access field itself
        if (result == null) {
            Field field = getMember(cls, fieldName);
            result = safeGet(field, obj);
        }
        return result;
    }

    /**
     * Set a field value in a Java Beans
     * This method handles the following situations:
     * 1. If there is 'setXXXX' method for the field, it will be used first
     * 2. If such method is not found, the field is accessed directly
     * 3. If field is not found, nothing is set
     * <p>
     * As well as in the case with accessing fields, most exceptions are hidden;
     * exceptions thrown by the setter itself are rethrown as RuntimeException.
     *
     * @param obj       Beans to access field
     * @param value     value to set into field
     * @param fieldName name of the field in the bean
     * @param fieldType type of the field, used as the setter parameter type
     */
    public static void setFieldValue(Object obj, Object value, String fieldName, Class<?> fieldType) {
        assert fieldName != null && obj != null;

        Class<?> cls = obj.getClass();
        // First trying to use setter method
        Method method = findMethod(cls, buildMethodName("set", fieldName), null, fieldType);
        // Setter found, set through it
        if (method != null) {
            safeInvoke(method, obj, value);
        } else {
            // No setter, trying to access the field directly, in obj's class or a superclass
            Field field = findMember(cls, fieldName, null);
            safeSet(field, obj, value);
        }
    }

    /**
     * Sets field using reflection
     *
     * @param obj   object to set the field into
     * @param value value to set
     * @param field field to set
     */
    public static void setFieldValue(Object obj, Object value, Field field) {
        // field must be non-null; its declared type drives the setter lookup.
        setFieldValue(obj, value, field.getName(), field.getType());
    }

    /**
     * Get annotation value by annotation instance.
     * <p>
     * If exception does occur, null is returned.
     * <p>
     * IMPORTANT: The key specifies the property of the annotation; it is essential that the property
     * will have the same type as requested in generic of the method, otherwise ClassCastException may
     * occur
     *
     * @param annotation the object of the annotation
     * @param key        name of the annotation property. Property must have the same type as the return type of the method
     * @return the value of annotation for given key, from the given instance
     * @throws ClassCastException, if annotation key has different return type than the return type of this method
     */
    @SuppressWarnings("unchecked")
    public static <U> U getAnnotationValue(Annotation annotation, String key) {
        assert annotation != null && key != null;
        Object result = null;

        try {
            Class<? extends Annotation> annotationType = annotation.annotationType();
            // Annotation properties are no-arg methods on the annotation type, so the key is
            // looked up with no parameters.
            Method annotationMethod = annotationType.getMethod(key);
            result = annotationMethod.invoke(annotation);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            // Value is not set, in case of exception we return null
        }
        // The cast is unchecked after erasure, so a wrong U fails with ClassCastException where
        // the caller assigns the result, not here.
        return (U) result;
    }

    /**
     * Get annotation value by annotation class.
     * <p>
     * Note: The method first checks whether the element is annotated properly.
     * <p>
     * If not, it is assumed that this absence of annotation (or its key) is a normal situation,
     * and null is returned.
     * <p>
     * IMPORTANT: The key specifies the property of the annotation; it is essential that the property
     * will have the same type as requested in generic of the method, otherwise ClassCastException may
     * occur
     *
     * @param field           - a field annotated with the given annotation
     * @param annotationClass Class of the annotation
     * @param key             name of the annotation property. Property must have the same type as the return type of the method
     * @return the value of annotation for given key, from the given instance
     * @throws ClassCastException, if annotation key has different return type than the return type of this method
     */
    public static <T extends Annotation, U> U getAnnotationValue(AnnotatedElement field, Class<T> annotationClass, String key) {
        assert annotationClass != null;
        U result = null;

        // field must be non-null. An absent annotation gives null without looking at key.
        if (field.isAnnotationPresent(annotationClass)) {
            T annotation = field.getAnnotation(annotationClass);
            result = getAnnotationValue(annotation, key);
        }
        return result;
    }

    /**
     * Get method of a class.
     * <p>
     * This method fully hides all exceptions and never throws exceptions.
     *
     * @param cls        - class to search for method
     * @param methodName - name of the method to get
     * @param params     accepted by the method (the same parameters, in the same order)
     * @return Method object, if such method found, or null, if not found
     */
    public static Method getMethod(Class<?> cls, final String methodName, Class<?>... params) {
        assert cls != null && methodName != null;
        Method method = null;

        try {
            // Only methods declared in cls itself are seen, and params must equal the declared
            // parameter types.
            method = cls.getDeclaredMethod(methodName, params);
        } catch (NoSuchMethodException | SecurityException e) {
            // It is OK, expected, we will just return null in this event,
            // so, consume the exception without logging.
        }
        return method;
    }

    /**
     * Search for method in a class and its base classes.
     *
     * @param clazz      class decriptor to look for method; some super-class of 'cls' should be, not necessarily directly base
     * @param methodName name of the method to search for
     * @param superClass ancestor class (or 'clazz' itself, or null for {@literal Object.class})
     * @param params     accepted by the method (the same parameters, in the same order)
     * @return method, if found, or null otherwise
     */
    public static Method findMethod(Class<?> clazz, final String methodName, final Class<?> superClass, Class<?>... params) {
        Class<?> cls = clazz, lastCls = (superClass != null ? superClass : Object.class);
        Method method = null;

        // Same bounds as findMember: superClass is searched inclusively, and a non-ancestor
        // superClass means no search at all.
        while (method == null && cls != null && lastCls.isAssignableFrom(cls)) {
            method = getMethod(cls, methodName, params);
            if (method == null) {
                cls = cls.getSuperclass();
            }
        }
        return method;
    }

    /**
     * Check the String object and returns true, if it is null or empty.
     *
     * @param str to check
     * @return - true if string is null or empty, false if it is not
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Check the String object is null or empty.
     *
     * @param str to check
     * @return - true if string is not null and not empty, false if it is null or empty
     */
    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Checks, whether the field is empty.
     *
     * @param field to check
     * @return true if empty, false if not
     */
    public static boolean isEmpty(Object field) {
        if (field == null) {
            return true;
        }
        if (field instanceof String) {
            // A whitespace-only string counts as not empty.
            return isEmpty((String) field);
        }
        // A Map is not a Collection, so an empty Map falls through and counts as not empty.
        if (field instanceof Collection) {
            return ((Collection<?>) field).isEmpty();
        }
        if (field.getClass().isArray()) {
            // Only the length counts; an array holding only nulls is not empty.
            return Array.getLength(field) == 0;
        }
        return false;
    }

    /**
     * Checks that the field is not empty.
     *
     * @param field - to check
     * @return - false if empty, true if not
     */
    public static boolean isNotEmpty(Object field) {
        return !isEmpty(field);
    }

    /**
     * Safe substring - returns an empty string, rather than yielding exception
     *
     * @param source     String to check
     * @param beginIndex of the substring
     * @param endIndex   of the substring
     * @return extracted substring, or empty string if exception thrown
     */
    public static String safeSubstring(final String source, final int beginIndex, final int endIndex) {
        try {
            // Both a null source and out-of-range indices, for example ("abc", 1, 5), yield ""
            // instead of an exception.
            return source.substring(beginIndex, endIndex);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Safe substring - returns an empty string, rather than yielding exception
     *
     * @param source     String to check
     * @param beginIndex of the substring
     * @return extracted substring, or empty string if exception thrown
     */
    public static String safeSubstring(final String source, final int beginIndex) {
        try {
            // A null source or an index past the end, for example ("abc", 4), yields "".
            return source.substring(beginIndex);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Safe toString - returns an empty string, if the source is null
     *
     * @param source object to convert
     * @return result of toString() call
     */
    public static String safeToString(final Object source) {
        if (source == null) {
            return "";
        }
        // If toString itself returns null, that null is passed through.
        return source.toString();
    }

    /**
     * Invokes method on object (passing the same parameters to the method)
     * <p>
     * Method hides IllegalArgumentException and IllegalAccessException, printing their stack trace.
     *
     * @param method to invoke
     * @param obj    to run method on
     * @param args   to pass to the method
     * @return result, returned by the method, if successful, or null if exception
     * @throws RuntimeException if method throws exception thrown by the method itself
     */
    public static Object safeInvoke(final Method method, Object obj, Object... args) {
        // A null target returns null without invoking, so static methods cannot be called through
        // here.
        if (method == null || obj == null) {
            return null;
        }

        Object result = null;
        // Accessibility is forced on for the call and switched back in finally only when it was
        // off before. An already accessible method is left as it was.
        boolean access = method.isAccessible();
        if (!access) {
            method.setAccessible(true);
        }

        try {
            result = method.invoke(obj, args);
        } catch (IllegalArgumentException iarge) {
            iarge.printStackTrace();
        } catch (IllegalAccessException iacce) {
            iacce.printStackTrace();
        } catch (InvocationTargetException ite) {
            // The exception thrown by the invoked method is wrapped unchecked; the reflection
            // wrapper itself is dropped.
            throw new RuntimeException(ite.getTargetException());
        } finally {
            // Try to revert the state to original method state
            if (!access) {
                method.setAccessible(false);
            }
        }
        return result;
    }

    /**
     * Creates new instance of a class using no-arg constructor.
     * <p>
     * Since the constructor is always assumed to exist, this method fully hides all
     * exceptions, except InvocationTargetException.
     *
     * @param cls the type of the object to create
     * @return the new instance, an object of the type cls
     */
    public static <T> T safeNewInstance(final Class<T> cls) {
        if (cls == null) {
            return null;
        }
        Constructor<T> ctor = null;
        try {
            // Only a no-arg constructor is looked up, of any visibility; without one the result is
            // null.
            ctor = cls.getDeclaredConstructor();
        } catch (NoSuchMethodException nsme) {
            // No no-arg constructor, nothing can be created
            return null;
        }
        boolean access = ctor.isAccessible();
        if (!access) {
            ctor.setAccessible(true);
        }
        T result = null;

        try {
            // An abstract class or interface ends in InstantiationException here, and the result
            // stays null.
            result = ctor.newInstance();
        } catch (InstantiationException ie) {
            ie.printStackTrace();
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        } catch (IllegalArgumentException iarge) {
            iarge.printStackTrace();
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite.getTargetException());
        } finally {
            if (!access) {
                ctor.setAccessible(access);
            }
        }
        return result;
    }

    /**
     * Get field data from an object.
     * <p>
     * This method fully hides exceptions, except IllegalArgumentException (which means error in calling side).
     * If exception occurs, null value will be returned.
     * <p>
     * <b>Note:</b> Since the method fully hides exceptions, and since null may be set into permitting field,
     * it would be impossible to distinguish valid value from valid null and error.
     *
     * @param field from access
     * @param obj   to extract value from
     */
    public static Object safeGet(final Field field, final Object obj) {
        if (field == null || obj == null) {
            return null;
        }

        Object result = null;
        boolean access = field.isAccessible();
        if (!access) {
            field.setAccessible(true);
        }

        try {
            result = field.get(obj);
        } catch (IllegalAccessException e) {
            // Access denied, null is returned
        } catch (IllegalArgumentException ia) {
            // Raised when obj is not an instance of the field's declaring class. Only the message
            // is kept, not the stack trace.
            throw new RuntimeException(ia.getMessage());
        } finally {
            // Try to revert the state to original method state
            if (!access) {
                field.setAccessible(false);
            }
        }
        return result;
    }

    /**
     * Set field data into an object.
     * <p>
     * This method fully hides exceptions, except IllegalArgumentException (which means error in calling side).
     *
     * @param field field to access
     * @param obj   to set value into
     * @param value to set
     */
    public static void safeSet(final Field field, final Object obj, final Object value) {
        if (field == null || obj == null) {
            return;
        }

        boolean access = field.isAccessible();
        if (!access) {
            field.setAccessible(true);
        }

        try {
            // A value of the wrong type, including null for a primitive field, raises
            // IllegalArgumentException, which is rethrown as RuntimeException.
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            // Access denied, the value is not set
        } catch (IllegalArgumentException ia) {
            throw new RuntimeException(ia.getMessage());
        } finally {
            // Try to revert the state to original method state
            if (!access) {
                field.setAccessible(false);
            }
        }
    }

    /**
     * Build method name from prefix ("get", "set", etc) and name of the field.
     *
     * @param prefix    prefix of the method name, "get", "set", etc.
     * @param fieldName name of the field
     * @return the property's method's name with the given prefix appended
     */
    public static String buildMethodName(final String prefix, final String fieldName) {
        assert prefix != null;
        assert fieldName != null && fieldName.length() >= 1;

        // Only the first character is upper-cased: ("get", "name") gives "getName", ("is", "x")
        // gives "isX". An empty fieldName throws from substring when assertions are off.
        return prefix + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }

    /**
     * Cast the object to the type specified or return null if the object is in fact not a type of that type.
     *
     * @param obj  that we are trying to cast.
     * @param type that we are trying to cast the object to.
     * @return either the input object cast into the correct type, or else null.
     */
    public static <T> T safeCast(final Object obj, final Class<T> type) {
        assert type != null;
        if (obj == null) {
            return null;
        }
        try {
            // isInstance is false for a primitive type such as int.class, so such a type always
            // yields null.
            if (!type.isInstance(obj)) {
                return null;
            }
            return type.cast(obj);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Create a new array instance.
     *
     * @param cls    type of array instance
     * @param length of array
     * @return newly allocated array
     */
    public static <T> T[] newArrayInstance(final Class<T> cls, int length) {
        @SuppressWarnings("unchecked")
        T[] retval = (T[]) Array.newInstance(cls, length);
        return retval;
    }

    /**
     * Check if field type is iterable and contains elements of the class specified in the same type.
     *
     * @param field field to check
     * @param cls   expected element class
     * @return true if the field is an iterable of elements assignable to cls
     */
    public static <T> boolean isFieldCollectionOfType(final Field field, final Class<T> cls) {
        assert (cls != null && field != null);
        Class<?> fieldType = field.getType();
        // First check if this is iterable
        if (Iterable.class.isAssignableFrom(fieldType)) {
            // Now check for the type argument, if there is one
            Class<?> paramClass = getTypeArgument(field, 0);
            if (paramClass != null && cls.isAssignableFrom(paramClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the generic type argument for the given field at the
     * specified zero-indexed position.
     *
     * @param field for generic argument
     * @param index for zero-indexed position
     * @return the type argument class, or null if there is none
     */
    public static Class<?> getTypeArgument(final Field field, int index) {
        ParameterizedType ptype = null;
        Type type = null;

        try {
            // A non-generic field fails this cast, and an index past the last argument fails the
            // next line. Both are caught and end in null.
            ptype = (ParameterizedType) field.getGenericType();
            type = ptype.getActualTypeArguments()[index];
        } catch (Exception e) {
        }
        // Type variables and wildcards are not Class objects, so they also return null.
        if (type != null && type instanceof Class<?>) {
            return (Class<?>) type;
        }
        return null;
    }

    /**
     * Extract fields with given annotation class using reflection
     *
     * @param cls      to extract fields from
     * @param annClass annotation to search
     * @return declared fields carrying the annotation
     */
    public static <T extends Annotation> List<Field> getAnnotatedFields(Class<?> cls, Class<T> annClass) {
        assert cls != null && annClass != null;
        // Only fields declared in cls are returned; annotated fields of superclasses are not.
        Field[] declaredFields = cls.getDeclaredFields();
        if (declaredFields == null || declaredFields.length == 0) {
            // This list is immutable, while the non-empty result is an ArrayList, so callers must
            // not add to the result.
            return Collections.emptyList();
        }
        ArrayList<Field> fields = new ArrayList<Field>(declaredFields.length);
        for (Field field : declaredFields) {
            if (field.isAnnotationPresent(annClass)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Keeps only characters legal in a Java identifier, so "participant-id" gives "participantid".
     * Only index 0 is checked as an identifier start and upper-cased. If it is dropped, the
     * following character is kept as an identifier part and left as is, so "1abc" with
     * firstUpperCase gives "abc". Empty input gives "".
     */
    public static String toJavaIdentifier(String str, boolean firstUpperCase) {
        if (str == null) {
            return null;
        }

        StringBuilder res = new StringBuilder();
        for(int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (i > 0) {
                if (Character.isJavaIdentifierPart(ch)) {
                    res.append(ch);
                }
            } else {
                if (Character.isJavaIdentifierStart(ch)) {
                    res.append(firstUpperCase ? Character.toUpperCase(ch) : ch);
                }
            }
        }
        return res.toString();
    }

    /**
     * Lower-cases the first character unless the identifier has no lower-case letters. "Amount"
     * gives "amount", "BIC" stays "BIC", "ID2" stays "ID2". An empty identifier is returned as "".
     */
    public static String toJavaVariable(String str) {
        if (str == null) {
            return null;
        }

        String result = toJavaIdentifier(str, false);

        // A single character is always lower-cased, even though it has no lower-case letter and
        // would otherwise be kept: "A" gives "a".
        if (result.length() == 1) {
            return "" + Character.toLowerCase(result.charAt(0));
        }
        boolean allUppercase = true;
        for(int i = 0; i < result.length(); i++) {
            if (Character.isLowerCase(result.charAt(i))) {
                allUppercase = false;
                break;
            }
        }

        if (allUppercase) {
            return result;
        } else {
            return Character.toLowerCase(result.charAt(0)) + result.substring(1);
        }
    }
}
