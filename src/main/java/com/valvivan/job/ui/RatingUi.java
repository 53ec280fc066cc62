/*
 * Builds the rating dialogs in code: promptForApplication accepts only a hired application and a
 * logged-in session, then picks the other party as the target. checkPreviousRating pages through
 * that target's ratings through Repository callbacks, looking for one this author already left for
 * the application. It opens showRatingForm only when none turns up, and the form submits through
 * rateApplication. showRatings hands a profile to RatingsDialogController, which loads pages on
 * demand with a cursor and skips cards it has already shown. The helpers below convert dp, build
 * layout params and show long toasts.
 */
package com.valvivan.job.ui;

import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.valvivan.job.data.ApiResult;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.model.Application;
import com.valvivan.job.model.Rating;
import com.valvivan.job.model.RatingSubmission;
import com.valvivan.job.model.RatingsPage;
import com.valvivan.job.util.TextUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Flujo compartido de valoraciones: candidato↔empresa tras contratación y listado público de un perfil. */
public final class RatingUi {
    /**
     * One page size serves both the duplicate scan and the public list, so each request asks for
     * up to 20 ratings.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * The class holds only static members and is never instantiated.
     */
    private RatingUi() {
    }

    /** Abre el diálogo de valoración solo cuando la candidatura está marcada como contratada. */
    public static void promptForApplication(
            Fragment fragment,
            Application application
    ) {
        // requireContext throws when the fragment is not attached, so a detached fragment returns
        // before any context is used.
        if (fragment == null || !fragment.isAdded() || application == null) return;
        // Any status other than exactly "hired" returns silently, with no toast.
        if (!"hired".equals(application.status)) return;

        Context context = fragment.requireContext();
        SessionManager session = SessionManager.get(context);
        if (!session.isLoggedIn()) {
            toast(context, "No puedes valorar esta candidatura con esta cuenta.");
            return;
        }
        // A "worker" session rates the company; any other role, including a null one, rates the
        // worker.
        boolean workerUser = "worker".equals(session.getRole());
        // The target's ratings are searched for one this user already left for this application
        // before the form opens. The submission itself is keyed by applicationId.
        String targetUid = workerUser ? application.companyId : application.workerId;
        String targetName = workerUser ? application.companyName : application.workerName;
        if (targetUid == null || targetUid.trim().isEmpty()) {
            toast(context, "No se pudo identificar el perfil que vas a valorar.");
            return;
        }

        // The scan starts with a null cursor and page 0; the target uid is trimmed before it is
        // used to fetch ratings.
        checkPreviousRating(fragment, Repository.get(context), application, targetUid.trim(),
                session.getUserId(), targetName, null, 0);
    }

    /** Recorre las páginas de valoraciones del perfil buscando una del mismo autor para esta candidatura. */
    private static void checkPreviousRating(
            Fragment fragment,
            Repository repository,
            Application application,
            String targetUid,
            String authorUid,
            String targetName,
            String cursor,
            int page
    ) {
        // Every step re-checks isAdded because the fragment can detach while a request is pending.
        if (!fragment.isAdded()) return;
        // The cap counts requests: at 20 per page, about 2000 ratings are checked at most. Past
        // that, the form is refused rather than opened unchecked.
        if (page >= 100) {
            toast(fragment.requireContext(), "No pudimos confirmar si ya valoraste este trabajo. Inténtalo de nuevo.");
            return;
        }
        repository.getRatings(targetUid, PAGE_SIZE, cursor, result -> {
            if (!fragment.isAdded()) return;
            if (!result.ok || result.data == null) {
                toast(fragment.requireContext(), "No pudimos comprobar la valoración. " + result.friendlyMessage());
                return;
            }
            for (Rating rating : result.data.ratings) {
                // A rating counts as a duplicate only when both the application id and the author
                // id match; the same author on another application does not block.
                if (application.applicationId.equals(rating.applicationId) && authorUid.equals(rating.authorId)) {
                    toast(fragment.requireContext(), "Ya valoraste este trabajo.");
                    return;
                }
            }
            String nextCursor = result.data.nextCursor;
            // A missing, empty or repeated cursor ends the scan, so a server that returns the same
            // cursor again cannot keep the loop running until the page cap. Only this branch opens
            // the form.
            if (nextCursor == null || nextCursor.isEmpty() || nextCursor.equals(cursor)) {
                showRatingForm(fragment, repository, application, targetName);
            } else {
                // page + 1 is passed so the cap above counts each request made.
                checkPreviousRating(fragment, repository, application, targetUid, authorUid, targetName, nextCursor, page + 1);
            }
        });
    }

