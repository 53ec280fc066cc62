/*
 * Turns a list of public comments into a flat list of RecyclerView rows of three kinds: day
 * separators, comment cards and rows that show or hide replies. Each setter stores its state
 * through the base adapter's update helpers, and the ones that change which rows exist call
 * rebuildRows. rebuildRows dedupes the comments, indexes them by id and by parent, and flattens
 * the threads using the set of expanded ids. It can keep only threads still waiting for a reply,
 * then appends rows depth-first, adding a day row whenever the day changes. onCreateViewHolder
 * builds every view in code, and onBindViewHolder fills it from the Row at that position and
 * forwards taps to the Listener.
 */
package com.valvivan.job.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvivan.job.model.PublicComment;
import com.valvivan.job.ui.UiUtils;
import com.valvivan.job.util.CommentThreads;
import com.valvivan.job.util.NetworkImageLoader;
import com.valvivan.job.util.TextUtils;
import com.valvivan.job.util.UserColors;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rows list is the only source for the item count, the view types and binding, so anything
 * that changes rows has to be followed by a refresh of the adapter.
 */
public class MessageAdapter extends SafeRecyclerViewAdapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final Listener listener;
    /**
     * Ids of comments whose replies are shown. rebuildRows never clears this set, so expansion
     * survives new lists passed to setComments. Entries are added by taps on a replies row and by
     * expandAncestorsFor.
     */
    private final Set<String> expandedIds = new HashSet<>();
    /**
     * The last list given to setComments, still raw: duplicates are removed only when the rows are
     * rebuilt.
     */
    private List<PublicComment> comments = new ArrayList<>();
    /**
     * The flattened display list. An index here is an adapter position.
     */
    private final List<Row> rows = new ArrayList<>();
    private final int highlightColor;
    private final int onSurfaceColor;
    /**
     * Day key of the last date row appended during the current rebuild.
     */
    private String lastDayKey = "";
    private boolean singleEntity;
    private boolean waitingFilter;
    private String currentUserId = "";
    private String selectedId = "";
    private String targetId = "";
    private boolean ownsEntity;
    /**
     * Maps a parent comment id to its direct replies. It is refilled on every rebuild and read by
     * latestInThread and descendantCount.
     */
    private final Map<String, List<PublicComment>> children = new java.util.HashMap<>();
    /**
     * Deduplicated comments by id from the last rebuild. expandAncestorsFor walks parent links
     * through it.
     */
    private final Map<String, PublicComment> byId = new java.util.HashMap<>();

    /**
     * Tap callbacks from comment rows. The two default methods let an implementer supply only the
     * first three.
     */
    public interface Listener {
        void onSelect(PublicComment comment);
        void onReply(PublicComment comment);
        void onDelete(PublicComment comment);
        /** Solicitud de borrado, con la cantidad de comentarios descendientes. Por defecto delega en onDelete(comment). */
        default void onDelete(PublicComment comment, int descendantCount) { onDelete(comment); }
        /** Salto desde la etiqueta "Respondiendo a" al comentario padre. Por defecto delega en onSelect. */
        default void onJumpTo(PublicComment comment) { onSelect(comment); }
    }
    /**
     * Row types. Row.type holds one of these, and getItemViewType returns it unchanged.
     */
    private static final int TYPE_COMMENT = 0;
    private static final int TYPE_MORE = 1;
    private static final int TYPE_DATE = 2;

    /**
     * Both theme colours are resolved once here and reused on every bind.
     */
    public MessageAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.highlightColor = UiUtils.resolveThemeColor(context, com.google.android.material.R.attr.colorTertiary);
        this.onSurfaceColor = UiUtils.resolveThemeColor(context, com.google.android.material.R.attr.colorOnSurface);
    }

    /**
     * The list is copied, so later changes to the caller's list are not seen until the next call.
     * A null list becomes an empty one.
     */
    public void setComments(List<PublicComment> value) {
        List<PublicComment> copy = value == null ? new ArrayList<>() : new ArrayList<>(value);
        runAdapterUpdate(() -> {
            comments = copy;
            rebuildRows();
        }, this::notifyDataSetChanged);
    }

    /**
     * No rebuild happens here, because this flag only hides or shows the entity chip during
     * binding.
     */
    public void setSingleEntity(boolean singleEntity) {
        runAdapterUpdate(() -> this.singleEntity = singleEntity, this::notifyDataSetChanged);
    }

    /**
     * A rebuild is needed because the filter decides which root threads get appended at all.
     */
    public void setWaitingFilter(boolean waitingFilter) {
        runAdapterUpdate(() -> {
            this.waitingFilter = waitingFilter;
            rebuildRows();
        }, this::notifyDataSetChanged);
    }

    /**
     * Counts only comment rows, leaving out date and replies rows, as of the last rebuild.
     */
    public int getVisibleCommentCount() {
        int count = 0;
        for (Row row : rows) {
            if (row.type == TYPE_COMMENT) {
                count++;
            }
        }
        return count;
    }

    /**
     * Selection only changes the highlight applied while binding, so the rows are not rebuilt. A
     * null id becomes an empty string.
     */
    public void setSelected(String commentId) {
        runAdapterUpdate(() -> selectedId = commentId == null ? "" : commentId, this::notifyDataSetChanged);
    }

    /**
     * Only the stored value changes here and no refresh is requested. The target highlight
     * therefore appears when rows are next bound.
     */
    public void setTarget(String commentId) {
        runAdapterMutation(() -> targetId = commentId == null ? "" : commentId);
    }

    /**
     * A rebuild is needed because currentUserId feeds threadNeedsReply when the waiting filter is
     * on. The delete button check reads both values at bind time.
     */
    public void setDeletePermissions(String currentUserId, boolean ownsEntity) {
        runAdapterUpdate(() -> {
            this.currentUserId = currentUserId == null ? "" : currentUserId;
            this.ownsEntity = ownsEntity;
            rebuildRows();
        }, this::notifyDataSetChanged);
    }

    /**
     * A date row yields null. A replies row yields the comment whose replies it toggles, since
     * Row.more stores that comment in its comment field. A position out of range also yields null.
     */
    public PublicComment getCommentAtPosition(int position) {
        if (position >= 0 && position < rows.size()) {
            return rows.get(position).comment;
        }
        return null;
    }

    /**
     * Returns the first row whose comment id matches. A comment row is appended before its replies
     * row, so a match is the comment itself. Returns -1 when the id is null or the comment is
     * collapsed away or filtered out.
     */
    public int getPositionForId(String id) {
        if (id == null) {
            return -1;
        }
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (row.comment != null && id.equals(row.comment.commentId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks up parentId links through byId and marks every ancestor as expanded, so a deep reply
     * becomes part of the rows. For C replying to B replying to A, it adds B and then A. The seen
     * set stops a cycle in parent links. The walk also stops at a root or at a parent missing from
     * byId, and byId comes from the previous rebuild.
     */
    public void expandAncestorsFor(String commentId) {
        runAdapterUpdate(() -> {
            PublicComment current = byId.get(commentId);
            Set<String> seen = new HashSet<>();
            while (current != null && current.parentId != null && !current.parentId.isEmpty() && seen.add(current.commentId)) {
                expandedIds.add(current.parentId);
                current = byId.get(current.parentId);
            }
            rebuildRows();
        }, this::notifyDataSetChanged);
    }

    /**
     * Rebuilds every derived structure from comments in order. byId must be filled before
     * children, because children is computed from it.
     */
    private void rebuildRows() {
        rows.clear();
        children.clear();
        byId.clear();
        // With the key reset, the first comment that has a parseable date always gets a date row,
        // because a real key is never empty.
        lastDayKey = "";
        List<PublicComment> all = CommentThreads.dedupe(comments);
        byId.putAll(CommentThreads.byId(all));
        children.putAll(CommentThreads.children(all, byId));

        // Entries carry the parent, depth, reply count and expanded state that the row building
        // below reads.
        List<CommentThreads.Entry> flattened = CommentThreads.flatten(all, expandedIds);
        // Lookup by id used by CommentThreads.isVisible while rows are appended.
        Map<String, CommentThreads.Entry> entries = new HashMap<>();
        for (CommentThreads.Entry entry : flattened) {
            entries.put(entry.comment.commentId, entry);
        }

        // Root ids whose thread still needs a reply from the current user. This set is filled only
        // when the filter is on.
        Set<String> waitingRootIds = new HashSet<>();
        if (waitingFilter) {
            for (CommentThreads.Entry entry : flattened) {
                if (entry.parent == null && threadNeedsReply(entry.comment)) {
                    waitingRootIds.add(entry.comment.commentId);
                }
            }
        }

        // Groups entries under their parent's id and keeps the flattened order. Entries without a
        // parent become the roots in the same order.
        Map<String, List<CommentThreads.Entry>> entryChildren = new HashMap<>();
        List<CommentThreads.Entry> roots = new ArrayList<>();
        for (CommentThreads.Entry entry : flattened) {
            if (entry.parent == null) {
                roots.add(entry);
            } else {
                entryChildren.computeIfAbsent(entry.parent.commentId, ignored -> new ArrayList<>()).add(entry);
            }
        }

        // Prevents a comment from being appended twice, even if it shows up under more than one
        // path.
        Set<String> appended = new HashSet<>();
        for (CommentThreads.Entry root : roots) {
            if (!waitingFilter || waitingRootIds.contains(root.comment.commentId)) {
                appendThreadRows(root, entryChildren, entries, appended);
            }
        }
    }

    /**
     * The key is the local day as yyyy-MM-dd and is used to detect a change of day. The label is
     * the text shown in the date row.
     */
    private static final class DateInfo {
        final String key;
        final String label;
        DateInfo(String key, String label) { this.key = key; this.label = label; }
    }

    /**
     * One adapter row. A replies row keeps the toggled comment in comment and null in parent. A
     * date row has no comment and only a label.
     */
    private static final class Row {
        final int type;
        final PublicComment comment;
        final PublicComment parent;
        final int depth;
        final int remaining;
        final boolean expanded;
        final String dateLabel;

        static Row comment(PublicComment comment, PublicComment parent, int depth) {
            return new Row(TYPE_COMMENT, comment, parent, depth, 0, false, "");
        }

        static Row more(PublicComment parent, int depth, int remaining, boolean expanded) {
            return new Row(TYPE_MORE, parent, null, depth, remaining, expanded, "");
        }

        static Row date(String label) {
            return new Row(TYPE_DATE, null, null, 0, 0, false, label);
        }

        private Row(int type, PublicComment comment, PublicComment parent, int depth,
                    int remaining, boolean expanded, String dateLabel) {
            this.type = type;
            this.comment = comment;
            this.parent = parent;
            this.depth = depth;
            this.remaining = remaining;
            this.expanded = expanded;
            this.dateLabel = dateLabel;
        }
    }

    /**
     * Views built in onCreateViewHolder. title is the entity header above the card, and lineRow
     * holds the stripe, the avatar and the card side by side.
     */
    private static final class CommentHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final LinearLayout lineRow;
        final View stripe;
        final LinearLayout card;
        final TextView head;
        final TextView entity;
        final TextView parentLabel;
        final TextView body;
        final LinearLayout actions;
        final TextView avatarInitials;
        final com.google.android.material.imageview.ShapeableImageView avatarPhoto;

        CommentHolder(View itemView,
                      TextView title,
                      LinearLayout lineRow,
                      View stripe,
                      LinearLayout card,
                      TextView head,
                      TextView entity,
                      TextView parentLabel,
                      TextView body,
                      LinearLayout actions,
                      TextView avatarInitials,
                      com.google.android.material.imageview.ShapeableImageView avatarPhoto) {
            super(itemView);
            this.title = title;
            this.lineRow = lineRow;
            this.stripe = stripe;
            this.card = card;
            this.head = head;
            this.entity = entity;
            this.parentLabel = parentLabel;
            this.body = body;
            this.actions = actions;
            this.avatarInitials = avatarInitials;
            this.avatarPhoto = avatarPhoto;
        }
    }

    private static final class DateHolder extends RecyclerView.ViewHolder {
        final TextView text;
        DateHolder(View itemView, TextView text) {
            super(itemView);
            this.text = text;
        }
    }

    /**
     * The item view itself is the TextView, so no child lookup is needed.
     */
    private static final class MoreHolder extends RecyclerView.ViewHolder {
        final TextView text;
        MoreHolder(View itemView) {
            super(itemView);
            this.text = (TextView) itemView;
        }
    }

    /**
     * The replies row is indented one level deeper than its comment, capped at 3. remaining is the
     * comment's replyCount, and expanded decides which label is shown.
     */
    private void appendMoreRow(CommentThreads.Entry parent) {
        rows.add(Row.more(parent.comment, Math.min(3, parent.depth + 1), parent.replyCount, parent.expanded));
    }

    /**
     * Appends in preorder: a date row when the day changes, then the comment, then its expanded
     * replies recursively, then its replies row. For a root A expanded with replies B and C the
     * rows are A, B, C and A's replies row. lastDayKey is shared across the whole rebuild, so a
     * reply from a later day puts a date row inside the thread.
     */
    private void appendThreadRows(CommentThreads.Entry entry,
                                  Map<String, List<CommentThreads.Entry>> entryChildren,
                                  Map<String, CommentThreads.Entry> entries,
                                  Set<String> appended) {
        // Skips a null entry, an id already appended and an entry that isVisible rejects.
        if (entry == null || !appended.add(entry.comment.commentId) || !CommentThreads.isVisible(entry, entries)) {
            return;
        }

        DateInfo date = dateInfo(entry.comment.createdAt);
        if (date != null && !date.key.equals(lastDayKey)) {
            rows.add(Row.date(date.label));
            lastDayKey = date.key;
        }

        // Depth is capped at 3, so very deep replies are indented like the third level.
        rows.add(Row.comment(entry.comment, entry.parent, Math.min(3, entry.depth)));
        if (entry.expanded) {
            List<CommentThreads.Entry> kids = entryChildren.get(entry.comment.commentId);
            if (kids != null) {
                for (CommentThreads.Entry kid : kids) {
                    appendThreadRows(kid, entryChildren, entries, appended);
                }
            }
        }

        // The replies row is added whether the comment is collapsed or expanded, so the same row
        // can toggle both ways.
        if (entry.replyCount > 0) {
            appendMoreRow(entry);
        }
    }

    /**
     * True when the newest comment in the thread is by someone else. When no current user is set,
     * every thread whose root has an id counts.
     */
    private boolean threadNeedsReply(PublicComment root) {
        PublicComment latest = latestInThread(root, new HashSet<>());
        return latest != null && (currentUserId.isEmpty() || !currentUserId.equals(latest.authorId));
    }

    /**
     * Depth-first search for the newest comment under a comment. createdAt values are compared as
     * text, so they order by time when they share one timestamp format, and a null counts as an
     * empty string, the earliest value. The seen set returns null for a node already visited,
     * which cuts cycles.
     */
    private PublicComment latestInThread(PublicComment comment, Set<String> seen) {
        if (comment == null || comment.commentId == null || !seen.add(comment.commentId)) {
            return null;
        }

        PublicComment latest = comment;
        List<PublicComment> kids = children.get(comment.commentId);
        if (kids != null) {
            for (PublicComment kid : kids) {
                PublicComment candidate = latestInThread(kid, seen);
                // With >=, a reply whose timestamp equals the current latest replaces it, so the
                // one visited later wins a tie.
                if (candidate != null && safe(candidate.createdAt).compareTo(safe(latest.createdAt)) >= 0) {
                    latest = candidate;
                }
            }
        }
        return latest;
    }

    /**
     * Parses the timestamp with the first format in the list that succeeds and returns null for
     * blank or unparseable input. Today is labelled "Hoy", yesterday "Ayer", and any other day,
     * future ones included, as a Spanish "d MMM yyyy" date in lower case.
     */
    private DateInfo dateInfo(String createdAt) {
        if (createdAt == null || createdAt.trim().isEmpty()) {
            return null;
        }
        // The patterns with a zone offset are tried first. The last pattern has a space instead of
        // T and no zone, so it is read in the device's default zone.
        String[] formats = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSX",
                "yyyy-MM-dd'T'HH:mm:ssX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd HH:mm:ss"
        };
        Date parsed = null;
        for (String format : formats) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(true);
            try {
                parsed = parser.parse(createdAt);
                if (parsed != null) {
                    break;
                }
            } catch (ParseException ignored) {
            }
        }
        if (parsed == null) {
            return null;
        }

        // Both calendars are moved to local midnight, so the difference counts calendar days and
        // not 24-hour spans.
        Calendar cal = Calendar.getInstance();
        cal.setTime(parsed);
        Calendar today = Calendar.getInstance();
        zeroTime(today);
        zeroTime(cal);
        // Rounding absorbs days of 23 or 25 hours. Something parsed yesterday at 23:50 gives
        // 86,400,000 ms after zeroing, which is 1 day, so the label is "Ayer".
        long days = Math.round((today.getTimeInMillis() - cal.getTimeInMillis()) / (24.0 * 60 * 60 * 1000));
        String label;
        if (days == 0) {
            label = "Hoy";
        } else if (days == 1) {
            label = "Ayer";
        } else {
            label = new SimpleDateFormat("d MMM yyyy", new Locale("es")).format(parsed).toLowerCase(new Locale("es"));
        }
        // The key is built from the zeroed local day, so two times on the same local day share one
        // date row.
        return new DateInfo(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(cal.getTime()), label);
    }

    private void zeroTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns the Row type directly, which is why onCreateViewHolder switches on the same
     * constants.
     */
    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    /**
     * Builds each kind of row in code. A date row is a centred pill, and a replies row is one bold
     * TextView. A comment row is a vertical root holding the entity title, the "replying to" label
     * and a horizontal line of stripe, avatar and card.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_DATE) {
            TextView date = new TextView(context);
            date.setTextColor(UiUtils.resolveThemeColor(context, com.google.android.material.R.attr.colorOnSurfaceVariant));
            date.setTextSize(12);
            date.setGravity(Gravity.CENTER);
            date.setPadding(dp(12), dp(5), dp(12), dp(5));
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(UiUtils.resolveThemeColor(context, com.google.android.material.R.attr.colorSurfaceVariant));
            pill.setCornerRadius(dp(16));
            date.setBackground(pill);

            LinearLayout container = new LinearLayout(context);
            container.setGravity(Gravity.CENTER);
            container.setPadding(0, dp(8), 0, dp(8));
            // -2 and -1 are WRAP_CONTENT and MATCH_PARENT.
            container.addView(date, new LinearLayout.LayoutParams(-2, -2));
            container.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            return new DateHolder(container, date);
        }

        if (viewType == TYPE_MORE) {
            TextView more = new TextView(context);
            more.setTextColor(UiUtils.resolveThemeColor(context, com.google.android.material.R.attr.colorOnSurfaceVariant));
            more.setTextSize(12);
            more.setTypeface(null, Typeface.BOLD);
            more.setGravity(Gravity.CENTER_VERTICAL);
            more.setPadding(dp(8), dp(6), dp(8), dp(6));
            more.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            return new MoreHolder(more);
        }

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, dp(2), 0, dp(6));
        root.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));

        TextView title = new TextView(context);
        title.setTextSize(13);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(onSurfaceColor);
        title.setPadding(dp(4), dp(12), dp(4), dp(6));
        root.addView(title);

        LinearLayout line = new LinearLayout(context);
        line.setGravity(Gravity.TOP);
        line.setOrientation(LinearLayout.HORIZONTAL);

        View stripe = new View(context);
        stripe.setBackgroundColor(UiUtils.resolveThemeColor(context, com.google.android.material.R.attr.colorPrimary));
        line.addView(stripe, new LinearLayout.LayoutParams(dp(3), -1));
        TextView avatarInitials = new TextView(context);
        com.google.android.material.imageview.ShapeableImageView avatarPhoto = new com.google.android.material.imageview.ShapeableImageView(context);
        // The frame stacks the initials and the photo at the same 28dp size. The photo starts
        // hidden and is shown only after it loads.
        FrameLayout avatar = new FrameLayout(context);
        avatarInitials.setGravity(Gravity.CENTER);
        avatarInitials.setTextColor(UiUtils.resolveThemeColor(context, com.google.android.material.R.attr.colorOnPrimary));
        GradientDrawable avatarBg = new GradientDrawable();
        avatarBg.setShape(GradientDrawable.OVAL);
        avatarBg.setColor(UiUtils.resolveThemeColor(context, com.google.android.material.R.attr.colorPrimary));
        avatarInitials.setBackground(avatarBg);
        avatarPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarPhoto.setShapeAppearanceModel(avatarPhoto.getShapeAppearanceModel().toBuilder().setAllCornerSizes(dp(16)).build());
        avatarPhoto.setVisibility(View.GONE);
        avatar.addView(avatarInitials, new FrameLayout.LayoutParams(dp(28), dp(28)));
        avatar.addView(avatarPhoto, new FrameLayout.LayoutParams(dp(28), dp(28)));
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        avatarParams.leftMargin = dp(4);
        avatarParams.rightMargin = dp(4);
        line.addView(avatar, avatarParams);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(10), dp(8), dp(10), dp(6));
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(UiUtils.resolveThemeColor(context, com.google.android.material.R.attr.colorSurface));
        // Radii go in pairs clockwise from the top left: 4dp at the top left, next to the avatar,
        // and 18dp everywhere else.
        cardBackground.setCornerRadii(new float[]{dp(4), dp(4), dp(18), dp(18), dp(18), dp(18), dp(18), dp(18)});
        cardBackground.setStroke(dp(1), UiUtils.resolveThemeColor(context, com.google.android.material.R.attr.colorOutlineVariant));
        card.setBackground(cardBackground);
        card.setElevation(dp(2));
        // Zero width with weight 1 lets the card take whatever width the stripe and avatar leave.
        line.addView(card, new LinearLayout.LayoutParams(0, -2, 1));

        TextView parentLabel = new TextView(context);
        parentLabel.setTextSize(11);
        parentLabel.setTextColor(UiUtils.resolveThemeColor(context, com.google.android.material.R.attr.colorTertiary));
        parentLabel.setPadding(dp(8), dp(4), dp(8), dp(4));
        parentLabel.setVisibility(View.GONE);
        GradientDrawable parentLabelBg = new GradientDrawable();
        parentLabelBg.setColor(UiUtils.resolveThemeColor(context, com.google.android.material.R.attr.colorPrimaryContainer));
        parentLabelBg.setCornerRadius(dp(12));
        parentLabel.setBackground(parentLabelBg);
        // Added before the line, so the label sits above the card and not inside it.
        root.addView(parentLabel);
        root.addView(line, new LinearLayout.LayoutParams(-1, -2));

        TextView head = new TextView(context);
        head.setTextSize(12);
        head.setTypeface(null, Typeface.BOLD);
        head.setTextColor(onSurfaceColor);
        card.addView(head);

        TextView entity = new TextView(context);
        entity.setTextSize(11);
        entity.setTextColor(UiUtils.resolveThemeColor(context, com.google.android.material.R.attr.colorOnSurfaceVariant));
        entity.setPadding(dp(6), dp(2), dp(6), dp(2));
        GradientDrawable entityBg = new GradientDrawable();
        entityBg.setColor(UiUtils.resolveThemeColor(context, com.google.android.material.R.attr.colorSurfaceVariant));
        entityBg.setCornerRadius(dp(8));
        entity.setBackground(entityBg);
        LinearLayout.LayoutParams entityParams = new LinearLayout.LayoutParams(-2, -2);
        entityParams.topMargin = dp(4);
        card.addView(entity, entityParams);

        TextView body = new TextView(context);
        body.setTextSize(13);
        body.setTextColor(onSurfaceColor);
        body.setPadding(0, dp(4), 0, dp(3));
        card.addView(body);

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(actions);
        return new CommentHolder(root, title, line, stripe, card, head, entity, parentLabel, body, actions, avatarInitials, avatarPhoto);
    }

    /**
     * Branches on the holder class. Date and replies rows return early, and everything after
     * handles a comment card.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);

        if (holder instanceof DateHolder) {
            ((DateHolder) holder).text.setText(row.dateLabel);
            return;
        }

        if (holder instanceof MoreHolder) {
            MoreHolder more = (MoreHolder) holder;
            more.text.setText(row.expanded
                    ? context.getString(com.valvivan.job.R.string.view_less_replies)
                    : context.getResources().getQuantityString(com.valvivan.job.R.plurals.show_replies, row.remaining, row.remaining));
            // Left padding grows 24dp per level, plus 24dp. Depth 1 gives 48dp.
            more.itemView.setPadding(dp(row.depth * 24 + 24), 0, dp(8), 0);
            // The tap flips this comment in expandedIds according to the state captured at bind
            // time, then rebuilds all rows.
            UiUtils.setDebouncedClickListener(more.itemView, v -> {
                if (row.comment.commentId == null) {
                    return;
                }
                runAdapterUpdate(() -> {
                    if (row.expanded) {
                        expandedIds.remove(row.comment.commentId);
                    } else {
                        expandedIds.add(row.comment.commentId);
                    }
                    rebuildRows();
                }, this::notifyDataSetChanged);
            });
            return;
        }

        CommentHolder h = (CommentHolder) holder;
        PublicComment c = row.comment;
        // Comments with no entity title are grouped under a fixed profile label.
        String entityName = c.entityTitle == null || c.entityTitle.trim().isEmpty()
                ? "Comentarios del perfil"
                : c.entityTitle.trim();
        // Walks back to the nearest earlier comment row, skipping date and replies rows, to learn
        // which entity came before.
        PublicComment previousEntityComment = null;
        for (int i = position - 1; i >= 0; i--) {
            if (rows.get(i).type == TYPE_COMMENT) {
                previousEntityComment = rows.get(i).comment;
                break;
            }
        }
        String previousEntityName = previousEntityComment == null || previousEntityComment.entityTitle == null || previousEntityComment.entityTitle.trim().isEmpty()
                ? "Comentarios del perfil"
                : previousEntityComment.entityTitle.trim();
        h.entity.setText(entityName);
        h.entity.setVisibility(singleEntity ? View.GONE : View.VISIBLE);
        h.title.setText(entityName);
        // The entity header appears on the first comment row and wherever the entity changes, so
        // consecutive comments on one entity share one header.
        h.title.setVisibility(previousEntityComment == null || !entityName.equals(previousEntityName) ? View.VISIBLE : View.GONE);
        // Indents 12dp per level, up to 36dp at depth 3.
        h.lineRow.setPadding(dp(Math.min(3, row.depth) * 12), 0, 0, 0);
        String author = c.authorName == null || c.authorName.trim().isEmpty()
                ? "Usuario"
                : c.authorName.trim();
        // Only the author part, from index 0 to the author's length, gets the per-user colour. The
        // separator and the time keep the default colour.
        String headText = author + " · " + TextUtils.displayTime(c.createdAt);
        android.text.SpannableString headSpan = new android.text.SpannableString(headText);
        headSpan.setSpan(new android.text.style.ForegroundColorSpan(
                UserColors.textColorForUser(context, c.authorId)),
                0, author.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        h.head.setText(headSpan);
        h.avatarInitials.setText(TextUtils.initials(author));
        ((GradientDrawable) h.avatarInitials.getBackground()).setColor(UserColors.colorForUser(c.authorId));
        h.avatarInitials.setTextColor(UserColors.initialsColorForUser(c.authorId));
        // Holders are reused, so each bind resets to initials and clears the photo. The photo
        // replaces the initials only when the loader reports success.
        h.avatarInitials.setVisibility(View.VISIBLE);
        h.avatarPhoto.setVisibility(View.GONE);
        h.avatarPhoto.setImageDrawable(null);
        NetworkImageLoader.load(h.avatarPhoto, c.authorPhotoThumbUrl, loaded -> {
            if (loaded) {
                h.avatarPhoto.setVisibility(View.VISIBLE);
                h.avatarInitials.setVisibility(View.GONE);
            }
        });
        if (row.parent == null) {
            h.parentLabel.setVisibility(View.GONE);
        } else {
            String parentAuthor = row.parent.authorName == null || row.parent.authorName.trim().isEmpty()
                    ? "Usuario"
                    : row.parent.authorName.trim();
            String parentText = "Respondiendo a @" + parentAuthor;
            android.text.SpannableString parentSpan = new android.text.SpannableString(parentText);
            // In "Respondiendo a @Name" the mention starts at index 15, and the colour runs from
            // there to the end.
            int mentionStart = parentText.indexOf("@" + parentAuthor);
            parentSpan.setSpan(new android.text.style.ForegroundColorSpan(
                    UserColors.textColorForUser(context, row.parent.authorId)),
                    mentionStart, parentText.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            h.parentLabel.setText(parentSpan);
            LinearLayout.LayoutParams parentLabelParams = (LinearLayout.LayoutParams) h.parentLabel.getLayoutParams();
            // The extra 39dp is the 3dp stripe plus the 28dp avatar and its two 4dp margins, which
            // lines the label up with the card.
            parentLabelParams.leftMargin = dp(Math.min(3, row.depth) * 12 + 39);
            parentLabelParams.bottomMargin = dp(4);
            h.parentLabel.setLayoutParams(parentLabelParams);
            h.parentLabel.setVisibility(View.VISIBLE);
            // Saltar al comentario padre citado.
            UiUtils.setDebouncedClickListener(h.parentLabel, v -> listener.onJumpTo(row.parent));
        }

        String text = c.text == null ? "" : c.text;
        android.text.SpannableString spannable = new android.text.SpannableString(text);
        // Colours every @ followed by letters, digits, underscore, dot or hyphen. In "hola
        // @ana.m!" the span covers "@ana.m".
        Matcher matcher = Pattern.compile("@[\\p{L}\\p{N}_.-]+").matcher(text);
        while (matcher.find()) {
            spannable.setSpan(new android.text.style.ForegroundColorSpan(highlightColor),
                    matcher.start(), matcher.end(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        h.body.setText(spannable);

        // Reused holders keep buttons from their previous bind, so the actions row is emptied
        // first.
        h.actions.removeAllViews();
        addAction(h, "ic_reply_right", "Responder", () -> listener.onReply(c));

        // The weighted spacer pushes any delete button to the right end.
        View spacer = new View(context);
        h.actions.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        // The count is taken at bind time and captured in the delete callback.
        int descendantCount = descendantCount(c.commentId, new HashSet<>());
        // Delete is offered on the current user's own comments and, when ownsEntity is set, on
        // every comment.
        if ((c.authorId != null && c.authorId.equals(currentUserId)) || ownsEntity) {
            addAction(h, "ic_trash", "Borrar", () -> listener.onDelete(c, descendantCount));
        }

        // A comment counts as highlighted when it is either the selected one or the target.
        boolean selected = c.commentId != null && (c.commentId.equals(selectedId) || c.commentId.equals(targetId));
        h.stripe.setBackgroundColor(selected ? highlightColor : UserColors.colorForUser(c.authorId));
        h.card.setElevation(dp(selected ? 5 : 2));
        // Only top-level comments get the extra vertical padding.
        h.itemView.setPadding(0, row.depth == 0 ? dp(2) : 0, 0, row.depth == 0 ? dp(6) : 0);
        h.itemView.setBackgroundColor(Color.TRANSPARENT);
        UiUtils.setDebouncedClickListener(h.itemView, v -> listener.onSelect(c));
    }

    /** Cuenta los descendientes (respuestas, recursivo) de un comentario. */
    private int descendantCount(String commentId, Set<String> seen) {
        // Each reply adds one plus its own descendants. A with replies B and C, where B has reply
        // D, gives 3. The seen set stops repeat visits and cycles.
        if (commentId == null || !seen.add(commentId)) {
            return 0;
        }
        int count = 0;
        List<PublicComment> kids = children.get(commentId);
        if (kids != null) {
            for (PublicComment kid : kids) {
                count += 1 + descendantCount(kid.commentId, seen);
            }
        }
        return count;
    }

    /**
     * Finds the icon by drawable name at runtime. If the name is not found the id is 0 and the
     * button is added without an image, keeping its content description and click action.
     */
    private void addAction(CommentHolder h, String iconName, String description, Runnable action) {
        ImageButton b = new ImageButton(context);
        int iconRes = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (iconRes != 0) {
            b.setImageResource(iconRes);
        }
        b.setContentDescription(description);
        b.setBackgroundResource(android.R.drawable.list_selector_background);
        b.setColorFilter(UiUtils.resolveThemeColor(context, com.google.android.material.R.attr.colorControlNormal));
        UiUtils.setDebouncedClickListener(b, v -> action.run());
        h.actions.addView(b, new LinearLayout.LayoutParams(dp(36), dp(32)));
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.625, 12dp becomes 31.5
     * plus 0.5, which truncates to 32.
     */
    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Counts every row kind: date, comment and replies rows.
     */
    @Override
    public int getItemCount() {
        return rows.size();
    }
}
