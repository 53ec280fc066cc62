/*
 * Shows a public company profile: it reads the company id from the fragment arguments, wires views
 * and click handlers, then starts four independent Repository requests for the profile, ratings,
 * published jobs and contact options. Each callback returns early if the fragment is detached or
 * has no view. The profile payload is parsed into a User and bound to the header views. The
 * contact-options response can set an hours override that the profile binding respects, whichever
 * response arrives first. Contact buttons fetch contact options again on each tap before opening
 * WhatsApp or the dialer.
 */
package com.valvivan.job.ui;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvivan.job.R;
import com.valvivan.job.adapter.JobAdapter;
import com.valvivan.job.data.JobFilter;
import com.valvivan.job.data.Repository;
import com.valvivan.job.model.ContactOptions;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.User;
import com.valvivan.job.util.NetworkImageLoader;
import com.valvivan.job.util.TextUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CompanyProfileFragment extends Fragment {
    private static final String ARG_COMPANY_ID = "company_id";
    private String companyId;
    /**
     * Stays null until the profile response is bound; displayName and openWebsite both handle that
     * null case.
     */
    private User company;
    /**
     * Holds non-blank contact hours from the contact-options response, so a later bindCompany
     * shows these instead of the profile's hours; null until then.
     */
    private String contactHoursOverride;
    private TextView name, legalName, verified, description, industrySize, location, website, rating, logoInitials, hours;
    private ShapeableImageView logo;
    private MaterialButton ratingsButton;
    private MaterialButton whatsappButton;
    private MaterialButton callButton;
    private RecyclerView jobsList;
    private JobAdapter jobsAdapter;
    /**
     * Owned by the fragment and handed to the adapter; each successful jobs load clears and
     * refills it rather than appending.
     */
    private final List<Job> jobs = new ArrayList<>();

    /**
     * Stores the id in the arguments bundle, which the framework keeps when it recreates the
     * fragment, so onViewCreated can read it back.
     */
    public static CompanyProfileFragment newInstance(String companyId) {
        CompanyProfileFragment fragment = new CompanyProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_COMPANY_ID, companyId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        return inflater.inflate(R.layout.fragment_company_profile, container, false);
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle state) {
        super.onViewCreated(view, state);
        // Missing arguments or a missing key both yield "", which the blank check further down
        // treats as no company.
        companyId = getArguments() == null ? "" : getArguments().getString(ARG_COMPANY_ID, "");
        logo = view.findViewById(R.id.company_logo);
        logoInitials = view.findViewById(R.id.company_logo_initials);
        name = view.findViewById(R.id.company_name);
        // An oval filled with the theme's primary color sits behind the initials, which are the
        // default logo until a network image loads.
        GradientDrawable avatar = new GradientDrawable();
        avatar.setShape(GradientDrawable.OVAL);
        avatar.setColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary));
        logoInitials.setBackground(avatar);
        legalName = view.findViewById(R.id.company_legal_name);
        verified = view.findViewById(R.id.company_verified);
        description = view.findViewById(R.id.company_description);
        industrySize = view.findViewById(R.id.company_industry_size);
        location = view.findViewById(R.id.company_location);
        hours = view.findViewById(R.id.company_hours);
        website = view.findViewById(R.id.company_website);
        rating = view.findViewById(R.id.company_rating);
        ratingsButton = view.findViewById(R.id.btn_company_ratings);
        whatsappButton = view.findViewById(R.id.btn_company_whatsapp);
        callButton = view.findViewById(R.id.btn_company_call);
        jobsList = view.findViewById(R.id.company_jobs);
        jobsList.setLayoutManager(new LinearLayoutManager(requireContext()));
        jobsAdapter = new JobAdapter(new JobAdapter.Listener() {
            // The cast requires the host activity to be MainActivity; any other host throws
            // ClassCastException here.
            @Override public void onJobClick(Job job) { ((MainActivity) requireActivity()).openJobDetail(job.jobId); }
            @Override public void onSaveClick(Job job, ImageButton button) {
                // Optimistic toggle: the flag flips before the request, and only a failed result
                // flips it back and refreshes the list.
                boolean next = !job.saved;
                job.saved = next;
                Repository.get(requireContext()).saveJob(job.jobId, next, result -> {
                    // The callback can arrive after the fragment is detached or its view is
                    // destroyed; requireView() below would throw then.
                    if (!isAdded() || getView() == null) return;
                    // On failure the flag is restored to its value before the tap and the whole
                    // adapter is redrawn, because the toggled row is not tracked separately.
                    if (!result.ok) {
                        job.saved = !next;
                        jobsAdapter.notifyDataSetChanged();
                        Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                    }
                });
            }
            // Tapping a job's rating opens the company's ratings, not ratings specific to that
            // job.
            @Override public void onRatingClick(Job job) { RatingUi.showRatings(CompanyProfileFragment.this, companyId, displayName()); }
        });
        jobsAdapter.setViewMode(JobAdapter.VIEW_CARD);
        jobsList.setAdapter(jobsAdapter);
        // The ratings button and the rating summary text open the same ratings view.
        UiUtils.setDebouncedClickListener(ratingsButton, v -> RatingUi.showRatings(this, companyId, displayName()));
        UiUtils.setDebouncedClickListener(rating, v -> RatingUi.showRatings(this, companyId, displayName()));
        UiUtils.setDebouncedClickListener(website, v -> openWebsite());
        UiUtils.setDebouncedClickListener(whatsappButton, v -> loadContact("whatsapp"));
        UiUtils.setDebouncedClickListener(callButton, v -> loadContact("call"));
        // Listeners are already attached at this point, but with a blank id no request is made, so
        // company stays null and a website tap does nothing.
        if (companyId == null || companyId.trim().isEmpty()) {
            Snackbar.make(view, "No encontramos esta empresa.", Snackbar.LENGTH_LONG).show();
            return;
        }
        // The four requests run without any ordering between them; the hours override handles the
        // only interaction between their callbacks.
        loadCompany();
        loadRatings();
        loadJobs();
        loadContactOptions();
    }

    private void loadCompany() {
        Repository.get(requireContext()).getPublicCompany(companyId, result -> {
            if (!isAdded() || getView() == null) return;
            if (result.ok && result.data != null) bindCompany(result.data);
            else Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
        });
    }

    private void bindCompany(JSONObject payload) {
        // The payload may carry its fields inside a "profile" object or at the top level; without
        // that object both arguments to field refer to the same object.
        JSONObject profile = payload.optJSONObject("profile");
        if (profile == null) profile = payload;
        company = new User();
        company.role = "company";
        company.userId = field(payload, profile, "userId");
        company.companyId = field(payload, profile, "companyId");
        company.displayName = field(payload, profile, "displayName");
        company.legalName = field(payload, profile, "legalName");
        company.industry = field(payload, profile, "industry");
        company.size = field(payload, profile, "size");
        company.description = field(payload, profile, "description");
        company.city = field(payload, profile, "city");
        company.website = field(payload, profile, "website");
        company.provinceCode = field(payload, profile, "provinceCode");
        company.provinceName = field(payload, profile, "provinceName");
        company.municipalityCode = field(payload, profile, "municipalityCode");
        company.municipalityName = field(payload, profile, "municipalityName");
        company.locality = field(payload, profile, "locality");
        company.contactHours = field(payload, profile, "contactHours");
        company.orgType = field(payload, profile, "orgType");
        company.verificationLevel = field(payload, profile, "verificationLevel");
        company.verified = boolField(payload, profile, "verified");
        company.hasLogo = boolField(payload, profile, "hasLogo");
        company.photoUrl = field(payload, profile, "photoUrl");
        company.photoThumbUrl = field(payload, profile, "photoThumbUrl");

        String safeName = company.displayName == null ? "" : company.displayName;
        name.setText(safeName);
        String legal = company.legalName == null ? "" : company.legalName;
        legalName.setText(legal);
        // The legal name is shown only when it is non-empty and differs from the display name
        // ignoring case, e.g. "Acme" vs "ACME" hides it.
        legalName.setVisibility(!legal.isEmpty() && !legal.equalsIgnoreCase(safeName) ? View.VISIBLE : View.GONE);
        verified.setVisibility(company.verified ? View.VISIBLE : View.GONE);
        description.setText(nonEmpty(company.description));
        // nonEmpty maps only null to "", so whitespace-only text is set but hidden here by
        // isEmpty.
        description.setVisibility(isEmpty(company.description) ? View.GONE : View.VISIBLE);
        // Blank parts are dropped, e.g. industry "Tech", blank size and a label "ONG" give "Tech ·
        // ONG".
        String meta = join(company.industry, company.size, User.orgTypeLabel(company.orgType));
        industrySize.setText(meta);
        industrySize.setVisibility(meta.isEmpty() ? View.GONE : View.VISIBLE);
        String placeText = join(company.municipalityName, company.provinceName, company.locality);
        // City is used only when municipality, province and locality are all blank.
        if (placeText.isEmpty()) placeText = company.city == null ? "" : company.city;
        location.setText(placeText.isEmpty() ? "" : getString(R.string.company_location_label, placeText));
        location.setVisibility(placeText.isEmpty() ? View.GONE : View.VISIBLE);
        // The override from contact options wins over the profile's own hours whenever it is set.
        String shownHours = !isEmpty(contactHoursOverride) ? contactHoursOverride : company.contactHours;
        hours.setText(isEmpty(shownHours) ? "" : getString(R.string.company_contact_hours_label, shownHours));
        hours.setVisibility(isEmpty(shownHours) ? View.GONE : View.VISIBLE);
        String siteLabel = company.website == null ? "" : company.website.trim();
        if (siteLabel.isEmpty()) website.setVisibility(View.GONE);
        else {
            website.setText(siteLabel);
            website.setVisibility(View.VISIBLE);
        }
        // Blank names fall back to "Empresa" for the initials.
        logoInitials.setText(TextUtils.initials(isEmpty(safeName) ? "Empresa" : safeName));
        logoInitials.setVisibility(View.VISIBLE);
        // The logo is reset to the initials-only state first, so a rebind without an image URL
        // does not leave a previous image showing.
        logo.setVisibility(View.GONE);
        logo.setTag(null);
        logo.setImageDrawable(null);
        // The thumbnail is preferred and the full photo is used only when the thumbnail URL is
        // blank.
        String imageUrl = !isEmpty(company.photoThumbUrl) ? company.photoThumbUrl : company.photoUrl;
        if (!isEmpty(imageUrl)) {
            NetworkImageLoader.load(logo, imageUrl, loaded -> {
                // The logo replaces the initials only after a successful load while the fragment
                // is still attached; a failed load leaves the initials visible.
                if (isAdded() && logo != null && logoInitials != null && loaded) {
                    logo.setVisibility(View.VISIBLE);
                    logoInitials.setVisibility(View.GONE);
                }
            });
        }
    }

    // Prefers the nested profile value and falls back to the top-level payload.
    private static String field(JSONObject payload, JSONObject profile, String key) {
        // A key that is present but JSON null falls through to the top-level payload; a key absent
        // from both yields "". Non-string values come back as their string form.
        if (profile.has(key) && !profile.isNull(key)) return profile.optString(key, "");
        if (payload.has(key) && !payload.isNull(key)) return payload.optString(key, "");
        return "";
    }

    private static boolean boolField(JSONObject payload, JSONObject profile, String key) {
        // Unlike field, a null or missing profile value defers to the payload, where a missing key
        // gives false.
        if (profile.has(key) && !profile.isNull(key)) return profile.optBoolean(key, false);
        return payload.optBoolean(key, false);
    }

    private void loadRatings() {
        // Only the average and total from the response are used; a failed request leaves the
        // rating text as laid out.
        Repository.get(requireContext()).getRatings(companyId, 20, null, result -> {
            if (!isAdded() || getView() == null || !result.ok || result.data == null) return;
            rating.setText(getString(R.string.company_rating_summary, result.data.average, result.data.total));
        });
    }

    private void loadJobs() {
        JobFilter filter = new JobFilter();
        filter.companyId = companyId;
        // Lists at most 20 published jobs belonging to this company.
        filter.status = "published";
        filter.limit = 20;
        Repository.get(requireContext()).getJobs(filter, null, result -> {
            if (!isAdded() || getView() == null || !result.ok || result.data == null) return;
            jobs.clear();
            jobs.addAll(result.data.items);
            jobsAdapter.setJobs(jobs);
        });
    }

    private void loadContactOptions() {
        Repository.get(requireContext()).getContactOptions("company", companyId, result -> {
            if (!isAdded() || getView() == null || !result.ok || result.data == null) return;
            ContactOptions options = result.data;
            // Both buttons need authorization plus a non-blank public phone, and then each needs
            // its own channel flag.
            boolean authorized = options.authorized && options.publicPhone != null && !options.publicPhone.trim().isEmpty();
            whatsappButton.setVisibility(authorized && options.whatsappEnabled ? View.VISIBLE : View.GONE);
            callButton.setVisibility(authorized && options.phoneEnabled ? View.VISIBLE : View.GONE);
            // This overrides the profile's hours only with a non-blank value. If the company
            // payload arrives after this, bindCompany keeps this value.
            if (options.contactHours != null && !options.contactHours.trim().isEmpty()) {
                contactHoursOverride = options.contactHours;
                hours.setText(getString(R.string.company_contact_hours_label, options.contactHours));
                hours.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadContact(String method) {
        // The tap decision uses this fresh response, not the earlier one that set button
        // visibility, so a stale button may still lead to the "not published" message.
        Repository.get(requireContext()).getContactOptions("company", companyId, result -> {
            if (!isAdded() || getView() == null || !result.ok || result.data == null) return;
            ContactOptions options = result.data;
            String phone = options.publicPhone == null ? "" : options.publicPhone.trim();
            // Any method other than "whatsapp" is treated as a phone call and checked against
            // phoneEnabled.
            boolean usable = options.authorized && !phone.isEmpty() && ("whatsapp".equals(method) ? options.whatsappEnabled : options.phoneEnabled);
            if (!usable) {
                Snackbar.make(requireView(), "Esta empresa no public\u00f3 esa opci\u00f3n de contacto.", Snackbar.LENGTH_LONG).show();
                return;
            }
            // The contact event is recorded before the intent is launched, so it is logged even if
            // no app can open it.
            Repository.get(requireContext()).contactEvent("company", companyId, "whatsapp".equals(method) ? "whatsapp" : "call");
            try {
                if ("whatsapp".equals(method)) {
                    // The wa.me link uses the number as normalized by UiUtils.whatsappNumber,
                    // while the dial branch uses the trimmed phone as stored.
                    String number = UiUtils.whatsappNumber(phone);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + number)));
                } else {
                    // ACTION_DIAL opens the dialer with the number filled in; the user still
                    // places the call.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
                }
            } catch (Exception ignored) {
                Snackbar.make(requireView(), "No pudimos abrir la aplicaci\u00f3n de contacto.", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private void openWebsite() {
        String url = company == null || company.website == null ? "" : company.website.trim();
        if (url.isEmpty()) return;
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            Snackbar.make(requireView(), "No pudimos abrir el sitio web.", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Before the profile loads, ratings views are titled with the generic "Empresa".
     */
    private String displayName() { return company == null || company.displayName == null ? "Empresa" : company.displayName; }
    private static boolean isEmpty(String value) { return value == null || value.trim().isEmpty(); }
    private static String nonEmpty(String value) { return value == null ? "" : value; }
    /**
     * Nulls and blanks are skipped, the rest trimmed and joined by " · ", e.g. (" Tech ", null,
     * "50") gives "Tech · 50"; all blank gives "".
     */
    private static String join(String... values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) continue;
            if (out.length() > 0) out.append(" · ");
            out.append(value.trim());
        }
        return out.toString();
    }
}
