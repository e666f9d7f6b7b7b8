/*
 * Two-way conversion between a source type S and a target type T, also exposing the class of each
 * side.
 */
package com.apptimize;

public interface Converter<S, T>
{
   S convertTo( T value );
   T convertFrom( S value );
   Class<S> getSourceType();
   Class<? extends T> getTargetType();
}
