/*
 * Holds one process-wide executor that runs tasks on the main thread by posting them to a Handler
 * bound to the main looper. Code on other threads uses it to hand view work to the UI thread.
 */
package ru.quavinia.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Executors shared by the app. mainThread() posts to the main looper.
 */
public class AppExecutors {

    private static final AppExecutors instance = new AppExecutors();

    /**
     * Tasks are always posted rather than run inline, so a task is queued even when execute is
     * called from the main thread itself.
     */
    private final Executor mainThread = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public static AppExecutors getInstance() {
        return instance;
    }

    public Executor mainThread() {
        return mainThread;
    }
}
