/*
 * Converts between String and CharSequence. convertTo turns null into an empty string and any
 * other sequence into its toString, while convertFrom returns the String unchanged, since a String
 * already is a CharSequence.
 */
package com.apptimize;

public class StringConverter implements Converter<String, CharSequence> {
    @Override
    public Class<String> getSourceType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getTargetType() {
        return CharSequence.class;
    }

    @Override
    public String convertTo(CharSequence sequence) {
        return sequence == null ? "" : sequence.toString();
    }

    @Override
    public CharSequence convertFrom(String value) {
        return value;
    }
}
