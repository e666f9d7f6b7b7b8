/*
 * Task that, when run, asks the bitmap loader to ensure its cache directory on the executing
 * thread.
 */
package com.apptimize;

class CacheDirTask extends BaseTask {
    final BitmapLoader bitmapLoader;

    CacheDirTask(BitmapLoader bitmapLoader) {
        super();
        this.bitmapLoader = bitmapLoader;
    }

    @Override
    public void run() {
        this.bitmapLoader.ensureCacheDir();
    }
}
