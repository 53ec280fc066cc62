/*
 * Drives one form for writing a job offer, either brand new or editing an existing server job or a
 * local draft whose id starts with "draft-". onViewCreated binds the views, wires listeners that
 * recompute a seven-point quality score, and for edits loads the job asynchronously into the form
 * through fillForm. Every save path goes through buildJob, which validates the inputs and writes
 * them into a Job, reusing the edited instance when there is one. Publishing first checks the
 * profile phone, then chains create or update, an optional photo upload and the publish call,
 * while drafts go to the server or local storage depending on connectivity. Async callbacks check
 * isAdded and getView before touching views, and dialogs shown through showOwnedDialog are
 * dismissed when the view is destroyed.
 */
package com.valvivan.job.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.valvivan.job.R;
import com.valvivan.job.data.CubaCatalog;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SeedData;
import com.valvivan.job.model.Application;
import com.valvivan.job.model.Job;
import com.valvivan.job.util.AnimUtils;
import com.valvivan.job.util.PhotoPayload;
import com.valvivan.job.util.PhotoPicker;
import com.valvivan.job.util.TextUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Create / edit an offer — publish or save as draft. */
public class CreateJobFragment extends Fragment {

    /**
     * A non-null value under this key puts the screen in edit mode (see isEditing), and a value
     * starting with "draft-" marks a local draft.
     */
    private static final String ARG_JOB_ID = "job_id";
    /**
     * Read only by the back button: when true, and the screen is not editing and sits in
     * MainActivity, back calls returnFromCreateJobTab instead of the back dispatcher.
     */
    private static final String ARG_OPENED_AS_TAB = "opened_as_tab";
    /**
     * Number of checks in updateQuality, used as the denominator of the quality label; it must
     * change whenever a check is added or removed there.
     */
    private static final int QUALITY_TOTAL = 7;

    /**
     * All view fields are bound in onViewCreated and are not cleared when the view is destroyed,
     * which is why every async callback checks getView before using them.
     */
    private TextInputEditText title, description, responsibilities, requirements, locality, salaryMin, salaryMax, benefits, experience, languages, keywords, contactHours, startDate, extractText;
    private AutoCompleteTextView province, municipality, category, mode, contract, salaryPeriod;
    private CheckBox checkFood, checkTransport, checkAccommodation, checkTips;
    private TextInputLayout titleLayout, descriptionLayout, salaryMinLayout, salaryMaxLayout;
    /**
     * btnPublish is only the top publish button; the bottom one is a local in onViewCreated, so
     * setLoading and onPublished never disable or restyle it.
     */
    private View groupCompleteInfo, groupCriteria, layoutBenefits, btnPublish, btnDraft, btnPreview, salaryRow, extractPanel, extractButton;
    private ScrollView scrollRoot;
    private TextView qualityLabel;
    private LinearProgressIndicator qualityBar;
    private MaterialButtonToggleGroup modeToggle;
    private ProgressBar progress;
    private ImageButton extractToggle;
    /**
     * Created once per fragment instance in onCreate, so it survives view recreation; its callback
     * writes offerPhoto.
     */
    private PhotoPicker photoPicker;

    /** Prepared photo to upload once the offer has an id. */
    private PhotoPayload offerPhoto;

    /**
     * Read again from the arguments on every onViewCreated; null means a new offer.
     */
    private String editJobId;
    /**
     * True only when editJobId has the "draft-" prefix; it selects the local-draft branches in
     * loadForEdit, saveDraft and publishFlowAfterPhone.
     */
    private boolean isLocalDraft;
    /**
     * When true, applyMode hides the complete-info, criteria and benefits groups; the value is
     * saved across recreation and fillForm forces it to false when the job has extended fields.
     */
    private boolean quickMode;
    /**
     * Keeps the "offer already has applications" warning to one showing per fragment, even across
     * rotation, because it is saved in onSaveInstanceState.
     */
    private boolean warningShown;

    /** Full form already filled — skip further async fills so rotation/back doesn't wipe inputs. */
    private boolean formFilled;

    /**
     * The start date as yyyy-MM-dd, kept apart from the startDate field, which shows dd/MM/yyyy;
     * buildJob copies this value, not the displayed text, into the Job.
     */
    private String startDateIso;
    /**
     * The job loaded for editing, or null for a new offer; buildJob writes the form into this same
     * instance, so even a preview updates it in memory.
     */
    private Job editing;
    /**
     * Dialogs shown through showOwnedDialog, in insertion order and without duplicates; entries
     * are removed only by dismissOwnedDialogs, not when the user closes a dialog.
     */
    private final Set<Dialog> activeDialogs = new LinkedHashSet<>();

    /**
     * Factory for the edit screen; a null jobId leaves no id in the arguments, so the screen
     * behaves as a new offer.
     */
    public static CreateJobFragment newInstance(String jobId) {
        CreateJobFragment f = new CreateJobFragment();
        Bundle args = new Bundle();
        args.putString(ARG_JOB_ID, jobId);
        f.setArguments(args);
        return f;
    }

