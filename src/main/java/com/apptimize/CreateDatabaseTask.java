/*
 * A task that, when run, opens the given cache database for writing.
 */
package com.apptimize;

final class CreateDatabaseTask extends BaseTask {
    final SqlCacheDatabase database;

    CreateDatabaseTask(SqlCacheDatabase database) {
        this.database = database;
    }

    @Override
    public void run() {
        database.openWritable();
    }
}
