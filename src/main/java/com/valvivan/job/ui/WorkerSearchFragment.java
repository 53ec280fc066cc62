/*
 * Shows the worker search screen, which fetches recommended workers from the Repository and lists
 * them, and handles the actions taken on each one. A search reads the query text plus the current
 * JobFilter. It runs on the first view, on filter results, on sort changes and on saved-search
 * chips, and 350 ms after typing stops. Card actions such as invite, react, save and comments
 * update the RecommendedWorker object in place and then refresh the adapter. Every async callback
 * first checks that the fragment still has its view. Dialogs opened here are tracked so they can
 * be closed when the view is destroyed.
 */
package com.valvivan.job.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.valvivan.job.R;
import com.valvivan.job.adapter.RecommendedWorkerAdapter;
import com.valvivan.job.data.JobFilter;
import com.valvivan.job.data.Repository;
import com.valvivan.job.model.RecommendedWorker;
import com.valvivan.job.model.SavedSearch;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class WorkerSearchFragment extends Fragment implements RecommendedWorkerAdapter.Listener {
    private EditText query;
    private RecommendedWorkerAdapter adapter;
    private TextView resultsCount;
    private View root;
    /**
     * These three UI flags live only in the fragment and are not written to the saved instance
     * state.
     */
    private boolean showAllPhotos;
    private boolean sortByMatch;
    private boolean gridView;
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the one search runnable waiting on searchHandler, so a new keystroke or onDestroyView
     * can cancel it.
     */
    private Runnable pendingSearch;
    /**
     * Replaced as a whole when the filter sheet returns a result; a saved-search chip changes its
     * fields in place.
     */
    private JobFilter workerFilter = new JobFilter();
    /**
     * Dialogs shown through showOwnedDialog, in insertion order, so onDestroyView can dismiss any
     * that are still open.
     */
    private final Set<Dialog> activeDialogs = new LinkedHashSet<>();
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return inflater.inflate(R.layout.fragment_worker_search, container, false); }
    @Override public void onViewCreated(View view, Bundle savedInstanceState) { super.onViewCreated(view, savedInstanceState); root = view;
        query=view.findViewById(R.id.worker_query); resultsCount=view.findViewById(R.id.worker_results_count);
        MaterialButton filters=view.findViewById(R.id.worker_filters); MaterialButton orderButton = view.findViewById(R.id.worker_sort); MaterialButton save=view.findViewById(R.id.worker_save_search);
        // The adapter takes the current photo flag before it is attached, so the first rows
        // already show or hide photos.
        RecyclerView list=view.findViewById(R.id.worker_list); UiUtils.setLayoutManagerSafely(list,new LinearLayoutManager(requireContext())); adapter=new RecommendedWorkerAdapter(this); adapter.setPhotosVisible(showAllPhotos); list.setAdapter(adapter);
        // The tag check stops a second filter sheet from stacking on top of one that is already
        // showing.
        UiUtils.setDebouncedClickListener(filters, v -> { if (getParentFragmentManager().findFragmentByTag("worker_filters") == null) FilterSheetFragment.newInstance(workerFilter).show(getParentFragmentManager(), "worker_filters"); });
        // The listener is tied to this fragment's lifecycle; the sheet's bundle is rebuilt into a
        // new JobFilter, and then a search runs.
        getParentFragmentManager().setFragmentResultListener("filters_applied", this, (k,b)->{ workerFilter = JobFilter.fromBundle(b.getBundle("filter")); searchWorkers(); });
        // This button toggles between sorting by match percentage and the default order, and the
        // label shows which mode is active.
        UiUtils.setDebouncedClickListener(orderButton, v -> { sortByMatch = !sortByMatch; orderButton.setText(sortByMatch ? "Mayor coincidencia" : "Ordenar por"); searchWorkers(); });
        UiUtils.setDebouncedClickListener(save, v -> saveSearch());
        ImageButton eye=view.findViewById(R.id.worker_photo_toggle);syncEye(eye); UiUtils.setDebouncedClickListener(eye,v->{showAllPhotos=!showAllPhotos;adapter.setPhotosVisible(showAllPhotos);syncEye((ImageButton)v);});
        // Switching layouts swaps the RecyclerView's layout manager between a two-column staggered
        // grid and a plain list.
        ImageButton viewToggle=view.findViewById(R.id.worker_view_toggle); viewToggle.setVisibility(View.VISIBLE); UiUtils.setDebouncedClickListener(viewToggle,v->{gridView=!gridView;UiUtils.setLayoutManagerSafely(list,gridView?new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL):new LinearLayoutManager(requireContext()));viewToggle.setImageResource(gridView?R.drawable.ic_list:R.drawable.ic_grid);});
        loadSavedSearchChips();
        // Only onTextChanged is used, and it feeds the debounce instead of searching on every
        // character.
        query.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int a,int b,int c){} @Override public void onTextChanged(CharSequence s,int a,int b,int c){scheduleSearch();} @Override public void afterTextChanged(Editable s){}});
        // The first search runs with an empty filter and whatever text the field already holds.
        searchWorkers(); }
    private void saveSearch() {
        // An empty query gives the saved entry the default name "Trabajadores". Frequency starts
        // as "off", and sort stores "match" or "recent".
        SavedSearch item=new SavedSearch(); item.name=value(query).isEmpty()?"Trabajadores":value(query); item.query=value(query); item.category=workerFilter.category; item.provinceCode=workerFilter.provinceCode; item.municipalityCode=workerFilter.municipalityCode; item.sort=sortByMatch?"match":"recent"; item.frequency="off";
        Repository.get(requireContext()).saveFilter(item,r->{if(!isAdded()||getView()==null||root==null)return;Snackbar.make(root,r.ok?"Búsqueda guardada.":r.friendlyMessage(),Snackbar.LENGTH_SHORT).show();});
    }
    /**
     * Rebuilds the chip row from the server list each time it is called, so it clears the old
     * chips first. The row is hidden when loading fails or the list is empty.
     */
    private void loadSavedSearchChips(){
        Repository.get(requireContext()).getSavedSearches(r->{ if(!isAdded()||getView()==null||root==null)return; View scroll=root.findViewById(R.id.worker_saved_searches_scroll); ChipGroup row=root.findViewById(R.id.worker_saved_searches_row); row.removeAllViews();
            if(!r.ok||r.data==null||r.data.isEmpty()){scroll.setVisibility(View.GONE);return;} scroll.setVisibility(View.VISIBLE);
            // A tap copies the saved filter into workerFilter, with nulls turned into empty
            // strings, and then searches. A long press asks to delete the search and reloads the
            // chips once the delete is answered.
            for(SavedSearch s:r.data){Chip c=new Chip(requireContext());c.setText(s.name);c.setChipIconResource(R.drawable.ic_search);c.setCheckable(false);UiUtils.setDebouncedClickListener(c,v->{workerFilter.category=s.category==null?"":s.category;workerFilter.provinceCode=s.provinceCode==null?"":s.provinceCode;workerFilter.municipalityCode=s.municipalityCode==null?"":s.municipalityCode;query.setText(s.query==null?"":s.query);searchWorkers();});c.setOnLongClickListener(v->{showOwnedDialog(new AlertDialog.Builder(requireContext()).setTitle(s.name).setMessage("¿Eliminar esta búsqueda guardada?").setPositiveButton(R.string.delete,(d,w)->Repository.get(requireContext()).deleteSavedSearch(s.filterId,del->{if(isAdded()&&getView()!=null)loadSavedSearchChips();})).setNegativeButton(R.string.cancel,null).create());return true;});row.addView(c);}});
    }
    /**
     * Debounce: each call cancels the previous runnable. For example, typing "a" and then "b" 200
     * ms apart leaves a single search 350 ms after the "b".
     */
    private void scheduleSearch(){if(pendingSearch!=null)searchHandler.removeCallbacks(pendingSearch);pendingSearch=this::searchWorkers;searchHandler.postDelayed(pendingSearch,350);}
    /**
     * Blank query and filter fields are sent as null, and results are capped at 100. With
     * sortByMatch on, items are sorted by matchPercent from high to low, so 80 and 95 become 95,
     * 80. On failure the list is cleared and the empty view is shown.
     */
    private void searchWorkers() { if (!isAdded() || getView() == null || query == null) return; Repository.get(requireContext()).getRecommendedWorkers(value(query).isEmpty() ? null : value(query), workerFilter.provinceCode == null || workerFilter.provinceCode.isEmpty() ? null : workerFilter.provinceCode, workerFilter.municipalityCode == null || workerFilter.municipalityCode.isEmpty() ? null : workerFilter.municipalityCode, workerFilter.category == null || workerFilter.category.isEmpty() ? null : workerFilter.category, workerFilter.minMatch, 100, r-> { if(!isAdded()||getView()==null) return; View empty = root.findViewById(R.id.worker_empty); if(r.ok && r.data != null) { if (sortByMatch) r.data.sort((a, b) -> Integer.compare(b.matchPercent, a.matchPercent)); adapter.setItems(r.data); resultsCount.setText(r.data.size() + " trabajadores"); empty.setVisibility(r.data.isEmpty() ? View.VISIBLE : View.GONE); root.findViewById(R.id.worker_list).setVisibility(r.data.isEmpty() ? View.GONE : View.VISIBLE); } else { adapter.setItems(new ArrayList<>()); resultsCount.setText("No se pudieron cargar los trabajadores"); empty.setVisibility(View.VISIBLE); }}); }
    /**
     * Returns the trimmed text, or "" when the field or its text is null.
     */
    private String value(EditText e){return e==null||e.getText()==null?"":e.getText().toString().trim();}
    @Override public void onWorkerClick(RecommendedWorker worker) { ((MainActivity) requireActivity()).openWorkerDetail(worker); }
    @Override public void onProfileClick(RecommendedWorker worker) { onWorkerClick(worker); }
    /**
     * Toggles the invitation. Uninvite uses invitedOfferId and falls back to matchedOfferId when
     * it is empty. The local invited state changes only after the server reports success.
     */
    @Override public void onInterestClick(RecommendedWorker worker) { if (worker.invited) { Repository.get(requireContext()).uninviteWorker(worker.workerId, worker.invitedOfferId != null && !worker.invitedOfferId.isEmpty() ? worker.invitedOfferId : worker.matchedOfferId, r -> { if (!isAdded() || getView() == null) return; if (r.ok) { worker.invited = false; worker.invitedOfferId = ""; adapter.notifyDataSetChangedSafely(); } }); return; } Repository.get(requireContext()).inviteWorker(worker.workerId, worker.matchedOfferId, "", r -> { if (!isAdded() || getView() == null) return; if (r.ok) { worker.invited = true; worker.invitedOfferId = worker.matchedOfferId == null ? "" : worker.matchedOfferId; adapter.notifyDataSetChangedSafely(); } }); }
    @Override public void onReaction(RecommendedWorker worker, String reaction) { reactWorker(worker, reaction); }
    @Override public void onCommentsClick(RecommendedWorker worker) { CommentsBottomSheet.newInstance("worker", worker.workerId, worker.commentCount).setOnCountChanged(n -> { worker.commentCount = n; adapter.notifyDataSetChangedSafely(); }).show(getParentFragmentManager(), "comments"); }
    /**
     * Updates the counts at once, before the server replies. Tapping the same reaction again
     * removes it. Switching from "like" to "dislike" with 5 likes and 2 dislikes gives 4 and 3.
     * The server's counts replace the local guess, and on failure the values taken before the
     * change are restored.
     */
    private void reactWorker(RecommendedWorker worker, String reaction) { String previous = worker.myReaction; int oldLikes = worker.likeCount; int oldDislikes = worker.dislikeCount; if (reaction.equals(previous)) { worker.myReaction = null; if ("like".equals(reaction)) worker.likeCount = Math.max(0, worker.likeCount - 1); else worker.dislikeCount = Math.max(0, worker.dislikeCount - 1); } else { if ("like".equals(previous)) worker.likeCount = Math.max(0, worker.likeCount - 1); if ("dislike".equals(previous)) worker.dislikeCount = Math.max(0, worker.dislikeCount - 1); worker.myReaction = reaction; if ("like".equals(reaction)) worker.likeCount++; else worker.dislikeCount++; } adapter.notifyDataSetChangedSafely(); Repository.get(requireContext()).react("worker", worker.workerId, reaction, r -> { if (!isAdded() || getView() == null) return; if (r.ok && r.data != null) { worker.likeCount = r.data.likeCount; worker.dislikeCount = r.data.dislikeCount; worker.myReaction = r.data.myReaction; worker.commentCount = r.data.commentCount; } else { worker.myReaction = previous; worker.likeCount = oldLikes; worker.dislikeCount = oldDislikes; Snackbar.make(root, r.friendlyMessage(), Snackbar.LENGTH_LONG).show(); } adapter.notifyDataSetChangedSafely(); }); }
    /**
     * The previous saved flag goes to the server. A queued result keeps the current state. A
     * confirmed value replaces worker.saved only when it differs.
     */
    @Override public void onSaveClick(RecommendedWorker worker) { boolean before = worker.saved; Repository.get(requireContext()).saveCandidate(worker.workerId, null, before, r -> { if (!isAdded() || getView() == null) return; if (r.ok || r.queued) { if (r.ok && r.data != null && r.data != worker.saved) { worker.saved = r.data; adapter.notifyDataSetChangedSafely(); } } else { worker.saved = !before; adapter.notifyDataSetChangedSafely(); Snackbar.make(root, r.friendlyMessage(), Snackbar.LENGTH_LONG).show(); } }); }
    /**
     * Does nothing when there is no phone. Otherwise it opens a wa.me link built from the number
     * formatted by UiUtils.whatsappNumber.
     */
    @Override public void onWhatsAppClick(RecommendedWorker worker) { if (worker.phone != null && !worker.phone.isEmpty()) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + UiUtils.whatsappNumber(worker.phone)))); }
    /**
     * Keeps the icon and the accessibility description in step with showAllPhotos.
     */
    private void syncEye(ImageButton eye){ if(eye==null)return;eye.setImageResource(showAllPhotos?R.drawable.ic_visibility:R.drawable.ic_visibility_off);eye.setColorFilter(UiUtils.resolveThemeColor(requireContext(),com.google.android.material.R.attr.colorControlNormal));eye.setVisibility(View.VISIBLE);eye.setContentDescription(showAllPhotos?"Ocultar fotos":"Mostrar fotos"); }
    /**
     * Redraws the eye icon on resume, so it matches the flag after the screen returns.
     */
    @Override public void onResume(){super.onResume(); if(isAdded()&&getView()!=null)syncEye(getView().findViewById(R.id.worker_photo_toggle));}
    /**
     * Closes tracked dialogs and cancels a pending search before the view goes away. Setting root
     * to null makes later callbacks that check root return early.
     */
    @Override public void onDestroyView(){dismissOwnedDialogs(); if(pendingSearch!=null)searchHandler.removeCallbacks(pendingSearch);root=null;super.onDestroyView();}
    /**
     * When the fragment or its activity is no longer usable, the dialog is dismissed instead of
     * shown and is not tracked. It is still returned to the caller.
     */
    private <T extends Dialog> T showOwnedDialog(T dialog){Activity activity=getActivity();if(dialog==null)return null;if(!isAdded()||getView()==null||activity==null||activity.isFinishing()||activity.isDestroyed()){dialog.dismiss();return dialog;}activeDialogs.add(dialog);dialog.show();return dialog;}
    /**
     * Iterates over a copy, so the set can be cleared safely after the loop.
     */
    private void dismissOwnedDialogs(){for(Dialog dialog:new ArrayList<>(activeDialogs)){if(dialog.isShowing())dialog.dismiss();}activeDialogs.clear();}
}