    /** New offer when shown as a main tab. */
    public static CreateJobFragment newTabInstance() {
        // Carries no job id, so the fragment always starts a new offer; the tab flag only changes
        // what back does.
        CreateJobFragment f = new CreateJobFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_OPENED_AS_TAB, true);
        f.setArguments(args);
        return f;
    }

    /**
     * Reads the arguments rather than editJobId, so it gives the right answer even before
     * onViewCreated has run.
     */
    public boolean isEditing() {
        return getArguments() != null && getArguments().getString(ARG_JOB_ID) != null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker returns a Uri, and the upload payload is then built asynchronously; both
        // steps check the fragment is still attached because the view may be gone by then.
        photoPicker = new PhotoPicker(this, new PhotoPicker.Callback() {
            @Override public void onPhotoPicked(Uri uri) {
                if (!isAdded() || getView() == null) return;
                // Prepare the upload payload asynchronously.
                PhotoPayload.prepareAsync(requireContext(), uri, (payload, error) -> {
                    if (!isAdded() || getView() == null) return;
                    if (error != null || payload == null) {
                        offerPhoto = null;
                        Snackbar.make(requireView(), "No se pudo preparar la foto.", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    // A successful pick replaces any earlier payload; only one offer photo is ever
                    // uploaded.
                    offerPhoto = payload;
                    Snackbar.make(requireView(), "Foto preparada para la oferta.", Snackbar.LENGTH_SHORT).show();
                });
            }
            // Permission denials are ignored with no message to the user.
            @Override public void onPhotoDenied(String reason) { }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_create_job, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Text inputs restore themselves through view state; only these flags and the ISO date
        // need saving here, and the keys must match those read in onViewCreated.
        super.onSaveInstanceState(outState);
        outState.putBoolean("quick", quickMode);
        outState.putBoolean("warning", warningShown);
        outState.putBoolean("filled", formFilled);
        outState.putString("startDate", startDateIso);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollRoot = view.findViewById(R.id.scroll_root);

        editJobId = getArguments() != null ? getArguments().getString(ARG_JOB_ID) : null;
        // The prefix is the only way a local draft is told apart from a server job id.
        isLocalDraft = editJobId != null && editJobId.startsWith("draft-");

        // The flags are restored before applyMode and loadForEdit run, so a restored formFilled
        // stops the async load from overwriting inputs the user already changed.
        if (savedInstanceState != null) {
            quickMode = savedInstanceState.getBoolean("quick", false);
            warningShown = savedInstanceState.getBoolean("warning", false);
            formFilled = savedInstanceState.getBoolean("filled", false);
            startDateIso = savedInstanceState.getString("startDate");
        }

        title = view.findViewById(R.id.input_title);
        description = view.findViewById(R.id.input_description);
        responsibilities = view.findViewById(R.id.input_responsibilities);
        requirements = view.findViewById(R.id.input_requirements);
        locality = view.findViewById(R.id.input_locality);
        salaryMin = view.findViewById(R.id.input_salary_min);
        salaryMax = view.findViewById(R.id.input_salary_max);
        benefits = view.findViewById(R.id.input_benefits);
        experience = view.findViewById(R.id.input_experience);
        languages = view.findViewById(R.id.input_languages);
        keywords = view.findViewById(R.id.input_keywords);
        contactHours = view.findViewById(R.id.input_contact_hours);
        startDate = view.findViewById(R.id.input_start_date);
        province = view.findViewById(R.id.input_province);
        municipality = view.findViewById(R.id.input_municipality);
        category = view.findViewById(R.id.input_category);
        mode = view.findViewById(R.id.input_mode);
        contract = view.findViewById(R.id.input_contract);
        salaryPeriod = view.findViewById(R.id.input_salary_period);
        checkFood = view.findViewById(R.id.check_food);
        checkTransport = view.findViewById(R.id.check_transport);
        checkAccommodation = view.findViewById(R.id.check_accommodation);
        checkTips = view.findViewById(R.id.check_tips);

        titleLayout = view.findViewById(R.id.layout_title);
        descriptionLayout = view.findViewById(R.id.layout_description);
        salaryMinLayout = view.findViewById(R.id.layout_salary_min);
        salaryMaxLayout = view.findViewById(R.id.layout_salary_max);

        groupCompleteInfo = view.findViewById(R.id.group_complete_info);
        groupCriteria = view.findViewById(R.id.group_criteria);
        layoutBenefits = view.findViewById(R.id.layout_benefits);
        salaryRow = view.findViewById(R.id.salary_row);
        qualityLabel = view.findViewById(R.id.quality_label);
        qualityBar = view.findViewById(R.id.quality_bar);
        modeToggle = view.findViewById(R.id.mode_toggle);
        progress = view.findViewById(R.id.progress);
        btnPublish = view.findViewById(R.id.btn_publish_top);
        View btnPublishBottom = view.findViewById(R.id.btn_publish_bottom);
        btnDraft = view.findViewById(R.id.btn_draft);
        btnPreview = view.findViewById(R.id.btn_preview);
        extractText = view.findViewById(R.id.input_extract_text);
        extractPanel = view.findViewById(R.id.extract_panel);
        extractButton = view.findViewById(R.id.btn_extract_job);
        extractToggle = view.findViewById(R.id.btn_extract_toggle);

        // The photo button and the photo card both open the same source choice.
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_offer_photo), v -> photoPicker.showChoice());
        // Also allow tapping the photo card itself to attach a photo.
        View photoCard = view.findViewById(R.id.card_offer_photo);
        if (photoCard != null) UiUtils.setDebouncedClickListener(photoCard, v -> photoPicker.showChoice());

        // The panel's current visibility serves as the toggle state; the arrow turns 90 degrees
        // while the panel is open.
        UiUtils.setDebouncedClickListener(extractToggle, v -> {
            boolean show = extractPanel.getVisibility() != View.VISIBLE;
            extractPanel.setVisibility(show ? View.VISIBLE : View.GONE);
            extractToggle.setRotation(show ? 90f : 0f);
            AnimUtils.playAnimated(extractToggle);
        });
        UiUtils.setDebouncedClickListener(extractButton, v -> extractJobFields());

        // updateQuality is passed so location changes can refresh the score like the other inputs
        // do.
        LocationPicker.setup(province, municipality, this::updateQuality);
        UiUtils.setupDropdown(category, SeedData.CATEGORIES);
        UiUtils.setupDropdown(mode, new String[]{"Presencial", "Híbrido", "Remoto", "Por zonas"});
        UiUtils.setupDropdown(contract, new String[]{"Tiempo completo", "Medio tiempo", "Temporal", "Por proyecto", "Indefinido", "Prácticas"});
        UiUtils.setupDropdown(salaryPeriod, Job.salaryPeriodLabels());

        // The default period is monthly; the false argument keeps AutoCompleteTextView from
        // filtering and popping up its list while the text is set.
        salaryPeriod.setText(Job.salaryPeriodLabel("mensual"), false);
        // Choosing "a_convenir" hides the salary row, and the score changes because a negotiable
        // salary counts as filled.
        salaryPeriod.setOnItemClickListener((parent, v, pos, id) -> {
            updateSalaryRowVisibility();
            updateQuality();
        });

        // Category and work mode are scored, so picking either refreshes the score; contract is
        // not scored and has no listener.
        category.setOnItemClickListener((p, v, pos, id) -> updateQuality());
        mode.setOnItemClickListener((p, v, pos, id) -> updateQuality());

        // One watcher serves every scored text field; a text field added to updateQuality must
        // also be added to the array below, or the score will not change while typing.
        TextWatcher qualityWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { updateQuality(); }
        };
        for (TextInputEditText t : new TextInputEditText[]{title, description, requirements, benefits, contactHours, salaryMin, salaryMax})
            t.addTextChangedListener(qualityWatcher);

        View.OnClickListener qualityClick = v -> updateQuality();
        UiUtils.setDebouncedClickListener(checkFood, qualityClick);
        UiUtils.setDebouncedClickListener(checkTransport, qualityClick);
        UiUtils.setDebouncedClickListener(checkAccommodation, qualityClick);
        UiUtils.setDebouncedClickListener(checkTips, qualityClick);

        // A toggle group also reports the unchecking of the previous button, so only the checked
        // event updates quickMode.
        modeToggle.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (!isChecked) return;
            quickMode = checkedId == R.id.btn_mode_quick;
            applyMode();
        });
        // Applies the restored or default mode, complete unless quick was saved, before any edit
        // data arrives.
        applyMode();

        UiUtils.setDebouncedClickListener(startDate, v -> showDatePicker());

        // Opened as a new-offer tab inside MainActivity, back goes through the activity's tab
        // return; in every other case the normal back dispatcher handles it.
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_back), v -> leave());

        // For edits the form is locked with the loading state until loadForEdit fills it or leaves
        // the screen.
        if (editJobId != null) {
            ((TextView) view.findViewById(R.id.screen_title)).setText(R.string.edit);
            setLoading(true);
            loadForEdit();
        }

        UiUtils.setDebouncedClickListener(btnDraft, v -> saveDraft());
        // Preview runs the same validation as publishing, so missing title or description shows
        // field errors and scrolls to them instead of opening the dialog.
        UiUtils.setDebouncedClickListener(btnPreview, v -> {
            Job preview = buildJob();
            if (preview == null) return;
            // The locality is added in parentheses only when present, giving text such as
            // "location (locality)".
            String loc = preview.locationText() + (preview.localityText().isEmpty() ? "" : " (" + preview.localityText() + ")");
            String body = loc + " · " + Job.workModeLabel(preview.workMode) + " · " + Job.contractLabel(preview.contractType)
                    + "\n" + preview.salaryText()
                    + (preview.contactHours != null && !preview.contactHours.isEmpty() ? "\nContacto: " + preview.contactHours : "")
                    + "\n\n" + preview.description;
            showOwnedDialog(new AlertDialog.Builder(requireContext())
                    .setTitle(preview.title)
                    .setMessage(body)
                    .setPositiveButton(R.string.accept, null)
                    .create());
        });

        // Both publish buttons run the same flow, starting with the phone check.
        UiUtils.setDebouncedClickListener(btnPublish, v -> publishFlow());
        UiUtils.setDebouncedClickListener(btnPublishBottom, v -> publishFlow());
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // After the province text is restored from view state, the municipality list is rebuilt so
        // it matches the restored province.
        LocationPicker.refreshMunicipalities(province, municipality);
    }

    // ---- Extraction from pasted text ----

    private void extractJobFields() {
        // Pasted text is trimmed before the empty check, so whitespace alone counts as empty.
        String text = extractText == null ? "" : extractText.getText().toString().trim();
        if (text.isEmpty()) {
            Snackbar.make(requireView(), "Pega el texto de la oferta primero.", Snackbar.LENGTH_SHORT).show();
            return;
        }
        // The 4000-character limit is checked before any request is sent.
        if (text.length() > 4000) {
            Snackbar.make(requireView(), "El texto no puede superar 4000 caracteres.", Snackbar.LENGTH_LONG).show();
            return;
        }
        // Both controls stay disabled until the callback runs, which blocks a second extraction
        // request for the same text.
        extractButton.setEnabled(false);
        extractToggle.setEnabled(false);

        Repository.get(requireContext()).extractJob(text, result -> {
            // The controls are re-enabled before the attached check, so they recover even when the
            // rest of the result is dropped.
            extractButton.setEnabled(true);
            extractToggle.setEnabled(true);
            if (!isAdded() || getView() == null) return;
            // Extracted values only fill blank fields, so the row visibility and score are
            // refreshed afterward to match the merged form.
            if (result.ok && result.data != null) {
                applyExtractedFields(result.data);
                updateSalaryRowVisibility();
                updateQuality();
                Snackbar.make(requireView(), "Datos extraídos. Revisa el formulario antes de publicar.", Snackbar.LENGTH_LONG).show();
            } else {
                // An empty friendly message falls back to a generic retry text.
                String msg = result.friendlyMessage();
                Snackbar.make(requireView(), msg.isEmpty() ? "No se pudieron extraer los datos. Inténtalo de nuevo." : msg, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Almost every value goes through setIfEmpty, so anything the user already typed wins over the
     * extraction; the salary period is the exception and is always overwritten when recognized.
     */
    private void applyExtractedFields(JSONObject j) {
        setIfEmpty(title, j.optString("title", ""));
        setIfEmpty(category, j.optString("category", ""));
        setIfEmpty(description, j.optString("description", ""));
        setIfEmpty(responsibilities, joinJson(j.optJSONArray("responsibilities")));
        setIfEmpty(requirements, joinJson(j.optJSONArray("requirements")));

        // Only "Presencial", "Remoto" and "Híbrido" are accepted, ignoring case, and the value is
        // written as received; "Por zonas" is never set from extraction.
        String workMode = j.optString("workMode", "");
        if ("Presencial".equalsIgnoreCase(workMode) || "Remoto".equalsIgnoreCase(workMode)
                || "Híbrido".equalsIgnoreCase(workMode)) {
            setIfEmpty(mode, workMode);
        }

        // has and isNull together skip missing or null salaries; optInt gives 0 for a value it
        // cannot read as a number, so a non-numeric salary becomes "0".
        if (j.has("salaryMin") && !j.isNull("salaryMin")) setIfEmpty(salaryMin, String.valueOf(j.optInt("salaryMin")));
        if (j.has("salaryMax") && !j.isNull("salaryMax")) setIfEmpty(salaryMax, String.valueOf(j.optInt("salaryMax")));

        // English period keys map to the internal keys; an unknown or missing period leaves the
        // current selection as it is.
        String period = j.optString("salaryPeriod", "");
        if ("day".equals(period)) salaryPeriod.setText(Job.salaryPeriodLabel("diario"), false);
        else if ("month".equals(period)) salaryPeriod.setText(Job.salaryPeriodLabel("mensual"), false);
        else if ("hour".equals(period)) salaryPeriod.setText(Job.salaryPeriodLabel("por_hora"), false);

        // Location is applied only when no province is chosen yet; the municipality code is turned
        // into a name through CubaCatalog before it is passed to the picker.
        String provinceCode = j.optString("provinceCode", "");
        if (!provinceCode.isEmpty() && UiUtils.text(province).isEmpty()) {
            String municipalityCode = j.optString("municipalityCode", "");
            String municipalityName = municipalityCode.isEmpty()
                    ? "" : CubaCatalog.municipalityName(provinceCode, municipalityCode);
            LocationPicker.setSelection(province, municipality, provinceCode, municipalityName);
        }
        setIfEmpty(locality, j.optString("locality", ""));
        setIfEmpty(contactHours, j.optString("contactHours", ""));
    }

    /**
     * Trims each element and skips blank ones, so ["A", " ", "B "] becomes "A, B"; a null or empty
     * array gives "".
     */
    private static String joinJson(JSONArray arr) {
        if (arr == null || arr.length() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            String value = arr.optString(i, "").trim();
            if (value.isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Toggling only hides the extra groups; hidden fields keep their text, and buildJob still
     * reads them.
     */
    private void applyMode() {
        int vis = quickMode ? View.GONE : View.VISIBLE;
        groupCompleteInfo.setVisibility(vis);
        groupCriteria.setVisibility(vis);
        layoutBenefits.setVisibility(vis);
        modeToggle.check(quickMode ? R.id.btn_mode_quick : R.id.btn_mode_complete);
    }

    /**
     * "a_convenir" hides both salary inputs; buildJob also discards their values for that period.
     */
    private void updateSalaryRowVisibility() {
        boolean negotiable = "a_convenir".equals(Job.salaryPeriodFromLabel(UiUtils.text(salaryPeriod)));
        salaryRow.setVisibility(negotiable ? View.GONE : View.VISIBLE);
    }

    /**
     * One point for each of seven checks: location, salary, contact hours, requirements, any
     * benefit, a description of at least 80 characters, and a category. For example, a remote job
     * with a category and a 100-character description but nothing else scores 3.
     */
    private void updateQuality() {
        int score = 0;
        // A remote job gets the location point without a province or municipality; otherwise both
        // must be chosen.
        boolean remote = "remoto".equals(Job.workModeFromLabel(UiUtils.text(mode)));
        if (remote || (!LocationPicker.provinceCode(province).isEmpty()
                && !LocationPicker.municipalityName(province, municipality).isEmpty())) score++;
        // A negotiable period alone earns the salary point, as does either bound.
        if ("a_convenir".equals(Job.salaryPeriodFromLabel(UiUtils.text(salaryPeriod)))
                || !UiUtils.text(salaryMin).isEmpty() || !UiUtils.text(salaryMax).isEmpty()) score++;
        if (!UiUtils.text(contactHours).isEmpty()) score++;
        if (!UiUtils.text(requirements).isEmpty()) score++;
        if (!UiUtils.text(benefits).isEmpty() || checkFood.isChecked() || checkTransport.isChecked()
                || checkAccommodation.isChecked() || checkTips.isChecked()) score++;
        if (UiUtils.text(description).length() >= 80) score++;
        if (!UiUtils.text(category).isEmpty()) score++;
        qualityBar.setProgress(score);
        qualityLabel.setText(getString(R.string.quality_score, score, QUALITY_TOTAL));
    }

    /**
     * Starts from today, or from startDateIso when it has at least 10 characters; a parse failure
     * keeps today.
     */
    private void showDatePicker() {
        Calendar c = Calendar.getInstance();
        if (startDateIso != null && startDateIso.length() >= 10) {
            try {
                // Calendar months are zero-based, so the parsed month is reduced by one here and
                // increased by one in the callback.
                c.set(Integer.parseInt(startDateIso.substring(0, 4)),
                        Integer.parseInt(startDateIso.substring(5, 7)) - 1,
                        Integer.parseInt(startDateIso.substring(8, 10)));
            } catch (Exception ignored) { }
        }
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), (view, year, month, day) -> {
            // The ISO form is kept for saving and the dd/MM/yyyy form is shown; a month index of 0
            // becomes "01" in both.
            startDateIso = String.format("%04d-%02d-%02d", year, month + 1, day);
            startDate.setText(String.format("%02d/%02d/%04d", day, month + 1, year));
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        showOwnedDialog(dialog);
    }

    /**
     * Local drafts are found by scanning every stored draft; server jobs are fetched by id. Every
     * failure shows a message and leaves the screen.
     */
    private void loadForEdit() {
        Repository repository = Repository.get(requireContext());

        if (isLocalDraft) {
            repository.getDrafts(result -> {
                if (!isAdded() || getView() == null) return;
                setLoading(false);
                Job found = null;
                if (result.ok && result.data != null) {
                    for (Job draft : result.data) {
                        if (editJobId.equals(draft.jobId)) { found = draft; break; }
                    }
                }
                if (found == null) {
                    // Anchored to the activity container because the back press below removes this
                    // fragment's view.
                    Snackbar.make(snackbarAnchor(), "No encontramos este borrador.", Snackbar.LENGTH_LONG).show();
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                    return;
                }
                fillForm(found);
            });
            return;
        }

        // The form is filled before loading is cleared, so the buttons stay disabled until the
        // inputs hold the job.
        repository.getJob(editJobId, result -> {
            if (!isAdded() || getView() == null) return;
            if (!result.ok || result.data == null) {
                setLoading(false);
                Snackbar.make(snackbarAnchor(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            }
            fillForm(result.data);
            setLoading(false);

            // The warning shows only once, only for jobs whose status is not "draft", and only
            // when some fetched application has this job's id.
            if (!warningShown && !"draft".equals(result.data.status)) {
                repository.getApplications(null, appsResult -> {
                    if (!isAdded() || getView() == null || !appsResult.ok || appsResult.data == null) return;
                    for (Application app : appsResult.data) {
                        if (editJobId.equals(app.jobId)) {
                            warningShown = true;
                            showOwnedDialog(new AlertDialog.Builder(requireContext())
                                    .setTitle(R.string.edit_warning_title)
                                    .setMessage(R.string.edit_warning_body)
                                    .setPositiveButton(R.string.accept, null)
                                    .create());
                            break;
                        }
                    }
                });
            }
        });
    }

    /**
     * editing is set before the formFilled check, so after recreation buildJob still writes into
     * the freshly loaded job while the restored inputs stay as the user left them.
     */
    private void fillForm(Job j) {
        editing = j;
        if (formFilled) {
            updateSalaryRowVisibility();
            updateQuality();
            return;
        }

        // setIfEmpty keeps text that is already present, for example text restored by the system
        // or entered during loading.
        setIfEmpty(title, j.title);
        setIfEmpty(category, j.category);
        setIfEmpty(description, j.description);
        setIfEmpty(responsibilities, TextUtils.joinComma(j.responsibilities));
        setIfEmpty(requirements, TextUtils.joinComma(j.requirements));
        setIfEmpty(mode, Job.workModeLabel(j.workMode));
        if (j.provinceCode != null && !j.provinceCode.isEmpty() && UiUtils.text(province).isEmpty()) {
            LocationPicker.setSelection(province, municipality, j.provinceCode, j.municipalityName);
        }
        setIfEmpty(locality, j.locality);
        setIfEmpty(contract, Job.contractLabel(j.contractType));
        if (j.salaryMin != null) setIfEmpty(salaryMin, String.valueOf(j.salaryMin));
        if (j.salaryMax != null) setIfEmpty(salaryMax, String.valueOf(j.salaryMax));
        // The period, checkboxes and start date are overwritten, unlike the text fields.
        if (j.salaryPeriod != null && !j.salaryPeriod.isEmpty())
            salaryPeriod.setText(Job.salaryPeriodLabel(j.salaryPeriod), false);
        checkFood.setChecked(j.includesFood);
        checkTransport.setChecked(j.includesTransport);
        checkAccommodation.setChecked(j.includesAccommodation);
        checkTips.setChecked(j.includesTips);
        setIfEmpty(benefits, TextUtils.joinComma(j.benefits));
        setIfEmpty(contactHours, j.contactHours);
        if (j.startDate != null && !j.startDate.isEmpty()) {
            startDateIso = j.startDate;
            startDate.setText(displayDate(j.startDate));
        }
        if (j.experienceMin != null) setIfEmpty(experience, String.valueOf(j.experienceMin));
        setIfEmpty(languages, TextUtils.joinComma(j.languages));
        setIfEmpty(keywords, TextUtils.joinComma(j.keywords));

        // A job with responsibilities, requirements, benefits or minimum experience switches to
        // complete mode so those fields are visible.
        if (!j.responsibilities.isEmpty() || !j.requirements.isEmpty() || !j.benefits.isEmpty()
                || j.experienceMin != null) {
            quickMode = false;
            applyMode();
        }

        // Set only after a full fill, so a later fillForm call refreshes derived state without
        // touching the inputs.
        formFilled = true;
        updateSalaryRowVisibility();
        updateQuality();
    }

    /**
     * Reorders "abcd-ef-gh" into "gh/ef/abcd"; anything that is not of that form is returned
     * unchanged, and null gives "".
     */
    private static String displayDate(String iso) {
        if (iso != null && iso.length() >= 10 && iso.charAt(4) == '-') {
            return iso.substring(8, 10) + "/" + iso.substring(5, 7) + "/" + iso.substring(0, 4);
        }
        return iso == null ? "" : iso;
    }

    /**
     * Fills the view only when it is blank, so user or restored input is never overwritten.
     */
    private static void setIfEmpty(TextView view, String value) {
        if (view.getText() == null || view.getText().toString().isEmpty()) view.setText(value);
    }

    /**
     * The activity's container outlives this fragment, so a snackbar shown just before going back
     * stays visible; without that container the fragment view is used.
     */
    private View snackbarAnchor() {
        View container = requireActivity().findViewById(R.id.fragment_container);
        return container != null ? container : requireView();
    }

    /** Leaves the form as btn_back does; a saved draft leaves the same way. */
    private void leave() {
        if (getArguments() != null && getArguments().getBoolean(ARG_OPENED_AS_TAB, false)
                && !isEditing() && requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).returnFromCreateJobTab();
            return;
        }
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    // ---- Actions ----

    private void saveDraft() {
        // Drafts need the same required fields as publishing, because buildJob validates both.
        Job draft = buildJob();
        if (draft == null) return;

        Repository repository = Repository.get(requireContext());
        // Demo mode counts as a reachable server, just as in publishFlowAfterPhone.
        boolean serverAvailable = repository.isDemoMode() || repository.isOnline();

        // A server job, or a new offer, while the server is reachable is saved remotely: an update
        // when editing, otherwise a create; nothing is published here.
        if (!isLocalDraft && serverAvailable) {
            setLoading(true);
            if (editing != null) {
                draft.jobId = editing.jobId;
                repository.updateJob(draft, result -> {
                    if (!isAdded() || getView() == null) return;
                    setLoading(false);
                    if (result.ok) {
                        Snackbar.make(snackbarAnchor(), R.string.draft_saved, Snackbar.LENGTH_LONG).show();
                        leave();
                    } else {
                        Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                    }
                });
            } else {
                repository.createJob(draft, result -> {
                    if (!isAdded() || getView() == null) return;
                    setLoading(false);
                    if (result.ok) {
                        Snackbar.make(snackbarAnchor(), R.string.draft_saved, Snackbar.LENGTH_LONG).show();
                        leave();
                    } else {
                        Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                    }
                });
            }
            return;
        }

        // Local drafts, and any save made while offline, go to the repository's draft storage,
        // carrying the edited job's id when there is one.
        if (editing != null) draft.jobId = editing.jobId;
        setLoading(true);
        repository.saveDraft(draft, result -> {
            if (!isAdded() || getView() == null) return;
            setLoading(false);
            if (!result.ok) {
                Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                return;
            }
            // The message tells an ordinary draft save apart from a server offer saved locally
            // because the server was unreachable.
            String msg = isLocalDraft ? getString(R.string.draft_saved)
                    : getString(R.string.draft_offline_saved);
            Snackbar.make(snackbarAnchor(), msg, Snackbar.LENGTH_LONG).show();
            leave();
        });
    }

    /**
     * The profile is fetched on every publish attempt; a failed fetch counts as having no phone.
     */
    private void publishFlow() {
        Repository.get(requireContext()).me(profileResult -> {
            if (!isAdded() || getView() == null) return;
            boolean hasPhone = profileResult.ok && profileResult.data != null
                    && profileResult.data.phone != null && !profileResult.data.phone.trim().isEmpty();
            if (hasPhone) {
                publishFlowAfterPhone();
            } else {
                // The Profile action assumes the host is MainActivity.
                Snackbar.make(snackbarAnchor(), "Agrega tu número de teléfono para publicar", Snackbar.LENGTH_LONG)
                        .setAction("Perfil", v -> ((MainActivity) requireActivity()).openEditProfile())
                        .show();
            }
        });
    }

    private void publishFlowAfterPhone() {
        Job job = buildJob();
        if (job == null) return;
        Repository repository = Repository.get(requireContext());
        // Unlike drafts, publishing is refused outright while offline.
        boolean canPublish = repository.isDemoMode() || repository.isOnline();
        if (!canPublish) {
            Snackbar.make(requireView(), R.string.publish_offline, Snackbar.LENGTH_LONG).show();
            return;
        }

        // Loading stays on across the whole chain and is cleared at each failure or at the final
        // publish result.
        setLoading(true);

        // A local draft is saved with the current form first, so the published content matches the
        // screen, and is then published by its draft id.
        if (isLocalDraft && editing != null) {
            job.jobId = editing.jobId;
            repository.saveDraft(job, saveResult -> {
                if (!isAdded() || getView() == null) return;
                if (!saveResult.ok) {
                    setLoading(false);
                    Snackbar.make(requireView(), saveResult.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                    return;
                }
                repository.publishDraft(editing.jobId, publishResult -> {
                    if (!isAdded() || getView() == null) return;
                    setLoading(false);
                    if (publishResult.ok) onPublished();
                    else Snackbar.make(requireView(), publishResult.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                });
            });
            return;
        }

        // An existing server job is updated, then gets the optional photo upload and the publish
        // call.
        if (editing != null) {
            job.jobId = editing.jobId;
            repository.updateJob(job, updateResult -> {
                if (!isAdded() || getView() == null) return;
                if (!updateResult.ok) {
                    setLoading(false);
                    Snackbar.make(requireView(), updateResult.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                    return;
                }
                uploadThenPublish(editing.jobId);
            });
            return;
        }

        // A new job needs the id returned by create before a photo can be uploaded or the job
        // published.
        repository.createJob(job, result -> {
            if (!isAdded() || getView() == null) return;
            if (!result.ok || result.data == null) {
                setLoading(false);
                Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                return;
            }
            job.jobId = result.data.jobId;
            editing = job;
            uploadThenPublish(result.data.jobId);
        });
    }

    /**
     * With no prepared photo the job is published at once. A failed upload stops the chain, so the
     * job stays unpublished while the message reports that it was created.
     */
    private void uploadThenPublish(String jobId) {
        if (offerPhoto == null) { publish(jobId); return; }
        Repository.get(requireContext()).uploadPhoto("offer", jobId,
                offerPhoto.detailBase64, offerPhoto.thumbBase64, result -> {
            if (!isAdded() || getView() == null) return;
            if (result.ok) { publish(jobId); return; }
            setLoading(false);
            Snackbar.make(requireView(), "La oferta se creó, pero la foto no pudo subirse. Puedes reintentarlo al editarla.", Snackbar.LENGTH_LONG).show();
        });
    }

    /**
     * Last step of every server publish path; it clears the loading state on both success and
     * failure.
     */
    private void publish(String jobId) {
        Repository.get(requireContext()).publishJob(jobId, result -> {
            if (!isAdded() || getView() == null) return;
            setLoading(false);
            if (result.ok) onPublished();
            else Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
        });
    }

    /**
     * The 700 ms delay leaves the success state on the button visible before switching to the jobs
     * tab; the switch is skipped if the fragment has been detached by then.
     */
    private void onPublished() {
        UiUtils.buttonSuccess((MaterialButton) btnPublish, getString(R.string.job_published_short));
        Snackbar.make(snackbarAnchor(), R.string.job_published, Snackbar.LENGTH_LONG).show();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isAdded() || getView() == null) return;
            ((MainActivity) requireActivity()).selectTab(R.id.nav_jobs);
        }, 700);
    }

    private Job buildJob() {
        // Errors are cleared first, so each run shows only the current problems.
        titleLayout.setError(null);
        descriptionLayout.setError(null);
        salaryMinLayout.setError(null);
        salaryMaxLayout.setError(null);

        String t = UiUtils.text(title);
        String desc = UiUtils.text(description);

        // firstInvalid keeps the first failing field in form order (title, description, maximum
        // salary), and that is where the view scrolls.
        boolean valid = true;
        TextInputEditText firstInvalid = null;
        if (t.isEmpty()) {
            titleLayout.setError(getString(R.string.required_field));
            if (firstInvalid == null) firstInvalid = title;
            valid = false;
        }
        if (desc.isEmpty()) {
            descriptionLayout.setError(getString(R.string.required_field));
            if (firstInvalid == null) firstInvalid = description;
            valid = false;
        }

        String period = Job.salaryPeriodFromLabel(UiUtils.text(salaryPeriod));
        Integer minVal = UiUtils.parseIntOrNull(UiUtils.text(salaryMin));
        Integer maxVal = UiUtils.parseIntOrNull(UiUtils.text(salaryMax));
        // A negotiable period drops both bounds. Otherwise min 500 with max 300 fails, while 300
        // with 500, or either bound left empty, passes.
        if ("a_convenir".equals(period)) {
            minVal = null;
            maxVal = null;
        } else if (minVal != null && maxVal != null && minVal > maxVal) {
            salaryMaxLayout.setError("El salario máximo debe ser mayor que el mínimo.");
            if (firstInvalid == null) firstInvalid = salaryMax;
            valid = false;
        }

        if (!valid) {
            scrollToField(firstInvalid);
            return null;
        }

        // The edited instance is reused, so fields this form never sets keep their loaded values.
        Job job = editing != null ? editing : new Job();
        job.title = t;
        job.description = desc;
        job.category = UiUtils.text(category);
        job.responsibilities = TextUtils.splitComma(UiUtils.text(responsibilities));
        job.requirements = TextUtils.splitComma(UiUtils.text(requirements));
        job.workMode = Job.workModeFromLabel(UiUtils.text(mode));
        job.provinceCode = LocationPicker.provinceCode(province);
        job.provinceName = LocationPicker.provinceName(province);
        job.municipalityCode = LocationPicker.municipalityCode(province, municipality);
        job.municipalityName = LocationPicker.municipalityName(province, municipality);
        job.locality = UiUtils.text(locality);

        // An unrecognized contract label leaves contractType as it was: the loaded value when
        // editing, the Job default for new offers.
        String contractLabel = UiUtils.text(contract);
        if (contractLabel.equals("Tiempo completo")) job.contractType = "tiempo_completo";
        else if (contractLabel.equals("Medio tiempo")) job.contractType = "medio_tiempo";
        else if (contractLabel.equals("Temporal")) job.contractType = "temporal";
        else if (contractLabel.equals("Por proyecto")) job.contractType = "por_proyecto";
        else if (contractLabel.equals("Indefinido")) job.contractType = "indefinido";
        else if (contractLabel.equals("Prácticas")) job.contractType = "practicas";

        job.salaryMin = minVal;
        job.salaryMax = maxVal;
        // An empty period is saved as monthly.
        job.salaryPeriod = period.isEmpty() ? "mensual" : period;
        job.includesFood = checkFood.isChecked();
        job.includesTransport = checkTransport.isChecked();
        job.includesAccommodation = checkAccommodation.isChecked();
        job.includesTips = checkTips.isChecked();
        job.benefits = TextUtils.splitComma(UiUtils.text(benefits));
        job.contactHours = UiUtils.text(contactHours);
        // Stays null when no date was ever picked or loaded.
        job.startDate = startDateIso;
        job.experienceMin = UiUtils.parseIntOrNull(UiUtils.text(experience));
        job.languages = TextUtils.splitComma(UiUtils.text(languages));
        job.keywords = TextUtils.splitComma(UiUtils.text(keywords));
        return job;
    }

    /**
     * Adds up getTop from the target through each parent up to scrollRoot, giving the target's
     * offset inside the scroll content; a target outside scrollRoot does nothing. For example, an
     * offset of 300 at density 2 gives 48 px of padding and scrolls to 252.
     */
    private void scrollToField(View target) {
        if (scrollRoot == null || target == null) return;
        int contentOffset = 0;
        View current = target;
        while (current != null && current != scrollRoot) {
            contentOffset += current.getTop();
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        if (current != scrollRoot) return;
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        int scrollY = Math.max(0, contentOffset - padding);
        // Posted so the scroll and focus run after the error labels just set have been laid out;
        // the check inside covers a view destroyed in the meantime.
        scrollRoot.post(() -> {
            if (!isAdded() || getView() == null || scrollRoot == null) return;
            scrollRoot.smoothScrollTo(0, scrollY);
            target.requestFocus();
        });
    }

    /**
     * Disables the top publish, draft and preview buttons while a request runs, to block repeated
     * submissions.
     */
    private void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnPublish.setEnabled(!loading);
        btnDraft.setEnabled(!loading);
        btnPreview.setEnabled(!loading);
    }

    /**
     * A dialog that arrives after the fragment is detached or the activity is finishing is
     * dismissed instead of shown, avoiding a window on a dead activity; otherwise it is tracked
     * for dismissOwnedDialogs.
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
        // Iterates over a copy, so a dismiss callback that changes the set cannot break the loop.
        for (Dialog dialog : new ArrayList<>(activeDialogs)) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        activeDialogs.clear();
    }

    @Override
    public void onDestroyView() {
        // Dialogs are dismissed before the view goes away, so none stays attached to a destroyed
        // fragment view.
        dismissOwnedDialogs();
        super.onDestroyView();
    }
}
