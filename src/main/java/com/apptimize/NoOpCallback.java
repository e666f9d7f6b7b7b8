/*
 * Callback whose success and failure handlers do nothing; neither one uses the ExperimentManager
 * it holds.
 */
package com.apptimize;

class NoOpCallback extends Callback {
  final ExperimentManager experimentManager;

  NoOpCallback(ExperimentManager experimentManager) {
    this.experimentManager = experimentManager;
  }

  @Override
  public void onSuccess() {
  }

  @Override
  public void onFailure() {
  }
}
