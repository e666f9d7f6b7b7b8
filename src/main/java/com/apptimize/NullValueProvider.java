/*
 * A ValueSource that knows no keys: get returns null for every key.
 */
package com.apptimize;

public class NullValueProvider implements ValueSource {



   public NullValueProvider() {

   }

   @Override
   public Object get( String key ) {
      return null;
   }



}
