/*
 * Runs the Rentenix launcher and social UI as one Minecraft screen: a space catalog and feed, hub
 * and threads, a profile with wall, direct messages, settings and a single space page with its
 * Play flow. init() rebuilds every widget for the current page from remembered drafts and layout
 * fields, and refreshData() fetches the data that page shows. Each async result passes through
 * attachedCompletion, which runs it on the main thread only while this screen is attached and the
 * signed-in identity is unchanged; a revision ticket or epoch then drops answers that belong to an
 * earlier page or draft. Drawing in extractRenderState and hit testing in mouseClicked share the
 * same layout math (postHeight, feedStartY, documentY, the card grid), so a change to one must be
 * matched in the other. Page switches follow one pattern: set page, thread and tab fields,
 * discardDraft(), init(), then refreshData().
 */
package pro.rentenix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Main Rentenix screen. Its pages are 0 home catalog and feed, 1 hub or thread, 2 profile, 3
 * direct messages, 4 settings and 5 a single space. Pages 0, 5 and 1 outside a thread scroll as
 * one document. The other pages scroll their own lists.
 */
public final class RenteNixScreen extends Screen {
    /**
     * Catalog cards form a grid with a row pitch of 190 + 16 = 206; homeCatalogBottom subtracts
     * one trailing gap, so two rows end at 95 + 2 * 206 - 16 = 491.
     */
    private static final int HOME_CARD_HEIGHT = 190, HOME_CARD_GAP = 16;

    /**
     * Shared client state: the session, language, notice text, space list and the api and control
     * clients that every request here goes through.
     */
    private final RenteNixClient state = RenteNixClient.INSTANCE;
    /**
     * Window controls; ticked, pressed, dragged and released from this screen's input handlers,
     * and its cursor is drawn after everything else.
     */
    private final WindowChrome chrome = new WindowChrome(Minecraft.getInstance());
    /**
     * When set, the screen opens on settings (page 4), Escape closes it, it pauses the game and
     * resume and disconnect buttons are added to the header.
     */
    private final boolean inGame;
    /**
     * Created lazily on the first settings page and kept across init() calls; saved at the start
     * of each init() and in removed().
     */
    private GameSettingsPanel settingsPanel;
    private int page = 0;
    /**
     * selected holds the open space id, blank meaning the general hub; peer is the account id of
     * the direct-message partner; spaceTab is posts, chat or map.
     */
    private String selected = "industrial", peer = "", spaceTab = "posts";
    private JsonArray posts = new JsonArray(), players = new JsonArray(), messages = new JsonArray(), hashtags = new JsonArray();
    private String tag = "";
    /**
     * runtime holds the last status answer from the control service; its phase and progress drive
     * the busy banner and progress bar.
     */
    private JsonObject profile = new JsonObject(), runtime = new JsonObject();
    /**
     * Root post of the open thread, set by refreshData when threadId is positive and shown first
     * by visiblePosts.
     */
    private JsonObject thread;
    private JsonArray replies = new JsonArray();
    /**
     * threadId is -1 outside a thread. revision is the ticket that init, refreshData and removed
     * advance so late answers compare unequal and are dropped. lastPoll is the millisecond time of
     * the last status poll, and consumedEngineRevision the engine revision whose auto-connect was
     * already acted on.
     */
    private long threadId = -1, revision, lastPoll, consumedEngineRevision = -1;
    /**
     * Page the thread's back button returns to: the list page the thread was opened from, or 2
     * when it was opened from the profile.
     */
    private int threadReturnPage = 1;
    /**
     * detached is true between removed() and added() and makes callbacks bail out;
     * bodyControlsReady stays false until init has shifted widgets to screen coordinates, so
     * positionReplyControls does not move widgets still in body coordinates.
     */
    private boolean busy, polling, reloading, joining, transitionRequested, posting, uploading, detached, bodyControlsReady;
    private boolean draggingScroll;
    /**
     * Distance in pixels from the thumb's top to the pointer when a scrollbar drag began, so the
     * thumb keeps its place under the pointer.
     */
    private int scrollGrab;
    /**
     * Maps each widget of a scrolling document page to its unscrolled y in body coordinates;
     * positionDocumentControls derives the on-screen y from this and the scroll offset.
     */
    private final Map<AbstractWidget, Integer> documentControls = new LinkedHashMap<>();
    /**
     * Tracks attach and detach cycles; attachedCompletion and uploadFile capture its epoch when a
     * request starts and compare it when the answer arrives.
     */
    private final ScreenAttachment attachment = new ScreenAttachment();
    private boolean feedLoading, loadingOlder;
    /**
     * olderRequestSerial is bumped to orphan an in-flight loadMore answer; draftEpoch is bumped
     * whenever the draft is thrown away so publish and upload answers for an abandoned draft are
     * ignored.
     */
    private long olderRequestSerial, draftEpoch;
    /**
     * timeline pages the hub, home or space feed; profileTimeline pages the profile's own-posts
     * tab. Both expose rows, a next cursor and whether more exist.
     */
    private final FeedTimeline timeline = new FeedTimeline(), profileTimeline = new FeedTimeline();
    /**
     * Each supplies the clientId sent with a post or wall entry and is reset only after a
     * successful send or when the draft is discarded.
     */
    private final DraftSubmission submission = new DraftSubmission(), wallSubmission = new DraftSubmission();
    /**
     * feedContext names the feed whose rows are held, such as "hub:tag" or "thread:42"; a
     * different key makes refreshData drop the rows. composerError is a translation key shown
     * under the composer.
     */
    private String feedContext = "", composerError = "";
    /**
     * Account id whose data is cached on screen; init wipes the caches when the session's account
     * differs.
     */
    private String visibleAccount = "";
    private FlatButton sendPost, imageUpload;
    /**
     * Cursor for the next page of thread replies; null when no further page exists.
     */
    private Long replyCursor;
    /**
     * Layout in pixels computed by init; bodyOffset is the height of the header above the page
     * body, and scroll is the body's vertical offset.
     */
    private int side, contentX, railWidth, contentWidth, scroll, panelX, panelWidth, bodyOffset, messageScroll;
    /**
     * draft and bioDraft keep typed text across widget rebuilds; postSpaceId is the destination
     * picked for a post outside a space page, blank for the general feed.
     */
    private String query = "", profileTab = "wall", draft = "", bioDraft = "", postSpaceId = "";
    private final DraftSubmission messageSubmission = new DraftSubmission();
    private String messageDraft = "";
    /**
     * Bumped on every edit of the message box, so a send that finishes later only clears the box
     * when nothing was typed after it.
     */
    private long messageEpoch;
    private JsonArray profileWall = new JsonArray(), ownPosts = new JsonArray();
    /**
     * Root wall entry the wall composer replies to, or -1 for a new top-level entry.
     */
    private long wallRoot = -1;
    private boolean choosingSpace;
    /**
     * First visible row of the space picker; each row is a space, with row 0 for the general feed.
     */
    private int pickerScroll;
    private EditBox search;
    private FlatButton spaceSelector;
    /**
     * Ids of images already uploaded for the current draft, shown as removable thumbnails and sent
     * with the post; uploadFile stops adding at four.
     */
    private final List<String> imageIds = new ArrayList<>();
    private MultiLineEditBox composer, bio;
    private EditBox messageBox;
    /**
     * Skin shown by the profile's model widget; loadProfileSkin swaps it for the downloaded
     * texture and releaseTextures resets it.
     */
    private PlayerSkin skin = DefaultPlayerSkin.getDefaultSkin();
    private Identifier profileSkinTexture;
    /**
     * Keyed by request path. The access-order LinkedHashMap lists the least recently used path
     * first.
     */
    private final Map<String, Identifier> textures = new LinkedHashMap<>(TextureBudget.MAX_COUNT, .75F, true);
    /**
     * Paths whose download is in flight; a path is added before the request and removed when its
     * answer arrives, which both dedupes requests and caps them at 16.
     */
    private final Set<String> pendingImages = new HashSet<>();
    private final Map<String, Float> textureRatios = new HashMap<>();
    /**
     * Maps a path that failed to the time in milliseconds until which it is not retried; access
     * order lets the eldest entries be dropped beyond 128.
     */
    private final Map<String, Long> failedImages = new LinkedHashMap<>(128, .75F, true);
    /**
     * Decides which cached textures to evict when a new one is added; loadTexture releases the
     * evicted paths.
     */
    private final TextureBudget textureBudget = new TextureBudget();

    public RenteNixScreen(boolean inGame) {
        super(Minecraft.getInstance(), MenuFont.from(Minecraft.getInstance().font), Component.literal("Rentenix"));
        this.inGame = inGame;
        // An in-game screen starts on settings; otherwise on the home catalog.
        page = inGame ? 4 : 0;
    }

    /**
     * The in-game settings page is the only page usable without a signed-in session.
     */
    private boolean localSettings() { return inGame && page == 4; }

    @Override protected void init() {
        // Saving before the widgets are cleared keeps any pending settings change when the screen
        // is rebuilt, for example on resize.
        if (settingsPanel != null) settingsPanel.save();
        // Bumping the revision makes answers to requests issued before this rebuild compare
        // unequal to their ticket.
        revision++;
        bodyControlsReady = false;
        draggingScroll = false;
        var identity = state.session == null ? "" : state.session.accountId();
        // A different account (or sign-out) means every cached feed, profile, message, texture and
        // draft belongs to someone else, so all of it is cleared and pending flags reset.
        if (!identity.equals(visibleAccount)) {
            resetPending();
            pendingImages.clear();
            visibleAccount = identity;
            messageDraft = "";
            messageBox = null;
            messageScroll = 0;
            messageEpoch++;
            messageSubmission.reset();
            bioDraft = "";
            peer = "";
            releaseTextures();
            messages = new JsonArray();
            players = new JsonArray();
            profileWall = new JsonArray();
            ownPosts = new JsonArray();
            profile = new JsonObject();
            profileTimeline.reset();
            timeline.reset();
            posts = new JsonArray();
            threadId = -1;
            feedContext = "";
            discardDraft();
        }
        // Text is read out of the old widgets before they are dropped so the rebuilt composer and
        // message box start with it.
        if (messageBox != null) { messageDraft = messageBox.getValue(); messageBox = null; }
        if (composer != null) draft = composer.getValue();
        composer = null;
        bio = null;
        sendPost = null;
        imageUpload = null;
        documentControls.clear();
        state.start();
        minecraft.getWindow().setTitle("Rentenix");
        // Example for a 1280-wide window: panelWidth = min(1140, 1232) = 1140, panelX = 70,
        // contentX = 94, and contentWidth is 1140 - 48 = 1092, or 1092 - 276 = 816 when the
        // 250-wide rail is shown.
        panelWidth = Math.min(1140, width - 48);
        panelX = (width - panelWidth) / 2;
        bodyOffset = 110;
        side = panelX;
        // The side rail only appears on the hub page of wide windows.
        railWidth = page == 1 && selected.isBlank() && width >= 1000 ? 250 : 0;
        contentX = panelX + 24;
        contentWidth = panelWidth - 48 - (railWidth > 0 ? railWidth + 26 : 0);
        choosingSpace = false;
        spaceSelector = null;
        clearWidgets();
        // Without a session only the login form, language switch and window controls exist.
        if (state.session == null && !localSettings()) {
            loginWidgets();
            addChrome();
            return;
        }
        if (page == 0) catalogWidgets();
        else if (page == 1) postWidgets();
        else if (page == 2) profileWidgets();
        else if (page == 3) messageWidgets();
        else if (page == 5) spaceWidgets();
        else settingsWidgets();
        // Page widgets are created with body-relative y values; this shifts them down by
        // bodyOffset. Nav, world and chrome buttons are added afterwards, so they keep absolute
        // positions and are not scrolled.
        for (var widget : children()) if (widget instanceof AbstractWidget control) {
            // The unshifted y is recorded before shifting so positionDocumentControls can later
            // place the widget as bodyOffset + y - scroll.
            if (documentPage()) documentControls.put(control, control.getY());
            control.setY(control.getY() + bodyOffset);
        }
        bodyControlsReady = true;
        positionReplyControls();
        if (documentPage()) positionDocumentControls();
        if (state.session != null) nav();
        else {
            // A signed-out user on the in-game settings page gets an inert, highlighted settings
            // tab in place of the full navigation.
            button(panelX + 8, 88, Math.max(105, Theme.measure(Theme.t("settings")) + 48), 32, "settings", "settings", FlatButton.Kind.CHROME, () -> {}).selected = true;
            languages(panelX + panelWidth - 143, 88, 135, true);
        }
        if (inGame) addWorldActions();
        addChrome();
    }

    private void addWorldActions() {
        var layout = WorldHeaderLayout.of(width, panelX, panelWidth,
            Theme.measure(Theme.t("resume")), Theme.measure(Theme.t("disconnect")));
        // WorldHeaderLayout decides placement; in compact mode both buttons show only an icon.
        var resume = layout.resume();
        var disconnect = layout.disconnect();
        var style = layout.compact() ? FlatButton.Kind.IMAGE : FlatButton.Kind.QUIET;
        button(resume.x(), resume.y(), resume.width(), resume.height(), "resume",
            layout.compact() ? "gamepad-2" : null, style, () -> minecraft.gui.setScreen(null));
        button(disconnect.x(), disconnect.y(), disconnect.width(), disconnect.height(), "disconnect",
            layout.compact() ? "log-out" : null, style,
            () -> RenteNixWorld.disconnect(minecraft, new RenteNixScreen(false)));
    }

    private void addChrome() {
        for (var control : chrome.buttons(width)) addRenderableWidget(control);
    }

