/*
 * Shows and manages the comments of one job or worker profile inside a bottom sheet, built
 * entirely in code. On creation it calls load, which fetches the signed-in account, fetches the
 * job or worker for a tappable header, and pages up to 500 comments through loadPages into the
 * flat comments list. finishLoad sorts that list, rebuilds the byId and children indexes through
 * CommentThreads, and calls render, which draws threaded rows with reply, delete and show-replies
 * controls. A composer at the bottom supports reply mode and @-mentions suggested from the shared
 * names and photoThumbs maps. Posting or deleting a comment updates the count, notifies the
 * OnCountChanged listener and runs load again. Generation counters let late image and search
 * callbacks be dropped once a newer request has started.
 */
package com.valvivan.job.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.PublicComment;
import com.valvivan.job.model.RecommendedWorker;
import com.valvivan.job.model.SearchUser;
import com.valvivan.job.model.User;
import com.valvivan.job.util.CommentThreads;
import com.valvivan.job.util.NetworkImageLoader;
import com.valvivan.job.util.UserColors;
import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Bottom sheet listing comments for a job or worker profile.
public class CommentsBottomSheet extends BottomSheetDialogFragment {
    /**
     * Called after a successful add or delete with the new total, so the screen that opened the
     * sheet can update its own counter.
     */
    public interface OnCountChanged { void onCountChanged(int count); }

    /**
     * Argument keys for the entity; the initial count uses the literal key "count" in both
     * newInstance and onCreateView.
     */
    private static final String ARG_TYPE = "entity_type";
    private static final String ARG_ID = "entity_id";
    /**
     * Upper bound on comments fetched across all pages of one load; loadPages stops as soon as the
     * running total reaches it.
     */
    private static final int COMMENT_LIMIT = 500;
    /**
     * Largest page requested at once; the last request shrinks to what is left under
     * COMMENT_LIMIT, so with 450 already loaded it asks for min(100, 50) = 50.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * Read from the arguments in onCreateView, falling back to empty strings when no arguments
     * were set; every repository call uses them.
     */
    private String entityType, entityId;
    /**
     * Total shown in the title; it starts from the argument and is then set from the server reply
     * or adjusted arithmetically after add and delete.
     */
    private int count;
    private TextView titleView, state, replyChip;
    private LinearLayout list, entityHeader;
    private NestedScrollView scroll;
    private ProgressBar progress;
    private EditText input; private ImageButton send;
    /**
     * Result of Repository.me from the latest load, or null when that call failed; its role
     * decides whether mention search also queries recommended workers.
     */
    private User account;
    private TextView composerInitials;
    private ShapeableImageView composerPhoto;
    /**
     * Bumped by each bindComposerAvatar call; image callbacks carrying an older value return
     * without touching the views.
     */
    private int composerAvatarGeneration;
    private TextView entityHeaderTitle, entityHeaderLine1, entityHeaderLine2;
    private TextView entityHeaderInitials;
    private ShapeableImageView entityHeaderPhoto;
    /**
     * Same stale-callback guard as composerAvatarGeneration, used for the entity header photo.
     */
    private int entityHeaderImageGeneration;
    /**
     * Set by bindWorkerHeader and cleared by bindJobHeader; the header click handler reads it, so
     * only a worker header opens a worker profile.
     */
    private RecommendedWorker headerWorker;
    private RecyclerView mentionSuggestions;
    private OnCountChanged countChanged;
    /**
     * Incremented whenever the mention query changes or closes; search callbacks compare their
     * captured value with it and drop their results when it no longer matches.
     */
    private int suggestionGeneration;
    /**
     * Index of the '@' that starts the mention being typed, or -1 when there is none; the
     * suggestion adapter replaces the text from here to the end.
     */
    private int mentionStart = -1;
    /**
     * Id of the comment being replied to, or null; add sends it as the parent id of the new
     * comment.
     */
    private String replyParentId;
    /**
     * These two survive the reload that follows a successful post, so finishLoad can expand the
     * new reply's parent and scroll to the new comment, then clear both.
     */
    private String pendingNewCommentId;
    private String pendingNewCommentParentId;
    /**
     * True when the viewer is the company that owns the job or the worker viewing their own
     * profile; renderEntry then offers delete on every row, not only the viewer's own.
     */
    private boolean canDeleteAny;
    /**
     * Query of the open mention and whether one is open; refreshSuggestions filters with the
     * first, and async search results are applied only while both still match the request.
     */
    private String lastMentionQuery = "";
    private boolean mentionActive;
    /**
     * User id to display name, filled from the account, the worker header, the job owner, comment
     * authors and search results, and never cleared; its insertion order is the order of mention
     * suggestions.
     */
    private final Map<String, String> names = new LinkedHashMap<>();
    /**
     * Parallel to names, holding each user's thumbnail URL or an empty string when none was given.
     */
    private final Map<String, String> photoThumbs = new HashMap<>();
    /**
     * Users picked for mention in the composer, from a suggestion tap or from beginReply; used for
     * highlighting and for the ids sent with a comment, and cleared after a successful send.
     */
    private final Map<String, String> mentionIds = new LinkedHashMap<>();
    /**
     * Flat list of loaded comments; load empties it, loadPages appends without duplicate ids, and
     * finishLoad sorts it by creation time.
     */
    private final java.util.List<PublicComment> comments = new ArrayList<>();
    /**
     * Parent ids whose replies are shown; it is not cleared by load, so open threads stay open
     * across reloads.
     */
    private final Set<String> expandedIds = new HashSet<>();
    /**
     * Rebuilt together in finishLoad from the comment list; descendants walks children to count
     * the replies a delete will remove.
     */
    private final Map<String, PublicComment> byId = new LinkedHashMap<>();
    private final Map<String, java.util.List<PublicComment>> children = new HashMap<>();
    /**
     * Rendered block view per comment id, used by jumpTo to scroll; render clears it before
     * drawing.
     */
    private final Map<String, View> rowsById = new HashMap<>();

    /**
     * Packs the entity type, entity id and the count to show until the first reload into the
     * fragment arguments.
     */
    public static CommentsBottomSheet newInstance(String type, String id, int commentCount) {
        CommentsBottomSheet f = new CommentsBottomSheet(); Bundle b = new Bundle();
        b.putString(ARG_TYPE, type); b.putString(ARG_ID, id); b.putInt("count", commentCount);
        f.setArguments(b); return f;
    }
    /**
     * Returns the sheet itself so the listener can be chained onto newInstance.
     */
    public CommentsBottomSheet setOnCountChanged(OnCountChanged l) { countChanged = l; return this; }

