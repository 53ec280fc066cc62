/*
 * Holds one recommended worker as a plain mutable record and converts it to and from org.json
 * objects. fromJson gives every field a default when its key is missing, so lists come back empty
 * rather than null and the nullable Integers stay null when absent. toJson omits those null
 * Integers and writes a missing reaction as JSON null, so a record written by toJson reads back
 * through fromJson with the same nullability. locationText and salaryText build display strings
 * from the location and salary fields.
 */
package com.valvivan.job.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A worker recommended to a company. */
public class RecommendedWorker {

    public String workerId;
    public String userId;
    public String workerName;
    public String headline;

    public String description;
    public String availability;
    public String phone;
    public String contactPreference;

    public String city;
    public String provinceName;
    public String municipalityName;

    public List<String> skills = new ArrayList<>();
    public Integer experienceYears;
    public List<String> workModes = new ArrayList<>();
    public Integer salaryMin, salaryMax;

    public int profilePercent;
    public double ratingAverage;
    public int ratingTotal;

    public int matchPercent;
    public List<String> matchReasons = new ArrayList<>();

    public String matchedOfferId;     // the offer the worker matched, "" if none
    public String matchedOfferTitle;

    public boolean saved;
    public boolean invited;
    public String invitedOfferId = "";

    public String photoUrl = "";
    public String photoThumbUrl = "";

    public int likeCount, dislikeCount;
    public String myReaction;          // null when there is no reaction
    public int commentCount;

    /**
     * Municipality is shown only together with a province, so both non-empty gives "M, P". A
     * municipality without a province falls through to the province check and then to city, and a
     * null city yields an empty string.
     */
    public String locationText() {
        if (municipalityName != null && !municipalityName.isEmpty()
                && provinceName != null && !provinceName.isEmpty()) {
            return municipalityName + ", " + provinceName;
        }
        if (provinceName != null && !provinceName.isEmpty()) return provinceName;
        return city == null ? "" : city;
    }

    /**
     * Example: min 5000 and max 8000 gives "Salario: 5000–8000 CUP"; only max 8000 gives "Salario:
     * 8000 CUP"; both null gives "Salario: a convenir".
     */
    public String salaryText() {
        if (salaryMin == null && salaryMax == null) return "Salario: a convenir";
        if (salaryMin != null && salaryMax != null) return "Salario: " + salaryMin + "–" + salaryMax + " CUP";
        return "Salario: " + (salaryMin != null ? salaryMin : salaryMax) + " CUP";
    }

    /**
     * Any exception from put is swallowed and the partly filled object is returned. Null String
     * fields go through put as null, which org.json treats as removing the key, so they are absent
     * rather than JSON null.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("workerId", workerId);
            o.put("userId", userId);
            o.put("workerName", workerName);
            o.put("headline", headline);
            o.put("description", description);
            o.put("availability", availability);
            o.put("city", city);
            o.put("provinceName", provinceName);
            o.put("municipalityName", municipalityName);
            o.put("skills", Job.listToJson(skills));
            // Nullable Integers are written only when set, so nullableInt in fromJson restores an
            // unset one as null.
            if (experienceYears != null) o.put("experienceYears", experienceYears);
            o.put("workModes", Job.listToJson(workModes));
            if (salaryMin != null) o.put("salaryMin", salaryMin);
            if (salaryMax != null) o.put("salaryMax", salaryMax);
            o.put("phone", phone);
            o.put("contactPreference", contactPreference);
            o.put("profilePercent", profilePercent);
            o.put("ratingAverage", ratingAverage);
            o.put("ratingTotal", ratingTotal);
            o.put("matchPercent", matchPercent);
            o.put("matchReasons", Job.listToJson(matchReasons));
            o.put("matchedOfferId", matchedOfferId);
            o.put("matchedOfferTitle", matchedOfferTitle);
            o.put("saved", saved);
            o.put("invited", invited);
            o.put("invitedOfferId", invitedOfferId);
            o.put("photoUrl", photoUrl);
            o.put("photoThumbUrl", photoThumbUrl);
            o.put("likeCount", likeCount);
            o.put("dislikeCount", dislikeCount);
            // Written as explicit JSON null so the key is present; fromJson maps it back to Java
            // null.
            o.put("myReaction", myReaction == null ? JSONObject.NULL : myReaction);
            o.put("commentCount", commentCount);
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Expects a non-null object. workerName falls back to displayName, and then to "Trabajador"
     * when neither key is present.
     */
    public static RecommendedWorker fromJson(JSONObject o) {
        RecommendedWorker w = new RecommendedWorker();
        w.workerId = o.optString("workerId", "");
        w.userId = o.optString("userId", "");
        w.workerName = o.optString("workerName", o.optString("displayName", "Trabajador"));
        w.headline = o.optString("headline", "");
        w.description = o.optString("description", "");
        w.availability = o.optString("availability", "");
        w.city = o.optString("city", "");
        w.provinceName = o.optString("provinceName", "");
        w.municipalityName = o.optString("municipalityName", "");
        w.skills = strings(o.optJSONArray("skills"));
        w.experienceYears = nullableInt(o, "experienceYears");
        w.workModes = strings(o.optJSONArray("workModes"));
        w.salaryMin = nullableInt(o, "salaryMin");
        w.salaryMax = nullableInt(o, "salaryMax");
        w.phone = o.optString("phone", "");
        w.contactPreference = o.optString("contactPreference", "");
        w.profilePercent = o.optInt("profilePercent", 0);
        w.ratingAverage = o.optDouble("ratingAverage", 0);
        w.ratingTotal = o.optInt("ratingTotal", 0);
        w.matchPercent = o.optInt("matchPercent", 0);
        w.matchReasons = strings(o.optJSONArray("matchReasons"));
        w.matchedOfferId = o.optString("matchedOfferId", "");
        w.matchedOfferTitle = o.optString("matchedOfferTitle", "");
        w.saved = o.optBoolean("saved", false);
        w.invited = o.optBoolean("invited", false);
        w.invitedOfferId = o.optString("invitedOfferId", "");
        w.photoUrl = o.optString("photoUrl", "");
        w.photoThumbUrl = o.optString("photoThumbUrl", "");
        w.likeCount = o.optInt("likeCount", 0);
        w.dislikeCount = o.optInt("dislikeCount", 0);
        // isNull is tested before optString, so an explicit JSON null stays Java null, as the
        // field comment requires.
        w.myReaction = o.has("myReaction") && !o.isNull("myReaction") ? o.optString("myReaction") : null;
        w.commentCount = o.optInt("commentCount", 0);
        return w;
    }

    /**
     * Returns null for an absent or JSON-null key. A present value that optInt cannot convert
     * becomes 0, not null.
     */
    private static Integer nullableInt(JSONObject o, String k) {
        return o.has(k) && !o.isNull(k) ? o.optInt(k) : null;
    }

    /**
     * A null array yields an empty list, so skills, workModes and matchReasons are never null
     * after fromJson; each element is read with an empty-string fallback.
     */
    private static List<String> strings(JSONArray a) {
        List<String> l = new ArrayList<>();
        if (a == null) return l;
        for (int i = 0; i < a.length(); i++) l.add(a.optString(i, ""));
        return l;
    }
}
