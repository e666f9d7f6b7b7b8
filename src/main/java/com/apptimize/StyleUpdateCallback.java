/*
 * On success it schedules a StyleUpdateTask on the view tracker's dispatcher, passing this
 * callback with its style version and style list. Failure is ignored.
 */
package com.apptimize;

import java.util.List;

class StyleUpdateCallback extends Callback {
  final ViewTracker viewTracker;
  final Integer styleVersion;
  final List styles;

  StyleUpdateCallback(
      ViewTracker viewTracker,
      Integer styleVersion,
      List styles) {
    this.viewTracker = viewTracker;
    this.styleVersion = styleVersion;
    this.styles = styles;
  }

  @Override
  public void onSuccess() {
    viewTracker.dispatcher.scheduleTask(new StyleUpdateTask(this));
  }

  @Override
  public void onFailure() {
  }
}
