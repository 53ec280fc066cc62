/*
 * Holds one job offer as public fields, filled from a server JSON object by fromJson and written
 * back by toJson under the same keys. Display helpers turn stored codes into Spanish text.
 * locationText and salaryText build summary lines from the location and salary fields. The static
 * label methods map period, work-mode, contract and status codes to labels, and map period and
 * work-mode labels back to codes. fromJson always leaves the list fields non-null. The nullable
 * Integer fields, applicationStatus and myReaction stay null when the source lacks them, and
 * salaryText and toJson both test for that.
 */
package com.valvivan.job.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Oferta pública publicada por una empresa.
 */
public class Job {

    public String jobId;
    public String companyId;
    public String companyName;
    /**
     * Starts as an empty string, so the owner id is never null even when fromJson finds none of
     * its three sources.
     */
    public String companyUserId = "";
    public String companyOwnerName = "";
    public boolean companyVerified;
    public String title;
    public String category;
    public String description;
    public List<String> responsibilities = new ArrayList<>();
    public List<String> requirements = new ArrayList<>();
    /**
     * Null means no minimum was given; toJson then leaves the key out instead of writing zero.
     */
    public Integer experienceMin;
    public List<String> languages = new ArrayList<>();
    public List<String> keywords = new ArrayList<>();
    public List<String> benefits = new ArrayList<>();
    public String city;
    /**
     * Also the fallback fromJson uses when the countryCode key is absent.
     */
    public String countryCode = "CU";
    public String provinceCode;
    public String provinceName;
    public String municipalityCode;
    public String municipalityName;
    public String locality;
    public String workMode;
    public String contractType;
    /**
     * salaryMin and salaryMax are nullable, and salaryText chooses its wording from which of the
     * two are set.
     */
    public Integer salaryMin;
    public Integer salaryMax;
    /**
     * Period code looked up by the label helpers against SALARY_PERIODS; fromJson falls back to
     * "mensual" when the key is absent.
     */
    public String salaryPeriod;
    public boolean includesFood;
    public boolean includesTransport;
    public boolean includesAccommodation;
    public boolean includesTips;
    public String paymentNotes;
    public String contactHours;
    public String startDate;
    public String status;
    public String archivedAt;
    public String archiveReason;
    public String publishedAt;
    public String expiresAt;
    public String createdAt;
    public String updatedAt;
    public boolean saved;
    public int matchScore;
    /**
     * Null when the key is missing or JSON null, and toJson then omits it.
     */
    public String applicationStatus;
    public String contactPhone;
    public boolean isSystem;
    /** URL de imagen de marca. */
    public String brandPhotoUrl = "";
    /** Etiqueta de marca. */
    public String brandLabel = "";
    public boolean whatsappEnabled;
    /** Valoración pública media de la empresa. */
    public double ratingAverage;
    public int ratingTotal;
    /** Foto principal de la oferta. */
    public String photoUrl = "";
    public String photoThumbUrl = "";
    /** Miniatura del perfil de la empresa (marca). */
    public String companyPhotoThumbUrl = "";
    public int likeCount;
    public int dislikeCount;
    /** Reacción del usuario actual, o null. */
    public String myReaction;
    public int commentCount;
    /** Solicitudes registradas en la app. */
    public int applicationCount = -1;
    /** Visitas al detalle. */
    public int viewCount;

    /**
     * Used by fromJson; fields without an initializer stay null until fromJson overwrites them.
     */
    public Job() {
    }

    /**
     * Marks the offer "published", so isActive returns true; with provinceName and
     * municipalityName left null, locationText falls through to city when city is non-empty.
     */
    public Job(String jobId, String title, String companyName, String city) {
        this.jobId = jobId;
        this.title = title;
        this.companyName = companyName;
        this.city = city;
        this.status = "published";
    }

