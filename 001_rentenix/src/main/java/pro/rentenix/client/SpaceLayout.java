package pro.rentenix.client;

/** Pure screen geometry for the Space body: cover, tabs, composer and play positions. */
record SpaceLayout(int coverY, int coverHeight, int tabsY, int composerY, int playY) {
	static SpaceLayout of(int bodyHeight) {
		var coverY = 82;
		// A quarter of the body, held to 126..166. Body 600 gives cover 150, tabs at 246, composer
		// at 290, play at 182.
		var coverHeight = Math.clamp(bodyHeight / 4, 126, 166);
		var tabsY = coverY + coverHeight + 14;
		return new SpaceLayout(coverY, coverHeight, tabsY, tabsY + 44, coverY + coverHeight - 50);
	}
}
