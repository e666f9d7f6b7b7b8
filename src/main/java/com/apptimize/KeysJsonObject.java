/*
 * Builds a JSON object from an ExperimentData by putting three fields under fixed keys: its items
 * converted through ListItem.toJson, its data and its name. The key strings are computed once,
 * when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class KeysJsonObject extends JSONObject {
   final ExperimentData experimentData;
   /**
    * Key for the name at index 0, for the items at index 1 and for the data at index 2.
    */
   private static final String[] keyNames = new String[]{
           decode(""),
           decode(""),
           decode("")
   };

   // Reverses the XOR encoding of a string constant.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      int index = 0;
      while (index < chars.length) {
         int mask;
         switch (index % 5) {
            case 0:
               mask = 76;
               break;
            case 1:
               mask = 109;
               break;
            case 2:
               mask = 57;
               break;
            case 3:
               mask = 64;
               break;
            default:
               mask = 38;
               break;
         }
         chars[index] = (char) (chars[index] ^ mask);
         index++;
      }
      return new String(chars).intern();
   }

   /**
    * Throws JSONException if put rejects a value; with org.json, putting a null value removes the
    * key, so a null data or name leaves that key absent.
    */
   KeysJsonObject(ExperimentData experimentData) throws JSONException {
      this.experimentData = experimentData;
      this.put(keyNames[1], ListItem.toJson(this.experimentData.items));
      this.put(keyNames[2], this.experimentData.data);
      this.put(keyNames[0], this.experimentData.name);
   }
}
