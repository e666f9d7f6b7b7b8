/*
 * Holds one sync record: device, current and prior user attributes, app and SDK versions, the load
 * request, enrolled test ids, a label and whether it is current. parse and toJson map it to and
 * from JSON under the keys array's names, and the request is rebuilt through MetaData.fromJson.
 * Changes are made only on copies: withEnrolledTestIds and withUserState return new records.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The record that a sync state keeps: the metadata it was given, for whom, by which app and SDK version. */
public class StartupEvent {
    /**
     * Each index stands for one field, and parse and toJson must use the same index for the same
     * field.
     */
    private static final String[] keys = {"deviceId", "currentUserAttributes", "priorUserAttributes", "appVersion", "sdkVersion", "request", "enrolledTestIds", "label", "current"};
    private final String deviceId;
    private final String currentUserAttributes;
    private final String priorUserAttributes;
    private final String appVersion;
    private final String sdkVersion;
    private final LoadRequest request;
    /**
     * Copied in the constructor, so later changes to the caller's set don't reach this record.
     */
    private final Set<Long> enrolledTestIds;
    private final String label;
    private final boolean current;
    /**
     * toJson does not write these two, so they are not kept across a JSON round trip;
     * withUserState is the only place in this class that sets them.
     */
    private long userTime;
    private long userBaseTime;

    StartupEvent(String deviceId, String currentUserAttributes, String priorUserAttributes, String appVersion, String sdkVersion, LoadRequest request, Set<Long> enrolledTestIds, String label, boolean current) {
        this.deviceId = deviceId;
        this.currentUserAttributes = currentUserAttributes;
        this.priorUserAttributes = priorUserAttributes;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.request = request;
        this.enrolledTestIds = new HashSet<>(enrolledTestIds);
        this.label = label;
        this.current = current;
    }

    static StartupEvent parse(JSONObject json, AppConfig appConfig) throws JSONException {
        JSONObject request = json.optJSONObject(keys[5]);
        // A request that is missing or is not an object fails the whole parse with a
        // ConfigFormatException naming the key.
        if (request == null) {
            throw new ConfigFormatException(keys[5]);
        }
        Set<Long> ids = new HashSet<>();
        // The id array is required: getJSONArray throws when it is absent, and getLong throws on
        // any entry that can't be read as a long.
        JSONArray idsJson = json.getJSONArray(keys[6]);
        for (int i = 0; i < idsJson.length(); i++) {
            ids.add(idsJson.getLong(i));
        }
        // The other fields are optional: a missing string becomes empty and a missing flag becomes
        // false.
        return new StartupEvent(json.optString(keys[0]), json.optString(keys[1]), json.optString(keys[2]), json.optString(keys[3]), json.optString(keys[4]), MetaData.fromJson(request, appConfig), ids, json.optString(keys[7]), json.optBoolean(keys[8]));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(keys[0], deviceId);
        json.put(keys[1], currentUserAttributes);
        json.put(keys[2], priorUserAttributes);
        json.put(keys[3], appVersion);
        json.put(keys[4], sdkVersion);
        json.put(keys[5], request.toJson());
        // A HashSet has no fixed order, so the order of ids in the array can vary between writes.
        json.put(keys[6], new JSONArray(enrolledTestIds));
        json.put(keys[7], label);
        json.put(keys[8], current);
        return json;
    }

    /**
     * Copies every field except user time and base time, which start at zero in the new record.
     */
    StartupEvent withEnrolledTestIds(Set<Long> ids) {
        return new StartupEvent(deviceId, currentUserAttributes, priorUserAttributes, appVersion, sdkVersion, request, ids, label, current);
    }

    // the user's state (the server clock's time and base) goes with the stored record
    StartupEvent withUserState(long time, long baseTime) {
        // Goes through withEnrolledTestIds so the id set is copied again; the times are set only
        // on the copy, and this record keeps its own.
        StartupEvent event = withEnrolledTestIds(enrolledTestIds);
        event.userTime = time;
        event.userBaseTime = baseTime;
        return event;
    }

    /**
     * Largest enrolled id, or -1 when none are enrolled; for example, {3, 12, 7} gives 12.
     */
    long getLastTestId() {
        long last = -1;
        for (Long id : enrolledTestIds) {
            last = Math.max(last, id);
        }
        return last;
    }

    boolean isActive() {
        return current;
    }

    LoadRequest getRequest() {
        return request;
    }

    Set<Long> getEnrolledTestIds() {
        return enrolledTestIds;
    }

    String getCurrentUserAttributes() {
        return currentUserAttributes;
    }

    String getPriorUserAttributes() {
        return priorUserAttributes;
    }

    /**
     * For example, app version 2.1 and SDK version 3.0 give 2.1/3.0.
     */
    String getVersionTag() {
        return appVersion + "/" + sdkVersion;
    }

    String getLabel() {
        return label;
    }
}