    /**
     * Body height is the window height less the 110-pixel header and a 28-pixel bottom margin.
     */
    private int bodyHeight() { return height - bodyOffset - 28; }
    private PageViewport viewport() {
        // The viewport starts 40 pixels into the body; the second bound is the body height less 70
        // while busy (progress bar), less 40 with a notice or less 16 otherwise, held at 41 or
        // more. A 720-high idle window without a notice gives 582 - 16 = 566.
        return new PageViewport(40, Math.max(41, bodyHeight() - (busy ? 70 : state.notice.isBlank() ? 16 : 40)));
    }
    private boolean documentPage() { return page == 0 || page == 5 || page == 1 && threadId < 0; }
    /**
     * Non-document pages return 0 so documentY leaves their coordinates unchanged; they scroll
     * lists with their own math.
     */
    private int documentOffset() { return documentPage() ? scroll : 0; }
    private int documentY(int y) { return y - documentOffset(); }
    /**
     * On home the document ends at whichever is lower: the feed end or the trending rail, whose
     * box is 72 + 48 per hashtag clamped to 94..320 pixels.
     */
    private int documentBottom() {
        if (page == 0) return Math.max(feedStartY() + Math.max(52, listHeight(posts, feedWidth())) + 24,
            hasHomeRail() ? homeFeedHeading() + Math.max(94, Math.min(320, hashtags.size() * 48 + 72)) : 0);
        // The space chat tab ends after the summed message heights; the map tab has a fixed short
        // height.
        if (page == 5 && !spaceTab.equals("posts")) return spaceTab.equals("chat")
            ? spaceTabsY() + 55 + messageHeights(contentWidth).stream().mapToInt(Integer::intValue).sum() + 24
            : spaceTabsY() + 140;
        return feedStartY() + Math.max(52, listHeight(posts, feedWidth())) + 24;
    }
    private boolean isPostPage() { return page == 0 || page == 1 || page == 5; }
    /**
     * The home rail takes 276 pixels: a 250-wide box plus a 26-pixel gap.
     */
    private int feedWidth() { return page == 0 ? contentWidth - (hasHomeRail() ? 276 : 0) : contentWidth; }
    private boolean hasHomeRail() { return panelWidth >= 960; }
    /**
     * Ceiling division: 5 spaces in 4 columns give (5 + 3) / 4 = 2 rows.
     */
    private int homeRows() { return (catalog().size() + catalogColumns() - 1) / catalogColumns(); }
    /**
     * With no cards a 56-pixel block is kept for the loading or empty text.
     */
    private int homeCatalogBottom() { return 95 + (homeRows() == 0 ? 56 : homeRows() * (HOME_CARD_HEIGHT + HOME_CARD_GAP) - HOME_CARD_GAP); }
    private int homeFeedHeading() { return homeCatalogBottom() + 28; }
    /**
     * On the hub the composer sits at 80, or at 119 when a space is selected, below the tab row
     * postWidgets puts at 80; home follows the catalog, which moves with the search filter.
     */
    private int composerY() { return page == 0 ? homeFeedHeading() + 35 : page == 5 ? spaceLayout().composerY() : (selected.isBlank() ? 80 : 119); }
    private int feedClipTop() {
        // Profile lists start below the wall composer (215) or directly under the tabs (125); a
        // thread list starts at 86.
        return documentPage() ? viewport().top()
            : page == 2 ? (profileTab.equals("wall") ? 215 : 125) : threadId > 0 ? 86 : feedStartY() - 5;
    }
    private int composerExtraHeight() {
        return ComposerLayout.extraHeight(!imageIds.isEmpty(), !composerError.isBlank() || uploading);
    }
    private int replyComposerY() {
        // ComposerLayout pins the reply composer above the body's bottom edge, higher when
        // thumbnails or a status line take room.
        return ComposerLayout.replyY(bodyHeight(), !imageIds.isEmpty(), !composerError.isBlank() || uploading);
    }
    private int feedClipBottom() {
        return documentPage() ? viewport().bottom()
            : threadId > 0 && isPostPage() ? replyComposerY() - 12 : bodyHeight() - 62;
    }
    /**
     * Besides clearing text, images and both nonces, this orphans any in-flight loadMore and bumps
     * draftEpoch so publish and upload answers for the old draft are ignored.
     */
    private void discardDraft() {
        loadingOlder = false;
        olderRequestSerial++;
        draft = "";
        composer = null;
        imageIds.clear();
        submission.reset();
        wallSubmission.reset();
        composerError = "";
        draftEpoch++;
    }
    /**
     * Clamps scroll to the document's height, then moves each recorded control; controls outside
     * the viewport are hidden and lose focus so they cannot take clicks or typing while scrolled
     * out.
     */
    private void positionDocumentControls() {
        if (!documentPage()) return;
        scroll = viewport().clamp(scroll, documentBottom());
        for (var entry : documentControls.entrySet()) {
            var widget = entry.getKey();
            widget.setY(bodyOffset + entry.getValue() - scroll);
            widget.visible = viewport().intersects(widget.getY() - bodyOffset, widget.getHeight());
            if (!widget.visible) widget.setFocused(false);
        }
        // The picker is anchored to the selector, so it closes once the selector scrolls out of
        // view.
        if (spaceSelector != null && !spaceSelector.visible) choosingSpace = false;
    }
    /**
     * composerY depends on catalog height, which changes as the search filter changes, so the
     * composer controls' document positions are recorded again.
     */
    private void positionComposerControls() {
        var y = composerY();
        if (composer != null) documentControls.put(composer, y);
        if (sendPost != null) documentControls.put(sendPost, y + 49);
        if (imageUpload != null) documentControls.put(imageUpload, y + 48);
        if (spaceSelector != null) documentControls.put(spaceSelector, y + 48);
    }
    private boolean insideDocumentViewport(double y) { return viewport().contains(y - bodyOffset); }
    private void updateComposer() {
        // Publish is enabled only when idle and the draft has text or at least one image; called
        // every tick, so the state follows typing and uploads.
        if (sendPost != null) sendPost.active = !busy && !posting && !uploading && composer != null
            && (!composer.getValue().isBlank() || !imageIds.isEmpty());
        if (composer != null) composer.active = !posting;
        positionReplyControls();
    }
    /**
     * In a thread the composer is pinned to the body's bottom, not scrolled with the list.
     */
    private void positionReplyControls() {
        if (!bodyControlsReady || threadId <= 0 || !isPostPage() || composer == null) return;
        var y = bodyOffset + replyComposerY();
        // When the composer moves (thumbnails or a status line appear), scroll is clamped to the
        // list's new maximum: list height - clip bottom + 91, where 91 is the thread list's top.
        if (composer.getY() != y) scroll = Math.min(scroll, Math.max(0,
            listHeight(visiblePosts(), contentWidth) - feedClipBottom() + 91));
        composer.setY(y);
        if (sendPost != null) sendPost.setY(y + 49);
        if (imageUpload != null) imageUpload.setY(y + 48);
    }

    private String currentFeedContext() {
        // Keys a feed: a thread by id, home as "hub", the hub by tag and a space by id;
        // refreshData discards held rows when this key changes.
        return threadId > 0 ? "thread:" + threadId
            : page == 0 ? "hub" : selected.isBlank() ? "hub:" + tag : "space:" + selected;
    }
    private String hubRoute() {
        // The tag filter applies only on the hub page and is URL-encoded; home fetches the
        // unfiltered hub.
        return "/api/hub" + (page == 0 || tag.isBlank() ? "" : "?tag=" + URLEncoder.encode(tag, StandardCharsets.UTF_8));
    }
    private String olderFeedRoute() {
        return page == 0 || selected.isBlank() ? hubRoute() : "/api/spaces/" + selected + "/posts";
    }

    /**
     * Marks the first post visible at the clip top by id and by how far its top lies from that
     * edge, so a refresh that adds rows above can keep it in place.
     */
    private record FeedAnchor(long id, int offset) {}
    /**
     * Example: feedStartY 200, scroll 400, clip top 40; the first post (150 high) ends at -50,
     * above the edge, so the second post at -50 is the anchor with offset -90.
     */
    private FeedAnchor feedAnchor() {
        if (scroll <= 0) return null;
        int y = feedStartY() - scroll;
        for (var item : posts) {
            var row = item.getAsJsonObject();
            int h = postHeight(row, feedWidth(), true);
            if (y + h > feedClipTop())
                return new FeedAnchor(row.get("id").getAsLong(), y - feedClipTop());
            y += h;
        }
        return null;
    }
    /**
     * Continuing the example: if a 100-high post is prepended, the anchor's top moves to 450 and
     * scroll becomes 450 - 40 + 90 = 500, which puts it back at -50 on screen. If the anchored
     * post is gone, scroll is left as is.
     */
    private void restoreAnchor(FeedAnchor anchor) {
        if (anchor == null) return;
        int y = feedStartY();
        for (var item : posts) {
            var row = item.getAsJsonObject();
            if (row.get("id").getAsLong() == anchor.id()) {
                scroll = Math.max(0, y - feedClipTop() - anchor.offset());
                if (documentPage()) positionDocumentControls();
                return;
            }
            y += postHeight(row, feedWidth(), true);
        }
    }

    /**
     * Public entry to rebuild the page and refetch its data while keeping both drafts.
     */
    public void rebuild() {
        if (composer != null) draft = composer.getValue();
        if (bio != null) bioDraft = bio.getValue();
        init();
        refreshData();
    }

    /**
     * Below 900 pixels of panel width every nav button shrinks to a 32-pixel icon.
     */
    private void nav() {
        boolean compact = panelWidth < 900;
        String[] keys = {"home", "hub", "messages", "settings"}, icons = {"house", "book-open", "messages-square", "settings"};
        int[] pages = {0, 1, 3, 4};
        int x = panelX + 8;
        for (int i = 0; i < keys.length; i++) {
            int page = pages[i];
            int w = compact ? 32 : Math.max(76, Theme.measure(Theme.t(keys[i])) + 50);
            // The loop's page copy is captured so each button opens its own page; home and hub
            // clear the space, tag and tab selection.
            FlatButton b = button(x, 88, w, 32, keys[i], icons[i], FlatButton.Kind.CHROME, () -> {
                        this.page = page;
                        if (page == 0 || page == 1) { selected = ""; tag = ""; spaceTab = "posts"; }
                        threadId = -1;
                        scroll = 0;
                        discardDraft();
                        init();
                        refreshData();
                    });
            // Home stays highlighted on a single space page because spaces are opened from the
            // home catalog.
            b.selected = this.page == page || page == 0 && this.page == 5;
            x += w + 4;
        }
        String languageName = switch (state.language) { case "en" -> "English"; case "vi" -> "Tiếng Việt"; default -> "Русский"; };
        int languageWidth = compact ? 32 : Math.max(110, Theme.measure(languageName) + 48);
        // The account button fits the player's name within 104..170 pixels.
        int accountWidth = compact ? 32 : Math.clamp(Theme.measure(state.session.name()) + 50, 104, 170);
        int logoutWidth = compact ? 32 : Math.max(77, Theme.measure(Theme.t("logout")) + 24);
        int logoutX = panelX + panelWidth - 8 - logoutWidth;
        int accountX = logoutX - 4 - accountWidth;
        languages(accountX - 4 - languageWidth, 88, languageWidth, true);
        FlatButton account = new FlatButton(accountX, 88, accountWidth, 32, state.session.name(), "user-round",
                FlatButton.Kind.CHROME, () -> {
                    page = 2;
                    threadId = -1;
                    scroll = 0;
                    discardDraft();
                    init();
                    refreshData();
                });
        account.selected = page == 2;
        addRenderableWidget(account);
        button(logoutX, 88, logoutWidth, 32, "logout", compact ? "log-out" : null, FlatButton.Kind.CHROME, state::logout);
    }

    /**
     * Shows the current language and advances through ru, en, vi and back to ru on each click.
     */
    private void languages(int x, int y, int w, boolean chrome) {
        String[] values = {"ru", "en", "vi"}, names = {"Русский", "English", "Tiếng Việt"}, flags = {"ru", "gb", "vn"};
        int index = List.of(values).indexOf(state.language);
        FlatButton b = new FlatButton(x, y, w, 32, names[index], "flag-" + flags[index], chrome ? FlatButton.Kind.CHROME : FlatButton.Kind.NAV,
                () -> state.setLanguage(values[(index + 1) % 3]));
        addRenderableWidget(b);
    }

    private void loginWidgets() {
        // While a login is pending, the open-browser button appears only once a code exists; both
        // it and cancel are disabled while the identity is being accepted.
        var layout = LoginLayout.of(width, height, state.loginPending());
        int x = layout.contentX();
        int w = layout.contentWidth();
        int y = layout.y();
        if (state.loginPending()) {
            if (!state.loginCode().isBlank()) button(x, y + 187, w, 36, "openBrowser", null, FlatButton.Kind.PRIMARY, state::reopenLogin).active = !state.acceptingIdentity();
            button(x, y + 236, w, 28, "cancel", null, FlatButton.Kind.QUIET, state::cancelLogin).active = !state.acceptingIdentity();
        } else {
            button(x, y + 89, w, 42, "login", null, FlatButton.Kind.PRIMARY, state::beginLogin);
            button(x, y + 143, w, 28, "register", null, FlatButton.Kind.QUIET, () -> state.site("/register"));
        }
        languages(panelX + panelWidth - 135, 42, 125, true);
    }

