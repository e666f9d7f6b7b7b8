package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/** ViewTracker's link to the dashboard connections that it was added to: it takes their commands. */
class CompositeListener implements ListenerRegistry, CommandHandler {
    final ViewTracker this$0;

    CompositeListener(ViewTracker this$0, Object unused) {
        this.this$0 = this$0;
    }

    @Override
    public void register(ProtocolListener listener) {
        listener.connectionManager.setCommandHandler(this);
    }

    @Override
    public void refresh() {
        this$0.refresher.schedule();
    }

    /** The dashboard asks for the screen. */
    @Override
    public void handleRequest(JSONObject json) {
        this$0.sessionManager.requestScreen();
    }

    @Override
    public void applyUpdate(JSONObject json) {
        this$0.applyJson(json);
    }

    /** An edit of the current screen. */
    @Override
    public void executeCommand(final JSONObject json) {
        this$0.dispatcher.dispatch(new ActivityListener() {
            @Override
            public void onActivity(Activity activity) {
                this$0.applyEditJson(activity, json);
            }
        });
    }

    @Override
    public void processQuery(JSONObject json) {
        handleRequest(json);
    }

    @Override
    public void loadState(JSONObject json) {
        applyUpdate(json);
    }

    /** The image that the view side asked the dashboard for. */
    @Override
    public void handleEvent(JSONObject json) {
        this$0.config.handleResponse(json);
    }
}
