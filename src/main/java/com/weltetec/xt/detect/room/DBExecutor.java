/*
 * Serializes database work on one background thread: execute builds the PTDatabase on first use
 * and hands it to the callback, while close shuts it and clears the field so the next execute
 * builds a new one. Tasks run in submission order, and any Throwable is logged, not rethrown.
 */
package com.weltetec.xt.detect.room;

import androidx.core.util.Consumer;

import com.weltetec.xt.detect.room.database.PTDatabase;

import app.util.Assertions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DBExecutor {
    private static final ExecutorService dbService = Executors.newSingleThreadExecutor();

    /**
     * Read and written only by tasks on dbService, so it needs no locking.
     */
    private static PTDatabase database;

    public static void execute(Consumer<PTDatabase> consumer) {
        dbService.execute(() -> {
            try {
                if (database == null) {
                    database = PTDatabase.build();
                }
                if (consumer != null) {
                    consumer.accept(database);
                }
            } catch (Throwable t) {
                Assertions.logThrowable(t);
            }
        });
    }

    public static void close() {
        dbService.execute(() -> {
            try {
                if (database != null) {
                    database.close();
                    database = null;
                }
            } catch (Throwable t) {
                Assertions.logThrowable(t);
            }
        });
    }


}
