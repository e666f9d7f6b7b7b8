/*
 * Callback for storing a set of strings under a key or removing that key.
 */
package com.apptimize;

import java.util.Set;

interface StringSetCallback
{
   void putStringSet( String key, Set<String> value );
   void removeKey( String key );
}
