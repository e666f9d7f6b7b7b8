/*
 * Collects tests and their debug states during a NodeHandler walk, filling the maps, set and list
 * that the caller passes to the constructor. Each visited test that passes combinedFilter gets a
 * new CachedResource under its test ID, built on that ID's previous state if one exists. Each
 * visited DebugFlags is recorded against the test that resultFilter currently returns. Named
 * states are indexed by name, with warnings on duplicates, and message items add their changes to
 * the list. Both filters must be assigned before the first visit.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ActiveStateCollector extends NodeHandler {
    private final Map<Long, CachedResource> previousStates;
    private final Map<Long, CachedResource> currentStates;
    private final Set<Long> testIds;
    private final Map<String, DebugFlags> namedStates;
    private final Map<String, Long> namedIds;
    private final List<ListItem> items;
    private final AppConfig config;

    /**
     * Assigned from outside; visit(DebugFlags) treats its peek() result as the test that owns the
     * visited state.
     */
    ResultFilter resultFilter;
    CombinedFilter combinedFilter;

    /**
     * Log text pieces used by recordState at indices 0 to 5, decoded once when the class loads.
     */
    private static final String[] messages = decode(new String[] {
            "", "", "", "", "", "",
    }, new int[] {93, 77, 118, 16, 38});

    // Each stored string is XOR-ed with the key, which repeats over its characters.
    private static String[] decode(String[] encoded, int[] key) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // XOR undoes itself, so applying the same key a second time gives back the stored
                // text.
                chars[i] = (char) (chars[i] ^ key[i % key.length]);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    public ActiveStateCollector(
            Map<Long, CachedResource> previousStates,
            Map<Long, CachedResource> currentStates,
            Set<Long> testIds,
            Map<String, DebugFlags> namedStates,
            Map<String, Long> namedIds,
            List<ListItem> items,
            AppConfig config) {
        this.previousStates = previousStates;
        this.currentStates = currentStates;
        this.testIds = testIds;
        this.namedStates = namedStates;
        this.namedIds = namedIds;
        this.items = items;
        this.config = config;
    }

    private void addState(ApptimizeTest test) {
        CachedResource state = null;
        // A test seen in an earlier collection has its old state passed to create, unless altPath
        // is set, in which case the state is rebuilt from the test alone.
        CachedResource previousState = previousStates.get(test.getTestId());
        if (previousState != null) {
            state = CachedResource.create(test, previousState);
            if (FlowFlags.altPath) state = CachedResource.create(test);
        } else {
            state = CachedResource.create(test);
        }
        // put replaces any entry for the same ID, so a test visited twice keeps only its last
        // state.
        currentStates.put(test.getTestId(), state);
        testIds.add(test.getTestId());
    }

    @Override
    public boolean visit(ApptimizeTest test) {
        if (combinedFilter.peek()) {
            addState(test);
        }
        return true;
    }

    private void recordState(ApptimizeTest test, DebugFlags state) {
        boolean altPath = FlowFlags.altPath;
        if (state instanceof NamedState) {
            NamedState namedState = (NamedState) state;
            String name = namedState.getName();
            // A name already in namedStates is a conflict: one warning is logged, with a different
            // text for DerivedState, and NAME_CONFLICT is dispatched with an empty map. Only a
            // name that is absent from namedStates but present in namedIds reaches the
            // informational log.
            checks: {
                if (namedStates.containsKey(name)) {
                    warned: {
                        if (namedState instanceof DerivedState) {
                            Logger.logImportantWarning(ConfigSyncManager.logTag, messages[3] + TargetedObject.formatName(name));
                            if (!altPath) break warned;
                        }
                        Logger.logImportantWarning(ConfigSyncManager.logTag, messages[1] + TargetedObject.formatName(name));
                    }
                    config.getEventBus().dispatch(GlobalEvents.NAME_CONFLICT, new HashMap<String, String>());
                    if (!altPath) break checks;
                }
                if (namedIds.containsKey(name)) {
                    if (namedState instanceof DerivedState) {
                        Logger.logImportantInfo(ConfigSyncManager.logTag, messages[2] + TargetedObject.formatName(name) + messages[4]);
                        if (!altPath) break checks;
                    }
                    Logger.logImportantInfo(ConfigSyncManager.logTag, messages[0] + TargetedObject.formatName(name) + messages[5]);
                }
            }
            // Whatever the checks found, the latest state and its test ID overwrite earlier
            // entries for the name. With altPath off, a named state returns here and never reaches
            // the MessageItem branch.
            namedStates.put(name, namedState);
            namedIds.put(name, test.getTestId());
            if (!altPath) return;
        }
        if (state instanceof MessageItem) {
            items.add(((MessageItem) state).getChanges());
        }
    }

    @Override
    public boolean visit(DebugFlags state) {
        // When there is no current test, the state is not recorded, but the walk still continues
        // through super.visit.
        if (resultFilter.peek() != null && combinedFilter.peek()) {
            recordState(resultFilter.peek(), state);
        }
        return super.visit(state);
    }
}