    /** Opens expanded: collapsed at its peek height, a long thread pushed the composer off screen. */
    @Override public void onStart() {
        super.onStart();
        // The dialog is only forced to the expanded state when it is a BottomSheetDialog; any
        // other dialog is left as it is.
        if (getDialog() instanceof com.google.android.material.bottomsheet.BottomSheetDialog) {
            ((com.google.android.material.bottomsheet.BottomSheetDialog) getDialog()).getBehavior()
                    .setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Builds the view tree top to bottom: title, entity header (hidden until bound), progress bar,
     * status text, the scrolling comment list and the composer stack; load runs last so every
     * field its callbacks touch already exists.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        entityType = getArguments() == null ? "" : getArguments().getString(ARG_TYPE, "");
        entityId = getArguments() == null ? "" : getArguments().getString(ARG_ID, "");
        count = getArguments() == null ? 0 : getArguments().getInt("count", 0);
        LinearLayout root = new LinearLayout(requireContext()); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(20), dp(12), dp(20), dp(20));
        // Shows the count passed in the arguments until add or delete updates it.
        titleView = new TextView(requireContext()); titleView.setText("Comentarios (" + count + ")"); titleView.setTextSize(20); titleView.setTextColor(color(R.attr.colorOnSurface));
        root.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
        entityHeader = createEntityHeader();
        root.addView(entityHeader, new LinearLayout.LayoutParams(-1, -2));
        progress = new ProgressBar(requireContext()); progress.setVisibility(View.GONE); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(36)));
        state = new TextView(requireContext()); state.setVisibility(View.GONE); state.setPadding(0, dp(8), 0, dp(8)); state.setTextColor(color(R.attr.colorOnSurfaceVariant)); root.addView(state);
        scroll = new NestedScrollView(requireContext()); list = new LinearLayout(requireContext()); list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list);
        // Zero height with weight 1 gives the scroll area all space left over, keeping the
        // composer stack at the bottom of the sheet.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout composerStack = new LinearLayout(requireContext()); composerStack.setOrientation(LinearLayout.VERTICAL); composerStack.setPadding(0, dp(8), 0, 0);
        // Mention suggestions sit above the composer at a fixed 120dp height and stay hidden until
        // refreshSuggestions finds matches.
        mentionSuggestions = new RecyclerView(requireContext()); mentionSuggestions.setLayoutManager(new LinearLayoutManager(requireContext())); mentionSuggestions.setVisibility(View.GONE);
        composerStack.addView(mentionSuggestions, new LinearLayout.LayoutParams(-1, dp(120)));
        replyChip = new TextView(requireContext()); replyChip.setVisibility(View.GONE); replyChip.setPadding(dp(12), dp(7), dp(12), dp(7)); replyChip.setTextColor(color(R.attr.colorOnSurface));
        // Tapping the reply chip leaves reply mode and strips the reply prefix from the text.
        UiUtils.setDebouncedClickListener(replyChip, v -> cancelReply());
        composerStack.addView(replyChip, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout composer = new LinearLayout(requireContext()); composer.setOrientation(LinearLayout.HORIZONTAL); composer.setGravity(Gravity.CENTER_VERTICAL); composer.setPadding(dp(8), dp(8), dp(8), dp(8));
        GradientDrawable composerBg = new GradientDrawable(); composerBg.setColor(color(R.attr.colorSurface)); composerBg.setCornerRadius(dp(20));
        composer.setBackground(composerBg); composer.setElevation(dp(2));
        FrameLayout composerAvatar = new FrameLayout(requireContext());
        composerInitials = new TextView(requireContext()); composerInitials.setGravity(Gravity.CENTER); composerInitials.setTextSize(14); composerInitials.setTextColor(color(R.attr.colorOnPrimary));
        GradientDrawable composerInitialsBg = new GradientDrawable(); composerInitialsBg.setShape(GradientDrawable.OVAL); composerInitialsBg.setColor(color(R.attr.colorPrimary));
        composerInitials.setBackground(composerInitialsBg);
        composerPhoto = new ShapeableImageView(requireContext()); composerPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A 20dp corner size on a 40dp view makes the photo circular; it is stacked over the
        // initials and stays hidden until an image loads.
        composerPhoto.setShapeAppearanceModel(composerPhoto.getShapeAppearanceModel().toBuilder().setAllCornerSizes(dp(20)).build()); composerPhoto.setVisibility(View.GONE);
        composerAvatar.addView(composerInitials, new FrameLayout.LayoutParams(dp(40), dp(40)));
        composerAvatar.addView(composerPhoto, new FrameLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout.LayoutParams composerAvatarParams = new LinearLayout.LayoutParams(dp(40), dp(40));
        composerAvatarParams.rightMargin = dp(8);
        composer.addView(composerAvatar, composerAvatarParams);
        input = new EditText(requireContext()); input.setHint("Escribe un comentario…"); input.setBackground(null); input.setPadding(0, 0, 0, 0);
        input.setTextColor(color(R.attr.colorOnSurface)); input.setHintTextColor(color(R.attr.colorOnSurfaceVariant));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The LengthFilter caps the text at 1000 characters; setMaxWidth limits the view's width
        // in pixels, not the text.
        input.setMaxLines(4); input.setMaxWidth(1000); input.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(1000)});
        // After every edit, suggest re-examines the whole text for an open mention, and
        // afterTextChanged re-applies the mention colour spans.
        input.addTextChangedListener(new android.text.TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ suggest(s.toString()); } public void afterTextChanged(android.text.Editable s){ highlightComposer(s); } });
        composer.addView(input, new LinearLayout.LayoutParams(0, -2, 1f));
        send = new ImageButton(requireContext()); send.setContentDescription("Enviar"); send.setImageResource(com.valvivan.job.R.drawable.ic_send);
        int sendContentColor = color(R.attr.colorOnPrimary);
        send.setImageTintList(ColorStateList.valueOf(sendContentColor)); send.setScaleType(ImageView.ScaleType.CENTER); send.setPadding(0, 0, 0, 0);
        GradientDrawable sendBg = new GradientDrawable(); sendBg.setShape(GradientDrawable.OVAL); sendBg.setColor(color(R.attr.colorPrimary));
        // Ripple colour is the icon colour at alpha 0x30, about 19% opacity; with no mask the
        // ripple follows the oval background.
        int off = 0x30;
        ColorStateList sendRipple = ColorStateList.valueOf(Color.argb(off, Color.red(sendContentColor), Color.green(sendContentColor), Color.blue(sendContentColor)));
        send.setBackground(new RippleDrawable(sendRipple, sendBg, null));
        // Send goes through the debounced listener so a quick double tap does not call add twice.
        UiUtils.setDebouncedClickListener(send, v -> add());
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(48), dp(48)); sendParams.leftMargin = dp(8); composer.addView(send, sendParams);
        composerStack.addView(composer);
        // load is started here, after all views exist, because its callbacks write into them.
        root.addView(composerStack); load(); return root;
    }

    /**
     * Builds the card that describes the entity above the comments; it starts hidden, and
     * bindJobHeader or bindWorkerHeader fills it, shows it and sets its click handler.
     */
    private LinearLayout createEntityHeader() {
        LinearLayout header = new LinearLayout(requireContext()); header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(10), dp(8), dp(10), dp(8));
        // Alpha 0x24, about 14% opacity, applied to the primary colour for the press ripple.
        int off = 0x24;
        int headerPressColor = color(R.attr.colorPrimary);
        int surfaceColor = color(R.attr.colorSurface);
        GradientDrawable headerBaseBg = new GradientDrawable(); headerBaseBg.setColor(surfaceColor); headerBaseBg.setCornerRadius(dp(14));
        ColorStateList headerRipple = ColorStateList.valueOf(Color.argb(off, Color.red(headerPressColor), Color.green(headerPressColor), Color.blue(headerPressColor)));
        header.setBackground(new RippleDrawable(headerRipple, headerBaseBg, null));
        header.setElevation(dp(2)); header.setClickable(true); header.setFocusable(true); header.setVisibility(View.GONE);
        FrameLayout imageFrame = new FrameLayout(requireContext());
        entityHeaderInitials = new TextView(requireContext()); entityHeaderInitials.setGravity(Gravity.CENTER); entityHeaderInitials.setTextSize(16); entityHeaderInitials.setTextColor(color(R.attr.colorOnPrimary));
        GradientDrawable initialsBg = new GradientDrawable(); initialsBg.setShape(GradientDrawable.OVAL); initialsBg.setColor(color(R.attr.colorPrimary)); entityHeaderInitials.setBackground(initialsBg);
        entityHeaderPhoto = new ShapeableImageView(requireContext()); entityHeaderPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A 28dp corner size on the 56dp photo makes it a circle laid over the initials circle.
        entityHeaderPhoto.setShapeAppearanceModel(entityHeaderPhoto.getShapeAppearanceModel().toBuilder().setAllCornerSizes(dp(28)).build()); entityHeaderPhoto.setVisibility(View.GONE);
        imageFrame.addView(entityHeaderInitials, new FrameLayout.LayoutParams(dp(56), dp(56))); imageFrame.addView(entityHeaderPhoto, new FrameLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp(56), dp(56)); imageParams.rightMargin = dp(10); header.addView(imageFrame, imageParams);
        LinearLayout text = new LinearLayout(requireContext()); text.setOrientation(LinearLayout.VERTICAL);
        entityHeaderTitle = new TextView(requireContext()); entityHeaderTitle.setTextSize(16); entityHeaderTitle.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)); entityHeaderTitle.setTextColor(color(R.attr.colorOnSurface));
        entityHeaderLine1 = new TextView(requireContext()); entityHeaderLine2 = new TextView(requireContext());
        // Both detail lines show one line each and are cut with an ellipsis at the end.
        for (TextView line : new TextView[]{entityHeaderLine1, entityHeaderLine2}) { line.setTextSize(13); line.setTextColor(color(R.attr.colorOnSurfaceVariant)); line.setMaxLines(1); line.setEllipsize(android.text.TextUtils.TruncateAt.END); }
        entityHeaderTitle.setMaxLines(1);
        entityHeaderTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        text.addView(entityHeaderTitle); text.addView(entityHeaderLine1); text.addView(entityHeaderLine2); header.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView arrow = new TextView(requireContext()); arrow.setText("›"); arrow.setTextSize(28); arrow.setGravity(Gravity.CENTER);
        arrow.setTextColor(color(R.attr.colorOnSurfaceVariant)); header.addView(arrow, new LinearLayout.LayoutParams(dp(24), -2));
        return header;
    }

    /**
     * Shows the account's initials at once ("Usuario" when the name is blank), then tries photo
     * sources in order: account thumbnail, account full photo, and the photo stored in the
     * session.
     */
    private void bindComposerAvatar(User u) {
        if (composerInitials == null || composerPhoto == null) return;
        // Taking a new generation makes any chain still running for an earlier bind stop at its
        // next step.
        final int generation = ++composerAvatarGeneration;
        String name = u != null && u.displayName != null && !u.displayName.trim().isEmpty() ? u.displayName.trim() : "Usuario";
        composerInitials.setText(com.valvivan.job.util.TextUtils.initials(name)); composerInitials.setVisibility(View.VISIBLE);
        composerPhoto.setVisibility(View.GONE); composerPhoto.setImageDrawable(null);
        ArrayList<String> sources = new ArrayList<>();
        if (u != null) { addComposerAvatarSource(sources, u.photoThumbUrl); addComposerAvatarSource(sources, u.photoUrl); }
        addComposerAvatarSource(sources, SessionManager.get(requireContext()).getPhotoUri());
        loadComposerAvatarSource(sources, 0, generation);
    }

    /**
     * Skips null, blank and exactly repeated sources, so each URL is tried at most once.
     */
    private void addComposerAvatarSource(java.util.List<String> sources, String source) {
        if (source != null && !source.trim().isEmpty() && !sources.contains(source)) sources.add(source);
    }

    /**
     * Tries one source and, on failure, recurses to the next; when the list runs out the initials
     * stay visible. Each step and each callback checks that the fragment is still attached with a
     * view and that no newer bind has started.
     */
    private void loadComposerAvatarSource(java.util.List<String> sources, int index, int generation) {
        if (!isAdded() || getView() == null || generation != composerAvatarGeneration || composerPhoto == null || composerInitials == null || index >= sources.size()) return;
        String source = sources.get(index);
        NetworkImageLoader.Callback callback = ok -> {
            if (!isAdded() || getView() == null || generation != composerAvatarGeneration) return;
            if (ok) { composerPhoto.setVisibility(View.VISIBLE); composerInitials.setVisibility(View.GONE); }
            else loadComposerAvatarSource(sources, index + 1, generation);
        };
        if (source.startsWith("content://") || source.startsWith("file://")) NetworkImageLoader.loadLocal(composerPhoto, android.net.Uri.parse(source), callback);
        else NetworkImageLoader.load(composerPhoto, source, callback);
    }

    /**
     * Entry point for the first load and every reload: clears the comment list and delete rights,
     * fetches the account, binds the header, then starts paging comments at the right moment for
     * the viewer's role.
     */
    private void load() {
        loading(true); comments.clear(); canDeleteAny = false;
        Repository repo = Repository.get(requireContext());
        repo.me(r -> {
            if (!isAdded()) return;
            // A failed account call yields null, which is treated as a viewer with no role: no
            // delete rights and no job-owner checks.
            User u = r != null && r.ok ? r.data : null;
            account = u;
            bindComposerAvatar(u);
            // The viewer's own name and thumbnail join the mention candidates when both id and
            // name are present.
            if (u != null && u.userId != null && !u.userId.isEmpty() && u.displayName != null && !u.displayName.isEmpty()) {
                names.put(u.userId, u.displayName);
                photoThumbs.put(u.userId, u.photoThumbUrl == null ? "" : u.photoThumbUrl);
            }
            // The worker header is fetched in parallel with the comments and does not block them.
            if ("worker".equals(entityType) && entityId != null && !entityId.isEmpty()) {
                repo.getPublicWorker(entityId, wr -> {
                    if (!isAdded()) return;
                    RecommendedWorker worker = wr != null && wr.ok ? wr.data : null;
                    if (worker != null) {
                        bindWorkerHeader(worker);
                        if (worker.userId != null && !worker.userId.isEmpty()) {
                            names.put(worker.userId, worker.workerName);
                            photoThumbs.put(worker.userId, worker.photoThumbUrl == null ? "" : worker.photoThumbUrl);
                            // Refreshes an open suggestion list so the profile owner appears
                            // without typing again.
                            refreshSuggestions();
                        }
                    }
                });
            }
            // Only company and worker accounts get the job path in which comment loading waits for
            // the job, because delete rights depend on the job's company id.
            boolean authorizedJob = u != null && "job".equals(entityType) && entityId != null
                    && !entityId.isEmpty() && ("company".equals(u.role) || "worker".equals(u.role));
            // The job is fetched for every job entity to fill the header; only for authorized
            // viewers does its callback also start the comment load.
            if ("job".equals(entityType) && entityId != null && !entityId.isEmpty()) {
                repo.getJob(entityId, r2 -> {
                    if (!isAdded()) return;
                    Job job = r2 != null && r2.ok ? r2.data : null;
                    if (job != null) bindJobHeader(job);
                    if (authorizedJob) {
                        // Delete rights for a job need a company account whose companyId equals
                        // the job's companyId; when the job fetch fails this stays false.
                        canDeleteAny = "company".equals(u.role) && job != null
                                && u.companyId != null && u.companyId.equals(job.companyId);
                        // Adds the job owner as a mention candidate when the job names one.
                        if (job != null
                                && job.companyUserId != null && !job.companyUserId.isEmpty()
                                && job.companyOwnerName != null && !job.companyOwnerName.isEmpty()) {
                            names.put(job.companyUserId, job.companyOwnerName);
                        }
                        // For the owning company, the account's own name is stored again, even
                        // when displayName is empty.
                        if (canDeleteAny && u.userId != null && u.displayName != null) {
                            names.put(u.userId, u.displayName);
                        }
                        // Starting here, after canDeleteAny is set, means rows are rendered with
                        // the right delete controls; it also runs when the job could not be
                        // fetched.
                        loadPages(null, 0, new HashSet<>());
                    } });
            }
            // A worker viewing their own profile may delete any comment; returning here skips the
            // general load below so pages are not requested twice.
            if (u != null && "worker".equals(u.role) && "worker".equals(entityType) && entityId != null && entityId.equals(u.workerId)) {
                canDeleteAny = true; loadPages(null, 0, new HashSet<>()); return;
            }
            // All remaining viewers start paging now: any non-job entity, and job viewers who are
            // not a company or worker account; authorized job viewers were started from the getJob
            // callback.
            if (!"job".equals(entityType)) loadPages(null, 0, new HashSet<>());
            else if (!authorizedJob) loadPages(null, 0, new HashSet<>());
        });
    }

    /**
     * Fills the header from a job and makes a tap open its detail; system jobs show "ValviVan" as
     * the company and use the brand photo, falling back to the job thumbnail, while other jobs use
     * the thumbnail, falling back to the full photo.
     */
    private void bindJobHeader(Job job) {
        if (job == null || entityHeader == null) return;
        headerWorker = null;
        String title = headerValue(job.title, "Oferta");
        String company = job.isSystem ? "ValviVan" : headerValue(job.companyName, "");
        String location = job.locationText();
        entityHeaderTitle.setText(title);
        entityHeaderLine1.setText(joinHeaderParts(company, location));
        entityHeaderLine2.setText(job.salaryText());
        bindEntityHeaderImage(job.isSystem ? "ValviVan" : headerValue(job.companyName, title),
                job.isSystem ? job.brandPhotoUrl : job.photoThumbUrl,
                job.isSystem ? job.photoThumbUrl : job.photoUrl);
        entityHeader.setVisibility(View.VISIBLE);
        // The sheet is dismissed before opening the job detail; in a host that is not MainActivity
        // the tap does nothing.
        UiUtils.setDebouncedClickListener(entityHeader, v -> {
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                dismiss(); activity.openJobDetail(job.jobId);
            }
        });
    }

    /**
     * Fills the header from a worker profile: name, headline, then location joined with a star
     * rating that appears only when ratingTotal is above zero.
     */
    private void bindWorkerHeader(RecommendedWorker worker) {
        if (worker == null || entityHeader == null) return;
        headerWorker = worker;
        String name = headerValue(worker.workerName, "Trabajador");
        String headline = headerValue(worker.headline, "Perfil profesional");
        String location = worker.locationText();
        String rating = worker.ratingTotal > 0 ? "★ " + RatingUi.summaryText(worker.ratingAverage, worker.ratingTotal) : "";
        entityHeaderTitle.setText(name);
        entityHeaderLine1.setText(headline);
        entityHeaderLine2.setText(joinHeaderParts(location, rating));
        bindEntityHeaderImage(name, worker.photoThumbUrl, worker.photoUrl);
        entityHeader.setVisibility(View.VISIBLE);
        UiUtils.setDebouncedClickListener(entityHeader, v -> {
            if (headerWorker != null && getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                // The worker is copied to a local before dismiss so the detail screen receives it
                // regardless of later field changes.
                RecommendedWorker workerToOpen = headerWorker; dismiss(); activity.openWorkerDetail(workerToOpen);
            }
        });
    }

    /**
     * Shows initials first, then loads a single source: the preferred thumbnail unless it is
     * blank, otherwise the fallback URL; a failed load keeps the initials, with no second attempt.
     */
    private void bindEntityHeaderImage(String name, String preferredThumb, String fallbackUrl) {
        final int generation = ++entityHeaderImageGeneration;
        String display = name;
        entityHeaderInitials.setText(com.valvivan.job.util.TextUtils.initials(display)); entityHeaderInitials.setVisibility(View.VISIBLE);
        entityHeaderPhoto.setImageDrawable(null); entityHeaderPhoto.setVisibility(View.GONE);
        String source = preferredThumb == null || preferredThumb.trim().isEmpty() ? fallbackUrl : preferredThumb;
        if (source == null || source.trim().isEmpty()) return;
        NetworkImageLoader.load(entityHeaderPhoto, source, ok -> {
            // Stale callbacks, a detached fragment and failed loads all leave the initials in
            // place.
            if (!isAdded() || getView() == null || generation != entityHeaderImageGeneration || !ok) return;
            entityHeaderPhoto.setVisibility(View.VISIBLE); entityHeaderInitials.setVisibility(View.GONE);
        });
    }

    /**
     * Trims both parts and joins them with a middle dot, dropping empty ones: ("A", "") gives "A",
     * (" A ", "B") gives "A · B", and two empty parts give "".
     */
    private String joinHeaderParts(String a, String b) {
        String left = a == null ? "" : a.trim(); String right = b == null ? "" : b.trim();
        if (left.isEmpty()) return right; if (right.isEmpty()) return left; return left + " · " + right;
    }

    /**
     * Blank or null values take the fallback; any other value is returned trimmed.
     */
    private String headerValue(String value, String fallback) { return value == null || value.trim().isEmpty() ? fallback : value.trim(); }

    /**
     * Fetches comment pages one after another through recursion; cursor is null for the first
     * page, loadedCount counts comments added so far, and visitedCursors holds every cursor
     * already requested.
     */
    private void loadPages(String cursor, int loadedCount, Set<String> visitedCursors) {
        if (!isAdded()) return;
        // Stops when the cap is reached or when a cursor repeats, so a server that cycles through
        // cursors cannot loop forever.
        if (loadedCount >= COMMENT_LIMIT || (cursor != null && !visitedCursors.add(cursor))) { finishLoad(); return; }
        int limit = Math.min(PAGE_SIZE, COMMENT_LIMIT - loadedCount);
        Repository.get(requireContext()).listComments(entityType, entityId, limit, cursor, r -> {
            if (!isAdded()) return;
            // On failure the progress bar hides and a retry message appears; finishLoad is not
            // called, so pages already added in this run are not rendered.
            if (r == null || !r.ok || r.data == null) { loading(false); showError(r == null ? "No se pudieron cargar los comentarios." : r.friendlyMessage()); return; }
            int before = comments.size();
            // Only comments whose id is not already in the list are added, which drops repeats
            // across overlapping pages; comments with a null id are always added, and each gets
            // the sheet's entity id.
            if (r.data.comments != null) for (PublicComment c : r.data.comments) {
                if (c != null && (c.commentId == null || !contains(c.commentId))) { c.entityId = entityId; comments.add(c); }
            }
            int added = comments.size() - before;
            String next = r.data.nextCursor;
            // Ends paging when a page added nothing new, when the next cursor is missing, blank or
            // equal to the current one, or when the total reaches the cap: with 480 loaded, a page
            // adding 20 makes 500 and stops.
            if (added <= 0 || next == null || next.trim().isEmpty() || next.equals(cursor) || loadedCount + added >= COMMENT_LIMIT) finishLoad();
            else loadPages(next, loadedCount + added, visitedCursors);
        });
    }
    /**
     * Linear scan of the list, so each incoming comment is checked against every comment loaded so
     * far.
     */
    private boolean contains(String id) { for (PublicComment c : comments) if (id.equals(c.commentId)) return true; return false; }

    private void finishLoad() {
        // Sorts by createdAt compared as plain strings; a null time counts as empty and sorts
        // first.
        comments.sort((a, b) -> (a.createdAt == null ? "" : a.createdAt).compareTo(b.createdAt == null ? "" : b.createdAt));
        loading(false);
        // The indexes are rebuilt from the sorted list before anything reads byId or children.
        byId.clear(); children.clear(); byId.putAll(CommentThreads.byId(comments)); children.putAll(CommentThreads.children(comments, byId));
        // If the comment being replied to is no longer present after the reload, reply mode is
        // dropped.
        if (replyParentId != null && !replyParentId.isEmpty() && byId.get(replyParentId) == null) cancelReply();
        // Every named comment author becomes a mention candidate, with an empty thumbnail when
        // none is given.
        for (PublicComment c : comments) if (c.authorId != null && !c.authorId.isEmpty() && c.authorName != null && !c.authorName.isEmpty()) {
            names.put(c.authorId, c.authorName);
            photoThumbs.put(c.authorId, c.authorPhotoThumbUrl == null ? "" : c.authorPhotoThumbUrl);
        }
        // Expanding the parent of a just-posted reply makes the new reply visible after render.
        if (pendingNewCommentParentId != null && !pendingNewCommentParentId.isEmpty()) expandedIds.add(pendingNewCommentParentId);
        render();
        // Scrolling is posted so it runs after the new rows are laid out, when their top positions
        // are known.
        if (pendingNewCommentId != null && !pendingNewCommentId.isEmpty()) { String target = pendingNewCommentId; list.post(() -> jumpTo(target)); }
        pendingNewCommentId = null; pendingNewCommentParentId = null;
        // Rebuilds an open suggestion list with the author names just added.
        refreshSuggestions();
    }

    /**
     * Redraws the whole list from scratch: CommentThreads.flatten gives the entries for the
     * current expandedIds, which are grouped by parent and drawn depth-first starting from entries
     * without a parent.
     */
    private void render() {
        list.removeAllViews(); rowsById.clear();
        List<CommentThreads.Entry> visibleRows = CommentThreads.flatten(comments, expandedIds);
        // With nothing to show, the status line displays the empty message and no rows are drawn.
        if (visibleRows.isEmpty()) { state.setText("Aún no hay comentarios."); state.setVisibility(View.VISIBLE); return; }
        state.setVisibility(View.GONE);
        Map<String, CommentThreads.Entry> rowsByIdLocal = new HashMap<>();
        // Lookup by comment id that CommentThreads.isVisible receives alongside each row.
        for (CommentThreads.Entry row : visibleRows) rowsByIdLocal.put(row.comment.commentId, row);
        Map<String, List<CommentThreads.Entry>> visibleChildren = new HashMap<>();
        List<CommentThreads.Entry> rootRows = new ArrayList<>();
        for (CommentThreads.Entry row : visibleRows) {
            if (row.parent == null) rootRows.add(row); else visibleChildren.computeIfAbsent(row.parent.commentId, k -> new ArrayList<>()).add(row);
        }
        // Tracks drawn ids so that no comment is drawn twice, which also ends any loop in parent
        // links.
        Set<String> renderedIds = new HashSet<>();
        for (CommentThreads.Entry row : rootRows) renderVisibleBranch(row, visibleChildren, rowsByIdLocal, renderedIds);
    }

    /**
     * Draws one entry, then its visible children when it is expanded, then its show or hide
     * replies toggle, so an expanded thread's toggle sits below its replies.
     */
    private void renderVisibleBranch(CommentThreads.Entry row, Map<String, List<CommentThreads.Entry>> visibleChildren,
                                     Map<String, CommentThreads.Entry> rowsByIdLocal, Set<String> renderedIds) {
        if (row == null || !renderedIds.add(row.comment.commentId) || !CommentThreads.isVisible(row, rowsByIdLocal)) return;
        renderEntry(row);
        if (row.expanded) { List<CommentThreads.Entry> nested = visibleChildren.get(row.comment.commentId); if (nested != null) for (CommentThreads.Entry child : nested) renderVisibleBranch(child, visibleChildren, rowsByIdLocal, renderedIds); }
        if (row.replyCount > 0) addMoreRow(row);
    }

    /**
     * Builds one comment block: an optional "replying to" pill, then a row with an author colour
     * stripe, avatar and bubble holding name, time, optional delete, text and a reply action; the
     * block is added to the list and registered in rowsById.
     */
    private void renderEntry(CommentThreads.Entry entry) {
        PublicComment c = entry.comment; PublicComment parent = entry.parent; int depth = entry.depth;
        LinearLayout block = new LinearLayout(requireContext()); block.setOrientation(LinearLayout.VERTICAL);
        // Indentation stops growing after depth 3: depth 5 is indented like depth 3, 36dp.
        int indentDepth = Math.min(3, depth);
        // Only top-level blocks get extra space above and below, separating threads from each
        // other.
        block.setPadding(dp(indentDepth * 12), indentDepth == 0 ? dp(2) : 0, 0, indentDepth == 0 ? dp(6) : 0);
        LinearLayout row = new LinearLayout(requireContext()); row.setGravity(Gravity.TOP); row.setOrientation(LinearLayout.HORIZONTAL);
        // A 3dp stripe in the author's colour runs down the left edge of the row.
        View line = new View(requireContext()); line.setBackgroundColor(UserColors.colorForUser(c.authorId)); row.addView(line, new LinearLayout.LayoutParams(dp(3), -1));
        FrameLayout avatar = new FrameLayout(requireContext());
        TextView initials = new TextView(requireContext()); initials.setGravity(Gravity.CENTER); initials.setTextColor(UserColors.initialsColorForUser(c.authorId));
        GradientDrawable cb = new GradientDrawable(); cb.setShape(GradientDrawable.OVAL); cb.setColor(UserColors.colorForUser(c.authorId)); initials.setBackground(cb);
        ShapeableImageView image = new ShapeableImageView(requireContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setShapeAppearanceModel(image.getShapeAppearanceModel().toBuilder().setAllCornerSizes(dp(14)).build());
        image.setVisibility(View.GONE); avatar.addView(initials, new FrameLayout.LayoutParams(dp(28), dp(28))); avatar.addView(image, new FrameLayout.LayoutParams(dp(28), dp(28)));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(28), dp(28)); ap.leftMargin = dp(4); ap.rightMargin = dp(4); row.addView(avatar, ap);
        LinearLayout bubble = new LinearLayout(requireContext()); bubble.setOrientation(LinearLayout.VERTICAL); bubble.setPadding(dp(10), dp(8), dp(10), dp(6));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(color(R.attr.colorSurface));
        // Small radius on the top-left corner, large radius on the others.
        float left = dp(4), right = dp(18);
        bg.setCornerRadii(new float[]{left,left,right,right,right,right,right,right}); bg.setStroke(dp(1), color(R.attr.colorOutlineVariant));
        bubble.setBackground(bg); bubble.setElevation(dp(2));
        row.addView(bubble, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView replyContext = new TextView(requireContext());
        replyContext.setTextSize(11); replyContext.setTextColor(color(R.attr.colorTertiary)); replyContext.setPadding(dp(8), dp(4), dp(8), dp(4));
        GradientDrawable replyBg = new GradientDrawable(); replyBg.setColor(color(R.attr.colorPrimaryContainer)); replyBg.setCornerRadius(dp(12)); replyContext.setBackground(replyBg);
        // Only replies get the pill naming the parent's author.
        if (parent != null) {
            String parentName = parent.authorName == null || parent.authorName.trim().isEmpty() ? "Usuario" : parent.authorName.trim();
            String replyPrefix = "Respondiendo a @" + parentName;
            SpannableString replyText = new SpannableString(replyPrefix);
            // The colour span runs from the '@' to the end of the text; with the fixed prefix
            // "Respondiendo a " the '@' is at index 15.
            int mentionStart = replyPrefix.indexOf("@" + parentName);
            replyText.setSpan(new ForegroundColorSpan(UserColors.textColorForUser(requireContext(), parent.authorId)), mentionStart, replyPrefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Tapping the pill scrolls to the parent comment when its row is drawn.
            replyContext.setText(replyText); UiUtils.setDebouncedClickListener(replyContext, v -> jumpTo(parent.commentId));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
            // Left margin is the capped depth times 12dp plus 39dp, which is the 3dp stripe, the
            // two 4dp avatar margins and the 28dp avatar.
            rp.leftMargin = dp(Math.min(3, depth) * 12 + 39); rp.bottomMargin = dp(4);
            block.addView(replyContext, rp);
        }
        block.addView(row, new LinearLayout.LayoutParams(-1, -2));
        String author = c.authorName == null || c.authorName.trim().isEmpty() ? "Usuario" : c.authorName.trim();
        initials.setText(com.valvivan.job.util.TextUtils.initials(author));
        ((GradientDrawable) initials.getBackground()).setColor(UserColors.colorForUser(c.authorId));
        initials.setTextColor(UserColors.initialsColorForUser(c.authorId));
        NetworkImageLoader.load(image, c.authorPhotoThumbUrl, ok -> {
            if (ok) { image.setVisibility(View.VISIBLE); initials.setVisibility(View.GONE); }
            else { image.setVisibility(View.GONE); initials.setVisibility(View.VISIBLE); }
        });
        LinearLayout header = new LinearLayout(requireContext()); header.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = new TextView(requireContext());
        // The time is appended only when createdAt is non-empty, and only the author name takes
        // the author colour.
        String authorLine = author + ((c.createdAt != null && !c.createdAt.isEmpty()) ? " · " + com.valvivan.job.util.TextUtils.displayTime(c.createdAt) : "");
        SpannableString authorText = new SpannableString(authorLine);
        authorText.setSpan(new ForegroundColorSpan(UserColors.textColorForUser(requireContext(), c.authorId)), 0, author.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        name.setText(authorText); name.setTextSize(12); name.setTypeface(null, android.graphics.Typeface.BOLD); name.setTextColor(color(R.attr.colorOnSurface));
        header.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        // Delete appears for the viewer's own comments, compared by the session user id, and for
        // every comment when canDeleteAny is set.
        String userId = SessionManager.get(requireContext()).getUserId();
        if ((userId != null && userId.equals(c.authorId)) || canDeleteAny) {
            TextView delete = new TextView(requireContext()); delete.setText("Eliminar"); delete.setTextSize(12);
            delete.setTextColor(color(R.attr.colorOnSurfaceVariant)); delete.setPadding(dp(8), 0, 0, 0);
            // Delete asks for confirmation first; the view is passed along so it can be disabled
            // while the request runs.
            UiUtils.setDebouncedClickListener(delete, v -> confirmDelete(c, delete));
            header.addView(delete, new LinearLayout.LayoutParams(-2, dp(36)));
        }
        bubble.addView(header);
        TextView text = new TextView(requireContext()); SpannableString body = new SpannableString(c.text == null ? "" : c.text);
        // Colours each @ token made of letters, digits, underscores, dots and hyphens; a token
        // stops at the first space, so only the first word of a name is coloured.
        Matcher matcher = Pattern.compile("@[\\p{L}\\p{N}_.-]+").matcher(body);
        while (matcher.find()) body.setSpan(new ForegroundColorSpan(color(R.attr.colorTertiary)), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(body); text.setTextSize(13); text.setTextColor(color(R.attr.colorOnSurface)); text.setPadding(0, dp(5), 0, dp(4)); bubble.addView(text);
        TextView reply = new TextView(requireContext()); reply.setText("↪  Responder"); reply.setTextSize(12);
        reply.setTextColor(color(R.attr.colorPrimary)); reply.setPadding(0, dp(4), 0, 0); UiUtils.setDebouncedClickListener(reply, v -> beginReply(c)); bubble.addView(reply);
        // The same block also reacts to a rightward swipe that starts a reply.
        installReplySwipe(block, c);
        list.addView(block, new LinearLayout.LayoutParams(-1, -2));
        // Keyed by comment id, so jumpTo can scroll to replies and to parents.
        rowsById.put(c.commentId, block);
    }

    /**
     * Installs one touch listener on the block and on every view inside it. A rightward drag past
     * the touch slop and more than 1.25 times the vertical movement becomes a swipe that slides
     * the block up to 100dp; releasing after at least 28% of the block width starts a reply, so a
     * 1000px block needs 280px. A clearly vertical drag is handed back so the list can scroll.
     */
    private void installReplySwipe(View item, PublicComment c) {
        // Arrays let the lambda keep the down position and swipe flag across events.
        final float[] down = new float[2]; final boolean[] swiping = {false};
        int slop = ViewConfiguration.get(requireContext()).getScaledTouchSlop();
        setTouchListenerRecursively(item, (v, e) -> {
                // Raw screen coordinates keep dx and dy relative to the down point whichever child
                // received the touch.
                float dx = e.getRawX() - down[0], dy = e.getRawY() - down[1];
                switch (e.getActionMasked()) {
                    // Consuming the down event is needed to receive the later events; any running
                    // snap-back animation is cancelled and the block reset.
                    case MotionEvent.ACTION_DOWN: down[0] = e.getRawX(); down[1] = e.getRawY(); swiping[0] = false; item.animate().cancel(); item.setTranslationX(0); return true;
                    case MotionEvent.ACTION_MOVE:
                        if (!swiping[0] && dx > slop && dx > Math.abs(dy) * 1.25f) {
                            swiping[0] = true;
                            if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                        } else if (!swiping[0] && Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx) * 1.15f) {
                            // Returning false while letting the parent intercept hands a vertical
                            // drag to the scroll view.
                            if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(false); return false; }
                        if (swiping[0]) { item.setTranslationX(Math.max(0, Math.min(dx, dp(100)))); }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Whether or not the reply started, the block animates back to its resting
                        // position.
                        if (swiping[0]) { if (dx >= item.getWidth() * 0.28f) beginReply(c); item.animate().translationX(0).setDuration(180).start(); }
                        else if (Math.abs(dx) <= slop && Math.abs(dy) <= slop) v.performClick();
                        swiping[0] = false; if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(false); return true;
                    case MotionEvent.ACTION_CANCEL:
                        item.animate().translationX(0).setDuration(180).start(); swiping[0] = false; if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(false); return true;
                }
            return true;
        });
        item.setClickable(true);
    }

    /**
     * Every view in the subtree shares the same listener instance, so the touched view arrives as
     * v while item stays the whole block.
     */
    private void setTouchListenerRecursively(View view, View.OnTouchListener listener) {
        view.setOnTouchListener(listener);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) setTouchListenerRecursively(group.getChildAt(i), listener);
        }
    }

    /**
     * Adds the row that toggles a comment's replies: when expanded it offers to hide them,
     * otherwise it shows the plural count text for replyCount.
     */
    private void addMoreRow(CommentThreads.Entry row) {
        PublicComment parent = row.comment;
        boolean showingMore = row.expanded;
        TextView more = new TextView(requireContext());
        more.setText(showingMore
                ? getString(com.valvivan.job.R.string.view_less_replies)
                : getResources().getQuantityString(com.valvivan.job.R.plurals.show_replies, row.replyCount, row.replyCount));
        more.setTextSize(12); more.setTypeface(null, android.graphics.Typeface.BOLD); more.setTextColor(color(R.attr.colorOnSurfaceVariant)); more.setGravity(Gravity.CENTER_VERTICAL);
        // Start padding grows 24dp per depth level on top of a base 24dp: depth 1 gives 48dp.
        more.setPadding(dp((row.depth * 24) + 24), dp(6), dp(8), dp(6));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(40));
        list.addView(more, params);
        // The toggle's state is fixed when the row is built; a tap flips the id in expandedIds and
        // redraws everything, which builds a fresh toggle.
        UiUtils.setDebouncedClickListener(more, v -> {
            if (showingMore) expandedIds.remove(parent.commentId);
            else expandedIds.add(parent.commentId);
            render();
        });
    }

    private void beginReply(PublicComment c) {
        String name = c.authorName == null || c.authorName.trim().isEmpty() ? "Usuario" : c.authorName.trim();
        // The old prefix is rebuilt from byId, so it only matches when the earlier parent is still
        // in the loaded list.
        String oldPrefix = replyParentId == null ? "" : replyPrefix(replyParentId);
        String body = input.getText() == null ? "" : input.getText().toString();
        if (!oldPrefix.isEmpty() && body.startsWith(oldPrefix)) body = body.substring(oldPrefix.length());
        String newPrefix = "@" + name + " "; replyParentId = c.commentId;
        if (c.authorId != null && !c.authorId.isEmpty()) mentionIds.put(c.authorId, name);
        // The prefix is not added a second time when the text already starts with it.
        if (!body.startsWith(newPrefix)) input.setText(newPrefix + body);
        replyChip.setText("Respondiendo a @" + name + " ×");
        GradientDrawable background = new GradientDrawable(); background.setColor(color(R.attr.colorPrimaryContainer)); background.setCornerRadius(dp(18)); replyChip.setBackground(background);
        replyChip.setVisibility(View.VISIBLE); input.requestFocus(); input.setSelection(input.length());
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    private String replyPrefix(String parentId) {
        PublicComment parent = byId.get(parentId);
        return "@" + (parent == null || parent.authorName == null || parent.authorName.trim().isEmpty() ? "Usuario" : parent.authorName.trim()) + " ";
    }

    /**
     * Leaves reply mode, removing the prefix only when the text still starts with it; mentions
     * chosen earlier stay in mentionIds.
     */
    private void cancelReply() {
        String prefix = replyParentId == null ? "" : replyPrefix(replyParentId);
        String body = input.getText() == null ? "" : input.getText().toString();
        if (!prefix.isEmpty() && body.startsWith(prefix)) input.setText(body.substring(prefix.length()));
        replyParentId = null; replyChip.setVisibility(View.GONE);
    }

    /**
     * Sends the trimmed text with its mention ids and reply parent; empty text only shows an
     * inline error. Send is dimmed and disabled until the reply arrives, and the parent id is
     * copied first so later reply changes do not alter this request.
     */
    private void add() {
        String text = input.getText() == null ? "" : input.getText().toString().trim();
        if (text.isEmpty()) { input.setError("Escribe un comentario"); return; }
        send.setEnabled(false); send.setAlpha(.55f);
        List<String> ids = currentMentionIds(text);
        String parentId = replyParentId;
        Repository.get(requireContext()).addComment(entityType, entityId, text, ids, parentId, r -> {
            if (!isAdded()) return;
            send.setEnabled(true); send.setAlpha(1f);
            if (r == null || !r.ok || r.data == null) {
                // When the server answers NOT_FOUND, reply mode is dropped while the typed text
                // stays for another try.
                if (r != null && !r.ok && "NOT_FOUND".equals(r.errorCode)) cancelReply();
                Snackbar.make(requireView(), r == null ? "No se pudo enviar." : r.friendlyMessage(), Snackbar.LENGTH_LONG).show(); return;
            }
            // On success the new id and parent are kept for finishLoad, and the composer, mentions
            // and reply mode are all reset.
            pendingNewCommentId = r.data.commentId; pendingNewCommentParentId = parentId; input.setText(""); mentionIds.clear(); replyParentId = null; replyChip.setVisibility(View.GONE);
            // Uses the server total when it is above zero, otherwise adds one: a reply with 0
            // turns 7 into 8.
            count = r.data.commentCount > 0 ? r.data.commentCount : count + 1;
            titleView.setText("Comentarios (" + count + ")");
            if (countChanged != null) countChanged.onCountChanged(count);
            // A full reload brings in the new comment and any other changes before scrolling to
            // it.
            load();
        });
    }

    private List<String> currentMentionIds(String text) {
        List<String> out = new ArrayList<>(); if (text == null) return out;
        for (Map.Entry<String, String> e : mentionIds.entrySet()) {
            String name = e.getValue();
            if (name != null && !name.isEmpty() && Pattern.compile("@" + Pattern.quote(name) + "(?=\\s|$)", Pattern.CASE_INSENSITIVE).matcher(text).find()
                    && !out.contains(e.getKey()) && out.size() < 10) out.add(e.getKey());
        }
        return out;
    }

    private void highlightComposer(android.text.Editable text) {
        ForegroundColorSpan[] old = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        for (ForegroundColorSpan span : old) text.removeSpan(span);
        String value = text.toString(); int tertiary = color(R.attr.colorTertiary);
        for (Map.Entry<String, String> mention : mentionIds.entrySet()) {
            String name = mention.getValue(); if (name == null || name.isEmpty()) continue;
            Matcher m = Pattern.compile("@" + Pattern.quote(name) + "(?=\\s|$)", Pattern.CASE_INSENSITIVE).matcher(value);
            while (m.find()) text.setSpan(new ForegroundColorSpan(tertiary), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Matcher fallback = Pattern.compile("@[\\p{L}\\p{N}_.-]+").matcher(value);
        while (fallback.find()) text.setSpan(new ForegroundColorSpan(tertiary), fallback.start(), fallback.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void suggest(String value) {
        Matcher matcher = Pattern.compile("(?:^|\\s)@([^\\s@]*)$").matcher(value);
        if (!matcher.find()) {
            suggestionGeneration++; lastMentionQuery = ""; mentionActive = false; mentionStart = -1;
            mentionSuggestions.setVisibility(View.GONE); return;
        }
        String query = matcher.group(1); lastMentionQuery = query; mentionActive = true;
        // Group 1 starts right after the '@', so one less is the '@' itself.
        mentionStart = matcher.start(1) - 1;
        // Local matches are shown immediately from known names, before any search reply arrives.
        final int generation = ++suggestionGeneration;
        refreshSuggestions();
        // Remote search only runs for non-empty queries of at most 100 characters; a bare "@"
        // lists every known name.
        if (!query.isEmpty() && query.length() <= 100) {
            Repository.get(requireContext()).searchUsers(query, r -> {
                // Results are applied only while this is still the latest query and the mention is
                // still open.
                if (!isAdded() || generation != suggestionGeneration || !mentionActive || !query.equals(lastMentionQuery) || r == null || !r.ok || r.data == null) return;
                for (SearchUser user : r.data.users) if (user!=null&&user.userId!=null&&!user.userId.isEmpty()&&user.displayName!=null&&!user.displayName.isEmpty()) {
                    names.put(user.userId, user.displayName); photoThumbs.put(user.userId, user.photoThumbUrl == null ? "" : user.photoThumbUrl);
                }
                refreshSuggestions();
            });
            // Company accounts also search recommended workers with the same query, merging them
            // into the same candidates.
            if (account != null && "company".equals(account.role)) {
                Repository.get(requireContext()).getRecommendedWorkers(query, null, null, null, 0, 20, r -> {
                    if (!isAdded() || generation != suggestionGeneration || !mentionActive || !query.equals(lastMentionQuery) || r == null || !r.ok || r.data == null) return;
                    for (RecommendedWorker worker : r.data) if (worker!=null&&worker.userId!=null&&!worker.userId.isEmpty()&&worker.workerName!=null&&!worker.workerName.isEmpty()) {
                        names.put(worker.userId, worker.workerName); photoThumbs.put(worker.userId, worker.photoThumbUrl == null ? "" : worker.photoThumbUrl);
                    }
                    refreshSuggestions();
                });
            }
        }
    }

    /**
     * Lists known users whose names contain the query case-insensitively, using Locale.ROOT, or
     * all of them when the query is empty, in names insertion order; a new adapter is set on each
     * call.
     */
    private void refreshSuggestions() {
        if (mentionSuggestions == null || input == null) return;
        String query = lastMentionQuery;
        if (!mentionActive) { mentionSuggestions.setVisibility(View.GONE); return; }
        List<MentionSuggestion> suggestions = new ArrayList<>(); Set<String> seen = new HashSet<>();
        for (Map.Entry<String, String> e : names.entrySet()) {
            if (e.getKey()==null || e.getValue()==null) continue;
            if (query.isEmpty() || e.getValue().toLowerCase(java.util.Locale.ROOT).contains(query.toLowerCase(java.util.Locale.ROOT))) {
                if (seen.add(e.getKey())) suggestions.add(new MentionSuggestion(e.getKey(), e.getValue(), photoThumbs.get(e.getKey())));
            }
        }
        if (suggestions.isEmpty()) { mentionSuggestions.setVisibility(View.GONE); return; }
        mentionSuggestions.setAdapter(new MentionAdapter(suggestions));
        mentionSuggestions.setVisibility(View.VISIBLE);
    }

    /**
     * Plain holder of one suggestion: user id, display name and thumbnail URL.
     */
    private static final class MentionSuggestion {
        final String id, name, photo;
        MentionSuggestion(String i,String n,String p){id=i;name=n;photo=p;}
    }

    private final class MentionAdapter extends RecyclerView.Adapter<MentionAdapter.Holder> {
        final java.util.List<MentionSuggestion> rows;
        MentionAdapter(java.util.List<MentionSuggestion> rows) { this.rows = rows; }
        @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
            LinearLayout row = new LinearLayout(requireContext());
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(12), dp(6), dp(12), dp(6));
            FrameLayout avatar = new FrameLayout(requireContext());
            TextView initials = new TextView(requireContext()); initials.setGravity(Gravity.CENTER);
            initials.setTextSize(11); initials.setTextColor(color(R.attr.colorOnPrimary));
            GradientDrawable baseBg = new GradientDrawable(); baseBg.setShape(GradientDrawable.OVAL);
            baseBg.setColor(color(R.attr.colorPrimary)); initials.setBackground(baseBg);
            ShapeableImageView photo = new ShapeableImageView(requireContext());
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP); photo.setShapeAppearanceModel(photo.getShapeAppearanceModel().toBuilder().setAllCornerSizes(dp(16)).build());
            photo.setVisibility(View.GONE);
            avatar.addView(initials, new FrameLayout.LayoutParams(dp(32), dp(32))); avatar.addView(photo, new FrameLayout.LayoutParams(dp(32), dp(32)));
            row.addView(avatar, new LinearLayout.LayoutParams(dp(32), dp(32)));
            TextView name = new TextView(requireContext()); name.setTextColor(color(R.attr.colorOnSurface)); name.setPadding(dp(10), dp(10), dp(10), dp(10));
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            return new Holder(row, photo, initials, name);
        }
        /**
         * Binds one suggestion, resetting the photo first because recycled holders may still show
         * an earlier image.
         */
        @Override public void onBindViewHolder(Holder holder, int position) {
            MentionSuggestion suggestion=rows.get(position); holder.label.setText("@"+suggestion.name);
            holder.initials.setText(com.valvivan.job.util.TextUtils.initials(suggestion.name)); holder.initials.setVisibility(View.VISIBLE);
            holder.image.setImageDrawable(null); holder.image.setVisibility(View.GONE);
            NetworkImageLoader.load(holder.image, suggestion.photo, ok -> { if (ok) { holder.image.setVisibility(View.VISIBLE); holder.initials.setVisibility(View.GONE); } });
            // A tap replaces from mentionStart to the end with "@Name ", so "hola @ma" becomes
            // "hola @Name "; start is clamped into the text, turning -1 into 0. Bumping
            // suggestionGeneration drops search results still in flight.
            UiUtils.setDebouncedClickListener(holder.itemView,v->{android.text.Editable t=input.getText();int start=Math.max(0,Math.min(mentionStart,t.length()));t.replace(start,t.length(),"@"+suggestion.name+" ");mentionIds.put(suggestion.id,suggestion.name);mentionSuggestions.setVisibility(View.GONE);lastMentionQuery="";mentionActive=false;suggestionGeneration++;input.setSelection(input.length());highlightComposer(input.getText());});
        }
        @Override public int getItemCount(){return rows.size();}
        final class Holder extends RecyclerView.ViewHolder {
            final ShapeableImageView image; final TextView initials,label;
            Holder(View v,ShapeableImageView image,TextView initials,TextView label){super(v);this.image=image;this.initials=initials;this.label=label;}
        }
    }

    /**
     * Counts every comment below parentId through the children index, so a comment with one reply
     * that has its own reply counts 2; seen stops repeats and cycles.
     */
    private int descendants(String parentId, Set<String> seen) {
        if (parentId == null || !seen.add(parentId)) return 0;
        int total = 0; java.util.List<PublicComment> direct = children.get(parentId);
        if (direct != null) for (PublicComment child : direct) total += 1 + descendants(child.commentId, seen);
        return total;
    }
    /**
     * Counts the replies that go with the comment before asking, so the dialog can say how many
     * will also be removed.
     */
    private void confirmDelete(PublicComment c, View deleteView) {
        int repliesToDelete = descendants(c.commentId, new HashSet<>());
        String message = repliesToDelete > 0
                ? "Se borrarán también sus " + repliesToDelete + " respuestas. ¿Quieres continuar?"
                : "¿Quieres borrar este comentario?";
        new AlertDialog.Builder(requireContext())
                .setTitle("Borrar comentario").setMessage(message)
                .setNegativeButton("Cancelar", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Borrar", (dialog,which)->delete(c, deleteView, repliesToDelete)).show();
    }
    /**
     * Disables the delete control while the request runs and re-enables it on failure; on success
     * it subtracts the comment and its counted replies, never going below zero, so 10 with 2
     * replies becomes 7, then reloads.
     */
    private void delete(PublicComment c, View deleteView, int repliesToDelete) {
        deleteView.setEnabled(false); Repository.get(requireContext()).deleteComment(c.commentId, r -> {
            if (!isAdded()) return; if (r == null || !r.ok) { deleteView.setEnabled(true); Snackbar.make(requireView(), r == null ? "No se pudo borrar." : r.friendlyMessage(), Snackbar.LENGTH_LONG).show(); return; }
            count = Math.max(0, count - 1 - repliesToDelete);
            titleView.setText("Comentarios (" + count + ")"); if (countChanged != null) countChanged.onCountChanged(count); load();
        });
    }
    /**
     * Row tops are relative to the list, which is the scroll view's only child, so they work
     * directly as scroll offsets; ids without a drawn row, such as collapsed replies, are ignored.
     */
    private void jumpTo(String id) { View row = rowsById.get(id); if (row != null) scroll.smoothScrollTo(0, row.getTop()); }
    /**
     * Starting a load also hides the status line so an old error or empty message is not shown
     * under the spinner.
     */
    private void loading(boolean busy) { progress.setVisibility(busy ? View.VISIBLE : View.GONE); if (busy) state.setVisibility(View.GONE); }
    /**
     * Tapping the error message retries the whole load.
     */
    private void showError(String message) { state.setText(message + "  Pulsa para reintentar."); state.setVisibility(View.VISIBLE); UiUtils.setDebouncedClickListener(state, v -> load()); }
    private int color(int attr) { return UiUtils.resolveThemeColor(requireContext(), attr); }
    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.625, 20dp gives 52.5 +
     * 0.5, truncated to 53.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
