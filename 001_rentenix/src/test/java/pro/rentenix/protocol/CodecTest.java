/*
 * Round-trips a join challenge and a join response through one Netty-backed buffer and checks that
 * their text forms leave out the ticket and the secret. It also checks that decode refuses fields
 * past their limits and that encode refuses an over-long hex field.
 */
package pro.rentenix.protocol;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class CodecTest {
    /**
     * Both values are 43 characters long, the length the valid packets in the first test carry.
     */
    static final String SECRET = "A".repeat(43), TICKET = "B".repeat(42) + "A";

    @Test void joinPacketsSurviveTheWireWithoutShowingSecrets() {
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        var challenge = new JoinChallenge(1, "industrial", "ab".repeat(32), SECRET);
        var response = new JoinResponse(1, TICKET, SECRET);
        JoinChallenge.CODEC.encode(buffer, challenge);
        JoinResponse.CODEC.encode(buffer, response);
        assertEquals(challenge, JoinChallenge.CODEC.decode(buffer));
        assertEquals(response, JoinResponse.CODEC.decode(buffer));
        assertEquals("JoinChallenge[protocol=1, spaceId=industrial]", challenge.toString());
        // The response's text form must hold neither value, so logging a response cannot print
        // them.
        assertFalse(response.toString().contains(TICKET) || response.toString().contains(SECRET));
    }

    @Test void oversizedFieldsAreRefusedOnDecode() {
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        // Only the 49-character space id differs from a valid challenge, so it alone must trigger
        // the refusal.
        buffer.writeVarInt(1).writeUtf("a".repeat(49), 100).writeUtf("ab".repeat(32), 64).writeUtf(SECRET, 43);
        assertThrows(IllegalArgumentException.class, () -> JoinChallenge.CODEC.decode(buffer));
        var response = new FriendlyByteBuf(Unpooled.buffer());
        // The ticket here is 44 characters, one more than the 43 that decode accepted in the first
        // test.
        response.writeVarInt(1).writeUtf(TICKET + "A", 100).writeUtf(SECRET, 43);
        assertThrows(IllegalArgumentException.class, () -> JoinResponse.CODEC.decode(response));
        // A 66-character hex field is refused when encoding, where the 64-character one above
        // passes.
        assertThrows(IllegalArgumentException.class, () -> JoinChallenge.CODEC.encode(new FriendlyByteBuf(Unpooled.buffer()),
            new JoinChallenge(1, "industrial", "ab".repeat(33), SECRET)));
    }
}
