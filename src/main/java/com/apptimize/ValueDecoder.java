package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Reads the image URI a change names and adds it to the results. */
class ValueDecoder implements Converter<String, URI> {
    private final ResultCache results;

    private ValueDecoder(ResultCache results) {
        this.results = results;
    }

    static ValueDecoder create(ResultCache results) {
        return new ValueDecoder(results);
    }

    // a change whose value lists image URIs: each one is read as a single one is
    Converter<?, ?> converterFor(Object subtype) {
        if (!JSONArray.class.equals(subtype)) {
            return null;
        }
        return new Converter<JSONArray, List>() {
            @Override
            public JSONArray convertTo(List uris) {
                JSONArray array = new JSONArray();
                for (Object uri : uris) {
                    array.put(ValueDecoder.this.convertTo((URI) uri));
                }
                return array;
            }

            @Override
            public List convertFrom(JSONArray array) {
                List<URI> uris = new ArrayList<URI>();
                for (int i = 0; i < array.length(); i++) {
                    uris.add(ValueDecoder.this.convertFrom(array.optString(i)));
                }
                return uris;
            }

            @Override
            public Class<JSONArray> getSourceType() {
                return JSONArray.class;
            }

            @Override
            public Class<List> getTargetType() {
                return List.class;
            }
        };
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