    /**
     * Picks the most specific non-empty location: municipality with province, then province alone,
     * then municipality alone, then city, and finally a text based on work mode. Empty strings
     * count as missing, which matters because fromJson stores "" for absent keys. Example:
     * municipality "Playa" with province "La Habana" gives "Playa, La Habana".
     */
    public String locationText() {
        if (municipalityName != null && !municipalityName.isEmpty()
                && provinceName != null && !provinceName.isEmpty()) {
            // When the municipality has its province's name, ignoring case, only the province is
            // shown so the word is not printed twice.
            if (municipalityName.equalsIgnoreCase(provinceName)) {
                return provinceName;
            }
            return municipalityName + ", " + provinceName;
        }
        if (provinceName != null && !provinceName.isEmpty()) {
            return provinceName;
        }
        if (municipalityName != null && !municipalityName.isEmpty()) {
            return municipalityName;
        }
        if (city != null && !city.isEmpty()) {
            return city;
        }
        // With no location at all, only the "remoto" code gives "Remoto"; any other mode,
        // including null, gives "Sin ubicación".
        return "remoto".equals(workMode) ? "Remoto" : "Sin ubicación";
    }

    /**
     * Never returns null, so callers can show the result directly.
     */
    public String localityText() {
        return locality == null ? "" : locality;
    }

    /**
     * Builds the salary line in CUP from the two nullable bounds plus the period suffix. Example:
     * salaryMin 15000, salaryMax 25000 and period "quincenal" give "15 000 – 25 000 CUP/quincena".
     * Only salaryMax 8000 with a null period gives "Hasta 8 000 CUP/mes".
     */
    public String salaryText() {
        // The "a_convenir" period overrides any amounts that are set.
        if ("a_convenir".equals(salaryPeriod)) {
            return "A convenir";
        }
        String suffix = salaryPeriodSuffix(salaryPeriod);
        if (salaryMin != null && salaryMax != null) {
            return formatMoney(salaryMin) + " – " + formatMoney(salaryMax) + " CUP" + suffix;
        }
        if (salaryMin != null) {
            return "Desde " + formatMoney(salaryMin) + " CUP" + suffix;
        }
        if (salaryMax != null) {
            return "Hasta " + formatMoney(salaryMax) + " CUP" + suffix;
        }
        // Having no bounds at all is shown the same way as a negotiable period.
        return "A convenir";
    }

    /**
     * Null and unknown codes both fall back to the monthly suffix. The project and commission
     * suffixes start with a space because they are words rather than a unit after a slash.
     */
    public static String salaryPeriodSuffix(String period) {
        if (period == null) {
            return "/mes";
        }
        switch (period) {
            case "mensual":
                return "/mes";
            case "quincenal":
                return "/quincena";
            case "semanal":
                return "/semana";
            case "diario":
                return "/día";
            case "por_hora":
                return "/hora";
            case "por_proyecto":
                return " por proyecto";
            case "comision":
                return " por comisión";
            case "a_convenir":
                return "";
            default:
                return "/mes";
        }
    }

    /**
     * Ordered list of period codes. salaryPeriodLabels follows this order index for index, so a
     * position chosen among the labels maps to the code at the same position here.
     */
    public static final String[] SALARY_PERIODS = {
            "mensual", "quincenal", "semanal", "diario",
            "por_hora", "por_proyecto", "comision", "a_convenir"
    };

    /**
     * Null counts as monthly, while an unknown code is returned unchanged as its own label.
     */
    public static String salaryPeriodLabel(String period) {
        if (period == null) {
            return "Mensual";
        }
        switch (period) {
            case "mensual":
                return "Mensual";
            case "quincenal":
                return "Quincenal";
            case "semanal":
                return "Semanal";
            case "diario":
                return "Diario";
            case "por_hora":
                return "Por hora";
            case "por_proyecto":
                return "Por proyecto";
            case "comision":
                return "Comisión";
            case "a_convenir":
                return "A convenir";
            default:
                return period;
        }
    }

    /**
     * Builds a fresh array on each call, so callers may change it without touching SALARY_PERIODS.
     */
    public static String[] salaryPeriodLabels() {
        String[] labels = new String[SALARY_PERIODS.length];
        for (int i = 0; i < SALARY_PERIODS.length; i++) {
            labels[i] = salaryPeriodLabel(SALARY_PERIODS[i]);
        }
        return labels;
    }

    /**
     * Reverses salaryPeriodLabel for the codes in SALARY_PERIODS only. The match is exact and
     * case-sensitive, and null or an unmatched label gives "" rather than a default period.
     */
    public static String salaryPeriodFromLabel(String label) {
        if (label == null) {
            return "";
        }
        for (String period : SALARY_PERIODS) {
            if (salaryPeriodLabel(period).equals(label)) {
                return period;
            }
        }
        return "";
    }

