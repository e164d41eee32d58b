/*
 * Tests FeedTimeline, which keeps posts newest first and merges refreshed and appended pages by
 * post id and nextCursor. The page helper builds a response with a JSON null cursor for the last
 * page, and ids reads back the stored order.
 */
package pro.rentenix.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FeedTimelineTest {
    final FeedTimeline timeline = new FeedTimeline();

    static JsonObject page(Long cursor, long... ids) {
        var posts = new JsonArray();
        for (long id : ids) posts.add(ClientApi.object("body", "post " + id));
        for (int i = 0; i < ids.length; i++) posts.get(i).getAsJsonObject().addProperty("id", ids[i]);
        var page = new JsonObject();
        page.add("posts", posts);
        if (cursor == null) page.add("nextCursor", JsonNull.INSTANCE);
        else page.addProperty("nextCursor", cursor);
        return page;
    }

    List<Long> ids() {
        var ids = new ArrayList<Long>();
        timeline.rows().forEach(row -> ids.add(row.getAsJsonObject().get("id").getAsLong()));
        return ids;
    }

    @Test void pagesOlderPostsUntilTheCursorEnds() {
        timeline.refresh(page(8L, 10, 9, 8));
        assertEquals(8L, timeline.nextCursor());
        timeline.append(page(null, 7, 6));
        assertEquals(List.of(10L, 9L, 8L, 7L, 6L), ids());
        assertFalse(timeline.hasMore());
        assertEquals(3, timeline.indexOf(7));
    }

    @Test void aRefreshThatSkipsPostsOpensAGapLoadedBeforeOlderHistory() {
        timeline.refresh(page(8L, 10, 9, 8));
        timeline.refresh(page(20L, 22, 21, 20));
        // The second refresh shares no id with the stored rows, so the older rows stay below it
        // and the cursor moves to 20 to fill the gap first.
        assertEquals(List.of(22L, 21L, 20L, 10L, 9L, 8L), ids());
        assertEquals(20L, timeline.nextCursor());
        timeline.append(page(15L, 19, 18, 17, 16, 15));
        assertEquals(15L, timeline.nextCursor());
        timeline.append(page(10L, 14, 13, 12, 11, 10));
        // This page reaches 10, which is already stored, so the gap closes and the cursor falls
        // back to 8; the rows from 22 down to 8 make 15.
        assertEquals(8L, timeline.nextCursor());
        assertEquals(15, timeline.size());
        timeline.refresh(page(21L, 23, 22, 21));
        // A refresh that overlaps the stored rows leaves the cursor at 8.
        assertEquals(8L, timeline.nextCursor());
    }

    @Test void postsMissingFromAPageAreDropped() {
        timeline.refresh(page(6L, 10, 9, 8, 7, 6));
        timeline.refresh(page(8L, 11, 10, 8));
        // 9 lies between the page's 11 and 8 but is missing from the page, so it is dropped; 7 and
        // 6 are older than the page and stay.
        assertEquals(List.of(11L, 10L, 8L, 7L, 6L), ids());
        timeline.refresh(page(null, 11));
        // A page with a null cursor is the whole history, so everything outside it goes.
        assertEquals(List.of(11L), ids());
        assertFalse(timeline.hasMore());
        timeline.refresh(page(30L, 32, 31, 30));
        timeline.append(page(null, 29));
        assertEquals(List.of(32L, 31L, 30L, 29L), ids());
        assertFalse(timeline.hasMore());
    }

    @Test void storedRowsAreCopies() {
        var response = page(null, 3);
        timeline.refresh(response);
        response.getAsJsonArray("posts").get(0).getAsJsonObject().addProperty("body", "edited");
        assertEquals("post 3", timeline.rows().get(0).getAsJsonObject().get("body").getAsString());
    }

    @Test void rejectsInconsistentPages() {
        // A cursor that differs from the page's last id, or a cursor with no posts, is refused.
        assertThrows(IllegalArgumentException.class, () -> timeline.refresh(page(9L, 10, 8)));
        assertThrows(IllegalArgumentException.class, () -> timeline.refresh(page(1L)));
        // 0, a fraction, 2^53 (one above the largest safe integer, 2^53 − 1) and a quoted number
        // are each refused as ids.
        for (var id : new String[] {"0", "1.5", "9007199254740992", "\"4\""})
            assertThrows(IllegalArgumentException.class, () -> timeline.refresh(JsonParser.parseString("{\"posts\":[{\"id\":" + id + "}]}").getAsJsonObject()), id);
        assertThrows(IllegalArgumentException.class, () -> timeline.refresh(new JsonObject()));
        timeline.refresh(page(8L, 10, 9, 8));
        // Appends must hold only ids older than the cursor 8, so repeating 8 or carrying 9 is
        // refused; the unchanged size shows that failed appends store nothing.
        assertThrows(IllegalArgumentException.class, () -> timeline.append(page(8L, 8)));
        assertThrows(IllegalArgumentException.class, () -> timeline.append(page(5L, 9, 5)));
        assertEquals(3, timeline.size());
    }
}
