/*
 * Turns a flat list of public comments into display order: dedupe drops unusable and repeated ids,
 * byId indexes the survivors, children groups each valid reply under its parent, and roots
 * collects everything else. A reply counts as valid only if its parent exists, shares its entityId
 * and is not the comment itself, so children and roots split every deduped comment between them
 * with no overlap. flatten runs these steps in that order and walks each root depth-first into
 * Entry rows; isVisible then uses the recorded expanded flags to decide which rows are drawn.
 */
package com.valvivan.job.util;

import android.util.Log;

import com.valvivan.job.model.PublicComment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hilos de comentarios públicos. Una respuesta sólo cuelga de su padre si
 * ambos comparten la misma entidad; esta clase conserva esa invariante, evita
 * IDs duplicados y produce una secuencia plana determinista para la UI.
 */
public final class CommentThreads {

    /**
     * One row of the flattened thread: parent is null for every depth-0 row, and replyCount is the
     * size of the comment's valid reply list, counted even when a reply was skipped because its id
     * had already been emitted.
     */
    public static final class Entry {
        public final PublicComment comment;
        public final PublicComment parent;
        public final int depth;
        public final int replyCount;
        /**
         * Copied from expandedIds when flatten runs; flatten still emits the replies of collapsed
         * comments, so hiding them is left to isVisible.
         */
        public final boolean expanded;

        private Entry(PublicComment comment, PublicComment parent, int depth,
                      int replyCount, boolean expanded) {
            this.comment = comment;
            this.parent = parent;
            this.depth = depth;
            this.replyCount = replyCount;
            this.expanded = expanded;
        }
    }

    private static final String TAG = "CommentThreads";

    private CommentThreads() {
    }

    /** Quita comentarios nulos, incompletos y repetidos conservando el primero. */
    public static List<PublicComment> dedupe(List<PublicComment> input) {
        List<PublicComment> out = new ArrayList<>();
        if (input == null) return out;
        Set<String> seen = new HashSet<>();
        for (PublicComment c : input) {
            // The blank check trims, but the seen set keys on the untrimmed id, so ids that differ
            // only by surrounding spaces both survive.
            if (c == null || c.commentId == null || c.commentId.trim().isEmpty()) continue;
            if (seen.add(c.commentId)) out.add(c);
        }
        return out;
    }

    /** Índice por id de la entrada deduplicada; mantiene su orden. */
    public static Map<String, PublicComment> byId(List<PublicComment> input) {
        Map<String, PublicComment> out = new LinkedHashMap<>();
        for (PublicComment c : dedupe(input)) out.put(c.commentId, c);
        return out;
    }

    /** Hijos válidos por id padre, en orden cronológico. Respuestas huérfanas quedan raíz. */
    public static Map<String, List<PublicComment>> children(List<PublicComment> input,
                                                            Map<String, PublicComment> byId) {
        Map<String, List<PublicComment>> out = new HashMap<>();
        if (byId == null) return out;
        for (PublicComment c : dedupe(input)) {
            PublicComment parent = c.parentId == null ? null : byId.get(c.parentId);
            // A rejected comment is left out of every reply list, and roots applies the identical
            // test to keep it as a root, so no comment is lost.
            if (parent == null || !sameEntity(c, parent) || c.commentId.equals(parent.commentId)) continue;
            out.computeIfAbsent(parent.commentId, id -> new ArrayList<>()).add(c);
        }
        // Plain string order of createdAt, with null treated as empty and so sorted first; it
        // follows time order only when timestamps use a lexicographically sortable format, and the
        // stable sort keeps feed order for equal values.
        Comparator<PublicComment> chronological =
                (a, b) -> safe(a.createdAt).compareTo(safe(b.createdAt));
        for (List<PublicComment> replies : out.values()) Collections.sort(replies, chronological);
        return out;
    }

