/*
 * Holds one computed config, keeping the startup record it came from next to lookups by variable
 * name and the sets of active test ids and names. getTests finds active ids in the record's
 * metadata, and diff uses it to compare two snapshots and tell a listener which tests left and
 * which joined. toJson writes only the active ids and names.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A config snapshot: the record it was worked out from, the active states, tests and event matchers. */
public class Event {
    private static final String[] keys = {"", ""};
    private final StartupEvent startupEvent;
    private final Map<String, DebugFlags> variables;
    private final Map<String, DebugFlags> winners;
    private final Map<String, Long> testIdsByVariable;
    private final Set<Long> testIds;
    private final Set<String> variableNames;
    private final List<ListItem> matchers;

    Event(StartupEvent startupEvent, Map<String, DebugFlags> variables, Map<String, DebugFlags> winners, Map<String, Long> testIdsByVariable, Set<Long> testIds, Set<String> variableNames, List<ListItem> matchers) {
        this.startupEvent = startupEvent;
        this.variables = variables;
        this.winners = winners;
        this.testIdsByVariable = testIdsByVariable;
        this.testIds = testIds;
        this.variableNames = variableNames;
        this.matchers = matchers;
    }

    StartupEvent getStartupEvent() {
        return startupEvent;
    }

    Map<String, DebugFlags> getVariables() {
        return variables;
    }

    Map<String, DebugFlags> getWinners() {
        return winners;
    }

    Map<String, Long> getTestIdsByVariable() {
        return testIdsByVariable;
    }

    Set<Long> getActiveIds() {
        return testIds;
    }

    Set<String> getActiveNames() {
        return variableNames;
    }

    // the change sets of the active tests and of the rules that apply
    List<ListItem> getActiveTests() {
        return matchers;
    }

    /**
     * Returns the same record as getStartupEvent.
     */
    StartupEvent getState() {
        return startupEvent;
    }

    // the tests of the metadata with the given ids, each with the variant that this config gives
    Collection<TestVariant> getTests(Set<Long> ids) {
        List<TestVariant> tests = new ArrayList<>();
        LoadRequest request = startupEvent.getRequest();
        // Only a metadata request has tests to find; for any other request the list is empty.
        if (request instanceof MetaData) {
            for (Long id : ids) {
                TestVariant test = TestVariant.of(((MetaData) request).findTest(id), this);
                // Ids the metadata can't turn into a TestVariant are dropped, so the result can be
                // shorter than the given ids.
                if (test != null) {
                    tests.add(test);
                }
            }
        }
        return tests;
    }

    // tells the listener of each test that the new config enrolls and of each that it no longer has
    static void diff(Event oldConfig, Event newConfig, OnTestEnrollmentChangedListener listener) {
        // A null config counts as having no active tests, so a diff from null enrolls each test
        // found in the new config and a diff to null unenrolls each test found in the old.
        Set<Long> oldIds = oldConfig == null ? Collections.<Long>emptySet() : oldConfig.getActiveIds();
        Set<Long> newIds = newConfig == null ? Collections.<Long>emptySet() : newConfig.getActiveIds();
        if (oldConfig != null) {
            // Unenrollments are reported before enrollments: with old ids {1, 2} and new {2, 3},
            // test 1 is unenrolled, then test 3 enrolled, and test 2 gets no call.
            for (TestVariant test : oldConfig.getTests(oldIds)) {
                if (!newIds.contains(test.getId())) {
                    listener.onUnenrolled(test, Apptimize.UnenrollmentReason.TEST_NOT_ACTIVE);
                }
            }
        }
        if (newConfig != null) {
            for (TestVariant test : newConfig.getTests(newIds)) {
                if (!oldIds.contains(test.getId())) {
                    listener.onEnrolled(test);
                }
            }
        }
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Only the active ids and names are written; the other lookups and the startup record
            // are left out, so this JSON can't rebuild the snapshot.
            json.put(keys[0], new JSONArray(testIds));
            json.put(keys[1], new JSONArray(variableNames));
        } catch (JSONException e) {
            // On a JSON error the error is logged and the partly filled object is still returned.
            Logger.logError(Event.class.getSimpleName(), "", e);
        }
        return json;
    }
}
