/*
 * Declares every backend operation the app uses, grouped by area, each returning an ApiResult
 * whose ok flag, data, error code and message tell success from failure. Callers read ok first,
 * because on success data can still be null: Void results and queued results both carry no data.
 * The three metric methods have default bodies that fail with DEMO_UNSUPPORTED and a Spanish
 * message, so an implementation that does not override them reports that failure. Every other
 * method has no default and must be implemented.
 */
package com.valvivan.job.data;

import com.valvivan.job.model.AddCommentResult;
import com.valvivan.job.model.Application;
import com.valvivan.job.model.CommentsPage;
import com.valvivan.job.model.ContactOptions;
import com.valvivan.job.model.DeletedCommentResult;
import com.valvivan.job.model.Invitation;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.RatingSubmission;
import com.valvivan.job.model.RatingsPage;
import com.valvivan.job.model.ReactionSummary;
import com.valvivan.job.model.RecommendedWorker;
import com.valvivan.job.model.SavedSearch;
import com.valvivan.job.model.SearchUsersResult;
import com.valvivan.job.model.User;

import org.json.JSONObject;

import java.util.List;

/**
 * Backend operations. {@link DemoApiClient} answers them locally and {@link SupabaseApiClient}
 * sends them to the server. Every call blocks, so Repository runs them off the main thread.
 */
public interface ApiClient {

    // ----- Sesión y perfil -----

    ApiResult<String> health();

    /**
     * A successful result carries a Session, whose fields are the ones SessionManager.saveSession
     * stores: user id, role, status, display name, both tokens and expiry.
     */
    ApiResult<Session> login(String email, String secret);

    /**
     * Void result: on success data stays null, so callers must test ok rather than data.
     */
    ApiResult<Void> logout();

    /**
     * Gives the same Session result as login.
     */
    ApiResult<Session> register(RegisterRequest request);

    ApiResult<User> me();

    ApiResult<User> updateProfile(User user);

    /**
     * Returns raw JSON rather than a Job, so the caller reads whatever fields it needs from it.
     */
    ApiResult<JSONObject> extractJob(String text);

    // ----- Ofertas y candidaturas -----

    ApiResult<Page<Job>> getJobs(JobFilter filter, String cursor);

    ApiResult<Job> getJob(String jobId);

    ApiResult<List<Application>> getApplications(String status);

    /**
     * entityType and entityId together name the target; comments, contact options and reports use
     * the same pair.
     */
    ApiResult<ReactionSummary> react(String entityType, String entityId, String reaction);

    ApiResult<ReactionSummary> getReactions(String entityType, String entityId);

    ApiResult<JSONObject> getAds(String roleScope);

    // ----- Métricas (only the server client records them) -----

    default ApiResult<Void> logMetric(JSONObject metric) {
        // ApiResult.fail sets ok false and data null, so friendlyMessage returns this message
        // rather than the generic DEMO_UNSUPPORTED text.
        return ApiResult.fail("DEMO_UNSUPPORTED", "Las métricas requieren una sesión conectada.");
    }

    default ApiResult<Void> logJobView(String jobId) {
        return ApiResult.fail("DEMO_UNSUPPORTED", "Las métricas requieren una sesión conectada.");
    }

    default ApiResult<JSONObject> getMetrics(int days) {
        return ApiResult.fail("DEMO_UNSUPPORTED", "Las métricas requieren una sesión conectada.");
    }

    // ----- Comentarios y valoraciones -----

    ApiResult<CommentsPage> listComments(String entityType, String entityId, int limit, String cursor);

    /**
     * The overloads add, in turn, a list of mentions and a parent comment id; the shorter forms
     * simply leave those out.
     */
    ApiResult<AddCommentResult> addComment(String entityType, String entityId, String text);

    ApiResult<AddCommentResult> addComment(String entityType, String entityId, String text,
            List<String> mentions);

    ApiResult<AddCommentResult> addComment(String entityType, String entityId, String text,
            List<String> mentions, String parentCommentId);

    ApiResult<JSONObject> reportFeedback(String type, String message, String appVersion,
            String deviceModel, String androidVersion, String screen, String screenshotUrl);

