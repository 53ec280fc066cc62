/*
 * Stores a named job search with its notification settings, converts it to and from org.json, and
 * rebuilds its search criteria as a JobFilter. toFilter copies only the criteria, so filterId,
 * name, frequency and enabled stay on this object. fromJson supplies a default for every key. A
 * record saved by toJson with null fields therefore reads back with empty strings, "recent" sort,
 * "daily" frequency and enabled true.
 */
package com.valvivan.job.model;

import com.valvivan.job.data.JobFilter;

import org.json.JSONObject;

/** A saved job search. */
public class SavedSearch {
    public String filterId;
    public String name;
    public String query;
    public String category;
    public String workMode;
    public String contractType;
    public String city;
    public String provinceCode;
    public String municipalityCode;
    public String mobilityScope;
    public Integer minSalary, maxSalary;
    public boolean verifiedOnly, onlyWithSalary;
    public String sort = "recent";
    public String frequency;      // read as "daily" when missing
    public boolean enabled = true;

    /** Rebuilds the JobFilter this saved search represents. */
    public JobFilter toFilter() {
        JobFilter f = new JobFilter();
        f.q = query;
        f.category = category;
        f.workMode = workMode;
        f.contractType = contractType;
        f.city = city;
        f.provinceCode = provinceCode;
        f.municipalityCode = municipalityCode;
        f.mobilityScope = mobilityScope;
        f.minSalary = minSalary;
        f.maxSalary = maxSalary;
        f.verifiedOnly = verifiedOnly;
        f.onlyWithSalary = onlyWithSalary;
        // A null or empty sort becomes "recent", matching the field default and the fallback in
        // fromJson.
        f.sort = (sort == null || sort.isEmpty()) ? "recent" : sort;
        return f;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("filterId", filterId);
            o.put("name", name);
            o.put("query", query);
            o.put("category", category);
            o.put("workMode", workMode);
            o.put("contractType", contractType);
            o.put("city", city);
            o.put("provinceCode", provinceCode);
            o.put("municipalityCode", municipalityCode);
            o.put("mobilityScope", mobilityScope);
            // Salary bounds are omitted when null, so the has/isNull test in fromJson reads them
            // back as null.
            if (minSalary != null) o.put("minSalary", minSalary);
            if (maxSalary != null) o.put("maxSalary", maxSalary);
            o.put("verifiedOnly", verifiedOnly);
            o.put("onlyWithSalary", onlyWithSalary);
            o.put("sort", sort);
            // A null frequency is passed to put as null, which org.json drops from the object;
            // fromJson then supplies "daily".
            o.put("frequency", frequency);
            o.put("enabled", enabled);
        } catch (Exception ignored) {}
        return o;
    }

    public static SavedSearch fromJson(JSONObject o) {
        SavedSearch s = new SavedSearch();
        s.filterId = o.optString("filterId", "");
        s.name = o.optString("name", "");
        s.query = o.optString("query", "");
        s.category = o.optString("category", "");
        s.workMode = o.optString("workMode", "");
        s.contractType = o.optString("contractType", "");
        s.city = o.optString("city", "");
        s.provinceCode = o.optString("provinceCode", "");
        s.municipalityCode = o.optString("municipalityCode", "");
        s.mobilityScope = o.optString("mobilityScope", "");
        s.minSalary = o.has("minSalary") && !o.isNull("minSalary") ? o.optInt("minSalary") : null;
        s.maxSalary = o.has("maxSalary") && !o.isNull("maxSalary") ? o.optInt("maxSalary") : null;
        s.verifiedOnly = o.optBoolean("verifiedOnly", false);
        s.onlyWithSalary = o.optBoolean("onlyWithSalary", false);
        s.sort = o.optString("sort", "recent");
        s.frequency = o.optString("frequency", "daily");
        // A missing enabled key reads as true, the same as the field default.
        s.enabled = o.optBoolean("enabled", true);
        return s;
    }
}
