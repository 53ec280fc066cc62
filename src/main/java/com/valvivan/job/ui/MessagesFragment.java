/*
 * Shows the public comments on a job offer or a worker profile and lets the signed-in user reply,
 * mention other users and delete comments. The load method first fetches the current user, then
 * picks one source: an entity passed in the arguments, the worker's own profile, or every job of
 * the user's company. It pages each source's comments into one shared list, and finishLoad sorts
 * that list, hands it to MessageAdapter, stores the newest comment as seen and restores scrolling
 * or highlighting. The composer keeps its reply and mention state in fields, and the generation
 * counters make late image and search callbacks drop their results. Every method reads views
 * assigned in onViewCreated, so none of them may run before it.
 */
package com.valvivan.job.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvivan.job.R;
import com.valvivan.job.adapter.MessageAdapter;
import com.valvivan.job.data.JobFilter;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.PublicComment;
import com.valvivan.job.model.RecommendedWorker;
import com.valvivan.job.model.SearchUser;
import com.valvivan.job.model.User;
import com.valvivan.job.util.NetworkImageLoader;
import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Row actions from MessageAdapter (reply, select, jump, delete) come back here through the
 * Listener interface. Asynchronous callbacks from Repository check isAdded before they touch
 * views, because they can arrive after the fragment has been detached.
 */
public class MessagesFragment extends Fragment implements MessageAdapter.Listener {
    /**
     * Name of the SharedPreferences file in which finishLoad stores, per user id, the id and the
     * creation date of the newest loaded comment, under the keys "<userId>_id" and
     * "<userId>_date".
     */
    private static final String PREF = "messages_seen";
    /**
     * Merged comments from every entity loaded in the current pass. load clears it, appendComments
     * fills it without duplicate ids, and finishLoad sorts it and passes it to the adapter.
     */
    private final List<PublicComment> comments = new ArrayList<>();
    /**
     * Maps user id to display name for users inserted as mentions in the composer. Because it is a
     * LinkedHashMap, insertion order decides which ids survive the 10-id cap in currentMentionIds.
     * send clears it and puts it back if the send fails.
     */
    private final Map<String, String> mentionIds = new LinkedHashMap<>();
    /**
     * Pool of user id to display name that feeds the mention suggestions. It is filled from the
     * owner, from comment authors and from search results, and its insertion order is the order in
     * which suggestions appear.
     */
    private final Map<String, String> names = new LinkedHashMap<>();
    /**
     * Thumbnail URL per user id, kept alongside names. An empty string means the user has no
     * photo.
     */
    private final Map<String, String> photoThumbs = new HashMap<>();
    /**
     * targetComment is the comment id taken from the arguments to scroll to and highlight.
     * targetType and targetEntity name the entity a reply is posted to, and select overwrites
     * them. replyParentId is null when no reply is in progress.
     */
    private String targetComment = "", targetType = "", targetEntity = "", replyParentId = null;
    /**
     * Text typed after the '@'. Search callbacks compare their own query with it and discard
     * results for a query that is no longer current.
     */
    private String activeSuggestionQuery = "";
    private String replyPrefix = "";
    /**
     * Latest comment count reported by getReactions, or the number of loaded comments once select
     * runs.
     */
    private int targetCount = 0;
    /**
     * Friendly error text shown when the target comment is missing because a page request failed
     * rather than because the comment is gone.
     */
    private String targetLoadError = "";
    /**
     * Index of the '@' that starts the mention being typed, or -1 when no mention is active. The
     * suggestion adapter uses it as the start of the text to replace.
     */
    private int activeSuggestionStart = -1;
    /**
     * loading prevents overlapping loads, and reloadPending records a load requested during one.
     * sending blocks double sends and selection. pendingReplyScroll stops finishLoad from
     * scrolling to targetComment while a just-posted reply is being scrolled to.
     */
    private boolean loading, sending, mentionActive, waitingOnly, pendingReplyScroll, reloadPending;
    /**
     * Id of the reply that was just posted, which the next finishLoad scrolls to and flashes once.
     * It is reset to an empty string after use.
     */
    private String pendingReplyCommentId = "";
    /**
     * Parent id of that reply. When it is not empty, finishLoad expands the reply's ancestors so
     * the row is visible before it looks up its position.
     */
    private String pendingReplyParentId = "";
    /**
     * Incremented on every change of mention state. Each search callback captured the value
     * current when it started and drops its result if the value has moved on.
     */
    private int suggestionGeneration;
    private MessageAdapter adapter;
    private RecyclerView list, suggestions;
    private LinearLayout entityHeader;
    private TextView entityHeaderInitials, entityHeaderTitle, entityHeaderLine1, entityHeaderLine2, replyChip, filterAll, filterUnanswered;
    private ShapeableImageView entityHeaderPhoto;
    /**
     * Worker shown in the header. The header click handler reads it at click time.
     */
    private RecommendedWorker headerWorker;
    /**
     * Incremented on each header image bind so that a slower, earlier image load cannot swap its
     * photo in after a newer bind.
     */
    private int entityHeaderImageGeneration;
    private EditText input;
    private TextView state;
    private boolean targetLoadFailed;
    private LinearLayout composerCard;
    private TextView composerInitials;
    private ShapeableImageView composerPhoto;
    private ImageButton messageSend;
    /**
     * Same guard as entityHeaderImageGeneration, applied to the chain of composer avatar loads.
     */
    private int composerAvatarGeneration;
    /**
     * Signed-in user returned by Repository.me. It is null until the first load succeeds, and
     * onDelete, send and the suggestion search read its role.
     */
    private User owner;

