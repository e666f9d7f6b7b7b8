/*
 * Links one session to a remote service through a Transport. It opens or closes that transport as
 * the stopped, paused, connected and data-collection flags change, and routes each incoming JSON
 * message by its type field to the experiment state, the feature set or an optional command
 * handler. Outgoing payloads go out either wrapped in an envelope by sendMessage, or held in a
 * small ring buffer by sendOrQueue until a readiness message arrives. The flags are changed under
 * the instance lock. Nothing is opened until start is called, and once stop runs, connect refuses
 * to reopen, since stopped is never cleared.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager
{
    /**
     * Set to the simple class name in the static block and passed as the tag on every log call in
     * this class.
     */
    static final String logTag;
    static boolean debugFlag;

    // Obfuscated string table, XOR-decoded when the class is loaded.
    private static final String[] strings;

    static
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        // Every message key, type value and log text in this class is read from this array by
        // index, so the order of the encoded entries must not change.
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
        // Assigned after the table is built; no decoded entry depends on it.
        logTag = ConnectionManager.class.getSimpleName();
    }

    /**
     * Each character is XORed with one of five keys chosen by its position modulo 5; for example,
     * index 7 gives 7 % 5 = 2 and so key 36. XOR with the same key undoes itself, so encoding and
     * decoding are the same operation.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning lets equal decoded entries share one instance; the comparisons in
        // handleMessage still use equals.
        return new String(chars).intern();
    }

    final Transport transport;

    /**
     * Holds payloads from sendOrQueue while the readiness message has not yet arrived; it is
     * created with capacity 10 and emptied by flushPendingEvents.
     */
    private final RingBuffer<JSONObject> pendingEvents;
    final String apiKey;
    final String environment;
    private final String sessionId;
    final String appName;
    private final ExperimentManager appState;
    private final FeatureSet featureSet;

    CommandHandler commandHandler;
    /**
     * Only handleMessage sets this, and only to true, on the readiness message type.
     */
    private boolean ready;
    /**
     * Starts true, so only the stopped, paused and data-collection flags can block the first
     * connect.
     */
    private boolean connected;
    private boolean paused;
    private boolean stopped;
    private boolean dataCollectionEnabled;
    AppConfig options;
    /**
     * Makes the startup log lines and the verbose status message go out once per instance, even
     * though connect runs on every resume or reconnect.
     */
    private boolean warned;
    private boolean verbose;


    /**
     * Builds the transport with a callback bound to this instance but does not open it; the
     * tracking listener is registered last, after every field is assigned.
     */
    public ConnectionManager(String apiKey, String environment, String appName, String sessionId, HttpRequestFactory requestFactory, ExperimentManager appState, FeatureSet featureSet, AppConfig options, boolean paused, boolean dataCollectionEnabled, boolean verbose)
    {
        this.pendingEvents = new RingBuffer<JSONObject>(10);
        this.ready = false;
        this.connected = true;
        this.stopped = false;
        this.warned = false;
        this.apiKey = apiKey;
        this.environment = environment;
        this.appName = appName;
        this.sessionId = sessionId;
        
        transport = new Transport(sessionId, requestFactory, new TransportCallback(this), options);

        this.appState = appState;
        this.featureSet = featureSet;
        this.options = options;

        this.paused = paused;
        this.dataCollectionEnabled = dataCollectionEnabled;
        this.verbose = verbose;

        appState.addTrackingListener(new TrackingCallback(this));
    }

    public synchronized void start()
    {
        connect();
    }
    
    private synchronized void setReady(boolean ready)
    {
        this.ready = ready;
    }

    private synchronized boolean isReady()
    {
        return this.ready;
    }

    public void addListener(ListenerRegistry listener)
    {
        // add protocol specific listener
        listener.register(new ProtocolListener(this));
    }

    public void setCommandHandler(CommandHandler commandHandler)
    {
        this.commandHandler = commandHandler;
    }

    /**
     * Unlike setPaused, this has no same-value check, so repeated true calls reach transport.open
     * again whenever connect's conditions hold.
     */
    synchronized void setConnected(boolean connected) {
        this.connected = connected;
        if (connected) {
            connect();
        } else {
            disconnectTransport();
        }
    }

    /**
     * The early return makes a repeated call with the current value a no-op.
     */
    public synchronized void setPaused(boolean paused) {
        if (this.paused == paused) {
            return;
        }

        this.paused = paused;
        if (paused) {
            disconnectTransport();
        } else {
            connect();
        }
    }

    /**
     * A call with the current value returns early; a change either reopens through connect or
     * closes the transport.
     */
    public synchronized void setDataCollectionEnabled(boolean enabled) {
        if (this.dataCollectionEnabled == enabled) {
            return;
        }
        this.dataCollectionEnabled = enabled;
        if (enabled) {
            connect();
        } else {
            disconnectTransport();
        }
    }

    /**
     * The flag is set before closing, so later calls from setConnected, setPaused or
     * setDataCollectionEnabled stop at connect's guard.
     */
    public synchronized void stop()
    {
        stopped = true;
        disconnectTransport();
    }
    
    private void disconnectTransport() {
        transport.close();
    }

    /**
     * All four conditions must allow it: for example, with paused false and connected true but
     * data collection disabled, it returns without opening.
     */
    private synchronized void connect() {
        if (stopped || paused || !connected || !this.dataCollectionEnabled) {
            return;
        }
        if (!warned) {
            String message = String.format(strings[41], appName);
            Logger.logImportantInfo(logTag, message);
            if (verbose) {
                // sendStatus goes through sendOrQueue, so before readiness this message is
                // buffered; the lock is reentrant, so calling it while holding it here is allowed.
                sendStatus(strings[39]);
            }
            Logger.logDebug(logTag, strings[40] + this.sessionId);
            warned = true;
        }
        transport.open();
    }

    /**
     * Not synchronized. The type is tested against table entries in a fixed chain, and the first
     * match wins. The error type (except code 8) and any unrecognised type reset the transport.
     */
    public void handleMessage(JSONObject json, AppConfig options) {
        String msgType = json.optString(strings[31]);
        if (msgType == null) {
            Logger.logError(logTag, strings[29]);
            transport.reset();
            return;
        }
        
        if ((msgType.equals(strings[34]))
        ) {
            // Flushes the app state's events first, then asks the command handler, if one is set,
            // to refresh.
            appState.flushEvents();
            if (commandHandler != null) {
                commandHandler.refresh();
            }
        } else if (msgType.equals(strings[22])) {
            logMessage(json);
        } else if (msgType.equals(strings[36])) {
            // handleUnsupported always throws, so the exception propagates out of handleMessage to
            // its caller.
            handleUnsupported(json);
        } else if (msgType.equals(strings[27])) {
            onAppReady();
        } else if (msgType.equals(strings[28])) {
            // ignore
        } else if (msgType.equals(strings[7])) {
            featureSet.reload();
        } else if ((msgType.equals(strings[38]))
        ) {
            // Each message type that needs a command handler logs a local warning and is dropped
            // when none has been set.
            if (commandHandler == null) {
                Logger.logLocalWarning(logTag, strings[25]);
            } else {
                commandHandler.handleRequest(json);
            }
        } else if ((msgType.equals(strings[18]))
        ) {
            if (commandHandler == null) {
                Logger.logLocalWarning(logTag, strings[33]);
            } else {
                commandHandler.applyUpdate(json);
            }
        } else if ((msgType.equals(strings[16]))
        ) {
            if (commandHandler == null) {
                Logger.logLocalWarning(logTag, strings[10]);
            } else {
                commandHandler.executeCommand(json);
            }
        } else if ((msgType.equals(strings[23]))
        ) {
            if (commandHandler == null) {
                Logger.logLocalWarning(logTag, strings[24]);
            } else {
                commandHandler.processQuery(json);
            }
        } else if ((msgType.equals(strings[19]))
        ) {
            if (commandHandler == null) {
                Logger.logLocalWarning(logTag, strings[35]);
            } else {
                // The state is loaded before refresh, so the refresh sees the new state.
                commandHandler.loadState(json);
                commandHandler.refresh();
            }
        } else if (msgType.equals(strings[37])) {
            // Readiness is marked before the flush, so any sendOrQueue call after this sends
            // directly instead of buffering.
            setReady(true);
            ReadyState.markReady();
            flushPendingEvents();
        } else if ((msgType.equals(strings[30]))
        ) {
            if (commandHandler == null) {
                Logger.logLocalWarning(logTag, strings[14]);
            } else {
                commandHandler.handleEvent(json);
            }
        } else if (msgType.equals(strings[9])) {
            try {
                // A nested object is parsed into MetaData, submitted to the app state, and its
                // entries sent as one batch with a Request built from the current app state and
                // settings; parse or API failures are logged and the message is dropped.
                MetaData metadata = MetaData.fromJson(json.getJSONObject(strings[26]), options);
                appState.submitEvent(metadata);
                sendBatch(metadata.getEntries(), new Request(appState.getProfile(), appState.getUserData(), appState.getDeviceData(), appState.getFeatureFlags(), appState.getTestGroups(), SettingsBlock.current(), -1));
            } catch (ApiException e) {
                Logger.logLocalWarning(logTag, strings[6], e);
            } catch (JSONException e) {
                Logger.logLocalWarning(logTag, strings[8], e);
            }
        } else if ( msgType.equals(strings[13]) ) {
            sendVariableKeys();
        } else if (msgType.equals(strings[11])) {
            // Code 8 stops the manager for good and logs an error that names the server only when
            // it differs from the default; other codes are logged and the transport is reset.
            if (json.optInt(strings[21]) == 8) {
                stop();
                String platformPrefix = "";
                if(!ServerConfig.getDefaultServer().equals(transport.getServer())){
                    platformPrefix = strings[32]+transport.getServer();
                }
                Logger.logImportantLocalError(logTag,strings[15]+platformPrefix+strings[17]);
                return;
            }
            Logger.logImportantLocalWarning(logTag, strings[12] + json);
            transport.reset();
        } else {
            Logger.logImportantLocalWarning(logTag, strings[20] + json);
            transport.reset();
        }
    }

    public boolean isConnected() {
        return transport.isConnected();
    }


    /**
     * Wraps the payload under a fixed type value; on a JSON error the message is logged and not
     * sent.
     */
    public void sendMessage(JSONObject json)
    {
        JSONObject envelope = new JSONObject();
        try
        {
            envelope.put(strings[46], strings[45]);
            envelope.put(strings[44], json);
            transport.send(envelope);
        }
        catch (JSONException e)
        {
            Logger.logError(ConnectionManager.logTag, strings[43], e);
        }
    }

    /**
     * Synchronized, so the readiness check and the enqueue cannot interleave with another
     * sendOrQueue call.
     */
    public synchronized void sendOrQueue(JSONObject json)
    {
        if (isReady())
        {
            sendMessage(json);
        } else {
            pendingEvents.add(json);
        }
    }

    /**
     * Called only from handleMessage right after readiness is set.
     */
    private void flushPendingEvents()
    {
        for (JSONObject json : pendingEvents.drain())
        {
            sendMessage(json);
        }
    }

    /**
     * If the expected text field is missing, getString throws and an error is logged instead.
     */
    public void logMessage(JSONObject json)
    {
        try
        {
            String message = json.getString(strings[52]);
            Logger.logImportantLocalInfo(ConnectionManager.logTag, strings[51] + message);
        }
        catch (JSONException e)
        {
            Logger.logError(ConnectionManager.logTag, strings[53], e);
        }
    }

    private void handleUnsupported(JSONObject json)
    {
        throw new UnsupportedOperationException(strings[42]);
    }

    private void onAppReady()
    {
        appState.flushEvents();
    }

    /**
     * Sends an event with its source and properties.
     */
    public void sendEventWithProperties(String event, EventSource source, Map<String, Object> properties)
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put(strings[3], strings[2]);
            json.put(strings[4], event);
            json.put(strings[1], source.getKey());
            json.put(strings[0], new JSONObject(properties));
            sendMessage(json);
        }
        catch (JSONException e)
        {
            Logger.logError(ConnectionManager.logTag, strings[5]);
        }
    }

    public void sendStatus(String message)
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put(strings[48], strings[50]);
            json.put(strings[47], message);
            sendOrQueue(json);
        }
        catch (JSONException e)
        {
            Logger.logError(ConnectionManager.logTag, strings[49]);
        }
    }

    /**
     * Queued like sendStatus; the event log entry is written only if both puts succeed.
     */
    public void sendDuration(long duration)
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put(strings[63], strings[64]);
            json.put(strings[62], duration);
            sendOrQueue(json);
            
            EventLog.logMessage(strings[65]);
        }
        catch (JSONException e)
        {
            Logger.logError(ConnectionManager.logTag, strings[66]);
        }
    }

    /**
     * Providers whose id is null are skipped: ids 5, null and 9 give two entries. Every entry
     * shares the same Request.
     */
    public void sendBatch(List<ArrayProvider> batchList, Request request) {
        try {
            JSONObject json = new JSONObject();
            json.put(strings[55], strings[54]);
            JSONArray values = new JSONArray();
            for (ArrayProvider batch : batchList) {
                Long timestamp = batch.getId();
                if (timestamp == null)
                {
                    continue;
                }
                values.put(new BatchEntry(this, timestamp, batch, request));
            }
            json.put(strings[57], values);
            sendMessage(json);
        } catch (JSONException e) {
            Logger.logError(ConnectionManager.logTag, strings[56]);
        }
    }

    /**
     * Sends only the key names of the filtered attribute map, via transport.send directly, so no
     * envelope is added, unlike sendMessage.
     */
    public void sendVariableKeys() {
        try {
            JSONObject json = new JSONObject();
            json.put(strings[61], strings[59]);
            JSONArray values = new JSONArray();

            for (String key : appState.getAttributesFor(PropertyBag.createEntryFilter()).keySet()) {
                values.put(key);
            }
            json.put(strings[60], values);
            transport.send(json);
        } catch (JSONException e) {
            Logger.logError(ConnectionManager.logTag, strings[58]);
        }

    }

    /**
     * Flattens every list in the variable registry into one array, one entry per variable with its
     * type and default value, and sends it without an envelope.
     */
    public void sendVariables() {
        try {
            JSONObject json = new JSONObject();
            json.put(strings[68], strings[67]);
            JSONArray values = new JSONArray();

            Map<String, List<ApptimizeVar>> varMap = VariableRegistry.getVariables();
            for (List<ApptimizeVar> varList : varMap.values()) {
                for (ApptimizeVar var : varList) {
                    String type = VarUtils.getType(var);
                    Object defaultValue = VarUtils.getDefaultValue(var);
                    JSONObject value = new VariableEntry(this, var, type, defaultValue);
                    values.put(value);
                }
            }
            json.put(strings[69], values);
            transport.send(json);
        } catch (JSONException e) {
            Logger.logError(ConnectionManager.logTag, strings[70]);
        }

    }
}
