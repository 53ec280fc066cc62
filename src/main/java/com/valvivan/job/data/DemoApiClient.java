/*
 * Serves each ApiClient call from local state, so the app runs without a server, and answers with
 * ApiResult success or failure values. Most calls first pause for a fixed 280 ms. Catalog jobs
 * live only in memory. Own jobs, applications, received candidates, notifications, saved searches
 * and the stored demo user are loaded from LocalDb once in the constructor and written back as
 * whole JSON arrays after each change. The session role picks the working set: "company" uses
 * myJobs and candidates, and any other role browses jobs and manages applications. Reactions and
 * public comments are kept only in memory and are gone when a new client is built.
 */
package com.valvivan.job.data;

import android.content.Context;

import com.valvivan.job.model.AddCommentResult;
import com.valvivan.job.model.AppNotification;
import com.valvivan.job.model.Application;
import com.valvivan.job.model.CommentsPage;
import com.valvivan.job.model.ContactOptions;
import com.valvivan.job.model.DeletedCommentResult;
import com.valvivan.job.model.Invitation;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.PublicComment;
import com.valvivan.job.model.RatingSubmission;
import com.valvivan.job.model.RatingsPage;
import com.valvivan.job.model.ReactionSummary;
import com.valvivan.job.model.RecommendedWorker;
import com.valvivan.job.model.SavedSearch;
import com.valvivan.job.model.SearchUser;
import com.valvivan.job.model.SearchUsersResult;
import com.valvivan.job.model.User;
import com.valvivan.job.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Cliente de demostración con estado en memoria, persistido en LocalDb.
 */
public class DemoApiClient implements ApiClient {

    /**
     * Keys under which LocalDb keeps each persisted list as a JSON array. The demo user is stored
     * as a one-element array, and saved candidates use a separate literal key inside saveCandidate
     * and getSavedCandidates.
     */
    private static final String KEY_MY_JOBS = "demo_my_jobs";
    private static final String KEY_APPLICATIONS = "demo_applications";
    private static final String KEY_NOTIFICATIONS = "demo_notifications";
    private static final String KEY_SAVED_SEARCHES = "demo_saved_searches";
    private static final String KEY_DEMO_USER = "demo_user";
    private static final String KEY_CANDIDATES = "demo_candidates";

    private final LocalDb db;
    private final SessionManager session;

    /**
     * Catalog that workers browse. It is refilled from SeedData on every construction and never
     * saved, so changes made to these Job objects last only for this instance.
     */
    private final List<Job> jobs = new ArrayList<>();
    /**
     * Jobs owned by the demo company, changed through createJob, updateJob and the status methods
     * and persisted under KEY_MY_JOBS.
     */
    private final List<Job> myJobs = new ArrayList<>();
    /**
     * The worker's own applications, newest first, because new ones are inserted at index 0.
     */
    private final List<Application> applications = new ArrayList<>();
    /**
     * Applications received by the company. They are seeded on first run, then listed, searched
     * and turned into recommended workers.
     */
    private final List<Application> candidates = new ArrayList<>();
    private final List<AppNotification> notifications = new ArrayList<>();
    private final List<SavedSearch> savedSearches = new ArrayList<>();
    /**
     * Reaction counts keyed by reactionKey. Entries are created lazily by demoSummary and changed
     * in place, so callers receive the live objects.
     */
    private final java.util.Map<String, ReactionSummary> reactionState = new java.util.HashMap<>();
    /**
     * Comments for all entities in one list, newest first. Replies point to their parent through
     * parentId.
     */
    private final java.util.List<PublicComment> publicComments = new java.util.ArrayList<>();

    /**
     * db and session must be set before the load calls, because each load reads through db and the
     * first run seeds from SeedData.
     */
    public DemoApiClient(Context context) {
        this.db = LocalDb.get(context);
        this.session = SessionManager.get(context);

        jobs.addAll(SeedData.jobs());
        loadMyJobs();
        loadApplications();
        loadCandidates();
        loadNotifications();
        loadSavedSearches();
    }

    /**
     * Blocks the calling thread for 280 ms to mimic network delay, so callers are expected to run
     * off the UI thread. An interruption just ends the wait early.
     */
    private void latency() {
        try {
            Thread.sleep(280);
        } catch (InterruptedException ignored) {
        }
    }

    // ---- Persistencia ---------------------------------------------------

