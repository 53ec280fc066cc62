/*
 * Holds the job search criteria as public fields that screens set directly, and carries them
 * between fragments by writing each field to a Bundle with toBundle and reading it back with
 * fromBundle. copy gives a separate instance, so one screen can change its filter without changing
 * another's. hasActiveFilters tells whether any narrowing criterion is set. mobilityScopeLabel
 * turns a stored mobility scope code into display text.
 */
package com.valvivan.job.data;

import android.os.Bundle;

/**
 * Estado del buscador de empleo.
 */
public class JobFilter {

    // Texto libre
    public String q;

    // Listas de opciones (null = todas)
    public String category;
    public String workMode;
    public String contractType;
    public String city;
    public String provinceCode;
    public String municipalityCode;
    public String mobilityScope; // mi_municipio | mi_provincia | cualquier_lugar | remoto | null
    public Integer minSalary;    // null = sin filtro
    public Integer maxSalary;
    public boolean verifiedOnly; // solo empresas verificadas
    public boolean onlyWithSalary;

    // Estado de la oferta
    public String status;

    // Filtro por empresa
    public String companyId;

    // Orden y match mínimo
    public String sort = "recent";
    /**
     * The defaults 0 and 20, and "recent" for sort, are repeated as fallbacks in fromBundle, so a
     * change here must also be made there.
     */
    public int minMatch = 0;
    public int limit = 20;

    public JobFilter() {}

    /**
     * Copies field by field, so a new field must be added here as well as in toBundle and
     * fromBundle. Sharing String and Integer references is harmless because both types are
     * immutable.
     */
    public JobFilter copy() {
        JobFilter c = new JobFilter();
        c.q = q;
        c.category = category;
        c.workMode = workMode;
        c.contractType = contractType;
        c.city = city;
        c.provinceCode = provinceCode;
        c.municipalityCode = municipalityCode;
        c.mobilityScope = mobilityScope;
        c.minSalary = minSalary;
        c.maxSalary = maxSalary;
        c.verifiedOnly = verifiedOnly;
        c.onlyWithSalary = onlyWithSalary;
        c.status = status;
        c.companyId = companyId;
        c.sort = sort;
        c.minMatch = minMatch;
        c.limit = limit;
        return c;
    }

    public boolean hasActiveFilters() {
        // An empty string counts the same as null. status, companyId, sort, minMatch and limit are
        // not checked, so a filter with only companyId set returns false.
        return !(q == null || q.isEmpty())
                || !(category == null || category.isEmpty())
                || !(workMode == null || workMode.isEmpty())
                || !(contractType == null || contractType.isEmpty())
                || !(city == null || city.isEmpty())
                || !(provinceCode == null || provinceCode.isEmpty())
                || !(municipalityCode == null || municipalityCode.isEmpty())
                || !(mobilityScope == null || mobilityScope.isEmpty())
                || minSalary != null
                || maxSalary != null
                || verifiedOnly
                || onlyWithSalary;
    }

    // Bundle helpers para pasar este filtro entre fragments
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("q", q);
        b.putString("category", category);
        b.putString("workMode", workMode);
        b.putString("contractType", contractType);
        b.putString("city", city);
        b.putString("provinceCode", provinceCode);
        b.putString("municipalityCode", municipalityCode);
        b.putString("mobilityScope", mobilityScope);
        // The salary keys are written only when the value is non-null, so a missing key stands for
        // null.
        if (minSalary != null) b.putInt("minSalary", minSalary);
        if (maxSalary != null) b.putInt("maxSalary", maxSalary);
        b.putBoolean("verifiedOnly", verifiedOnly);
        b.putBoolean("onlyWithSalary", onlyWithSalary);
        b.putString("status", status);
        b.putString("companyId", companyId);
        b.putString("sort", sort);
        b.putInt("minMatch", minMatch);
        b.putInt("limit", limit);
        return b;
    }

    public static JobFilter fromBundle(Bundle b) {
        JobFilter f = new JobFilter();
        // A null bundle gives a filter with only the field defaults.
        if (b == null) return f;
        f.q = b.getString("q");
        f.category = b.getString("category");
        f.workMode = b.getString("workMode");
        f.contractType = b.getString("contractType");
        f.city = b.getString("city");
        f.provinceCode = b.getString("provinceCode");
        f.municipalityCode = b.getString("municipalityCode");
        f.mobilityScope = b.getString("mobilityScope");
        // containsKey separates an unset salary from zero, because getInt on a missing key would
        // return 0.
        if (b.containsKey("minSalary")) f.minSalary = b.getInt("minSalary");
        if (b.containsKey("maxSalary")) f.maxSalary = b.getInt("maxSalary");
        f.verifiedOnly = b.getBoolean("verifiedOnly", false);
        f.onlyWithSalary = b.getBoolean("onlyWithSalary", false);
        f.status = b.getString("status");
        f.companyId = b.getString("companyId");
        // toBundle always writes sort. If it was null, this default turns it back into "recent"
        // after the round trip.
        f.sort = b.getString("sort", "recent");
        f.minMatch = b.getInt("minMatch", 0);
        f.limit = b.getInt("limit", 20);
        return f;
    }

    // Texto legible para un ámbito de movilidad
    public static String mobilityScopeLabel(String scope) {
        // A null scope gives an empty label. An unknown code such as "x" is returned unchanged as
        // "x".
        if (scope == null) return "";
        switch (scope) {
            case "mi_municipio": return "Solo mi municipio";
            case "mi_provincia": return "Toda mi provincia";
            case "cualquier_lugar": return "Cualquier lugar";
            case "remoto": return "Solo remoto";
            default: return scope;
        }
    }
}
