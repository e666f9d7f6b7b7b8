/*
 * Write side of a CacheSession: puts or removes single string values by key and stores lists of
 * experiments and JSON records.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface StorageEditor extends CacheSession {
   void put(String key, String value);

   void remove(String key);

   void putExperiments(List<EventJson> experiments);

   void putRecords(List<JSONObject> records);
}
