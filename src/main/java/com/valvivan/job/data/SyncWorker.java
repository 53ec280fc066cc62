/*
 * Background worker that runs one blocking repository sync. It reports success without syncing in
 * demo mode, when logged out, or with data saver on. A NO_CONNECTION failure asks WorkManager to
 * retry, while any other failure is reported as success, so it is not retried.
 */
package com.valvivan.job.data;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SyncWorker extends Worker {
    public SyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SessionManager session = SessionManager.get(ctx);
        if (session.isDemoMode() || !session.isLoggedIn() || session.isDataSaver()) {
            return Result.success();
        }
        ApiResult<?> result = Repository.get(ctx).syncNowSync();
        if (result.ok) {
            return Result.success();
        }
        if ("NO_CONNECTION".equals(result.errorCode)) {
            return Result.retry();
        }
        return Result.success();
    }
}
