/*
 * Gathers the image URIs referenced by a list of changes, fetches each one by its scheme, and
 * keeps the resulting drawables in memory. Data flows from load through resolveUris, where
 * per-scheme decoders fill the shared resultCache. It then goes to fetch, which stamps a new
 * request id, marks URIs pending, and hands each one to the listener or to BitmapLoader. Bitmaps
 * come back through deliverBitmap, from the loader or from handleResponse. storeBitmap clears the
 * pending entry, and finishRequest enqueues a BatchCompletionTask once nothing is pending for the
 * current id. Every method that touches the pending set, the maps or the counter is synchronized
 * on this instance, except handleResponse and onStop.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads and caches the drawables referenced by changes.
 */
public class DrawableLoader implements ChangeListener, Stopwatch
{
    static final String logTag = DrawableLoader.class.getSimpleName();
    /**
     * Filled by the static initializer; entries serve as log text, JSON keys in handleResponse,
     * and scheme names compared in fetch.
     */
    private static final String[] strings;

    /**
     * Its members key the decoders map and decide what isSupported accepts.
     */
    private static final Set<String> schemes;

    public static boolean isSupported(String scheme)
    {
        return schemes.contains(scheme);
    }

    private final Context context;
    private final ActivityDispatcher dispatcher;
    final AppConfig appConfig;

    final BitmapLoader loader;
    final DiskCache diskCache;
    /**
     * Holds each drawable strongly, so its reverse entry in the weak drawableUris map lasts at
     * least as long as this entry.
     */
    Map<URI, Drawable> drawables = new HashMap<>();
    Map<Drawable, URI> drawableUris = new WeakHashMap<>();

    /**
     * Set of URIs that are being loaded using the current global request.
     */
    private Set<URI> pendingUris = new HashSet<>();

    /**
     * The current global request id, incremented whenever a fetch starts.
     */
    private int requestCounter;

    /**
     * Map from URI to its request ID.
     */
    private Map<URI, Integer> requestIds = new HashMap<>();

    /**
     * Map from request ID to list of callbacks to call when that request is
     * complete.
     */
    Map<Integer, List<Callback>> callbacks = new ConcurrentHashMap<>();

    /**
     * Receives requests for URIs whose scheme matches strings[9]; while it is null such URIs are
     * only added to pendingUris.
     */
    LoadListener listener;

    private Map<String, ValueDecoder> decoders;

    EventTracker monitor;

    EventTracker tracker;

    /**
     * Shared by every decoder and reset at the start of each resolveUris call, so it only reflects
     * the latest set of items resolved.
     */
    private ResultCache resultCache;

    public DrawableLoader(
        Context context,
        ActivityDispatcher dispatcher,
        ExecutorService executor,
        ConnectivityMonitor connectivity,
        AppConfig appConfig)
    {
        // Captures the static flag before the constructor may flip it, so this constructor's loop
        // uses the old value.
        boolean verbose = DrawableLoader.verbose;
        this.diskCache = new DiskCache();
        requestCounter = 0;
        this.context = context.getApplicationContext();
        this.dispatcher = dispatcher;
        this.appConfig = appConfig;
        // If either handler lookup throws NoSuchMethodException, both trackers are rebuilt without
        // any handler.
        try {
            tracker = new EventTrackerBuilder(this)
                .addHandler(strings[26],
                    DrawableLoader.class.getDeclaredMethod("",
                        String.class))
                .build(appConfig.getTaskFactory());
            monitor = new EventTrackerBuilder(this)
                .addHandler(strings[24],
                    DrawableLoader.class.getDeclaredMethod("",
                        String.class))
                .build(appConfig.getTaskFactory());
        } catch (NoSuchMethodException error) {
            Logger.logImportantError(logTag, strings[25], error);
            tracker = new EventTrackerBuilder(this).build(appConfig.getTaskFactory());
            monitor = new EventTrackerBuilder(this).build(appConfig.getTaskFactory());
        }

        // The loader reports results with the request id it was given, so disk and network loads
        // complete through the same deliverBitmap path as handleResponse.
        loader = new BitmapLoader(new LoaderCallback() {
            @Override
            public void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
                deliverBitmap(uri, bitmap, requestId);
            }
        }, context, executor, connectivity, diskCache);

