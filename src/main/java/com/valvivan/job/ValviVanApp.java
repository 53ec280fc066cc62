package com.valvivan.job;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;

import com.valvivan.job.data.SessionManager;
import com.valvivan.job.util.CrashHandler;

/**
 * Clase Application: instala el manejador de fallos, aplica el tema guardado y
 * configura WorkManager bajo demanda (sin depender de su ContentProvider de arranque).
 */
public class ValviVanApp extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.install(this);
        applyThemeMode(SessionManager.get(this).getThemeMode());
    }

    /** "light" and "dark" force that mode; anything else follows the system. */
    public static void applyThemeMode(String mode) {
        int nightMode;
        if ("light".equals(mode)) {
            nightMode = AppCompatDelegate.MODE_NIGHT_NO;
        } else if ("dark".equals(mode)) {
            nightMode = AppCompatDelegate.MODE_NIGHT_YES;
        } else {
            nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
