/*
 * Represents an account whose role string selects between a worker set and a company set of
 * profile fields. Shared identity, contact and photo fields sit at the top level. toJson writes
 * the top-level fields and nests the role's fields under "profile". fromJson reads them back,
 * filling missing keys with empty strings, zero or false and leaving absent Integers null. The two
 * conversion methods branch on role differently: a role that is neither value writes company
 * fields but reads none. locationText and orgTypeLabel turn stored names and codes into display
 * text.
 */
package com.valvivan.job.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A user account, worker or company. One class backs both roles; fields not relevant
 * to the role stay null/empty.
 */
public class User {

    public String userId;
    public String role;          // worker | company
    public String status;
    public String displayName;
    public String emailMasked;
    public String phone;         // contact phone
    public int unreadNotifications;

    /** Organization types a company can declare about itself. */
    public static final String[] ORG_TYPES = {
            "privada", "mipyme", "cooperativa", "tcp", "proyecto", "institucional"
    };

    /** Readable label for an orgType code; returns the code unchanged if unknown. */
    public static String orgTypeLabel(String code) {
        // A null code gives an empty string. Any code outside ORG_TYPES, including a different
        // case such as "Mipyme", falls to default and is returned unchanged.
        if (code == null) return "";
        switch (code) {
            case "privada":       return "Empresa privada";
            case "mipyme":        return "Mipyme";
            case "cooperativa":   return "Cooperativa";
            case "tcp":           return "Trabajador por cuenta propia";
            case "proyecto":      return "Proyecto de desarrollo local";
            case "institucional": return "Institución";
            default:              return code;
        }
    }

    // ---------------------------------------------------------------- worker fields
    public String workerId;
    /**
     * gender and birthDate start as empty strings, unlike the other worker Strings. They travel in
     * JSON under the keys genero and fechaNacimiento.
     */
    public String gender = "";
    public String birthDate = "";
    public String headline;
    public String city;
    public String country;
    public String provinceCode, provinceName;
    public String municipalityCode, municipalityName;
    public String locality;
    public String mobilityScope;
    public boolean canRelocate, remoteAvailable;
    public String preferredSalaryPeriod;
    public String contactHours;
    public String contactPreference; // how this worker prefers to be contacted
    public List<String> skills = new ArrayList<>();
    public Integer experienceYears;
    public String availability;
    public List<String> workModes = new ArrayList<>();
    public Integer salaryMin, salaryMax;
    public boolean hasCv;

    // ---------------------------------------------------------------- company fields
    public String companyId;
    public String legalName;
    public String industry;
    public String size;
    public String description;
    public String website;
    public boolean verified;
    public String verificationLevel;
    public String orgType;       // see ORG_TYPES

    // ---------------------------------------------------------------- photos & shared profile
    public String photoUrl = "";
    public String photoThumbUrl = "";
    public boolean hasLogo;
    /** Profile completeness percentage. */
    public int profilePercent;

    /**
     * Exact, case-sensitive match, so an empty or null role makes both checks false.
     */
    public boolean isWorker()  { return "worker".equals(role); }
    public boolean isCompany() { return "company".equals(role); }

    /** Best human-readable location string for the current user. */
    public String locationText() {
        // Municipality is used only alongside a non-empty province, giving "M, P". Otherwise
        // province alone is used, then city, and an empty string when all are null or empty.
        if (municipalityName != null && !municipalityName.isEmpty()
                && provinceName != null && !provinceName.isEmpty()) {
            return municipalityName + ", " + provinceName;
        }
        if (provinceName != null && !provinceName.isEmpty()) return provinceName;
        if (city != null && !city.isEmpty()) return city;
        return "";
    }

    // ---------------------------------------------------------------- JSON ↔ object

    /** Serializes this user to the shape `{ ..., profile: {...} }`. */
    public JSONObject toJson() {
        // Any exception from put is swallowed and the partly built object is returned.
        JSONObject o = new JSONObject();
        try {
            o.put("userId", userId);
            o.put("role", role);
            o.put("status", status);
            o.put("displayName", displayName);
            o.put("emailMasked", emailMasked);
            o.put("phone", phone);
            o.put("unreadNotifications", unreadNotifications);
            o.put("photoUrl", photoUrl);
            o.put("photoThumbUrl", photoThumbUrl);

            // Only one branch's fields go into the profile. Null String values are dropped by
            // org.json put rather than written as JSON null.
            JSONObject p = new JSONObject();
            // Any role other than "worker", including null or empty, takes the company branch,
            // whereas fromJson reads company fields only for role "company".
            if (isWorker()) {
                p.put("workerId", workerId);
                // Wire keys differ from the field names here; fromJson reads the same two keys.
                p.put("genero", gender);
                p.put("fechaNacimiento", birthDate);
                p.put("headline", headline);
                p.put("city", city);
                p.put("country", country);
                p.put("provinceCode", provinceCode);
                p.put("provinceName", provinceName);
                p.put("municipalityCode", municipalityCode);
                p.put("municipalityName", municipalityName);
                p.put("locality", locality);
                p.put("mobilityScope", mobilityScope);
                p.put("canRelocate", canRelocate);
                p.put("remoteAvailable", remoteAvailable);
                p.put("preferredSalaryPeriod", preferredSalaryPeriod);
                p.put("contactHours", contactHours);
                p.put("contactPreference", contactPreference);
                p.put("skills", Job.listToJson(skills));
                // Nullable Integers are omitted when unset, and the has/isNull tests in fromJson
                // read them back as null.
                if (experienceYears != null) p.put("experienceYears", experienceYears);
                p.put("availability", availability);
                p.put("workModes", Job.listToJson(workModes));
                if (salaryMin != null) p.put("salaryMin", salaryMin);
                if (salaryMax != null) p.put("salaryMax", salaryMax);
                p.put("hasCv", hasCv);
                p.put("profilePercent", profilePercent);
            } else {
                p.put("companyId", companyId);
                p.put("legalName", legalName);
                // displayName is written both at the top level and in the company profile;
                // fromJson prefers the profile copy when it is non-empty.
                p.put("displayName", displayName);
                p.put("industry", industry);
                p.put("size", size);
                p.put("description", description);
                p.put("city", city);
                p.put("country", country);
                p.put("provinceCode", provinceCode);
                p.put("provinceName", provinceName);
                p.put("municipalityCode", municipalityCode);
                p.put("municipalityName", municipalityName);
                p.put("locality", locality);
                p.put("contactHours", contactHours);
                p.put("website", website);
                p.put("verified", verified);
                p.put("verificationLevel", verificationLevel);
                p.put("orgType", orgType);
                p.put("hasLogo", hasLogo);
                p.put("profilePercent", profilePercent);
            }
            o.put("profile", p);
        } catch (Exception ignored) {}
        return o;
    }

