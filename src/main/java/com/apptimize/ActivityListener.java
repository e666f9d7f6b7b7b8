/*
 * Callback interface that is handed a single Activity through onActivity.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityListener {

    void onActivity(Activity activity);
}
