package com.valvivan.job.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valvivan.job.data.LocalDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Cache persistente de visibilidad de fotos. Se usa desde los bindings de las
 * ListView/RecyclerView porque leer la preferencia no puede hacer E/S
 * síncrona en el hilo principal del adaptador.
 */
public final class PhotoVisibilityStore {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Object LOCK = new Object();
    private static final Map<String, Boolean> VALUES = new HashMap<>();
    private static final Set<String> LOADING = new HashSet<>();
    private static final Map<String, List<Consumer<Boolean>>> CALLBACKS = new HashMap<>();

    private PhotoVisibilityStore() {}

    public static Boolean get(Context context, String scope, String id,
                              Consumer<Boolean> onLoaded) {
        if (context == null || id == null || id.isEmpty()) return true;
        String key = key(scope, id);
        synchronized (LOCK) {
            Boolean cached = VALUES.get(key);
            if (cached != null) return cached;
            if (onLoaded != null)
                CALLBACKS.computeIfAbsent(key, ignored -> new ArrayList<>()).add(onLoaded);
            if (!LOADING.add(key)) return null;
        }
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            boolean visible =
                    LocalDb.get(app).isPhotoVisible(scope, id);
            List<Consumer<Boolean>> callbacks;
            synchronized (LOCK) {
                Boolean existing = VALUES.putIfAbsent(key, visible);
                if (existing != null) visible = existing;
                LOADING.remove(key);
                callbacks = CALLBACKS.remove(key);
            }
            if (callbacks != null) {
                boolean finalVisible = visible;
                for (Consumer<Boolean> callback : callbacks)
                    MAIN.post(() -> callback.accept(finalVisible));
            }
        });
        return null;
    }

    public static void set(Context context, String scope, String id, boolean visible) {
        if (context == null || id == null || id.isEmpty()) return;
        String key = key(scope, id);
        synchronized (LOCK) { VALUES.put(key, visible); }
        Context app = context.getApplicationContext();
        IO.execute(() -> LocalDb.get(app).setPhotoVisible(scope, id, visible));
    }

    private static String key(String scope, String id) {
        return (scope == null ? "" : scope) + '\u0000' + id;
    }
}