    /** Inverse of {@link #toJson()} — tolerant of missing keys (defaults to empty/zero). */
    public static User fromJson(JSONObject o) {
        // Expects a non-null object. Top-level fields are read first because role decides which
        // profile branch runs below.
        User u = new User();
        u.userId = o.optString("userId", "");
        u.role = o.optString("role", "");
        u.status = o.optString("status", "");
        u.displayName = o.optString("displayName", "");
        u.emailMasked = o.optString("emailMasked", "");
        u.phone = o.optString("phone", "");
        u.unreadNotifications = o.optInt("unreadNotifications", 0);
        u.photoUrl = o.optString("photoUrl", "");
        u.photoThumbUrl = o.optString("photoThumbUrl", "");

        // A missing or non-object profile leaves every role field at its class default. That means
        // null for most role Strings, empty strings for gender and birthDate, and empty lists for
        // skills and workModes.
        JSONObject p = o.optJSONObject("profile");
        if (p != null) {
            if (u.isWorker()) {
                u.workerId = p.optString("workerId", "");
                u.gender = p.optString("genero", "");
                u.birthDate = p.optString("fechaNacimiento", "");
                u.headline = p.optString("headline", "");
                u.city = p.optString("city", "");
                u.country = p.optString("country", "");
                u.provinceCode = p.optString("provinceCode", "");
                u.provinceName = p.optString("provinceName", "");
                u.municipalityCode = p.optString("municipalityCode", "");
                u.municipalityName = p.optString("municipalityName", "");
                u.locality = p.optString("locality", "");
                u.mobilityScope = p.optString("mobilityScope", "");
                u.canRelocate = p.optBoolean("canRelocate", false);
                u.remoteAvailable = p.optBoolean("remoteAvailable", false);
                u.preferredSalaryPeriod = p.optString("preferredSalaryPeriod", "");
                u.contactHours = p.optString("contactHours", "");
                u.contactPreference = p.optString("contactPreference", "");
                u.skills = Job.jsonArrayToList(p.optJSONArray("skills"));
                // Absent or JSON null gives null, while a value optInt cannot convert becomes 0.
                u.experienceYears = p.has("experienceYears") && !p.isNull("experienceYears")
                        ? p.optInt("experienceYears") : null;
                u.availability = p.optString("availability", "");
                u.workModes = Job.jsonArrayToList(p.optJSONArray("workModes"));
                u.salaryMin = p.has("salaryMin") && !p.isNull("salaryMin") ? p.optInt("salaryMin") : null;
                u.salaryMax = p.has("salaryMax") && !p.isNull("salaryMax") ? p.optInt("salaryMax") : null;
                u.hasCv = p.optBoolean("hasCv", false);
                u.profilePercent = p.optInt("profilePercent", 0);
            } else if ("company".equals(u.role)) {
                u.companyId = p.optString("companyId", "");
                u.legalName = p.optString("legalName", "");
                // A non-empty profile displayName overrides the top-level one.
                if (!p.optString("displayName", "").isEmpty()) u.displayName = p.optString("displayName");
                u.industry = p.optString("industry", "");
                u.size = p.optString("size", "");
                u.description = p.optString("description", "");
                u.city = p.optString("city", "");
                u.country = p.optString("country", "");
                u.provinceCode = p.optString("provinceCode", "");
                u.provinceName = p.optString("provinceName", "");
                u.municipalityCode = p.optString("municipalityCode", "");
                u.municipalityName = p.optString("municipalityName", "");
                u.locality = p.optString("locality", "");
                u.contactHours = p.optString("contactHours", "");
                u.website = p.optString("website", "");
                u.verified = p.optBoolean("verified", false);
                u.verificationLevel = p.optString("verificationLevel", "");
                u.orgType = p.optString("orgType", "");
                u.hasLogo = p.optBoolean("hasLogo", false);
                u.profilePercent = p.optInt("profilePercent", 0);
            }
        }

        // Fall back to photo URLs nested under profile.
        if ((u.photoUrl == null || u.photoUrl.isEmpty()) && p != null) {
            u.photoUrl = p.optString("photoUrl", "");
        }
        if ((u.photoThumbUrl == null || u.photoThumbUrl.isEmpty()) && p != null) {
            u.photoThumbUrl = p.optString("photoThumbUrl", "");
        }
        return u;
    }
}
