/*
 * Centres the login card on screen. The card is at most 416 wide and keeps 24 free on each side.
 * It is 208 tall, or 296 while pending, with 28 of inner padding.
 */
package pro.rentenix.client;

/** Shared geometry for the login card and its pending status. */
record LoginLayout(int x, int y, int width, int height) {
    static LoginLayout of(int width, int height, boolean pending) {
        int cardWidth = Math.min(416, width - 48);
        int cardHeight = pending ? 296 : 208;
        return new LoginLayout((width - cardWidth) / 2, (height - cardHeight) / 2, cardWidth, cardHeight);
    }

    int center() { return x + width / 2; }

    int contentX() { return x + 28; }

    int contentWidth() { return width - 56; }
}
