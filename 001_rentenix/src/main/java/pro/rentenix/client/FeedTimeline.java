/*
 * Keeps a feed of posts keyed by ID, newest first, built from pages whose nextCursor equals the
 * lowest ID on the page. refresh merges the newest page and records a gap when it does not reach
 * the posts already held. append loads the page below nextCursor, which is the top gap's cursor
 * while gaps exist and olderCursor otherwise. Both drop held posts inside the fetched range that
 * the page no longer contains.
 */
package pro.rentenix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.NavigableMap;
import java.util.TreeMap;

public final class FeedTimeline {
    /**
     * Posts below cursor down to bridgeAt, the newest ID held before that refresh, are not loaded
     * yet; the newest gap sits at the head.
     */
    private record Gap(long cursor, long bridgeAt) {}

    /**
     * Reverse order makes firstKey the newest ID and lastKey the oldest.
     */
    private final NavigableMap<Long, JsonObject> entries =
        new TreeMap<>(Comparator.reverseOrder());
    private final Deque<Gap> gaps = new ArrayDeque<>();
    private Long olderCursor;
    private boolean initialized;

    public void refresh(JsonObject response) { refresh(response.getAsJsonArray("posts"), response.get("nextCursor")); }
    public void append(JsonObject response) { append(response.getAsJsonArray("posts"), response.get("nextCursor")); }

    public void refresh(JsonArray posts, JsonElement nextCursor) {
        NavigableMap<Long, JsonObject> incoming = parse(posts);
        Long cursor = cursor(nextCursor);
        validateCursor(incoming, cursor);
        // A null cursor means the page is the whole feed, so it replaces everything.
        if (cursor == null) {
            entries.clear();
            entries.putAll(incoming);
            gaps.clear();
            olderCursor = null;
            initialized = true;
            return;
        }
        if (!initialized || entries.isEmpty()) {
            entries.clear();
            entries.putAll(incoming);
            gaps.clear();
            olderCursor = cursor;
            initialized = true;
            return;
        }
        long previousNewest = entries.firstKey();
        long lower = incoming.lastKey();
        // Held posts at or above the page's lowest ID that the page lacks are treated as removed.
        entries.entrySet().removeIf(entry -> entry.getKey() >= lower && !incoming.containsKey(entry.getKey()));
        entries.putAll(incoming);
        while (!gaps.isEmpty() && lower <= gaps.peekFirst().bridgeAt()) gaps.removeFirst();
        // A partly covered head gap keeps its bridge, but its cursor moves down to the new page's
        // end.
        if (!gaps.isEmpty() && lower < gaps.peekFirst().cursor()) {
            Gap gap = gaps.removeFirst();
            gaps.addFirst(new Gap(lower, gap.bridgeAt()));
        }
        // Example: holding 100..81, a refresh returning 130..111 with cursor 111 does not reach
        // 101, so gap (111, 100) goes on top and nextCursor becomes 111.
        if (lower > previousNewest + 1) gaps.addFirst(new Gap(cursor, previousNewest));
        if (olderCursor != null && cursor < olderCursor) olderCursor = cursor;
    }

    public void append(JsonArray posts, JsonElement nextCursor) {
        NavigableMap<Long, JsonObject> incoming = parse(posts);
        Long cursor = cursor(nextCursor);
        validateCursor(incoming, cursor);
        if (!initialized) { refresh(posts, nextCursor); return; }
        Long requested = nextCursor();
        if (requested == null) return;
        // The page must start at or below the requested cursor, and its own cursor must move
        // strictly lower.
        if (!incoming.isEmpty() && incoming.firstKey() > requested)
            throw new IllegalArgumentException("Older page must precede its cursor");
        if (cursor != null && cursor >= requested) throw new IllegalArgumentException("Pagination cursor must advance");
        long lower = incoming.isEmpty() ? 0 : incoming.lastKey();
        // With a null cursor the feed ends here, so every held post below requested that the page
        // lacks is removed; otherwise only those within the page's range.
        entries.entrySet().removeIf(entry -> entry.getKey() < requested
            && (cursor == null || entry.getKey() >= lower)
            && !incoming.containsKey(entry.getKey()));
        entries.putAll(incoming);
        if (cursor == null) {
            gaps.clear();
            olderCursor = null;
        } else if (!gaps.isEmpty()) {
            Gap gap = gaps.removeFirst();
            // Continuing the example, a page 110..101 with cursor 101 stays above bridgeAt 100, so
            // the gap becomes (101, 100); a page reaching 100 or lower closes it.
            if (lower > gap.bridgeAt()) gaps.addFirst(new Gap(cursor, gap.bridgeAt()));
        } else {
            olderCursor = cursor;
        }
    }

    public JsonArray rows() {
        JsonArray rows = new JsonArray();
        entries.values().forEach(rows::add);
        return rows;
    }

    public Long nextCursor() { return gaps.isEmpty() ? olderCursor : Long.valueOf(gaps.peekFirst().cursor()); }
    public boolean hasMore() { return nextCursor() != null; }
    public int size() { return entries.size(); }
    /**
     * Linear walk, so the result is the position in rows(), newest first, or -1.
     */
    public int indexOf(long id) {
        int index = 0;
        for (long current : entries.keySet()) {
            if (current == id) return index;
            index++;
        }
        return -1;
    }

    public void reset() {
        entries.clear();
        gaps.clear();
        olderCursor = null;
        initialized = false;
    }

    private static NavigableMap<Long, JsonObject> parse(JsonArray rows) {
        if (rows == null) throw new IllegalArgumentException("Missing posts");
        TreeMap<Long, JsonObject> result = new TreeMap<>(Comparator.reverseOrder());
        for (JsonElement row : rows) {
            if (!row.isJsonObject()) throw new IllegalArgumentException("Invalid post");
            JsonObject post = row.getAsJsonObject();
            long id = positiveInteger(post.get("id"));
            // Stored as deep copies so later changes to the caller's JSON do not reach the
            // timeline; a repeated ID keeps the last row.
            result.put(id, post.deepCopy());
        }
        return result;
    }

    private static Long cursor(JsonElement value) {
        return value == null || value.isJsonNull() ? null : positiveInteger(value);
    }

    private static long positiveInteger(JsonElement value) {
        try {
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
                throw new ArithmeticException();
            long number = value.getAsBigDecimal().longValueExact();
            // IDs run from 1 to 2^53 − 1, the largest integer a double holds exactly; fractions
            // fail longValueExact and, like other bad values, surface as IllegalArgumentException.
            if (number < 1 || number > 9_007_199_254_740_991L) throw new ArithmeticException();
            return number;
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Invalid post cursor or ID", error);
        }
    }

    private static void validateCursor(NavigableMap<Long, JsonObject> rows, Long cursor) {
        // A non-null cursor needs a non-empty page ending at that ID.
        if (cursor != null && (rows.isEmpty() || !cursor.equals(rows.lastKey())))
            throw new IllegalArgumentException("Cursor must identify the final post");
    }
}
