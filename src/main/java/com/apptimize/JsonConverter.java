package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter {
  /**
   * Convert any JSON objects and arrays in the source object to Java objects
   * and collections (i.e. HashMaps and ArrayLists). This is done deeply.
   * 
   * @param json
   *          The JSON object to unwrap
   * @return An object or collection
   */
  public static Object unwrapJson(Object json) throws JSONException {
    // Convert any JSON arrays to ArrayLists and JSON objects to HashMaps
    if (json instanceof JSONArray)
      return toList((JSONArray) json);
    if (json instanceof JSONObject)
      return toMap((JSONObject) json);

    // never use Integer
    if (json instanceof Integer)
      return ((Integer) json).longValue();

    // Return null object as actual null
    if (JSONObject.NULL.equals(json))
      return null;

    // If it is not an array or object, it is a primitive or String
    return json;
  }

  /**
   * Converts a JSON array to a java.util.List.
   */
  public static List<Object> toList(JSONArray json) throws JSONException {
    List<Object> list = new ArrayList<Object>();
    for (int i = 0; i < json.length(); i++) {
      list.add(unwrapJson(json.get(i)));
    }
    return list;
  }

  /**
   * Converts a JSON object to a HashMap
   */
  public static Map<Object, Object> toMap(JSONObject json) throws JSONException {
    Map<Object, Object> map = new HashMap<Object, Object>();
    Iterator<?> keys = json.keys();
    while (keys.hasNext()) {
      String key = (String) keys.next();
      if (key != null && json.get(key) != null)
        map.put(key, unwrapJson(json.get(key)));
    }
    return map;
  }

  /**
   * Converts a JSON object to a Map<String, Object>
   */
  public static Map<String, Object> toStringMap(JSONObject json) throws JSONException {
    return toTypedMap(json, Object.class);
  }

  /**
   * Converts a JSON object, which is expected to contain values of type T, to a Map<String, T>
   */
  public static <T> Map<String, T> toTypedMap(final JSONObject json, final Class<T> valueClazz) throws JSONException {
    final Map<String, T> map = new HashMap<String, T>();
    final Iterator<?> keys = json.keys();
    while (keys.hasNext()) {
      final String key = (String) keys.next();
      final Object obj = json.get(key);
      if (valueClazz.isInstance(obj)) {
        map.put(key, valueClazz.cast(obj));
      }
    }
    return map;
  }

  /**
   * Fetches a JSON object, which is expected to contain values of type T, from a JSON object and converts it to a Map<String, T>.
   * If the field is not found, an empty map is returned.
   */
  public static <T> Map<String, T> getTypedMap(final String fieldName, final JSONObject json, final Class<T> valueClazz) throws JSONException {
    if (!json.has(fieldName)) {
      return new HashMap<String, T>();
    }
    final JSONObject jsonMap = json.getJSONObject(fieldName);
    return JsonConverter.toTypedMap(jsonMap, valueClazz);
  }

  /**
   * Converts a Map to a JSONObject. Nested collections/maps are converted recursively.
   *
   * @param map The map to convert
   */
  public static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
    final JSONObject result = new JSONObject();

    for(Map.Entry<?, ?> entry : map.entrySet()) {
      String key = (String)entry.getKey();

      if(key == null) throw new NullPointerException(nullKeyMessage);

      result.put(key, wrapValue(entry.getValue()));
    }

    return result;
  }

  /**
   * Converts a Collection to a JSONArray. Nested collections/maps are converted recursively.
   *
   * @param collection The collection to convert
   */
  public static JSONArray toJsonArray(Collection<Object> collection) throws JSONException {
    final JSONArray result = new JSONArray();

    for(Object o : collection) {
      result.put(wrapValue(o));
    }

    return result;
  }

  private static Object wrapValue(Object o) throws JSONException {
    if(o instanceof Collection)
      return toJsonArray((Collection<Object>)o);
    if(o instanceof Map)
      return toJsonObject((Map<?, ?>)o);
    return o;
  }

  /**
   * Compares two JSON structures with deep equality (e.g. doing deep unwrapping)
   */
  public static boolean jsonEquals(Object a, Object b) throws JSONException {
    a = unwrapJson(a);
    b = unwrapJson(b);

    return ValueComparator.deepEquals(a, b);
  }


  //***************************************************************************
  //                              Strings
  //***************************************************************************

  // Strings for exception messages

  private static final String nullKeyMessage;

  static {
    nullKeyMessage = "".intern();
  }
}