    /**
     * Builds the form in code: an intro, a star picker, a label that echoes the choice and an
     * optional comment, all inside a dialog.
     */
    private static void showRatingForm(Fragment fragment, Repository repository, Application application, String targetName) {
        if (!fragment.isAdded()) return;
        Context context = fragment.requireContext();
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        int sidePad = dp(context, 20);
        body.setPadding(sidePad, dp(context, 8), sidePad, 0);

        TextView intro = new TextView(context);
        // A blank or null name falls back to a generic phrase.
        String safeName = targetName == null || targetName.trim().isEmpty() ? "la otra parte" : targetName.trim();
        intro.setText("Comparte cómo fue el trabajo con " + safeName + ". Tu valoración será pública.");
        body.addView(intro, matchWrap());

        TextView label = new TextView(context);
        label.setText("Elige de 1 a 5 estrellas");

        LinearLayout starsRow = new LinearLayout(context);
        starsRow.setOrientation(LinearLayout.HORIZONTAL);
        starsRow.setGravity(Gravity.CENTER);
        // A one-element array lets the lambdas write and read the choice. 0 means no star has been
        // picked, and the submit handler rejects it.
        final int[] selected = {0};
        RatingStarsView stars = new RatingStarsView(context);
        stars.setInteractive(true);
        // Picking 3 stars stores 3 and changes the label to "3 de 5 estrellas".
        stars.setOnRatingChangedListener(value -> {
            selected[0] = value;
            label.setText(value + " de 5 estrellas");
        });
        LinearLayout.LayoutParams starsParams = new LinearLayout.LayoutParams(dp(context, 260), dp(context, 54));
        starsRow.addView(stars, starsParams);
        LinearLayout.LayoutParams starsRowParams = matchWrap();
        starsRowParams.topMargin = dp(context, 16);
        body.addView(starsRow, starsRowParams);

        LinearLayout.LayoutParams labelParams = matchWrap();
        labelParams.topMargin = dp(context, 4);
        body.addView(label, labelParams);

        EditText comment = new EditText(context);
        comment.setHint("Comentario opcional");
        comment.setGravity(Gravity.TOP | Gravity.START);
        comment.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        comment.setMinLines(3);
        comment.setMaxLines(5);
        // The length filter stops input at 1000 characters, the same limit named in the
        // VALIDATION_ERROR message.
        comment.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        LinearLayout.LayoutParams commentParams = matchWrap();
        commentParams.topMargin = dp(context, 12);
        body.addView(comment, commentParams);

        // The positive button is given no listener here; its click handling is attached in the
        // show listener, once the dialog's button exists.
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle("Valora este trabajo")
                .setView(body)
                .setNegativeButton("Ahora no", null)
                .setPositiveButton("Enviar valoración", null)
                .create();

        // getButton is called inside the show listener, after the dialog has created its buttons.
        dialog.setOnShowListener(shown -> {
            Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            submit.setEnabled(true);
            UiUtils.setDebouncedClickListener(submit, button -> {
                int value = selected[0];
                String text = comment.getText() == null ? "" : comment.getText().toString().trim();
                // Without a pick, value is still 0, so the label is reset to the prompt and
                // nothing is sent.
                if (value < 1 || value > 5) {
                    label.setText("Elige de 1 a 5 estrellas");
                    return;
                }
                // The button stays disabled and relabelled while the request is pending, which
                // blocks a second send from the same dialog.
                submit.setEnabled(false);
                submit.setText("Enviando…");
                repository.rateApplication(application.applicationId, value, text, result -> {
                    if (!fragment.isAdded()) return;
                    if (result.ok && result.data != null) {
                        dialog.dismiss();
                        RatingSubmission saved = result.data;
                        toast(fragment.requireContext(), "¡Gracias por tu valoración! Media: " + formatAverage(saved.average)
                                + " · " + saved.total + " valoraciones.");
                    } else {
                        String message = ratingError(result);
                        // On CONFLICT the dialog closes. Any other failure re-enables the button
                        // and restores its text, so the same stars and comment can be sent again.
                        if ("CONFLICT".equals(result.errorCode)) {
                            dialog.dismiss();
                        } else {
                            submit.setEnabled(true);
                            submit.setText("Enviar valoración");
                        }
                        toast(fragment.requireContext(), message);
                    }
                });
            });
        });
        dialog.show();
    }

