/*
 * A Runnable that looks up the ClipboardManager from the stored context and makes the stored clip
 * the primary clip. Each run replaces whatever the clipboard held.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Puts the clip on the clipboard. */
class ClipDataTask implements Runnable {
    final Context context;
    final ClipData clip;
    final String savedMetadata;

    ClipDataTask(Context context, ClipData clip, String savedMetadata) {
        this.context = context;
        this.clip = clip;
        this.savedMetadata = savedMetadata;
    }

    @Override
    public void run() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
    }
}
