/*
 * Writes debug-only diagnostic records as pretty-printed JSON to a text file in the app's files
 * directory. init stores the collaborators and starts a one-second timer, and enable turns logging
 * on. Every logging method returns at once unless both SdkConfig.debugMode and active are set. The
 * log methods build a JSONObject and pass it to write, which opens the file on first use, stamps
 * each line with the tag, fileId and a running lineIndex, and flushes after each record. shutdown
 * writes a last message and closes the file, and a later write reopens it.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLog {
    static final String TAG = EventLog.class.getSimpleName();

    /**
     * Set only by init, and only in debug mode; while context is null, write drops every record.
     */
    private static AppConfig config = null;
    private static Context context = null;
    private static ExperimentManager experimentManager = null;
    private static ViewTracker viewTracker = null;

    static boolean active = false;
    private static boolean startupSent = false;

    static long lastFlushTime = 0;
    private static Timer timer = null;
	private static OutputStreamWriter writer = null;
	/**
	 * Counts output lines across all records and across reopenings; nothing shown resets it.
	 */
	private static int lineIndex = 0;
	private static int fileId = 0;

    private static final String[] STRINGS = decode(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
    }, new int[] {116, 97, 98, 71, 75});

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

    public static void init(AppConfig appConfig, Context androidContext, ExperimentManager experimentManager, ViewTracker viewTracker) {
        if(!SdkConfig.debugMode) return;

        config = appConfig;
        context = androidContext;
        EventLog.experimentManager = experimentManager;
        EventLog.viewTracker = viewTracker;
        // The timer is created only once, so a repeated init replaces the collaborators without
        // adding another FlushTask. The task first runs after 1000 ms and then every 1000 ms on
        // the timer's own thread.
        if(timer==null) {
            timer = new Timer();
            timer.schedule(new FlushTask(), 1000, 1000);
        }
    }

    public static void enable() {
        active = true;
    }

    public synchronized static void shutdown() {
        // The closing message is logged before active is cleared, because logMessage returns when
        // inactive. Because this method is synchronized with write, closing cannot interleave with
        // a record being written.
        logMessage(STRINGS[23]);
        active = false;
		if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
            }
			// A failed close is ignored and the writer is still dropped, so the next write opens a
			// new one.
			writer = null;
		}
    }

    public static void resetFlushTime() {
        lastFlushTime = 0;
    }

    public static void sendStartup() {
        if(!SdkConfig.debugMode) return;
        if(!active) return;

        Log.i(TAG, STRINGS[13]);
        // The startup state is written at most once. startupSent stays false when getCurrentState
        // returns null or toJson throws, so a later call tries again. The config event is written
        // on every call. This method uses experimentManager and viewTracker, so init must have run
        // first.
        if(!startupSent) {
            StartupEvent startupEvent = experimentManager.getCurrentState();
            if(startupEvent!=null) {
                try {
                    write(STRINGS[12], startupEvent.toJson());
                    startupSent = true;
                } catch (JSONException e) {
                }
            }
        }
        Event event = experimentManager.getConfig();
        if(event != null) {
            write(STRINGS[11], event.toJson());
        }
        viewTracker.flush();
    }

    public static void logSimple(String description, Object v) {
        log(description, v, null, null);
    }

    public static void log(String description, Object v, Object extra, Object[] arr) {
        // A nonzero flowFlag limits the loop below to index 0. For example, with three elements
        // and flowFlag 1, at most key "0" is added and the loop stops.
        int flowFlag = Logger.flowFlag;
        if(!SdkConfig.debugMode) return;
        if(!active) return;

		String value = (v==null) ? STRINGS[25] : v.toString();
        // A value containing either marker string is dropped and nothing is written.
        if(value.contains(STRINGS[26]) || value.contains(STRINGS[24])) {
            return;
        }
        JSONObject obj;
        try {
            obj = new JSONObject().put(description, value);
            if (extra != null) {
                obj.put("", extra.toString());
            }
            if (arr != null) {
                for (int i = 0; i < arr.length; i++) {
                    // Null elements are skipped but keep their index, so the keys can have gaps.
                    if (arr[i] != null) obj.put("" + i, arr[i].toString());
                    if (flowFlag != 0) break;
                }
            }
            write("", obj);
        } catch (JSONException e) {
            // If building the object fails, for example because description is null, an empty
            // object is written so the call still leaves a record.
            write("", new JSONObject());
        }
    }

    public static void logStack(String description, Object v) {
        logStackFull(description, v, null, null);
    }

    public static void logStackFull(String description, Object v, Object extra, Object[] arr) {
        int flowFlag = Logger.flowFlag;
        if(!SdkConfig.debugMode) return;
        if(!active) return;

		String value = (v==null) ? STRINGS[14] : v.toString();
        if(value.contains(STRINGS[15]) || value.contains(STRINGS[17])) {
            return;
        }
        JSONObject obj;
        try {
            // The stack trace is the calling thread's, including this method's own frames, and
            // Arrays.toString renders it as one bracketed string.
            obj = new JSONObject().put(description, value).put(STRINGS[16], Arrays.toString(Thread.currentThread().getStackTrace()));
            if (extra != null) {
                obj.put("", extra.toString());
            }
            if (arr != null) {
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] != null) obj.put("" + i, arr[i].toString());
                    if (flowFlag != 0) break;
                }
            }
            write("", obj);
        } catch (JSONException e) {
            write("", new JSONObject());
        }
    }

    public static void logMessage(String message) {
        if(!SdkConfig.debugMode) return;
        if(!active) return;

        JSONObject obj;
        try {
            obj = new JSONObject().
                    put(STRINGS[19], message).
                    put(STRINGS[18], Arrays.toString(Thread.currentThread().getStackTrace()));
            write("", obj);
        } catch (JSONException e) {
            write("", new JSONObject());
        }
    }

    public static void logItems(String description, List<ListItem> items) {
        int flowFlag = Logger.flowFlag;
        if(!SdkConfig.debugMode) return;
        if(!active) return;

        JSONObject obj;
        try {
            JSONArray array = new JSONArray();
            // items must be non-null. As in log, a nonzero flowFlag keeps only the first item.
            for(ListItem item : items) {
                array.put(item.toJson());
                if (flowFlag != 0) break;
            }

            obj = new JSONObject().
                    put(STRINGS[21], description).
                    put(STRINGS[20], Arrays.toString(Thread.currentThread().getStackTrace())).
                    put(STRINGS[22], array);
            write("", obj);
        } catch (JSONException e) {
            write("", new JSONObject());
        }
    }

    /**
     * Synchronized so records from different threads do not interleave and lineIndex stays
     * consistent.
     */
    public synchronized static void write(String tag, JSONObject obj) {
        if(!SdkConfig.debugMode) return;
        if(!active) return;
        if(context==null) return;

		String tagHeader = ""+tag+fileId+""+lineIndex+"";

		// The file is opened lazily in append mode, which keeps earlier contents. Any failure here
		// is logged and leaves writer null, so this record is lost and the next write tries again.
		// Reading fileId needs config, which only init sets.
		if(writer==null) {
			try {
				Logger.logLocalInfo(TAG, STRINGS[3]+ context.getFilesDir().getAbsolutePath());
				File file = new File(context.getFilesDir().getAbsolutePath(), STRINGS[7]);
				writer = new OutputStreamWriter(new FileOutputStream(file, true), STRINGS[0]);
				System.out.println(STRINGS[10]+writer+STRINGS[2]+file);
				fileId = config.getPreferences().getFileId();
                // This nested call re-enters write on the same thread, which Java's reentrant lock
                // allows. Because writer is already set, the fileId message is written before the
                // record that caused the open.
                logMessage(STRINGS[8] + fileId);
			} catch (Exception e) {
				Logger.logLocalError(TAG, STRINGS[4], e);
			}
		}

		if(writer!=null) {
			try {
				// toString(4) pretty-prints with four-space indents, and the result is split on
				// the STRINGS[1] pattern, with each piece numbered separately. For example, three
				// pieces starting at lineIndex 10 are numbered 10, 11 and 12, leaving lineIndex at
				// 13.
				String[] strings = obj.toString(4).split(STRINGS[1]);
				for(int i=0; i<strings.length; i++) {
					String out = ""+tag+fileId+""+lineIndex+STRINGS[6]+strings[i];
					lineIndex++;
					if(writer!=null) {
						try {
							// A failed line write is ignored, but lineIndex has already advanced,
							// so the numbering has a gap.
							writer.write(out + "\n");
						} catch (Exception e) {

						}
					}
				}
				try {
					writer.flush();
				} catch (Exception e) {
				}
			} catch (JSONException e) {
                Logger.logLocalError(TAG, STRINGS[9]+tag+STRINGS[5]+obj, e);
			}
		}

		if(tag.startsWith("")) {
			startupSent = true;
		}
		if(!tag.startsWith("")) {
			resetFlushTime();
		}
    }
}