    /**
     * Reverses workModeLabel for its four modes. The label is lowercased first, so "Híbrido" gives
     * "hibrido" and "Remoto" gives "remoto"; unknown text and null give "".
     */
    public static String workModeFromLabel(String label) {
        if (label == null) {
            return "";
        }
        String normalized = label.toLowerCase();
        if (normalized.equals("híbrido")) {
            return "hibrido";
        }
        if (normalized.equals("por zonas")) {
            return "por_zonas";
        }
        if (normalized.equals("presencial") || normalized.equals("remoto")) {
            return normalized;
        }
        return "";
    }

    /**
     * Formats with %,d in the root locale to get comma grouping, then swaps each comma for a
     * space; for example 1500000 becomes "1 500 000", and a negative value keeps its minus sign.
     */
    private static String formatMoney(int value) {
        return String.format(Locale.ROOT, "%,d", value).replace(',', ' ');
    }

    /**
     * Unknown codes are shown as they are, and null gives "".
     */
    public static String workModeLabel(String mode) {
        if (mode == null) {
            return "";
        }
        switch (mode) {
            case "presencial":
                return "Presencial";
            case "remoto":
                return "Remoto";
            case "hibrido":
                return "Híbrido";
            case "por_zonas":
                return "Por zonas";
            default:
                return mode;
        }
    }

    /**
     * Several codes share a label, for example "completo" and "tiempo_completo" both read "Tiempo
     * completo", so a label cannot be mapped back to a single code.
     */
    public static String contractLabel(String type) {
        if (type == null) {
            return "";
        }
        switch (type) {
            case "tiempo_completo":
            case "completo":
                return "Tiempo completo";
            case "medio_tiempo":
            case "parcial":
                return "Medio tiempo";
            case "temporal":
                return "Temporal";
            case "indefinido":
                return "Indefinido";
            case "practicas":
                return "Prácticas";
            case "por_proyecto":
            case "proyecto":
                return "Por proyecto";
            default:
                return type;
        }
    }

    /**
     * Follows the same rule as the other label helpers: an unknown status is shown raw and null
     * gives "".
     */
    public static String statusLabel(String status) {
        if (status == null) {
            return "";
        }
        switch (status) {
            case "draft":
                return "Borrador";
            case "published":
                return "Activa";
            case "paused":
                return "Pausada";
            case "closed":
                return "Cerrada";
            case "expired":
                return "Vencida";
            case "archived":
                return "Archivada";
            default:
                return status;
        }
    }

    public boolean isActive() {
        // Only "published" counts as active; "paused", "" and null do not.
        return "published".equals(status);
    }

    /** Cualquier estado salvo borrador. */
    public boolean hasHistory() {
        // Also true for a null or empty status, since only the exact "draft" code is excluded.
        return !"draft".equals(status);
    }

