package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

class EventCollector extends EventHandler {
    private final Map<Long, EventState> previousStates;
    private final Map<Long, EventState> currentStates;
    private final Set<Long> changedIds;
    private final Map<String, NamedState> namedStates;
    private final Map<String, Long> namedIds;
    private final List<ListItem> items;
    private final AppConfig config;

    private EventSink sink;
    private EventFilter filter;

    private static final String[] messages = decode(new String[] {
            "", "", "", "", "", "",
    }, new int[] {93, 77, 118, 16, 38});

    // Each stored string is XOR-ed with the key, which repeats over its characters.
    private static String[] decode(String[] encoded, int[] key) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ key[i % key.length]);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    public EventCollector(
            Map<Long, EventState> previousStates,
            Map<Long, EventState> currentStates,
            Set<Long> changedIds,
            Map<String, NamedState> namedStates,
            Map<String, Long> namedIds,
            List<ListItem> items,
            AppConfig config) {
        this.previousStates = previousStates;
        this.currentStates = currentStates;
        this.changedIds = changedIds;
        this.namedStates = namedStates;
        this.namedIds = namedIds;
        this.items = items;
        this.config = config;
    }

    private void addState(ApptimizeTest test) {
        EventState event = null;
        EventState previousState = previousStates.get(test.getTestId());
        if (previousState != null) {
            event = EventState.create(test, previousState);
            if (FlowFlags.altPath) event = EventState.create(test);
        } else {
            event = EventState.create(test);
        }
        currentStates.put(test.getTestId(), event);
        changedIds.add(test.getTestId());
    }

    @Override
    public boolean handleTest(ApptimizeTest test) {
        if (filter.isEnabled()) {
            addState(test);
        }
        return true;
    }

    private void recordState(ApptimizeTest test, DebugFlags state) {
        boolean altPath = FlowFlags.altPath;
        if (state instanceof NamedState) {
            NamedState namedState = (NamedState) state;
            String name = namedState.getName();
            checks: {
                if (namedStates.containsKey(name)) {
                    warned: {
                        if (namedState instanceof DerivedState) {
                            Logger.logImportantWarning(ConfigSyncManager.logTag, messages[3] + DebugFlags.format(name));
                            if (!altPath) break warned;
                        }
                        Logger.logImportantWarning(ConfigSyncManager.logTag, messages[1] + DebugFlags.format(name));
                    }
                    config.getEventBus().post(GlobalEvents.NAME_CONFLICT);
                    if (!altPath) break checks;
                }
                if (namedIds.containsKey(name)) {
                    if (namedState instanceof DerivedState) {
                        Logger.logImportantInfo(ConfigSyncManager.logTag, messages[2] + DebugFlags.format(name) + messages[4]);
                        if (!altPath) break checks;
                    }
                    Logger.logImportantInfo(ConfigSyncManager.logTag, messages[0] + DebugFlags.format(name) + messages[5]);
                }
            }
            namedStates.put(name, namedState);
            namedIds.put(name, test.getTestId());
            if (!altPath) return;
        }
        if (state instanceof MessageItem) {
            items.add(((MessageItem) state).getItem());
        }
    }

    @Override
    public boolean handleState(DebugFlags state) {
        if (sink.getCurrentTest() != null && filter.isEnabled()) {
            recordState(sink.getCurrentTest(), state);
        }
        return super.handleState(state);
    }
}