    /** Comentarios raíz en el orden original del feed. */
    public static List<PublicComment> roots(List<PublicComment> input,
                                            Map<String, PublicComment> byId) {
        List<PublicComment> out = new ArrayList<>();
        if (byId == null) return out;
        for (PublicComment c : dedupe(input)) {
            PublicComment parent = c.parentId == null ? null : byId.get(c.parentId);
            if (parent == null || !sameEntity(c, parent) || c.commentId.equals(parent.commentId)) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * Aplana cada raíz con sus respuestas inmediatamente debajo. Un id repetido
     * o malformado se omite; un hijo huérfano se muestra como raíz segura. Los
     * comentarios no alcanzados desde ninguna raíz (p.ej. en un ciclo) se
     * agregan al final como raíces.
     */
    public static List<Entry> flatten(List<PublicComment> input,
                                      Set<String> expandedIds) {
        List<PublicComment> comments = dedupe(input);
        Map<String, PublicComment> byId = byId(comments);
        Map<String, List<PublicComment>> children = children(comments, byId);
        List<Entry> out = new ArrayList<>(comments.size());
        Set<String> emitted = new HashSet<>();
        Set<String> expanded = expandedIds == null ? Collections.emptySet() : expandedIds;
        String[] repeatedSample = new String[1];

        // roots(...) mixes true roots with rejected replies; those with a non-blank parentId are
        // held back so every real thread comes out before any orphan.
        List<PublicComment> roots = new ArrayList<>();
        List<PublicComment> orphans = new ArrayList<>();
        for (PublicComment c : roots(comments, byId)) {
            if (c.parentId != null && !c.parentId.trim().isEmpty()) orphans.add(c);
            else roots.add(c);
        }
        for (PublicComment root : roots) {
            append(root, null, 0, children, expanded, emitted, repeatedSample, out);
        }
        for (PublicComment orphan : orphans) {
            append(orphan, null, 0, children, expanded, emitted, repeatedSample, out);
        }
        // Catches comments no root reaches, such as A replying to B and B to A in the same entity:
        // A is emitted at depth 0, B under it at depth 1, and the step back to A is stopped by
        // emitted and recorded in repeatedSample.
        for (PublicComment c : comments) {
            if (!emitted.contains(c.commentId)) {
                append(c, null, 0, children, expanded, emitted, repeatedSample, out);
            }
        }
        // emitted admits each id at most once, so the row count is compared with the number of
        // unique ids; the logged sample is the first id seen twice or, failing that, the first id
        // never emitted.
        if (out.size() != byId.size()) {
            String sample = repeatedSample[0];
            if (sample == null) {
                for (PublicComment c : comments) {
                    if (!emitted.contains(c.commentId)) {
                        sample = c.commentId;
                        break;
                    }
                }
            }
            Log.w(TAG, "El hilo no produjo una Entry por id único; id repetido o no recorrido: "
                    + (sample == null ? "<desconocido>" : sample));
        }
        return out;
    }

    /** Una respuesta sólo puede dibujarse si toda su cadena visible está expandida. */
    public static boolean isVisible(Entry entry, Map<String, Entry> entriesById) {
        if (entry == null || entriesById == null) return false;
        Set<String> seen = new HashSet<>();
        Entry current = entry;
        // Climbs through parents: a depth-0 entry returns true at once, and any ancestor missing
        // from the map or not expanded hides the entry; seen ends the climb if the chain loops
        // back.
        while (current.parent != null) {
            if (!seen.add(current.comment.commentId)) return false;
            current = entriesById.get(current.parent.commentId);
            if (current == null || !current.expanded) return false;
        }
        return true;
    }

    /**
     * Depth-first pre-order: the comment's row is added before its replies, which recurse with
     * depth + 1 and this comment as parent; repeatedSample is a one-slot array so the recursion
     * can hand the first duplicate back to flatten.
     */
    private static void append(PublicComment comment, PublicComment parent, int depth,
                               Map<String, List<PublicComment>> children,
                               Set<String> expanded, Set<String> emitted,
                               String[] repeatedSample, List<Entry> out) {
        if (comment == null || comment.commentId == null) return;
        if (!emitted.add(comment.commentId)) {
            if (repeatedSample[0] == null) repeatedSample[0] = comment.commentId;
            return;
        }
        List<PublicComment> replies = children.get(comment.commentId);
        int replyCount = replies == null ? 0 : replies.size();
        out.add(new Entry(comment, parent, depth, replyCount, expanded.contains(comment.commentId)));
        if (replies == null) return;
        for (PublicComment reply : replies) {
            append(reply, comment, depth + 1, children, expanded, emitted, repeatedSample, out);
        }
    }

    private static boolean sameEntity(PublicComment a, PublicComment b) {
        // Two null entityIds count as the same entity.
        if (a.entityId == null) return b.entityId == null;
        return a.entityId.equals(b.entityId);
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
