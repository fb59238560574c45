package com.normelia.fido2.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.normelia.fido2sdk.Fido2Callback;
import com.normelia.fido2sdk.Fido2Exception;
import com.normelia.fido2sdk.Fido2Logger;
import com.normelia.fido2sdk.Fido2Request;
import com.normelia.fido2sdk.Fido2SdkStatus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logging with a "Fido2S-" tag prefix, argument checks, and reflection-based conversion between
 * objects and org.json values.
 */
public class Fido2Utils {
    /**
     * The levels match android.util.Log priorities (3 debug, 4 info, 5 warn, 6 error). When
     * Fido2Logger.record returns true, the message is not also sent to logcat.
     */
    public static void logInfo(String tag, String message) {
        if (Fido2Logger.record(Log.INFO, "Fido2S-" + tag, message)) return;
        Log.i("Fido2S-" + tag, message);
    }

    public static void logWarn(String tag, String message) {
        if (Fido2Logger.record(Log.WARN, "Fido2S-" + tag, message)) return;
        Log.w("Fido2S-" + tag, message);
    }

    public static void logDebug(String tag, String message) {
        if (Fido2Logger.record(Log.DEBUG, "Fido2S-" + tag, message)) return;
        Log.d("Fido2S-" + tag, message);
    }

    /**
     * Errors and exceptions go to logcat whatever record returns.
     */
    public static void logError(String tag, String message) {
        Fido2Logger.record(Log.ERROR, "Fido2S-" + tag, message);
        Log.e("Fido2S-" + tag, message);
    }

    public static void logException(String tag, String message, Throwable exception) {
        Fido2Logger.record(Log.ERROR, "Fido2S-" + tag, message, exception);
        Log.e("Fido2S-" + tag, message, exception);
    }

