/*
 * Gathers many string, boolean, Integer and list fields in one mutable object and moves them
 * between memory and a profile JSON object. copy makes a snapshot whose lists are separate.
 * toProfileJson serialises most fields with org.json, and fromProfileJson rebuilds an instance
 * from such JSON, filling gaps with empty strings, false or null. Because toProfileJson skips some
 * fields and drops nulls, a round trip through both methods does not give back an identical
 * object.
 */
package com.valvivan.job.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterRequest {
    public String role;
    public String email;
    public String password;
    public String googleIdToken;
    public String displayName;
    public boolean termsAccepted;
    public String phone;
    public String gender;
    public String birthDate;
    public String city;
    public String country;
    public String provinceCode;
    public String provinceName;
    public String municipalityCode;
    public String municipalityName;
    public String locality;
    public String mobilityScope;
    public boolean canRelocate;
    public boolean remoteAvailable;
    public String preferredSalaryPeriod;
    public String contactHours;
    public String contactPreference;
    public String orgType;
    public String headline;
    public List<String> skills = new ArrayList<>();
    public Integer experienceYears;
    public String availability;
    public List<String> workModes = new ArrayList<>();
    public Integer salaryMin;
    public Integer salaryMax;
    public String legalName;
    public String industry;
    public String size;
    public String description;
    public String website;

    /**
     * Copies field by field. Strings, Integers and booleans can be shared because they are
     * immutable or primitive, but skills and workModes get fresh ArrayLists, so adding to the
     * copy's lists leaves this object's lists unchanged. A field added to the class must also be
     * added here, or the copy will hold that field's default.
     */
    public RegisterRequest copy() {
        RegisterRequest copy = new RegisterRequest();
        copy.role = role; copy.email = email; copy.password = password; copy.googleIdToken = googleIdToken;
        copy.displayName = displayName; copy.termsAccepted = termsAccepted; copy.phone = phone;
        copy.gender = gender; copy.birthDate = birthDate; copy.city = city; copy.country = country;
        copy.provinceCode = provinceCode; copy.provinceName = provinceName; copy.municipalityCode = municipalityCode;
        copy.municipalityName = municipalityName; copy.locality = locality; copy.mobilityScope = mobilityScope;
        copy.canRelocate = canRelocate; copy.remoteAvailable = remoteAvailable; copy.preferredSalaryPeriod = preferredSalaryPeriod;
        copy.contactHours = contactHours; copy.contactPreference = contactPreference; copy.orgType = orgType;
        copy.headline = headline; copy.skills = new ArrayList<>(skills); copy.experienceYears = experienceYears;
        copy.availability = availability; copy.workModes = new ArrayList<>(workModes); copy.salaryMin = salaryMin;
        copy.salaryMax = salaryMax; copy.legalName = legalName; copy.industry = industry; copy.size = size;
        copy.description = description; copy.website = website;
        return copy;
    }

    /**
     * Writes every field except password, googleIdToken, provinceName and municipalityName. With
     * org.json, putting a null value removes the key, so a null string is absent from the result
     * rather than written as JSON null. For example, headline = null yields no "headline" key,
     * which fromProfileJson later reads back as "".
     */
    public JSONObject toProfileJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("role", role);
        json.put("email", email);
        json.put("displayName", displayName);
        json.put("termsAccepted", termsAccepted);
        json.put("phone", phone);
        json.put("city", city);
        json.put("gender", gender);
        json.put("birthDate", birthDate);
        json.put("country", country);
        json.put("provinceCode", provinceCode);
        json.put("municipalityCode", municipalityCode);
        json.put("locality", locality);
        json.put("mobilityScope", mobilityScope);
        json.put("canRelocate", canRelocate);
        json.put("remoteAvailable", remoteAvailable);
        json.put("preferredSalaryPeriod", preferredSalaryPeriod);
        json.put("contactHours", contactHours);
        json.put("contactPreference", contactPreference);
        json.put("orgType", orgType);
        json.put("headline", headline);
        // Lists become JSON arrays in their current order, and an empty list still yields []
        // rather than a missing key.
        json.put("skills", new JSONArray(skills));
        // The Integer fields are written only when set, so an absent key means no value was given.
        if (experienceYears != null) json.put("experienceYears", experienceYears);
        json.put("availability", availability);
        json.put("workModes", new JSONArray(workModes));
        if (salaryMin != null) json.put("salaryMin", salaryMin);
        if (salaryMax != null) json.put("salaryMax", salaryMax);
        json.put("legalName", legalName);
        json.put("industry", industry);
        json.put("size", size);
        json.put("description", description);
        json.put("website", website);
        return json;
    }

    /**
     * Builds a fresh request from a profile object. Absent string keys become "" and absent
     * booleans become false. Fields that toProfileJson never writes (password, googleIdToken,
     * provinceName, municipalityName) stay null. Example: {"role":"x","salaryMin":500} gives role
     * "x", salaryMin 500, salaryMax null and email "".
     */
    public static RegisterRequest fromProfileJson(JSONObject json) {
        RegisterRequest request = new RegisterRequest();
        request.role = json.optString("role", "");
        request.email = json.optString("email", "");
        request.displayName = json.optString("displayName", "");
        request.termsAccepted = json.optBoolean("termsAccepted", false);
        request.phone = json.optString("phone", "");
        request.city = json.optString("city", "");
        request.gender = json.optString("gender", "");
        request.birthDate = json.optString("birthDate", "");
        request.country = json.optString("country", "");
        request.provinceCode = json.optString("provinceCode", "");
        request.municipalityCode = json.optString("municipalityCode", "");
        request.locality = json.optString("locality", "");
        request.mobilityScope = json.optString("mobilityScope", "");
        request.canRelocate = json.optBoolean("canRelocate", false);
        request.remoteAvailable = json.optBoolean("remoteAvailable", false);
        request.preferredSalaryPeriod = json.optString("preferredSalaryPeriod", "");
        request.contactHours = json.optString("contactHours", "");
        request.contactPreference = json.optString("contactPreference", "");
        request.orgType = json.optString("orgType", "");
        request.headline = json.optString("headline", "");
        // A missing or non-array skills value leaves the list empty, and each element is read with
        // optString so items come through as strings.
        JSONArray skills = json.optJSONArray("skills");
        if (skills != null) for (int i = 0; i < skills.length(); i++) request.skills.add(skills.optString(i));
        // The has and isNull checks keep a missing or JSON null value as null instead of optInt's
        // fallback of 0. A present value that cannot be read as a number still becomes 0.
        request.experienceYears = json.has("experienceYears") && !json.isNull("experienceYears") ? json.optInt("experienceYears") : null;
        request.availability = json.optString("availability", "");
        JSONArray workModes = json.optJSONArray("workModes");
        if (workModes != null) for (int i = 0; i < workModes.length(); i++) request.workModes.add(workModes.optString(i));
        // Both salary bounds use the same null handling as experienceYears, each read on its own.
        request.salaryMin = json.has("salaryMin") && !json.isNull("salaryMin") ? json.optInt("salaryMin") : null;
        request.salaryMax = json.has("salaryMax") && !json.isNull("salaryMax") ? json.optInt("salaryMax") : null;
        request.legalName = json.optString("legalName", "");
        request.industry = json.optString("industry", "");
        request.size = json.optString("size", "");
        request.description = json.optString("description", "");
        request.website = json.optString("website", "");
        return request;
    }
}