    /**
     * Home page widgets: the space search, the singleplayer button and, through postWidgets, the
     * feed composer.
     */
    private void catalogWidgets() {
        int searchWidth = Math.min(240, contentWidth / 2);
        search = new EditBox(font, contentX + contentWidth - searchWidth, 53, searchWidth, 26, Theme.component(Theme.t("searchSpaces")));
        search.setBordered(false);
        search.setTextColor(Theme.TEXT);
        search.setTextShadow(false);
        search.addFormatter((value, at) -> Theme.component(value).getVisualOrderText());
        search.setMaxLength(64);
        search.setHint(Theme.placeholder(Theme.t("searchSpaces")));
        search.setValue(query);
        // Typing filters the catalog, which changes its height, so scroll resets and the
        // composer's recorded positions are renewed before placing the controls.
        search.setResponder(value -> {
            query = value;
            scroll = 0;
            positionComposerControls();
            positionDocumentControls();
        });
        addRenderableWidget(search);
        boolean compact = contentWidth < 650;
        int singleplayerWidth = compact ? 32 : Math.max(125, Theme.measure(Theme.t("singleplayer")) + 24);
        var singleplayer = button(contentX + contentWidth - searchWidth - 20 - singleplayerWidth, 45, singleplayerWidth, 30,
                compact ? "" : "singleplayer", compact ? "house" : null, compact ? FlatButton.Kind.IMAGE : FlatButton.Kind.QUIET,
                () -> minecraft.gui.setScreen(new SelectWorldScreen(this)));
        // The compact button shows only an icon, so its label goes into a tooltip.
        if (compact) singleplayer.setTooltip(Tooltip.create(Theme.component(Theme.t("singleplayer"))));
        // Home reuses the feed composer built by postWidgets below the catalog.
        postWidgets();
    }
    /**
     * Matches the search term case-insensitively as a substring of "name mode"; a blank term keeps
     * every space.
     */
    private List<JsonObject> catalog() {
        var list = new ArrayList<JsonObject>();
        String term = query.strip().toLowerCase(Locale.ROOT);
        for (var item : state.spaces) {
            var space = item.getAsJsonObject();
            if (term.isBlank() || (ClientApi.string(space, "name", "") + " " + ClientApi.string(space, "mode", "")).toLowerCase(Locale.ROOT).contains(term))
                list.add(space);
        }
        return list;
    }
    /**
     * The hub's side rail lists at most the first five spaces.
     */
    private List<JsonObject> railSpaces() {
        var list = new ArrayList<JsonObject>();
        for (int i = 0; i < Math.min(5, state.spaces.size()); i++) list.add(state.spaces.get(i).getAsJsonObject());
        return list;
    }
    /**
     * One column per 245 pixels, at most 4 and never more than the cards, at least 1. Width 1092
     * with 3 spaces gives 3 columns of (1092 - 32) / 3 = 353 pixels.
     */
    private int catalogColumns() { return Math.max(1, Math.min(catalog().size(), Math.min(4, contentWidth / 245))); }
    private int catalogCardWidth() { return (contentWidth - (catalogColumns() - 1) * HOME_CARD_GAP) / catalogColumns(); }
    /**
     * Opening a space switches to page 5 on its posts tab with a fresh draft and refetches.
     */
    private void openSpace(String id) {
        selected = id;
        page = 5;
        threadId = -1;
        spaceTab = "posts";
        discardDraft();
        scroll = 0;
        init();
        refreshData();
    }
    /**
     * A space missing from the list yields a stand-alone object named by its id with status
     * closed, which keeps Play disabled.
     */
    private JsonObject space() {
        for (var item : state.spaces) {
            var s = item.getAsJsonObject();
            if (selected.equals(ClientApi.string(s, "id", ""))) return s;
        }
        return ClientApi.object("id", selected, "name", selected, "mode", "", "status", "closed");
    }
    private SpaceLayout spaceLayout() { return SpaceLayout.of(bodyHeight()); }
    private int spacePhotoHeight() { return spaceLayout().coverHeight(); }
    private int spaceTabsY() { return spaceLayout().tabsY(); }
    /**
     * The posts tab is labelled with the hub text; width is the label plus 48 pixels, at least 86.
     */
    private int spaceTabWidth(String nav) {
        return Math.max(86, Theme.measure(Theme.t(nav.equals("posts") ? "hub" : nav)) + 48);
    }
    private int spaceTabsWidth() {
        return 8 + spaceTabWidth("posts") + spaceTabWidth("chat") + spaceTabWidth("map");
    }
    private void spaceWidgets() {
        button(contentX, 40, 100, 28, "home", "house", FlatButton.Kind.QUIET, () -> { page = 0; selected = ""; spaceTab = "posts"; scroll = 0; threadId = -1; discardDraft(); init(); refreshData(); });
        // Play needs the space online, connection enabled, a non-blank address and no switch in
        // progress.
        var play = button(contentX + contentWidth - 156, spaceLayout().playY(), 132, 34, "play", null, FlatButton.Kind.PRIMARY, this::prepareSpace);
        play.active = !busy && ClientApi.string(space(), "status", "").equals("online") && ClientApi.bool(space(), "connectEnabled") && !ClientApi.string(space(), "address", "").isBlank();
        String[] nav = {"posts", "chat", "map"}, icons = {"book-open", "messages-square", "globe"};
        int tabX = contentX + 4;
        for (int i = 0; i < nav.length; i++) {
            var n = nav[i];
            int tabWidth = spaceTabWidth(n);
            // Switching tabs resets both the feed and chat scroll before rebuilding.
            FlatButton tab = button(tabX, spaceTabsY() + 4, tabWidth, 30, n.equals("posts") ? "hub" : n, icons[i], FlatButton.Kind.NAV, () -> { spaceTab = n; scroll = 0; messageScroll = 0; init(); refreshData(); });
            tab.selected = spaceTab.equals(n);
            tabX += tabWidth;
        }
        postWidgets();
    }
    /**
     * Builds the post composer shared by home, hub, space and thread views; thread views add a
     * back button, and the map and chat tabs get no composer.
     */
    private void postWidgets() {
        int y = page == 5 ? spaceLayout().composerY() : 80;
        int w = feedWidth();
        if (threadId > 0) {
            button(contentX + contentWidth - 70, 45, 70, 23, "back", null, FlatButton.Kind.QUIET, () -> { page = threadReturnPage; threadId = -1; scroll = 0; discardDraft(); init(); refreshData(); });
        } else if (page != 0 && page != 5 && !selected.isBlank()) {
            String[] nav = {"posts", "chat", "map"};
            for (int i = 0; i < nav.length; i++) {
                var n = nav[i];
                String label = n.equals("posts") ? "hub" : n;
                var b = button(contentX + i * 85, y, 80, 26, label, null, FlatButton.Kind.QUIET, () -> { spaceTab = n; scroll = 0; init(); refreshData(); });
                b.selected = spaceTab.equals(n);
            }
        }
        // The map tab offers only a button to open the space's site page, and only when a map URL
        // exists.
        if (page != 0 && spaceTab.equals("map")) {
            if (!ClientApi.string(space(), "mapUrl", "").isBlank()) button(contentX, y + 42, 170, 31, "openSite", null, FlatButton.Kind.PRIMARY, () -> state.site("/space/" + selected));
            return;
        }
        if (page != 0 && spaceTab.equals("chat")) return;
        // In a thread the reply composer is pinned to the body's bottom; elsewhere it sits in the
        // scrolling document.
        int cy = threadId > 0 ? replyComposerY() : composerY();
        composer = MultiLineEditBox.builder().setX(contentX + 35).setY(cy)
                .setPlaceholder(Theme.placeholder(Theme.t(threadId > 0 ? "reply" : "newPost"))).setTextColor(Theme.TEXT)
                .setTextShadow(false).setCursorColor(Theme.TEXT).setShowBackground(false).setShowDecorations(false)
                .build(font, w - 40, 43, Theme.component(Theme.t("newPost")));
        // Feed posts allow 4000 characters against 2000 for wall entries.
        composer.setCharacterLimit(4000);
        composer.setValue(draft);
        // Editing clears the last error and rechecks whether publish can be enabled.
        composer.setValueListener(value -> { draft = value; composerError = ""; updateComposer(); });
        addRenderableWidget(composer);
        int sendWidth = Math.max(108, Theme.measure(Theme.t(threadId > 0 ? "reply" : "publish")) + 24);
        sendPost = button(contentX + w - sendWidth, cy + 49, sendWidth, 28, threadId > 0 ? "reply" : "publish", null, FlatButton.Kind.PRIMARY, this::publish);
        imageUpload = button(contentX + 34, cy + 48, 30, 28, "", "image-plus", FlatButton.Kind.IMAGE, () -> uploadFile(false));
        // The destination picker is offered only outside a space page and a thread: a space page
        // posts to its space and a reply goes to its parent.
        if (page != 5 && threadId < 0) {
            int sw = Math.min(170, w - sendWidth - 112);
            spaceSelector = new FlatButton(contentX + 70, cy + 48, sw, 28, postSpaceName(postSpaceId), "chevron-down", FlatButton.Kind.NAV, () -> { choosingSpace = !choosingSpace; pickerScroll = 0; });
            addRenderableWidget(spaceSelector);
        }
        updateComposer();
    }
    private String postSpaceName(String id) {
        if (id.isBlank()) return Theme.t("generalFeed");
        for (var item : state.spaces) {
            var space = item.getAsJsonObject();
            if (id.equals(ClientApi.string(space, "id", ""))) return ClientApi.string(space, "name", id);
        }
        return id;
    }
    /**
     * PopupLayout works in viewport-relative coordinates, so the anchor (selector top at composerY
     * + 48, scrolled) is shifted by the viewport's top on input and back on output. At most 7 rows
     * are visible.
     */
    private PopupLayout pickerLayout() {
        int top = bodyOffset + viewport().top();
        int anchor = bodyOffset + documentY(composerY() + 48);
        var box = PopupLayout.of(contentX + 70, anchor - top, anchor + 28 - top, width, viewport().height(), Math.min(7, state.spaces.size() + 1));
        return new PopupLayout(box.x(), box.y() + top, box.width(), box.height(), box.visibleRows());
    }
    private int pickerX() { return pickerLayout().x(); }
    private int pickerY() { return pickerLayout().y(); }
    private int pickerHeight() { return pickerLayout().height(); }
    private int pickerRows() { return pickerLayout().visibleRows(); }
    /**
     * Row 0 is the general feed and row i is spaces[i - 1], so there are spaces + 1 rows; scroll
     * is clamped so the last page stays full.
     */
    private void drawSpacePicker(GuiGraphicsExtractor g, int mx, int my) {
        if (!choosingSpace || spaceSelector == null) return;
        pickerScroll = Math.clamp(pickerScroll, 0, Math.max(0, state.spaces.size() + 1 - pickerRows()));
        // A new stratum draws the popup above widgets already drawn this frame.
        g.nextStratum();
        int x = pickerX(), y = pickerY(), h = pickerHeight();
        Theme.round(g, x, y + 3, 230, h, 8, 0x30122530);
        Theme.round(g, x, y, 230, h, 8, Theme.LINE);
        Theme.round(g, x + 1, y + 1, 228, h - 2, 7, Theme.BG);
        g.enableScissor(x + 4, y + 4, x + 226, y + h - 4);
        for (int row = 0; row < pickerRows(); row++) {
            int index = pickerScroll + row;
            if (index > state.spaces.size()) break;
            String id = index == 0 ? "" : ClientApi.string(state.spaces.get(index - 1).getAsJsonObject(), "id", "");
            int ry = y + PopupLayout.PADDING + row * PopupLayout.ROW_HEIGHT;
            // The chosen destination and the hovered row both get the light highlight.
            if (id.equals(postSpaceId) || mx >= x + 5 && mx < x + 225 && my >= ry && my < ry + PopupLayout.ROW_HEIGHT)
                Theme.round(g, x + 5, ry, 220, 28, 5, 0xffeaf3f5);
            Theme.text(g, Theme.fit(postSpaceName(id), 202), x + 14, ry + 7, id.equals(postSpaceId) ? Theme.ACCENT : Theme.TEXT);
        }
        g.disableScissor();
    }
    private int profileX() { return contentX + 242; }

    private int profileWidth() { return contentWidth - 242; }
    private void profileWidgets() {
        // The widget reads the skin field through a supplier, so a later skin swap shows without
        // rebuilding it.
        var model = new PlayerSkinWidget(220, Math.min(260, bodyHeight() - 170), minecraft.getEntityModels(), () -> skin);
        model.setX(contentX);
        model.setY(94);
        addRenderableWidget(model);
        int x = profileX();
        int w = profileWidth();
        String[] tabs = {"wall", "posts", "settings"};
        for (int i = 0; i < tabs.length; i++) {
            var n = tabs[i];
            // Tabs share the profile width in thirds, each at most 110 pixels wide on a 115 pitch;
            // switching also leaves any wall reply.
            var b = button(x + i * Math.min(115, w / 3), 85, Math.min(110, w / 3 - 5), 28, n.equals("posts") ? "hub" : n, null, FlatButton.Kind.NAV, () -> { profileTab = n; scroll = 0; discardDraft(); wallRoot = -1; init(); refreshData(); });
            b.selected = profileTab.equals(n);
        }
        button(contentX, 365, 220, 30, "uploadSkin", null, FlatButton.Kind.QUIET, () -> uploadFile(true));
        if (profileTab.equals("settings")) {
            bio = MultiLineEditBox.builder().setX(x + 10).setY(126).setPlaceholder(Theme.placeholder(Theme.t("bio"))).setTextColor(Theme.TEXT).setTextShadow(false).setShowBackground(false).setShowDecorations(false).build(font, w - 20, 75, Theme.component(Theme.t("bio")));
            bio.setCharacterLimit(300);
            bio.setValue(bioDraft);
            addRenderableWidget(bio);
            button(x, 213, 100, 28, "save", null, FlatButton.Kind.PRIMARY, () -> {
                // The saved bio replaces the cached account; the notice is shown only if the page
                // was not rebuilt or refreshed meanwhile.
                if (busy || bio == null) return;
                var account = state.session.accountId();
                long ticket = revision;
                busy = true;
                state.api.post("/api/profile", ClientApi.object("bio", bio.getValue())).whenComplete(attachedCompletion((data, error) -> {
                    busy = false;
                    // An answer for an account that is no longer signed in is dropped.
                    if (detached || state.session == null || !account.equals(state.session.accountId())) return;
                    if (error == null) state.account = data.getAsJsonObject("account");
                    if (ticket == revision) state.notice = error == null ? "saved" : "error";
                }));
            });
            button(x + 110, 213, w - 110, 28, "uploadSkin", null, FlatButton.Kind.QUIET, () -> uploadFile(true));
        } else if (profileTab.equals("wall")) {
            composer = MultiLineEditBox.builder().setX(x + 35).setY(126).setPlaceholder(Theme.placeholder(Theme.t(wallRoot > 0 ? "reply" : "newPost"))).setTextColor(Theme.TEXT).setTextShadow(false).setCursorColor(Theme.TEXT).setShowBackground(false).setShowDecorations(false).build(font, w - 40, 43, Theme.component(Theme.t("newPost")));
            composer.setCharacterLimit(2000);
            composer.setValue(draft);
            addRenderableWidget(composer);
            // Publishes a new wall entry, or a reply while wallRoot is set.
            var publish = button(x + w - 125, 175, 125, 28, wallRoot > 0 ? "reply" : "publish", null, FlatButton.Kind.PRIMARY, this::publishWall);
            publish.active = !busy;
            // Back leaves reply mode and clears the draft, then rebuilds so the button reads
            // publish again.
            if (wallRoot > 0) button(x + 35, 175, 100, 28, "back", null, FlatButton.Kind.QUIET, () -> { wallRoot = -1; draft = ""; composer.setValue(""); init(); });
        }
    }
    /**
     * Snapshots the account, draft epoch, reply target and composer instance before sending so the
     * answer can tell whether the user moved on.
     */
    private void publishWall() {
        if (composer == null || busy || state.session == null) return;
        String body = composer.getValue().trim();
        if (body.isBlank()) return;
        var account = state.session.accountId();
        long epoch = draftEpoch;
        Long parent = wallRoot > 0 ? wallRoot : null;
        var box = composer;
        busy = true;
        var input = ClientApi.object("ownerId", account, "body", body,
            "clientId", wallSubmission.nonce(body, List.of(), "wall:" + account, parent));
        if (parent != null) input.addProperty("parentId", parent);
        state.api.post("/api/wall", input).whenComplete(attachedCompletion((data, error) -> {
            busy = false;
            // Drops the answer when the account changed, the draft was discarded, or the user left
            // the wall tab.
            if (detached || state.session == null || !account.equals(state.session.accountId())
                || epoch != draftEpoch || page != 2 || !profileTab.equals("wall")) return;
            if (error == null) {
                wallSubmission.reset();
                // The composer is cleared only if it is the same instance and still holds the sent
                // text, so text typed after sending is kept.
                if (composer == box && composer.getValue().trim().equals(body)) { draft = ""; wallRoot = -1; composer.setValue(""); init(); }
                refreshData();
            }
            else state.notice = "error";
        }));
    }
    /**
     * The wall is flattened into display rows with each root entry followed directly by its
     * replies; the posts tab returns the paged own posts.
     */
    private JsonArray profileEntries() {
        if (profileTab.equals("posts")) return ownPosts;
        var rows = new JsonArray();
        for (var item : profileWall) {
            var root = item.getAsJsonObject();
            rows.add(wallEntry(root));
            if (root.has("replies"))
                for (var reply : root.getAsJsonArray("replies")) rows.add(wallEntry(reply.getAsJsonObject()));
        }
        return rows;
    }
    /**
     * Works on a copy and renames likes and replyCount to likeCount and commentCount, defaulting
     * to "0", so renderPosts reads wall rows like feed posts.
     */
    private JsonObject wallEntry(JsonObject item) {
        var entry = item.deepCopy();
        entry.addProperty("likeCount", ClientApi.string(item, "likes", "0"));
        entry.addProperty("commentCount", ClientApi.string(item, "replyCount", "0"));
        return entry;
    }

    /**
     * Only the first eight player entries are examined, and the signed-in account is skipped among
     * them.
     */
    private void messageWidgets() {
        int x = contentX, y = 85, w = Math.min(140, contentWidth / 3);
        for (int i = 0; i < Math.min(players.size(), 8); i++) {
            var p = players.get(i).getAsJsonObject();
            if (state.session.accountId().equals(ClientApi.string(p, "id", ""))) continue;
            String id = ClientApi.string(p, "id", "");
            String name = ClientApi.string(p, "name", "");
            // Choosing a different peer clears the thread on screen, the draft and the nonce and
            // bumps messageEpoch so pending sends do not clear the new box.
            var b = new FlatButton(x, y, w, 28, name, null, FlatButton.Kind.NAV, () -> {
                if (id.equals(peer)) return;
                peer = id;
                messageScroll = 0;
                messages = new JsonArray();
                messageEpoch++;
                messageSubmission.reset();
                if (messageBox != null) messageBox.setValue("");
                messageDraft = "";
                init();
                refreshData();
            });
            b.selected = peer.equals(id);
            addRenderableWidget(b);
            y += 32;
        }
        if (peer.isBlank()) return;
        // The input fills the space right of the player column, leaving room for the 104-wide send
        // button.
        messageBox = new EditBox(font, x + w + 22, bodyHeight() - 80, contentWidth - w - 134, 30, Theme.component(Theme.t("send")));
        messageBox.setMaxLength(2000);
        messageBox.setValue(messageDraft);
        messageBox.setBordered(false);
        messageBox.setTextColor(Theme.TEXT);
        messageBox.setHint(Theme.placeholder(Theme.t("newMessage")));
        messageBox.setTextShadow(false);
        messageBox.addFormatter((value, at) -> Theme.component(value).getVisualOrderText());
        messageBox.setResponder(value -> {
            messageDraft = value;
            messageEpoch++;
        });
        addRenderableWidget(messageBox);
        // Captures recipient, account and epoch; on success the box is cleared only if no edit
        // happened since the send, and the answer is ignored if the user left page 3 or switched
        // peer.
        button(contentX + contentWidth - 104, bodyHeight() - 80, 104, 30, "send", null, FlatButton.Kind.PRIMARY, () -> {
            if (messageBox == null || state.session == null) return;
            String content = messageBox.getValue().trim();
            if (content.isEmpty()) return;
            var recipient = peer;
            var account = state.session.accountId();
            long epoch = messageEpoch;
            state.api.post("/api/messages", ClientApi.object("peer", recipient, "body", content,
                    "clientId", messageSubmission.nonce(content, List.of(), recipient, null)))
                    .whenComplete(attachedCompletion((data, error) -> {
                        if (detached || page != 3 || state.session == null || !account.equals(state.session.accountId())
                            || !recipient.equals(peer)) return;
                        if (error == null) {
                            messageSubmission.reset();
                            if (messageBox != null && epoch == messageEpoch) {
                                messageBox.setValue("");
                                messageDraft = "";
                            }
                            messageScroll = 0;
                            refreshData();
                        } else state.notice = "error";
                    }));
        });
    }

    private void settingsWidgets() {
        if (settingsPanel == null) settingsPanel = new GameSettingsPanel(minecraft, this::init);
        // The panel lays out its own widgets in the body area; its callback rebuilds this screen.
        for (var widget : settingsPanel.widgets(contentX, 90, contentWidth, bodyHeight() - 125)) addRenderableWidget(widget);
    }
    /**
     * Widths below 24 are raised to 24; an empty key gives a label-less (icon) button.
     */
    private FlatButton button(int x, int y, int w, int h, String key, String icon, FlatButton.Kind kind, Runnable action) {
        var b = new FlatButton(x, y, Math.max(24, w), h, key.isEmpty() ? "" : Theme.t(key), icon, kind, action);
        addRenderableWidget(b);
        return b;
    }

