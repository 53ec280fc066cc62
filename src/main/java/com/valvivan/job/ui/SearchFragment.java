/*
 * Runs the job search screen: a filter drives a paged job list, and the query box, the filter
 * sheet, the sort dialog, saved-search chips and removable active-filter chips all change that
 * filter and start a reload. Loading tries the repository cache first and then refreshes from the
 * network. A shared generation counter makes only the newest request's answer reach the views.
 * Pages are fetched by cursor while scrolling. Reactions and saves change the job at once and then
 * reconcile with, or roll back to, the server's answer.
 */
package com.valvivan.job.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.valvivan.job.R;
import com.valvivan.job.adapter.JobAdapter;
import com.valvivan.job.data.CubaCatalog;
import com.valvivan.job.data.JobFilter;
import com.valvivan.job.data.Page;
import com.valvivan.job.data.Repository;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.ReactionSummary;
import com.valvivan.job.model.SavedSearch;
import com.valvivan.job.util.AnimUtils;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Gets job clicks, reactions, comment taps and save taps from JobAdapter through the Listener
 * callbacks at the end of the class.
 */
public class SearchFragment extends Fragment implements JobAdapter.Listener {

    /**
     * The one live search state. Every chip, dialog and watcher edits it in place, and requests
     * are handed filter.copy() instead of this object.
     */
    private JobFilter filter = new JobFilter();
    private JobAdapter adapter;
    private TextInputEditText queryInput;
    private TextView resultsCount;
    private ChipGroup activeChips;
    private LinearLayout skeletonContainer, emptyState, errorState;
    private RecyclerView listJobs;
    /**
     * Cursor for the next page. Null stops both the scroll listener and loadMoreJobs from asking
     * for more.
     */
    private String nextCursor;
    /**
     * Runs the 400 ms query debounce and the 15 s loading watchdog on the main thread, where they
     * may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so each can be cancelled before a replacement is posted and again in onDestroyView.
     */
    private Runnable pendingSearch, watchdog;
    private int viewMode = JobAdapter.VIEW_CARD;
    /**
     * Last list and total put on screen, with -1 meaning none yet. These are fields, so they
     * outlive the view, and onViewCreated can repaint them at once when the view is rebuilt for
     * the same fragment.
     */
    private List<Job> cachedItems;
    private int cachedTotal = -1;
    private boolean isLoadingMore = false;
    /**
     * Raised around every programmatic setText on the query box, so the TextWatcher neither
     * overwrites filter.q nor schedules an extra search.
     */
    private boolean suppressWatcher = false;
    private boolean sortDialogShowing = false;
    private boolean showAllPhotos = false;
    /**
     * Set when the current loadJobs answer arrives. The watchdog checks it before showing the
     * error state.
     */
    private boolean jobsRequestDone;
    /**
     * Raised by loadCacheThenNetwork, loadJobsQuiet and loadJobs. Each callback compares it with
     * the value it captured and drops its answer if a newer load started. loadMoreJobs only reads
     * it, so starting a new search discards a page still in flight.
     */
    private int cacheLoadGeneration;
    /**
     * Dialogs shown through showOwnedDialog, closed together in onDestroyView. The set ignores a
     * second add of the same dialog.
     */
    private final Set<Dialog> activeDialogs = new LinkedHashSet<>();

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        MainActivity activity = (MainActivity) requireActivity();

        // Saved state wins over a filter passed in by the activity, so the pending filter is taken
        // only on a fresh start.
        if (savedInstanceState != null) {
            JobFilter restored = JobFilter.fromBundle(savedInstanceState.getBundle("filter"));
            // If fromBundle yields null, the default empty filter is kept.
            if (restored != null) filter = restored;
            viewMode = savedInstanceState.getInt("viewMode", JobAdapter.VIEW_CARD);
            showAllPhotos = savedInstanceState.getBoolean("showAllPhotos", false);
        } else {
            JobFilter incoming = activity.takePendingSearchFilter();
            if (incoming != null) filter = incoming;
        }

