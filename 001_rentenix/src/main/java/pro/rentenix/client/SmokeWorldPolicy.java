/*
 * Holds the checks behind the world fixture: whether it is switched on, and whether the selected
 * pack in the game directory should lead into a world.
 */
package pro.rentenix.client;

final class SmokeWorldPolicy {
    private SmokeWorldPolicy() {}

    static boolean enabled(
        String worldFlag, String transitionFlag, String directory, boolean active, String origin
    ) {
        return "1".equals(worldFlag) && "1".equals(transitionFlag)
            && directory != null && !directory.isBlank() && active
            && "http://127.0.0.1:8794".equals(origin);
    }

    /**
     * Rejects a symlink at the marker or any parent and returns false when the marker is absent.
     * Otherwise it requires a spaceId of 2 to 48 lowercase letters, digits or hyphens not starting
     * with a hyphen, and a 64-character lowercase hex revision.
     */
    static boolean expectsWorld(java.nio.file.Path gameDirectory) {
        var marker = gameDirectory.toAbsolutePath().normalize().resolve("rentenix-pack.json");
        for (var cursor = marker; cursor != null; cursor = cursor.getParent()) {
            if (java.nio.file.Files.isSymbolicLink(cursor)) {
                throw new JoinAdmissionPolicy.Failure(JoinAdmissionPolicy.Reason.PACK);
            }
        }
        if (java.nio.file.Files.notExists(marker, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        var pack = JoinAdmissionPolicy.selected(gameDirectory);
        var space = JoinAdmissionPolicy.text(pack, "spaceId");
        var revision = JoinAdmissionPolicy.text(pack, "revision");
        if (!space.matches("[a-z0-9][a-z0-9-]{1,47}") || !revision.matches("[a-f0-9]{64}")) {
            throw new JoinAdmissionPolicy.Failure(JoinAdmissionPolicy.Reason.PACK);
        }
        // Only the industrial space is expected to enter a world.
        return space.equals("industrial");
    }
}
