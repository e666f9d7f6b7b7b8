/*
 * Builds child nodes for the wrapped view when it is a ViewGroup, using the factory to accept and
 * create each child. Before each collection it probes the first child's LayoutParams class by
 * reflection for two declared fields. Children are collected only if the first field is found.
 * When the second is found, each child's index is read from an int field of its own LayoutParams,
 * named by table entry 3, instead of from its position. The probe results are static, so every
 * instance shares and overwrites them, and a child that throws during collection is logged and
 * skipped.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ViewChildCollector extends ViewNode {
    private static final String TAG;
    /**
     * Null until a probe runs, true when the first child's LayoutParams class lacks the field
     * named by entry 6; isProbeSucceeded needs it to be false.
     */
    private static Boolean layoutFieldMissing;
    /**
     * Starts true and is set by each probe from whether entry 5 names a declared field; when true,
     * collectChildren reads indexes by reflection.
     */
    private static Boolean hasFieldMarker;
    /**
     * Used to decide which children to accept and to create their nodes.
     */
    private ViewFactory factory;
    /**
     * Seven strings decoded by the static block and read by index.
     */
    private static final String[] STRINGS;

    // decodes the string table
    static {
        // Each pass XORs the current encoded text one character at a time, interns it and stores
        // it at index. Stages -1 through 5 fill indices 0 to 6, and stage 5 ends the loop.
        String[] strings = new String[7];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int nextStage = -1;
        decode:
        while (true) {
            int stage = nextStage;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int len = length;
            char[] buffer = chars;
            int done;
            if (length == 1) {
                done = 0;
            } else {
                done = 1;
            }
            while (true) {
                if (done == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // Five keys cycle with the position modulo 5; e.g. position 6 uses 118.
                        switch (pos % 5) {
                            case 0:
                                key = 68;
                                break;
                            case 1:
                                key = 118;
                                break;
                            case 2:
                                key = 73;
                                break;
                            case 3:
                                key = 94;
                                break;
                            default:
                                key = 39;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (len != 0) {
                            break;
                        }
                        work = buffer;
                        at = len;
                    }
                    done = 1;
                    continue;
                }
                if (len <= pos) {
                    String value = new String(buffer).intern();
                    switch (stage) {
                        case 0:
                            target[index] = value;
                            target = strings;
                            index = 2;
                            encoded = "";
                            nextStage = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = strings;
                            index = 3;
                            encoded = "";
                            nextStage = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = strings;
                            index = 4;
                            encoded = "";
                            nextStage = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = strings;
                            index = 5;
                            encoded = "";
                            nextStage = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = strings;
                            index = 6;
                            encoded = "";
                            nextStage = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            break decode;
                        default:
                            target[index] = value;
                            target = strings;
                            index = 1;
                            encoded = "";
                            nextStage = 0;
                            continue decode;
                    }
                }
                done = 0;
            }
        }
        STRINGS = strings;
        TAG = ViewChildCollector.class.getSimpleName();
        // Starting at null means no child is collected before a probe has seen at least one child.
        layoutFieldMissing = null;
        hasFieldMarker = true;
    }

    public ViewChildCollector(View view, Node parent, Integer index, ViewFactory factory) {
        super(view, parent, index, factory);
        this.factory = factory;
    }

    /**
     * Returns an empty list when the referenced view is gone, is not a ViewGroup, or fails the
     * probe; otherwise it returns one node per accepted child that doesn't throw, in child order.
     */
    @Override
    protected List<Refreshable> collectChildren() {
        boolean guard = ViewFactory.guard;
        List<Refreshable> children = new ArrayList<>();
        View view = getViewRef().get();

        if (view != null) {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                // The probe runs on every collection, so its results come from this group's first
                // child and are then applied to all of its children.
                probeLayoutParams(viewGroup);

                if (isProbeSucceeded()) {
                    ViewGroup.LayoutParams lp = null;
                    int n = viewGroup.getChildCount();
                    for (int i = 0; i < n; i++) {
                        try {
                            View child = viewGroup.getChildAt(i);

                            if (factory.accepts(child) || guard) {
                                // The position within the group is the index used when
                                // hasFieldMarker is false.
                                int childIndex = i;

                                if (hasFieldMarker) { // read the child's index from its layout params
                                    lp = child.getLayoutParams();
                                    // getDeclaredField only sees fields declared on the params'
                                    // own class, not inherited ones, so a params subclass without
                                    // its own such field throws here and the child is skipped;
                                    // null layout params also throw and skip the child.
                                    Field indexField = lp.getClass().getDeclaredField(STRINGS[3]);
                                    // setAccessible lets getInt read the field even when it isn't
                                    // public.
                                    indexField.setAccessible(true);
                                    childIndex = indexField.getInt(lp);
                                }

                                children.add(factory.create(child, this, childIndex));
                            }
                        } catch (Exception ex) {
                            // The message includes the child position, the child count and lp's
                            // class; lp holds the params last read in this loop, or null before
                            // any, in which case entry 2 is used.
                            Logger.logError(TAG, STRINGS[1] + i + STRINGS[0] + n + " " + (lp == null ? STRINGS[2] : lp.getClass().getName()), ex);
                        }
                        if (guard) {
                            break;
                        }
                    }
                }
            }
        }
        return children;
    }

    /**
     * Checks the first child's LayoutParams class for two declared fields and writes the results
     * to the shared static flags. Each check catches its own exception, so a missing first field
     * doesn't stop the second check.
     */
    private void probeLayoutParams(ViewGroup viewGroup) {
        // With no children, the flags keep their values from an earlier probe, possibly of another
        // group.
        if (viewGroup.getChildCount() > 0) {
            View firstView;
            try {
                firstView = viewGroup.getChildAt(0);
                // Only whether the field exists matters here: the Field is not kept, and a missing
                // field throws NoSuchFieldException into the catch.
                firstView.getLayoutParams().getClass().getDeclaredField(STRINGS[6]);
                layoutFieldMissing = false;
            } catch (Exception e) {
                layoutFieldMissing = true;
                Logger.logImportantWarning(TAG, STRINGS[4]);
            }

            try {
                firstView = viewGroup.getChildAt(0);
                firstView.getLayoutParams().getClass().getDeclaredField(STRINGS[5]);
                hasFieldMarker = true;
            } catch (Exception e) {
                hasFieldMarker = false;
            }
        }
    }

    /**
     * True only after a probe has found entry 6's field; null, meaning never probed, counts as
     * failure.
     */
    private boolean isProbeSucceeded() {
        return layoutFieldMissing != null && !layoutFieldMissing;
    }

}
