/*
 * Adds one boolean property binding for ScrollView to an AttributeExtractor. The binding combines
 * a property name, PropertyType.BOOLEAN, a class wrapper for Boolean and a ScrollView method found
 * by MethodLookup from Boolean.TYPE and a method name. Both names are computed once, when the
 * class loads.
 */
package com.apptimize;

import android.widget.ScrollView;

public class ScrollViewRegistrar
{

   /**
    * Index 0 is the property name given to the binding; index 1 is the method name given to
    * MethodLookup.
    */
   private static final String[] keyNames;
   static {
      keyNames = new String[]{
          decode( "" ),
          decode( "" )
      };
   }

   // Reverses the XOR encoding of a string constant.
   private static String decode( String encoded )
   {
      char[] chars = encoded.toCharArray();
      int index = 0;
      while ( index < chars.length ) {
         int mask;
         switch ( index % 5 ) {
            case 0:
               mask = 82;
               break;
            case 1:
               mask = 5;
               break;
            case 2:
               mask = 34;
               break;
            case 3:
               mask = 89;
               break;
            default:
               mask = 5;
               break;
         }
         chars[index] = (char)( chars[index] ^ mask );
         index++;
      }
      return new String( chars ).intern();
   }

   /**
    * Java evaluates all arguments first, so a failure in MethodLookup.find or
    * PropertyBinding.create happens before adapter.add is called.
    */
   public static void register( AttributeExtractor adapter )
   {
      adapter.add( PropertyBinding.create(
          keyNames[0],
          PropertyType.BOOLEAN,
          ClassWrappers.forClass( Boolean.class ),
          MethodLookup.find( ScrollView.class, Boolean.TYPE, keyNames[1] ) ) );
   }
}