    /**
     * Clears every in-progress flag; used when attaching and on account change, since answers that
     * would have cleared them are dropped.
     */
    private void resetPending() {
        polling = busy = reloading = joining = transitionRequested = posting = uploading = feedLoading = loadingOlder = false;
        lastPoll = 0;
    }

    /**
     * Reattaching starts a new attachment epoch, so old callbacks are discarded and their flags
     * must be reset here.
     */
    @Override public void added() {
        attachment.added();
        detached = false;
        resetPending();
        pendingImages.clear();
        refreshData();
    }

    /**
     * Same as the two-argument form with a no-op for discarded answers.
     */
    private <T> BiConsumer<T, Throwable> attachedCompletion(BiConsumer<T, Throwable> action) {
        return attachedCompletion(action, (value, error) -> {});
    }

    /**
     * Captures the attachment epoch and identity fence when the request is issued. The returned
     * callback hops to the main thread and runs action only if both still match, else discarded;
     * if onMain runs its second callback instead, discarded gets a "client_closed"
     * CancellationException in place of a null error.
     */
    private <T> BiConsumer<T, Throwable> attachedCompletion(
            BiConsumer<T, Throwable> action, BiConsumer<T, Throwable> discarded) {
        long epoch = attachment.capture();
        var identity = state.identityFence();
        return (value, error) -> RenteNixClient.onMain(() -> {
            if (attachment.current(epoch) && state.currentIdentity(identity)) action.accept(value, error);
            else discarded.accept(value, error);
        }, () -> discarded.accept(value,
            error == null ? new CancellationException("client_closed") : error));
    }

    public void refreshData() {
        if (state.session == null) return;
        // Each call takes a new ticket, and every answer below compares against it, so only the
        // latest refresh lands.
        long ticket = ++revision;
        if (isPostPage()) {
            String context = currentFeedContext();
            // A new feed key drops the rows, thread, replies and cursor so rows of the old feed
            // never mix with the new one.
            if (!context.equals(feedContext)) {
                feedContext = context;
                timeline.reset();
                posts = new JsonArray();
                thread = null;
                replies = new JsonArray();
                replyCursor = null;
                loadingOlder = false;
            }
            // The loading text shows only when nothing is held yet; a refresh over existing rows
            // keeps them on screen.
            feedLoading = posts.isEmpty();
            // A thread loads the post with its first page of replies; page 1 with a space or page
            // 5 load the space; otherwise the hub.
            String route = threadId > 0 ? "/api/posts/" + threadId
                : page != 0 && !selected.isBlank() ? "/api/spaces/" + selected : hubRoute();
            state.api.get(route).whenComplete(attachedCompletion((data, error) -> {
                if (detached || ticket != revision) return;
                feedLoading = false;
                if (error != null) { composerError = "feedError"; return; }
                if (threadId > 0) {
                    thread = data.getAsJsonObject("post");
                    var first = data.getAsJsonArray("replies");
                    var firstCursor = cursor(data);
                    // A null cursor means all replies fit on one page, so the list is replaced.
                    if (firstCursor == null) { replies = first; replyCursor = null; }
                    else {
                        // Otherwise the first page is kept and any already loaded replies whose id
                        // is beyond its last id are appended, so pages fetched by loadMore survive
                        // a refresh. Held ids 1..40 with a new first page 1..20 give 1..20 then
                        // 21..40; an empty first page keeps nothing extra.
                        long boundary = first.isEmpty() ? Long.MAX_VALUE
                            : first.get(first.size() - 1).getAsJsonObject().get("id").getAsLong();
                        var combined = new JsonArray();
                        for (var item : first) combined.add(item);
                        for (var item : replies)
                            if (item.getAsJsonObject().get("id").getAsLong() > boundary) combined.add(item);
                        // The cursor is taken from this answer only when nothing was held;
                        // otherwise the cursor of the already loaded pages stays.
                        if (replies.isEmpty()) replyCursor = firstCursor;
                        replies = combined;
                    }
                } else {
                    // The anchor is read before the rows change, so new posts at the top do not
                    // push the reader's post away.
                    var anchor = feedAnchor();
                    timeline.refresh(data);
                    posts = timeline.rows();
                    restoreAnchor(anchor);
                    // A space answer may carry the chat tab's messages.
                    if (data.has("chat")) {
                        var chat = data.getAsJsonObject("chat");
                        messages = chat.has("messages") ? chat.getAsJsonArray("messages") : new JsonArray();
                    }
                }
            }));
        }
        // Trending hashtags feed the home rail and the hub's side rail.
        if (page == 0 || page == 1 && selected.isBlank()) {
            state.api.get("/api/hashtags").whenComplete(attachedCompletion((data, error) -> {
                if (!detached && ticket == revision && error == null)
                    hashtags = data.getAsJsonArray("tags");
            }));
        }
        // The profile page fetches its list tab (own posts or wall) and the profile itself in
        // parallel.
        if (page == 2) {
            state.api.get("/api/profiles/" + state.session.name() + "/" + (profileTab.equals("posts") ? "posts" : "wall"))
                    .whenComplete(attachedCompletion((data, error) -> {
                        if (ticket == revision && error == null) {
                            if (profileTab.equals("posts")) { profileTimeline.refresh(data); ownPosts = profileTimeline.rows(); }
                            else profileWall = data.getAsJsonArray("posts");
                        }
                    }));
            state.api.get("/api/profiles/" + state.session.name()).whenComplete(attachedCompletion((data, error) -> {
                if (ticket != revision || error != null) return;
                profile = data;
                bioDraft = ClientApi.string(data.getAsJsonObject("account"), "bio", "");
                // The bio box is refreshed only when it is not focused, so typing is not
                // overwritten.
                if (bio != null && !bio.isFocused()) bio.setValue(bioDraft);
                loadProfileSkin();
            }));
        }
        if (page == 3) {
            state.api.get("/api/players").whenComplete(attachedCompletion((data, error) -> {
                if (!detached && ticket == revision && error == null) {
                    var next = data.getAsJsonArray("players");
                    // Players are compared by "id:name" pairs, so only a real change rebuilds the
                    // buttons.
                    boolean changed = !playerNames(next).equals(playerNames(players));
                    players = next;
                    // init() advanced the revision, so the current revision is passed; the
                    // original ticket would make this load drop its own answer.
                    if (changed) { init(); loadPeerMessages(revision); }
                }
            }));
            loadPeerMessages(ticket);
        }
    }

    private List<String> playerNames(JsonArray rows) {
        var names = new ArrayList<String>();
        for (var row : rows) {
            var player = row.getAsJsonObject();
            names.add(ClientApi.string(player, "id", "") + ":" + ClientApi.string(player, "name", ""));
        }
        return names;
    }

    /**
     * Loads the thread with the current peer and ignores it if the peer or page changed in the
     * meantime.
     */
    private void loadPeerMessages(long ticket) {
        if (peer.isBlank()) return;
        var recipient = peer;
        state.api.get("/api/messages?peer=" + recipient).whenComplete(attachedCompletion((data, error) -> {
            if (!detached && page == 3 && ticket == revision && recipient.equals(peer) && error == null) {
                int oldHeight = messageHeights(messageWidth()).stream().mapToInt(Integer::intValue).sum();
                messages = data.getAsJsonArray("messages");
                // While scrolled away from zero the offset grows by the added height, keeping the
                // same messages in view: 200 scrolled plus 60 pixels of new messages gives 260. At
                // zero it stays zero.
                if (messageScroll > 0)
                    messageScroll += Math.max(0, messageHeights(messageWidth()).stream()
                        .mapToInt(Integer::intValue).sum() - oldHeight);
            }
        }));
    }