    /**
     * Returns a DeletedCommentResult rather than Void, so the caller gets an object describing the
     * deletion back.
     */
    ApiResult<DeletedCommentResult> deleteComment(String commentId);

    ApiResult<RatingsPage> getRatings(String userId, int limit, String cursor);

    ApiResult<RatingSubmission> rateApplication(String applicationId, int rating, String comment);

    // ----- Interés en ofertas -----

    ApiResult<Application> expressInterest(String jobId, String clientActionId);

    /**
     * Takes the application id, not the job id that expressInterest takes; deleteApplication and
     * sendReminder also take the application id.
     */
    ApiResult<Void> withdrawInterest(String applicationId);

    ApiResult<Void> deleteApplication(String applicationId);

    ApiResult<Void> sendReminder(String applicationId);

    ApiResult<Application> changeApplicationStatus(String applicationId, String status, String internalNote);

    /**
     * active chooses between saving and unsaving; the Boolean in the result is what the
     * implementation reports back.
     */
    ApiResult<Boolean> saveJob(String jobId, boolean active);

    ApiResult<Boolean> saveCandidate(String workerId, String applicationId, boolean active);

    ApiResult<List<RecommendedWorker>> getSavedCandidates(int limit, String cursor);

    // ----- Usuarios, trabajadores e invitaciones -----

    ApiResult<SearchUsersResult> searchUsers(String query);

    ApiResult<Boolean> checkDisplayName(String name);

    /**
     * Filters by free text, province and municipality code, category and a minimum score; limit
     * caps the list.
     */
    ApiResult<List<RecommendedWorker>> getRecommendedWorkers(String q, String provinceCode,
            String municipalityCode, String category, int minScore, int limit);

    ApiResult<List<Invitation>> getInvitations();

    ApiResult<Boolean> respondInvitation(String invitationId, String response);

    ApiResult<Boolean> inviteWorker(String workerId, String offerId, String message);

    ApiResult<Boolean> uninviteWorker(String workerId, String offerId);

    ApiResult<RecommendedWorker> getPublicWorker(String workerId);

    ApiResult<JSONObject> getPublicCompany(String companyId);

    // ----- Notificaciones -----

    ApiResult<NotificationPage> getNotifications(boolean unreadOnly);

    ApiResult<Void> markNotificationRead(String notificationId);

    ApiResult<Void> markAllNotificationsRead();

    /**
     * all selects every notification; otherwise notificationId names the single one.
     */
    ApiResult<Void> deleteNotifications(String notificationId, boolean all);

    // ----- Ofertas de la empresa -----

    ApiResult<Job> createJob(Job job);

    ApiResult<Job> updateJob(Job job);

    ApiResult<Job> publishJob(String jobId);

    ApiResult<Job> changeJobStatus(String jobId, String status);

    ApiResult<Job> archiveJob(String jobId, String reason);

    ApiResult<Void> deleteJob(String jobId);

    // ----- Catálogos, búsquedas guardadas y contacto -----

    ApiResult<JSONObject> listCatalogs();

    ApiResult<SavedSearch> saveFilter(SavedSearch search);

    ApiResult<List<SavedSearch>> getSavedSearches();

    ApiResult<Void> deleteSavedSearch(String searchId);

    ApiResult<ContactOptions> getContactOptions(String entityType, String entityId);

    ApiResult<Void> contactEvent(String entityType, String entityId, String channel);

    /**
     * Sends the image and its thumbnail in one call, both as Base64 strings; kind and jobId say
     * what the photo belongs to.
     */
    ApiResult<JSONObject> uploadPhoto(String kind, String jobId, String imageBase64, String thumbnailBase64);

    // ----- Dispositivo, reportes y sincronización -----

    ApiResult<Void> registerDevice(String token);

    ApiResult<Void> unregisterDevice(String token);

    ApiResult<Void> report(String entityType, String entityId, String reason);

    ApiResult<SyncResult> sync(String since, int offset);

    /**
     * Sends a batch of PendingAction in one call and returns a list of SyncActionResult.
     */
    ApiResult<List<SyncActionResult>> syncActions(List<PendingAction> actions);
}