    /**
     * Returns its argument so the check can be used inline.
     */
    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException("Null reference");
        }
        return obj;
    }

    /**
     * Checked in argument order; the first null argument decides the message.
     */
    public static void checkRequestArguments(Context context, Fido2Request request, Fido2Callback<?> callback) {
        if (context == null) {
            throw new NullPointerException("Context must not be Null");
        }
        if (request == null) {
            throw new NullPointerException("Fido2Request must not be Null");
        }
        if (callback == null) {
            throw new NullPointerException("Fido2Callback must not be Null");
        }
    }

    /**
     * JSONObject.toString writes "/" as "\/". This reverses that escape, e.g. {"u":"a\/b"} becomes
     * {"u":"a/b"}; escaped backslashes and quotes stay escaped, so the text remains valid JSON. Null
     * or empty input is returned as is.
     */
    public static String unescapeJson(String output) {
        if (!TextUtils.isEmpty(output)) {
            return output.replace("\\/", "/");
        } else {
            return output;
        }
    }

    /**
     * A non-Activity context only has to be reachable. An Activity must be neither destroyed nor
     * finishing; destroyed is checked first, so one in both states reports "Activity is
     * destroyed".
     */
    public static void checkContext(WeakReference<Context> mContext) throws Fido2Exception {
        if (mContext == null || mContext.get() == null) {
            throw new Fido2Exception(Fido2SdkStatus.ERROR_REQUEST_PARAMETER.getCode(), "Context is null");
        }
        if (mContext.get() instanceof Activity) {
            if (((Activity) mContext.get()).isDestroyed()) {
                throw new Fido2Exception(Fido2SdkStatus.ERROR_REQUEST_PARAMETER.getCode(), "Activity is destroyed");
            }
            if (((Activity) mContext.get()).isFinishing()) {
                throw new Fido2Exception(Fido2SdkStatus.ERROR_REQUEST_PARAMETER.getCode(), "Activity is finishing");
            }
        }
    }

    /**
     * Same checks as checkContext for an Activity reference; every failure uses
     * ERROR_REQUEST_PARAMETER.
     */
    public static void checkActivity(WeakReference<Activity> mActivity) throws Fido2Exception {
        if (mActivity == null || mActivity.get() == null) {
            throw new Fido2Exception(Fido2SdkStatus.ERROR_REQUEST_PARAMETER.getCode(), "Activity is null");
        }
        if (mActivity.get().isDestroyed()) {
            throw new Fido2Exception(Fido2SdkStatus.ERROR_REQUEST_PARAMETER.getCode(), "Activity is destroyed");
        }
        if (mActivity.get().isFinishing()) {
            throw new Fido2Exception(Fido2SdkStatus.ERROR_REQUEST_PARAMETER.getCode(), "Activity is finishing");
        }
    }

    /**
     * Only values that wrap to a JSONObject or JSONArray produce text; strings, numbers, enum
     * names and empty maps give null.
     */
    public static String toJson(Object src) {
        if (src == null) {
            return null;
        }
        Log.d("Json", "toJson");
        Object object = wrapValue(src);
        String output = null;
        if (object == null) {
            output = null;
        } else if (object instanceof JSONObject) {
            output = unescapeJson(object.toString());
        } else if (object instanceof JSONArray) {
            output = unescapeJson(object.toString());
        }
        return output;
    }

    /**
     * Tries to wrap the given object to either a JSONArray or JSONObject.
     * @param o the object to wrap
     * @return a JSONArray or JSONObject if the object could be converted, the object itself if it
     * is a boxed primitive or a String, the name of an Enum, JSONObject.NULL if it is null,
     * or null if the conversion failed or a Map was empty
     */
    public static Object wrapValue(Object o) {
        // Null becomes JSONObject.NULL so that a null map value is kept as an explicit JSON null
        // instead of removing the key.
        if (o == null) {
            return JSONObject.NULL;
        }
        if (o instanceof JSONArray || o instanceof JSONObject) {
            return o;
        }
        if (o.equals(JSONObject.NULL)) {
            return o;
        }
        try {
            if (o instanceof Collection) {
                JSONArray result = new JSONArray();
                Collection collection = (Collection) o;
                Iterator iterator = collection.iterator();
                while (iterator.hasNext()) {
                    Object entry = iterator.next();
                    Object value = wrapValue(entry);
                    result.put(value);
                }
                return result;
            } else if (o.getClass().isArray()) {
                JSONArray result = new JSONArray();
                for (int i = 0, length = Array.getLength(o); i < length; ++i) {
                    Object entry = Array.get(o, i);
                    Object value = wrapValue(entry);
                    result.put(value);
                }
                return result;
            } else if (o instanceof Map) {
                JSONObject result = new JSONObject();
                Map map = (Map) o;
                for (Object o2 : map.entrySet()) {
                    Map.Entry entry = (Map.Entry) o2;
                    // Keys must be Strings. Any other key type throws ClassCastException, which
                    // the catch below turns into a null result for the whole map.
                    String key = (String) entry.getKey();
                    if (key == null) {
                        Log.e("Json", "wrap: key == null");
                        continue;
                    }

                    Object value = wrapValue(entry.getValue());
                    result.put(key, value);
                }
                // An empty map, or one whose only keys were null, yields null rather than an empty
                // object, and toJson then returns null.
                if (result.length() > 0) {
                    return result;
                } else {
                    return null;
                }
            } else if (o instanceof Boolean || o instanceof Byte || o instanceof Character
                    || o instanceof Double || o instanceof Float || o instanceof Integer
                    || o instanceof Long || o instanceof Short || o instanceof String) {
                return o;
            } else if (o.getClass().isEnum()) {
                // Enums are written by name, which unWrapPrimitive reads back with Enum.valueOf.
                return ((Enum<?>) o).name();
            } else {
                return wrapObject(o);
            }
        } catch (Exception e) {
            // Any failure while wrapping, such as a JSONException for a NaN or infinite double
            // inside a map, makes this value null.
            return null;
        }
    }

    /**
     * Creates a new JSONObject from the fields of the given object.
     * @param object the object to wrap
     * @return a new JSONObject with fields from the object
     */
    public static JSONObject wrapObject(Object object) {
        // Fields come from the class and every superclass up to Object, subclass first. A
        // superclass field with the same name as a subclass field is put later and so replaces the
        // subclass value in the result. Fields holding null are left out.
        JSONObject jsonObject = new JSONObject();
        List<Field> fields = getAllFields(object.getClass());
        for (Field field : fields) {
            String fieldName = field.getName();
            // Synthetic fields, such as the reference an inner class holds to its outer instance,
            // are skipped so the outer object is not serialised along with it.
            if (field.isSynthetic()) {
                Log.d("Json", "wrapObj: field synthetic:" + fieldName);
                continue;
            }
            if ("serialVersionUID".equals(fieldName)) {
                Log.d("Json", "wrapObj: field serialVersionUID:" + fieldName);
                continue;
            }
            // On Android, java.lang.Object declares fields named shadow$_klass_ and
            // shadow$_monitor_. getAllFields reaches Object, so without this check they would be
            // serialised.
            if (fieldName.contains("shadow$")) {
                Log.d("Json", "wrapObj: filed is shadow:" + fieldName);
                continue;
            }
            // The field's previous accessibility is put back after reading, also when reading
            // fails with a caught exception.
            boolean accessible = field.isAccessible();
            field.setAccessible(true);
            try {
                Object value = field.get(object);
                if (value != null) {
                    Object wrappedValue = wrapValue(value);
                    jsonObject.put(fieldName, wrappedValue);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            field.setAccessible(accessible);
        }
        return jsonObject;
    }

    /**
     * Creates a new object of the given type with the fields of the given JSONObject.
     * @param jsonObject the JSONObject
     * @param type the type of the object to create
     * @param <T> the type of the object to create
     * @return an object of type T
     */
    public static <T> T unWrapObject(JSONObject jsonObject, Class<T> type) {
        // Builds the object with createInstance, then fills each field found in the JSON, choosing
        // the conversion from the field's declared type. Returns null for array types, a null
        // object, or a type that can't be constructed.
        if (type.isArray()) {
            Log.e("Json", "unWrapObj: it is array , not object");
            return null;
        }
        if (jsonObject == null) {
            Log.e("Json", "unWrapObj: jsonObject is null");
            return null;
        }
        T object = createInstance(type);
        if (object == null) {
            Log.e("Json", "unWrapObj: can't found suitable construct");
            return null;
        }
        List<Field> fields = getAllFields(type);
        for (Field field : fields) {
            String fieldName = field.getName();
            Class<?> fieldType = field.getType();
            Log.d("Json", "unWrapObj: fieldName:" + fieldName + " fieldType:" + fieldType);

            // opt returns null only for an absent key, so absent keys leave the field as the
            // constructor set it. An explicit JSON null goes on to unWrapPrimitive and yields
            // null.
            Object fieldValue = jsonObject.opt(fieldName);
            if (fieldValue == null) {
                Log.d("Json", "unWrapObj: null array");
                continue;
            }
            Object fielValueObject;
            boolean accessible = field.isAccessible();
            field.setAccessible(true);
            if (fieldValue instanceof JSONObject) {
                if (Map.class.isAssignableFrom(fieldType)) {
                    // Map fields must be declared with type arguments whose value type is a plain
                    // class, e.g. Map<String, Foo> reads values as Foo. A raw Map declaration
                    // fails the ParameterizedType cast.
                    ParameterizedType pt = (ParameterizedType) field.getGenericType();
                    Type valueType = pt.getActualTypeArguments()[1];
                    fielValueObject = unWrapMap((JSONObject) fieldValue, fieldType, (Class<?>) valueType);
                } else if (Object.class.isAssignableFrom(fieldType)) {
                    fielValueObject = unWrapObject((JSONObject) fieldValue, fieldType);
                } else {
                    fielValueObject = null;
                }
            } else if (fieldValue instanceof JSONArray) {
                if (fieldType.isArray()) {
                    fielValueObject = unWrapArray((JSONArray) fieldValue, fieldType);
                } else if (Collection.class.isAssignableFrom(fieldType)) {
                    // As with maps, Collection fields need a type argument that is a plain class;
                    // index 0 is the element type.
                    ParameterizedType pt = (ParameterizedType) field.getGenericType();
                    Type valueType = pt.getActualTypeArguments()[0];
                    fielValueObject = unWrapCollection((JSONArray) fieldValue, fieldType, (Class<?>) valueType);
                } else {
                    fielValueObject = null;
                }
            } else {
                fielValueObject = unWrapPrimitive(fieldValue, fieldType);
            }
            try {
                // If set fails with IllegalAccessException, or with IllegalArgumentException for a
                // null (JSON null or an unconvertible number) in a primitive field, the field keeps
                // its constructed value.
                field.set(object, fielValueObject);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            field.setAccessible(accessible);
        }
        return object;
    }

    /**
     * Unwraps the given JSONArray to an array of the given type.
     * @param jsonArray the JSONArray to unwrap
     * @param type the type to unwrap to (must be an array type)
     * @return an array of the given type
     */
    public static Object unWrapArray(JSONArray jsonArray, Class<?> type) {
        // A null or empty JSON array gives a zero-length array of the component type, not null.
        if (type == null) {
            Log.e("Json", "unWrapArray: type is null");
            return null;
        }
        if (!type.isArray()) {
            Log.e("Json", "unWrapArray: it is array , not object");
            return null;
        }
        Object result;
        Class<?> componentType = type.getComponentType();
        if (jsonArray == null) {
            Log.e("Json", "unWrapArray: array is null");
            return newArray(componentType, 0);
        }
        int length = jsonArray.length();
        if (length == 0) {
            Log.e("Json", "unWrapArray: array length is 0");
            return newArray(componentType, 0);
        } else {
            result = newArray(componentType, jsonArray.length());
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            Object arrayElement = jsonArray.opt(i);
            Object element;
            if (arrayElement instanceof JSONObject) {
                if (Map.class.isAssignableFrom(componentType)) {
                    // Array component types carry no type arguments, so map values are read as
                    // Object.
                    element = unWrapMap((JSONObject) arrayElement, componentType, null);
                } else if (Object.class.isAssignableFrom(componentType)) {
                    element = unWrapObject((JSONObject) arrayElement, componentType);
                } else {
                    element = null;
                }
            } else if (arrayElement instanceof JSONArray) {
                if (componentType.isArray()) {
                    element = unWrapArray((JSONArray) arrayElement, componentType);
                } else if (Collection.class.isAssignableFrom(componentType)) {
                    element = unWrapCollection((JSONArray) arrayElement, componentType, null);
                } else {
                    element = null;
                }
            } else {
                element = unWrapPrimitive(arrayElement, componentType);
            }
            // A null element is not set, so a primitive array keeps its zero there.
            if (element != null) {
                Array.set(result, i, element);
            }
        }
        return result;
    }

    /**
     * Unwraps the given JSONArray to a Collection collecting elements of the given componentType.
     * @param jsonArray     the JSONArray to unwrap
     * @param type the type of the Collection to unwrap to
     * @param componentType the type of the components in the resulting Collection
     * @return a Collection containing the unwrapped values
     */
    public static Object unWrapCollection(JSONArray jsonArray, Class<?> type, Class<?> componentType) {
        // A null type gives an ArrayList. List, Set and Queue are swapped for ArrayList, HashSet
        // and LinkedList because createInstance can't build an interface.
        if (jsonArray == null) {
            Log.e("Json", "unWrapCollection: jsonArray is null");
            return null;
        }
        if (type == null) {
            type = ArrayList.class;
        } else {
            if (type == List.class) {
                type = ArrayList.class;
            } else if (type == Set.class) {
                type = HashSet.class;
            } else if (type == Queue.class) {
                type = LinkedList.class;
            }
        }
        // Without a known element type, elements are converted as Object, so JSON scalars keep
        // their parsed types.
        if (componentType == null) {
            Log.e("Json", "unWrapCollection: componentType is null");
            componentType = Object.class;
        }
        Collection<Object> resultList =  (Collection<Object>) createInstance(type);
        // An empty JSON array gives an empty collection, not null.
        if (jsonArray.length() == 0) {
            return resultList;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            Object arrayElement = jsonArray.opt(i);
            Object element;
            if (arrayElement instanceof JSONObject) {
                if (Map.class.isAssignableFrom(componentType)) {
                    element = unWrapMap((JSONObject) arrayElement, componentType, null);
                } else if (Object.class.isAssignableFrom(componentType)) {
                    element = unWrapObject((JSONObject) arrayElement, componentType);
                } else {
                    element = null;
                }
            } else if (arrayElement instanceof JSONArray) {
                if (componentType.isArray()) {
                    element = unWrapArray((JSONArray) arrayElement, componentType);
                } else if (Object.class.isAssignableFrom(componentType)) {
                    // A nested array becomes a collection of the component type when that is a
                    // Collection class, else an ArrayList.
                    element = unWrapCollection((JSONArray) arrayElement,
                            Collection.class.isAssignableFrom(componentType) ? componentType : null, null);
                } else {
                    element = null;
                }
            } else {
                element = unWrapPrimitive(arrayElement, componentType);
            }
            resultList.add(element);
        }
        return resultList;
    }

    /**
     * Unwraps the given JSONObject to a Map containing key-value pairs with value of the given type.
     * @param jsonObject     the JSONObject to unwrap
     * @param type the type of the Map to unwrap to
     * @param valueType     the type of the values in the resulting Map
     * @return a Map containing the unwrapped values
     */
    public static Map unWrapMap(JSONObject jsonObject, Class<?> type, Class<?> valueType) {
        // The result is a HashMap unless type is a concrete Map class, which is then built through
        // createInstance. Null input gives null.
        if (jsonObject == null) {
            Log.e("Json", "unWrapMap: jsonObject is null");
            return null;
        }
        if (valueType == null) {
            valueType = Object.class;
        }
        Map resultMap = new HashMap();
        if (type != null && Map.class.isAssignableFrom(type) && !type.isInterface()) {
            resultMap = (Map) createInstance(type);
        }
        Iterator<String> keyIterator = jsonObject.keys();
        while (keyIterator.hasNext()) {
            Object keyObj = keyIterator.next();
            if (keyObj == null) {
                Log.e("Json", "unWrapMap: key is null");
                continue;
            }
            if (!(keyObj instanceof String)) {
                Log.e("Json", "unWrapMap: key is not string:" + keyObj.getClass());
                continue;
            }
            String key = (String) keyObj;
            Object value = jsonObject.opt(key);

            Object mapValue;

            if (value instanceof JSONObject) {
                if (Map.class.isAssignableFrom(valueType)) {
                    mapValue = unWrapMap((JSONObject) value, valueType, null);
                } else if (Object.class.isAssignableFrom(valueType)) {
                    mapValue = unWrapObject((JSONObject) value, valueType);
                } else {
                    mapValue = null;
                }
            } else if (value instanceof JSONArray) {
                if (valueType.isArray()) {
                    mapValue = unWrapArray((JSONArray) value, valueType);
                } else if (Collection.class.isAssignableFrom(valueType)) {
                    mapValue = unWrapCollection((JSONArray) value,valueType, null);
                } else {
                    // A JSON array under a value type that is neither an array nor a Collection,
                    // including Object, becomes an Object[].
                    mapValue = unWrapArray((JSONArray) value, Object[].class);
                }
            } else {
                mapValue = unWrapPrimitive(value, valueType);
            }
            resultMap.put(key, mapValue);
        }
        return resultMap;
    }

    /**
     * Unwraps the given value to an instance of the given type.
     * @param value instance of primitive type (String, Integer, Double, Long, Boolean)
     * @param type  Target type to convert to (String, Integer, Float, Boolean, etc.)
     * @return The converted value depending on target type, or null if the conversion failed
     */
    public static Object unWrapPrimitive(Object value, Class<?> type) {
        // org.json yields Integer for whole numbers that fit in an int, Long for larger ones and
        // Double for fractions, so the target type must match that. For example, 3000000000
        // arrives as a Long, and an int target gets null. Integer narrows by truncation, so 300
        // read into a byte gives 44. A Double never converts to an integer type. JSONObject.NULL
        // and any unlisted pairing give null.
        if (value instanceof String) {
            if (type.isEnum()) {
                // Enum.valueOf throws IllegalArgumentException for a name that is not a constant
                // of the enum; it is not caught here.
                return Enum.valueOf((Class<Enum>) type, (String) value);
            } else if (String.class.isAssignableFrom(type) || CharSequence.class.isAssignableFrom(type)) {
                return value;
            } else if (char.class.isAssignableFrom(type) || Character.class.isAssignableFrom(type)) {
                // Only the first character is kept, so "abc" gives 'a'; an empty string gives
                // null.
                String s = (String) value;
                if (!TextUtils.isEmpty(s))
                    return s.charAt(0);
                else
                    return null;
            } else if (type == Object.class) {
                return value;
            }
        } else if (value instanceof Integer) {
            Integer i = (Integer) value;
            if (Integer.class.isAssignableFrom(type) || int.class.isAssignableFrom(type)) {
                return i.intValue();
            } else if (Short.class.isAssignableFrom(type) || short.class.isAssignableFrom(type)) {
                return i.shortValue();
            } else if (Byte.class.isAssignableFrom(type) || byte.class.isAssignableFrom(type)) {
                return i.byteValue();
            } else if (Long.class.isAssignableFrom(type) || long.class.isAssignableFrom(type)) {
                return i.longValue();
            } else if (Double.class.isAssignableFrom(type) || double.class.isAssignableFrom(type)) {
                return i.doubleValue();
            } else if (Float.class.isAssignableFrom(type) || float.class.isAssignableFrom(type)) {
                return i.floatValue();
            } else if (type == Object.class) {
                return i.intValue();
            }
        } else if (value instanceof Double) {
            Double d = (Double) value;
            if (Float.class.isAssignableFrom(type) || float.class.isAssignableFrom(type)) {
                return d.floatValue();
            } else if (Double.class.isAssignableFrom(type) || double.class.isAssignableFrom(type)) {
                return d.doubleValue();
            } else if (type == Object.class) {
                return d.doubleValue();
            }
        } else if (value instanceof Long) {
            Long n = (Long) value;
            if (Long.class.isAssignableFrom(type) || long.class.isAssignableFrom(type)) {
                return n.longValue();
            } else if (type == Object.class) {
                return n.longValue();
            }
        } else if (value instanceof Boolean) {
            Boolean b = (Boolean) value;
            if (Boolean.class.isAssignableFrom(type) || boolean.class.isAssignableFrom(type)) {
                return b.booleanValue();
            } else if (type == Object.class) {
                return b.booleanValue();
            }
        } else {
            Log.d("Json", "unWrapPrimitive: value unknown");
        }
        return null;
    }

    /**
     * Uses the constructor without parameters when the class has one. Otherwise it uses the first
     * constructor that getDeclaredConstructors returns, and reflection returns constructors in no
     * particular order, so such a class with several constructors may be built through any of
     * them. Primitive parameters get zero values and reference parameters get null.
     * Returns null for a type with no declared constructor, such as an interface, and when
     * construction throws a caught reflection exception. The constructor's accessibility is
     * restored in the finally block either way.
     */
    public static <T> T createInstance(Class<T> type) {
        Log.d("Json", "newObj: type:" + type);
        Constructor<?>[] constructors = type.getDeclaredConstructors();
        if (constructors.length > 0) {
            Constructor<T> constructor = (Constructor<T>) constructors[0];
            for (Constructor<?> candidate : constructors) {
                if (candidate.getParameterTypes().length == 0) {
                    constructor = (Constructor<T>) candidate;
                }
            }
            final boolean accessible = constructor.isAccessible();
            constructor.setAccessible(true);
            try {
                // 按构造函数的定义传递对应参数类型的空值，后续的解析会覆盖上
                Class<?>[] paramTypes = constructor.getParameterTypes();
                Object[] paramObjs = new Object[paramTypes.length];
                for (int i = 0; i < paramTypes.length; i++) {
                    Class<?> paramType = paramTypes[i];
                    // 只处理基本类型，对象参数传递为null
                    if (paramType.isPrimitive()) {
                        if (short.class.isAssignableFrom(paramType)) {
                            paramObjs[i] = (short)0;
                        } else if (int.class.isAssignableFrom(paramType)) {
                            paramObjs[i] = 0;
                        } else if (long.class.isAssignableFrom(paramType)) {
                            paramObjs[i] = (long)0;
                        } else if (float.class.isAssignableFrom(paramType)) {
                            paramObjs[i] = (float)0;
                        } else if (double.class.isAssignableFrom(paramType)) {
                            paramObjs[i] = (double)0;
                        } else if (byte.class.isAssignableFrom(paramType)) {
                            paramObjs[i] = (byte)0;
                        } else if (char.class.isAssignableFrom(paramType)) {
                            // This is the digit character '0' (value 48), not the zero character.
                            paramObjs[i] = '0';
                        } else if (boolean.class.isAssignableFrom(paramType)) {
                            paramObjs[i] = false;
                        }
                    }
                }
                T object = constructor.newInstance(paramObjs);
                Log.d("Json", "newObj: new success");
                return object;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } finally {
                constructor.setAccessible(accessible);
            }
        }
        return null;
    }

    /**
     * For a primitive component type such as int.class, this gives a primitive array, e.g. int[].
     */
    public static Object newArray(Class<?> type, int length) {
        Object array = Array.newInstance(type, length);
        Log.d("Json", "newArray:" + array);
        return array;
    }

    /**
     * Get all the instance fields(whether private, package-access, protected, public) of a ojbect,
     * including the inherited fields. Static fields belong to the class, not the object, and are
     * left out.
     *
     * @return All the instance fields of the object.
     */
    public static List<Field> getAllFields(Class objectClass) {
        // Own fields come first, then each superclass's in turn, up to and including Object.
        // wrapObject's handling of repeated names follows from this order.
        List<Field> fieldList = new ArrayList<>();
        Field[] fields = objectClass.getDeclaredFields();
        for (Field field : fields) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fieldList.add(field);
            }
        }
        Class superClass = objectClass;
        while ((superClass = superClass.getSuperclass()) != null) {
            //add the super class's fields
            fields = superClass.getDeclaredFields();
            for (Field field : fields) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    fieldList.add(field);
                }
            }
        }
        return fieldList;
    }

    /**
     * Removes every entry of the map whose value equals one of the given bytes.
     */
    public static HashMap<String, Integer> removeMatchingEntries(HashMap<String, Integer> map, byte[] removeBytes) {
        // Byte values are signed, so the byte 0xFF matches an entry holding -1, not 255. Matches
        // are gathered first and removed after the loops, because removing while iterating keySet
        // would throw ConcurrentModificationException. The given map is changed in place and
        // returned; a null or empty removeBytes leaves it untouched.
        if (removeBytes != null && removeBytes.length > 0) {
            List<String> removes = new ArrayList<>();
            for (byte removeByte : removeBytes) {
                for (String key : map.keySet()) {
                    Integer value = map.get(key);
                    if (value != null && value == removeByte) {
                        removes.add(key);
                    }
                }
            }
            for (String remove : removes) {
                map.remove(remove);
            }
            return map;
        }
        return map;
    }
}
