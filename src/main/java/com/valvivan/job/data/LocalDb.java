/*
 * Keeps an on-device SQLite store of downloaded jobs, applications, notifications, workers and the
 * profile, along with local bookmarks, unpublished job drafts, an outbox of queued actions,
 * key/value metadata and per-entity photo visibility. The JSON columns of applications,
 * notifications, workers, profile, drafts and outbox payloads go through CryptoHelper on every
 * write and read, while cached jobs, metadata and demo state are stored as plain JSON or text. One
 * shared instance is reached through get(), and onCreate/onUpgrade keep the schema at DB_VERSION.
 * The clear methods wipe different table sets depending on whether account data, downloaded data
 * or offline work is being discarded.
 */
package com.valvivan.job.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valvivan.job.model.AppNotification;
import com.valvivan.job.model.Application;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.RecommendedWorker;
import com.valvivan.job.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local SQLite cache.
 * Stores downloaded jobs, saved jobs, drafts and queued user actions ({@link PendingAction}).
 * Owner-private tables are encrypted at rest with {@link CryptoHelper}.
 */
public class LocalDb extends SQLiteOpenHelper {

    private static final String DB_NAME = "valvivan.db";
    /**
     * Raising this number triggers onUpgrade on existing installs, so any new table must be added
     * both to onCreate and to a new oldV step there.
     */
    private static final int DB_VERSION = 7;
    private static LocalDb instance;

    /**
     * Synchronized so that concurrent first calls create only one helper; the application context
     * is stored so that the instance does not hold on to the Activity or Service that first called
     * it.
     */
    public static synchronized LocalDb get(Context c) {
        if (instance == null) instance = new LocalDb(c.getApplicationContext());
        return instance;
    }

    private LocalDb(Context c) { super(c, DB_NAME, null, DB_VERSION); }

    /**
     * Creates the full current schema in one pass on a fresh install, so onUpgrade never runs
     * there. Every table except photo_visibility uses a single text primary key, which lets the
     * insertWithOnConflict REPLACE calls below act as upserts.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cached_jobs (jobId TEXT PRIMARY KEY, json TEXT, updatedAt TEXT)");
        db.execSQL("CREATE TABLE cached_applications (applicationId TEXT PRIMARY KEY, json TEXT, updatedAt TEXT)");
        db.execSQL("CREATE TABLE cached_notifications (notificationId TEXT PRIMARY KEY, json TEXT, createdAt TEXT)");
        db.execSQL("CREATE TABLE saved_jobs (jobId TEXT PRIMARY KEY, folder TEXT, createdAt TEXT)");
        db.execSQL("CREATE TABLE saved_candidates (workerId TEXT PRIMARY KEY, json TEXT, savedAt TEXT)");
        db.execSQL("CREATE TABLE cached_recommended_workers (workerId TEXT PRIMARY KEY, json TEXT, updatedAt TEXT)");
        db.execSQL("CREATE TABLE cached_profile (profileId TEXT PRIMARY KEY, json TEXT, updatedAt TEXT)");
        db.execSQL("CREATE TABLE pending_actions (clientActionId TEXT PRIMARY KEY, actionType TEXT, " +
                "payload TEXT, status TEXT, createdAt TEXT, errorCode TEXT)");
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE demo_state (key TEXT PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE drafts (draftId TEXT PRIMARY KEY, json TEXT, createdAt TEXT, updatedAt TEXT)");
        db.execSQL("CREATE TABLE photo_visibility (entityType TEXT, entityId TEXT, visible INTEGER NOT NULL, updatedAt TEXT, PRIMARY KEY(entityType, entityId))");
    }

    /**
     * The steps are cumulative and run in order. For example, oldV 3 runs the 4, 5, 6 and 7 steps,
     * and oldV 1 runs all of them. The 3 step must come before the 4 step because step 4 encrypts
     * rows in drafts, which step 3 creates.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        if (oldV < 2) {
            db.execSQL("CREATE TABLE IF NOT EXISTS cached_applications (applicationId TEXT PRIMARY KEY, json TEXT, updatedAt TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS cached_notifications (notificationId TEXT PRIMARY KEY, json TEXT, createdAt TEXT)");
        }
        if (oldV < 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS drafts (draftId TEXT PRIMARY KEY, json TEXT, createdAt TEXT, updatedAt TEXT)");
        }
        if (oldV < 4) {
            // Runs once, when upgrading from below version 4, and converts rows written as plain
            // JSON to the encrypted form that the read methods decrypt.
            encryptColumn(db, "cached_applications", "applicationId", "json");
            encryptColumn(db, "cached_notifications", "notificationId", "json");
            encryptColumn(db, "pending_actions", "clientActionId", "payload");
            encryptColumn(db, "drafts", "draftId", "json");
        }
        if (oldV < 5) {
            db.execSQL("CREATE TABLE IF NOT EXISTS saved_candidates (workerId TEXT PRIMARY KEY, json TEXT, savedAt TEXT)");
        }
        if (oldV < 6) {
            db.execSQL("CREATE TABLE IF NOT EXISTS cached_recommended_workers (workerId TEXT PRIMARY KEY, json TEXT, updatedAt TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS cached_profile (profileId TEXT PRIMARY KEY, json TEXT, updatedAt TEXT)");
        }
        if (oldV < 7) {
            db.execSQL("CREATE TABLE IF NOT EXISTS photo_visibility (entityType TEXT, entityId TEXT, visible INTEGER NOT NULL, updatedAt TEXT, PRIMARY KEY(entityType, entityId))");
        }
    }

    /**
     * Returns false for null or empty keys, for a missing row and for any stored value other than
     * 1, so visibility must be switched on explicitly.
     */
    public boolean isPhotoVisible(String entityType, String entityId) {
        if (entityType == null || entityId == null || entityType.isEmpty() || entityId.isEmpty()) return false;
        try (Cursor c = getReadableDatabase().query("photo_visibility", new String[]{"visible"}, "entityType = ? AND entityId = ?", new String[]{entityType, entityId}, null, null, null)) {
            return c.moveToFirst() && c.getInt(0) == 1;
        }
    }

