/*
 * Steps through a chain of preprocessors. On success the metadata goes to the head listener's
 * onStop, along with a callback built by ConfigSyncManager.createRetryChain from the rest of the
 * chain and the completion callback. A null chain or any failure goes straight to the completion
 * callback.
 */
package com.apptimize;

final class PreprocessorCallback extends Callback {
  final PreprocessorChain<ChangeListener> preprocessors;
  final Callback completionCallback;
  final LoadRequest metaData;

  PreprocessorCallback(
      PreprocessorChain<ChangeListener> preprocessors,
      Callback completionCallback,
      LoadRequest metaData) {
    this.preprocessors = preprocessors;
    this.completionCallback = completionCallback;
    this.metaData = metaData;
  }

  @Override
  public void onSuccess() {
    // A null chain means there is nothing left to run, so success is reported directly.
    if (preprocessors == null) {
      completionCallback.onSuccess();
    } else {
      final ChangeListener listener = preprocessors.head();
      listener.onStop(metaData, ConfigSyncManager.createRetryChain(metaData, preprocessors.tail(), completionCallback));
    }
  }

  @Override
  public void onFailure() {
    completionCallback.onFailure();
  }
}
