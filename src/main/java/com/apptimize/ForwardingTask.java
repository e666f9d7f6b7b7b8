package com.apptimize;

class ForwardingTask extends BaseTask {
    final BitmapLoader bitmapLoader;

    ForwardingTask(BitmapLoader bitmapLoader) {
        super();
        this.bitmapLoader = bitmapLoader;
    }

    @Override
    public void run() {
        this.bitmapLoader.ensureCacheDir();
    }
}
