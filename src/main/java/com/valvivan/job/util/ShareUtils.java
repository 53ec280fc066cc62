/*
 * Builds share text and links for jobs and worker profiles and hands them to the system share
 * sheet, the clipboard, WhatsApp, Telegram or an email app. Web links join WEB_BASE with a page
 * name and the raw id, and deep links join a custom scheme with the id. The shareText overloads
 * combine details and the web link into a message that ends with a via line.
 */
package com.valvivan.job.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valvivan.job.R;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.RecommendedWorker;

public final class ShareUtils {

    public static final String WEB_BASE = "https://jobsite.example";
    public static final String DEEP_LINK_SCHEME = "valvivan://oferta/";

    private ShareUtils() {}

    /**
     * The id is appended without encoding; id 42 gives WEB_BASE followed by /oferta.html?id=42.
     */
    public static String jobUrl(String jobId) {
        return WEB_BASE + "/oferta.html?id=" + jobId;
    }

    public static String jobDeepLink(String jobId) {
        return DEEP_LINK_SCHEME + jobId;
    }

    public static String workerUrl(String workerId) { return WEB_BASE + "/trabajador.html?id=" + workerId; }
    public static String workerDeepLink(String workerId) { return "valvivan://trabajador/" + workerId; }

    /**
     * A null headline falls back to "Perfil profesional"; the text has three lines: name, headline
     * and location, then the profile URL, then the via line.
     */
    public static String shareText(RecommendedWorker worker) {
        return worker.workerName + " · " + (worker.headline == null ? "Perfil profesional" : worker.headline)
                + " (" + worker.locationText() + ")\n" + workerUrl(worker.workerId) + "\nVía ValviVan";
    }

    public static void shareWorkerSystem(Context context, RecommendedWorker worker) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT, shareText(worker));
        context.startActivity(Intent.createChooser(i, context.getString(R.string.share)));
    }

    /**
     * The whole share text is URL-encoded into the text parameter of the WhatsApp share link.
     */
    public static void shareWorkerWhatsApp(Context context, RecommendedWorker worker) {
        openExternal(context, "https://wa.me/?text=" + Uri.encode(shareText(worker)));
    }

    public static String shareText(Job job) {
        return job.title + " en " + job.companyName + " (" + job.locationText()
                + ") · " + job.salaryText() + "\n" + jobUrl(job.jobId) + "\nVía ValviVan";
    }

    public static void shareSystem(Context context, Job job) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, shareText(job));
        context.startActivity(Intent.createChooser(send, context.getString(R.string.share)));
    }

    /**
     * Only the web URL is copied, not the full share text; nothing happens if the clipboard
     * service is unavailable.
     */
    public static void copyLink(Context context, Job job) {
        ClipboardManager cb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cb != null) {
            cb.setPrimaryClip(android.content.ClipData.newPlainText("ValviVan", jobUrl(job.jobId)));
        }
    }

    public static void shareWhatsApp(Context context, Job job) {
        openExternal(context, "https://wa.me/?text=" + Uri.encode(shareText(job)));
    }

    /**
     * Telegram takes the link and a short title as separate parameters, each encoded on its own.
     */
    public static void shareTelegram(Context context, Job job) {
        openExternal(context, "https://t.me/share/url?url=" + Uri.encode(jobUrl(job.jobId))
                + "&text=" + Uri.encode(job.title + " en " + job.companyName));
    }

    public static void shareEmail(Context context, Job job) {
        // ACTION_SENDTO with a bare mailto: Uri limits the targets to email apps.
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_SUBJECT, "Oferta en ValviVan: " + job.title);
        i.putExtra(Intent.EXTRA_TEXT, shareText(job));
        try {
            context.startActivity(Intent.createChooser(i, context.getString(R.string.share_via_email)));
        } catch (Exception ignored) {}
    }

    /**
     * A missing handler app or a bad Uri is ignored, so the share silently does nothing.
     */
    private static void openExternal(Context c, String url) {
        try { c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception ignored) {}
    }
}
