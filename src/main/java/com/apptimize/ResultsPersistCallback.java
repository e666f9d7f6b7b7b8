/*
 * On success it applies the captured results config to the ExperimentManager and then reports
 * success; on failure it reports failure and applies nothing.
 */
package com.apptimize;

class ResultsPersistCallback extends Callback {
  final ExperimentManager experimentManager;
  final ConfigSource resultsV3;
  final Callback completionCallback;

  ResultsPersistCallback(ExperimentManager experimentManager, ConfigSource resultsV3, Callback completionCallback) {
    this.experimentManager = experimentManager;
    this.resultsV3 = resultsV3;
    this.completionCallback = completionCallback;
  }

  @Override
  public void onSuccess() {
    // The config is applied before completionCallback runs, so later steps observe it.
    experimentManager.applyConfig(resultsV3);
    completionCallback.onSuccess();
  }

  @Override
  public void onFailure() {
    completionCallback.onFailure();
  }
}
