package pro.rentenix.client;

final class ComposerLayout {
    static int extraHeight(boolean attachments, boolean status) {
        // Attachments add 46 pixels and the status line adds 23, so both together give 69.
        return (attachments ? 46 : 0) + (status ? 23 : 0);
    }

    static int replyY(int bodyHeight, boolean attachments, boolean status) {
        return bodyHeight - 102 - extraHeight(attachments, status);
    }

    static int statusY(int y, boolean attachments) {
        return y + 82 + (attachments ? 40 : 0);
    }

    private ComposerLayout() {}
}