    /**
     * Returns a future for callers that need the created post; it fails at once when a send or
     * upload is running or the draft is empty.
     */
    private CompletableFuture<JsonObject> publish() {
        if (composer == null || busy || posting || uploading)
            return CompletableFuture.failedFuture(new IllegalStateException("busy"));
        String body = composer.getValue().strip();
        if (body.isEmpty() && imageIds.isEmpty())
            return CompletableFuture.failedFuture(new IllegalStateException("empty_text"));
        long epoch = draftEpoch;
        var account = state.session.accountId();
        // Attachments are copied so later edits to imageIds do not change what this request sent.
        var attachments = List.copyOf(imageIds);
        Long parent = threadId > 0 ? threadId : null;
        // A space page posts to its space; elsewhere the picked destination, blank meaning the
        // general feed. A parent takes precedence and no serverId is sent with it.
        String destination = page == 5 ? selected : postSpaceId;
        var input = ClientApi.object("body", body,
            "clientId", submission.nonce(body, attachments, destination, parent));
        if (parent != null) input.addProperty("parentId", parent);
        else if (!destination.isBlank()) input.addProperty("serverId", destination);
        var images = new JsonArray();
        attachments.forEach(images::add);
        input.add("images", images);
        posting = true;
        composerError = "";
        updateComposer();
        var completion = new CompletableFuture<JsonObject>();
        state.api.post("/api/posts", input).whenComplete(attachedCompletion((data, error) -> {
            posting = false;
            // UI state is touched only if the same account is signed in and the draft was not
            // discarded since sending.
            boolean current = !detached && state.session != null && account.equals(state.session.accountId()) && epoch == draftEpoch;
            if (current) {
                if (error == null) {
                    draft = "";
                    imageIds.clear();
                    submission.reset();
                    composerError = "";
                    if (composer != null) composer.setValue("");
                    refreshData();
                } else composerError = "publishError";
                updateComposer();
            }
            // The returned future completes whether or not the UI still cared, including through
            // the discarded path below.
            if (error == null) completion.complete(data);
            else completion.completeExceptionally(error);
        }, (data, error) -> {
            if (error == null) completion.complete(data);
            else completion.completeExceptionally(error);
        }));
        return completion;
    }
    private static Long cursor(JsonObject data) {
        // A missing or JSON-null nextCursor means no older page.
        return data.has("nextCursor") && !data.get("nextCursor").isJsonNull() ? data.get("nextCursor").getAsLong() : null;
    }
    private boolean morePosts() {
        return page == 2 ? profileTab.equals("posts") && profileTimeline.hasMore()
            : threadId > 0 ? replyCursor != null : timeline.hasMore();
    }
    /**
     * Sums the post heights and adds 38 pixels for the load-more row when another page exists.
     */
    private int listHeight(JsonArray rows, int w) {
        int total = 0;
        for (var item : rows) total += postHeight(item.getAsJsonObject(), w, true);
        return total + (morePosts() ? 38 : 0);
    }
    /**
     * Fetches the next page for the current list: profile posts, thread replies or the feed.
     */
    private void loadMore() {
        if (loadingOlder || state.session == null || !morePosts()) return;
        loadingOlder = true;
        // A new serial marks this as the only load whose answer counts; discardDraft bumps it to
        // orphan a load in flight.
        long requestSerial = ++olderRequestSerial;
        var context = page == 2 ? "profile:" + state.session.accountId() : currentFeedContext();
        var account = state.session.accountId();
        // The cursor requested is remembered so the answer can be dropped if a refresh moved the
        // cursor meanwhile.
        var requested = page == 2 ? profileTimeline.nextCursor() : threadId > 0 ? replyCursor : timeline.nextCursor();
        String route = page == 2 ? "/api/profiles/" + state.session.name() + "/posts?before=" + profileTimeline.nextCursor()
            : threadId > 0 ? "/api/posts/" + threadId + "?after=" + replyCursor
            : olderFeedRoute() + (olderFeedRoute().contains("?") ? "&" : "?") + "before=" + timeline.nextCursor();
        state.api.get(route).whenComplete(attachedCompletion((data, error) -> {
            // A superseded load leaves loadingOlder to its successor.
            if (requestSerial != olderRequestSerial) return;
            loadingOlder = false;
            if (detached || state.session == null || !account.equals(state.session.accountId())
                || !context.equals(page == 2 ? "profile:" + state.session.accountId() : currentFeedContext())) return;
            // If the cursor changed, a refresh reset the list, and appending this page would
            // duplicate or misplace rows.
            if (!Objects.equals(requested, page == 2 ? profileTimeline.nextCursor()
                    : threadId > 0 ? replyCursor : timeline.nextCursor())) return;
            if (error != null) { composerError = "feedError"; return; }
            if (page == 2) { profileTimeline.append(data); ownPosts = profileTimeline.rows(); }
            else if (threadId > 0) {
                // Replies already held are skipped by id, so pages overlapping a refresh are not
                // shown twice.
                var ids = new HashSet<Long>();
                for (var item : replies) ids.add(item.getAsJsonObject().get("id").getAsLong());
                for (var item : data.getAsJsonArray("replies"))
                    if (ids.add(item.getAsJsonObject().get("id").getAsLong())) replies.add(item);
                replyCursor = cursor(data);
            }
            else { timeline.append(data); posts = timeline.rows(); }
        }));
    }
    /**
     * Picks a PNG and uploads it either as the player's skin or as a post image; images stop at
     * four per draft.
     */
    private void uploadFile(boolean skinFile) {
        if (busy || posting || uploading || !skinFile && imageIds.size() >= 4) return;
        // Epoch, attachment and identity are captured before the dialog so an answer that arrives
        // after the screen or account changed is dropped.
        long epoch = draftEpoch;
        long owner = attachment.capture();
        var identity = state.identityFence();
        var account = state.session.accountId();
        String path;
        // The filter pattern lives on the LWJGL stack only while the dialog call runs; a null path
        // means the user cancelled.
        try (var stack = MemoryStack.stackPush()) {
            var filters = stack.mallocPointer(1); filters.put(0, stack.UTF8("*.png"));
            path = TinyFileDialogs.tinyfd_openFileDialog("Rentenix", null, filters, "PNG", false);
        }
        if (path == null) return;
        if (skinFile) busy = true; else uploading = true;
        updateComposer();
        CompletableFuture.supplyAsync(() -> {
            try {
                var file = Path.of(path);
                // The file is checked and read off the main thread; skins are capped at 100 KiB,
                // images at ImagePolicy.MAX_BYTES, and a larger file fails with "too_large".
                if (Files.size(file) > (skinFile ? 100 * 1024 : ImagePolicy.MAX_BYTES)) throw new IOException("too_large");
                return Files.readAllBytes(file);
            } catch (IOException error) { throw new CompletionException(error); }
        }).thenCompose(bytes -> attachment.beforeSend(owner,
            () -> state.currentIdentity(identity), RenteNixClient::onMain,
            () -> state.api.upload(skinFile ? "/api/skin" : "/api/images", bytes)))
        .whenComplete(attachedCompletion((data, error) -> {
            // The flag is cleared before the checks below, since it was set for this upload only.
            if (skinFile) busy = false; else uploading = false;
            if (detached || state.session == null || !account.equals(state.session.accountId())
                || !skinFile && epoch != draftEpoch) return;
            if (error != null) {
                if (skinFile) state.notice = "error";
                else composerError = "uploadError";
                updateComposer();
                return;
            }
            // After a new skin all textures are released, so the avatar and skin are downloaded
            // again.
            if (skinFile) { releaseTextures(); refreshData(); state.notice = "saved"; }
            else { imageIds.add(data.get("id").getAsString()); composerError = ""; updateComposer(); }
        }));
    }
    /**
     * From inside a game, a fresh out-of-game screen takes over the chosen space, the game
     * disconnects, and that screen starts the switch.
     */
    private void prepareSpace() {
        if (inGame) {
            var target = new RenteNixScreen(false);
            target.selected = selected;
            RenteNixWorld.disconnect(minecraft, target);
            target.prepareSpace();
            return;
        }
        // Switching needs the local control service; without it only a notice is shown.
        if (state.control == null) { state.notice = "needsSupervisor"; return; }
        busy = joining = true;
        // A placeholder phase gives the progress banner a label until the first status arrives;
        // tick() then polls while busy.
        runtime = ClientApi.object("phase", "preparing");
        state.control.post("/switch", ClientApi.object("spaceId", selected)).whenComplete(attachedCompletion((data, error) -> {
            if (error != null) { busy = joining = false; state.notice = "error"; }
            else { runtime = data; pollRuntime(); }
        }));
    }
    /**
     * Reads the control service's status and acts on the first matching case in priority order:
     * transition, restart, resource reload, connect, error, unavailable, ready.
     */
    private void pollRuntime() {
        // The polling flag keeps at most one status request in flight.
        if (state.control == null || polling) return;
        polling = true;
        state.control.get("/status").whenComplete(attachedCompletion((data, error) -> {
            polling = false;
            if (detached) return;
            if (error != null) { busy = joining = false; state.notice = "error"; return; }
            runtime = data;
            long engine = data.has("engineRevision") ? data.get("engineRevision").getAsLong() : 0L;
            // The service can ask for an auto-connect; this follows its current space and sets
            // joining so the connect case below can fire, once per engine revision.
            if (ClientApi.bool(data, "autoConnect") && engine != consumedEngineRevision && state.session != null) {
                selected = ClientApi.string(data, "currentSpace", selected);
                joining = true;
                busy = true;
            }
            if (ClientApi.bool(data, "readyToTransition")) {
                // The transition is attempted once per screen; a false result or an exception ends
                // the busy state with a notice.
                if (!transitionRequested) {
                    try {
                        transitionRequested = RenteNixWorld.transition(minecraft);
                        if (!transitionRequested) { busy = joining = false; state.notice = "restartRequired"; }
                        else busy = true;
                    } catch (RuntimeException failure) { busy = joining = false; state.notice = "error"; }
                }
            }
            else if (ClientApi.bool(data, "readyToRestart")) { busy = joining = false; state.notice = "restartRequired"; }
            else if (ClientApi.bool(data, "resourceReload") && !reloading) {
                reloading = true;
                var repository = minecraft.getResourcePackRepository();
                // The repository is rescanned before selecting, so newly delivered packs can be
                // found by id.
                repository.reload();
                // Update the pack selection and the saved options before reloading.
                if (data.has("resourcePacks")) {
                    // Drop the previous packs, then add the new ones to the current selection.
                    var ids = new ArrayList<>(repository.getSelectedIds());
                    // Previous packs are removed and new ones added at the end, keeping the order
                    // of the rest and adding no duplicates.
                    if (data.has("previousResourcePacks"))
                        for (var id : data.getAsJsonArray("previousResourcePacks")) ids.remove(id.getAsString());
                    for (var id : data.getAsJsonArray("resourcePacks"))
                        if (!ids.contains(id.getAsString())) ids.add(id.getAsString());
                    repository.setSelected(ids);
                    // The saved options are rebuilt from the selection, skipping fixed-position
                    // packs and listing incompatible ones separately, then written to disk.
                    minecraft.options.resourcePacks.clear();
                    minecraft.options.incompatibleResourcePacks.clear();
                    for (var pack : repository.getSelectedPacks()) {
                        if (pack.isFixedPosition()) continue;
                        minecraft.options.resourcePacks.add(pack.getId());
                        if (!pack.getCompatibility().isCompatible())
                            minecraft.options.incompatibleResourcePacks.add(pack.getId());
                    }
                    minecraft.options.save();
                }
                // After the reload the service is told it finished; a failure ends the busy state
                // with an error.
                minecraft.reloadResourcePacks().whenComplete(attachedCompletion((nothing, e) -> {
                    reloading = false;
                    if (e == null) state.control.post("/resource-reloaded", new JsonObject());
                    else { busy = false; state.notice = "error"; }
                }));
            }
            // A status answered before the runtime took /switch still names the previous Space,
            // so only one for the chosen Space starts the connection.
            else if (ClientApi.bool(data, "connectReady") && joining && !reloading
                && ClientApi.string(data, "currentSpace", "").equals(selected)) {
                busy = joining = false;
                String address = ClientApi.string(data, "address", "");
                if (!address.isBlank()) {
                    // Recording the engine revision stops later polls from connecting again for
                    // the same auto-connect.
                    consumedEngineRevision = engine;
                    // Under the transition test fixture without a world fixture the status is
                    // reported to SmokeAudit in place of connecting.
                    if (SmokeAudit.transitionFixture() && !SmokeAudit.worldFixture())
                        SmokeAudit.readyToConnect(data);
                    else {
                        ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(address),
                            new ServerData(ClientApi.string(space(), "name", selected), address, ServerData.Type.OTHER), false, null);
                        // An auto-connect is acknowledged with its engine revision once the
                        // connection has started.
                        if (ClientApi.bool(data, "autoConnect")) {
                            var acknowledgement = new JsonObject();
                            acknowledgement.addProperty("engineRevision", engine);
                            state.control.post("/connect-consumed", acknowledgement);
                        }
                    }
                }
            }
            else if (ClientApi.string(data, "phase", "").equals("error")) { busy = joining = false; state.notice = "error"; }
            else if (ClientApi.string(data, "phase", "").equals("unavailable")) { busy = joining = false; state.notice = "preparing"; }
            else if (ClientApi.string(data, "phase", "").equals("ready") && !ClientApi.bool(data, "connectReady") && !ClientApi.bool(data, "resourceReload")) busy = false;
        }));
    }
    /**
     * Runs each tick: keeps the publish button current and polls the runtime at most every 600 ms
     * while busy or while HostLink is active.
     */
    @Override public void tick() {
        chrome.tick();
        state.tick();
        updateComposer();
        if (state.control != null && System.currentTimeMillis() - lastPoll > 600) {
            lastPoll = System.currentTimeMillis();
            if (busy || HostLink.active()) pollRuntime();
        }
    }

    /**
     * Test hook that opens a named view directly: e.g. "profileposts" opens page 2 on the posts
     * tab, "typing" opens the hub with a sample draft in the current language, and "homescroll"
     * opens home scrolled to 105 pixels above the feed heading.
     */
    public void auditPage(String name) {
        discardDraft();
        scroll = 0;
        threadId = -1;
        if (name.startsWith("profile")) profileTab = name.equals("profileposts") ? "posts" : name.equals("profilesettings") ? "settings" : "wall";
        if (name.equals("space")) { selected = "industrial"; spaceTab = "posts"; }
        if (name.startsWith("home") || name.equals("posts") || name.equals("typing") || name.equals("spacepicker")) { selected = ""; tag = ""; spaceTab = "posts"; }
        if (name.equals("typing") || name.equals("spacepicker") || name.equals("hometyping"))
            draft = switch (state.language) {
                case "en" -> "Playing Industrial this evening. Who is joining?";
                case "vi" -> "Tối nay mình chơi Industrial. Có ai vào cùng không?";
                default -> "Вечером буду в Industrial. Кто со мной?";
            };
        page = switch (name) {
            case "space" -> 5;
            case "messages" -> 3;
            case "profile", "profileposts", "profilesettings" -> 2;
            case "posts", "typing", "spacepicker" -> 1;
            case "settings", "settingsvideo", "settingscontrols" -> 4;
            default -> 0;
        };
        // Settings views pick their tab: video, controls, or audio by default.
        if (page == 4) {
            if (settingsPanel == null) settingsPanel = new GameSettingsPanel(minecraft, this::init);
            settingsPanel.selectTab(name.equals("settingsvideo") ? "video"
                : name.equals("settingscontrols") ? "controls" : "audio");
        }
        init();
        if (name.equals("spacepicker")) choosingSpace = true;
        if (name.equals("homescroll")) { scroll = homeFeedHeading() - 105; positionDocumentControls(); }
        refreshData();
    }
    /**
     * Test hook requiring the smoke login flag, the local fixture origin, a directory SmokeAudit
     * accepts and an open settings panel. It drags the music and master sliders, checks both the
     * live values and the options file within 1e-8, restores the old values in finally, then
     * writes a proof file.
     */
    void auditAudioRoundtrip(Path directory) throws IOException {
        if (!"1".equals(System.getenv("RENTENIX_SMOKE_LOGIN"))
            || !state.api.origin().toString().equals("http://127.0.0.1:8794")
            || !SmokeAudit.ownedDirectory(directory) || settingsPanel == null)
            throw new IllegalStateException("Cloud settings fixture required");
        var music = minecraft.options.getSoundSourceOptionInstance(SoundSource.MUSIC);
        var master = minecraft.options.getSoundSourceOptionInstance(SoundSource.MASTER);
        double oldMusic = music.get(), oldMaster = master.get();
        try {
            auditSlide(SoundSource.MUSIC, .37);
            auditSlide(SoundSource.MASTER, .61);
            var lines = Files.readAllLines(minecraft.options.getFile().toPath());
            // Values are read from the options file lines that start with the sound category key,
            // parsed after the first colon.
            double savedMusic = lines.stream().filter(l -> l.startsWith("soundCategory_music:"))
                .mapToDouble(l -> Double.parseDouble(l.substring(l.indexOf(':') + 1))).findFirst().orElseThrow();
            double savedMaster = lines.stream().filter(l -> l.startsWith("soundCategory_master:"))
                .mapToDouble(l -> Double.parseDouble(l.substring(l.indexOf(':') + 1))).findFirst().orElseThrow();
            if (Math.abs(music.get() - .37) > 1e-8 || Math.abs(master.get() - .61) > 1e-8
                || Math.abs(savedMusic - .37) > 1e-8 || Math.abs(savedMaster - .61) > 1e-8)
                throw new IllegalStateException("Native audio options did not persist");
        } finally {
            music.set(oldMusic);
            master.set(oldMaster);
            minecraft.options.save();
        }
        // After restoring, the old values must match exactly.
        if (music.get() != oldMusic || master.get() != oldMaster) throw new IllegalStateException("Audio values did not restore");
        var proof = new JsonObject();
        proof.addProperty("status", "passed");
        proof.addProperty("music", .37);
        proof.addProperty("master", .61);
        proof.addProperty("persisted", true);
        proof.addProperty("restored", true);
        Files.writeString(directory.resolve("audio-roundtrip.json"), ClientApi.JSON.toJson(proof));
    }

    /**
     * Clicks inside the slider's track, inset 12 pixels on each side: width 224 and value .37 hit
     * x + 12 + 200 * .37 = x + 86.
     */
    private void auditSlide(SoundSource channel, double value) {
        var slider = settingsPanel.audioSlider(channel);
        if (slider == null) throw new IllegalStateException("Missing visible audio slider");
        var click = new MouseButtonEvent(slider.getX() + 12 + (slider.getWidth() - 24) * value,
            slider.getY() + 34, new MouseButtonInfo(0, 0));
        slider.onClick(click, false);
        slider.onRelease(click);
    }

    /**
     * Test hook requiring the publish flag, a smoke directory and the local fixture origin; each
     * step needs the previous one, and the reply uses the id of the space post.
     */
    public CompletableFuture<JsonArray> auditPublishRoundtrip() {
        if (!"1".equals(System.getenv("RENTENIX_SMOKE_PUBLISH"))
            || System.getenv("RENTENIX_SMOKE_DIR") == null || System.getenv("RENTENIX_SMOKE_DIR").isBlank()
            || !state.api.origin().toString().equals("http://127.0.0.1:8794"))
            return CompletableFuture.failedFuture(new IllegalStateException("Cloud fixture required"));
        var records = new JsonArray();
        String general = switch (state.language) {
            case "en" -> "Playing this evening.";
            case "vi" -> "Tối nay mình chơi.";
            default -> "Буду в игре вечером.";
        };
        // Publishes a general post, a space post and a reply to the space post.
        return auditSubmit("general", general, "", null, records)
            .thenCompose(id -> auditSubmit("industrial", general + " Industrial.", "industrial", null, records))
            .thenCompose(id -> auditSubmit("reply", Theme.t("reply") + ": " + general, "industrial", id, records))
            .thenApply(id -> { auditPage("home"); return records; });
    }

    /**
     * Runs on the main thread: sets up home for a top-level post or a thread under the industrial
     * space for a reply, then publishes and appends a record with id, destination and parent, JSON
     * null where absent.
     */
    private CompletableFuture<Long> auditSubmit(String kind, String body, String destination, Long parent, JsonArray records) {
        var result = new CompletableFuture<Long>();
        RenteNixClient.onMain(() -> {
            discardDraft();
            postSpaceId = destination;
            page = parent == null ? 0 : 1;
            selected = parent == null ? "" : "industrial";
            threadId = parent == null ? -1 : parent;
            draft = body;
            scroll = 0;
            spaceTab = "posts";
            init();
            publish().whenComplete(attachedCompletion((data, error) -> {
                if (error != null) { result.completeExceptionally(error); return; }
                long id = data.get("id").getAsLong();
                var record = ClientApi.object("kind", kind, "body", body, "authorId", state.session.accountId());
                record.addProperty("id", id);
                if (destination.isBlank()) record.add("serverId", JsonNull.INSTANCE);
                else record.addProperty("serverId", destination);
                if (parent == null) record.add("parentId", JsonNull.INSTANCE);
                else record.addProperty("parentId", parent);
                records.add(record);
                result.complete(id);
            }, (data, error) -> result.completeExceptionally(
                error == null ? new CancellationException("screen_detached") : error)));
        }, () -> result.completeExceptionally(new CancellationException("client_closed")));
        return result;
    }

    /**
     * Only the in-game screen closes on Escape and pauses; onClose returns to the game.
     */
    @Override public boolean shouldCloseOnEsc() { return inGame; }
    @Override public boolean isPauseScreen() { return inGame; }
    @Override public void onClose() { if (inGame) minecraft.gui.setScreen(null); }

    /**
     * Scrolling goes to the first matching target: the open picker, the composer's own overflow,
     * the document, the direct-message list, then thread and profile lists.
     */
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (choosingSpace) {
            if (x >= pickerX() && x < pickerX() + 230 && y >= pickerY() && y < pickerY() + pickerHeight()) {
                // Wheel up moves the picker towards row 0; clamping keeps the last page full.
                pickerScroll = Math.clamp(pickerScroll - (int) Math.round(vertical), 0,
                    Math.max(0, state.spaces.size() + 1 - pickerRows()));
                return true;
            }
            // A scroll outside the open picker closes it and then scrolls what lies beneath.
            choosingSpace = false;
        }
        // The composer scrolls itself only when its text is taller than its box.
        if (composer != null && composer.visible && composer.isMouseOver(x, y)
            && composer.getInnerHeight() > composer.getHeight()
            && composer.mouseScrolled(x, y, horizontal, vertical)) return true;
        if (documentPage() && x >= panelX + 16 && x < panelX + panelWidth - 16
            && insideDocumentViewport(y)) {
            scroll = viewport().wheel(scroll, vertical, documentBottom());
            positionDocumentControls();
            return true;
        }
        if (page == 3 && x >= messageX() && x < contentX + contentWidth
            && y >= bodyOffset + 86 && y < bodyOffset + bodyHeight() - 100) {
            var range = MessageWindow.of(messageHeights(messageWidth()), messageViewportHeight(), messageScroll);
            // Wheel up raises the message offset by 40 pixels per notch, capped by MessageWindow's
            // maximum.
            messageScroll = Math.clamp(messageScroll + (int) Math.round(vertical * 40), 0, range.maxOffset());
            return true;
        }
        if (((page == 1 && threadId > 0) || (page == 2 && !profileTab.equals("settings")))
            && x >= (page == 2 ? profileX() : contentX) && x <= contentX + contentWidth
            && y >= bodyOffset + feedClipTop() && y < bodyOffset + feedClipBottom()) {
            var list = page == 2 ? profileEntries() : visiblePosts();
            int w = page == 2 ? profileWidth() : feedWidth(), top = page == 2 ? (profileTab.equals("wall") ? 220 : 130) : threadId > 0 ? 91 : feedStartY();
            int total = listHeight(list, w);
            // The maximum is list height - clip bottom + list top: a 1200-high thread list with
            // clip bottom 554 and top 91 can scroll 737 pixels.
            scroll = Math.clamp(scroll - (int) (vertical * 40), 0, Math.max(0, total - feedClipBottom() + top));
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }
    @Override public boolean keyPressed(KeyEvent event) {
        // The settings panel gets keys first, then Escape closes the picker before the screen's
        // own handling.
        if (page == 4 && settingsPanel != null && settingsPanel.keyPressed(event)) return true;
        // Escape closes the open picker first, before the screen's own Escape handling.
        if (choosingSpace && event.key() == GLFW.GLFW_KEY_ESCAPE) { choosingSpace = false; return true; }
        return super.keyPressed(event);
    }
    /**
     * Click order: window controls, picker, scrollbar, settings panel, window chrome, widgets,
     * then the custom hit regions below, which mirror the drawing code's layout.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        // A click on the window controls cancels any chrome interaction and goes straight to the widgets.
        if (WindowChrome.controlsHit(event.x(), event.y(), width)) {
            chrome.cancel();
            return super.mouseClicked(event, twice);
        }
        if (choosingSpace) {
            // The row is computed before the bounds check; truncation maps small negative offsets
            // to row 0, which the explicit y bounds exclude.
            int row = (int) (event.y() - pickerY() - PopupLayout.PADDING) / PopupLayout.ROW_HEIGHT;
            if (event.x() >= pickerX() + 5 && event.x() < pickerX() + 225
                && event.y() >= pickerY() + PopupLayout.PADDING && event.y() < pickerY() + pickerHeight() - PopupLayout.PADDING
                && row >= 0 && row < pickerRows()) {
                int index = pickerScroll + row;
                if (index <= state.spaces.size()) {
                    postSpaceId = index == 0 ? ""
                        : ClientApi.string(state.spaces.get(index - 1).getAsJsonObject(), "id", "");
                    if (spaceSelector != null) spaceSelector.setMessage(Theme.component(postSpaceName(postSpaceId)));
                }
            }
            // Any click while the picker is open closes it and is consumed.
            choosingSpace = false;
            return true;
        }
        // A 14-pixel strip at the panel's right edge acts as the document scrollbar.
        if (documentPage() && event.button() == 0 && event.x() >= panelX + panelWidth - 18
            && event.x() < panelX + panelWidth - 4 && insideDocumentViewport(event.y())
            && viewport().maximum(documentBottom()) > 0) {
            var thumb = viewport().thumb(scroll, documentBottom());
            int y = (int) event.y() - bodyOffset;
            // A press on the thumb keeps the grab point; elsewhere the thumb centres on the
            // pointer. Thumb at 100 with height 60: a press at 130 grabs 30, and a press at 300
            // also uses 30 and jumps.
            scrollGrab = y >= thumb.y() && y < thumb.y() + thumb.height() ? y - thumb.y() : thumb.height() / 2;
            scroll = viewport().offsetAtThumb(y - scrollGrab, documentBottom());
            draggingScroll = true;
            positionDocumentControls();
            return true;
        }
        if (page == 4 && settingsPanel != null && settingsPanel.captureMouse(event)) return true;
        // Document widgets only count as hit while the click lies inside the document viewport.
        boolean interactive = children().stream().anyMatch(child -> child instanceof AbstractWidget widget
            && widget.visible && (!documentControls.containsKey(widget)
            || insideDocumentViewport(event.y())) && widget.isMouseOver(event.x(), event.y()));
        if (chrome.press(event, twice, width, height, !interactive)) return true;
        // Document widgets outside the viewport are hidden during dispatch so a click on the
        // header area cannot reach a widget scrolled beneath it; positionDocumentControls restores
        // their visibility.
        boolean baseClipped = documentPage() && !insideDocumentViewport(event.y());
        if (baseClipped) documentControls.keySet().forEach(widget -> widget.visible = false);
        boolean handled = super.mouseClicked(event, twice);
        if (baseClipped) positionDocumentControls();
        if (handled) return true;
        double bodyY = event.y() - bodyOffset;
        // Thumbnails are 46 pixels wide on a 52-pixel pitch from contentX + 35, between 82 and 117
        // below the composer top; the second one spans contentX + 87 to contentX + 133.
        if (composer != null && !imageIds.isEmpty()
            && (!documentPage() || insideDocumentViewport(event.y()))) {
            int cy = threadId > 0 ? replyComposerY() : documentY(composerY());
            if (bodyY >= cy + 82 && bodyY < cy + 117)
                for (int i = 0; i < imageIds.size(); i++) if (event.x() >= contentX + 35 + i * 52 && event.x() < contentX + 81 + i * 52) {
                    imageIds.remove(i);
                    updateComposer();
                    return true;
                }
        }
        if (page == 0 && insideDocumentViewport(event.y())) {
            // Same grid as drawCatalog: card i sits in column i % col and row i / col.
            int col = catalogColumns(), cw = catalogCardWidth(), y = 95 - scroll;
            var cards = catalog();
            for (int i = 0; i < cards.size(); i++) {
                int x = contentX + i % col * (cw + HOME_CARD_GAP), cy = y + i / col * (HOME_CARD_HEIGHT + HOME_CARD_GAP);
                if (event.x() >= x && event.x() < x + cw && bodyY >= cy && bodyY < cy + HOME_CARD_HEIGHT) { openSpace(ClientApi.string(cards.get(i), "id", "")); return true; }
            }
        }
        // Rail rows mirror drawPostRail: spaces every 36 pixels from 83, then 58 pixels down to
        // hashtag rows every 48.
        if (railWidth > 0 && page == 1 && event.x() > contentX + contentWidth + 38 && event.x() < contentX + contentWidth + 26 + railWidth && bodyY >= 42 && bodyY < bodyHeight() - 25) {
            int y = 83;
            for (var server : railSpaces()) { if (bodyY >= y && bodyY < y + 32) { openSpace(ClientApi.string(server, "id", "")); return true; } y += 36; }
            y += 58;
            // A rail hashtag filters the hub in place.
            for (var item : hashtags) { var t = item.getAsJsonObject(); if (bodyY >= y && bodyY < y + 43) { tag = ClientApi.string(t, "tag", ""); selected = ""; threadId = -1; scroll = 0; spaceTab = "posts"; discardDraft(); init(); refreshData(); return true; } y += 48; }
        }
        if (page == 2 && !profileTab.equals("settings") && event.x() >= profileX() && event.x() <= profileX() + profileWidth()
            && bodyY >= (profileTab.equals("wall") ? 215 : 125) && bodyY < bodyHeight() - 62) {
            int y = (profileTab.equals("wall") ? 220 : 130) - scroll;
            for (var value : profileEntries()) {
                var p = value.getAsJsonObject();
                int h = postHeight(p, profileWidth(), true);
                if (bodyY >= y && bodyY < y + h) {
                    long id = p.get("id").getAsLong();
                    boolean wall = profileTab.equals("wall");
                    int relative = (int) event.x() - profileX() - 35;
                    // The delete mark sits at the row's top-right, only on entries the account may
                    // delete.
                    if (wall && ClientApi.bool(p, "canDelete") && event.x() > profileX() + profileWidth() - 25 && bodyY >= y + 20 && bodyY < y + 40) {
                        var body = new JsonObject(); body.addProperty("id", id);
                        state.api.post("/api/wall/delete", body).whenComplete(attachedCompletion((data, error) -> {
                            if (error == null) refreshData(); else state.notice = "error";
                        }));
                        return true;
                    }
                    // Action hit zones are measured from the text's left edge: the heart icon at
                    // 66 and the share icon at 131 (copy link), matching renderPosts.
                    if (bodyY > y + h - 33 && relative >= 66 && relative < 116) {
                        var body = new JsonObject();
                        boolean liked = ClientApi.bool(p, "liked");
                        body.addProperty("liked", !liked);
                        if (wall) body.addProperty("id", id);
                        state.api.post(wall ? "/api/wall/like" : "/api/posts/" + id + "/like", body).whenComplete(attachedCompletion((data, error) -> {
                            if (error == null) refreshData(); else state.notice = "error";
                        }));
                        return true;
                    }
                    if (!wall && bodyY > y + h - 33 && relative >= 126 && relative < 163) {
                        minecraft.keyboardHandler.setClipboard(state.api.origin().resolve("/post/" + id).toString());
                        return true;
                    }
                    if (wall) {
                        // Replying to a wall reply targets its root, so replies stay one level
                        // deep.
                        wallRoot = p.has("parentId") && !p.get("parentId").isJsonNull() ? p.get("parentId").getAsLong() : id;
                        discardDraft();
                        init();
                        if (composer != null) composer.setFocused(true);
                    } else {
                        // Opening an own post from the profile makes back return to the profile.
                        threadReturnPage = 2;
                        page = 1;
                        selected = "";
                        threadId = id;
                        spaceTab = "posts";
                        scroll = 0;
                        discardDraft();
                        init();
                        refreshData();
                    }
                    return true;
                }
                y += h;
            }
            if (profileTab.equals("posts") && morePosts() && bodyY >= y && bodyY < y + 36) {
                loadMore();
                return true;
            }
        }
        // Feed clicks are handled only on the posts tab and within the list's clip bounds.
        if (isPostPage() && (page == 0 || spaceTab.equals("posts")) && bodyY > feedClipTop() && bodyY < feedClipBottom()) {
            int y = (threadId > 0 ? 91 : feedStartY()) - scroll;
            for (var value : visiblePosts()) {
                var p = value.getAsJsonObject();
                int h = postHeight(p, feedWidth(), true);
                if (event.x() >= contentX && event.x() <= contentX + feedWidth() && bodyY >= y && bodyY < y + h) {
                    int relative = (int) event.x() - contentX - 35;
                    boolean actions = bodyY > y + h - 33;
                    if (actions && relative >= 66 && relative < 116) {
                        boolean liked = ClientApi.bool(p, "liked");
                        var body = new JsonObject();
                        body.addProperty("liked", !liked);
                        state.api.post("/api/posts/" + p.get("id").getAsLong() + "/like", body).whenComplete(attachedCompletion((data, error) -> {
                            if (error == null) refreshData(); else state.notice = "error";
                        }));
                        return true;
                    }
                    if (actions && relative >= 126 && relative < 163) {
                        minecraft.keyboardHandler.setClipboard(state.api.origin().resolve("/post/" + p.get("id").getAsLong()).toString());
                        return true;
                    }
                    // The return page is only set when entering from a list, so opening a post
                    // inside a thread keeps the original return page.
                    if (threadId < 0) threadReturnPage = page;
                    page = 1;
                    spaceTab = "posts";
                    threadId = p.get("id").getAsLong();
                    discardDraft();
                    scroll = 0;
                    init();
                    refreshData();
                    return true;
                }
                y += h;
            }
            // A click on the row below the last post loads the next page.
            if (morePosts() && bodyY >= y && bodyY < y + 36) { loadMore(); return true; }
        }
        // Home rail hashtags open the hub filtered by that tag; rows stop 300 pixels below the
        // heading, as in drawHomeFeed.
        if (page == 0 && hasHomeRail() && event.x() >= contentX + feedWidth() + 26 && event.x() < contentX + contentWidth && insideDocumentViewport(event.y()) && bodyY >= homeFeedHeading() - scroll) {
            int y = homeFeedHeading() + 54 - scroll;
            for (var item : hashtags) {
                var t = item.getAsJsonObject();
                if (bodyY >= y && bodyY < y + 44) { tag = ClientApi.string(t, "tag", ""); selected = ""; page = 1; threadId = -1; scroll = 0; discardDraft(); init(); refreshData(); return true; }
                y += 48;
                if (y > homeFeedHeading() - scroll + 300) break;
            }
        }
        return false;
    }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (draggingScroll) {
            // Dragging keeps the grab offset from the press so the thumb does not jump.
            scroll = viewport().offsetAtThumb((int) event.y() - bodyOffset - scrollGrab, documentBottom());
            positionDocumentControls();
            return true;
        }
        return chrome.drag() || super.mouseDragged(event, dx, dy);
    }
    /**
     * Releasing ends the chrome gesture and any scrollbar drag.
     */
    @Override public boolean mouseReleased(MouseButtonEvent event) { chrome.release(event); if (draggingScroll) { draggingScroll = false; return true; } return super.mouseReleased(event); }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // Background and brand are drawn first and cover the whole window at 16:9.
        Theme.crop(g, Identifier.parse("rentenix:textures/gui/background.png"), 0, 0, width, height, 16f / 9f);
        Theme.smoothImage(g, Identifier.parse("rentenix:textures/gui/brand.png"), panelX + 10, 36, 190, 41);
        if (state.session == null && !localSettings()) {
            // Signed-out view: a login card, the confirmation code scaled 2.4 times and centred,
            // and a status line, then widgets and the cursor.
            var box = LoginLayout.of(width, height, state.loginPending());
            Theme.round(g, box.x(), box.y() + 5, box.width(), box.height(), 12, 0x24122530);
            Theme.round(g, box.x(), box.y(), box.width(), box.height(), 12, Theme.BG);
            Theme.big(g, Theme.t("signIn"), box.contentX(), box.y() + 32, 2.5f, Theme.TEXT);
            if (state.loginPending()) {
                if (!state.loginCode().isBlank()) {
                    Theme.centered(g, Theme.t("confirmCode"), box.center(), box.y() + 83, Theme.MUTED);
                    int codeWidth = Minecraft.getInstance().font.width(Theme.strong(state.loginCode()));
                    float scale = 2.4f;
                    g.pose().pushMatrix();
                    // The scaled code is centred by subtracting half its width times the scale
                    // from the card's centre.
                    g.pose().translate(box.center() - codeWidth * scale / 2, box.y() + 109);
                    g.pose().scale(scale, scale);
                    Theme.strongText(g, state.loginCode(), 0, 0, Theme.TEXT);
                    g.pose().popMatrix();
                }
                Theme.centered(g, Theme.t(state.acceptingIdentity() ? "signingIn"
                    : state.loginCode().isBlank() ? "openingBrowser" : "waiting"), box.center(), box.y() + 157, Theme.MUTED);
            } else if (!state.notice.isBlank()) Theme.centered(g, Theme.t(state.notice), box.center(), box.y() + 179, Theme.MUTED);
            super.extractRenderState(g, mx, my, partial);
            chrome.cursor(g, mx, my, width, height);
            return;
        }
        Theme.round(g, panelX, 82, panelWidth, 44, 8, Theme.CHROME); // navigation bar
        int panelBottom = height - 28;
        Theme.round(g, panelX, 139, panelWidth, panelBottom - 131, 12, 0x20122a39);
        Theme.round(g, panelX, 134, panelWidth, panelBottom - 134, 12, Theme.BG);
        g.pose().pushMatrix();
        // Page drawing uses body coordinates, so the header offset is applied once and the mouse y
        // is passed less bodyOffset.
        g.pose().translate(0, bodyOffset);
        if (railWidth > 0) {
            int rx = contentX + contentWidth + 26;
            Theme.round(g, rx, 42, railWidth, bodyHeight() - 67, 12, Theme.PANEL);
            drawPostRail(g, rx, mx, my - bodyOffset);
        }
        if (documentPage()) {
            // Controls are re-placed each frame so they follow a document whose height changed
            // when data arrived.
            positionDocumentControls();
            g.enableScissor(contentX, viewport().top(), panelX + panelWidth - 20, viewport().bottom());
        }
        if (page == 0) { drawCatalog(g, mx, my - bodyOffset); drawHomeFeed(g, mx, my - bodyOffset); }
        else if (page == 5) { drawSpace(g); drawFeed(g); }
        else if (page == 1) drawFeed(g);
        else if (page == 2) drawProfile(g);
        else if (page == 3) drawMessages(g);
        else {
            Theme.big(g, Theme.t("settings"), contentX, 50, 2.1f, Theme.TEXT);
            settingsPanel.draw(g, contentX, 90, contentWidth, bodyHeight() - 125);
        }
        if (documentPage()) g.disableScissor();
        // The thumb is drawn only when the document is taller than the viewport, highlighted while
        // dragged.
        if (documentPage() && viewport().maximum(documentBottom()) > 0) {
            var thumb = viewport().thumb(scroll, documentBottom());
            Theme.round(g, panelX + panelWidth - 11, thumb.y(), 4, thumb.height(), 2, draggingScroll ? Theme.ACCENT : 0xffc5d2d9);
        }
        if (!state.notice.isBlank()) Theme.text(g, Theme.fit(Theme.t(state.notice), contentWidth), contentX, panelBottom - bodyOffset - 20, Theme.MUTED);
        if (busy) {
            String phase = ClientApi.string(runtime, "phase", "preparing");
            Theme.text(g, Theme.t(phase.equals("readyToRestart") ? "restart" : "switching"), contentX, bodyHeight() - 53, Theme.TEXT);
            double progress = runtime.has("progress") ? runtime.get("progress").getAsDouble() : 0;
            // Values above 1 are read as percentages: 45 becomes .45; the bar is then clamped to
            // 0..1.
            if (progress > 1) progress /= 100;
            g.fill(contentX, bodyHeight() - 39, contentX + contentWidth, bodyHeight() - 37, Theme.LINE);
            g.fill(contentX, bodyHeight() - 39, contentX + (int) (contentWidth * Math.clamp(progress, 0, 1)), bodyHeight() - 37, Theme.ACCENT);
        }
        g.pose().popMatrix();
        // Widgets are drawn one by one here so document controls are clipped to the viewport while
        // nav, chrome and other widgets are not.
        if (documentPage()) for (var child : children()) {
            if (child instanceof Renderable widget) {
                boolean clip = child instanceof AbstractWidget control && documentControls.containsKey(control);
                if (clip) g.enableScissor(contentX, bodyOffset + viewport().top(), contentX + contentWidth, bodyOffset + viewport().bottom());
                widget.extractRenderState(g, mx, my, partial);
                if (clip) g.disableScissor();
            }
        } else super.extractRenderState(g, mx, my, partial);
        drawSpacePicker(g, mx, my);
        chrome.cursor(g, mx, my, width, height);
    }

    /**
     * Starts loading a remote cover and shows a bundled fallback until the texture is registered.
     */
    private Identifier spaceCover(JsonObject server) {
        String cover = ClientApi.string(server, "cover", "");
        var fallback = Identifier.parse("rentenix:textures/gui/" + (ClientApi.string(server, "id", "").equals("industrial") ? "industrial" : "background") + ".png");
        if (!cover.isBlank()) { loadTexture(cover, texture -> {}); return textures.getOrDefault(cover, fallback); }
        return fallback;
    }

    private void drawCatalog(GuiGraphicsExtractor g, int mx, int my) {
        Theme.big(g, "Spaces", contentX, documentY(48), 2.1f, Theme.TEXT);
        int searchWidth = Math.min(240, contentWidth / 2);
        Theme.round(g, contentX + contentWidth - searchWidth - 10, documentY(39), searchWidth + 10, 40, 7, Theme.PANEL);
        int cols = catalogColumns(), w = catalogCardWidth();
        int y = 95, index = 0;
        for (var server : catalog()) {
            int x = contentX + index % cols * (w + HOME_CARD_GAP), cy = documentY(y + index / cols * (HOME_CARD_HEIGHT + HOME_CARD_GAP));
            index++;
            if (!viewport().intersects(cy, HOME_CARD_HEIGHT)) continue;
            drawCoverCard(g, server, x, cy, w, HOME_CARD_HEIGHT, mx >= x && mx < x + w && my >= cy && my < cy + HOME_CARD_HEIGHT && viewport().contains(my));
        }
        if (catalog().isEmpty()) Theme.text(g, Theme.t(state.spaces.isEmpty() ? "loading" : "noSpaces"), contentX, documentY(110), Theme.MUTED);
    }
    private void drawCoverCard(GuiGraphicsExtractor g, JsonObject server, int x, int y, int w, int h, boolean hover) {
        g.enableScissor(x, y, x + w, y + h);
        var image = spaceCover(server);
        // Remote covers use their measured ratio; without one, industrial assumes 1.735 and others
        // 16:9.
        Theme.crop(g, image, x, y, w, h, textureRatios.getOrDefault(ClientApi.string(server, "cover", ""), ClientApi.string(server, "id", "").equals("industrial") ? 1.735f : 16 / 9f));
        for (int line = 0; line < h; line += 3) {
            // A dark overlay in 3-pixel bands darkens downwards: alpha runs from 80 at the top to
            // 175 at the bottom, e.g. 128 halfway down a 190-high card.
            int alpha = 80 + Math.round(line / (float) h * 95);
            g.fill(x, y + line, x + w, y + Math.min(h, line + 3), alpha << 24 | 0x0a1821);
        }
        g.disableScissor();
        Theme.roundMask(g, x, y, w, h, 12, Theme.BG);
        String status = ClientApi.string(server, "status", "preparing");
        // Any status other than online, offline or closed is shown as preparing.
        String statusKey = status.equals("online") ? "online" : status.equals("offline") ? "offline" : status.equals("closed") ? "closed" : "preparing";
        Theme.round(g, x + 20, y + 18, Math.min(w - 40, Theme.measure(Theme.t(statusKey)) + 29), 25, 12, 0x90081820);
        Theme.round(g, x + 29, y + 28, 5, 5, 2, status.equals("online") ? 0xff8dda9b : statusKey.equals("preparing") ? 0xffffc87b : 0xffb3c0c7);
        Theme.text(g, Theme.t(statusKey), x + 41, y + 26, 0xffffffff);
        // Cards at least 180 high get a larger title plus the mode and version lines.
        float titleScale = h >= 180 ? 3.0f : 2.3f;
        Theme.big(g, Theme.fitHeading(ClientApi.string(server, "name", ""), w - 48, titleScale), x + 24, y + (h >= 180 ? 65 : 45), titleScale, 0xffffffff);
        if (h >= 180) Theme.text(g, ClientApi.string(server, "mode", ""), x + 25, y + 103, 0xffeef3f4);
        if (h >= 180) Theme.text(g, (w < 360 ? "" : "Minecraft ") + ClientApi.string(server, "minecraft", "26.2") + "  ·  " + ClientApi.string(server, "loader", "Fabric"), x + 24, y + h - 29, 0xffdce7ec);
        if (h >= 180) Theme.text(g, Theme.t("viewSpace"), x + w - Theme.measure(Theme.t("viewSpace")) - 24, y + h - 29, hover ? 0xffa9e7ee : 0xffffffff);
    }
    private void drawHomeFeed(GuiGraphicsExtractor g, int mx, int my) {
        g.enableScissor(contentX, viewport().top(), contentX + contentWidth, viewport().bottom());
        Theme.strongText(g, Theme.t("hub"), contentX, homeFeedHeading() - scroll, Theme.TEXT);
        if (hasHomeRail()) {
            int rx = contentX + feedWidth() + 26;
            int y = homeFeedHeading() - scroll;
            // The rail box matches documentBottom's height: 72 + 48 per hashtag clamped to
            // 94..320.
            Theme.round(g, rx, y - 10, 250, Math.max(94, Math.min(320, hashtags.size() * 48 + 72)), 10, Theme.PANEL);
            Theme.strongText(g, Theme.t("trending"), rx + 18, y + 7, Theme.TEXT);
            y += 54;
            if (hashtags.isEmpty()) Theme.text(g, Theme.t("noHashtags"), rx + 18, y, Theme.MUTED);
            for (var item : hashtags) {
                var t = item.getAsJsonObject();
                if (my >= y && my < y + 44 && mx >= rx && mx < rx + 250) Theme.round(g, rx + 8, y - 4, 234, 44, 5, 0xffeaf3f5);
                Theme.text(g, "#" + ClientApi.string(t, "tag", ""), rx + 18, y, Theme.TEXT);
                Theme.text(g, ClientApi.string(t, "count", "0"), rx + 18, y + 18, Theme.MUTED);
                y += 48;
                if (y > homeFeedHeading() - scroll + 300) break;
            }
        }
        drawComposer(g, composerY() - scroll, feedWidth());
        g.disableScissor();
        // renderPosts sets its own clip, so it runs after this scissor is disabled.
        renderPosts(g, posts, contentX, feedStartY() - scroll, feedWidth(), bodyHeight() - 24, true);
    }
    private void drawComposer(GuiGraphicsExtractor g, int cy, int w) {
        avatar(g, state.session.accountId(), contentX, cy + 4, 26);
        g.fill(contentX + 35, cy + 48, contentX + w, cy + 49, Theme.LINE);
        // Each attached image starts loading its own preview and shows a placeholder box with a
        // remove mark until it arrives.
        for (int i = 0; i < imageIds.size(); i++) {
            String path = "/api/images/" + imageIds.get(i);
            loadTexture(path, texture -> {});
            var picture = textures.get(path);
            int x = contentX + 35 + i * 52;
            Theme.round(g, x, cy + 82, 46, 35, 5, Theme.PANEL);
            if (picture != null) Theme.roundedContain(g, picture, x, cy + 82, 46, 35, 5,
                textureRatios.getOrDefault(path, 16 / 9f), Theme.PANEL, Theme.BG);
            Theme.round(g, x + 29, cy + 82, 17, 17, 5, Theme.CHROME);
            Theme.lightIcon(g, "x", x + 32, cy + 85, 11);
        }
        // An error takes the status line over the loading text.
        if (!composerError.isBlank()) Theme.text(g, Theme.t(composerError), contentX + 35, ComposerLayout.statusY(cy, !imageIds.isEmpty()), 0xffb74545);
        else if (uploading) Theme.text(g, Theme.t("loading"), contentX + 35, ComposerLayout.statusY(cy, !imageIds.isEmpty()), Theme.MUTED);
    }
    private void drawSpace(GuiGraphicsExtractor g) {
        var server = space();
        // The cover band scrolls with the document like the rest of the space page.
        int x = contentX, y = documentY(spaceLayout().coverY()), w = contentWidth, h = spacePhotoHeight();
        g.enableScissor(x, y, x + w, y + h);
        Theme.crop(g, spaceCover(server), x, y, w, h,
            textureRatios.getOrDefault(ClientApi.string(server, "cover", ""),
            ClientApi.string(server, "id", "").equals("industrial") ? 1.735f : 16 / 9f));
        for (int line = 0; line < h; line += 3) {
            int alpha = 95 + Math.round(line / (float) h * 95);
            g.fill(x, y + line, x + w, y + Math.min(h, line + 3), alpha << 24 | 0x0a1821);
        }
        g.disableScissor();
        Theme.roundMask(g, x, y, w, h, 10, Theme.BG);
        String status = ClientApi.string(server, "status", "preparing");
        String statusKey = Set.of("online", "offline", "closed").contains(status) ? status : "preparing";
        int badgeWidth = Math.min(w / 2, Theme.measure(Theme.t(statusKey)) + 30);
        int badgeX = x + w - badgeWidth - 24;
        Theme.round(g, badgeX, y + 23, badgeWidth, 25, 12, 0x90081820);
        Theme.round(g, badgeX + 10, y + 33, 5, 5, 2, status.equals("online") ? 0xff8dda9b : statusKey.equals("preparing") ? 0xffffc87b : 0xffb3c0c7);
        Theme.text(g, Theme.fit(Theme.t(statusKey), badgeWidth - 30), badgeX + 22, y + 31, 0xffffffff);
        // The title is fitted to the width left of the status badge.
        Theme.big(g, Theme.fitHeading(ClientApi.string(server, "name", selected), badgeX - x - 42, 2.7f), x + 24, y + 25, 2.7f, 0xffffffff);
        Theme.text(g, Theme.fit(ClientApi.string(server, "mode", ""), w - 48), x + 24, y + 62, 0xffeef3f4);
        Theme.text(g, "Minecraft " + ClientApi.string(server, "minecraft", "26.2") + "  ·  " + ClientApi.string(server, "loader", "Fabric"), x + 24, y + h - 28, 0xffdce7ec);
        Theme.round(g, contentX, documentY(spaceTabsY()), spaceTabsWidth(), 38, 7, Theme.PANEL);
    }
    private void drawFeed(GuiGraphicsExtractor g) {
        // Outside a space page the heading is Reply, the hub or #tag, or the selected space's
        // name.
        if (page != 5) Theme.big(g, threadId > 0 ? Theme.t("reply") : selected.isBlank() ? (tag.isBlank() ? Theme.t("hub") : "#" + tag) : ClientApi.string(space(), "name", selected), contentX, documentY(49), 1.65f, Theme.TEXT);
        if (spaceTab.equals("map")) {
            Theme.text(g, Theme.t(ClientApi.string(space(), "mapUrl", "").isBlank() ? "noMap" : "map"), contentX, documentY(page == 5 ? spaceLayout().composerY() + 10 : 110), Theme.MUTED);
            return;
        }
        if (spaceTab.equals("chat")) {
            if (messages.isEmpty()) Theme.text(g, Theme.t("noChat"), contentX, documentY(page == 5 ? spaceLayout().composerY() + 10 : 128), Theme.MUTED);
            else drawMessages(g);
            return;
        }
        if (threadId > 0) {
            // The thread list starts at 91 and ends at the reply composer; the composer itself
            // does not scroll.
            if (thread != null) renderPosts(g, visiblePosts(), contentX, 91 - scroll, contentWidth, feedClipBottom() - 86, true);
            drawComposer(g, replyComposerY(), contentWidth);
        } else {
            drawComposer(g, documentY(composerY()), feedWidth());
            renderPosts(g, posts, contentX, feedStartY() - scroll, feedWidth(), bodyHeight() - feedStartY() - 21, true);
        }
    }
    private void drawPostRail(GuiGraphicsExtractor g, int x, int mx, int my) {
        // The rail clips its rows and stops hashtags 75 pixels above the body's end.
        g.enableScissor(x + 1, 42, x + railWidth - 1, bodyHeight() - 25);
        Theme.text(g, "Spaces", x + 22, 49, Theme.TEXT);
        int y = 83;
        for (var server : railSpaces()) {
            boolean selectedSpace = selected.equals(ClientApi.string(server, "id", ""));
            if (selectedSpace || mx > x + 12 && mx < x + railWidth && my >= y && my < y + 32)
                Theme.round(g, x + 12, y, railWidth - 24, 32, 5, 0xffeaf3f5);
            Theme.text(g, ClientApi.string(server, "name", ""), x + 24, y + 10, selectedSpace ? Theme.TEXT : Theme.MUTED);
            y += 36;
        }
        y += 30;
        Theme.text(g, Theme.t("trending"), x + 22, y, Theme.TEXT);
        y += 28;
        if (hashtags.isEmpty()) Theme.text(g, Theme.t("noHashtags"), x + 22, y, Theme.MUTED);
        for (var item : hashtags) {
            var t = item.getAsJsonObject();
            if (mx > x + 12 && my >= y && my < y + 43) Theme.round(g, x + 12, y, railWidth - 24, 43, 5, 0xffeaf3f5);
            Theme.text(g, "#" + ClientApi.string(t, "tag", ""), x + 24, y + 8, Theme.TEXT);
            Theme.text(g, ClientApi.string(t, "count", "0"), x + 24, y + 25, Theme.MUTED);
            y += 48;
            if (y > bodyHeight() - 75) break;
        }
        g.disableScissor();
    }
    private void drawProfile(GuiGraphicsExtractor g) {
        // Called each frame; loadTexture returns the cached texture, and the skin is rebuilt only
        // when the texture changes.
        loadProfileSkin();
        avatar(g, state.session.accountId(), contentX, 45, 35);
        Theme.big(g, state.session.name(), contentX + 48, 51, 2.1f, Theme.TEXT);
        int x = profileX(), w = profileWidth();
        if (profileTab.equals("settings")) { Theme.round(g, x, 120, w, 81, 5, Theme.PANEL); g.outline(x, 120, w, 81, Theme.LINE); }
        else {
            if (profileTab.equals("wall")) {
                avatar(g, state.session.accountId(), x, 130, 26);
                g.fill(x + 35, 169, x + w, 170, Theme.LINE);
            }
            renderPosts(g, profileEntries(), x, (profileTab.equals("wall") ? 220 : 130) - scroll, w, bodyHeight() - 250, true);
        }
        // Follower, following and post counts appear once the profile has loaded.
        if (profile.has("followers")) {
            int statsY = Math.min(414, bodyHeight() - 64);
            Theme.text(g, Theme.t("followers") + " " + profile.get("followers").getAsInt(), contentX, statsY, Theme.MUTED);
            Theme.text(g, Theme.t("following") + " " + profile.get("following").getAsInt(), contentX, statsY + 19, Theme.MUTED);
            Theme.text(g, Theme.t("postCount") + " " + profile.get("posts").getAsInt(), contentX, statsY + 38, Theme.MUTED);
        }
    }

    /**
     * Messages start right of the player column (at most 140 wide) plus a 22-pixel gap.
     */
    private int messageX() { return contentX + Math.min(140, contentWidth / 3) + 22; }
    private int messageWidth() { return contentX + contentWidth - messageX(); }
    private int messageViewportHeight() { return Math.max(1, bodyHeight() - 186); }
    private List<Integer> messageHeights(int w) {
        var result = new ArrayList<Integer>();
        for (var value : messages) {
            var m = value.getAsJsonObject();
            // Each message is 30 pixels plus its wrapped lines, at least one line.
            result.add(30 + Math.max(1, font.split(Theme.component(ClientApi.string(m, "body", "")), w).size()) * MenuFont.LINE_HEIGHT);
        }
        return result;
    }
    /**
     * Draws direct messages in a clipped window managed by MessageWindow, or space chat as part of
     * the scrolling document.
     */
    private void drawMessages(GuiGraphicsExtractor g) {
        boolean direct = page == 3;
        int x = direct ? messageX() : contentX;
        int w = direct ? messageWidth() : contentWidth;
        if (direct) {
            Theme.big(g, Theme.t("messages"), contentX, 50, 1.8f, Theme.TEXT);
            if (peer.isBlank()) { Theme.text(g, Theme.t("selectPlayer"), x, 91, Theme.MUTED); return; }
            // The input's backdrop takes its width from messageBox, which messageWidgets creates
            // whenever a peer is set.
            Theme.round(g, messageX() - 8, bodyHeight() - 84, messageBox.getWidth() + 16, 38, 6, Theme.PANEL);
        }
        var heights = messageHeights(w);
        int first = 0, last = messages.size();
        int y = documentY(page == 5 ? spaceTabsY() + 55 : 122);
        if (direct) {
            var range = MessageWindow.of(heights, messageViewportHeight(), messageScroll);
            // The offset is clamped to the window's maximum so a shrunken thread does not leave
            // blank space.
            messageScroll = Math.min(messageScroll, range.maxOffset());
            first = range.startIndex();
            last = range.endIndex();
            y = 86 + range.topOffset();
            g.enableScissor(x, 86, x + w, bodyHeight() - 100);
        }
        for (int index = first; index < last; index++) {
            var m = messages.get(index).getAsJsonObject();
            int h = heights.get(index);
            // Space chat skips messages outside the viewport but still advances y.
            if (!direct && !viewport().intersects(y, h)) { y += h; continue; }
            Theme.strongText(g, Theme.fit(ClientApi.string(m, "author", ""), w), x, y, Theme.MUTED);
            var lines = font.split(Theme.component(ClientApi.string(m, "body", "")), w);
            for (int i = 0; i < lines.size(); i++) g.text(font, lines.get(i), x, y + 19 + i * MenuFont.LINE_HEIGHT, Theme.TEXT, false);
            y += h;
        }
        if (direct) g.disableScissor();
    }

    /**
     * Rows fully above the clip are skipped and drawing stops at the first row below it; y follows
     * the same heights postHeight gives clicks.
     */
    private void renderPosts(GuiGraphicsExtractor g, JsonArray list, int x, int y, int w, int h, boolean full) {
        int clipTop = feedClipTop(), clipBottom = feedClipBottom();
        g.enableScissor(x, clipTop, x + w, clipBottom);
        if (list.isEmpty()) Theme.text(g, Theme.t(feedLoading ? "loading" : "noPosts"), x + 35, Math.max(clipTop, y) + 8, Theme.MUTED);
        for (var v : list) {
            var p = v.getAsJsonObject();
            int rowHeight = postHeight(p, w, full);
            if (y + rowHeight <= clipTop) { y += rowHeight; continue; }
            if (y >= clipBottom) break;
            String name = ClientApi.string(p, "author", "");
            String authorId = ClientApi.string(p, "authorId", "");
            avatar(g, authorId, x, y + 4, 26);
            String createdText = postDate(p);
            // The name gets what remains after the date: width 800 with an 80-pixel date leaves
            // 660, at least 40.
            int metaWidth = Theme.measure(createdText), nameWidth = Math.max(40, w - 60 - metaWidth);
            Theme.strongText(g, Theme.fit(name, nameWidth), x + 35, y + 3, Theme.TEXT);
            if (!createdText.isBlank()) Theme.text(g, createdText, x + w - metaWidth - 8, y + 3, Theme.MUTED);
            int textY = y + 22;
            var spaceName = ClientApi.string(p, "serverName", "");
            if (!spaceName.isBlank()) { Theme.icon(g, "layers-2", x + 35, textY, 13); Theme.text(g, spaceName, x + 54, textY + 1, Theme.ACCENT); textY += 20; }
            var parent = ClientApi.string(p, "parentAuthor", "");
            if (!parent.isBlank()) { Theme.text(g, Theme.t("replying") + " @" + parent, x + 35, textY, Theme.MUTED); textY += 18; }
            var lines = postLines(p, w);
            int shown = shownLines(lines.size());
            for (int i = 0; i < shown; i++) g.text(font, lines.get(i), x + 35, textY + i * MenuFont.LINE_HEIGHT, Theme.TEXT, false);
            int mediaY = textY + shown * MenuFont.LINE_HEIGHT + 9;
            // Truncated posts show a show-more line and push the images down 20 pixels, matching
            // postHeight.
            if (shown < lines.size()) { Theme.text(g, Theme.t("showMore"), x + 35, mediaY - 3, Theme.ACCENT); mediaY += 20; }
            drawPostImages(g, p, x + 35, mediaY, w - 43);
            if (page == 2 && profileTab.equals("wall") && ClientApi.bool(p, "canDelete"))
                Theme.icon(g, "x", x + w - 18, y + 22, 14);
            int actionY = y + rowHeight - 30;
            Theme.icon(g, "message-circle", x + 35, actionY, 14);
            Theme.text(g, ClientApi.string(p, "commentCount", "0"), x + 54, actionY + 2, Theme.MUTED);
            Theme.icon(g, "heart", x + 101, actionY, 14);
            Theme.text(g, ClientApi.string(p, "likeCount", "0"), x + 121, actionY + 2, ClientApi.bool(p, "liked") ? 0xffec8a99 : Theme.MUTED);
            // Wall rows have no share action.
            if (full && (page != 2 || !profileTab.equals("wall"))) Theme.icon(g, "share-2", x + 166, actionY, 14);
            g.fill(x, y + rowHeight - 1, x + w, y + rowHeight, Theme.LINE);
            y += rowHeight;
        }
        // The row after the last post reads loading while an older page is being fetched.
        if (morePosts()) Theme.text(g, Theme.t(loadingOlder ? "loading" : "loadMore"), x + 35, y + 10, Theme.ACCENT);
        g.disableScissor();
    }

    /**
     * In a thread the root post comes first, followed by the held replies.
     */
    private JsonArray visiblePosts() {
        if (threadId < 0) return posts;
        var result = new JsonArray();
        if (thread != null) result.add(thread);
        for (var reply : replies) result.add(reply);
        return result;
    }

    /**
     * The feed starts 91 pixels below the composer plus room for thumbnails or a status line.
     */
    private int feedStartY() { return composerY() + 91 + composerExtraHeight(); }
    private record PostTextKey(String body, int width) {}
    /**
     * Wrapped post lines cached by body and wrap width in access order; the eldest entry is
     * dropped beyond 128, and the cache is cleared when MenuFont's metrics change.
     */
    private final Map<PostTextKey, List<FormattedCharSequence>> postTextCache =
        new LinkedHashMap<>(128, .75f, true);
    private long textMetricsRevision = -1;
    private String dateLanguage = "";
    private DateTimeFormatter dateFormat;

    private List<FormattedCharSequence> postLines(JsonObject p, int w) {
        long metrics = MenuFont.metricsRevision();
        if (metrics != textMetricsRevision) {
            postTextCache.clear();
            textMetricsRevision = metrics;
        }
        // Wraps the body, falling back to the title, at the post width less 43 pixels, at least
        // 40.
        var key = new PostTextKey(ClientApi.string(p, "body", ClientApi.string(p, "title", "")), Math.max(40, w - 43));
        var cached = postTextCache.get(key);
        if (cached == null) {
            cached = font.split(Theme.component(key.body()), key.width());
            postTextCache.put(key, cached);
            if (postTextCache.size() > 128) postTextCache.remove(postTextCache.keySet().iterator().next());
        }
        return cached;
    }
    private String postDate(JsonObject p) {
        if (!p.has("created")) return "";
        // The formatter is rebuilt only when the language changes and uses the system time zone.
        if (!state.language.equals(dateLanguage)) {
            dateLanguage = state.language;
            dateFormat = DateTimeFormatter.ofPattern("d MMM · HH:mm",
                    Locale.forLanguageTag(dateLanguage))
                .withZone(ZoneId.systemDefault());
        }
        return dateFormat.format(Instant.ofEpochMilli(p.get("created").getAsLong()));
    }
    /**
     * A thread shows every line; lists show at most 4.
     */
    private int shownLines(int count) { return threadId > 0 ? count : Math.min(4, count); }
    /**
     * At most four images are laid out per post.
     */
    private int imageCount(JsonObject p) { return p.has("images") ? Math.min(4, p.getAsJsonArray("images").size()) : 0; }
    /**
     * Uses the first image's width over height when both are positive, else 16:9.
     */
    private float imageRatio(JsonObject p) {
        if (p.has("imageSizes") && !p.getAsJsonArray("imageSizes").isEmpty()) {
            var sizeValue = p.getAsJsonArray("imageSizes").get(0);
            if (sizeValue.isJsonObject()) {
                var size = sizeValue.getAsJsonObject();
                if (size.has("width") && size.has("height") && size.get("width").getAsFloat() > 0 && size.get("height").getAsFloat() > 0)
                    return size.get("width").getAsFloat() / size.get("height").getAsFloat();
            }
        }
        return 16 / 9f;
    }
    private int imageHeight(JsonObject p, int w, boolean full) {
        int count = imageCount(p);
        // One image fills the width at its ratio, 1 to 320 high: width 800 at 16:9 gives 757 /
        // 1.78 ≈ 426, capped to 320. Two images take 150; three or four take 306, two rows of 150
        // with a 6-pixel gap.
        return !full || count == 0 ? 0 : count == 1 ? Math.max(1, Math.min(320, Math.round((w - 43) / imageRatio(p))))
            : count <= 2 ? 150 : 306;
    }
    private void drawPostImages(GuiGraphicsExtractor g, JsonObject p, int x, int y, int w) {
        int count = imageCount(p);
        if (count == 0) return;
        int cw = count == 1 ? w : (w - 6) / 2;
        // The caller already subtracted 43, so 43 is added back to reach the width postHeight
        // used.
        int ch = count == 1 ? imageHeight(p, w + 43, true) : 150;
        for (int i = 0; i < count; i++) {
            String path = p.getAsJsonArray("images").get(i).getAsString();
            // Images fill two columns with a 6-pixel gap; three or four wrap into a second row 156
            // pixels down.
            int ix = x + (count == 1 ? 0 : i % 2 * (cw + 6)), iy = y + (count <= 2 ? 0 : i / 2 * 156);
            loadTexture(path, texture -> {});
            var picture = textures.get(path);
            if (picture == null) Theme.round(g, ix, iy, cw, ch, 6, Theme.PANEL);
            else Theme.roundedContain(g, picture, ix, iy, cw, ch, 6,
                textureRatios.getOrDefault(path, count == 1 ? imageRatio(p) : 16 / 9f), Theme.PANEL, Theme.BG);
        }
    }

    private int postHeight(JsonObject p, int w, boolean full) {
        int lines = postLines(p, w).size(), shown = shownLines(lines), media = imageHeight(p, w, full);
        // Must match renderPosts: six shown lines outside a thread keep 4 lines and add 20 for
        // show-more; images add their height plus 9; space and reply lines add 20 and 18.
        return 62 + Math.max(1, shown) * MenuFont.LINE_HEIGHT
            + media + (media > 0 ? 9 : 0)
            + (lines > shown ? 20 : 0)
            + (!ClientApi.string(p, "serverName", "").isBlank() ? 20 : 0)
            + (!ClientApi.string(p, "parentAuthor", "").isBlank() ? 18 : 0);
    }

    private void avatar(GuiGraphicsExtractor g, String id, int x, int y, int size) {
        // Only ids of 32 lowercase hex characters fetch an avatar; others draw nothing. Until the
        // texture loads a region of the bundled texture is shown.
        if (!id.matches("[a-f0-9]{32}")) return;
        String path = "/api/avatars/" + id;
        loadTexture(path, texture -> {});
        var texture = textures.get(path);
        if (texture != null) Theme.image(g, texture, x, y, size, size);
        else g.blit(Identifier.parse("rentenix:textures/gui/steve.png"), x, y, x + size, y + size, .125f, .25f, .125f, .25f);
    }
    private void loadTexture(String path, Consumer<Identifier> done) {
        // A cached texture is marked as recently used and passed straight to done.
        if (textures.containsKey(path)) { textureBudget.touch(path); done.accept(textures.get(path)); return; }
        var blockedUntil = failedImages.get(path);
        // A failed path waits 30 seconds before a retry.
        if (blockedUntil != null && System.currentTimeMillis() < blockedUntil) return;
        // At most 16 image downloads are in flight at once.
        if (pendingImages.size() >= 16 || !pendingImages.add(path)) return;
        // Downloading is asynchronous, but OpenGL texture registration must not be.
        state.api.image(path).thenApplyAsync(bytes -> GuiImageDecoder.decode(path, bytes), GuiImageDecoder.WORKERS)
                .whenComplete(attachedCompletion((decoded, error) -> {
                    pendingImages.remove(path);
                    // A screen detached meanwhile closes the decoded pixels rather than
                    // registering them.
                    if (detached) { if (decoded != null) decoded.pixels().close(); return; }
                    if (error != null) {
                        failedImages.put(path, System.currentTimeMillis() + 30_000L);
                        while (failedImages.size() > 128) failedImages.remove(failedImages.keySet().iterator().next());
                        return;
                    }
                    var image = decoded.pixels();
                    var texture = Identifier.parse("rentenix:remote/" + UUID.randomUUID());
                    boolean registered = false;
                    try {
                        // On the profile page the skin's URL is pinned so the budget does not
                        // evict it.
                        String pinned = page == 2 ? ClientApi.string(profile, "skinUrl", "") : "";
                        for (var victim : textureBudget.put(path, image.getWidth(), image.getHeight(), pinned)) {
                            var old = textures.remove(victim);
                            textureRatios.remove(victim);
                            if (old != null) minecraft.getTextureManager().release(old);
                        }
                        // The budget can refuse the new image; it is then closed and nothing is
                        // registered.
                        if (!textureBudget.contains(path)) { image.close(); return; }
                        minecraft.getTextureManager().register(texture, new DynamicTexture(() -> "Rentenix image", image));
                        registered = true;
                        textures.put(path, texture);
                        textureRatios.put(path, decoded.ratio());
                        failedImages.remove(path);
                        done.accept(texture);
                    } catch (Exception ignored) {
                        textures.remove(path);
                        textureRatios.remove(path);
                        textureBudget.remove(path);
                        if (registered) minecraft.getTextureManager().release(texture); else image.close();
                        failedImages.put(path, System.currentTimeMillis() + 30_000L);
                        while (failedImages.size() > 128) failedImages.remove(failedImages.keySet().iterator().next());
                    }
                }, (decoded, error) -> { if (decoded != null) decoded.pixels().close(); }));
    }

    private void loadProfileSkin() {
        String url = ClientApi.string(profile, "skinUrl", "");
        if (url.isBlank()) return;
        loadTexture(url, texture -> {
            // Ignores a texture for an outdated skin URL or the one already in use.
            if (!url.equals(ClientApi.string(profile, "skinUrl", "")) || texture.equals(profileSkinTexture)) return;
            profileSkinTexture = texture;
            skin = PlayerSkin.insecure(new ClientAsset.ResourceTexture(texture, texture), null, null, PlayerModelType.WIDE);
        });
    }

    /**
     * Releases every registered texture and forgets ratios, budget and failures, returning to the
     * default skin.
     */
    private void releaseTextures() {
        textures.values().forEach(texture -> minecraft.getTextureManager().release(texture));
        textures.clear();
        textureRatios.clear();
        textureBudget.clear();
        failedImages.clear();
        profileSkinTexture = null;
        skin = DefaultPlayerSkin.getDefaultSkin();
    }

    @Override public void removed() {
        // Ending the attachment first makes answers still in flight go to their discarded path;
        // the drafts are then captured so a reopened screen can restore them.
        attachment.removed();
        chrome.cancel();
        if (settingsPanel != null) settingsPanel.save();
        detached = true;
        revision++; // Invalidates responses to requests issued before the screen closed.
        draftEpoch++;
        if (composer != null) draft = composer.getValue();
        if (bio != null) bioDraft = bio.getValue();
        releaseTextures();
    }
}