    /**
     * Builds the header row in code inside the layout's container: a 56dp avatar slot with
     * initials under a photo, a weighted column with a title and two single-line ellipsized lines,
     * and a chevron. The photo starts GONE so the initials show until an image loads. It must run
     * before bindJobHeader or bindWorkerHeader, which write into the views created here.
     */
    private void buildEntityHeader() {
        entityHeader.setOrientation(LinearLayout.HORIZONTAL);
        entityHeader.setGravity(Gravity.CENTER_VERTICAL);
        entityHeader.setPadding(dp(10), dp(8), dp(10), dp(8));
        int surface = UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorSurface);
        int primary = UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary);
        GradientDrawable background = new GradientDrawable();
        background.setColor(surface);
        background.setCornerRadius(dp(14));
        // The ripple colour is the primary colour at alpha 36 of 255, drawn over the rounded
        // surface background. No mask layer is given, so the ripple is clipped to the content
        // layer's rounded shape.
        entityHeader.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(36, Color.red(primary), Color.green(primary), Color.blue(primary))), background, null));
        entityHeader.setElevation(dp(2));
        entityHeader.setClickable(true);
        entityHeader.setFocusable(true);
        FrameLayout imageContainer = new FrameLayout(requireContext());
        entityHeaderInitials = new TextView(requireContext());
        entityHeaderInitials.setGravity(Gravity.CENTER);
        entityHeaderInitials.setTextSize(16);
        entityHeaderInitials.setTextColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorOnPrimary));
        GradientDrawable initialsBackground = new GradientDrawable();
        initialsBackground.setShape(GradientDrawable.OVAL);
        initialsBackground.setColor(primary);
        entityHeaderInitials.setBackground(initialsBackground);
        entityHeaderPhoto = new ShapeableImageView(requireContext());
        entityHeaderPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A corner size of 28dp on a 56dp view turns the photo into a circle that matches the oval
        // initials background.
        entityHeaderPhoto.setShapeAppearanceModel(entityHeaderPhoto.getShapeAppearanceModel().toBuilder().setAllCornerSizes(dp(28)).build());
        entityHeaderPhoto.setVisibility(View.GONE);
        imageContainer.addView(entityHeaderInitials, new FrameLayout.LayoutParams(dp(56), dp(56)));
        // The photo is added after the initials, so when it is visible it is drawn on top of them
        // in the FrameLayout.
        imageContainer.addView(entityHeaderPhoto, new FrameLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp(56), dp(56));
        imageParams.rightMargin = dp(10);
        entityHeader.addView(imageContainer, imageParams);

        LinearLayout textColumn = new LinearLayout(requireContext());
        textColumn.setOrientation(LinearLayout.VERTICAL);
        entityHeaderTitle = new TextView(requireContext());
        entityHeaderTitle.setTextSize(16);
        entityHeaderTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        entityHeaderTitle.setTextColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorOnSurface));
        entityHeaderLine1 = new TextView(requireContext());
        entityHeaderLine2 = new TextView(requireContext());
        for (TextView line : new TextView[]{entityHeaderLine1, entityHeaderLine2}) {
            line.setTextSize(13);
            line.setTextColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorOnSurfaceVariant));
            line.setMaxLines(1);
            line.setEllipsize(android.text.TextUtils.TruncateAt.END);
        }
        entityHeaderTitle.setMaxLines(1);
        entityHeaderTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        textColumn.addView(entityHeaderTitle);
        textColumn.addView(entityHeaderLine1);
        textColumn.addView(entityHeaderLine2);
        // A width of 0 with weight 1 lets the text column take the space left between the avatar
        // and the chevron, so long titles are ellipsized instead of pushing the chevron off the
        // row.
        entityHeader.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView chevron = new TextView(requireContext());
        chevron.setText("›");
        chevron.setTextSize(28);
        chevron.setGravity(Gravity.CENTER);
        chevron.setTextColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorOnSurfaceVariant));
        entityHeader.addView(chevron, new LinearLayout.LayoutParams(dp(24), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Fetches the job or public worker behind the header and binds it. Any other type does
     * nothing. Failed results and results that arrive after the view is destroyed are ignored, so
     * the header keeps its current visibility.
     */
    private void loadEntityHeader(String type, String entity) {
        Repository repository = Repository.get(requireContext());
        if ("job".equals(type)) {
            repository.getJob(entity, result -> {
                if (isAdded() && getView() != null && result != null && result.ok && result.data != null) {
                    bindJobHeader(result.data);
                }
            });
        } else if ("worker".equals(type)) {
            repository.getPublicWorker(entity, result -> {
                if (isAdded() && getView() != null && result != null && result.ok && result.data != null) {
                    bindWorkerHeader(result.data);
                }
            });
        }
    }

    /**
     * Fills the header for a job. For system jobs the line shows a fixed brand name as the
     * company, and the image comes from brandPhotoUrl with photoThumbUrl as fallback. Other jobs
     * use the company name, with the title for the initials when the name is blank, and
     * photoThumbUrl with photoUrl as fallback. headerWorker is cleared because the header now
     * shows a job.
     */
    private void bindJobHeader(Job job) {
        if (job == null || entityHeader == null) return;
        headerWorker = null;
        String title = headerValue(job.title, "Oferta");
        String company = job.isSystem ? "ValviVan" : headerValue(job.companyName, "");
        String location = job.locationText();
        entityHeaderTitle.setText(title);
        // Example: company "Bakery" and location "Sevilla" give "Bakery · Sevilla". An empty
        // company gives just "Sevilla".
        entityHeaderLine1.setText(joinHeaderParts(company, location));
        entityHeaderLine2.setText(job.salaryText());
        bindEntityHeaderImage(job.isSystem ? "ValviVan" : headerValue(job.companyName, title), job.isSystem ? job.brandPhotoUrl : job.photoThumbUrl, job.isSystem ? job.photoThumbUrl : job.photoUrl);
        entityHeader.setVisibility(View.VISIBLE);
        UiUtils.setDebouncedClickListener(entityHeader, view -> {
            // The cast assumes the host activity is MainActivity. The isAdded check covers clicks
            // that arrive after detaching.
            if (isAdded()) ((MainActivity) requireActivity()).openJobDetail(job.jobId);
        });
    }

    /**
     * Fills the header for a worker: name, headline with a default profile text, and location
     * joined with the rating. The rating part only appears when ratingTotal is above 0, as a star
     * followed by RatingUi's summary. The worker is stored so that a click opens the same object.
     */
    private void bindWorkerHeader(RecommendedWorker worker) {
        if (worker == null || entityHeader == null) return;
        headerWorker = worker;
        String title = headerValue(worker.workerName, "Trabajador");
        String headline = headerValue(worker.headline, "Perfil profesional");
        String location = worker.locationText();
        String rating = worker.ratingTotal > 0 ? "★ " + com.valvivan.job.ui.RatingUi.summaryText(worker.ratingAverage, worker.ratingTotal) : "";
        entityHeaderTitle.setText(title);
        entityHeaderLine1.setText(headline);
        entityHeaderLine2.setText(joinHeaderParts(location, rating));
        bindEntityHeaderImage(title, worker.photoThumbUrl, worker.photoUrl);
        entityHeader.setVisibility(View.VISIBLE);
        UiUtils.setDebouncedClickListener(entityHeader, view -> {
            if (isAdded() && headerWorker != null) ((MainActivity) requireActivity()).openWorkerDetail(headerWorker);
        });
    }

    /**
     * Resets the slot to initials and then loads the thumbnail, or the full image when the
     * thumbnail is blank. If both are blank the initials stay. Bumping the generation first makes
     * any earlier load that finishes later fail the equality check, and a failed load also leaves
     * the initials in place.
     */
    private void bindEntityHeaderImage(String title, String thumb, String full) {
        int generation = ++entityHeaderImageGeneration;
        entityHeaderInitials.setText(com.valvivan.job.util.TextUtils.initials(title));
        entityHeaderInitials.setVisibility(View.VISIBLE);
        entityHeaderPhoto.setImageDrawable(null);
        entityHeaderPhoto.setVisibility(View.GONE);
        String url = thumb == null || thumb.trim().isEmpty() ? full : thumb;
        if (url == null || url.trim().isEmpty()) return;
        NetworkImageLoader.load(entityHeaderPhoto, url, success -> {
            if (isAdded() && getView() != null && generation == entityHeaderImageGeneration && success) {
                entityHeaderPhoto.setVisibility(View.VISIBLE);
                entityHeaderInitials.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Trims both parts and joins them with a middle dot, leaving out any blank part. For example
     * (" Bakery ", null) gives "Bakery", and two blank parts give "".
     */
    private String joinHeaderParts(String first, String second) {
        String a = first == null ? "" : first.trim();
        String b = second == null ? "" : second.trim();
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        return a + " · " + b;
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or only whitespace.
     */
    private String headerValue(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * Builds the fragment with its arguments. Type "job" or "worker" together with a non-empty
     * entity makes load show only that entity, and comment is the id to scroll to and highlight.
     */
    public static MessagesFragment newInstance(String type, String entity, String comment) {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("entity", entity);
        args.putString("comment", comment);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle state) {
        return inflater.inflate(R.layout.fragment_messages, parent, false);
    }

    /**
     * Binds the views, builds the header, sets up both lists and the filter chips, reads the
     * arguments, installs the composer listeners and the swipe-to-reply handler, and finally
     * starts load. The adapter must exist before load and before the swipe callback uses it. The
     * enabled state of the input and the send button follows sending, so a view recreated during a
     * send stays locked.
     */
    @Override public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        list = v.findViewById(R.id.messages_list);
        suggestions = v.findViewById(R.id.mention_suggestions);
        input = v.findViewById(R.id.message_input);
        state = v.findViewById(R.id.messages_state);
        replyChip = v.findViewById(R.id.reply_chip);
        filterAll = v.findViewById(R.id.filter_all);
        filterUnanswered = v.findViewById(R.id.filter_unanswered);
        composerCard = v.findViewById(R.id.composer_card);
        composerInitials = v.findViewById(R.id.composer_initials);
        composerPhoto = v.findViewById(R.id.composer_photo);
        messageSend = v.findViewById(R.id.message_send);
        input.setEnabled(!sending);
        entityHeader = v.findViewById(R.id.messages_entity_header);
        buildEntityHeader();
        messageSend.setEnabled(!sending);
        styleComposer();
        adapter = new MessageAdapter(requireContext(), this);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        UiUtils.setDebouncedClickListener(filterAll, currentView -> setWaitingOnly(false));
        UiUtils.setDebouncedClickListener(filterUnanswered, currentView -> setWaitingOnly(true));
        updateFilterAppearance();
        suggestions.setLayoutManager(new LinearLayoutManager(requireContext()));
        suggestions.setAdapter(new SuggestionAdapter());
        // The type and entity start from the arguments, but select later overwrites them with the
        // selected comment's entity. targetComment keeps the argument value.
        if (getArguments() != null) { targetType = getArguments().getString("type", ""); targetEntity = getArguments().getString("entity", ""); targetComment = getArguments().getString("comment", ""); }
        if (targetType == null) targetType = "";
        if (targetEntity == null) targetEntity = "";
        if (targetComment == null) targetComment = "";
        replyChip.setVisibility(View.GONE);
        UiUtils.setDebouncedClickListener(replyChip, currentView -> clearReply());
        UiUtils.setDebouncedClickListener(messageSend, currentView -> send());
        // Every edit runs mention detection in suggest and then recolours the mentions in
        // highlightComposer.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { suggest(text.toString()); }
            @Override public void afterTextChanged(Editable text) { highlightComposer(text); }
        });
        // Swiping a comment to the right starts a reply to it.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override public boolean onMove(@NonNull RecyclerView list, @NonNull RecyclerView.ViewHolder holder, @NonNull RecyclerView.ViewHolder target) { return false; }
            // The row is never removed. Rebinding its position puts it back in place after the
            // swipe, and onReply starts the reply. The binding position is -1 when the holder is
            // no longer bound, so the rebind is skipped in that case.
            @Override public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
                int position = holder.getBindingAdapterPosition();
                PublicComment comment = adapter.getCommentAtPosition(position);
                if (comment != null) onReply(comment);
                if (position >= 0) adapter.notifyItemChangedSafely(position);
            }
            // A drag of 28% of the row width counts as a swipe. Tripling the escape velocity means
            // a quick flick needs more speed before it triggers a reply.
            @Override public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder holder) { return 0.28f; }
            @Override public float getSwipeEscapeVelocity(float defaultValue) { return defaultValue * 3; }
            // A rightward swipe moves the row directly, capped at 100dp, so it never slides fully
            // off the screen. Other states and directions use the default drawing.
            @Override public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView list, @NonNull RecyclerView.ViewHolder holder, float dX, float dY, int actionState, boolean active) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX > 0) holder.itemView.setTranslationX(Math.min(dX, dp(100)));
                else super.onChildDraw(canvas, list, holder, dX, dY, actionState, active);
            }
            // Resets the translation that onChildDraw set by hand, since the default clearing does
            // not run here.
            @Override public void clearView(@NonNull RecyclerView list, @NonNull RecyclerView.ViewHolder holder) { holder.itemView.setTranslationX(0f); }
        }).attachToRecyclerView(list);
        load();
    }

    /**
     * Entry point for every reload. If a load is already running, it only sets reloadPending so
     * that finishLoad restarts once, instead of two chains writing into comments at the same time.
     * When the fragment is detached and idle, the same assignment clears the flag.
     */
    private void load() {
        if (!isAdded() || loading) { reloadPending = loading; return; }
        // comments is emptied before any request, so deduplication only covers the current pass
        // and deleted comments disappear.
        loading = true; targetLoadFailed = false; targetLoadError = ""; state.setText("Cargando comentarios…"); comments.clear();
        Repository repository = Repository.get(requireContext());
        repository.me(result -> {
            if (!isAdded()) { loading = false; return; }
            // If the user cannot be fetched, the state text explains the failure and becomes
            // tappable to retry load.
            if (result == null || !result.ok || result.data == null) { loading = false; state.setText("No se pudieron cargar los comentarios. Desliza hacia abajo o vuelve a intentar."); UiUtils.setDebouncedClickListener(state, currentView -> load()); return; }
            owner = result.data;
            bindComposerAvatar(owner);
            // The owner's name and photo go into the suggestion pool so they can be mentioned even
            // before any comment is loaded.
            if (owner.userId != null && !owner.userId.isEmpty()) {
                names.put(owner.userId, owner.displayName);
                photoThumbs.put(owner.userId, owner.photoThumbUrl);
            }
            // A job or worker target passed as argument takes priority. Otherwise workers see
            // their own profile and everyone else sees their company's offers.
            String argType = getArguments() == null ? "" : getArguments().getString("type", "");
            // The arguments are read again here rather than targetType, because select may have
            // changed targetType since the view was created.
            String argEntity = getArguments() == null ? "" : getArguments().getString("entity", "");
            if (("job".equals(argType) || "worker".equals(argType)) && !argEntity.isEmpty()) {
                String title = "job".equals(argType) ? "Comentarios de la oferta" : "Comentarios del perfil";
                loadEntityHeader(argType, argEntity);
                // Single-entity mode is set for a single entity. It is false only for the company
                // view, where the comments of several jobs are grouped by title.
                adapter.setSingleEntity(true);
                loadEntity(argType, argEntity, title, 0);
            } else if ("worker".equals(owner.role)) {
                if (owner.workerId == null || owner.workerId.isEmpty()) { loading = false; state.setText("No se encontró el perfil."); return; }
                adapter.setSingleEntity(true);
                loadEntity("worker", owner.workerId, "Comentarios del perfil", 0);
            } else {
                // Companies see the comments of all their own job offers.
                adapter.setSingleEntity(false);
                // Up to 100 jobs are requested, and only those whose companyId equals the owner's
                // are kept. If the owner's companyId is null nothing matches, and finishLoad shows
                // the empty state.
                JobFilter filter = new JobFilter(); filter.limit = 100;
                repository.getJobs(filter, null, jobs -> {
                    if (!isAdded()) { loading = false; return; }
                    if (jobs == null || !jobs.ok || jobs.data == null) { loading = false; state.setText("No se pudieron cargar tus ofertas."); return; }
                    List<Job> mine = new ArrayList<>();
                    if (jobs.data.items != null) for (Job item : jobs.data.items) if (item != null && owner.companyId != null && owner.companyId.equals(item.companyId)) mine.add(item);
                    if (mine.isEmpty()) finishLoad();
                    else loadJobs(mine, 0);
                });
            }
        });
    }

    /**
     * Loads the jobs one after another. Each job's pages run to the end before the next Runnable
     * moves on to index + 1, so only one request chain writes into comments and comments arrive in
     * job order. Jobs without an id are skipped. Each job's reaction request updates targetCount
     * independently, so the response that arrives last sets it.
     */
    private void loadJobs(List<Job> jobs, int index) {
        if (index >= jobs.size()) { finishLoad(); return; }
        Job job = jobs.get(index);
        if (job == null || job.jobId == null || job.jobId.isEmpty()) { loadJobs(jobs, index + 1); return; }
        com.valvivan.job.data.Repository.get(requireContext()).getReactions("job", job.jobId, reaction -> {
            if (isAdded() && reaction != null && reaction.ok && reaction.data != null) targetCount = reaction.data.commentCount;
        });
        loadEntityPages("job", job.jobId, job.title, null, 0, new HashSet<>(), () -> loadJobs(jobs, index + 1));
    }

    private void loadEntity(String type, String entity, String title, int index) {
        // The comment count is requested in parallel with the pages and does not hold up
        // finishLoad.
        com.valvivan.job.data.Repository.get(requireContext()).getReactions(type, entity, result -> {
            if (isAdded() && result != null && result.ok && result.data != null) {
                targetCount = result.data.commentCount;
            }
        });
        loadEntityPages(type, entity, title, null, 0, new HashSet<>(), this::finishLoad);
    }

    // Pages through the comments of one entity; without a target comment at most 500 are loaded,
    // with one, paging continues until it is found or the cursor runs out.
    private void loadEntityPages(String type, String entity, String title, String cursor, int loadedCount, Set<String> seenCursors, Runnable next) {
        // If the fragment detaches mid-chain, loading is cleared and next never runs, so
        // finishLoad is skipped for that pass.
        if (!isAdded()) { loading = false; return; }
        boolean hasTarget = targetComment != null && !targetComment.isEmpty();
        // The chain stops when the 500-comment cap is reached (only without a target) or when a
        // cursor repeats. seenCursors ends a loop in which the server hands back an earlier
        // cursor. The first call passes a null cursor, which is not recorded.
        if ((!hasTarget && loadedCount >= 500) || (cursor != null && !seenCursors.add(cursor))) {
            next.run();
            return;
        }
        // Page size: with a target it is always 100. Without one it is the room left under 500;
        // for example, loadedCount 450 gives min(100, 50) = 50.
        int remaining = hasTarget ? 100 : Math.min(100, 500 - loadedCount);
        Repository.get(requireContext()).listComments(type, entity, remaining, cursor, result -> {
            if (!isAdded()) { loading = false; return; }
            if (result == null || !result.ok || result.data == null) {
                // The error text is only shown when nothing has loaded yet. Otherwise partial
                // results stay, and next still runs so the next job in the chain is tried.
                if (comments.isEmpty()) state.setText(result == null
                        ? "No se pudieron cargar los comentarios."
                        : result.friendlyMessage());
                if (!targetComment.isEmpty()) {
                    targetLoadFailed = true;
                    targetLoadError = result == null ? "No se pudieron cargar los comentarios." : result.friendlyMessage();
                }
                next.run();
                return;
            }
            List<PublicComment> page = result.data.comments;
            int beforeAppend = comments.size();
            appendComments(page, type, entity, title);
            // With a target, paging stops on the first page that contains it, so later comments of
            // that entity are not loaded.
            if (hasTarget && containsTarget()) {
                next.run();
                return;
            }
            // Only newly added, deduplicated comments count toward the cap. For example,
            // loadedCount 480 with 20 appended reaches 500 and ends paging.
            int appended = comments.size() - beforeAppend;
            String nextCursor = result.data.nextCursor;
            // More pages exist only when the cursor is not blank and differs from the one just
            // used.
            boolean hasMore = nextCursor != null && !nextCursor.trim().isEmpty()
                    && !nextCursor.equals(cursor);
            if (hasMore && (hasTarget || loadedCount + appended < 500)) {
                loadEntityPages(type, entity, title, nextCursor,
                        loadedCount + appended, seenCursors, next);
            } else {
                next.run();
            }
        });
    }

    /**
     * Appends a page, skipping nulls and ids already present anywhere in comments. The set of
     * known ids is rebuilt from the whole list on every page. Comments without an id are always
     * appended. Each comment is tagged with the entity type, id and title, which the sort in
     * finishLoad and the reply target in select depend on.
     */
    private void appendComments(List<PublicComment> pageComments, String type,
                                String entity, String title) {
        if (pageComments == null) return;
        Set<String> known = new HashSet<>();
        for (PublicComment existing : comments) {
            if (existing.commentId != null) known.add(existing.commentId);
        }
        for (PublicComment comment : pageComments) {
            if (comment == null || (comment.commentId != null
                    && !known.add(comment.commentId))) continue;
            comment.entityType = type; comment.entityId = entity; comment.entityTitle = title;
            comments.add(comment);
        }
    }

    /**
     * Linear scan for targetComment among the loaded comments. targetComment is never null after
     * onViewCreated.
     */
    private boolean containsTarget() {
        for (PublicComment local : comments) {
            if (targetComment.equals(local.commentId)) return true;
        }
        return false;
    }

    /**
     * Runs at the end of every load chain. A reload requested during the pass restarts here before
     * the adapter is touched. Comments are ordered case-insensitively by entity title and then by
     * createdAt compared as plain strings. That order is only chronological when timestamps share
     * a sortable format such as ISO 8601, and null values sort as the text "null".
     */
    private void finishLoad() {
        loading = false;
        if (reloadPending) { reloadPending = false; load(); return; }
        comments.sort((first, second) -> {
            int byTitle = String.valueOf(first.entityTitle).compareToIgnoreCase(String.valueOf(second.entityTitle));
            return byTitle != 0 ? byTitle : String.valueOf(first.createdAt).compareTo(String.valueOf(second.createdAt));
        });
        // The reply in progress is dropped if its parent is no longer among the loaded comments,
        // for example after it was deleted.
        if (replyParentId != null && !replyParentId.isEmpty()) {
            boolean stillVisible = false;
            for (PublicComment comment : comments) {
                if (comment != null && replyParentId.equals(comment.commentId)) {
                    stillVisible = true; break;
                }
            }
            if (!stillVisible) clearReply();
        }
        SharedPreferences prefs = requireContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String userPrefix = owner == null ? "" : owner.userId;
        prefs.getString(userPrefix + "_id", "");
        prefs.getString(userPrefix + "_date", "");
        // Remember the newest comment as seen.
        String latestId = "", latestDate = "";
        for (PublicComment comment : comments) {
            if (comment.createdAt != null && comment.createdAt.compareTo(latestDate) > 0) {
                latestDate = comment.createdAt; latestId = comment.commentId;
            }
        }
        // Comments are handed to the adapter before the target is set and ancestors are expanded,
        // because expandAncestorsFor looks rows up in the data it already holds.
        adapter.setComments(comments);
        adapter.setTarget(targetComment);
        adapter.setDeletePermissions(owner == null ? "" : owner.userId, true);
        if (!targetComment.isEmpty()) adapter.expandAncestorsFor(targetComment);
        updateFilterState();
        // After a reply is posted, its ancestors are expanded and the scroll is posted to the list
        // so it runs after the adapter has laid out the new data. The row fades from 55% to full
        // opacity over 700ms. If the row is not laid out yet, findViewByPosition returns null and
        // the scroll happens without the flash.
        if (pendingReplyCommentId != null && !pendingReplyCommentId.isEmpty()) {
            String replyId = pendingReplyCommentId;
            String parentId = pendingReplyParentId;
            if (parentId != null && !parentId.isEmpty()) adapter.expandAncestorsFor(replyId);
            list.post(() -> {
                int position = adapter.getPositionForId(replyId);
                if (position < 0) return;
                list.scrollToPosition(position);
                RecyclerView.LayoutManager manager = list.getLayoutManager();
                View row = manager instanceof LinearLayoutManager
                        ? ((LinearLayoutManager) manager).findViewByPosition(position) : null;
                if (row != null) {
                    ObjectAnimator.ofFloat(row, "alpha", 0.55f, 1f)
                            .setDuration(700).start();
                }
            });
            pendingReplyCommentId = "";
            pendingReplyParentId = "";
        }
        // The newest comment is stored as seen for this user, and only after that is the
        // Repository's unread check invalidated.
        prefs.edit().putString(userPrefix + "_id", latestId).putString(userPrefix + "_date", latestDate).apply();
        Repository.get(requireContext()).invalidateUnreadCheck();
        // The target scroll is skipped while a just-posted reply is being scrolled to.
        // pendingReplyScroll is reset afterwards, so later reloads scroll to the target again.
        if (!pendingReplyScroll && !targetComment.isEmpty()) {
            int target = adapter.getPositionForId(targetComment);
            if (target >= 0) list.post(() -> {
                list.scrollToPosition(target);
                adapter.setSelected(targetComment);
                RecyclerView.LayoutManager manager = list.getLayoutManager();
                View row = manager instanceof LinearLayoutManager
                        ? ((LinearLayoutManager) manager).findViewByPosition(target) : null;
                if (row != null) {
                    ObjectAnimator.ofFloat(row, "alpha", 0.55f, 1f)
                            .setDuration(700).start();
                }
            });
        }
        pendingReplyScroll = false;
        // Comment authors join the suggestion pool with their photos. The owner is put again
        // afterwards so the owner's own display name wins over an authorName stored on their
        // comments.
        for (PublicComment comment : comments) {
            if (comment.authorId != null && comment.authorName != null
                    && !comment.authorId.isEmpty()) {
                names.put(comment.authorId, comment.authorName);
                photoThumbs.put(comment.authorId,
                        comment.authorPhotoThumbUrl == null
                                ? "" : comment.authorPhotoThumbUrl);
            }
        }
        if (owner != null && owner.userId != null) names.put(owner.userId, owner.displayName);
        // When the target comment is still missing, the state shows the page error if paging
        // failed, and otherwise a message that the comment is no longer available.
        if (!targetComment.isEmpty() && !containsTarget()) {
            state.setText(targetLoadFailed
                    ? targetLoadError
                    : "Este comentario ya no está disponible");
            state.setVisibility(View.VISIBLE);
        }
        // A mention being typed gets its suggestion list rebuilt from the names just added.
        if (mentionActive) {
            showLocalSuggestions(activeSuggestionQuery, activeSuggestionStart);
        }
    }

    /**
     * Applies theme colours in code: a rounded surface card, an oval primary background behind the
     * initials, a 20dp corner radius on the photo, and an oval primary send button whose icon is
     * tinted with the on-primary colour.
     */
    private void styleComposer() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(UiUtils.resolveThemeColor(requireContext(),
                com.google.android.material.R.attr.colorSurface));
        background.setCornerRadius(dp(20));
        composerCard.setBackground(background);
        composerCard.setElevation(dp(2));

        GradientDrawable avatar = new GradientDrawable();
        avatar.setShape(GradientDrawable.OVAL);
        avatar.setColor(UiUtils.resolveThemeColor(requireContext(),
                com.google.android.material.R.attr.colorPrimary));
        composerInitials.setBackground(avatar);
        composerInitials.setTextColor(UiUtils.resolveThemeColor(requireContext(),
                com.google.android.material.R.attr.colorOnPrimary));
        composerPhoto.setShapeAppearanceModel(composerPhoto.getShapeAppearanceModel().toBuilder()
                .setAllCornerSizes(dp(20)).build());

        GradientDrawable sendButton = new GradientDrawable();
        sendButton.setShape(GradientDrawable.OVAL);
        sendButton.setColor(UiUtils.resolveThemeColor(requireContext(),
                com.google.android.material.R.attr.colorPrimary));
        messageSend.setBackground(sendButton);
        messageSend.setColorFilter(UiUtils.resolveThemeColor(requireContext(),
                com.google.android.material.R.attr.colorOnPrimary));
    }

    /**
     * Shows the user's initials, or those of a default name, and then tries the image sources in
     * order: thumbnail, full photo, then the photo URI stored in SessionManager. Blank and
     * duplicate sources are dropped. Bumping the generation ends any chain started by an earlier
     * bind.
     */
    private void bindComposerAvatar(User user) {
        if (composerInitials == null || composerPhoto == null) return;
        int generation = ++composerAvatarGeneration;
        String name = user == null || user.displayName == null || user.displayName.trim().isEmpty()
                ? "Usuario" : user.displayName.trim();
        composerInitials.setText(com.valvivan.job.util.TextUtils.initials(name));
        composerInitials.setVisibility(View.VISIBLE);
        composerPhoto.setVisibility(View.GONE);
        composerPhoto.setImageDrawable(null);

        List<String> sources = new ArrayList<>();
        if (user != null) {
            addComposerAvatarSource(sources, user.photoThumbUrl);
            addComposerAvatarSource(sources, user.photoUrl);
        }
        addComposerAvatarSource(sources, SessionManager.get(requireContext()).getPhotoUri());
        loadComposerAvatarSource(sources, 0, generation);
    }

    private void addComposerAvatarSource(List<String> sources, String source) {
        if (source != null && !source.trim().isEmpty() && !sources.contains(source)) {
            sources.add(source);
        }
    }

    // Tries each avatar source in turn until one loads.
    private void loadComposerAvatarSource(List<String> sources, int index, int generation) {
        // The chain stops once the view is gone or a newer bind has started, and it ends quietly
        // after the last source with the initials still showing.
        if (!isAdded() || getView() == null || generation != composerAvatarGeneration
                || composerPhoto == null || composerInitials == null) return;
        if (index >= sources.size()) return;
        String source = sources.get(index);
        NetworkImageLoader.Callback callback = success -> {
            if (!isAdded() || getView() == null || generation != composerAvatarGeneration) return;
            if (success) {
                composerPhoto.setVisibility(View.VISIBLE);
                composerInitials.setVisibility(View.GONE);
            } else {
                // A failed source moves on to the next one, so a broken thumbnail falls back to
                // the full photo and then to the session URI.
                loadComposerAvatarSource(sources, index + 1, generation);
            }
        };
        if (source.startsWith("content://") || source.startsWith("file://")) {
            NetworkImageLoader.loadLocal(composerPhoto, Uri.parse(source), callback);
        } else {
            NetworkImageLoader.load(composerPhoto, source, callback);
        }
    }

    /**
     * Switches the adapter's waiting filter and refreshes both the chip styling and the
     * empty-state text.
     */
    private void setWaitingOnly(boolean enabled) {
        waitingOnly = enabled;
        adapter.setWaitingFilter(enabled);
        updateFilterAppearance();
        updateFilterState();
    }

    private void updateFilterAppearance() {
        if (filterAll == null || filterUnanswered == null) return;
        styleFilter(filterAll, !waitingOnly, true);
        styleFilter(filterUnanswered, waitingOnly, false);
    }

    /**
     * Only an active chip with alignStart, which is the "all" chip, gets a filled primary
     * background. Every other case is drawn as an outline, with primary stroke and text when
     * active and muted text with a surface-variant stroke when not, so an active "unanswered" chip
     * shows a primary outline.
     */
    private void styleFilter(TextView view, boolean active, boolean alignStart) {
        int primary = UiUtils.resolveThemeColor(requireContext(),
                com.google.android.material.R.attr.colorPrimary);
        int onPrimary = UiUtils.resolveThemeColor(requireContext(),
                com.google.android.material.R.attr.colorOnPrimary);
        int muted = UiUtils.resolveThemeColor(requireContext(),
                com.google.android.material.R.attr.colorOnSurfaceVariant);
        int outline = UiUtils.resolveThemeColor(requireContext(),
                com.google.android.material.R.attr.colorSurfaceVariant);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(20));
        if (active && alignStart) {
            background.setColor(primary);
            view.setTextColor(onPrimary);
        } else {
            background.setColor(Color.TRANSPARENT);
            background.setStroke(dp(1), active ? primary : outline);
            view.setTextColor(active ? primary : muted);
        }
        view.setBackground(background);
        view.setElevation(0f);
    }

    /**
     * Hides the state text while the adapter has visible comments. Otherwise it picks the message:
     * with comments loaded but the waiting filter hiding all of them, the text says there are no
     * unanswered conversations; in every other case it says no comments have been received.
     */
    private void updateFilterState() {
        if (state == null || adapter == null) return;
        if (adapter.getVisibleCommentCount() > 0) {
            state.setVisibility(View.GONE);
        } else {
            state.setText(comments.isEmpty() || !waitingOnly
                    ? "Aún no hay comentarios recibidos."
                    : "No hay conversaciones sin responder.");
            state.setVisibility(View.VISIBLE);
        }
    }

    private void highlightComposer(Editable text) {
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) text.removeSpan(span);
        int color = UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorTertiary);
        String value = text.toString();
        for (Map.Entry<String, String> item : mentionIds.entrySet()) {
            if (item.getValue() == null || item.getValue().isEmpty()) continue;
            java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("@" + java.util.regex.Pattern.quote(item.getValue()) + "(?=\\s|$)", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(value);
            while (matcher.find()) text.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        java.util.regex.Matcher generic = java.util.regex.Pattern.compile("@[^\\s]+(?:\\s|$)").matcher(value);
        while (generic.find()) text.setSpan(new ForegroundColorSpan(color), generic.start(), generic.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override public void onReply(PublicComment comment) { select(comment); }
    @Override public void onSelect(PublicComment comment) { select(comment); }
    /**
     * Ancestors are expanded before the position lookup because collapsed replies have no
     * position. The smooth scroll is posted so it runs after the expansion has been laid out.
     */
    @Override public void onJumpTo(PublicComment comment) {
        if (comment == null) return;
        adapter.expandAncestorsFor(comment.commentId);
        int position = adapter.getPositionForId(comment.commentId);
        if (position >= 0) list.post(() -> list.smoothScrollToPosition(position));
    }

    private void select(PublicComment comment) {
        if (comment == null || sending) return;
        targetEntity = comment.entityId == null ? "" : comment.entityId;
        targetType = comment.entityType == null || comment.entityType.isEmpty()
                ? ("Comentarios del perfil".equals(comment.entityTitle) ? "worker" : "job")
                : comment.entityType;
        targetCount = comments.size();
        String name = comment.authorName == null || comment.authorName.trim().isEmpty() ? "Usuario" : comment.authorName.trim();
        String existing = input.getText() == null ? "" : input.getText().toString();
        // Drop the mention of the previously selected parent before adding the new one.
        String oldPrefix = replyParentId == null ? "" : replyPrefix;
        if (!oldPrefix.isEmpty() && existing.startsWith(oldPrefix))
            existing = existing.substring(oldPrefix.length());
        String prefix = "@" + name + " ";
        replyParentId = comment.commentId;
        replyPrefix = prefix;
        if (comment.authorId != null && !comment.authorId.isEmpty())
            mentionIds.put(comment.authorId, name);
        // Selecting the same author again leaves the text unchanged, because it already starts
        // with the prefix.
        if (!existing.startsWith(prefix)) input.setText(prefix + existing);
        input.setSelection(input.length());
        showReplyChip(name);
        adapter.setSelected(comment.commentId);
        input.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    private String parentPrefix(String parentId) {
        PublicComment parent = null;
        for (PublicComment candidate : comments) {
            if (candidate != null && parentId.equals(candidate.commentId)) {
                parent = candidate; break;
            }
        }
        String parentName = parent == null || parent.authorName == null
                || parent.authorName.trim().isEmpty() ? "Usuario" : parent.authorName.trim();
        return "@" + parentName + " ";
    }

    /**
     * Shows the chip with the author's name. Its click listener, set in onViewCreated, calls
     * clearReply.
     */
    private void showReplyChip(String name) {
        replyChip.setText("Respondiendo a @" + name + " ×");
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimaryContainer));
        drawable.setCornerRadius(dp(18));
        replyChip.setBackground(drawable);
        replyChip.setTextColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorOnSurface));
        replyChip.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the reply mode. The prefix is removed only while the text still starts with it, so a
     * prefix the user has edited stays in place. replyPrefix is kept but ignored while
     * replyParentId is null.
     */
    private void clearReply() {
        String prefix = replyParentId == null ? "" : replyPrefix;
        String value = input.getText() == null ? "" : input.getText().toString();
        if (!prefix.isEmpty() && value.startsWith(prefix))
            input.setText(value.substring(prefix.length()));
        replyParentId = null;
        replyChip.setVisibility(View.GONE);
        adapter.setSelected("");
    }

    @Override public void onDelete(PublicComment comment) { onDelete(comment, 0); }
    /**
     * Only the comment's author, or a user with the worker or company role, can delete. The
     * confirmation names the reply count when there are replies, because they are deleted too. A
     * successful delete reloads everything, and a failure shows a toast.
     */
    @Override public void onDelete(PublicComment comment, int replyCount) {
        if (comment == null || owner == null) return;
        boolean own = owner.userId != null && owner.userId.equals(comment.authorId);
        boolean manager = "worker".equals(owner.role) || "company".equals(owner.role);
        if (!own && !manager) return;
        String message = replyCount > 0
                ? "Se borrarán también sus " + replyCount + " respuestas. ¿Quieres continuar?"
                : "¿Quieres borrar este comentario?";
        new AlertDialog.Builder(requireContext())
                .setTitle("Borrar comentario")
                .setMessage(message)
                .setNegativeButton("Cancelar", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Borrar", (dialog, which) -> Repository.get(requireContext()).deleteComment(comment.commentId, result -> {
                    if (!isAdded()) return;
                    if (result == null || !result.ok) {
                        Toast.makeText(requireContext(), result == null ? "No se pudo borrar." : result.friendlyMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    load();
                })).show();
    }

    /**
     * Picks the destination for the message. With a reply in progress and a known target, it posts
     * to that target's entity. A worker posts to their own profile, and a company posts to
     * targetEntity, which must have been set by the arguments or by select. Any other role falls
     * back to the owner's workerId, and an empty id ends with a toast.
     */
    private void send() {
        if (sending) return;
        String text = input.getText() == null ? "" : input.getText().toString().trim();
        if (text.isEmpty()) return;
        List<String> ids = currentMentionIds(text);
        String entityType, entityId;
        // Snapshots of the mentions and the reply parent, because the fields are cleared below
        // before the request returns.
        Map<String, String> sentMentions = new java.util.LinkedHashMap<>(mentionIds);
        String sentReplyParentId = replyParentId;
        if (sentReplyParentId != null && !sentReplyParentId.isEmpty()
                && targetType != null && !targetType.isEmpty()
                && targetEntity != null && !targetEntity.isEmpty()) {
            entityType = targetType;
            entityId = targetEntity;
        } else if (owner != null && "worker".equals(owner.role)) {
            entityType = "worker"; entityId = owner.workerId;
            PublicComment active = null;
            for (PublicComment comment : comments) {
                if (comment != null && comment.entityId != null && entityId != null
                        && entityId.equals(comment.entityId)) { active = comment; break; }
            }
        } else if (owner != null && "company".equals(owner.role)) {
            entityType = "job";
            entityId = targetEntity;
            if (entityId == null || entityId.isEmpty()) {
                Toast.makeText(requireContext(), "Selecciona una conversación para responder.", Toast.LENGTH_LONG).show();
                return;
            }
        } else { entityType = "worker"; entityId = owner == null ? "" : owner.workerId; }
        // Read before replyParentId is cleared two lines below.
        String replyParent = replyParentId;
        if (entityId == null || entityId.isEmpty()) {
            Toast.makeText(requireContext(), "No hay una conversación disponible para responder.", Toast.LENGTH_LONG).show(); return;
        }
        // The composer is locked and cleared before the request, so a second tap cannot resend.
        // The callback unlocks it whatever the outcome.
        sending = true; messageSend.setEnabled(false); input.setEnabled(false); suggestions.setVisibility(View.GONE);
        input.setText(""); mentionIds.clear(); replyParentId = null; replyChip.setVisibility(View.GONE); adapter.setSelected("");
        // On failure the text, mentions and (unless the target is gone) the reply are restored.
        com.valvivan.job.data.ApiCallback<com.valvivan.job.model.AddCommentResult> callback = result -> {
            sending = false; if (!isAdded()) return; messageSend.setEnabled(true); input.setEnabled(true);
            if (result == null || !result.ok) {
                if (result != null && !result.ok && "NOT_FOUND".equals(result.errorCode)) {
                    mentionIds.putAll(sentMentions); input.setText(text);
                } else {
                    mentionIds.putAll(sentMentions); input.setText(text);
                    replyParentId = sentReplyParentId;
                    // The chip label is taken from the rebuilt prefix by dropping the '@' and the
                    // trailing space; for example, "@Ana " gives "Ana".
                    if (sentReplyParentId != null && !sentReplyParentId.isEmpty()) {
                        String prefix = parentPrefix(sentReplyParentId);
                        replyPrefix = prefix;
                        showReplyChip(prefix.length() > 2
                                ? prefix.substring(1, prefix.length() - 1) : "Usuario");
                        adapter.setSelected(sentReplyParentId);
                    }
                }
                Toast.makeText(requireContext(), result == null ? "No se pudo enviar." : result.friendlyMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            // Only a reply with a returned id schedules the scroll-and-flash. A top-level comment
            // leaves pendingReplyScroll false, so the reload falls back to the targetComment
            // scroll.
            pendingReplyCommentId = sentReplyParentId == null || sentReplyParentId.isEmpty() || result.data == null ? "" : result.data.commentId;
            pendingReplyParentId = sentReplyParentId == null ? "" : sentReplyParentId;
            pendingReplyScroll = !pendingReplyCommentId.isEmpty(); load();
        };
        Repository repository = Repository.get(requireContext());
        repository.addComment(entityType, entityId, text, ids, replyParent, callback);
    }

    private void suggest(String value) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(?:^|\\s)@([^\\s@]*)$").matcher(value);
        if (!matcher.find()) {
            suggestionGeneration++;
            activeSuggestionQuery = "";
            mentionActive = false;
            activeSuggestionStart = -1;
            suggestions.setVisibility(View.GONE);
            return;
        }
        String query = matcher.group(1);
        mentionActive = true;
        activeSuggestionQuery = query;
        // matcher.start(1) is the first character after '@', so subtracting 1 gives the index of
        // the '@' itself, which the adapter replaces from.
        int start = matcher.start(1) - 1;
        activeSuggestionStart = start;
        int generation = ++suggestionGeneration;
        showLocalSuggestions(query, start);
        if (!query.isEmpty() && query.length() <= 100) {
            Repository repository = Repository.get(requireContext());
            repository.searchUsers(query, result -> {
                if (!isAdded() || generation != suggestionGeneration || !mentionActive
                        || !query.equals(activeSuggestionQuery) || result == null || !result.ok
                        || result.data == null) return;
                for (SearchUser user : result.data.users) {
                    if (user != null && user.userId != null && !user.userId.isEmpty()
                            && user.displayName != null && !user.displayName.isEmpty()) {
                        names.put(user.userId, user.displayName);
                        photoThumbs.put(user.userId,
                                user.photoThumbUrl == null ? "" : user.photoThumbUrl);
                    }
                }
                showLocalSuggestions(query, start);
            });
            if (owner != null && "company".equals(owner.role)) {
                repository.getRecommendedWorkers(query, null, null, null, 0, 20, result -> {
                    if (!isAdded() || generation != suggestionGeneration || !mentionActive
                            || !query.equals(activeSuggestionQuery) || result == null || !result.ok
                            || result.data == null) return;
                    for (RecommendedWorker worker : result.data) {
                        if (worker != null && worker.userId != null && !worker.userId.isEmpty()
                                && worker.workerName != null && !worker.workerName.isEmpty()) {
                            names.put(worker.userId, worker.workerName);
                            photoThumbs.put(worker.userId,
                                    worker.photoThumbUrl == null
                                            ? "" : worker.photoThumbUrl);
                        }
                    }
                    showLocalSuggestions(query, start);
                });
            }
        }
    }

    /**
     * Filters the name pool by a case-insensitive substring match using Locale.ROOT, so an empty
     * query lists everyone in insertion order. It passes the '@' index to the adapter for
     * replacement and hides the list when nothing matches.
     */
    private void showLocalSuggestions(String query, int start) {
        List<Suggestion> matches = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, String> user : names.entrySet()) {
            if (user.getKey() == null || user.getValue() == null) continue;
            if (query.isEmpty() || user.getValue()
                    .toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                if (seen.add(user.getKey())) {
                    matches.add(new Suggestion(user.getKey(), user.getValue(),
                            photoThumbs.get(user.getKey())));
                }
            }
        }
        ((SuggestionAdapter) suggestions.getAdapter()).setSuggestions(matches, start);
        suggestions.setVisibility(matches.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // Ids of the mentioned users whose names still appear in the text, at most 10.
    private List<String> currentMentionIds(String text) {
        List<String> result = new ArrayList<>();
        if (text == null) return result;
        for (Map.Entry<String, String> item : mentionIds.entrySet()) {
            String name = item.getValue();
            if (name == null || name.isEmpty()) continue;
            java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("@" + java.util.regex.Pattern.quote(name) + "(?=\\s|$)", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(text);
            // Ids are added in mentionIds order, and only the first 10 whose names still appear in
            // the text are kept.
            if (matcher.find() && !result.contains(item.getKey()) && result.size() < 10) result.add(item.getKey());
        }
        return result;
    }

    /**
     * Converts dp to pixels and rounds half up; for example, at density 2.75, 10dp gives 27.5 +
     * 0.5, which truncates to 28.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * One suggestion row: the user id, the display name and the thumbnail URL, which may be null
     * or empty.
     */
    private static class Suggestion {
        final String id, name, photo;
        Suggestion(String id, String name, String photo) {
            this.id = id; this.name = name; this.photo = photo;
        }
    }

    /**
     * Mention suggestion list. Its click handler edits the fragment's composer and mention state
     * directly. start holds the '@' index given to the latest setSuggestions call.
     */
    private class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.H> {
        final List<Suggestion> rows = new ArrayList<>(); int start;
        void setSuggestions(List<Suggestion> value, int pos) { start = pos; rows.clear(); if (value != null) rows.addAll(value); notifyDataSetChanged(); }
        /**
         * Builds each row in code: a 32dp avatar slot with oval initials under a circular photo
         * (16dp corners on 32dp), and a weighted name label.
         */
        @NonNull @Override public H onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            LinearLayout row = new LinearLayout(requireContext());
            row.setPadding(dp(10), dp(6), dp(10), dp(6)); row.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout imageFrame = new FrameLayout(requireContext());
            TextView initials = new TextView(requireContext());
            initials.setGravity(Gravity.CENTER); initials.setTextSize(11);
            initials.setTextColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorOnPrimary));
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary));
            initials.setBackground(background);
            ShapeableImageView image = new ShapeableImageView(requireContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setShapeAppearanceModel(image.getShapeAppearanceModel().toBuilder().setAllCornerSizes(dp(16)).build());
            image.setVisibility(View.GONE);
            imageFrame.addView(initials, new FrameLayout.LayoutParams(dp(32), dp(32)));
            imageFrame.addView(image, new FrameLayout.LayoutParams(dp(32), dp(32)));
            row.addView(imageFrame, new LinearLayout.LayoutParams(dp(32), dp(32)));
            TextView name = new TextView(requireContext());
            name.setTextColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorOnSurface));
            name.setPadding(dp(8), 0, 0, 0);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            return new H(row, image, initials, name);
        }
        /**
         * Resets the avatar to initials before loading, because holders are recycled and could
         * otherwise show the previous user's photo.
         */
        @Override public void onBindViewHolder(@NonNull H holder, int position) {
            Suggestion suggestion = rows.get(position);
            holder.label.setText(suggestion.name);
            holder.initials.setText(com.valvivan.job.util.TextUtils.initials(suggestion.name));
            holder.initials.setVisibility(View.VISIBLE); holder.image.setImageDrawable(null);
            holder.image.setVisibility(View.GONE);
            NetworkImageLoader.load(holder.image, suggestion.photo, success -> {
                if (success) {
                    holder.image.setVisibility(View.VISIBLE);
                    holder.initials.setVisibility(View.GONE);
                }
            });
            // Replaces the partial "@query" being typed with the chosen name.
            UiUtils.setDebouncedClickListener(holder.itemView, view -> {
                // Clamps the stored start to the current text length, then extends the end to the
                // next whitespace and replaces that span with "@Name ". For example, "hola @ma"
                // with start 5 becomes "hola @María ". The chosen user is then registered in
                // mentionIds for sending and highlighting.
                android.text.Editable edit = input.getText(); int s = Math.max(0, Math.min(start, edit.length())), e = s; while (e < edit.length() && !Character.isWhitespace(edit.charAt(e))) e++; edit.replace(s, e, "@" + suggestion.name + " "); mentionIds.put(suggestion.id, suggestion.name);
                // Ends the mention state explicitly and bumps the generation so pending searches
                // are dropped, then moves the cursor to the end and recolours the text.
                activeSuggestionQuery = ""; mentionActive = false; suggestionGeneration++; suggestions.setVisibility(View.GONE); input.setSelection(input.length()); highlightComposer(input.getText());
            });
        }
        @Override public int getItemCount() { return rows.size(); }
        /**
         * Holds the avatar image, the initials and the name label of one suggestion row.
         */
        final class H extends RecyclerView.ViewHolder {
            final ImageView image; final TextView initials, label; H(View view, ImageView image, TextView initials, TextView label) {
                super(view); this.image = image; this.initials = initials; this.label = label;
            }
        }
    }
}
