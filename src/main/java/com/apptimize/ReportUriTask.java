/*
 * Sends one JSON message with a fixed key/value pair and the target URI's string form to a
 * LoadListener. The static initializer decodes four strings into jsonKeys: slot 0 is the warning
 * message used if building the JSON fails, slots 1 and 3 are keys, and slot 2 is the value stored
 * under slot 1's key.
 */
package com.apptimize;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

class ReportUriTask extends BaseTask {
    final LoadListener loadListener;
    /**
     * Four entries, filled in slot order 0 through 3 by the static initializer.
     */
    private static final String[] jsonKeys;
    final URI uri;

    static {
        // Unmasks the four string constants with a repeating five-value XOR key.
        String[] values = new String[4];
        String[] target = values;
        int slot = 0;
        String encoded = "";
        // Step -1 marks the first string; each finished string moves step and slot on by one.
        int step = -1;
        decoding: while (true) {
            // The step is captured before decoding because the switch below overwrites step for
            // the next string.
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int index = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            // Each string uses the same per-character loop: length one starts at the XOR step,
            // other lengths at the bound check.
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int position = index;
                    while (true) {
                        char ch = work[position];
                        int key;
                        // For index 8, 8 % 5 = 3, so the key is 46; the index restarts at zero for
                        // each string.
                        switch (index % 5) {
                            case 0:
                                key = 101;
                                break;
                            case 1:
                                key = 124;
                                break;
                            case 2:
                                key = 48;
                                break;
                            case 3:
                                key = 46;
                                break;
                            default:
                                key = 12;
                                break;
                        }
                        work[position] = (char) (ch ^ key);
                        index++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        position = limit;
                    }
                    mode = 1;
                    continue;
                }
                if (limit <= index) {
                    String decoded = new String(buffer).intern();
                    // Trace: step -1 takes the default branch and fills slot 0, then steps 0, 1
                    // and 2 fill slots 1, 2 and 3; step 2 publishes the array and leaves the outer
                    // loop.
                    switch (currentStep) {
                        case 0:
                            target[slot] = decoded;
                            target = values;
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue decoding;
                        case 1:
                            target[slot] = decoded;
                            target = values;
                            slot = 3;
                            encoded = "";
                            step = 2;
                            continue decoding;
                        case 2:
                            target[slot] = decoded;
                            jsonKeys = values;
                            break decoding;
                        default:
                            target[slot] = decoded;
                            target = values;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue decoding;
                    }
                }
                mode = 0;
            }
        }
    }

    ReportUriTask(LoadListener listener, URI targetUri) {
        loadListener = listener;
        uri = targetUri;
    }

    @Override
    public void run() {
        // If put throws JSONException, send is skipped and the warning is logged with jsonKeys[0].
        try {
            JSONObject json = new JSONObject();
            json.put(jsonKeys[1], jsonKeys[2]);
            json.put(jsonKeys[3], uri.toString());
            loadListener.send(json);
        } catch (JSONException jsonException) {
            Logger.logWarning(LoadListener.logTag, jsonKeys[0], jsonException);
        }
    }
}
