/*
 * Tests DraftSubmission's nonce: a draft keeps the same nonce until reset, and any change to its
 * text, image ids or third argument gives a new nonce.
 */
package pro.rentenix.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class DraftSubmissionTest {
    @Test void resendingTheSameDraftReusesItsNonce() {
        var submission = new DraftSubmission();
        String nonce = submission.nonce("hi", List.of("i1"), "", 5L);
        // An empty string and null count as the same third argument.
        assertEquals(nonce, submission.nonce("hi", List.of("i1"), null, 5L));
        assertNotEquals(nonce, submission.nonce("hi", List.of("i1"), "industrial", 5L));
        String changed = submission.nonce("hi!", List.of("i1"), "industrial", 5L);
        String last = submission.nonce("hi!", List.of(), "industrial", 5L);
        assertNotEquals(changed, last);
        submission.reset();
        assertNotEquals(last, submission.nonce("hi!", List.of(), "industrial", 5L));
        // A zero fifth argument is refused, and a null text throws NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> submission.nonce("hi", List.of(), "", 0L));
        assertThrows(NullPointerException.class, () -> submission.nonce(null, List.of(), "", null));
    }
}