    /**
     * Converts each element with optString, so every element becomes its string form. A null array
     * gives an empty, mutable list, which keeps the list fields non-null after fromJson.
     */
    public static List<String> jsonArrayToList(JSONArray arr) {
        List<String> out = new ArrayList<>();
        if (arr == null) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            out.add(arr.optString(i, ""));
        }
        return out;
    }

    /**
     * A null list gives an empty array, so toJson always writes the list keys.
     */
    public static JSONArray listToJson(List<String> list) {
        JSONArray arr = new JSONArray();
        if (list != null) {
            for (String item : list) {
                arr.put(item);
            }
        }
        return arr;
    }

    /**
     * Reads every known key with a default, so a sparse object still gives a usable Job. The
     * nullable fields are read only after has and isNull checks, so an absent value stays null
     * instead of becoming 0 or text.
     */
    public static Job fromJson(JSONObject obj) {
        Job job = new Job();
        job.jobId = obj.optString("jobId", "");
        job.companyId = obj.optString("companyId", "");
        job.companyName = obj.optString("companyName", "");
        JSONObject company = obj.optJSONObject("company");
        // Owner id comes from companyUserId first, then ownerUserId, then the nested company's
        // userId; with none of them, the field keeps its "" initializer.
        if (obj.has("companyUserId") && !obj.isNull("companyUserId")) {
            job.companyUserId = obj.optString("companyUserId", "");
        } else if (obj.has("ownerUserId") && !obj.isNull("ownerUserId")) {
            job.companyUserId = obj.optString("ownerUserId", "");
        } else if (company != null) {
            job.companyUserId = company.optString("userId", "");
        }
        // Owner name prefers the explicit key, then the nested company's displayName. Both
        // fallbacks default to companyName, which is why companyName is read before this step.
        if (obj.has("companyOwnerName") && !obj.isNull("companyOwnerName")) {
            job.companyOwnerName = obj.optString("companyOwnerName", "");
        } else if (company != null) {
            job.companyOwnerName = company.optString("displayName", job.companyName);
        } else {
            job.companyOwnerName = job.companyName;
        }
        job.companyVerified = obj.optBoolean("companyVerified", false);
        job.title = obj.optString("title", "");
        job.category = obj.optString("category", "");
        job.description = obj.optString("description", "");
        // Each list field is replaced by a new list, so the empty lists from the initializers are
        // discarded.
        job.responsibilities = jsonArrayToList(obj.optJSONArray("responsibilities"));
        job.requirements = jsonArrayToList(obj.optJSONArray("requirements"));
        job.experienceMin = obj.has("experienceMin") && !obj.isNull("experienceMin")
                ? obj.optInt("experienceMin") : null;
        job.languages = jsonArrayToList(obj.optJSONArray("languages"));
        job.keywords = jsonArrayToList(obj.optJSONArray("keywords"));
        job.benefits = jsonArrayToList(obj.optJSONArray("benefits"));
        job.city = obj.optString("city", "");
        job.countryCode = obj.optString("countryCode", "CU");
        job.provinceCode = obj.optString("provinceCode", "");
        job.provinceName = obj.optString("provinceName", "");
        job.municipalityCode = obj.optString("municipalityCode", "");
        job.municipalityName = obj.optString("municipalityName", "");
        job.locality = obj.optString("locality", "");
        job.workMode = obj.optString("workMode", "");
        job.contractType = obj.optString("contractType", "");
        // Kept null when absent or JSON null, so salaryText can choose between a range, "Desde"
        // and "Hasta".
        job.salaryMin = obj.has("salaryMin") && !obj.isNull("salaryMin")
                ? obj.optInt("salaryMin") : null;
        job.salaryMax = obj.has("salaryMax") && !obj.isNull("salaryMax")
                ? obj.optInt("salaryMax") : null;
        // A missing period reads as monthly, matching salaryPeriodSuffix's null case.
        job.salaryPeriod = obj.optString("salaryPeriod", "mensual");
        job.includesFood = obj.optBoolean("includesFood", false);
        job.includesTransport = obj.optBoolean("includesTransport", false);
        job.includesAccommodation = obj.optBoolean("includesAccommodation", false);
        job.includesTips = obj.optBoolean("includesTips", false);
        job.paymentNotes = obj.optString("paymentNotes", "");
        job.contactHours = obj.optString("contactHours", "");
        job.startDate = obj.optString("startDate", "");
        // A missing status becomes "", which isActive treats as inactive and hasHistory as not a
        // draft.
        job.status = obj.optString("status", "");
        job.archivedAt = obj.optString("archivedAt", "");
        job.archiveReason = obj.optString("archiveReason", "");
        job.publishedAt = obj.optString("publishedAt", "");
        job.expiresAt = obj.optString("expiresAt", "");
        job.createdAt = obj.optString("createdAt", "");
        job.updatedAt = obj.optString("updatedAt", "");
        job.saved = obj.optBoolean("saved", false);
        job.matchScore = obj.optInt("matchScore", 0);
        job.applicationStatus = obj.has("applicationStatus") && !obj.isNull("applicationStatus")
                ? obj.optString("applicationStatus") : null;
        job.contactPhone = obj.optString("contactPhone", "");
        job.isSystem = obj.optBoolean("isSystem", false);
        job.brandPhotoUrl = obj.optString("brandPhotoUrl", "");
        job.brandLabel = obj.optString("brandLabel", "");
        job.whatsappEnabled = obj.optBoolean("whatsappEnabled", false);
        // An absent average reads as 0, the same value as a real average of zero.
        job.ratingAverage = obj.optDouble("ratingAverage", 0);
        job.ratingTotal = obj.optInt("ratingTotal", 0);
        job.photoUrl = obj.optString("photoUrl", "");
        job.photoThumbUrl = obj.optString("photoThumbUrl", "");
        job.companyPhotoThumbUrl = obj.optString("companyPhotoThumbUrl", "");
        job.likeCount = obj.optInt("likeCount", 0);
        job.dislikeCount = obj.optInt("dislikeCount", 0);
        job.myReaction = obj.has("myReaction") && !obj.isNull("myReaction")
                ? obj.optString("myReaction") : null;
        job.commentCount = obj.optInt("commentCount", 0);
        // Uses the same -1 default as the field initializer, which keeps an absent count distinct
        // from a real zero.
        job.applicationCount = obj.optInt("applicationCount", -1);
        // Negative view counts from the source are clamped to zero, and toJson clamps again on
        // output.
        job.viewCount = Math.max(0, obj.optInt("viewCount", 0));
        return job;
    }

    /**
     * Writes the fields under the keys fromJson reads, so a round trip keeps their values. The
     * nullable numbers and applicationStatus are omitted when null, while myReaction is written as
     * JSON null. Any put failure is ignored and the partly filled object is returned.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("jobId", jobId);
            o.put("companyId", companyId);
            o.put("companyName", companyName);
            o.put("companyUserId", companyUserId);
            o.put("companyOwnerName", companyOwnerName);
            o.put("companyVerified", companyVerified);
            o.put("title", title);
            o.put("category", category);
            o.put("description", description);
            o.put("responsibilities", listToJson(responsibilities));
            o.put("requirements", listToJson(requirements));
            // Null bounds are left out rather than written as 0, so fromJson reads them back as
            // null.
            if (experienceMin != null) {
                o.put("experienceMin", experienceMin);
            }
            o.put("languages", listToJson(languages));
            o.put("keywords", listToJson(keywords));
            o.put("benefits", listToJson(benefits));
            o.put("city", city);
            o.put("countryCode", countryCode);
            o.put("provinceCode", provinceCode);
            o.put("provinceName", provinceName);
            o.put("municipalityCode", municipalityCode);
            o.put("municipalityName", municipalityName);
            o.put("locality", locality);
            o.put("workMode", workMode);
            o.put("contractType", contractType);
            if (salaryMin != null) {
                o.put("salaryMin", salaryMin);
            }
            if (salaryMax != null) {
                o.put("salaryMax", salaryMax);
            }
            o.put("salaryPeriod", salaryPeriod);
            // The currency is always written as "CUP", matching salaryText; fromJson does not read
            // this key back.
            o.put("salaryCurrency", "CUP");
            o.put("includesFood", includesFood);
            o.put("includesTransport", includesTransport);
            o.put("includesAccommodation", includesAccommodation);
            o.put("includesTips", includesTips);
            o.put("paymentNotes", paymentNotes);
            o.put("contactHours", contactHours);
            o.put("startDate", startDate);
            o.put("status", status);
            o.put("archivedAt", archivedAt);
            o.put("archiveReason", archiveReason);
            o.put("publishedAt", publishedAt);
            o.put("expiresAt", expiresAt);
            o.put("createdAt", createdAt);
            o.put("updatedAt", updatedAt);
            o.put("saved", saved);
            o.put("matchScore", matchScore);
            if (applicationStatus != null) {
                o.put("applicationStatus", applicationStatus);
            }
            o.put("contactPhone", contactPhone);
            o.put("isSystem", isSystem);
            o.put("brandPhotoUrl", brandPhotoUrl);
            o.put("brandLabel", brandLabel);
            o.put("whatsappEnabled", whatsappEnabled);
            o.put("photoUrl", photoUrl);
            o.put("photoThumbUrl", photoThumbUrl);
            o.put("companyPhotoThumbUrl", companyPhotoThumbUrl);
            o.put("likeCount", likeCount);
            o.put("dislikeCount", dislikeCount);
            // Written as explicit JSON null rather than omitted, so readers that check has and
            // isNull, such as fromJson, see no reaction.
            o.put("myReaction", myReaction != null ? myReaction : JSONObject.NULL);
            o.put("commentCount", commentCount);
            o.put("applicationCount", applicationCount);
            o.put("viewCount", Math.max(0, viewCount));
            o.put("ratingAverage", ratingAverage);
            o.put("ratingTotal", ratingTotal);
        } catch (Exception ignored) {
        }
        return o;
    }
}