    private void loadMyJobs() {
        // A null array means the key was never written, so the seed set is used. A stored empty
        // array is not null, so a company that deleted every job keeps an empty list instead of
        // getting the seed back.
        JSONArray arr = db.getDemoState(KEY_MY_JOBS);
        if (arr == null) {
            myJobs.addAll(SeedData.myCompanyJobs());
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            // Each entry is parsed on its own, so one malformed object is skipped without losing
            // the rest.
            try {
                myJobs.add(Job.fromJson(arr.getJSONObject(i)));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Rewrites the full list under its key on every change. The other save methods below follow
     * the same pattern.
     */
    private void saveMyJobs() {
        JSONArray arr = new JSONArray();
        for (Job job : myJobs) {
            arr.put(job.toJson());
        }
        db.setDemoState(KEY_MY_JOBS, arr);
    }

    /**
     * Applications have no seed: a missing key leaves the list empty.
     */
    private void loadApplications() {
        JSONArray arr = db.getDemoState(KEY_APPLICATIONS);
        if (arr == null) {
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            try {
                applications.add(Application.fromJson(arr.getJSONObject(i)));
            } catch (Exception ignored) {
            }
        }
    }

    private void saveApplications() {
        JSONArray arr = new JSONArray();
        for (Application application : applications) {
            arr.put(application.toJson());
        }
        db.setDemoState(KEY_APPLICATIONS, arr);
    }

    /**
     * The first launch gets the welcome notifications from SeedData. Later launches restore
     * whatever was stored, including an empty list after everything was deleted.
     */
    private void loadNotifications() {
        JSONArray arr = db.getDemoState(KEY_NOTIFICATIONS);
        if (arr == null) {
            notifications.addAll(SeedData.welcomeNotifications());
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            try {
                notifications.add(AppNotification.fromJson(arr.getJSONObject(i)));
            } catch (Exception ignored) {
            }
        }
    }

    private void saveNotifications() {
        JSONArray arr = new JSONArray();
        for (AppNotification notification : notifications) {
            arr.put(notification.toJson());
        }
        db.setDemoState(KEY_NOTIFICATIONS, arr);
    }

    /**
     * Saved searches start empty when nothing was stored.
     */
    private void loadSavedSearches() {
        JSONArray arr = db.getDemoState(KEY_SAVED_SEARCHES);
        if (arr == null) {
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            try {
                savedSearches.add(SavedSearch.fromJson(arr.getJSONObject(i)));
            } catch (Exception ignored) {
            }
        }
    }

    private void saveSavedSearches() {
        JSONArray arr = new JSONArray();
        for (SavedSearch search : savedSearches) {
            arr.put(search.toJson());
        }
        db.setDemoState(KEY_SAVED_SEARCHES, arr);
    }

    /**
     * Candidates are seeded like own jobs, so the company view has applicants from the first run.
     */
    private void loadCandidates() {
        JSONArray arr = db.getDemoState(KEY_CANDIDATES);
        if (arr == null) {
            candidates.addAll(SeedData.demoCandidates());
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            try {
                candidates.add(Application.fromJson(arr.getJSONObject(i)));
            } catch (Exception ignored) {
            }
        }
    }

    private void saveCandidates() {
        JSONArray arr = new JSONArray();
        for (Application candidate : candidates) {
            arr.put(candidate.toJson());
        }
        db.setDemoState(KEY_CANDIDATES, arr);
    }

    /**
     * Returns null when nothing was stored, the array is empty or the first entry cannot be
     * parsed. Callers treat null as "no profile saved yet" and fall back to defaults.
     */
    private User loadDemoUser() {
        JSONArray arr = db.getDemoState(KEY_DEMO_USER);
        if (arr == null || arr.length() == 0) {
            return null;
        }
        try {
            return User.fromJson(arr.getJSONObject(0));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps the user in a one-element array because demo state holds arrays only. Each save
     * replaces the previous user entirely.
     */
    private void saveDemoUser(User user) {
        JSONArray arr = new JSONArray();
        arr.put(user.toJson());
        db.setDemoState(KEY_DEMO_USER, arr);
    }

    /**
     * Does nothing, not even a save, when the session has notifications turned off. Otherwise the
     * unread notification goes to index 0 to keep the list newest first, and the whole list is
     * written back.
     */
    private void addNotification(String type, String title, String body,
                                 String entityId, String route) {
        if (!session.isNotificationsEnabled()) {
            return;
        }
        AppNotification notification = new AppNotification();
        notification.notificationId = UUID.randomUUID().toString();
        notification.type = type;
        notification.title = title;
        notification.body = body;
        notification.entityId = entityId;
        notification.route = route;
        notification.read = false;
        notification.createdAt = TextUtils.nowIso();
        notifications.add(0, notification);
        saveNotifications();
    }

    // ---- Autenticación --------------------------------------------------

    @Override
    public ApiResult<String> health() {
        // Always reports the demo backend as reachable, with no pause.
        return ApiResult.success("demo-ok");
    }

    @Override
    public ApiResult<Session> login(String emailOrPhone, String role) {
        // Any credentials are accepted, and each login issues a fresh random user id, so the id
        // changes between logins.
        latency();
        String raw = emailOrPhone == null ? "" : emailOrPhone;
        // The display name is the text before the first "@", capitalized: "worker@x" gives
        // "Worker". Input without "@", such as a phone number, yields "Usuario". So does an
        // address that starts with "@", because its prefix is empty.
        String base = raw.contains("@") ? raw.substring(0, raw.indexOf('@')) : "Usuario";
        String display = base.isEmpty() ? "Usuario" : Character.toUpperCase(base.charAt(0)) + base.substring(1);
        Session s = new Session("demo-" + UUID.randomUUID().toString(), role, "active",
                display, "demo-token-" + UUID.randomUUID());
        // false marks a returning user; register sets true.
        s.isNew = false;
        return ApiResult.success(s);
    }

    @Override
    public ApiResult<Void> logout() {
        return ApiResult.success(null);
    }

    @Override
    public ApiResult<Session> register(RegisterRequest request) {
        latency();
        // Name preference: a non-empty displayName, then legalName, then "Usuario".
        String displayName = request.displayName != null && !request.displayName.isEmpty()
                ? request.displayName
                : request.legalName != null ? request.legalName : "Usuario";
        // Workers become active at once, and every other role starts as pending_verification.
        Session s = new Session("demo-" + UUID.randomUUID().toString(), request.role,
                "worker".equals(request.role) ? "active" : "pending_verification",
                displayName, "demo-token-" + UUID.randomUUID());
        s.isNew = true;

        User user = new User();
        user.userId = s.userId;
        user.role = request.role;
        user.status = s.status;
        user.displayName = displayName;
        user.phone = request.phone;
        user.city = request.city;
        // A missing or empty country defaults to "Cuba".
        user.country = request.country != null && !request.country.isEmpty()
                ? request.country : "Cuba";
        user.provinceCode = request.provinceCode;
        user.provinceName = request.provinceName;
        user.municipalityCode = request.municipalityCode;
        user.municipalityName = request.municipalityName;
        user.locality = request.locality;
        user.contactHours = request.contactHours;
        if ("worker".equals(request.role)) {
            user.headline = request.headline;
            user.gender = request.gender;
            user.birthDate = request.birthDate;
            // The lists are copied, so later edits to the request do not change the stored user.
            user.skills = new ArrayList<>(request.skills);
            user.experienceYears = request.experienceYears;
            user.availability = request.availability;
            user.workModes = new ArrayList<>(request.workModes);
            user.salaryMin = request.salaryMin;
            user.salaryMax = request.salaryMax;
            user.mobilityScope = request.mobilityScope;
            user.canRelocate = request.canRelocate;
            user.remoteAvailable = request.remoteAvailable;
            user.preferredSalaryPeriod = request.preferredSalaryPeriod;
            user.contactPreference = request.contactPreference;
        } else {
            user.legalName = request.legalName;
            user.industry = request.industry;
            user.size = request.size;
            user.description = request.description;
            user.website = request.website;
            user.orgType = request.orgType;
            user.verified = false;
            user.verificationLevel = "basica";
            user.companyId = SeedData.DEMO_COMPANY_ID;
            // Registering a company renames every stored own job to the new display name, so the
            // demo jobs, which carry the demo company id, show it as their company.
            for (Job job : myJobs) {
                job.companyName = displayName;
            }
            saveMyJobs();
        }
        saveDemoUser(user);
        return ApiResult.success(s);
    }

    @Override
    public ApiResult<org.json.JSONObject> extractJob(String text) {
        // Fails at once with DEMO_UNSUPPORTED and skips the usual pause.
        return ApiResult.fail("DEMO_UNSUPPORTED",
                "La extracción inteligente requiere una sesión conectada.");
    }

    @Override
    public ApiResult<User> me() {
        latency();
        User demoUser = loadDemoUser();
        // Identity fields always come from the session and overwrite the stored user: a worker's
        // workerId is its userId and a company's companyId is the demo company id. The
        // hard-coded profile below fills in only when no user was ever stored. The unread count is
        // computed live.
        User user = demoUser != null ? demoUser : new User();
        user.userId = session.getUserId();
        user.role = session.getRole();
        user.workerId = user.isWorker() ? user.userId : null;
        user.companyId = user.isCompany() ? SeedData.DEMO_COMPANY_ID : null;
        user.status = session.getStatus();
        user.displayName = session.getDisplayName();
        user.emailMasked = "u***@ejemplo.com";
        user.profilePercent = session.getProfilePercent();
        // Counted from the in-memory notifications, so this badge agrees with getNotifications.
        user.unreadNotifications = countUnread();
        if (demoUser == null) {
            if (user.isWorker()) {
                user.headline = "Profesional en búsqueda de oportunidades";
                user.city = "Miramar, La Habana";
                user.country = "Cuba";
                user.provinceCode = "HAB";
                user.provinceName = "La Habana";
                user.municipalityCode = "HAB-playa";
                user.municipalityName = "Playa";
                user.locality = "Miramar";
                user.mobilityScope = "mi_provincia";
                user.canRelocate = false;
                user.remoteAvailable = true;
                user.preferredSalaryPeriod = "mensual";
                user.contactPreference = "whatsapp";
                user.contactHours = "9:00–18:00";
                user.skills = new ArrayList<>(Arrays.asList("Java", "Android", "Atención al cliente"));
                user.workModes = new ArrayList<>(Arrays.asList("hibrido", "remoto"));
                user.availability = "Inmediata";
            } else {
                user.legalName = user.displayName;
                user.city = "Miramar, La Habana";
                user.country = "Cuba";
                user.provinceCode = "HAB";
                user.provinceName = "La Habana";
                user.municipalityCode = "HAB-playa";
                user.municipalityName = "Playa";
                user.locality = "Miramar";
                user.orgType = "mipyme";
                user.contactHours = "9:00–17:00";
                user.verified = false;
            }
        }
        return ApiResult.success(user);
    }

    @Override
    public ApiResult<User> updateProfile(User user) {
        latency();
        // Whatever id, role and status the caller sends are replaced by the session values before
        // the user is stored.
        user.userId = session.getUserId();
        user.role = session.getRole();
        user.status = session.getStatus();
        // The session is updated because me() reads the display name and profile percent from it,
        // not from the stored user. Without this, a renamed profile would still show the old name.
        session.setDisplayName(user.displayName);
        session.setProfilePercent(user.profilePercent);
        saveDemoUser(user);
        return ApiResult.success(user);
    }

    // ---- Ofertas --------------------------------------------------------

    public static List<Job> filterCachedJobs(List<Job> source, JobFilter filter,
            boolean workerView, String provinceCode, String municipalityCode) {
        // Static and driven only by its arguments. filterJobs supplies the province and
        // municipality codes from the stored user. A job must pass every non-empty criterion in
        // turn, and the survivors are then sorted.
        List<Job> result = new ArrayList<>();
        for (Job job : source) {
            // The company view drops system jobs and jobs without a company id. The worker view
            // keeps only published jobs. A null filter applies only this check and the default
            // sort.
            if ((!workerView && (job.isSystem || job.companyId == null || job.companyId.trim().isEmpty()))
                    || (workerView && !"published".equals(job.status))) {
                continue;
            }
            if (filter != null) {
                // A null or empty criterion means "any". String criteria use exact equality,
                // except city, which is a normalized substring match.
                if (filter.companyId != null && !filter.companyId.isEmpty()
                        && !filter.companyId.equals(job.companyId)) {
                    continue;
                }
                if (filter.status != null && !filter.status.isEmpty()
                        && !filter.status.equals(job.status)) {
                    continue;
                }
                if (filter.category != null && !filter.category.isEmpty()
                        && !filter.category.equals(job.category)) {
                    continue;
                }
                if (filter.workMode != null && !filter.workMode.isEmpty()
                        && !filter.workMode.equals(job.workMode)) {
                    continue;
                }
                if (filter.contractType != null && !filter.contractType.isEmpty()
                        && !filter.contractType.equals(job.contractType)) {
                    continue;
                }
                if (filter.city != null && !filter.city.isEmpty()
                        && !TextUtils.normalize(job.city).contains(TextUtils.normalize(filter.city))) {
                    continue;
                }
                if (filter.provinceCode != null && !filter.provinceCode.isEmpty()
                        && !filter.provinceCode.equals(job.provinceCode)) {
                    continue;
                }
                if (filter.municipalityCode != null && !filter.municipalityCode.isEmpty()
                        && !filter.municipalityCode.equals(job.municipalityCode)) {
                    continue;
                }
                // Mobility applies only in the worker view. "mi_municipio" keeps jobs in the
                // worker's municipality, "mi_provincia" keeps jobs in the province, and "remoto"
                // keeps jobs whose workMode is "remoto". A null location code turns that test off,
                // and any other scope filters nothing.
                if (filter.mobilityScope != null && !filter.mobilityScope.isEmpty() && workerView) {
                    if (("mi_municipio".equals(filter.mobilityScope) && municipalityCode != null
                            && !municipalityCode.equals(job.municipalityCode))
                            || ("mi_provincia".equals(filter.mobilityScope) && provinceCode != null
                            && !provinceCode.equals(job.provinceCode))
                            || ("remoto".equals(filter.mobilityScope) && !"remoto".equals(job.workMode))) {
                        continue;
                    }
                }
                // The salary bounds test overlap with the job's range. With minSalary 5000, a job
                // whose salaryMax is 4000 is dropped. A job with only salaryMin set passes that
                // test, because a missing bound is never compared.
                if (filter.onlyWithSalary && job.salaryMin == null && job.salaryMax == null) {
                    continue;
                }
                if (filter.minSalary != null && job.salaryMax != null && job.salaryMax < filter.minSalary) {
                    continue;
                }
                if (filter.maxSalary != null && job.salaryMin != null && job.salaryMin > filter.maxSalary) {
                    continue;
                }
                if (filter.verifiedOnly && !job.companyVerified) {
                    continue;
                }
                // A minMatch of 0 disables the score check.
                if (filter.minMatch > 0 && job.matchScore < filter.minMatch) {
                    continue;
                }
                if (filter.q != null && !filter.q.isEmpty()) {
                    // Null fields appear as the word "null" in this text, because string
                    // concatenation converts null that way.
                    String haystack = job.title + " " + job.category + " " + job.description
                            + " " + job.city + " " + job.provinceName + " " + job.municipalityName
                            + " " + job.locality + " " + job.companyName;
                    if (!TextUtils.matchesQuery(haystack, filter.q)) {
                        continue;
                    }
                }
            }
            result.add(job);
        }
        // "salary" ranks by salaryMax descending, counting a missing value as 0. "match" ranks by
        // matchScore descending. Otherwise publishedAt text is compared descending, which follows
        // time only while all values share one ISO format. A null publishedAt becomes "null",
        // which compares above digit-led text and so comes first.
        if (filter != null && "salary".equals(filter.sort)) {
            Collections.sort(result, (a, b) -> Integer.compare(
                    b.salaryMax != null ? b.salaryMax : 0,
                    a.salaryMax != null ? a.salaryMax : 0));
        } else if (filter != null && "match".equals(filter.sort)) {
            Collections.sort(result, (a, b) -> Integer.compare(b.matchScore,
                    a.matchScore));
        } else {
            Collections.sort(result, (a, b) -> String.valueOf(b.publishedAt)
                    .compareTo(String.valueOf(a.publishedAt)));
        }
        return result;
    }

    /**
     * Sets the saved flag and applicationStatus directly on the shared Job objects. The first
     * application for the job that is neither withdrawn nor rejected provides the status; without
     * one the status is cleared.
     */
    private List<Job> filterJobs(List<Job> source, JobFilter filter, boolean workerView) {
        List<Job> result = filterCachedJobs(source, filter, workerView,
                demoProvinceCode(), demoMunicipalityCode());
        for (Job job : result) {
            // The saved flag is reread from LocalDb for every returned job.
            job.saved = db.isSaved(job.jobId);
            job.applicationStatus = null;
            for (Application application : applications) {
                if (application.jobId.equals(job.jobId)
                        && !"withdrawn".equals(application.status)
                        && !"rejected".equals(application.status)) {
                    job.applicationStatus = application.status;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Falls back to "HAB" when no user is stored or it has no province. demoMunicipalityCode does
     * the same with "HAB-playa", which matches the default profile in me(). Each call rereads the
     * stored user.
     */
    private String demoProvinceCode() {
        User user = loadDemoUser();
        return user != null && user.provinceCode != null && !user.provinceCode.isEmpty()
                ? user.provinceCode : "HAB";
    }

    private String demoMunicipalityCode() {
        User user = loadDemoUser();
        return user != null && user.municipalityCode != null && !user.municipalityCode.isEmpty()
                ? user.municipalityCode : "HAB-playa";
    }

    @Override
    public ApiResult<Page<Job>> getJobs(JobFilter filter, String cursor) {
        latency();
        // Any role other than "company" gets the worker view, including a null role.
        boolean workerView = !"company".equals(session.getRole());
        List<Job> source = workerView ? jobs : myJobs;
        List<Job> filtered = filterJobs(source, filter, workerView);
        Page<Job> page = new Page<>();
        // The cursor is the index of the first item. With 45 matches, limit 20 and cursor "20",
        // items 20 to 39 come back with nextCursor "40". The next call returns 40 to 44 and
        // nextCursor null. A non-numeric cursor starts at 0, and a cursor past the end gives an
        // empty page.
        int limit = filter != null ? filter.limit : 20;
        int index = 0;
        try {
            if (cursor != null && !cursor.isEmpty()) {
                index = Integer.parseInt(cursor);
            }
        } catch (NumberFormatException ignored) {
        }
        int end = Math.min(index + limit, filtered.size());
        if (index < filtered.size()) {
            page.items.addAll(filtered.subList(index, end));
        }
        page.nextCursor = end < filtered.size() ? String.valueOf(end) : null;
        // The total counts all matches, not just this page.
        page.total = filtered.size();
        return ApiResult.success(page);
    }

    @Override
    public ApiResult<Job> getJob(String jobId) {
        latency();
        // Catalog jobs get their saved and application flags refreshed, while own jobs are
        // returned as stored. This loop does not stop at the first match, so the last qualifying
        // application in list order sets the status.
        for (Job job : jobs) {
            if (job.jobId.equals(jobId)) {
                job.saved = db.isSaved(job.jobId);
                job.applicationStatus = null;
                for (Application application : applications) {
                    if (application.jobId.equals(jobId)
                            && !"withdrawn".equals(application.status)
                            && !"rejected".equals(application.status)) {
                        job.applicationStatus = application.status;
                    }
                }
                return ApiResult.success(job);
            }
        }
        for (Job job : myJobs) {
            if (job.jobId.equals(jobId)) {
                return ApiResult.success(job);
            }
        }
        return ApiResult.fail("NOT_FOUND", "No encontramos esta oferta.");
    }

    // ---- Interés / candidatos ------------------------------------------

    @Override
    public ApiResult<List<Application>> getApplications(String status) {
        latency();
        List<Application> result = new ArrayList<>();
        // Companies read candidates and every other role reads applications.
        boolean companyView = "company".equals(session.getRole());
        for (Application application : (companyView ? candidates : applications)) {
            // Without a status, companies get everything except withdrawn entries and workers get
            // all of theirs. "closed" groups rejected and withdrawn. Any other value must match
            // exactly.
            if (status == null || status.isEmpty()) {
                if (!companyView || !"withdrawn".equals(application.status)) {
                    result.add(application);
                }
            } else if ("closed".equals(status)) {
                if ("rejected".equals(application.status)
                        || "withdrawn".equals(application.status)) {
                    result.add(application);
                }
            } else if (status.equals(application.status)) {
                result.add(application);
            }
        }
        // Newest createdAt first, compared as text.
        java.util.Collections.sort(result, (a, b) -> String.valueOf(b.createdAt)
                .compareTo(String.valueOf(a.createdAt)));
        return ApiResult.success(result);
    }

    /**
     * Builds keys like "job:42" from type and id.
     */
    private static String reactionKey(String entityType, String entityId) {
        return entityType + ":" + entityId;
    }

    /**
     * Reactions and comments accept only "job" and "worker" entities with a non-blank id.
     */
    private static boolean validEntity(String entityType, String entityId) {
        boolean validType = "job".equals(entityType) || "worker".equals(entityType);
        return validType && entityId != null && !entityId.trim().isEmpty();
    }

    /**
     * Returns the shared summary, creating it with zero counts on first use. commentCount is
     * recounted from publicComments on every call, matching on entityId alone, so it stays current
     * after adds and deletes.
     */
    private ReactionSummary demoSummary(String entityType, String entityId) {
        ReactionSummary summary = reactionState.get(reactionKey(entityType, entityId));
        if (summary == null) {
            summary = new ReactionSummary();
            summary.entityType = entityType;
            summary.entityId = entityId;
            reactionState.put(reactionKey(entityType, entityId), summary);
        }
        summary.commentCount = 0;
        for (PublicComment comment : publicComments) {
            if (entityId.equals(comment.entityId)) {
                summary.commentCount++;
            }
        }
        return summary;
    }

    @Override
    public ApiResult<ReactionSummary> react(String entityType, String entityId, String reaction) {
        latency();
        if (!validEntity(entityType, entityId)
                || (!"like".equals(reaction) && !"dislike".equals(reaction))) {
            return ApiResult.fail("VALIDATION_ERROR", "La entidad o reacción no es válida.");
        }
        ReactionSummary summary = demoSummary(entityType, entityId);
        // Repeating the current reaction removes it, and choosing the other one moves the vote.
        // From myReaction "like" with 3 likes and 1 dislike, "dislike" gives 2 likes, 2 dislikes
        // and myReaction "dislike". Sending "like" again instead gives 2 likes and no reaction.
        if (reaction.equals(summary.myReaction)) {
            if ("like".equals(reaction)) {
                summary.likeCount--;
            } else {
                summary.dislikeCount--;
            }
            summary.myReaction = null;
        } else {
            if ("like".equals(reaction)) {
                summary.likeCount++;
            } else {
                summary.dislikeCount++;
            }
            if ("like".equals(summary.myReaction)) {
                summary.likeCount--;
            }
            if ("dislike".equals(summary.myReaction)) {
                summary.dislikeCount--;
            }
            summary.myReaction = reaction;
        }
        return ApiResult.success(summary);
    }

    @Override
    public ApiResult<ReactionSummary> getReactions(String entityType, String entityId) {
        latency();
        // Read-only, apart from creating an empty summary on first request.
        if (!validEntity(entityType, entityId)) {
            return ApiResult.fail("VALIDATION_ERROR", "La entidad solicitada no es válida.");
        }
        return ApiResult.success(demoSummary(entityType, entityId));
    }

    @Override
    public ApiResult<org.json.JSONObject> getAds(String placement) {
        // Every placement gets an empty "ads" array. The catch covers a failing JSON put.
        try {
            org.json.JSONObject payload = new org.json.JSONObject();
            payload.put("ads", new org.json.JSONArray());
            return ApiResult.success(payload);
        } catch (Exception exception) {
            return ApiResult.fail("INTERNAL_ERROR", "");
        }
    }

    @Override
    public ApiResult<CommentsPage> listComments(String entityType, String entityId,
            int limit, String cursor) {
        latency();
        if (!validEntity(entityType, entityId)) {
            return ApiResult.fail("VALIDATION_ERROR", "La entidad solicitada no es válida.");
        }
        CommentsPage page = new CommentsPage();
        page.entityType = entityType;
        page.entityId = entityId;
        // The cursor is an offset, as in getJobs. The limit is clamped to 1..100, so 0 becomes 1
        // and 500 becomes 100. Matches keep list order, newest first, and replies come back flat
        // beside top-level comments.
        int start = 0;
        try {
            if (cursor != null && !cursor.isEmpty()) {
                start = Integer.parseInt(cursor);
            }
        } catch (Exception ignored) {
        }
        List<PublicComment> matches = new ArrayList<>();
        for (PublicComment comment : publicComments) {
            if (entityId.equals(comment.entityId)) {
                matches.add(comment);
            }
        }
        page.total = matches.size();
        int safeLimit = Math.max(1, Math.min(100, limit));
        int end = Math.min(matches.size(), start + safeLimit);
        if (start < matches.size()) {
            page.comments.addAll(matches.subList(start, end));
        }
        page.nextCursor = end < matches.size() ? String.valueOf(end) : null;
        return ApiResult.success(page);
    }

    @Override
    public ApiResult<AddCommentResult> addComment(String entityType, String entityId, String text) {
        // The shorter overloads forward with null attachments and a null parent, which makes a
        // top-level comment.
        return addComment(entityType, entityId, text, null, null);
    }

    @Override
    public ApiResult<AddCommentResult> addComment(String entityType, String entityId, String text,
            List<String> attachmentIds) {
        return addComment(entityType, entityId, text, attachmentIds, null);
    }

    @Override
    public ApiResult<AddCommentResult> addComment(String entityType, String entityId, String text,
            List<String> attachmentIds, String parentId) {
        latency();
        // Text is trimmed before the length check, so "  hi  " is stored as "hi" and
        // whitespace-only text fails. length() counts UTF-16 units.
        String clean = text == null ? "" : text.trim();
        if (!validEntity(entityType, entityId) || clean.isEmpty() || clean.length() > 1000) {
            return ApiResult.fail("VALIDATION_ERROR",
                    "El comentario debe tener entre 1 y 1000 caracteres.");
        }
        // A reply must name an existing comment on the same entityId. A parent under another
        // entity fails with NOT_FOUND.
        if (parentId != null) {
            boolean parentExists = false;
            for (PublicComment comment : publicComments) {
                if (comment != null
                        && parentId.equals(comment.commentId)
                        && entityId.equals(comment.entityId)) {
                    parentExists = true;
                    break;
                }
            }
            if (!parentExists) {
                return ApiResult.fail("NOT_FOUND", "No encontramos el comentario al que respondes.");
            }
        }
        PublicComment comment = new PublicComment();
        comment.commentId = UUID.randomUUID().toString();
        comment.entityId = entityId;
        comment.authorId = session.getUserId();
        comment.authorName = session.getDisplayName();
        comment.authorRole = session.getRole();
        comment.text = clean;
        comment.createdAt = TextUtils.nowIso();
        comment.parentId = parentId;
        // Inserted at the head, so listings show it first.
        publicComments.add(0, comment);
        // Fetched after the insert, so the returned commentCount already includes this comment.
        ReactionSummary summary = demoSummary(entityType, entityId);
        AddCommentResult result = new AddCommentResult();
        result.commentId = comment.commentId;
        result.entityType = entityType;
        result.entityId = entityId;
        result.authorId = comment.authorId;
        result.authorName = comment.authorName;
        result.authorRole = comment.authorRole;
        result.text = comment.text;
        result.createdAt = comment.createdAt;
        result.parentId = comment.parentId;
        result.commentCount = summary.commentCount;
        return ApiResult.success(result);
    }

    @Override
    public ApiResult<org.json.JSONObject> reportFeedback(String type, String entityType,
            String entityId, String text, String name, String email, String metadata) {
        // Feedback is accepted and an empty object is returned.
        return ApiResult.success(new org.json.JSONObject());
    }

    @Override
    public ApiResult<DeletedCommentResult> deleteComment(String commentId) {
        latency();
        if (commentId == null || commentId.trim().isEmpty()) {
            return ApiResult.fail("VALIDATION_ERROR", "El comentario no es válido.");
        }
        // Reúne el comentario y todas sus respuestas, en cualquier nivel.
        java.util.Set<String> removeIds = new java.util.HashSet<>();
        removeIds.add(commentId);
        boolean changed;
        // Full passes repeat until one adds nothing, so replies are found wherever they sit
        // relative to their parent. With C replying to B and B replying to A, listed as C, B, A
        // and deleting A, the first pass adds B only, the second adds C, and the third changes
        // nothing.
        do {
            changed = false;
            for (PublicComment comment : publicComments) {
                if (comment != null
                        && comment.commentId != null
                        && comment.parentId != null
                        && removeIds.contains(comment.parentId)
                        && removeIds.add(comment.commentId)) {
                    changed = true;
                }
            }
        } while (changed);
        boolean removed = false;
        // Removes from the end, so removing an index does not shift entries still to be checked.
        // NOT_FOUND is returned when no id in the set matched, as with an unknown commentId.
        for (int i = publicComments.size() - 1; i >= 0; i--) {
            PublicComment comment = publicComments.get(i);
            if (comment != null && removeIds.contains(comment.commentId)) {
                publicComments.remove(i);
                removed = true;
            }
        }
        if (!removed) {
            return ApiResult.fail("NOT_FOUND", "No encontramos el comentario.");
        }
        DeletedCommentResult result = new DeletedCommentResult();
        result.deleted = true;
        result.commentId = commentId;
        return ApiResult.success(result);
    }

    @Override
    public ApiResult<RatingsPage> getRatings(String userId, int limit, String cursor) {
        latency();
        RatingsPage page = new RatingsPage();
        // Ratings are always an empty page, and a null userId is reported as "".
        page.userId = userId == null ? "" : userId;
        return ApiResult.success(page);
    }

    @Override
    public ApiResult<RatingSubmission> rateApplication(String applicationId, int rating, String comment) {
        latency();
        // Ratings cannot be submitted here; the call fails with DEMO_UNSUPPORTED.
        return ApiResult.fail("DEMO_UNSUPPORTED",
                "Las valoraciones requieren una sesión conectada.");
    }

    @Override
    public ApiResult<Application> expressInterest(String jobId, String message) {
        latency();
        // While an active application exists, repeat calls return it unchanged and send no
        // notification. Withdrawn or rejected applications do not block a new one.
        for (Application application : applications) {
            if (application.jobId.equals(jobId)
                    && !"withdrawn".equals(application.status)
                    && !"rejected".equals(application.status)) {
                return ApiResult.success(application);
            }
        }
        Job target = null;
        // Only catalog jobs are searched, not myJobs. The loop keeps the last job with this id.
        for (Job job : jobs) {
            if (job.jobId.equals(jobId)) {
                target = job;
            }
        }
        if (target == null) {
            return ApiResult.fail("NOT_FOUND", "No encontramos esta oferta.");
        }
        // Interest is refused with CONFLICT unless the job is currently "published".
        if (!"published".equals(target.status)) {
            return ApiResult.fail("CONFLICT", "Esta publicación ya no está activa.");
        }
        // Job details are copied into the application, so lists can show them without looking the
        // job up again.
        Application application = new Application();
        application.applicationId = UUID.randomUUID().toString();
        application.jobId = jobId;
        application.jobTitle = target.title;
        application.jobCity = target.city;
        application.jobProvinceName = target.provinceName;
        application.jobMunicipalityName = target.municipalityName;
        application.jobWorkMode = target.workMode;
        application.companyName = target.companyName;
        application.companyVerified = target.companyVerified;
        application.status = "sent";
        application.createdAt = TextUtils.nowIso();
        application.updatedAt = application.createdAt;
        applications.add(0, application);
        saveApplications();
        // The route links the notification to this application. No notification is created when
        // the session has notifications off.
        addNotification("application_status_changed", "Interés enviado",
                "Tu interés en «" + target.title + "» llegó a " + target.companyName + ".",
                application.applicationId, "application/" + application.applicationId);
        return ApiResult.success(application);
    }

    @Override
    public ApiResult<Void> withdrawInterest(String applicationId) {
        latency();
        // Any status is overwritten with "withdrawn", and the entry stays in the list.
        for (Application application : applications) {
            if (application.applicationId.equals(applicationId)) {
                application.status = "withdrawn";
                application.updatedAt = TextUtils.nowIso();
                saveApplications();
                return ApiResult.success(null);
            }
        }
        return ApiResult.fail("NOT_FOUND", "No encontramos esta candidatura.");
    }

    @Override
    public ApiResult<Void> deleteApplication(String applicationId) {
        latency();
        // Companies delete received candidates and workers their own applications.
        boolean companyView = "company".equals(session.getRole());
        List<Application> source = companyView ? candidates : applications;
        for (int i = 0; i < source.size(); i++) {
            if (source.get(i).applicationId.equals(applicationId)) {
                source.remove(i);
                if (companyView) {
                    saveCandidates();
                } else {
                    saveApplications();
                }
                return ApiResult.success(null);
            }
        }
        return ApiResult.fail("NOT_FOUND", "No encontramos esta candidatura.");
    }

    @Override
    public ApiResult<Void> sendReminder(String applicationId) {
        latency();
        // Only the worker's applications are searched, and a reminder is allowed only while the
        // status is "sent".
        for (Application application : applications) {
            if (application.applicationId.equals(applicationId)) {
                if (!"sent".equals(application.status)) {
                    return ApiResult.fail("CONFLICT",
                            "Esta candidatura ya avanzó; no hace falta recordatorio.");
                }
                // The two timestamps come from separate nowIso calls.
                application.reminderSentAt = TextUtils.nowIso();
                application.updatedAt = TextUtils.nowIso();
                saveApplications();
                return ApiResult.success(null);
            }
        }
        return ApiResult.fail("NOT_FOUND", "No encontramos esta candidatura.");
    }

    @Override
    public ApiResult<Application> changeApplicationStatus(String applicationId, String status, String note) {
        latency();
        // Companies change received candidates and workers their own applications (withdrawing
        // one, or undoing that). A null note keeps the previous internal note, and the status
        // text is stored as given.
        boolean companyView = "company".equals(session.getRole());
        for (Application application : companyView ? candidates : applications) {
            if (application.applicationId.equals(applicationId)) {
                application.status = status;
                if (note != null) {
                    application.internalNote = note;
                }
                application.updatedAt = TextUtils.nowIso();
                // Worker changes are saved with no notification. Only the company branch notifies,
                // with the worker name and the status label.
                if (!companyView) {
                    saveApplications();
                    return ApiResult.success(application);
                }
                saveCandidates();
                addNotification("application_status_changed", "Candidatura actualizada",
                        application.workerName + " · " + Application.statusLabel(status),
                        applicationId, "candidate/" + applicationId);
                return ApiResult.success(application);
            }
        }
        return ApiResult.fail("NOT_FOUND", "No encontramos este candidato.");
    }

    @Override
    public ApiResult<Boolean> saveJob(String jobId, boolean save) {
        // No pause here. LocalDb alone holds the saved flag that filterJobs and getJob read back.
        db.setSaved(jobId, save);
        return ApiResult.success(save);
    }

    @Override
    public ApiResult<Boolean> saveCandidate(String userId, String jobId, boolean save) {
        latency();
        // The key is the userId, or the jobId when no userId is given. A set keeps one copy per
        // id. Empty strings, including unreadable entries that optString turns into "", are
        // dropped before writing. Stored order is whatever the HashSet yields.
        String key = userId == null || userId.isEmpty() ? jobId : userId;
        org.json.JSONArray existing = db.getDemoState("demo_saved_candidates");
        java.util.Set<String> ids = new java.util.HashSet<>();
        if (existing != null) {
            for (int index = 0; index < existing.length(); index++) {
                ids.add(existing.optString(index, ""));
            }
        }
        if (save) {
            ids.add(key);
        } else {
            ids.remove(key);
        }
        org.json.JSONArray next = new org.json.JSONArray();
        for (String id : ids) {
            if (!id.isEmpty()) {
                next.put(id);
            }
        }
        db.setDemoState("demo_saved_candidates", next);
        return ApiResult.success(save);
    }

    @Override
    public ApiResult<SearchUsersResult> searchUsers(String query) {
        latency();
        // The trimmed query must be 1 to 100 characters, and matching is a case-insensitive
        // substring test on lowercase text.
        String clean = query == null ? "" : query.trim();
        if (clean.isEmpty() || clean.length() > 100) {
            return ApiResult.fail("VALIDATION_ERROR", "La búsqueda debe tener entre 1 y 100 caracteres.");
        }
        String lowerQuery = clean.toLowerCase(Locale.ROOT);
        String currentId = session.getUserId();
        // Keyed by userId, so a later source replaces a user but keeps its first-seen position.
        // Candidates come first, then the worker's applications, then comment authors. Entries
        // with the session user's id are skipped, and at most 20 users are returned.
        Map<String, SearchUser> matches = new LinkedHashMap<>();
        for (Application application : candidates) {
            addDemoUser(matches, application, lowerQuery, currentId);
        }
        for (Application application : applications) {
            addDemoUser(matches, application, lowerQuery, currentId);
        }
        for (PublicComment comment : publicComments) {
            if (comment != null && comment.authorId != null && !comment.authorId.isEmpty()
                    && !comment.authorId.equals(currentId)
                    && comment.authorName != null
                    && comment.authorName.toLowerCase(Locale.ROOT).contains(lowerQuery)) {
                SearchUser user = new SearchUser();
                user.userId = comment.authorId;
                user.displayName = comment.authorName;
                user.role = comment.authorRole == null ? "" : comment.authorRole;
                user.photoThumbUrl = comment.authorPhotoThumbUrl == null
                        ? "" : comment.authorPhotoThumbUrl;
                matches.put(user.userId, user);
            }
        }
        SearchUsersResult result = new SearchUsersResult();
        for (SearchUser user : matches.values()) {
            if (result.users.size() >= 20) {
                break;
            }
            result.users.add(user);
        }
        return ApiResult.success(result);
    }

    @Override
    public ApiResult<Boolean> checkDisplayName(String displayName) {
        latency();
        // Every display name is reported as available.
        return ApiResult.success(true);
    }

    private void addDemoUser(Map<String, SearchUser> target, Application application,
            String query, String currentId) {
        // Skips applications with no worker id or name, the session user's own entry, and names
        // that do not contain the lowercase query. Matches are always labelled with role "worker".
        if (application == null || application.workerId == null || application.workerId.isEmpty()
                || application.workerId.equals(currentId) || application.workerName == null
                || !application.workerName.toLowerCase(Locale.ROOT).contains(query)) {
            return;
        }
        SearchUser user = new SearchUser();
        user.userId = application.workerId;
        user.displayName = application.workerName;
        user.role = "worker";
        user.photoThumbUrl = application.workerPhotoThumbUrl == null
                ? "" : application.workerPhotoThumbUrl;
        target.put(user.userId, user);
    }

    @Override
    public ApiResult<List<RecommendedWorker>> getRecommendedWorkers(String jobId, String query,
            String skills, String availability, int minScore, int limit) {
        latency();
        List<RecommendedWorker> result = new ArrayList<>();
        for (Application application : candidates) {
            RecommendedWorker worker = new RecommendedWorker();
            worker.workerId = application.workerId;
            worker.userId = application.workerId;
            worker.workerName = application.workerName;
            worker.photoThumbUrl = application.workerPhotoThumbUrl;
            worker.headline = application.workerHeadline;
            worker.city = application.workerCity;
            worker.skills.addAll(application.workerSkills);
            // A candidate without a matchScore counts as 72, so it is left out with minScore 80
            // and kept with minScore 0.
            worker.matchPercent = application.matchScore != null ? application.matchScore : 72;
            if (worker.matchPercent >= minScore) {
                result.add(worker);
            }
            // The size check runs after each candidate, so the loop ends once limit workers have
            // been collected.
            if (result.size() >= limit) {
                break;
            }
        }
        return ApiResult.success(result);
    }

    @Override
    public ApiResult<List<RecommendedWorker>> getSavedCandidates(int limit, String cursor) {
        latency();
        // Pauses here and again inside getRecommendedWorkers. Saved ids are matched against
        // workerId across up to 100 candidates.
        java.util.Set<String> ids = new java.util.HashSet<>();
        org.json.JSONArray array = db.getDemoState("demo_saved_candidates");
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                ids.add(array.optString(index, ""));
            }
        }
        List<RecommendedWorker> all = getRecommendedWorkers(null, null, null, null, 0, 100).data;
        List<RecommendedWorker> result = new ArrayList<>();
        for (RecommendedWorker worker : all) {
            if (ids.contains(worker.workerId)) {
                result.add(worker);
            }
        }
        return ApiResult.success(result);
    }

    @Override
    public ApiResult<List<Invitation>> getInvitations() {
        latency();
        // No invitations exist here, so respondInvitation below always fails with NOT_FOUND.
        return ApiResult.success(new ArrayList<>());
    }

    @Override
    public ApiResult<Boolean> respondInvitation(String invitationId, String response) {
        latency();
        return ApiResult.fail("NOT_FOUND", "No encontramos esta solicitud.");
    }

    @Override
    public ApiResult<Boolean> inviteWorker(String workerId, String jobId, String message) {
        latency();
        // The invitation is recorded only as a notification routed to the worker's candidate
        // screen. addNotification skips it when notifications are off.
        addNotification("worker_invited", "Invitación enviada", "Se avisó al trabajador.",
                workerId, "candidate/" + workerId);
        saveNotifications();
        return ApiResult.success(true);
    }

    @Override
    public ApiResult<Boolean> uninviteWorker(String workerId, String jobId) {
        latency();
        // Reports false for every request.
        return ApiResult.success(false);
    }

    @Override
    public ApiResult<RecommendedWorker> getPublicWorker(String workerId) {
        // The worker is looked up among candidates through getRecommendedWorkers, which supplies
        // the pause. The first entry with a matching workerId is returned.
        List<RecommendedWorker> all = getRecommendedWorkers(null, null, null, null, 0, 100).data;
        if (all != null) {
            for (RecommendedWorker worker : all) {
                if (workerId.equals(worker.workerId)) {
                    return ApiResult.success(worker);
                }
            }
        }
        return ApiResult.fail("NOT_FOUND", "Trabajador no encontrado.");
    }

    @Override
    public ApiResult<org.json.JSONObject> getPublicCompany(String companyId) {
        latency();
        if (companyId == null || companyId.trim().isEmpty()) {
            return ApiResult.fail("VALIDATION_ERROR", "La empresa solicitada no es válida.");
        }
        // The trimmed id is compared. A stored demo user that is a company with this companyId
        // wins and is returned in its own User JSON form, not in the wrapper built below.
        String normalizedId = companyId.trim();
        User demo = loadDemoUser();
        if (demo != null && normalizedId.equals(demo.companyId) && demo.isCompany()) {
            return ApiResult.success(demo.toJson());
        }
        // Otherwise the first catalog job with this company id supplies the profile, then the
        // first own job. The job's category is reported as the company's industry.
        Job match = null;
        for (Job job : jobs) {
            if (normalizedId.equals(job.companyId)) {
                match = job;
                break;
            }
        }
        if (match == null) {
            for (Job job : myJobs) {
                if (normalizedId.equals(job.companyId)) {
                    match = job;
                    break;
                }
            }
        }
        if (match == null) {
            return ApiResult.fail("NOT_FOUND", "No encontramos esta empresa.");
        }
        org.json.JSONObject profile = new org.json.JSONObject();
        org.json.JSONObject wrapper = new org.json.JSONObject();
        // Nulls become empty strings, so every key is present. If a put fails, the wrapper is
        // returned with whatever was added before the failure.
        try {
            profile.put("companyId", normalizedId);
            profile.put("displayName", match.companyName == null ? "" : match.companyName);
            profile.put("industry", match.category == null ? "" : match.category);
            profile.put("description", match.description == null ? "" : match.description);
            profile.put("city", match.city == null ? "" : match.city);
            profile.put("provinceCode", match.provinceCode == null ? "" : match.provinceCode);
            profile.put("provinceName", match.provinceName == null ? "" : match.provinceName);
            profile.put("municipalityCode", match.municipalityCode == null ? "" : match.municipalityCode);
            profile.put("municipalityName", match.municipalityName == null ? "" : match.municipalityName);
            profile.put("locality", match.locality == null ? "" : match.locality);
            profile.put("contactHours", match.contactHours == null ? "" : match.contactHours);
            profile.put("verified", match.companyVerified);
            wrapper.put("userId", match.companyUserId == null ? "" : match.companyUserId);
            wrapper.put("role", "company");
            wrapper.put("displayName", match.companyName == null ? "" : match.companyName);
            wrapper.put("photoThumbUrl", match.companyPhotoThumbUrl == null ? "" : match.companyPhotoThumbUrl);
            wrapper.put("profile", profile);
        } catch (Exception ignored) {
        }
        return ApiResult.success(wrapper);
    }

    /**
     * Counts notifications whose read flag is false; me() and getNotifications both rely on it.
     */
    private int countUnread() {
        int count = 0;
        for (AppNotification notification : notifications) {
            if (!notification.read) {
                count++;
            }
        }
        return count;
    }

    // ---- Notificaciones -------------------------------------------------

    @Override
    public ApiResult<NotificationPage> getNotifications(boolean onlyUnread) {
        latency();
        NotificationPage page = new NotificationPage();
        for (AppNotification notification : notifications) {
            // With onlyUnread, items holds only unread notifications, while total still counts all
            // of them.
            if (!onlyUnread || !notification.read) {
                page.items.add(notification);
            }
        }
        page.unreadCount = countUnread();
        page.total = notifications.size();
        return ApiResult.success(page);
    }

    @Override
    public ApiResult<Void> markNotificationRead(String notificationId) {
        // No pause; the change is persisted at once.
        for (AppNotification notification : notifications) {
            if (notification.notificationId.equals(notificationId)) {
                notification.read = true;
                saveNotifications();
                return ApiResult.success(null);
            }
        }
        return ApiResult.fail("NOT_FOUND", "Notificación no encontrada.");
    }

    @Override
    public ApiResult<Void> markAllNotificationsRead() {
        for (AppNotification notification : notifications) {
            notification.read = true;
        }
        saveNotifications();
        return ApiResult.success(null);
    }

    @Override
    public ApiResult<Void> deleteNotifications(String id, boolean all) {
        if (all) {
            // Saves and succeeds even when no notification had the given id.
            notifications.clear();
        } else {
            notifications.removeIf(n -> n.notificationId.equals(id));
        }
        saveNotifications();
        return ApiResult.success(null);
    }

    // ---- Gestión de ofertas --------------------------------------------

    @Override
    public ApiResult<Job> createJob(Job job) {
        latency();
        // New jobs always start as unverified drafts with a "demo-my-" id, owned by the demo
        // company.
        job.jobId = "demo-my-" + UUID.randomUUID().toString();
        job.companyId = SeedData.DEMO_COMPANY_ID;
        // The company name comes from the session display name at creation time.
        job.companyName = session.getDisplayName();
        job.companyVerified = false;
        job.status = "draft";
        job.createdAt = TextUtils.nowIso();
        job.updatedAt = job.createdAt;
        // Added at index 0 and persisted at once. It has no publishedAt until publishJob runs.
        myJobs.add(0, job);
        saveMyJobs();
        return ApiResult.success(job);
    }

    @Override
    public ApiResult<Job> updateJob(Job job) {
        latency();
        // The incoming object replaces the stored one wholesale, so fields the caller leaves empty
        // are lost. Only updatedAt is set here; status and companyId come from the caller.
        for (int i = 0; i < myJobs.size(); i++) {
            if (myJobs.get(i).jobId.equals(job.jobId)) {
                job.updatedAt = TextUtils.nowIso();
                myJobs.set(i, job);
                saveMyJobs();
                return ApiResult.success(job);
            }
        }
        return ApiResult.fail("NOT_FOUND", "No encontramos esta oferta.");
    }

    @Override
    public ApiResult<Job> publishJob(String jobId) {
        latency();
        // Publishing is allowed from any current status and stamps publishedAt, which sets the
        // default order in getJobs.
        for (Job job : myJobs) {
            if (job.jobId.equals(jobId)) {
                job.status = "published";
                job.publishedAt = TextUtils.nowIso();
                job.updatedAt = job.publishedAt;
                saveMyJobs();
                addNotification("new_relevant_job", "Oferta publicada",
                        "«" + job.title + "» ya está visible para los trabajadores.",
                        jobId, "job/" + jobId);
                return ApiResult.success(job);
            }
        }
        return ApiResult.fail("NOT_FOUND", "No encontramos esta oferta.");
    }

    @Override
    public ApiResult<Job> changeJobStatus(String jobId, String status) {
        latency();
        for (Job job : myJobs) {
            if (job.jobId.equals(jobId)) {
                String current = job.status;
                // Allowed moves: any status to "closed", "published" to "paused" and back, and
                // "archived" to "published" or "paused". A draft can only be closed here, because
                // drafts go live through publishJob. Moving to the current status, such as closing
                // a closed job, fails with CONFLICT.
                boolean allowed = "closed".equals(status)
                        || ("published".equals(current) && "paused".equals(status))
                        || ("paused".equals(current) && "published".equals(status))
                        || ("archived".equals(current) && "published".equals(status))
                        || ("archived".equals(current) && "paused".equals(status));
                if (!allowed || current.equals(status)) {
                    return ApiResult.fail("CONFLICT", "Este cambio de estado no está permitido.");
                }
                job.status = status;
                job.updatedAt = TextUtils.nowIso();
                saveMyJobs();
                return ApiResult.success(job);
            }
        }
        return ApiResult.fail("NOT_FOUND", "No encontramos esta oferta.");
    }

    @Override
    public ApiResult<Job> archiveJob(String jobId, String reason) {
        latency();
        for (Job job : myJobs) {
            if (job.jobId.equals(jobId)) {
                // Drafts and already archived jobs cannot be archived. A null reason is stored as
                // "".
                if ("draft".equals(job.status) || "archived".equals(job.status)) {
                    return ApiResult.fail("CONFLICT", "Esta oferta no se puede archivar.");
                }
                job.status = "archived";
                job.archivedAt = TextUtils.nowIso();
                job.archiveReason = reason == null ? "" : reason;
                job.updatedAt = job.archivedAt;
                saveMyJobs();
                return ApiResult.success(job);
            }
        }
        return ApiResult.fail("NOT_FOUND", "No encontramos esta oferta.");
    }

    @Override
    public ApiResult<Void> deleteJob(String jobId) {
        latency();
        for (int i = 0; i < myJobs.size(); i++) {
            if (myJobs.get(i).jobId.equals(jobId)) {
                // Only a draft with no received candidates can be deleted; anything else fails
                // with CONFLICT and stays in the list.
                if (!"draft".equals(myJobs.get(i).status)) {
                    return ApiResult.fail("CONFLICT",
                            "Solo se puede eliminar un borrador. Las ofertas con historial se archivan.");
                }
                for (Application candidate : candidates) {
                    if (candidate.jobId.equals(jobId)) {
                        return ApiResult.fail("CONFLICT",
                                "Este borrador tiene candidaturas y no se puede eliminar.");
                    }
                }
                myJobs.remove(i);
                saveMyJobs();
                return ApiResult.success(null);
            }
        }
        return ApiResult.fail("NOT_FOUND", "No encontramos esta oferta.");
    }

    // ---- Búsquedas guardadas -------------------------------------------

    @Override
    public ApiResult<org.json.JSONObject> listCatalogs() {
        // No catalogs in demo mode; an empty object is returned.
        return ApiResult.success(new org.json.JSONObject());
    }

    @Override
    public ApiResult<SavedSearch> saveFilter(SavedSearch search) {
        latency();
        // Upsert. A missing id gets a random one and is appended. A known id is replaced in place,
        // keeping its position. An unknown id is appended with that id.
        if (search.filterId == null || search.filterId.isEmpty()) {
            search.filterId = UUID.randomUUID().toString();
            savedSearches.add(search);
        } else {
            boolean replaced = false;
            for (int i = 0; i < savedSearches.size(); i++) {
                if (savedSearches.get(i).filterId.equals(search.filterId)) {
                    savedSearches.set(i, search);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                savedSearches.add(search);
            }
        }
        saveSavedSearches();
        return ApiResult.success(search);
    }

    @Override
    public ApiResult<List<SavedSearch>> getSavedSearches() {
        latency();
        // Returns a copy of the list, so adding or removing items does not change the stored
        // searches. The SavedSearch objects themselves are shared.
        return ApiResult.success(new ArrayList<>(savedSearches));
    }

    @Override
    public ApiResult<Void> deleteSavedSearch(String filterId) {
        latency();
        // Removes the first search with this id and persists the rest.
        for (int i = 0; i < savedSearches.size(); i++) {
            if (savedSearches.get(i).filterId.equals(filterId)) {
                savedSearches.remove(i);
                saveSavedSearches();
                return ApiResult.success(null);
            }
        }
        return ApiResult.fail("NOT_FOUND", "No encontramos esa búsqueda guardada.");
    }

    // ---- Contacto directo -----------------------------------------------

    @Override
    public ApiResult<ContactOptions> getContactOptions(String entityType, String entityId) {
        latency();
        ContactOptions opts = new ContactOptions();
        // An entityId equal to a catalog jobId wins for any entityType. For "company", the first
        // job of that company with a phone, searched in jobs and then myJobs, supplies the
        // options. Otherwise default ContactOptions are returned as a success.
        for (Job job : jobs) {
            if (job.jobId.equals(entityId)) {
                fillContactFromJob(opts, job);
                return ApiResult.success(opts);
            }
        }
        if ("company".equals(entityType)) {
            for (Job job : jobs) {
                if (job.companyId != null && job.companyId.equals(entityId) && job.contactPhone != null) {
                    fillContactFromJob(opts, job);
                    return ApiResult.success(opts);
                }
            }
            for (Job job : myJobs) {
                if (job.companyId != null && job.companyId.equals(entityId) && job.contactPhone != null) {
                    fillContactFromJob(opts, job);
                    return ApiResult.success(opts);
                }
            }
        }
        return ApiResult.success(opts);
    }

    private static void fillContactFromJob(ContactOptions opts, Job job) {
        // Phone contact is enabled only when the job has a phone, and a missing phone or hours
        // become "". authorized is always true.
        opts.whatsappEnabled = job.whatsappEnabled;
        opts.phoneEnabled = job.contactPhone != null;
        opts.authorized = true;
        opts.publicPhone = job.contactPhone != null ? job.contactPhone : "";
        opts.contactHours = job.contactHours != null ? job.contactHours : "";
    }

    @Override
    public ApiResult<Void> contactEvent(String entityType, String entityId, String method) {
        // Contact events are accepted and ignored.
        return ApiResult.success(null);
    }

    // ---- Fotos ----------------------------------------------------------

    @Override
    public ApiResult<org.json.JSONObject> uploadPhoto(String kind, String kindId, String mime, String base64) {
        // Photos are not stored; an empty object comes back.
        return ApiResult.success(new org.json.JSONObject());
    }

    // ---- Dispositivos (sin efecto en demo) ------------------------------

    @Override
    public ApiResult<Void> registerDevice(String pushToken) {
        // Device registration and unregistration succeed with no effect.
        return ApiResult.success(null);
    }

    @Override
    public ApiResult<Void> unregisterDevice(String pushToken) {
        return ApiResult.success(null);
    }

    // ---- Otros ----------------------------------------------------------

    @Override
    public ApiResult<Void> report(String entityType, String entityId, String reason) {
        // Reports are accepted after the pause and discarded.
        latency();
        return ApiResult.success(null);
    }

    @Override
    public ApiResult<SyncResult> sync(String since, int limit) {
        latency();
        // Nothing is delivered; only serverTime is set.
        SyncResult result = new SyncResult();
        result.serverTime = TextUtils.nowIso();
        return ApiResult.success(result);
    }

    @Override
    public ApiResult<List<SyncActionResult>> syncActions(List<PendingAction> actions) {
        latency();
        List<SyncActionResult> results = new ArrayList<>();
        // Each pending action is answered "applied", with its clientActionId and a null third
        // value, without being carried out.
        for (PendingAction action : actions) {
            results.add(new SyncActionResult(action.clientActionId, "applied", null));
        }
        return ApiResult.success(results);
    }
}
