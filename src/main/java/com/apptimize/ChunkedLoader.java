/*
 * Keeps a list of Change items tagged with the position they belong to, plus a ViewState cursor
 * for loads that have not reached the end of the reference list. loadFrom either stores events
 * directly or hands them to the cursor. tryAdvance then decides whether a given position may run,
 * and drops the stored items when the position moves on.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ChunkedLoader {

    List<Change> items;
    private int position;
    ViewState cursor;
    private Component source;
    private static final String[] stringTable;

    static {
        String[] encoded = {"", ""};
        stringTable = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            stringTable[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR obfuscation applied to the string table.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ChunkedLoader(Component source) {
        this.source = source;
        items = new ArrayList<>();
        cursor = ViewState.initial();
    }

    /**
     * Starts at cursor 0, so an empty reference list puts the events straight into items.
     */
    public static ChunkedLoader create(List<Component> ref, List<Change> content, Component source,
                                       int position) {
        ChunkedLoader loader = new ChunkedLoader(source);
        loader.loadFrom(ref, content, 0, position);
        return loader;
    }

    /**
     * If the stored position is behind the new one, the list is replaced and older items are
     * dropped; otherwise the new items are appended. For example, position 3 with endPosition 5
     * replaces the list, while 5 with 5 appends to it.
     */
    private void appendItems(List<Change> items, int endPosition) {
        EventLog.logSimple(stringTable[0], Integer.valueOf(endPosition));
        for (Change c : items) {
            EventLog.logSimple(stringTable[1], c.describe());
        }

        if (position < endPosition) {
            this.items = new ArrayList<>(items);
        } else {
            this.items.addAll(items);
        }
    }

    public void loadFrom(List<Component> ref, List<Change> events, int startCursor, int nextPosition) {
        // A start cursor equal to the list size means no reference entries remain, so the events
        // belong to this loader; any other value defers to the cursor.
        if (startCursor == ref.size()) {
            appendItems(events, nextPosition);
            this.position = nextPosition;
            return;
        }

        cursor.loadFrom(ref, events, startCursor, nextPosition);
    }

    public boolean tryAdvance(int executionPosition) {
        boolean allowExecution = false;
        // For example, with position 4, a call with 4 is allowed; a call with 6 clears the items
        // and is allowed only if the cursor accepts it.
        if (executionPosition == position) {
            allowExecution = true;
        } else if (!items.isEmpty()) {
            this.items = new ArrayList<>();
        }
        // The cursor is called first, so it advances even when the position already matched.
        allowExecution = cursor.tryAdvance(executionPosition) || allowExecution;
        if (allowExecution) {
            this.position = executionPosition;
        }
        return allowExecution;
    }
}
