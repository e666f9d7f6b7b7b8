package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/** ViewTracker's link to the dashboard connections that it was added to: it takes their commands. */
class CompositeListener implements ListenerRegistry, CommandHandler {
    final ViewTracker viewTracker;

    CompositeListener(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void register(ProtocolListener listener) {
        // Every connection this is registered with routes its commands to this handler.
        listener.connectionManager.setCommandHandler(this);
    }

    @Override
    public void refresh() {
        viewTracker.refresher.schedule();
    }

    /** The dashboard asks for the screen. */
    @Override
    public void handleRequest(JSONObject json) {
        viewTracker.loadListener.requestScreen();
    }

    @Override
    public void applyUpdate(JSONObject json) {
        viewTracker.applyJson(json);
    }

    /** An edit of the current screen. */
    @Override
    public void executeCommand(final JSONObject json) {
        // Edits run through the dispatcher against an Activity rather than directly on this
        // thread.
        viewTracker.dispatcher.dispatch(new ActivityListener() {
            @Override
            public void onActivity(Activity activity) {
                viewTracker.applyEditJson(activity, json);
            }
        });
    }

    @Override
    public void processQuery(JSONObject json) {
        // A query is handled the same as a screen request.
        handleRequest(json);
    }

    @Override
    public void loadState(JSONObject json) {
        // Loaded state is applied the same as an update.
        applyUpdate(json);
    }

    /** The image that the view side asked the dashboard for. */
    @Override
    public void handleEvent(JSONObject json) {
        viewTracker.drawableLoader.handleResponse(json);
    }
}
