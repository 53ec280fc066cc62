/*
 * Works out which reasons, as string resource ids, explain why an offer suits a user. The checks
 * run in a fixed order: same province, skills or experience, salary overlap, work mode and
 * availability. Each check adds at most one id, so the list holds 0 to 5 entries in that order. A
 * missing field on either side simply skips its check.
 */
package com.valvivan.job.util;

import com.valvivan.job.R;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.User;

import java.util.ArrayList;
import java.util.List;

/** Motivos de compatibilidad entre un usuario y una oferta. */
public final class MatchUtils {

    private MatchUtils() {}

    /** Devuelve los motivos (ids de string) de compatibilidad entre un usuario y una oferta. */
    public static List<Integer> reasons(Job job, User user) {
        List<Integer> reasons = new ArrayList<>();
        // Returns an empty mutable list rather than null.
        if (job == null || user == null) return reasons;

        // An empty user province never counts as a match.
        if (user.provinceCode != null && !user.provinceCode.isEmpty()
                && user.provinceCode.equals(job.provinceCode)) {
            reasons.add(R.string.match_province);
        }

        boolean skillMatch = false;
        if (user.skills != null && !user.skills.isEmpty()) {
            // Matching is substring containment on one normalized text built from title,
            // description, requirements and keywords, so a skill such as "java" also hits
            // "javascript".
            String offerText = TextUtils.normalize(
                    job.title + " " + job.description + " "
                            + TextUtils.joinComma(job.requirements) + " "
                            + TextUtils.joinComma(job.keywords));
            for (String s : user.skills) {
                // Blank skills are skipped. The first hit ends the loop.
                if (!s.trim().isEmpty() && offerText.contains(TextUtils.normalize(s))) {
                    skillMatch = true;
                    break;
                }
            }
        }
        boolean expMatch = user.experienceYears != null && job.experienceMin != null
                && user.experienceYears >= job.experienceMin;
        // Skills and experience share a single reason id, so matching both still adds it once.
        if (skillMatch || expMatch) {
            reasons.add(R.string.match_experience);
        }

        // Overlap test for closed ranges. Example: user 1800–2200 against job 2000–2500 gives 1800
        // <= 2500 and 2200 >= 2000, so it matches. Touching ends also count.
        if (user.salaryMin != null && user.salaryMax != null
                && job.salaryMin != null && job.salaryMax != null
                && user.salaryMin <= job.salaryMax && user.salaryMax >= job.salaryMin) {
            reasons.add(R.string.match_salary);
        }

        if (user.workModes != null && job.workMode != null && !job.workMode.isEmpty()
                && user.workModes.contains(job.workMode)) {
            reasons.add(R.string.match_mode);
        }

        // Substring check against these two literal availability values.
        if (user.availability != null
                && (user.availability.contains("Inmediata")
                || user.availability.contains("2 semanas"))) {
            reasons.add(R.string.match_availability);
        }
        return reasons;
    }
}
