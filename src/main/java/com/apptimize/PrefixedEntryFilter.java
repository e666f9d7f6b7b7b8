/*
 * Accepts an entry only when its key is outside the FILTERED namespace, that is when
 * getUnqualifiedKey returns null for it.
 */
package com.apptimize;

import java.util.Map;

final class PrefixedEntryFilter implements EntryFilter
{
   @Override
   public boolean accept( Map.Entry<String, Object> entry )
   {
      return KeyNamespace.FILTERED.getUnqualifiedKey( entry.getKey() ) == null;
   }
}
