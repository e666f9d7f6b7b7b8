package com.apptimize;

final class CreateDatabaseTask extends BaseTask {
    final SqlCacheDatabase this$0;

    CreateDatabaseTask(SqlCacheDatabase database) {
        this$0 = database;
    }

    @Override
    public void run() {
        this$0.openWritable();
    }
}
