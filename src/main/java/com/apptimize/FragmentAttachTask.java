/*
 * Task that registers a fragment with the view tracker's object cache and attaches listeners for
 * its root view. When visibility checks are off, or the fragment is recorded as visible, listeners
 * go to the fragment's object view. Otherwise, bindings are fetched and listeners are attached
 * with a null view.
 */
package com.apptimize;

import android.view.View;

class FragmentAttachTask extends BaseTask {
    final Object fragment;
    final Integer pageAdapterPosition;
    final View root;
    final ViewTracker viewTracker;

    FragmentAttachTask(ViewTracker viewTracker, Object fragment, View root, Integer pageAdapterPosition) {
        super();
        this.viewTracker = viewTracker;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        this.viewTracker.objectCache.track(this.fragment);
        Boolean isVisible = this.viewTracker.visibilityMap.get(this.fragment);
        // A fragment missing from visibilityMap counts as not visible.
        if(!this.viewTracker.checkVisibility || isVisible != null && isVisible.booleanValue()) {
            this.viewTracker.attachListeners(this.viewTracker.getOrCreateObjectView(this.fragment, this.root, this.pageAdapterPosition), this.root);
            // With ViewTracker.loopGuard nonzero, execution falls through, so the fragment also
            // gets the null-view attachment.
            if(ViewTracker.loopGuard == 0) {
                return;
            }
        }

        this.viewTracker.getObjectBindings(this.fragment, this.pageAdapterPosition);
        this.viewTracker.attachListeners(null, this.root);
    }
}
