/*
 * Shows a bottom sheet for contacting a job poster, a recommended worker or the company behind an
 * invitation by WhatsApp, the phone dialer or copying the number. Three static factories pack
 * trimmed, length-capped values into the arguments Bundle, and onViewCreated reads them back into
 * fields, fills the labels and wires the buttons. Each WhatsApp or call tap first reports a
 * contact event through Repository, then hands off to openExternal and dismisses the sheet only if
 * the launch succeeded. The message box is read at tap time, so any edits the user makes reach the
 * WhatsApp text.
 */
package com.valvivan.job.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valvivan.job.R;
import com.valvivan.job.data.Repository;
import com.valvivan.job.model.ContactOptions;
import com.valvivan.job.model.Invitation;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.RecommendedWorker;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

public class ContactSheetFragment extends BottomSheetDialogFragment {
    /**
     * Argument keys shared by the factories and onViewCreated; only the invitation factory sets
     * the two event keys, and only the job factory sets the system and brand keys.
     */
    private static final String ARG_PHONE = "phone";
    private static final String ARG_WHATSAPP = "whatsapp";
    private static final String ARG_CALL = "call";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_ENTITY_TYPE = "entity_type";
    private static final String ARG_ENTITY_ID = "entity_id";
    private static final String ARG_EVENT_ENTITY_TYPE = "event_entity_type";
    private static final String ARG_EVENT_ENTITY_ID = "event_entity_id";
    private static final String ARG_WORKER_NAME = "worker_name";
    private static final String ARG_WORKER_DETAILS = "worker_details";
    private static final String ARG_CONTACT_HOURS = "contact_hours";
    private static final String ARG_SYSTEM = "is_system";
    private static final String ARG_BRAND_LABEL = "brand_label";

    /**
     * Set in onViewCreated and read later by the click listeners, so they must be filled before
     * any button can fire.
     */
    private String phone;
    private String entityType;
    private String entityId;
    private String contactEventType;
    private String contactEventId;
    private TextInputEditText messageInput;

    /**
     * Null becomes an empty string, and the result is trimmed before cutting, so "  abcdef " with
     * max 3 gives "abc".
     */
    private static String shortText(String value, int max) {
        if (value == null) return "";
        String cleaned = value.trim();
        return cleaned.length() > max ? cleaned.substring(0, max) : cleaned;
    }