        queryInput = v.findViewById(R.id.input_query);
        // The watcher is suppressed so restoring the text does not post a debounced search on top
        // of the initial load at the end of this method.
        if (filter.q != null) {
            suppressWatcher = true;
            queryInput.setText(filter.q);
            suppressWatcher = false;
        }
        resultsCount = v.findViewById(R.id.results_count);
        activeChips = v.findViewById(R.id.active_chips);
        skeletonContainer = v.findViewById(R.id.skeleton_container);
        emptyState = v.findViewById(R.id.empty_state);
        errorState = v.findViewById(R.id.error_state);
        listJobs = v.findViewById(R.id.list_jobs);

        // Needs listJobs, found just above. applyLayoutManager returns without effect while
        // listJobs is null.
        applyLayoutManager();
        adapter = new JobAdapter(this);
        adapter.setViewMode(viewMode);
        adapter.setPhotosVisible(showAllPhotos);
        listJobs.setAdapter(adapter);
        
        // Listener para scroll infinito
        listJobs.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls count, and only when another page exists and none is
                // already loading.
                if (dy <= 0 || nextCursor == null || isLoadingMore) return;
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if (lm == null) return;
                int lastVisible = -1;
                if (lm instanceof LinearLayoutManager) {
                    lastVisible = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
                } else if (lm instanceof StaggeredGridLayoutManager) {
                    // A staggered grid reports one last position per span (two here), so the
                    // largest is taken as the last visible item.
                    int[] positions = ((StaggeredGridLayoutManager) lm)
                            .findLastVisibleItemPositions(null);
                    for (int position : positions) {
                        lastVisible = Math.max(lastVisible, position);
                    }
                }
                // Loads ahead when the last visible item is within three of the end. With 20
                // items, position 17 gives 17 >= 17 and triggers loadMoreJobs.
                if (lastVisible >= 0 && lastVisible >= adapter.getItemCount() - 3) loadMoreJobs();
            }
        });
        
        // Búsqueda con debounce
        queryInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // filter.q changes at once, but the search runs 400 ms after the last edit, because
            // each edit cancels the runnable posted before it. Typing three letters quickly
            // therefore gives one loadJobs.
            @Override public void afterTextChanged(Editable s) {
                if (suppressWatcher) return;
                filter.q = s.toString().trim();
                if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
                pendingSearch = () -> loadJobs();
                handler.postDelayed(pendingSearch, 400); // debounce 400ms
            }
        });

        UiUtils.setDebouncedClickListener(v.findViewById(R.id.btn_filters), clicked -> {
            // The tag lookup stops quick repeated taps from stacking a second filter sheet.
            if (getParentFragmentManager().findFragmentByTag("filters") == null) {
                FilterSheetFragment.newInstance(filter).show(getParentFragmentManager(), "filters");
            }
        });
        // Bound to this fragment's lifecycle. The "filter" bundle from the sheet replaces the
        // whole filter, and then the chips and the list are rebuilt.
        getParentFragmentManager().setFragmentResultListener("filters_applied", this, (k, b) -> {
            filter = JobFilter.fromBundle(b.getBundle("filter"));
            // The sheet's Clear drops the text too, so the box is set to what is searched.
            suppressWatcher = true; queryInput.setText(filter.q != null ? filter.q : ""); suppressWatcher = false;
            updateActiveChips();
            loadJobs();
        });

        UiUtils.setDebouncedClickListener(v.findViewById(R.id.btn_sort), clicked -> showSortDialog());

        // Toggle alternar layout
        updateViewToggleIcon(v);
        ImageButton btnPhotoToggle = v.findViewById(R.id.btn_photo_toggle_save);
        syncEye(btnPhotoToggle);
        UiUtils.setDebouncedClickListener(btnPhotoToggle, clicked -> {
            showAllPhotos = !showAllPhotos;
            adapter.setPhotosVisible(showAllPhotos);
            syncEye((ImageButton) clicked);
        });
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.btn_view_toggle), clicked -> {
            // Cycles cards → detail rows → grid → cards. The grid is the two-column staggered grid;
            // cards and detail rows use a linear list.
            viewMode = (viewMode == JobAdapter.VIEW_CARD) ? JobAdapter.VIEW_DETAIL
                    : (viewMode == JobAdapter.VIEW_DETAIL ? JobAdapter.VIEW_GRID : JobAdapter.VIEW_CARD);
            // The layout manager is swapped before the adapter learns the new mode, so the items
            // rebind under the matching manager.
            applyLayoutManager();
            adapter.setViewMode(viewMode);
            updateViewToggleIcon(v);
        });

        UiUtils.setDebouncedClickListener(v.findViewById(R.id.btn_save_search), clicked -> showSaveSearchDialog());
        // Resets every criterion, including the sort and the text, then reloads with the skeleton.
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.btn_clear_filters), clicked -> {
            filter = new JobFilter();
            suppressWatcher = true; queryInput.setText(""); suppressWatcher = false;
            updateActiveChips();
            loadJobs();
        });
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.btn_retry), clicked -> loadJobs());

        updateActiveChips();
        loadSavedSearchChips();
        // Non-null cached items mean the view was rebuilt while this fragment lived on. The old
        // list is shown without a skeleton, and a quiet refresh checks it against the network.
        if (cachedItems != null) {
            resultsCount.setText(getString(R.string.results_count, cachedTotal));
            listJobs.setVisibility(View.VISIBLE);
            adapter.setJobs(cachedItems);
            loadJobsQuiet();
        } else {
            loadCacheThenNetwork();
        }
    }

    /**
     * Shows the repository's cached first page right away and refreshes quietly, or falls back to
     * a full loadJobs when the cache has nothing.
     */
    private void loadCacheThenNetwork() {
        final int generation = ++cacheLoadGeneration;
        Repository.get(requireContext()).getCachedJobsPageAsync(filter.copy(), result -> {
            // Drops the answer if the view is gone or a newer load has raised the generation in
            // the meantime.
            if (!isAdded() || getView() == null || generation != cacheLoadGeneration) {
                return;
            }
            // A failed cache read is treated the same as an empty cache, and both lead to the full
            // load.
            List<Job> cached = result.ok && result.data != null ? result.data.items : new ArrayList<>();
            if (cached.isEmpty()) {
                loadJobs();
                return;
            }
            cachedItems = cached;
            cachedTotal = result.data.total;
            // Cleared so scrolling cannot page on from cached data. loadJobsQuiet sets the real
            // cursor when its answer arrives.
            nextCursor = null;
            resultsCount.setText(getString(R.string.results_count, cachedTotal));
            listJobs.setVisibility(View.VISIBLE);
            adapter.setJobs(cachedItems);
            loadJobsQuiet();
        });
    }

    /**
     * Shows the open-eye icon while all photos are visible and the crossed one otherwise, with a
     * matching spoken description.
     */
    private void syncEye(ImageButton btn) {
        if (btn == null) return;
        btn.setImageResource(showAllPhotos ? R.drawable.ic_visibility : R.drawable.ic_visibility_off);
        btn.setColorFilter(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorControlNormal));
        btn.setVisibility(View.VISIBLE);
        btn.setContentDescription(showAllPhotos ? "Ocultar fotos" : "Mostrar fotos");
    }

    /**
     * Re-syncs the eye button each time the screen returns to the front.
     */
    @Override public void onResume() {
        super.onResume();
        if (isAdded() && getView() != null) syncEye(getView().findViewById(R.id.btn_photo_toggle_save));
    }

    /**
     * Keys match those read back in onViewCreated.
     */
    @Override public void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        out.putBundle("filter", filter.toBundle());
        out.putInt("viewMode", viewMode);
        out.putBoolean("showAllPhotos", showAllPhotos);
    }

    /** Aplica un filtro recibido del exterior. */
    public void applyFilter(JobFilter incoming) {
        filter = incoming;
        if (queryInput != null) {
            suppressWatcher = true;
            queryInput.setText(filter.q != null ? filter.q : "");
            suppressWatcher = false;
        }
        if (activeChips != null) updateActiveChips();
        if (isAdded() && getView() != null) loadJobs();
    }

    /**
     * Fetches the first page (null cursor) without skeleton or watchdog, and repaints only when
     * the answer differs from what is shown. A failed answer is ignored, leaving the current list
     * in place.
     */
    private void loadJobsQuiet() {
        final int generation = ++cacheLoadGeneration;
        Repository.get(requireContext()).getJobs(filter.copy(), null, r -> {
            if (!isAdded() || getView() == null || generation != cacheLoadGeneration
                    || !r.ok || r.data == null) return;
            List<Job> fresh = r.data.items;
            // Counts as unchanged only if size and total match and every position has the same
            // jobId, saved flag and applicationStatus. String.valueOf lets null values compare as
            // the text "null". Other fields are not compared, so a change only in them causes no
            // repaint.
            boolean unchanged = cachedItems != null
                    && fresh.size() == cachedItems.size()
                    && r.data.total == cachedTotal;
            if (unchanged) {
                for (int index = 0; index < fresh.size(); index++) {
                    Job current = fresh.get(index);
                    Job previous = cachedItems.get(index);
                    if (!String.valueOf(current.jobId).equals(String.valueOf(previous.jobId))
                            || current.saved != previous.saved
                            || !String.valueOf(current.applicationStatus).equals(String.valueOf(previous.applicationStatus))) {
                        unchanged = false;
                        break;
                    }
                }
            }
            // Even when nothing is repainted, the fresh cursor is kept so paging can continue.
            if (unchanged) {
                nextCursor = r.data.nextCursor;
                return;
            }
            cachedItems = fresh;
            cachedTotal = r.data.total;
            nextCursor = r.data.nextCursor;
            resultsCount.setText(getString(R.string.results_count, cachedTotal));
            // An empty answer hides the list and shows the empty state instead.
            listJobs.setVisibility(fresh.isEmpty() ? View.GONE : View.VISIBLE);
            emptyState.setVisibility(fresh.isEmpty() ? View.VISIBLE : View.GONE);
            adapter.setJobs(fresh);
        });
    }

    /**
     * The flag blocks a second sort dialog and is cleared by the dismiss listener. The one-element
     * array lets the card click handlers reach the dialog that is built after them.
     */
    private void showSortDialog() {
        if (sortDialogShowing) return;
        sortDialogShowing = true;
        String[] val = {"recent", "salary", "match"};
        String[] disp = {"Más recientes", "Mayor salario", "Mayor coincidencia"};
        int[] icon = {R.drawable.ic_clock, R.drawable.ic_money, R.drawable.ic_wand_match};
        final AlertDialog[] ref = new AlertDialog[1];
        
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts dp to pixels. At density 2.0, 8 dp becomes 16 px, and the same factor is used
        // for every size below.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, 0, pad, pad);

        for (int i = 0; i < disp.length; i++) {
            MaterialCardView card = new MaterialCardView(requireContext());
            card.setRadius(18 * getResources().getDisplayMetrics().density);
            card.setCardElevation(1 * getResources().getDisplayMetrics().density);
            
            LinearLayout row = new LinearLayout(requireContext());
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding((int)(18 * getResources().getDisplayMetrics().density), (int)(6 * getResources().getDisplayMetrics().density), (int)(18 * getResources().getDisplayMetrics().density), (int)(6 * getResources().getDisplayMetrics().density));
            
            ImageView iconView = new ImageView(requireContext());
            iconView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), icon[i], requireContext().getTheme()));
            iconView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.brand_primary)));
            row.addView(iconView, new LinearLayout.LayoutParams(
                    (int)(40 * getResources().getDisplayMetrics().density),
                    (int)(40 * getResources().getDisplayMetrics().density)));
            
            TextView label = new TextView(requireContext());
            label.setText(disp[i]);
            label.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium);
            
            LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            p2.setMarginStart((int)(12 * getResources().getDisplayMetrics().density));
            row.addView(label, p2);
            
            card.addView(row);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.setMargins(0, (int)(4 * getResources().getDisplayMetrics().density), 0, (int)(4 * getResources().getDisplayMetrics().density));
            layout.addView(card, cardParams);

            // Copies the loop index, because the lambda needs a value that does not change.
            int idx = i;
            // Sets the sort key that matches this card, reloads, then dismisses. Dismissing also
            // clears sortDialogShowing.
            UiUtils.setDebouncedClickListener(card, clicked -> {
                filter.sort = val[idx];
                loadJobs();
                if (ref[0] != null) ref[0].dismiss();
            });
        }

        ref[0] = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.sort_by)
                .setView(layout)
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(dialog -> sortDialogShowing = false)
                .create();
        showOwnedDialog(ref[0]);
    }

    /**
     * Builds a SavedSearch from the current filter plus a name and an alert frequency, and stores
     * it through the repository.
     */
    private void showSaveSearchDialog() {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_save_search, null);
        TextInputEditText name = view.findViewById(R.id.input_search_name);
        RadioGroup freq = view.findViewById(R.id.freq_group);
        showOwnedDialog(new AlertDialog.Builder(requireContext()).setTitle(R.string.save_search).setView(view)
                .setPositiveButton(R.string.save, (d, w) -> {
                    String n = UiUtils.text(name);
                    // A blank name falls back to a fixed default label.
                    if (n.isEmpty()) n = "Mi búsqueda";
                    int checkedId = freq.getCheckedRadioButtonId();
                    // Maps the checked radio button to a frequency key. No selection, or any other
                    // button, gives "daily".
                    String f = checkedId == R.id.freq_immediate ? "immediate"
                            : checkedId == R.id.freq_off ? "off" : "daily";
                    SavedSearch s = new SavedSearch();
                    s.name = n; s.query = filter.q; s.category = filter.category;
                    s.workMode = filter.workMode; s.contractType = filter.contractType;
                    s.provinceCode = filter.provinceCode; s.municipalityCode = filter.municipalityCode;
                    s.mobilityScope = filter.mobilityScope;
                    s.minSalary = filter.minSalary; s.maxSalary = filter.maxSalary;
                    s.verifiedOnly = filter.verifiedOnly; s.onlyWithSalary = filter.onlyWithSalary;
                    s.sort = filter.sort; s.frequency = f;

                    // On success, the chip row is reloaded so the new search appears. Otherwise
                    // the repository's friendly message is shown.
                    Repository.get(requireContext()).saveFilter(s, r -> {
                        if (!isAdded() || getView() == null) return;
                        Snackbar.make(requireView(),
                                r.ok ? "Búsqueda guardada. Te avisaremos con las novedades." : r.friendlyMessage(),
                                Snackbar.LENGTH_SHORT).show();
                        if (r.ok) loadSavedSearchChips();
                    });
                }).setNegativeButton(R.string.cancel, null).create());
    }

    /**
     * Rebuilds the saved-search row from scratch on each call. The whole strip is hidden when the
     * request fails or returns no searches.
     */
    private void loadSavedSearchChips() {
        Repository.get(requireContext()).getSavedSearches(r -> {
            if (!isAdded() || getView() == null) return;
            View scroll = requireView().findViewById(R.id.saved_searches_scroll);
            LinearLayout row = requireView().findViewById(R.id.saved_searches_row);
            row.removeAllViews();
            if (!r.ok || r.data == null || r.data.isEmpty()) {
                scroll.setVisibility(View.GONE);
                return;
            }
            scroll.setVisibility(View.VISIBLE);
            int m = (int) (8 * getResources().getDisplayMetrics().density);
            for (SavedSearch s : r.data) {
                Chip c = new Chip(requireContext());
                c.setText(s.name);
                c.setChipIconResource(R.drawable.ic_search);
                c.setCheckable(false);
                c.setClickable(true);
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMarginEnd(m);
                c.setLayoutParams(lp);
                // A tap replaces the whole filter with the saved one through applyFilter, which
                // also reloads.
                UiUtils.setDebouncedClickListener(c, clicked -> applyFilter(s.toFilter()));
                // Long-press para eliminarla.
                c.setOnLongClickListener(cv -> {
                    showOwnedDialog(new AlertDialog.Builder(requireContext()).setTitle(s.name)
                            .setMessage("¿Eliminar esta búsqueda guardada?")
                            .setPositiveButton(R.string.delete, (d, w) ->
                                    Repository.get(requireContext()).deleteSavedSearch(s.filterId, dr -> {
                                        if (isAdded() && getView() != null) loadSavedSearchChips();
                                    }))
                            .setNegativeButton(R.string.cancel, null).create());
                    // Returning true consumes the long press, so the click that applies the search
                    // does not fire as well.
                    return true;
                });
                row.addView(c);
            }
        });
    }

    /**
     * Shows one removable chip per active criterion. Closing a chip clears that criterion,
     * rebuilds the chips and reloads.
     */
    private void updateActiveChips() {
        activeChips.removeAllViews();
        // The text chip also empties the box under suppression, so the watcher does not post a
        // second search.
        if (filter.q != null && !filter.q.isEmpty()) addChip("“" + filter.q + "”", () -> { filter.q = null; suppressWatcher = true; queryInput.setText(""); suppressWatcher = false; updateActiveChips(); loadJobs(); });
        if (filter.category != null && !filter.category.isEmpty()) addChip(filter.category, () -> { filter.category = null; updateActiveChips(); loadJobs(); });
        if (filter.workMode != null && !filter.workMode.isEmpty()) addChip(Job.workModeLabel(filter.workMode), () -> { filter.workMode = null; updateActiveChips(); loadJobs(); });
        if (filter.contractType != null && !filter.contractType.isEmpty()) addChip(Job.contractLabel(filter.contractType), () -> { filter.contractType = null; updateActiveChips(); loadJobs(); });
        if (filter.provinceCode != null && !filter.provinceCode.isEmpty()) {
            String provinceName = CubaCatalog.provinceName(filter.provinceCode);
            // The municipality name is looked up only when a code is set. The chip reads
            // "municipality, province", or just the province when no municipality name is found.
            String municipalityName = filter.municipalityCode != null
                    ? CubaCatalog.municipalityName(filter.provinceCode, filter.municipalityCode)
                    : "";
            addChip(municipalityName.isEmpty() ? provinceName : municipalityName + ", " + provinceName,
                    () -> {
                        filter.provinceCode = null;
                        filter.municipalityCode = null;
                        updateActiveChips();
                        loadJobs();
                    });
        }
        if (filter.mobilityScope != null && !filter.mobilityScope.isEmpty()) addChip(JobFilter.mobilityScopeLabel(filter.mobilityScope), () -> { filter.mobilityScope = null; updateActiveChips(); loadJobs(); });
        // An open bound shows as 0 or ∞. A min of 5000 with no max reads "5000 – ∞ CUP", and a max
        // of 8000 alone reads "0 – 8000 CUP".
        if (filter.minSalary != null || filter.maxSalary != null) addChip((filter.minSalary != null ? "" + filter.minSalary : "0") + " – " + (filter.maxSalary != null ? "" + filter.maxSalary : "∞") + " CUP", () -> { filter.minSalary = null; filter.maxSalary = null; updateActiveChips(); loadJobs(); });
        if (filter.verifiedOnly) addChip(getString(R.string.verified_only), () -> { filter.verifiedOnly = false; updateActiveChips(); loadJobs(); });
        if (filter.onlyWithSalary) addChip(getString(R.string.only_with_salary), () -> { filter.onlyWithSalary = false; updateActiveChips(); loadJobs(); });
    }
    
    private void updateViewToggleIcon(View v) {
        ImageButton btn = v.findViewById(R.id.btn_view_toggle);
        // The list icon appears only in card mode, and the grid icon in both other modes.
        int icon = (viewMode == JobAdapter.VIEW_CARD) ? R.drawable.ic_list : R.drawable.ic_grid;
        btn.setImageResource(icon);
    }

    /**
     * Adds a chip whose close icon runs the given removal, with a pop animation.
     */
    private void addChip(String text, Runnable onRemove) {
        Chip c = new Chip(requireContext()); c.setText(text); c.setCloseIconVisible(true);
        c.setOnCloseIconClickListener(v -> onRemove.run()); activeChips.addView(c);
        AnimUtils.chipPop(c);
    }

    /**
     * Installs a fresh manager on each call: a two-column vertical staggered grid for grid mode, a
     * linear list otherwise.
     */
    private void applyLayoutManager() {
        if (listJobs == null) return;
        UiUtils.setLayoutManagerSafely(listJobs, viewMode == JobAdapter.VIEW_GRID
                ? new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
                : new LinearLayoutManager(requireContext()));
    }

    /**
     * Full reload of the first page behind the skeleton. It resets paging and raises the
     * generation, so earlier answers and pending page loads are ignored.
     */
    private void loadJobs() {
        final int generation = ++cacheLoadGeneration;
        skeletonContainer.setVisibility(View.VISIBLE); AnimUtils.pulse(skeletonContainer);
        emptyState.setVisibility(View.GONE); errorState.setVisibility(View.GONE); listJobs.setVisibility(View.GONE);
        nextCursor = null; isLoadingMore = false;
        jobsRequestDone = false;
        if (watchdog != null) handler.removeCallbacks(watchdog);
        // If no answer has arrived after 15 s, the skeleton is replaced by the error state. A late
        // answer can still show its results, because it cancels this only if it has not yet run.
        watchdog = () -> {
            if (jobsRequestDone || !isAdded() || getView() == null) return;
            AnimUtils.stopPulse(skeletonContainer);
            skeletonContainer.setVisibility(View.GONE);
            errorState.setVisibility(View.VISIBLE);
        };
        handler.postDelayed(watchdog, 15000);

        Repository.get(requireContext()).getJobs(filter.copy(), null, true, r -> {
            // Answers of a search that a newer one has replaced are ignored.
            if (generation != cacheLoadGeneration) return;
            // Set before the view check, so the watchdog stays quiet even when the view is already
            // gone.
            jobsRequestDone = true;
            if (watchdog != null) handler.removeCallbacks(watchdog);
            if (!isAdded() || getView() == null) return;
            AnimUtils.stopPulse(skeletonContainer); skeletonContainer.setVisibility(View.GONE);
            if (!r.ok || r.data == null) {
                // On failure the count shows a dash and the retry panel appears.
                resultsCount.setText("\u2014");
                errorState.setVisibility(View.VISIBLE);
                return;
            }
            errorState.setVisibility(View.GONE);
            resultsCount.setText(getString(R.string.results_count, r.data.total));
            cachedItems = r.data.items; cachedTotal = r.data.total; nextCursor = r.data.nextCursor;
            // With no items, the empty state shows and the list stays hidden from the reset above.
            if (r.data.items.isEmpty()) emptyState.setVisibility(View.VISIBLE);
            else {
                listJobs.setVisibility(View.VISIBLE);
                adapter.setJobs(r.data.items);
            }
        });
    }

    /**
     * Appends the next page to the list and the cache. Returns early when there is no cursor or a
     * page is already loading.
     */
    private void loadMoreJobs() {
        if (nextCursor == null || isLoadingMore) return;
        isLoadingMore = true;
        // Captured, not raised, so this request never invalidates the main load but is discarded
        // if one starts.
        final int generation = cacheLoadGeneration;
        Repository.get(requireContext()).getJobs(filter.copy(), nextCursor, r -> {
            // Cleared before the guard, so a discarded or late answer still unblocks later paging.
            isLoadingMore = false;
            if (!isAdded() || getView() == null || generation != cacheLoadGeneration) return;
            if (r.ok && r.data != null) {
                nextCursor = r.data.nextCursor;
                // The cache grows as well, so a rebuilt view shows every page loaded so far.
                if (cachedItems != null) cachedItems.addAll(r.data.items);
                adapter.appendJobs(r.data.items);
            } else {
                // Failure offers a retry that calls this method again with the same cursor.
                Snackbar.make(requireView(), R.string.load_more_error, Snackbar.LENGTH_SHORT)
                        .setAction(R.string.retry, v -> loadMoreJobs()).show();
            }
        });
    }

    @Override public void onJobClick(Job j) { ((MainActivity) requireActivity()).openJobDetail(j); }

    /**
     * Updates the job at once. Tapping the current reaction removes it, and tapping the other one
     * swaps them: with a like at 5/2, a dislike tap gives 4/3. Counts never go below zero. The
     * previous values are kept for rollback.
     */
    @Override public void onReaction(Job j, String reaction) {
        String prevReaction = j.myReaction;
        int prevLikes = j.likeCount;
        int prevDislikes = j.dislikeCount;
        if (reaction.equals(prevReaction)) {
            j.myReaction = null;
            if ("like".equals(reaction)) j.likeCount = Math.max(0, j.likeCount - 1);
            else j.dislikeCount = Math.max(0, j.dislikeCount - 1);
        } else {
            if ("like".equals(prevReaction)) j.likeCount = Math.max(0, j.likeCount - 1);
            if ("dislike".equals(prevReaction)) j.dislikeCount = Math.max(0, j.dislikeCount - 1);
            j.myReaction = reaction;
            if ("like".equals(reaction)) j.likeCount++;
            else j.dislikeCount++;
        }
        adapter.updateJob(j);
        Repository.get(requireContext()).react("job", j.jobId, reaction, r -> {
            if (!isAdded() || getView() == null) return;
            // On failure every field goes back to its value from before the tap. A null answer
            // gets a fixed message.
            if (r == null || !r.ok || r.data == null) {
                j.myReaction = prevReaction;
                j.likeCount = prevLikes;
                j.dislikeCount = prevDislikes;
                Snackbar.make(requireView(), r == null
                        ? "No se pudo actualizar la reacci\u00f3n."
                        : r.friendlyMessage(), Snackbar.LENGTH_SHORT).show();
            } else {
                // On success the server's summary replaces the guessed counts.
                apply(j, r.data);
            }
            adapter.updateJob(j);
        });
    }

    @Override public void onCommentsClick(Job j) {
        // The sheet reports the new comment count, which is written to the job and redrawn.
        CommentsBottomSheet.newInstance("job", j.jobId, j.commentCount)
                .setOnCountChanged(count -> { j.commentCount = count; adapter.updateJob(j); })
                .show(getParentFragmentManager(), "comments");
    }

    /**
     * Copies all four reaction fields from the server summary onto the job.
     */
    private static void apply(Job j, ReactionSummary s) {
        j.likeCount = s.likeCount; j.dislikeCount = s.dislikeCount; j.commentCount = s.commentCount; j.myReaction = s.myReaction;
    }

    /**
     * Flips saved at once. It is restored and redrawn only if the call failed and was not queued,
     * so a queued save keeps its new state.
     */
    @Override public void onSaveClick(Job j, ImageButton btn) {
        boolean next = !j.saved; j.saved = next;
        Repository.get(requireContext()).saveJob(j.jobId, next, r -> {
            if (!isAdded() || getView() == null) return;
            if (!r.ok && !r.queued) {
                j.saved = !next;
                adapter.updateJob(j);
                Snackbar.make(requireView(), r.friendlyMessage(), Snackbar.LENGTH_SHORT).show();
                return;
            }
            // A successful answer's own saved value overrides the local guess.
            if (r.ok && r.data != null) j.saved = r.data;
            if (next) {
                // Only saving offers undo. Undo sends an unsave and ignores that call's result.
                Snackbar.make(requireView(), R.string.offer_saved, Snackbar.LENGTH_SHORT)
                        .setAction(R.string.undo, v -> { j.saved = false; Repository.get(requireContext()).saveJob(j.jobId, false, r2 -> {}); adapter.updateJob(j); }).show();
            }
            adapter.updateJob(j);
        });
    }

    /**
     * Closes owned dialogs, stops the pulse and cancels both delayed runnables, so none of them
     * touch views after this point.
     */
    @Override public void onDestroyView() {
        dismissOwnedDialogs();
        AnimUtils.stopPulse(skeletonContainer);
        if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
        if (watchdog != null) handler.removeCallbacks(watchdog);
        super.onDestroyView();
    }

    /**
     * Shows the dialog and tracks it only when the fragment has a view and its activity is neither
     * finishing nor destroyed. Otherwise it dismisses the dialog. It returns the dialog in both
     * cases.
     */
    private <T extends Dialog> T showOwnedDialog(T dialog) {
        Activity activity = getActivity();
        if (dialog == null) return null;
        if (!isAdded() || getView() == null || activity == null
                || activity.isFinishing() || activity.isDestroyed()) {
            dialog.dismiss();
            return dialog;
        }
        activeDialogs.add(dialog);
        dialog.show();
        return dialog;
    }

    private void dismissOwnedDialogs() {
        // Loops over a copy, so any change to the set while dialogs close cannot disturb the loop.
        for (Dialog dialog : new ArrayList<>(activeDialogs)) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        activeDialogs.clear();
    }
}
