/*
 * Converts between image URI strings and URI objects. Each string that parses is also added to the
 * shared ResultCache, so decoding a change's values collects the images it names.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

/** Reads the image URI a change names and adds it to the results. */
class ValueDecoder implements Converter<String, URI> {
    private final ResultCache results;

    private ValueDecoder(ResultCache results) {
        this.results = results;
    }

    static ValueDecoder create(ResultCache results) {
        return new ValueDecoder(results);
    }

    /**
     * No sub-converters: every subtype gets null.
     */
    Converter<?, ?> converterFor(Object subtype) {
        return null;
    }

    @Override
    public String convertTo(URI uri) {
        return uri.toString();
    }

    @Override
    public URI convertFrom(String value) {
        try {
            URI uri = new URI(value);
            results.add(uri);
            return uri;
        } catch (URISyntaxException e) {
            // A malformed string is rethrown as the unchecked RequestException, and nothing is
            // added to the results.
            throw new RequestException(e);
        }
    }

    @Override
    public Class<String> getSourceType() {
        return String.class;
    }

    @Override
    public Class<URI> getTargetType() {
        return URI.class;
    }
}