    /**
     * Job may be null, in which case every text is empty; the entity type is always "job" and the
     * call button is always offered. Details are joined as "title · location" before the 512 cap
     * is applied.
     */
    public static ContactSheetFragment newInstance(Job job, String phone, boolean hasWhatsApp, String defaultMessage) {
        ContactSheetFragment fragment = new ContactSheetFragment();
        Bundle args = new Bundle();
        String worker = job == null ? "" : shortText(job.title + " · " + job.locationText(), 512);
        args.putString(ARG_PHONE, shortText(phone, 64));
        args.putBoolean(ARG_WHATSAPP, hasWhatsApp);
        args.putString(ARG_MESSAGE, shortText(defaultMessage, 512));
        args.putString(ARG_ENTITY_TYPE, "job");
        args.putString(ARG_ENTITY_ID, shortText(job == null ? "" : job.jobId, 128));
        args.putString(ARG_WORKER_NAME, shortText(job == null ? "" : job.companyName, 256));
        args.putString(ARG_WORKER_DETAILS, worker);
        args.putString(ARG_CONTACT_HOURS, shortText(job == null ? "" : job.contactHours, 256));
        args.putBoolean(ARG_SYSTEM, job != null && job.isSystem);
        args.putString(ARG_BRAND_LABEL, job == null || job.brandLabel == null ? "" : job.brandLabel);
        args.putBoolean(ARG_CALL, true);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Worker is dereferenced directly, so it must not be null. Headline and location are joined
     * only when both are present, e.g. "Electricista" and "Lima" give "Electricista · Lima", while
     * an empty headline leaves just "Lima". Hours are prefixed here, so onViewCreated shows them
     * as they are.
     */
    public static ContactSheetFragment newWorkerInstance(com.valvivan.job.model.RecommendedWorker worker, boolean hasWhatsApp, boolean hasCall, String defaultMessage) {
        ContactSheetFragment fragment = new ContactSheetFragment();
        Bundle args = new Bundle();
        String details = shortText(worker.headline, 256);
        String location = shortText(worker.locationText(), 256);
        if (location != null && !location.trim().isEmpty()) details = details.isEmpty() ? location : details + " · " + location;
        String hours = shortText(worker.availability, 240);
        args.putString(ARG_ENTITY_TYPE, "worker");
        args.putString(ARG_ENTITY_ID, shortText(worker.workerId, 128));
        args.putString(ARG_PHONE, shortText(worker.phone, 64));
        args.putBoolean(ARG_WHATSAPP, hasWhatsApp);
        args.putBoolean(ARG_CALL, hasCall);
        args.putString(ARG_MESSAGE, shortText(defaultMessage, 512));
        args.putString(ARG_WORKER_NAME, shortText(worker.workerName, 256));
        args.putString(ARG_WORKER_DETAILS, shortText(details, 512));
        args.putString(ARG_CONTACT_HOURS, hours.isEmpty() ? "" : "Disponibilidad: " + hours);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An offer counts only when offerId is non-blank; events are then logged against the offer as
     * "job", otherwise against the company. Details fall back from the offer title to "Oferta", or
     * to "Interés general" when there is no offer. With null options there is no phone and both
     * buttons are hidden.
     */
    public static ContactSheetFragment newInvitationInstance(com.valvivan.job.model.Invitation invitation, com.valvivan.job.model.ContactOptions options, String defaultMessage) {
        ContactSheetFragment fragment = new ContactSheetFragment();
        Bundle args = new Bundle();
        boolean offerContext = invitation.offerId != null && !invitation.offerId.trim().isEmpty();
        String workerName = shortText(invitation.companyName, 256);
        String details = offerContext && invitation.offerTitle != null && !invitation.offerTitle.trim().isEmpty() ? shortText(invitation.offerTitle, 512) : offerContext ? "Oferta" : "Interés general";
        String phone = options == null ? "" : options.publicPhone;
        String eventType = offerContext ? "job" : "company";
        String eventId = offerContext ? invitation.offerId : invitation.companyId;
        args.putString(ARG_PHONE, shortText(phone, 64));
        args.putBoolean(ARG_WHATSAPP, options == null ? false : options.whatsappEnabled);
        args.putBoolean(ARG_CALL, options == null ? false : options.phoneEnabled);
        args.putString(ARG_MESSAGE, shortText(defaultMessage, 512));
        args.putString(ARG_ENTITY_TYPE, "job");
        args.putString(ARG_ENTITY_ID, shortText(offerContext ? invitation.offerId : "", 128));
        args.putString(ARG_WORKER_NAME, workerName);
        args.putString(ARG_WORKER_DETAILS, details);
        args.putString(ARG_CONTACT_HOURS, shortText(options == null ? "" : options.contactHours, 256));
        args.putString(ARG_EVENT_ENTITY_TYPE, eventType);
        args.putString(ARG_EVENT_ENTITY_ID, shortText(eventId, 128));
        fragment.setArguments(args);
        return fragment;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_contact, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments the call button defaults to shown, WhatsApp to hidden, and the entity
        // type to "job".
        Bundle args = getArguments();
        phone = args == null ? "" : args.getString(ARG_PHONE, "");
        if (phone == null) phone = "";
        boolean hasWhatsApp = args != null && args.getBoolean(ARG_WHATSAPP, false);
        boolean hasCall = args == null || args.getBoolean(ARG_CALL, true);
        String message = args == null ? "" : args.getString(ARG_MESSAGE, "");
        entityType = args == null ? "job" : args.getString(ARG_ENTITY_TYPE, "job");
        entityId = args == null ? "" : args.getString(ARG_ENTITY_ID, "");
        // When no separate event target was packed, events are logged against the same entity the
        // sheet displays.
        contactEventType = args == null ? entityType : args.getString(ARG_EVENT_ENTITY_TYPE, entityType);
        contactEventId = args == null ? entityId : args.getString(ARG_EVENT_ENTITY_ID, entityId);
        boolean workerContact = "worker".equals(entityType);

        if (workerContact) {
            // The heading is replaced only when the root's first child is a TextView, so this
            // depends on the layout order.
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView) ((TextView) ((ViewGroup) view).getChildAt(0)).setText("Contactar al trabajador");
            ((TextView) view.findViewById(R.id.contact_company)).setText(args == null ? "Trabajador" : args.getString(ARG_WORKER_NAME, "Trabajador"));
            ((TextView) view.findViewById(R.id.contact_job)).setText(args == null ? "" : args.getString(ARG_WORKER_DETAILS, ""));
        } else {
            // System jobs get the system heading, using the named variant when a brand label is
            // present.
            if (args != null && args.getBoolean(ARG_SYSTEM, false) && view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView) {
                String brand = args.getString(ARG_BRAND_LABEL, "");
                ((TextView) ((ViewGroup) view).getChildAt(0)).setText(brand == null || brand.isEmpty() ? getString(R.string.contact_system_title) : getString(R.string.contact_system_title_named, brand));
            }
            ((TextView) view.findViewById(R.id.contact_company)).setText(args == null ? "" : args.getString(ARG_WORKER_NAME, ""));
            ((TextView) view.findViewById(R.id.contact_job)).setText(args == null ? "" : args.getString(ARG_WORKER_DETAILS, ""));
        }
        TextView contactHours = view.findViewById(R.id.contact_hours);
        String hours = args == null ? "" : args.getString(ARG_CONTACT_HOURS, "");
        // Worker hours already carry their prefix from the factory, while job and invitation hours
        // are wrapped in the recommended_hours format; empty hours hide the row.
        if (!hours.isEmpty()) {
            if (workerContact) contactHours.setText(hours);
            else contactHours.setText(getString(R.string.recommended_hours, hours));
            contactHours.setVisibility(View.VISIBLE);
        } else {
            contactHours.setVisibility(View.GONE);
        }

        messageInput = view.findViewById(R.id.input_message);
        // Prefills the default message; the listeners re-read this field on each tap rather than
        // using this initial value.
        messageInput.setText(message);

        View btnWhatsApp = view.findViewById(R.id.btn_whatsapp);
        btnWhatsApp.setVisibility(hasWhatsApp ? View.VISIBLE : View.GONE);
        UiUtils.setDebouncedClickListener(btnWhatsApp, v -> {
            // The event is recorded before the app is opened, so it is logged even when the launch
            // fails.
            Repository.get(requireContext()).contactEvent(contactEventType, contactEventId, "whatsapp");
            // The number is normalised by UiUtils and the current message is URI-encoded into the
            // text query parameter.
            String url = "https://wa.me/" + UiUtils.whatsappNumber(phone) + "?text=" + Uri.encode(UiUtils.text(messageInput));
            // A failed launch keeps the sheet open so the user can still copy the number.
            if (openExternal(url)) dismiss();
        });

        View btnCall = view.findViewById(R.id.btn_call);
        btnCall.setVisibility(hasCall ? View.VISIBLE : View.GONE);
        UiUtils.setDebouncedClickListener(btnCall, v -> {
            Repository.get(requireContext()).contactEvent(contactEventType, contactEventId, "call");
            // ACTION_DIAL only opens the dialer with the number filled in; no call is placed
            // without the user.
            if (openExternal("tel:" + phone, true)) dismiss();
        });

        View btnCopy = view.findViewById(R.id.btn_copy_number);
        // The copy button is always visible, even when both contact buttons are hidden, and it
        // copies whatever phone was packed, including an empty string.
        UiUtils.setDebouncedClickListener(btnCopy, v -> {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("ValviVan", phone));
            Snackbar.make(view, R.string.number_copied, Snackbar.LENGTH_SHORT).show();
        });
    }


    private boolean openExternal(String url) {
        return openExternal(url, false);
    }

    /**
     * Any exception from startActivity, such as no app to handle the intent, is turned into a
     * false return; the snackbar is shown only while the fragment is still attached and has a
     * view.
     */
    private boolean openExternal(String url, boolean dial) {
        try {
            startActivity(new Intent(dial ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception ignored) {
            if (isAdded() && getView() != null) Snackbar.make(requireView(), "No pudimos abrir esa aplicación.", Snackbar.LENGTH_LONG).show();
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
