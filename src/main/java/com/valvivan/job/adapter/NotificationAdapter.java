/*
 * Shows notifications as rows in a RecyclerView, each with a title, a body, a relative time, an
 * unread dot and an icon picked from the notification type. setItems copies the incoming list and
 * swaps it in through the base class's runAdapterUpdate, so the swap and the full refresh run
 * together on the main thread and not while layout is being computed. Row taps and delete taps go
 * to the Listener. Each row fades in once, the first time its position is reached after a reload.
 */
package com.valvivan.job.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valvivan.job.R;
import com.valvivan.job.model.AppNotification;
import com.valvivan.job.ui.UiUtils;
import com.valvivan.job.util.AnimUtils;
import com.valvivan.job.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends SafeRecyclerViewAdapter<NotificationAdapter.Holder> {

    public interface Listener {
        void onNotificationClick(AppNotification item);
        void onNotificationDelete(AppNotification item);
    }

    private final List<AppNotification> items = new ArrayList<>();
    /**
     * Highest position that has already played its entrance animation; -1 means none, so after
     * each reload every position from 0 up animates once again.
     */
    private int lastAnimatedPosition = -1;
    private final Listener listener;

    public NotificationAdapter(Listener listener) {
        this.listener = listener;
    }

    public void setItems(List<AppNotification> list) {
        // The list is copied before the update is queued, so later changes by the caller can't
        // reach the adapter while it waits; null becomes an empty list.
        List<AppNotification> snapshot = list == null ? new ArrayList<>() : new ArrayList<>(list);
        runAdapterUpdate(() -> {
            items.clear();
            items.addAll(snapshot);
            lastAnimatedPosition = -1;
        }, this::notifyDataSetChanged);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        AnimUtils.resetItemState(holder.itemView);
        AppNotification n = items.get(position);
        holder.title.setText(n.title);
        holder.body.setText(n.body);
        holder.date.setText(TextUtils.timeAgo(n.createdAt));
        holder.dot.setVisibility(n.read ? View.GONE : View.VISIBLE);
        UiUtils.setDebouncedClickListener(holder.delete, v -> listener.onNotificationDelete(n));

        // Icono según tipo
        String type = n.type != null ? n.type : "";
        int iconRes;
        // A null type has become an empty string so the switch can't throw, and it falls to the
        // bell icon like any unknown type.
        switch (type) {
            case "new_offer":                  iconRes = R.drawable.ic_briefcase;    break;
            case "interview_invitation":       iconRes = R.drawable.ic_calendar;     break;
            case "offer_expiring":             iconRes = R.drawable.ic_clock;        break;
            case "report_received":
            case "security_alert":             iconRes = R.drawable.ic_alert;        break;
            case "application_status_changed":
            case "worker_interested":          iconRes = R.drawable.ic_users;        break;
            default:                           iconRes = R.drawable.ic_bell;         break;
        }
        holder.icon.setImageResource(iconRes);

        // Read rows are dimmed, and this alpha is read back below and passed to fadeSlideIn.
        holder.itemView.setAlpha(n.read ? 0.75f : 1f);
        UiUtils.setDebouncedClickListener(holder.itemView, v -> {
            if (listener != null) listener.onNotificationClick(n);
        });

        int adapterPosition = holder.getBindingAdapterPosition();
        // Only rows past lastAnimatedPosition animate, so scrolling back up doesn't replay the
        // effect. The delay grows by 40 per position and is capped at position 6: position 2 waits
        // 80 and position 9 waits 240.
        if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition > lastAnimatedPosition) {
            lastAnimatedPosition = adapterPosition;
            AnimUtils.fadeSlideIn(holder.itemView, Math.min(adapterPosition, 6) * 40L, holder.itemView.getAlpha());
        }
    }

    @Override
    public void onViewRecycled(@NonNull Holder holder) {
        super.onViewRecycled(holder);
        // Clears animation state left on the view so its next bind starts from the reset state.
        AnimUtils.resetItemState(holder.itemView);
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title, body, date;
        View dot;
        ImageView delete;
        Holder(@NonNull View v) {
            super(v);
            icon  = v.findViewById(R.id.type_icon);
            title = v.findViewById(R.id.notif_title);
            body  = v.findViewById(R.id.notif_body);
            date  = v.findViewById(R.id.notif_date);
            dot   = v.findViewById(R.id.unread_dot);
            delete = v.findViewById(R.id.btn_delete_notification);
        }
    }
}
