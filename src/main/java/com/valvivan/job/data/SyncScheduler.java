package com.valvivan.job.data;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/** Programa la sincronización en segundo plano. */
public final class SyncScheduler {

    private static final String SYNC_WORK_NAME = "valvivan-sync";

    private SyncScheduler() {}

    /**
     * Runs {@link SyncWorker} once as soon as a network is available. KEEP leaves a sync that is
     * already waiting or running in place instead of stacking another one.
     */
    public static void syncSoon(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(SYNC_WORK_NAME, ExistingWorkPolicy.KEEP, request);
    }
}