    /**
     * The row is keyed on the (entityType, entityId) pair, so REPLACE overwrites the earlier flag
     * and timestamp for that pair. Null or empty keys are ignored without writing anything.
     */
    public void setPhotoVisible(String entityType, String entityId, boolean visible) {
        if (entityType == null || entityId == null || entityType.isEmpty() || entityId.isEmpty()) return;
        ContentValues cv = new ContentValues();
        cv.put("entityType", entityType);
        cv.put("entityId", entityId);
        cv.put("visible", visible ? 1 : 0);
        cv.put("updatedAt", String.valueOf(System.currentTimeMillis()));
        getWritableDatabase().insertWithOnConflict("photo_visibility", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Encrypts plain-text values in place; values already prefixed "v1:" are skipped. */
    private void encryptColumn(SQLiteDatabase db, String table, String idCol, String dataCol) {
        // Failures are swallowed at two levels. A row that fails to encrypt keeps its plain value
        // and the loop carries on, and a failing query, such as one on a table that does not
        // exist, makes the whole call a no-op.
        try (Cursor c = db.query(table, new String[]{idCol, dataCol}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                String id = c.getString(0);
                String raw = c.getString(1);
                if (id == null || raw == null || raw.startsWith("v1:")) continue;
                try {
                    ContentValues cv = new ContentValues();
                    cv.put(dataCol, CryptoHelper.encrypt(raw));
                    db.update(table, cv, idCol + " = ?", new String[]{id});
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    // ----- Jobs cache -----

    public void cacheJobs(List<Job> jobs) {
        // All rows are written in one transaction, so a failure partway through rolls back the
        // whole batch. Job JSON is stored unencrypted, unlike the other cached entities.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Job j : jobs) {
                ContentValues cv = new ContentValues();
                cv.put("jobId", j.jobId);
                cv.put("json", j.toJson().toString());
                cv.put("updatedAt", j.updatedAt);
                db.insertWithOnConflict("cached_jobs", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public List<Job> getCachedJobs() {
        List<Job> out = new ArrayList<>();
        // updatedAt is a TEXT column, so "updatedAt DESC" orders rows by string comparison.
        try (Cursor c = getReadableDatabase().query("cached_jobs", new String[]{"json"}, null, null, null, null, "updatedAt DESC")) {
            while (c.moveToNext()) {
                // A row whose JSON fails to parse is skipped without an error, so the returned
                // list can be shorter than the table. An empty table yields an empty list, not
                // null.
                try { out.add(Job.fromJson(new JSONObject(c.getString(0)))); } catch (Exception ignored) {}
            }
        }
        return out;
    }

    public void deleteCachedJob(String jobId) {
        getWritableDatabase().delete("cached_jobs", "jobId = ?", new String[]{jobId});
    }

    public Job getCachedJob(String jobId) {
        // Returns null both when no row exists and when the stored JSON cannot be parsed.
        try (Cursor c = getReadableDatabase().query("cached_jobs", new String[]{"json"}, "jobId = ?", new String[]{jobId}, null, null, null)) {
            if (!c.moveToFirst()) return null;
            try { return Job.fromJson(new JSONObject(c.getString(0))); } catch (Exception ignored) { return null; }
        }
    }

    // ----- Applications cache -----

    public void cacheApplications(List<Application> apps) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Application a : apps) {
                // The earlier cached copy is read on the same handle, inside this transaction, and
                // merged into the incoming object before it is written. This means the caller's
                // Application instances are modified by this call. An unreadable old row yields
                // null, and the incoming object is then written unchanged.
                Application existing = getCachedApplication(db, a.applicationId);
                if (existing != null) a.mergeFrom(existing);
                ContentValues cv = new ContentValues();
                cv.put("applicationId", a.applicationId);
                cv.put("json", CryptoHelper.encrypt(a.toJson().toString()));
                cv.put("updatedAt", a.updatedAt);
                db.insertWithOnConflict("cached_applications", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Takes the database handle explicitly so that cacheApplications can read within its open
     * transaction. Returns null for an empty id, a missing row, or a payload that fails to decrypt
     * or parse.
     */
    private Application getCachedApplication(SQLiteDatabase db, String applicationId) {
        if (applicationId == null || applicationId.isEmpty()) return null;
        try (Cursor c = db.query("cached_applications", new String[]{"json"}, "applicationId = ?", new String[]{applicationId}, null, null, null)) {
            if (!c.moveToFirst()) return null;
            try { return Application.fromJson(new JSONObject(CryptoHelper.decrypt(c.getString(0)))); } catch (Exception ignored) { return null; }
        }
    }

    public List<Application> getCachedApplications() {
        List<Application> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("cached_applications", new String[]{"json"}, null, null, null, null, "updatedAt DESC")) {
            while (c.moveToNext()) {
                try { out.add(Application.fromJson(new JSONObject(CryptoHelper.decrypt(c.getString(0))))); } catch (Exception ignored) {}
            }
        }
        return out;
    }

    // ----- Notification cache -----

    public void cacheNotifications(List<AppNotification> items) {
        // Upserts by notificationId in one transaction. Notifications already in the table but
        // absent from this list are kept.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (AppNotification n : items) {
                ContentValues cv = new ContentValues();
                cv.put("notificationId", n.notificationId);
                cv.put("json", CryptoHelper.encrypt(n.toJson().toString()));
                cv.put("createdAt", n.createdAt);
                db.insertWithOnConflict("cached_notifications", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public List<AppNotification> getCachedNotifications() {
        List<AppNotification> out = new ArrayList<>();
        // Newest first by the createdAt text. Entries that fail to decrypt or parse are dropped
        // from the result.
        try (Cursor c = getReadableDatabase().query("cached_notifications", new String[]{"json"}, null, null, null, null, "createdAt DESC")) {
            while (c.moveToNext()) {
                try { out.add(AppNotification.fromJson(new JSONObject(CryptoHelper.decrypt(c.getString(0))))); } catch (Exception ignored) {}
            }
        }
        return out;
    }

    public void deleteCachedNotification(String notificationId) {
        getWritableDatabase().delete("cached_notifications", "notificationId = ?", new String[]{notificationId});
    }

    public void clearCachedNotifications() {
        // Deletes every cached notification. Other tables are untouched.
        getWritableDatabase().delete("cached_notifications", null, null);
    }

    // ----- Saved candidates — local bookmarks -----

    /** Save or unsave a candidate by worker id. Whole worker payload is cached. */
    public void setSavedCandidate(RecommendedWorker w, boolean save) {
        // Unsaving deletes by workerId and returns at once, so the worker JSON is only needed when
        // saving.
        SQLiteDatabase db = getWritableDatabase();
        if (!save) { db.delete("saved_candidates", "workerId = ?", new String[]{w.workerId}); return; }
        try {
            ContentValues cv = new ContentValues();
            cv.put("workerId", w.workerId);
            cv.put("json", CryptoHelper.encrypt(w.toJson().toString()));
            cv.put("savedAt", String.valueOf(System.currentTimeMillis()));
            // Re-saving a worker replaces its row and resets savedAt, which moves it to the top of
            // getSavedCandidates. Any failure while saving is swallowed, so the caller gets no
            // signal.
            db.insertWithOnConflict("saved_candidates", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ignored) {}
    }

    public List<RecommendedWorker> getSavedCandidates() {
        List<RecommendedWorker> out = new ArrayList<>();
        // The savedAt values are millisecond strings written by setSavedCandidate, and the list is
        // ordered by them, newest first.
        try (Cursor c = getReadableDatabase().query("saved_candidates", new String[]{"json"}, null, null, null, null, "savedAt DESC")) {
            while (c.moveToNext()) {
                try { out.add(RecommendedWorker.fromJson(new JSONObject(CryptoHelper.decrypt(c.getString(0))))); } catch (Exception ignored) {}
            }
        }
        return out;
    }

    // ----- Cached recommended workers and profile -----

    public void cacheRecommendedWorkers(List<RecommendedWorker> workers) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Earlier rows are not deleted, so workers from a previous call that are missing from
            // this list remain. They carry smaller times and therefore list after the new batch.
            long now = System.currentTimeMillis();
            int rank = 0;
            for (RecommendedWorker w : workers) {
                ContentValues cv = new ContentValues();
                cv.put("workerId", w.workerId);
                cv.put("json", CryptoHelper.encrypt(w.toJson().toString()));
                // Rows written in one call share one base time, stepped down by position, so the
                // given order is kept and the most recently cached workers list first.
                cv.put("updatedAt", String.valueOf(now - rank++));
                db.insertWithOnConflict("cached_recommended_workers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public List<RecommendedWorker> getCachedRecommendedWorkers() {
        List<RecommendedWorker> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("cached_recommended_workers", new String[]{"json"}, null, null, null, null, "updatedAt DESC")) {
            while (c.moveToNext()) {
                try { out.add(RecommendedWorker.fromJson(new JSONObject(CryptoHelper.decrypt(c.getString(0))))); } catch (Exception ignored) {}
            }
        }
        return out;
    }

    public void cacheProfile(User user) {
        // A user without an id is ignored, because the id is the row key that getCachedProfile
        // looks up.
        if (user == null || user.userId == null || user.userId.isEmpty()) return;
        ContentValues cv = new ContentValues();
        cv.put("profileId", user.userId);
        cv.put("json", CryptoHelper.encrypt(user.toJson().toString()));
        cv.put("updatedAt", String.valueOf(System.currentTimeMillis()));
        getWritableDatabase().insertWithOnConflict("cached_profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public User getCachedProfile(String userId) {
        if (userId == null || userId.isEmpty()) return null;
        try (Cursor c = getReadableDatabase().query("cached_profile", new String[]{"json"}, "profileId = ?", new String[]{userId}, null, null, null)) {
            // Any failure to decrypt or parse falls through to the catch, so the method returns
            // null just as it does for a missing row.
            if (c.moveToFirst()) return User.fromJson(new JSONObject(CryptoHelper.decrypt(c.getString(0))));
        } catch (Exception ignored) {}
        return null;
    }

    // ----- Saved jobs -----

    public void setSaved(String jobId, boolean saved) {
        SQLiteDatabase db = getWritableDatabase();
        if (saved) {
            ContentValues cv = new ContentValues();
            cv.put("jobId", jobId);
            // Every bookmark goes into the "general" folder. No method here writes any other
            // folder value or reads the folder back.
            cv.put("folder", "general");
            cv.put("createdAt", String.valueOf(System.currentTimeMillis()));
            // Saving a job that is already saved replaces its row and refreshes createdAt, which
            // moves it to the top of getSavedJobIds.
            db.insertWithOnConflict("saved_jobs", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db.delete("saved_jobs", "jobId = ?", new String[]{jobId});
        }
    }

    public boolean isSaved(String jobId) {
        // Returns true only if a row exists for the id. The folder value does not matter.
        try (Cursor c = getReadableDatabase().query("saved_jobs", new String[]{"jobId"}, "jobId = ?", new String[]{jobId}, null, null, null)) {
            return c.moveToFirst();
        }
    }

    public List<String> getSavedJobIds() {
        List<String> out = new ArrayList<>();
        // Returns only the ids, most recently saved first. Callers combine them with getCachedJob
        // to get full jobs.
        try (Cursor c = getReadableDatabase().query("saved_jobs", new String[]{"jobId"}, null, null, null, null, "createdAt DESC")) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    // ----- Pending outbox -----

    /** Stores an action; re-enqueueing the same clientActionId replaces the stored row. */
    public boolean enqueue(PendingAction a) {
        ContentValues cv = new ContentValues();
        cv.put("clientActionId", a.clientActionId);
        cv.put("actionType", a.actionType);
        cv.put("payload", CryptoHelper.encrypt(a.payloadJson));
        cv.put("status", a.status);
        cv.put("createdAt", a.createdAt);
        cv.put("errorCode", a.errorCode);
        // REPLACE also overwrites status and errorCode, so re-enqueueing an action marked rejected
        // puts it back under whatever status the new object carries. insertWithOnConflict returns
        // -1 on failure, which becomes false here.
        long id = getWritableDatabase().insertWithOnConflict("pending_actions", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        return id != -1;
    }

    public List<PendingAction> getPendingActions() {
        List<PendingAction> out = new ArrayList<>();
        // Only rows with status exactly 'pending' are returned, oldest createdAt first by text
        // order, so queued actions are replayed in the order they were created.
        try (Cursor c = getReadableDatabase().query("pending_actions", null, "status = 'pending'", null, null, null, "createdAt ASC")) {
            while (c.moveToNext()) {
                PendingAction a = new PendingAction();
                a.clientActionId = c.getString(c.getColumnIndexOrThrow("clientActionId"));
                a.actionType = c.getString(c.getColumnIndexOrThrow("actionType"));
                a.payloadJson = CryptoHelper.decrypt(c.getString(c.getColumnIndexOrThrow("payload")));
                // A row whose payload decrypts to null is left out of the list but stays in the
                // table, so getPendingCount can be larger than this list.
                if (a.payloadJson == null) continue;
                a.status = c.getString(c.getColumnIndexOrThrow("status"));
                a.createdAt = c.getString(c.getColumnIndexOrThrow("createdAt"));
                a.errorCode = c.getString(c.getColumnIndexOrThrow("errorCode"));
                out.add(a);
            }
        }
        return out;
    }

    public int getPendingCount() {
        // Counts rows with status 'pending' without decrypting them.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM pending_actions WHERE status = 'pending'", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public int getReviewCount() {
        // Counts rows that ended as 'rejected' or 'conflict'. These leave the pending list but
        // stay stored until removeAction deletes them.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM pending_actions WHERE status IN ('rejected', 'conflict')", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Changing the status away from 'pending' takes the action out of getPendingActions without
     * deleting it. For example, status 'conflict' moves it from getPendingCount to getReviewCount.
     * An unknown id updates no rows.
     */
    public void markActionDone(String clientActionId, String status, String errorCode) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        cv.put("errorCode", errorCode);
        getWritableDatabase().update("pending_actions", cv, "clientActionId = ?", new String[]{clientActionId});
    }

    public void removeAction(String clientActionId) {
        // Deletes the row whatever its status. This is the only method here that drops a single
        // outbox entry.
        getWritableDatabase().delete("pending_actions", "clientActionId = ?", new String[]{clientActionId});
    }

    // ----- Offline drafts (not-yet-published jobs) -----

    public void saveDraft(Job job) {
        // The draft is keyed by the job's own jobId, so saving the same job again overwrites its
        // draft rather than adding a second one.
        ContentValues cv = new ContentValues();
        cv.put("draftId", job.jobId);
        cv.put("json", CryptoHelper.encrypt(job.toJson().toString()));
        cv.put("createdAt", job.createdAt);
        cv.put("updatedAt", job.updatedAt);
        getWritableDatabase().insertWithOnConflict("drafts", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public java.util.List<Job> getDrafts() {
        java.util.List<Job> out = new java.util.ArrayList<>();
        // Most recently updated drafts come first. Drafts that fail to decrypt or parse are
        // skipped.
        try (Cursor c = getReadableDatabase().query("drafts", new String[]{"json"}, null, null, null, null, "updatedAt DESC")) {
            while (c.moveToNext()) {
                try { out.add(Job.fromJson(new JSONObject(CryptoHelper.decrypt(c.getString(0))))); } catch (Exception ignored) {}
            }
        }
        return out;
    }

    public Job getDraft(String draftId) {
        // Returns null both when no draft has this id and when its payload cannot be decrypted or
        // parsed.
        try (Cursor c = getReadableDatabase().query("drafts", new String[]{"json"}, "draftId = ?", new String[]{draftId}, null, null, null)) {
            if (!c.moveToFirst()) return null;
            try { return Job.fromJson(new JSONObject(CryptoHelper.decrypt(c.getString(0)))); } catch (Exception ignored) { return null; }
        }
    }

    public void deleteDraft(String draftId) {
        getWritableDatabase().delete("drafts", "draftId = ?", new String[]{draftId});
    }

    public int getDraftCount() {
        // Counts raw rows, so unreadable drafts that getDrafts skips are still included.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM drafts", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Queued actions of any status plus unpublished drafts. */
    public int getOfflineWorkCount() {
        // Both counts come from one SELECT, so the total reflects a single read of both tables.
        // Actions already marked done, rejected or conflict still count until they are removed.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT (SELECT COUNT(*) FROM pending_actions) + (SELECT COUNT(*) FROM drafts)", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    // ----- Meta + demo state -----

    public void setMeta(String key, String value) {
        // An existing key's value is replaced.
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        getWritableDatabase().insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getMeta(String key) {
        // Returns null when the key has no row.
        try (Cursor c = getReadableDatabase().query("meta", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * The array is stored as plain text under the key and replaces any earlier value for that key.
     */
    public void setDemoState(String key, JSONArray data) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("json", data.toString());
        getWritableDatabase().insertWithOnConflict("demo_state", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null for a missing key or for JSON that no longer parses.
     */
    public JSONArray getDemoState(String key) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.query("demo_state", new String[]{"json"}, "key = ?", new String[]{key}, null, null, null)) {
            if (c.moveToFirst()) return new JSONArray(c.getString(0));
        } catch (Exception ignored) {}
        return null;
    }

    /** Removes cached account data and meta, keeping the offline owner id and publish:* entries. */
    public void clearUserData() {
        clearAccountCaches(true);
    }

    /** Removes cached account data and all meta except the offline owner id. */
    public void clearAccountData() {
        clearAccountCaches(false);
    }

    /**
     * Both variants leave saved_candidates, drafts, pending_actions and photo_visibility untouched
     * and run in one transaction. With keepPublishMeta true, a meta key such as "publish:abc"
     * survives; with false, it is deleted, and only offline_owner_user_id remains.
     */
    private void clearAccountCaches(boolean keepPublishMeta) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("cached_jobs", null, null);
            db.delete("cached_applications", null, null);
            db.delete("cached_notifications", null, null);
            db.delete("cached_recommended_workers", null, null);
            db.delete("cached_profile", null, null);
            db.delete("saved_jobs", null, null);
            db.delete("demo_state", null, null);
            // SQLite's LIKE is case-insensitive for ASCII, so keys starting with "PUBLISH:" are
            // kept as well.
            if (keepPublishMeta) db.delete("meta", "key != ? AND key NOT LIKE ?", new String[]{"offline_owner_user_id", "publish:%"});
            else db.delete("meta", "key != ?", new String[]{"offline_owner_user_id"});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Clears only the five downloaded caches. Bookmarks, meta, demo state and offline work stay.
     * No transaction is used, so a failure partway through leaves the earlier tables already
     * emptied.
     */
    public void clearDownloadedCache() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("cached_jobs", null, null);
        db.delete("cached_applications", null, null);
        db.delete("cached_notifications", null, null);
        db.delete("cached_recommended_workers", null, null);
        db.delete("cached_profile", null, null);
    }


    /** Clears queued writes, unpublished drafts and publish:* metadata. */
    public void clearPendingAndDrafts() {
        // Deletes the whole outbox whatever each action's status, every draft, and the publish:*
        // meta keys together in one transaction, so either all three are cleared or none.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("pending_actions", null, null);
            db.delete("drafts", null, null);
            db.delete("meta", "key LIKE ?", new String[]{"publish:%"});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
}
