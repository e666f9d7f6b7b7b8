package com.apptimize;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The settings of the metadata: its URL templates by key. The last one read is the current one. */
class SettingsBlock {
    private static final String[] keys = {"", "", ""};
    /**
     * Only fromJson sets it, and defaults() leaves it alone, so it stays null until the first
     * fromJson.
     */
    private static SettingsBlock current;

    private final JSONObject json;
    private final Map<String, String> urlTemplates = new HashMap<String, String>();

    private SettingsBlock(JSONObject json) {
        this.json = json;
        JSONObject templates = json.optJSONObject(keys[0]);
        // Without a template object the map stays empty. optString turns non-string values into
        // their string form.
        if (templates != null) {
            for (Iterator<String> it = templates.keys(); it.hasNext(); ) {
                String key = it.next();
                urlTemplates.put(key, templates.optString(key));
            }
        }
    }

    static SettingsBlock fromJson(JSONObject json) {
        SettingsBlock settings = new SettingsBlock(json);
        current = settings;
        return settings;
    }

    static SettingsBlock current() {
        return current;
    }

    // the settings of metadata that has no settings block: every event type is tracked
    static SettingsBlock defaults() {
        return new SettingsBlock(new JSONObject());
    }

    JSONObject toJson() {
        return json;
    }

    /**
     * Returns the live map, not a copy.
     */
    Map<String, String> getUrlTemplates() {
        return urlTemplates;
    }

    // the event types that are tracked; all of them when the metadata names none
    Set<EventSource> getEnabledEventTypes() {
        JSONArray types = json.optJSONArray(keys[1]);
        if (types == null) {
            // A missing list enables every type, while an empty list enables none.
            return EnumSet.allOf(EventSource.class);
        }
        Set<EventSource> enabled = EnumSet.noneOf(EventSource.class);
        for (EventSource type : EventSource.values()) {
            for (int i = 0; i < types.length(); i++) {
                // Unknown keys in the list are ignored, and duplicates add nothing.
                if (type.getKey().equals(types.optString(i))) {
                    enabled.add(type);
                }
            }
        }
        return enabled;
    }

    List<String> getAnalyticsProviderIds() {
        List<String> ids = new ArrayList<String>();
        JSONArray providers = json.optJSONArray(keys[2]);
        if (providers != null) {
            for (int i = 0; i < providers.length(); i++) {
                // Entries keep their order, and duplicates are kept.
                ids.add(providers.optString(i));
            }
        }
        return ids;
    }
}
