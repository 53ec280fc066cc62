package com.valvivan.job.util;

import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Fechas relativas en español y utilidades de texto. */
public final class TextUtils {

    private TextUtils() {}

    private static final Locale ES = new Locale("es");
    /**
     * UTC with milliseconds and a fixed width, e.g. 2025-06-01T10:15:30.123Z, so stamps compare
     * correctly as text.
     */
    private static final DateTimeFormatter ISO_UTC =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SPACED =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    // ----- Marcas de tiempo -----

    public static String nowIso() {
        return ISO_UTC.format(Instant.now());
    }

    /** The same format as nowIso, n days earlier; 0 is now. */
    public static String daysAgoIso(int days) {
        return ISO_UTC.format(Instant.now().minus(days, ChronoUnit.DAYS));
    }

    /** Whole days elapsed since the stamp; 0 for null or unreadable input. */
    public static long daysSince(String iso) {
        Instant t = parse(iso);
        if (t == null) return 0;
        return Math.max(0, ChronoUnit.DAYS.between(t, Instant.now()));
    }

    /** True when the stamp falls on the device's current calendar day. */
    public static boolean isToday(String iso) {
        Instant t = parse(iso);
        if (t == null) return false;
        ZoneId zone = ZoneId.systemDefault();
        return LocalDate.now(zone).equals(t.atZone(zone).toLocalDate());
    }

    /** "Ahora", "Hace 5 min", "Ayer", "Hace 3 semanas"...; "" for null or unreadable input. */
    public static String timeAgo(String iso) {
        Instant t = parse(iso);
        if (t == null) return "";
        long minutes = ChronoUnit.MINUTES.between(t, Instant.now());
        if (minutes < 1) return "Ahora";
        if (minutes < 60) return "Hace " + minutes + " min";
        long hours = minutes / 60;
        if (hours < 24) return "Hace " + hours + " h";
        long days = hours / 24;
        if (days == 1) return "Ayer";
        if (days < 7) return "Hace " + days + " días";
        if (days < 35) {
            long weeks = days / 7;
            return weeks == 1 ? "Hace 1 semana" : "Hace " + weeks + " semanas";
        }
        long months = days / 30;
        if (months < 12) return months <= 1 ? "Hace 1 mes" : "Hace " + months + " meses";
        return DateTimeFormatter.ofPattern("d MMM yyyy", ES).format(t.atZone(ZoneId.systemDefault()));
    }

    /** Hora para la cabecera de un comentario: "14:05", "Ayer 14:05", "3 jun 14:05" o "3 jun 2024". */
    public static String displayTime(String iso) {
        Instant t = parse(iso);
        if (t == null) return "";
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime when = t.atZone(zone);
        LocalDate day = when.toLocalDate();
        LocalDate today = LocalDate.now(zone);
        String time = DateTimeFormatter.ofPattern("HH:mm", ES).format(when);
        if (day.equals(today)) return time;
        if (day.equals(today.minusDays(1))) return "Ayer " + time;
        if (day.getYear() == today.getYear()) {
            return DateTimeFormatter.ofPattern("d MMM", ES).format(when) + " " + time;
        }
        return DateTimeFormatter.ofPattern("d MMM yyyy", ES).format(when);
    }

    /**
     * Reads nowIso output, Instant.toString() and offsets such as +00:00 with any fraction; stamps
     * without a zone ("yyyy-MM-ddTHH:mm:ss", "yyyy-MM-dd HH:mm:ss") are read in the device's
     * zone. Returns null for anything else.
     */
    private static Instant parse(String iso) {
        if (iso == null) return null;
        String s = iso.trim();
        if (s.isEmpty()) return null;
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (Exception ignored) {
        }
        // Stamps without a zone are read in the device's zone, as MessageAdapter does.
        try {
            return LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant();
        } catch (Exception ignored) {
        }
        try {
            return LocalDateTime.parse(s, SPACED).atZone(ZoneId.systemDefault()).toInstant();
        } catch (Exception ignored) {
        }
        return null;
    }

    // ----- Texto -----

    /** Up to two capital letters: first and last word; "?" for a blank name. */
    public static String initials(String name) {
        if (name == null || name.trim().isEmpty()) return "?";
        String[] words = name.trim().split("\\s+");
        String first = firstLetter(words[0]);
        if (words.length == 1) return first.toUpperCase(ES);
        return (first + firstLetter(words[words.length - 1])).toUpperCase(ES);
    }

    /** First character as a whole code point, so an emoji is not cut in half. */
    private static String firstLetter(String word) {
        return new String(Character.toChars(word.codePointAt(0)));
    }

    /** Joins with ", ", trimming entries and skipping blank ones; null gives "". */
    public static String joinComma(List<String> items) {
        StringBuilder sb = new StringBuilder();
        if (items == null) return "";
        for (String item : items) {
            if (item == null || item.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(item.trim());
        }
        return sb.toString();
    }

    /** Splits on commas, trims and drops blank entries. Always a new, mutable list. */
    public static List<String> splitComma(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        for (String part : text.split(",")) {
            String p = part.trim();
            if (!p.isEmpty()) out.add(p);
        }
        return out;
    }

    /** Lower case without accents and with single spaces, for matching; null gives "". */
    public static String normalize(String s) {
        if (s == null) return "";
        String folded = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return folded.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    /** True when every word of the query appears in the text, ignoring case and accents. */
    public static boolean matchesQuery(String haystack, String query) {
        String q = normalize(query);
        if (q.isEmpty()) return true;
        String text = normalize(haystack);
        for (String word : q.split(" ")) {
            if (!text.contains(word)) return false;
        }
        return true;
    }
}
