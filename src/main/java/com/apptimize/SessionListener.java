/*
 * Relays session lifecycle callbacks to an ExperimentManager. Each callback first logs a message
 * from the static table and reapplies the current config from the SdkCore singleton, so the
 * manager works with that config before the callback's own step. On a received config it then
 * updates experiments, on session start it notifies listeners and then processes experiments, and
 * on a transition it may update enrollment and diff configs.
 */
package com.apptimize;

class SessionListener implements SessionCallback {

    private final static String[] messages;

    final ExperimentManager experimentManager;

    SessionListener(final ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void onConfigReceived(boolean isUpdated, ConfigSource configSource) {
        Logger.logImportantDebug(ExperimentManager.TAG, messages[0]);
        experimentManager.applyConfig(SdkCore.getInstance().getConfig());
        // Runs after applyConfig so the update sees the config just fetched; isUpdated and
        // configSource pass through unchanged.
        experimentManager.updateExperiments(isUpdated, configSource);
    }

    @Override
    public void onSessionStart() {
        Logger.logImportantDebug(ExperimentManager.TAG, messages[1]);
        experimentManager.applyConfig(SdkCore.getInstance().getConfig());
        // Listeners are notified before experiments are processed.
        experimentManager.notifyListeners();
        experimentManager.processExperiments();
    }

    @Override
    public void onTransition(Event previousEvent, Event currentEvent, TransitionType transitionType) {
        Logger.logImportantDebug(ExperimentManager.TAG, messages[2]);
        experimentManager.applyConfig(SdkCore.getInstance().getConfig());
        // For example, a null currentEvent with a CHANGED transition skips this enrollment update
        // but still reaches the diff below.
        if(currentEvent != null && transitionType == TransitionType.CHANGED) {
            experimentManager.enrollmentTracker.update();
        }
        // An active current event with any transition other than UNCHANGED is diffed against the
        // previous one, while an UNCHANGED transition is never diffed.
        if(currentEvent == null || currentEvent.getState().isActive()) {
            if(transitionType != TransitionType.UNCHANGED) {
                experimentManager.diffConfigs(previousEvent, currentEvent);
            }
        }
    }

    static {

        // The messages are transformed with the same position-modulo-5 XOR scheme before use.
        final String[] s = new String[] { "", "", "" };

        // Decodes the obfuscated string table.
        for (int n = 0; n < s.length; n++) {
            char[] chars = s[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 113;
                        break;
                    case 1:
                        key = 124;
                        break;
                    case 2:
                        key = 68;
                        break;
                    case 3:
                        key = 66;
                        break;
                    default:
                        key = 81;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            s[n] = new String(chars).intern();
        }
        messages = s;
    }

}
