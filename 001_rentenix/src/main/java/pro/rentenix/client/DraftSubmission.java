/*
 * Returns the same random UUID nonce for repeated calls with an unchanged draft and a new one as
 * soon as body, images, server or parent differ; reset forgets both.
 */
package pro.rentenix.client;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class DraftSubmission {
    private record Signature(String body, List<String> images, String serverId, Long parentId) {}

    private Signature current;
    private String nonce;

    public String nonce(String body, List<String> images, String serverId, Long parentId) {
        Objects.requireNonNull(body);
        Objects.requireNonNull(images);
        if (parentId != null && parentId < 1) throw new IllegalArgumentException("Invalid reply parent");
        Signature signature = new Signature(
            body, List.copyOf(images),
            serverId == null || serverId.isBlank() ? null : serverId, parentId);
        if (!signature.equals(current)) {
            current = signature;
            nonce = UUID.randomUUID().toString();
        }
        return nonce;
    }

    public void reset() {
        current = null;
        nonce = null;
    }
}