    /**
     * Turns an error code into a message. A null errorCode is switched as "" and lands in default.
     * For example, "RATE_LIMITED" gives a fixed text, while an unknown code with an empty
     * friendlyMessage gives the generic retry text.
     */
    private static String ratingError(ApiResult<?> result) {
        if (result == null) return "No se pudo enviar la valoración. Inténtalo de nuevo.";
        switch (result.errorCode == null ? "" : result.errorCode) {
            case "VALIDATION_ERROR":
                return "Revisa los datos: estrellas de 1 a 5 y comentario de hasta 1000 caracteres.";
            case "AUTH_REQUIRED":
                return "Inicia sesión de nuevo para valorar este trabajo.";
            case "FORBIDDEN_ROLE":
                return "No puedes valorar este trabajo.";
            case "CONFLICT":
                String message = result.friendlyMessage();
                return message == null || message.isEmpty() ? "Ya valoraste este trabajo o la candidatura no está contratada." : message;
            case "NO_CONNECTION":
                return "Necesitas conexión para enviar la valoración.";
            case "NOT_FOUND":
                return "La candidatura no existe.";
            case "RATE_LIMITED":
                return "Inténtalo más tarde.";
            default:
                String fallback = result.friendlyMessage();
                return fallback == null || fallback.isEmpty()
                        ? "No se pudo enviar la valoración. Inténtalo de nuevo." : fallback;
        }
    }

    /**
     * Public entry for a profile's rating list. A blank uid only shows a toast; otherwise the
     * trimmed uid goes to a new controller.
     */
    public static void showRatings(Fragment fragment, String targetUid, String targetName) {
        if (fragment == null || !fragment.isAdded()) return;
        if (targetUid == null || targetUid.trim().isEmpty()) {
            toast(fragment.requireContext(), "Este perfil aún no está disponible.");
            return;
        }
        new RatingsDialogController(fragment, targetUid.trim(), targetName).show();
    }

