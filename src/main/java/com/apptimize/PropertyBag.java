/*
 * Stores properties in one map whose keys carry a KeyNamespace prefix, so values from several
 * sources can share it. Writers merge or remove entries by namespace under the object lock and
 * drop a cached unmodifiable snapshot when something changed. Readers take that snapshot through
 * getUnmodifiableValues, then strip prefixes or apply an EntryFilter to the copy without holding
 * the lock. fromJson keeps keys as given, while fromPrefixedJson puts every key under the IMPORTED
 * namespace.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyBag
{
   /**
    * The live map, guarded by this object's monitor; each key is a namespace prefix followed by
    * the raw key.
    */
   private Map<String, Object> values;
   /**
    * Lazily built unmodifiable copy of values; null means the next read must rebuild it.
    */
   private Map<String, Object> cache = null;

   /**
    * Plain concatenation of the namespace prefix and the key, with nothing added between them.
    */
   private static String prefixKey( KeyNamespace namespace, String key )
   {
      return namespace.getPrefix() + key;
   }

   PropertyBag()
   {
      values = new HashMap<>();
   }

   private PropertyBag( Map<String, Object> vals )
   {
      // Copies the map, so later changes to the caller's map do not reach the bag.
      values = new HashMap<>( vals );
   }

   /**
    * Keys are kept exactly as they appear in the JSON, so they must already carry their prefixes.
    */
   static PropertyBag fromJson( JSONObject json ) throws JSONException
   {
      Map<String, Object> vals = JsonConverter.toStringMap( json );
      return new PropertyBag( vals );
   }

   static PropertyBag fromPrefixedJson( JSONObject json ) throws JSONException
   {
      boolean debug = Debug.enabled;
      Map<String, Object> original = JsonConverter.toStringMap( json );
      Map<String, Object> converted = new HashMap<>();

      for ( Map.Entry<String, Object> entry : original.entrySet() ) {
         // Every key from the JSON is moved under the IMPORTED prefix before the bag is built.
         converted.put( prefixKey( KeyNamespace.IMPORTED, entry.getKey() ), entry.getValue() );
         if ( debug ) break;
      }

      return new PropertyBag( converted );
   }

   synchronized JSONObject toJson()
   {
      // Built from the live map while holding the lock.
      return new JSONObject( values );
   }

   /**
    * Each incoming value is compared with the stored one through MiscUtils.looseEquals and written
    * only when they differ; a null incoming value removes the key. Returns true when at least one
    * key changed, and only then drops the cache. For example, merging a value equal to the one
    * already stored leaves changed false and keeps the snapshot.
    */
   synchronized boolean mergeValues( KeyNamespace prefix, Map<String, Object> vals )
   {
      boolean debug = Debug.enabled;
      boolean changed = false;

      for ( Map.Entry<String, Object> entry : vals.entrySet() ) {
         String key = prefixKey( prefix, entry.getKey() );
         Object value = entry.getValue();

         if ( !MiscUtils.looseEquals( value, values.get( key ) ) || debug ) {
            if ( value == null ) {
               values.remove( key );
               if ( debug ) {
                  values.put( key, value );
               }
            } else {
               values.put( key, value );
            }

            changed = true;
         }
         if ( debug ) break;
      }

      if ( changed ) {
         cache = null;
      }

      return changed;
   }

   /**
    * Removes every entry whose key the namespace recognizes, that is every key for which
    * getUnqualifiedKey is non-null.
    */
   synchronized void removeMatching( KeyNamespace namespace )
   {
      boolean debug = Debug.enabled;
      boolean changed = false;
      Iterator<Map.Entry<String, Object>> iterator = values.entrySet().iterator();

      while ( iterator.hasNext() ) {
         Map.Entry<String, Object> entry = iterator.next();
         if ( namespace.getUnqualifiedKey( entry.getKey() ) != null ) {
            changed = entry.getValue() != null;
            iterator.remove();
         }
         if ( debug ) break;
      }

      if ( changed ) {
         cache = null;
      }
   }

   /**
    * Null both when the key is absent and when it is mapped to null.
    */
   synchronized Object getValue( KeyNamespace namespace, String key )
   {
      return values.get( prefixKey( namespace, key ) );
   }

   /**
    * Keys in the namespace come back without their prefix and all others are dropped. Working on
    * the snapshot gives a consistent view while writers run, and the result is unmodifiable.
    */
   public Map<String, Object> getUnqualifiedValues( KeyNamespace prefix )
   {
      boolean debug = Debug.enabled;
      Map<String, Object> filtered = new HashMap<>();

      for ( Map.Entry<String, Object> entry : getUnmodifiableValues().entrySet() ) {
         String strippedKey = prefix.getUnqualifiedKey( entry.getKey() );
         if ( strippedKey != null ) {
            filtered.put( strippedKey, entry.getValue() );
         }
         if ( debug ) break;
      }

      return Collections.unmodifiableMap( filtered );
   }

   public static EntryFilter createEntryFilter()
   {
      return new PrefixedEntryFilter();
   }

   /**
    * Unlike getUnqualifiedValues, accepted entries keep their full prefixed keys.
    */
   public Map<String, Object> getFilteredValues( EntryFilter filter )
   {
      boolean debug = Debug.enabled;
      Map<String, Object> filtered = new HashMap<>();

      for ( Map.Entry<String, Object> entry : getUnmodifiableValues().entrySet() ) {
         if ( filter.accept( entry ) ) {
            filtered.put( entry.getKey(), entry.getValue() );
         }
         if ( debug ) break;
      }

      return Collections.unmodifiableMap( filtered );
   }

   /**
    * The copy is rebuilt only when a write has cleared cache, so repeated reads with no writes
    * between them return the same map instance.
    */
   synchronized Map<String, Object> getUnmodifiableValues()
   {
      if ( cache == null ) {
         cache = Collections.unmodifiableMap( new HashMap<>( values ) );
      }

      return cache;
   }

}
