/*
 * Composes two Converters into one from R to T, keeping the intermediate type S internal: forward
 * conversion runs first and then second, and reverse conversion runs second and then first.
 */
package com.apptimize;

public class ChainedConverter<R, S, T> implements Converter<R, T>
{
   private Converter<S, T> second;
   private Converter<R, S> first;

   private ChainedConverter( Converter<S, T> second, Converter<R, S> first )
   {
      this.second = second;
      this.first = first;
   }

   /**
    * Arguments come in the same order as the constructor's: the outer converter (S to T) first,
    * then the inner one (R to S).
    */
   public static <R, S, T> ChainedConverter<R, S, T> of(
       Converter<S, T> second, Converter<R, S> first )
   {
      return new ChainedConverter<>( second, first );
   }

   @Override
   public T convertFrom( R value )
   {
      // Forward path: R becomes S through first, then S becomes T through second.
      S iresult = first.convertFrom( value );
      return second.convertFrom( iresult );
   }

   @Override
   public R convertTo( T value )
   {
      // Reverse path undoes the chain in opposite order: T to S through second, then S to R
      // through first.
      S iresult = second.convertTo( value );
      return first.convertTo( iresult );
   }

   @Override
   public Class<R> getSourceType()
   {
      return first.getSourceType();
   }

   @Override
   public Class<? extends T> getTargetType()
   {
      return second.getTargetType();
   }

}