    /**
     * Average 4.0 with total 1 gives "4.0 · 1 valoración"; total 0 or 3 takes the plural
     * "valoraciones".
     */
    public static String summaryText(double average, int total) {
        return formatAverage(average) + " · " + total + (total == 1 ? " valoración" : " valoraciones");
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, so 3.75 prints as
     * "3.8".
     */
    public static String formatAverage(double average) {
        return String.format(Locale.US, "%.1f", average);
    }

    /**
     * A null list adds nothing. Unlike the controller, this method does not skip duplicates: each
     * rating in the list becomes a card.
     */
    public static void appendRatingCards(Context context, LinearLayout target, List<Rating> ratings) {
        if (ratings == null) return;
        for (Rating rating : ratings) {
            target.addView(createRatingCard(context, rating), matchWrap());
        }
    }

    /**
     * Builds one read-only card: stars with an "n/5" score, a meta line, and the comment only when
     * it has text.
     */
    private static View createRatingCard(Context context, Rating rating) {
        MaterialCardView card = new MaterialCardView(context);
        card.setRadius(dp(context, 12));
        card.setCardElevation(dp(context, 1));
        card.setUseCompatPadding(true);
        LinearLayout.LayoutParams cardParams = matchWrap();
        cardParams.bottomMargin = dp(context, 8);
        card.setLayoutParams(cardParams);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        card.addView(content, matchWrap());

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        RatingStarsView stars = new RatingStarsView(context);
        stars.setRating(rating.stars);
        top.addView(stars, new LinearLayout.LayoutParams(dp(context, 150), dp(context, 32)));
        TextView score = new TextView(context);
        score.setText("  " + rating.stars + "/5");
        score.setTypeface(null, android.graphics.Typeface.BOLD);
        top.addView(score, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(top, matchWrap());

        TextView meta = new TextView(context);
        // An empty or null author or job title falls back to a fixed word. The relative time is
        // added only when createdAt is present.
        String author = rating.authorName == null || rating.authorName.isEmpty() ? "Usuario" : rating.authorName;
        String job = rating.jobTitle == null || rating.jobTitle.isEmpty() ? "Trabajo" : rating.jobTitle;
        meta.setText(author + " · " + job + (rating.createdAt == null || rating.createdAt.isEmpty()
                ? "" : " · " + TextUtils.timeAgo(rating.createdAt)));
        meta.setTextSize(13f);
        LinearLayout.LayoutParams metaParams = matchWrap();
        metaParams.topMargin = dp(context, 4);
        content.addView(meta, metaParams);

        // A null or whitespace-only comment adds no view, so the card ends at the meta line.
        if (rating.comment != null && !rating.comment.trim().isEmpty()) {
            TextView comment = new TextView(context);
            comment.setText(rating.comment.trim());
            comment.setTextSize(14f);
            LinearLayout.LayoutParams commentParams = matchWrap();
            commentParams.topMargin = dp(context, 6);
            content.addView(comment, commentParams);
        }
        return card;
    }

    /**
     * Holds the views and paging state of one open list dialog; show must run first, because
     * loadPage writes into the views it creates.
     */
    private static final class RatingsDialogController {
        private final Fragment fragment;
        private final String targetUid;
        private final String targetName;
        private AlertDialog dialog;
        private TextView summary;
        private TextView empty;
        private TextView error;
        private LinearLayout list;
        private MaterialButton more;
        /**
         * The first request sends the string "0". After each successful page this holds the
         * returned cursor, or "" when there is no next page.
         */
        private String nextCursor = "0";
        /**
         * Set while a request is pending, so repeated clicks cannot start overlapping loads.
         */
        private boolean loading;
        /**
         * Keys of the cards already added, used to skip a rating that shows up on more than one
         * page.
         */
        private final Set<String> seen = new HashSet<>();

        RatingsDialogController(Fragment fragment, String targetUid, String targetName) {
            this.fragment = fragment;
            this.targetUid = targetUid;
            // A blank or null name becomes "Perfil" in the title.
            this.targetName = targetName == null || targetName.trim().isEmpty() ? "Perfil" : targetName.trim();
        }

        void show() {
            Context context = fragment.requireContext();
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            int pad = dp(context, 18);
            body.setPadding(pad, dp(context, 4), pad, 0);

            summary = new TextView(context);
            summary.setText("Cargando valoraciones…");
            summary.setTextSize(16f);
            summary.setTypeface(null, android.graphics.Typeface.BOLD);
            body.addView(summary, matchWrap());

            empty = new TextView(context);
            empty.setText("Aún no tiene valoraciones.");
            empty.setVisibility(View.GONE);
            LinearLayout.LayoutParams emptyParams = matchWrap();
            emptyParams.topMargin = dp(context, 10);
            body.addView(empty, emptyParams);

            error = new TextView(context);
            error.setVisibility(View.GONE);
            LinearLayout.LayoutParams errorParams = matchWrap();
            errorParams.topMargin = dp(context, 8);
            body.addView(error, errorParams);

            list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            body.addView(list, matchWrap());

            more = new MaterialButton(context);
            more.setText("Ver más");
            more.setVisibility(View.GONE);
            // The button reloads with the current cursor. nextCursor changes only on success, so a
            // retry after an error asks for the same page.
            UiUtils.setDebouncedClickListener(more, view -> loadPage());
            body.addView(more, matchWrap());

            // The body is wrapped in a ScrollView so a long list stays inside the dialog.
            ScrollView scroll = new ScrollView(context);
            scroll.addView(body);

            dialog = new MaterialAlertDialogBuilder(context)
                    .setTitle("Valoraciones · " + targetName)
                    .setView(scroll)
                    .setPositiveButton("Cerrar", null)
                    .create();
            dialog.show();
            // The first page loads right after the dialog is shown, while the summary still reads
            // the loading text.
            loadPage();
        }

        void loadPage() {
            // Returns while a load is in flight or the fragment is detached.
            if (loading || !fragment.isAdded()) return;
            loading = true;
            error.setVisibility(View.GONE);
            more.setEnabled(false);
            Repository.get(fragment.requireContext()).getRatings(targetUid, PAGE_SIZE, nextCursor, result -> {
                // The flag is cleared before the dialog check, so a response that arrives after
                // closing cannot leave it stuck.
                loading = false;
                // Results that arrive after the dialog closed or the fragment detached are
                // dropped.
                if (!fragment.isAdded() || dialog == null || !dialog.isShowing()) return;
                if (!result.ok || result.data == null) {
                    String message = result.friendlyMessage();
                    error.setText(message == null || message.isEmpty() ? "No se pudieron cargar las valoraciones." : message);
                    error.setVisibility(View.VISIBLE);
                    more.setVisibility(View.VISIBLE);
                    more.setEnabled(true);
                    // The retry label depends on whether any card has been shown yet.
                    more.setText(seen.isEmpty() ? "Reintentar" : "Reintentar carga");
                    return;
                }
                RatingsPage page = result.data;
                // The summary is rewritten with each page's average and total, so the latest
                // response wins.
                summary.setText(summaryText(page.average, page.total));
                // The empty text appears only when the server total is 0 and no card has been
                // shown.
                if (page.total == 0 && seen.isEmpty()) {
                    empty.setVisibility(View.VISIBLE);
                }
                for (Rating rating : page.ratings) {
                    // With an empty ratingId, the key is built from application and author, for
                    // example "a1:u9". A key already in the set adds no card.
                    String key = rating.ratingId.isEmpty() ? rating.applicationId + ":" + rating.authorId : rating.ratingId;
                    if (seen.add(key)) {
                        list.addView(createRatingCard(fragment.requireContext(), rating), matchWrap());
                    }
                }
                // A null cursor is stored as "", which hides the button.
                nextCursor = page.nextCursor == null ? "" : page.nextCursor;
                boolean hasNext = !nextCursor.isEmpty();
                more.setVisibility(hasNext ? View.VISIBLE : View.GONE);
                more.setEnabled(hasNext);
                more.setText("Ver más");
            });
        }
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Scales by screen density and rounds: 20 dp at density 2.75 gives 55 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Every message uses the long duration.
     */
    private static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
