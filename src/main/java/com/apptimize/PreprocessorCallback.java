package com.apptimize;

final class PreprocessorCallback extends Callback {
  final PreprocessorChain preprocessors;
  final Callback completionCallback;
  final LoadRequest metaData;

  PreprocessorCallback(
      PreprocessorChain ms,
      Callback cc,
      LoadRequest metaData) {
    this.preprocessors = ms;
    this.completionCallback = cc;
    this.metaData = metaData;
  }

  @Override
  public void onSuccess() {
    if (preprocessors == null) {
      completionCallback.onSuccess();
    } else {
      final ChangeListener cl = (ChangeListener)preprocessors.head();
      cl.onStop(metaData, ConfigSyncManager.createRetryChain(metaData, preprocessors.tail(), completionCallback));
    }
  }

  @Override
  public void onFailure() {
    completionCallback.onFailure();
  }
}
