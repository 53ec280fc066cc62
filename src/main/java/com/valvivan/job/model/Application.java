/*
 * Models one job application, carrying copied job, company and worker details next to the
 * application's own status, message and dates. fromJson and toJson map each field to a JSON key of
 * the same name, and workerSkills goes through Job's list helpers in both directions. The display
 * helpers turn the status code and the location fields into text. mergeFrom combines two copies of
 * the same application, keeping this object's non-empty values and filling gaps from the other.
 */
package com.valvivan.job.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Application {

    public String applicationId;
    public String jobId;
    public String jobTitle;
    public String jobCity;
    public String jobProvinceName;
    public String jobMunicipalityName;
    public String jobWorkMode;
    public String jobStatus;
    public String workerId;
    public String companyId;
    public String companyName;
    public boolean companyVerified;
    /** URL de la miniatura de la empresa o vacío. */
    public String companyPhotoThumbUrl = "";
    public String workerName;
    public String workerPhotoThumbUrl = "";
    public String workerHeadline;
    public String workerCity;
    public String workerProvinceName;
    public String workerMunicipalityName;
    public List<String> workerSkills = new ArrayList<>();
    /** Años de experiencia del trabajador. */
    public Integer workerExperienceYears;
    /** Puntuación de coincidencia; null si no viene. */
    public Integer matchScore;
    /** Nota interna sobre este candidato. */
    public String internalNote;
    public boolean hasCv;
    /**
     * Status code such as sent, reviewing, interview, hired, rejected or withdrawn; fromJson
     * defaults it to sent.
     */
    public String status;
    public String message;
    public String reminderSentAt;
    public String createdAt;
    public String updatedAt;

    /** Calificación promedio; 0 si no viene. */
    public double ratingAverage;
    /** Número de valoraciones recibidas. */
    public int ratingTotal;

    /** Etiqueta legible del estado. */
    public static String statusLabel(String s) {
        // A null code gives an empty label.
        if (s == null) return "";
        // Unknown codes fall through to default and are shown as received, e.g. "interview" gives
        // "Entrevista" while "archived" stays "archived"; "rejected" is labelled "Cerrado".
        switch (s) {
            case "sent":      return "Enviado";
            case "reviewing": return "En revisión";
            case "interview": return "Entrevista";
            case "hired":     return "Contratado";
            case "rejected":  return "Cerrado";
            case "withdrawn": return "Retirado";
            default:          return s;
        }
    }

    /**
     * Picks the most specific location: municipality and province when both are non-empty, e.g.
     * "Palma" and "Baleares" give "Palma, Baleares"; otherwise the province alone; otherwise
     * jobCity, or "" when it is null. A municipality without a province is dropped rather than
     * shown alone.
     */
    public String jobLocationText() {
        if (jobMunicipalityName != null && !jobMunicipalityName.isEmpty()
                && jobProvinceName != null && !jobProvinceName.isEmpty()) {
            return jobMunicipalityName + ", " + jobProvinceName;
        }
        if (jobProvinceName != null && !jobProvinceName.isEmpty()) {
            return jobProvinceName;
        }
        return jobCity != null ? jobCity : "";
    }

    /**
     * Same fallback order as jobLocationText, applied to the worker's municipality, province and
     * city fields.
     */
    public String workerLocationText() {
        if (workerMunicipalityName != null && !workerMunicipalityName.isEmpty()
                && workerProvinceName != null && !workerProvinceName.isEmpty()) {
            return workerMunicipalityName + ", " + workerProvinceName;
        }
        if (workerProvinceName != null && !workerProvinceName.isEmpty()) {
            return workerProvinceName;
        }
        return workerCity != null ? workerCity : "";
    }

    /**
     * Rellena campos vacíos de esta solicitud con los de otra.
     */
    public void mergeFrom(Application other) {
        // A null source leaves this object unchanged. applicationId, jobId, workerId, companyId,
        // status, updatedAt and both rating fields are never taken from other, so this object's
        // values for them stay even when empty.
        if (other == null) {
            return;
        }
        // A string is replaced only when it is null or empty here, so a non-empty value in this
        // object always wins; if both are empty, the other's value, possibly null, is taken.
        if (isEmpty(jobTitle)) {
            jobTitle = other.jobTitle;
        }
        if (isEmpty(jobCity)) {
            jobCity = other.jobCity;
        }
        if (isEmpty(jobProvinceName)) {
            jobProvinceName = other.jobProvinceName;
        }
        if (isEmpty(jobMunicipalityName)) {
            jobMunicipalityName = other.jobMunicipalityName;
        }
        if (isEmpty(jobWorkMode)) {
            jobWorkMode = other.jobWorkMode;
        }
        if (isEmpty(jobStatus)) {
            jobStatus = other.jobStatus;
        }
        if (isEmpty(companyName)) {
            companyName = other.companyName;
        }
        // Booleans can only go from false to true, acting as an OR, so companyVerified stays true
        // once either copy has it.
        if (!companyVerified) {
            companyVerified = other.companyVerified;
        }
        if (isEmpty(companyPhotoThumbUrl)) {
            companyPhotoThumbUrl = other.companyPhotoThumbUrl;
        }
        if (isEmpty(workerName)) {
            workerName = other.workerName;
        }
        if (isEmpty(workerPhotoThumbUrl)) {
            workerPhotoThumbUrl = other.workerPhotoThumbUrl;
        }
        if (isEmpty(workerHeadline)) {
            workerHeadline = other.workerHeadline;
        }
        if (isEmpty(workerCity)) {
            workerCity = other.workerCity;
        }
        if (isEmpty(workerProvinceName)) {
            workerProvinceName = other.workerProvinceName;
        }
        if (isEmpty(workerMunicipalityName)) {
            workerMunicipalityName = other.workerMunicipalityName;
        }
        // The list is assigned, not copied, so afterwards both objects share the same list
        // instance.
        if (workerSkills == null || workerSkills.isEmpty()) {
            workerSkills = other.workerSkills;
        }
        // Boxed numbers are filled only when null; a present value of 0 counts as set and is kept.
        if (workerExperienceYears == null) {
            workerExperienceYears = other.workerExperienceYears;
        }
        if (matchScore == null) {
            matchScore = other.matchScore;
        }
        if (isEmpty(internalNote)) {
            internalNote = other.internalNote;
        }
        if (!hasCv) {
            hasCv = other.hasCv;
        }
        if (isEmpty(message)) {
            message = other.message;
        }
        if (isEmpty(reminderSentAt)) {
            reminderSentAt = other.reminderSentAt;
        }
        if (isEmpty(createdAt)) {
            createdAt = other.createdAt;
        }
    }

    /**
     * Treats null and the empty string alike; a string of only spaces counts as non-empty.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Every string field defaults to an empty string when its key is missing, except status, which
     * defaults to "sent".
     */
    public static Application fromJson(JSONObject o) {
        Application a = new Application();
        a.applicationId = o.optString("applicationId", "");
        a.jobId = o.optString("jobId", "");
        a.jobTitle = o.optString("jobTitle", "");
        a.jobCity = o.optString("jobCity", "");
        a.jobProvinceName = o.optString("jobProvinceName", "");
        a.jobMunicipalityName = o.optString("jobMunicipalityName", "");
        a.jobWorkMode = o.optString("jobWorkMode", "");
        a.jobStatus = o.optString("jobStatus", "");
        a.workerId = o.optString("workerId", "");
        a.companyId = o.optString("companyId", "");
        a.companyName = o.optString("companyName", "");
        a.companyVerified = o.optBoolean("companyVerified", false);
        a.companyPhotoThumbUrl = o.optString("companyPhotoThumbUrl", "");
        a.workerName = o.optString("workerName", "");
        a.workerPhotoThumbUrl = o.optString("workerPhotoThumbUrl", "");
        a.workerHeadline = o.optString("workerHeadline", "");
        a.workerCity = o.optString("workerCity", "");
        a.workerProvinceName = o.optString("workerProvinceName", "");
        a.workerMunicipalityName = o.optString("workerMunicipalityName", "");
        a.workerSkills = Job.jsonArrayToList(o.optJSONArray("workerSkills"));
        // Presence is checked first so that a missing key or JSON null gives null instead of
        // optInt's 0; a present non-numeric value still yields 0.
        a.workerExperienceYears = o.has("workerExperienceYears") && !o.isNull("workerExperienceYears")
                ? o.optInt("workerExperienceYears") : null;
        a.matchScore = o.has("matchScore") && !o.isNull("matchScore") ? o.optInt("matchScore") : null;
        a.internalNote = o.optString("internalNote", "");
        a.hasCv = o.optBoolean("hasCv", false);
        a.status = o.optString("status", "sent");
        a.message = o.optString("message", "");
        a.reminderSentAt = o.optString("reminderSentAt", "");
        a.createdAt = o.optString("createdAt", "");
        a.updatedAt = o.optString("updatedAt", "");
        // A missing rating reads as an average of 0.0 and a total of 0.
        a.ratingAverage = o.optDouble("ratingAverage", 0.0);
        a.ratingTotal = o.optInt("ratingTotal", 0);
        return a;
    }

    /**
     * Exceptions from put are swallowed.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            // String fields that are null are left out by put, and fromJson then reads them back
            // as empty strings.
            o.put("applicationId", applicationId);
            o.put("jobId", jobId);
            o.put("jobTitle", jobTitle);
            o.put("jobCity", jobCity);
            o.put("jobProvinceName", jobProvinceName);
            o.put("jobMunicipalityName", jobMunicipalityName);
            o.put("jobWorkMode", jobWorkMode);
            o.put("jobStatus", jobStatus);
            o.put("workerId", workerId);
            o.put("companyId", companyId);
            o.put("companyName", companyName);
            o.put("companyVerified", companyVerified);
            o.put("companyPhotoThumbUrl", companyPhotoThumbUrl);
            o.put("workerName", workerName);
            o.put("workerPhotoThumbUrl", workerPhotoThumbUrl);
            o.put("workerHeadline", workerHeadline);
            o.put("workerCity", workerCity);
            o.put("workerProvinceName", workerProvinceName);
            o.put("workerMunicipalityName", workerMunicipalityName);
            // Skills go through Job.listToJson, the counterpart of the jsonArrayToList call in
            // fromJson.
            o.put("workerSkills", Job.listToJson(workerSkills));
            // The two optional numbers are written only when set, so fromJson reads them back as
            // null rather than 0.
            if (workerExperienceYears != null) o.put("workerExperienceYears", workerExperienceYears);
            if (matchScore != null) o.put("matchScore", matchScore);
            o.put("internalNote", internalNote);
            o.put("hasCv", hasCv);
            o.put("status", status);
            o.put("message", message);
            o.put("reminderSentAt", reminderSentAt);
            o.put("createdAt", createdAt);
            o.put("updatedAt", updatedAt);
            o.put("ratingAverage", ratingAverage);
            o.put("ratingTotal", ratingTotal);
        } catch (Exception ignored) {}
        return o;
    }
}
