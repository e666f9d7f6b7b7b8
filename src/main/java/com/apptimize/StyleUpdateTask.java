package com.apptimize;

/** Once the images of edited changes are loaded, they become the view state, unless the state moved on meanwhile. */
class StyleUpdateTask extends BaseTask {
    final StyleUpdateCallback callback;

    StyleUpdateTask(StyleUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        ViewTracker viewTracker = callback.viewTracker;
        // A newer version was set while the images loaded, so these older styles would overwrite
        // it.
        if (!callback.styleVersion.equals(viewTracker.viewState.getVersion())) {
            return;
        }
        viewTracker.viewState.setPointers(callback.styles);
        // Every tracked view takes the new state and refreshes against the loaded styles.
        for (ViewBinding binding : viewTracker.getAllViews()) {
            binding.applyState(viewTracker.viewState);
        }
    }
}
