/*
 * Subclasses route list changes through runAdapterUpdate or the notify...Safely methods, which
 * pair a data mutation with its notify call and always run the two together. The pair runs at once
 * on the main thread when the attached list isn't computing layout. From another thread it is
 * posted to the main looper, and during layout it reposts itself to the RecyclerView until the
 * pass ends. attachedRecyclerView, kept up to date by attach and detach, is the only list checked.
 */
package com.valvivan.job.adapter;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter base que pospone las actualizaciones de datos mientras el
 * RecyclerView está calculando layout y las lleva al hilo principal.
 */
public abstract class SafeRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private RecyclerView attachedRecyclerView;

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attachedRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // The reference is cleared only for the same list, so a detach from an older list doesn't
        // drop a newer attachment.
        if (attachedRecyclerView == recyclerView) {
            attachedRecyclerView = null;
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }

    protected final void runAdapterUpdate(Runnable mutation, Runnable notifyChange) {
        runWhenSafe(mutation, notifyChange);
    }

    protected final void runAdapterMutation(Runnable mutation) {
        runWhenSafe(mutation, () -> { });
    }

    public final void notifyDataSetChangedSafely() {
        runWhenSafe(() -> { }, super::notifyDataSetChanged);
    }

    public final void notifyItemChangedSafely(int position) {
        runWhenSafe(() -> { }, () -> super.notifyItemChanged(position));
    }

    public final void notifyItemInsertedSafely(int position) {
        runWhenSafe(() -> { }, () -> super.notifyItemInserted(position));
    }

    public final void notifyItemRemovedSafely(int position) {
        runWhenSafe(() -> { }, () -> super.notifyItemRemoved(position));
    }

    private void runWhenSafe(Runnable mutation, Runnable notifyChange) {
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                RecyclerView recyclerView = attachedRecyclerView;
                // Posting the same Runnable again retries after the current layout pass; with no
                // attached list, nothing is checked and it runs right away.
                if (recyclerView != null && recyclerView.isComputingLayout()) {
                    recyclerView.post(this);
                    return;
                }

                // The mutation and its notification run back to back, so the data never differs
                // from what the RecyclerView was last told.
                mutation.run();
                notifyChange.run();
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            guarded.run();
        } else {
            MAIN_HANDLER.post(guarded);
        }
    }
}