        resultCache = new ResultCache();

        decoders = new HashMap<>();

        // Every decoder gets the same resultCache, so URIs from all schemes collect in one place.
        for (String scheme : schemes) {
            decoders.put(scheme, ValueDecoder.create(resultCache));

            if (verbose)
                break;
        }

        // Each construction with the toggle set inverts the static flag, so two constructions in a
        // row turn it on and then off again.
        if (BuildConfig.toggle)
            DrawableLoader.verbose = !verbose;
    }

    public Resources getResources()
    {
        return context.getResources();
    }

    public void setListener(LoadListener listener)
    {
        this.listener = listener;
    }

    /**
     * Hands the payload to the converter if it has the converter's source type.
     * @param converter Non-null decoder instance.
     * @param payload JSON data of the expected class.
     */
    private static <S,T> void applyJson(Converter<S,T> converter, Object payload)
        throws JSONException
    {
        Logger.logLocalDebug(logTag, strings[23]
             + converter + strings[22]
             + payload);
        // On a type match with verbose false the method returns; on a mismatch it throws
        // JSONException, which resolveUris uses to try the subtype converter.
        if (converter.getSourceType().isInstance(payload)) {
            converter.convertFrom(converter.getSourceType().cast(payload));
            if (!verbose)
                return;
        }
        throw new JSONException(strings[21] + payload);
    }

    /**
     * Applies the decoder for each JsonMessage change whose type has one, and leaves other changes
     * alone; the decoders record URIs in resultCache, which is what gets returned.
     */
    synchronized List<URI> resolveUris(List<ListItem> items)
    {
        boolean verbose = DrawableLoader.verbose;
        List<Change> changes = ListItem.getChanges(items);
        resultCache.reset();

        for (Change change : changes) {
            try {
                if (change instanceof JsonMessage) {
                    JsonMessage message = (JsonMessage) change;

                    if (decoders.containsKey(message.getType())) {
                        ValueDecoder decoder = decoders.get(message.getType());

                        try {
                            applyJson(decoder, message.getValue());
                        } catch (JSONException error) {
                            // Chosen from the message's subtype; may be null, in which case the
                            // original error is only logged.
                            Converter converter = decoder.converterFor(message.getSubtype());

                            // Fall back to a converter chosen by the message's subtype.
                            if (null != converter) {
                                applyJson(converter, message.getValue());
                                if (!verbose)
                                    continue;
                            }
                            Logger.logImportantWarning(logTag, strings[12],
                                error);
                        }
                    }
                }
            } catch (JSONException | RequestException error) {
                // A failure on one change is logged and the loop goes on to the next change, so
                // one bad message does not drop the others.
                Logger.logImportantWarning(logTag, strings[11], error);
            }

            if (verbose)
                break;
        }

        Logger.logLocalDebug(logTag, strings[10]
            + resultCache.getUris());

        return resultCache.getUris();
    }

    /**
     * When no URIs are referenced, the callback succeeds at once with no request id issued.
     */
    public void load(List<ListItem> items, Callback callback)
    {
        List<URI> uris = resolveUris(items);

        if (uris.isEmpty()) {
            callback.onSuccess();
            if (!verbose)
                return;
        }

        fetch(uris, callback);
    }

    /**
     * Incrementing the counter and clearing pendingUris and callbacks supersedes any request in
     * flight. For example, if request 3 is running and this makes the counter 4, a bitmap later
     * delivered with id 3 is still stored, but finishRequest(3) returns without completing
     * anything.
     */
    private synchronized void fetch(List<URI> uris, Callback callback)
    {
        boolean verbose = DrawableLoader.verbose;
        requestCounter++;
        pendingUris.clear();
        callbacks.clear();

        for (URI uri : uris) {

            // This uri has already been loaded successfully so nothing to do here.
            if (drawables.containsKey(uri) && ! verbose)
                continue;

            Logger.logImportantDebug(logTag, strings[7] + uri);
            // Marked pending before dispatch; the URI leaves the set through storeBitmap or the
            // strings[5] branch.
            pendingUris.add(uri);

            String scheme = uri.getScheme();

            handled: {
                if (scheme.equals(strings[9])) {
                    if (listener == null)
                        break handled;
                    // Recorded so handleResponse can later find the request id for this URI's
                    // reply.
                    requestIds.put(uri, requestCounter);
                    listener.requestImage(uri);
                    if (!verbose)
                        break handled;
                }

                if (scheme.equals(strings[6]) || scheme.equals(strings[4])) {
                    loader.loadImage(uri, requestCounter);
                    if (!verbose)
                        break handled;
                }

                // URIs with this scheme need no loading and are dropped from pending straight
                // away.
                if (scheme.equals(strings[5])) {
                    pendingUris.remove(uri);
                    if (!verbose)
                        break handled;
                }

                // Reached for schemes none of the branches handled; the URI stays in pendingUris.
                Logger.logWarning(logTag, strings[8] + uri);
            }

            if (verbose)
                break;
        }

        // The callback is registered only after every URI is dispatched. The immediate
        // finishRequest completes the batch right away when nothing is pending, for example when
        // every URI was already in drawables.
        callbacks.put(requestCounter, new ArrayList<Callback>());
        callbacks.get(requestCounter).add(callback);

        finishRequest(requestCounter);
    }

    /**
     * If the given request is still the current one and none of its URIs are
     * pending any more, queue the completion of its callbacks.
     */
    private synchronized void finishRequest(int requestId)
    {
        // Late results from a superseded request are stored by the caller but never complete a
        // batch.
        if (requestId != requestCounter)
            return;

        if (pendingUris.isEmpty()) {
            // The disk cache is flushed each time a batch finishes.
            dispatcher.enqueue(new BatchCompletionTask(this, requestId));
            diskCache.flush();
        }
    }


    private synchronized void storeBitmap(URI uri, Bitmap bitmap)
    {
        // Wraps the bitmap with the application's resources so the drawable is not tied to any
        // activity.
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);

        diskCache.update(uri);
        drawables.put(uri, drawable);
        drawableUris.put(drawable, uri);
        pendingUris.remove(uri);
    }

    /**
     * Both the BitmapLoader callback and handleResponse route through here, keeping
     * store-then-finish as one locked step.
     */
    final synchronized void deliverBitmap(URI uri, Bitmap bitmap, int requestId)
    {
        Logger.logImportantInfo(logTag, strings[27]
             + uri);
        storeBitmap(uri, bitmap);
        finishRequest(requestId);
    }

    /**
     * Rejects strings lacking the strings[1] prefix with IOException, then Base64-decodes the text
     * after the first strings[3].length() characters.
     */
    private byte[] decodeDataUri(String uri)
        throws IOException
    {
        if (!uri.startsWith(strings[1]))
            throw new IOException(strings[2]
                 + uri);

        String base64 = uri.substring(strings[3].length());
        return Base64Codec.decode(base64);
    }

    /**
     * Reads the encoded image and its URI from the response and decodes the bitmap; a JSON, decode
     * or URI error is logged at info level and the response is dropped.
     */
    public void handleResponse(JSONObject response)
    {
        try {
            byte[] base64image = decodeDataUri(response.getString(strings[18]));
            int length = base64image.length;
            final Bitmap bitmap = BitmapFactory.decodeByteArray(base64image, 0, length);
            final URI uri = new URI(response.getString(strings[13]));

            // Raw bytes go to the disk cache even when no request is waiting for this URI, so a
            // later load can read them from disk.
            diskCache.store(uri, base64image);

            if (requestIds.containsKey(uri)) {
                final int requestId = requestIds.get(uri);
                deliverBitmap(uri, bitmap, requestId);
                if (!verbose)
                    return;
            }
            Logger.logImportantInfo(logTag, strings[17] + uri);
        } catch (JSONException error) {
            Logger.logInfo(logTag, strings[14],
                error);
        } catch (IOException error) {
            Logger.logInfo(logTag, strings[16],
                error);
        } catch (URISyntaxException error) {
            Logger.logInfo(logTag, strings[15],
                 error);
        }
    }

    @Override
    public void onStart(LoadRequest batch, Callback callback)
    {
        load(batch.getItems(), callback);
    }

    /**
     * Loads the batch's drawables from already cached bitmaps only.
     */
    @Override
    public void onStop(LoadRequest batch, Callback callback)
    {
        // Uses only bitmaps the loader can read from cache and starts no fetch; the callback
        // succeeds directly rather than through BatchCompletionTask.
        boolean verbose = DrawableLoader.verbose;
        for (URI uri : resolveUris(batch.getItems())) {
            Bitmap bitmap = loader.readCachedBitmap(uri);

            if (bitmap == null) {
                Logger.logWarning(logTag, String.format(strings[19], uri));
                if (!verbose)
                    continue;
            }

            storeBitmap(uri, bitmap);

            if (verbose)
                break;
        }

        callback.onSuccess();
    }

    public Session newSession()
    {
        return new DrawableUriMapper(this);
    }

    /**
     * Whether every URI referenced by the given items already has a drawable.
     */
    public synchronized boolean isCached(List<ListItem> items)
    {
        // Calls resolveUris, so it also resets resultCache; an item list that references no URIs
        // counts as cached.
        boolean verbose = DrawableLoader.verbose;
        for (URI uri : resolveUris(items)) {
            if (!drawables.containsKey(uri))
                return false;

            if (verbose)
                break;
        }

        return true;
    }

    /**
     * An unparsable string is only logged; a valid URI is passed to diskCache.update.
     */
    private void evictUri(String imageUri)
    {
        URI uri = null;

        try {
            uri = new URI(imageUri);
        } catch (URISyntaxException error) {
            Logger.logImportantWarning(logTag, strings[0], error);
        }

        if (null != uri)
            diskCache.update(uri);
    }

    /**
     * Verifies the calling thread with the task factory, then fetches one URI with a new
     * UriCallback; because fetch resets pending state, this supersedes any batch in progress.
     */
    private void fetchUri(String imageUri)
    {
        this.appConfig.getTaskFactory().checkThread();
        URI uri = null;

        try {
            uri = new URI(imageUri);
        } catch (URISyntaxException error) {
            Logger.logImportantWarning(logTag, strings[20], error);
        }

        if (null != uri) {
            List<URI> uris = new LinkedList<>();
            uris.add(uri);

            fetch(uris, new UriCallback());
        }
    }

    /**
     * The Stopwatch methods do no timing: elapsed always returns zero, and start, stop and reset
     * do nothing.
     */
    @Override
    public long elapsed()
    {
        return 0L;
    }

    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public void reset()
    {
    }

    static
    {
        // XOR-decodes the string table.
        String[] table = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };

        // Each character is XORed with a key picked by its position mod 5; for example, position 7
        // gives 7 % 5 = 2, so key 109. The result is interned, so equal entries share one
        // instance.
        for (int index = 0; index < table.length; index++) {
            char[] chars = table[index].toCharArray();

            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 35;
                        break;
                    case 1:
                        key = 84;
                        break;
                    case 2:
                        key = 109;
                        break;
                    case 3:
                        key = 81;
                        break;
                    default:
                        key = 3;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }

            table[index] = new String(chars).intern();
        }
        strings = table;

        // Wrapped as unmodifiable so callers of isSupported cannot change it.
        schemes = Collections.unmodifiableSet(new SchemeSet());
    }

    /**
     * Flipped on construction when BuildConfig.toggle is set; when true,
     * loops stop after their first element.
     */
    public static boolean verbose;
}
