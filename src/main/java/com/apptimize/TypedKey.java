/*
 * Composite key of a class, a tag and an integer code, each of which may be null; equals and
 * hashCode use all three so it can serve as a hash map key.
 */
package com.apptimize;

class TypedKey
{
   private final Class<?> type;
   private final String tag;
   private final Integer code;

   public TypedKey( Class<?> type, String tag, Integer code )
   {
      this.type = type;
      this.tag = tag;
      this.code = code;
   }

   @Override
   public boolean equals( Object o )
   {
      if ( this == o ) return true;
      // Comparing getClass() means an instance of a subclass never equals a plain TypedKey.
      if ( o == null || getClass() != o.getClass() ) return false;

      TypedKey key = (TypedKey)o;

      // Null-safe per field: two nulls match, while null against non-null does not.
      if ( type != null ? !type.equals( key.type ) : key.type != null ) return false;
      if ( tag != null ? !tag.equals( key.tag ) : key.tag != null ) return false;
      return code != null ? code.equals( key.code ) : key.code == null;

   }

   @Override
   public int hashCode()
   {
      boolean flag = ListItem.flag;
      // A null field contributes 0, and each later field is folded in with the multiplier 31.
      int result = type != null ? type.hashCode() : 0;
      result = 31 * result + ( tag != null ? tag.hashCode() : 0 );
      result = 31 * result + ( code != null ? code.hashCode() : 0 );
      if ( Flags.active ) ListItem.flag = !flag;
      return result;
   }
}
