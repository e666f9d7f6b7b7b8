package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Puts the clip on the clipboard. */
class ClipDataTask implements Runnable {
    final Context val$context;
    final ClipData val$clip;
    final String val$savedMetadata;

    ClipDataTask(Context context, ClipData clip, String savedMetadata) {
        this.val$context = context;
        this.val$clip = clip;
        this.val$savedMetadata = savedMetadata;
    }

    @Override
    public void run() {
        ClipboardManager clipboard = (ClipboardManager) val$context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(val$clip);
    }
}
