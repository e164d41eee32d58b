/*
 * Builds the widgets of a four-tab settings area over Minecraft's Options. rows() makes one lazy
 * Row per setting of the current tab, layout() splits those rows into columns and pages, and
 * widgets() places the tab strip, the rows of the current page and, when there are several pages,
 * previous/next buttons. Row widgets write straight into the option values and call changed().
 * save() writes options to disk only when that dirty flag is set, and it always cancels any
 * pending key capture. Tab and page switches call save() before running the rebuild callback, and
 * widgets() also saves before building.
 */
package pro.rentenix.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundSource;

/** Paged settings panel backed by Minecraft's options; pending changes are saved together. */
public final class GameSettingsPanel {
    public enum Tab { AUDIO, VIDEO, CONTROLS, GAMEPLAY }

    private final Options options;
    private final Minecraft minecraft;
    private final Runnable rebuild;
    /**
     * Cleared at the start of each widgets() call and filled only as audio rows on the shown page
     * build their sliders, so audioSlider returns null for channels on other pages or tabs.
     */
    private final EnumMap<SoundSource, SettingsSlider<Double>> audioWidgets = new EnumMap<>(SoundSource.class);
    private Tab tab = Tab.AUDIO;
    /**
     * Can fall out of range when the area shrinks or grows; widgets() clamps it after recomputing
     * the layout.
     */
    private int page;
    private boolean dirty;
    /**
     * Stays null until widgets() first runs; draw() checks for this.
     */
    private Layout layout;
    /**
     * One capture object is shared by every keybind row, so at most one of them holds it, and
     * save() cancels it.
     */
    private final SettingsKeyCapture selection = new SettingsKeyCapture();

    public GameSettingsPanel(Minecraft minecraft, Runnable rebuild) {
        this.minecraft = minecraft;
        this.options = minecraft.options;
        this.rebuild = rebuild;
    }

    /**
     * Unknown strings fall back to AUDIO. Picking the tab that is already shown does nothing, with
     * no save and no rebuild.
     */
    public void selectTab(String value) {
        Tab next = switch (value) {
            case "video", "graphics" -> Tab.VIDEO;
            case "controls", "input" -> Tab.CONTROLS;
            case "gameplay", "game" -> Tab.GAMEPLAY;
            default -> Tab.AUDIO;
        };
        if (tab != next) {
            save();
            tab = next;
            page = 0;
            rebuild.run();
        }
    }

    /**
     * Returns the same lowercase words that selectTab accepts, so the value round-trips.
     */
    public String selectedTab() { return tab.name().toLowerCase(Locale.ROOT); }

    public void save() {
        // Runs before the dirty check, so a pending key capture is dropped even when nothing needs
        // writing.
        selection.cancel();
        if (!dirty) return;
        options.save();
        dirty = false;
    }

    /**
     * Both methods forward raw input to the shared key capture and return its result unchanged.
     */
    public boolean keyPressed(KeyEvent event) { return selection.keyPressed(event); }
    public boolean captureMouse(MouseButtonEvent event) { return selection.mouseClicked(event); }

    private void changed() { dirty = true; }

    record Layout(int columns, int rows, int pageSize, int pages, int columnWidth) {}
    private static final int GAP = 22;
    private static final int ROW_HEIGHT = 54;
    private static final int TAB_HEIGHT = 32;
    /**
     * Rows start 14 pixels below the tab strip, just under the divider that draw() places at
     * TAB_HEIGHT + 7.
     */
    private static final int ROWS_Y = TAB_HEIGHT + 14;
    private static final int PAGER_HEIGHT = 34;

    /** Splits the rows into one or two columns and as many pages as needed to fit the area. */
    static Layout layout(int width, int height, int itemCount) {
        // Example: width 640, height 400 and 20 items give 2 columns and (400-46-34)/54 = 5 rows.
        // That makes pageSize 10, 2 pages and columnWidth (640-22)/2 = 309.
        int columns = width >= 600 ? 2 : 1;
        int rows = Math.max(1, (height - ROWS_Y - PAGER_HEIGHT) / ROW_HEIGHT);
        int pageSize = rows * columns;
        // Ceiling division, at least 1, so zero items still yield one empty page and the page
        // clamp has a valid range.
        int pages = Math.max(1, (Math.max(0, itemCount) + pageSize - 1) / pageSize);
        return new Layout(columns, rows, pageSize, pages, Math.max(24, (width - GAP * (columns - 1)) / columns));
    }

    public List<AbstractWidget> widgets(int x, int y, int width, int height) {
        // Writes any pending changes from the widgets about to be replaced before new ones are
        // built.
        save();
        audioWidgets.clear();
        ArrayList<AbstractWidget> widgets = new ArrayList<>();
        List<Row> rows = rows();
        layout = layout(width, height, rows.size());
        // pages is at least 1, so the range is never empty; a page left over from an earlier,
        // larger count is pulled back to the last page.
        page = Math.clamp(page, 0, layout.pages() - 1);
        // The order must match Tab's ordinals: the selected flag below compares tab.ordinal() with
        // this index, and each name is also a string selectTab accepts.
        String[] names = {"audio", "video", "controls", "gameplay"};
        String[] icons = {"volume-2", "monitor", "mouse-pointer-2", "gamepad-2"};
        int naturalWidth = 0;
        for (String name : names) naturalWidth += Theme.measure(SettingsText.text(name)) + 46;
        // When the labelled tabs plus an 18-pixel margin would overflow, every tab becomes a
        // 40-pixel IMAGE button. IMAGE draws no label, so the name moves into a tooltip.
        boolean compactTabs = naturalWidth + 18 > width;
        int tabX = x;
        for (int i = 0; i < names.length; i++) {
            final String name = names[i];
            int tabWidth = compactTabs ? 40 : Theme.measure(SettingsText.text(name)) + 46;
            FlatButton button = new FlatButton(tabX, y, tabWidth, TAB_HEIGHT,
                    compactTabs ? "" : SettingsText.text(name), icons[i],
                    compactTabs ? FlatButton.Kind.IMAGE : FlatButton.Kind.QUIET,
                    () -> selectTab(name));
            button.selected = tab.ordinal() == i;
            if (compactTabs) button.setTooltip(Tooltip.create(Theme.component(SettingsText.text(name))));
            widgets.add(button);
            tabX += tabWidth + 6;
        }
        int firstRow = y + ROWS_Y;
        // The rows shown are the slice [page*pageSize, min(size, that+pageSize)); only those Row
        // factories build widgets.
        int first = page * layout.pageSize();
        int last = Math.min(rows.size(), first + layout.pageSize());
        for (int i = first; i < last; i++) {
            int local = i - first;
            // Filled left to right, then down: with 2 columns, local index 3 lands at column 1,
            // row 1.
            int column = local % layout.columns();
            int row = local / layout.columns();
            widgets.add(rows.get(i).widget(
                    x + column * (layout.columnWidth() + GAP),
                    firstRow + row * ROW_HEIGHT, layout.columnWidth()));
        }
        if (layout.pages() > 1) {
            int pagerY = y + height - PAGER_HEIGHT;
            // Both pager buttons are at most 140 wide and take half the width minus 48 pixels
            // between them; next is right-aligned.
            FlatButton previous = new FlatButton(x, pagerY, Math.min(140, (width - 48) / 2),
                    30, SettingsText.text("previous"), null, FlatButton.Kind.QUIET, () -> {
                // Saves before the page index moves, then rebuilds, so the old page's changes are
                // written first.
                save();
                page--;
                rebuild.run();
            });
            // Disabled buttons at either end keep the page inside [0, pages-1] and also ignore
            // confirm keys, because FlatButton.keyPressed checks active.
            previous.active = page > 0;
            widgets.add(previous);
            int nextWidth = Math.min(140, (width - 48) / 2);
            FlatButton next = new FlatButton(x + width - nextWidth, pagerY, nextWidth, 30,
                    SettingsText.text("next"), null, FlatButton.Kind.QUIET, () -> {
                save();
                page++;
                rebuild.run();
            });
            next.active = page + 1 < layout.pages();
            widgets.add(next);
        }
        return widgets;
    }

    public void draw(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // The one-pixel divider under the tabs is drawn even when there is no layout yet.
        graphics.fill(x, y + TAB_HEIGHT + 7, x + width, y + TAB_HEIGHT + 8, Theme.LINE);
        // The page counter appears only after widgets() has run and only when there is more than
        // one page.
        if (layout == null || layout.pages() <= 1) return;
        String counter = (page + 1) + " / " + layout.pages();
        Theme.text(graphics, counter, x + (width - Theme.measure(counter)) / 2, y + height - PAGER_HEIGHT + 8, Theme.MUTED);
    }

    /**
     * This order sets the order of the audio rows and therefore which channels share a page.
     */
    static List<SoundSource> audioChannels() {
        return List.of(SoundSource.MASTER, SoundSource.MUSIC, SoundSource.RECORDS,
                SoundSource.UI, SoundSource.BLOCKS, SoundSource.PLAYERS, SoundSource.HOSTILE,
                SoundSource.NEUTRAL, SoundSource.WEATHER, SoundSource.AMBIENT, SoundSource.VOICE);
    }

    SettingsSlider<Double> audioSlider(SoundSource source) { return audioWidgets.get(source); }

    /**
     * Deferred construction: rows() can count every setting for the layout, while widgets are made
     * only for the visible slice.
     */
    private interface Row { AbstractWidget widget(int x, int y, int width); }

    private List<Row> rows() {
        ArrayList<Row> rows = new ArrayList<>();
        switch (tab) {
            case AUDIO -> {
                for (SoundSource source : audioChannels())
                    rows.add((x, y, width) -> {
                        SettingsSlider<Double> widget = new SettingsSlider<>(x, y, width,
                                "sound." + source.getName(), SettingsValue.option(
                                options.getSoundSourceOptionInstance(source),
                                GameSettingsPanel::percent, this::changed), this::save);
                        audioWidgets.put(source, widget);
                        return widget;
                    });
                toggle(rows, "subtitles", options.showSubtitles());
                toggle(rows, "directionalAudio", options.directionalAudio());
                var option = options.soundDevice();
                ArrayList<String> devices = new ArrayList<>();
                // The device list starts with an empty-string entry and then adds each reported
                // device once, skipping repeats. Labels come from Options.isSoundDeviceDefault.
                devices.add("");
                for (String device : minecraft.getSoundManager().getAvailableSoundDevices())
                    if (!devices.contains(device)) devices.add(device);
                rows.add((x, y, width) -> new SettingsCycle<>(x, y, width, "soundDevice",
                        option::get, value -> {
                            option.set(value);
                            changed();
                        }, devices,
                        value -> Options.isSoundDeviceDefault(value) ? SettingsText.text("defaultDevice") : value,
                        this::save));
            }
            case VIDEO -> {
                // This row reads and writes MenuScale instead of options and does not call
                // changed(), so it never sets the dirty flag.
                rows.add((x, y, width) -> new SettingsCycle<>(x, y, width, "menuScale",
                        MenuScale::preference, MenuScale::setPreference,
                        SettingsScales.choices(MenuScale.maximum()),
                        value -> SettingsScales.label(value, MenuScale.desired()), this::save));
                var option = options.guiScale();
                // The scale the window computes for a requested 0 bounds the HUD scale choices;
                // each choice is labelled with the scale it actually resolves to.
                int maximumScale = minecraft.getWindow().calculateScale(0, minecraft.isEnforceUnicode());
                rows.add((x, y, width) -> new SettingsCycle<>(x, y, width, "hudScale",
                        option::get, value -> {
                            option.set(value);
                            changed();
                        },
                        SettingsScales.choices(maximumScale),
                        value -> SettingsScales.label(value,
                                minecraft.getWindow().calculateScale(value, minecraft.isEnforceUnicode())),
                        this::save));
                slider(rows, "renderDistance", options.renderDistance(),
                        value -> value + " " + SettingsText.text("chunks"));
                slider(rows, "simulationDistance", options.simulationDistance(),
                        value -> value + " " + SettingsText.text("chunks"));
                // Values of 260 and above show as unlimited; lower ones show as a plain FPS
                // number.
                slider(rows, "framerate", options.framerateLimit(),
                        value -> value >= 260 ? SettingsText.text("unlimited") : value + " FPS");
                slider(rows, "brightness", options.gamma(), GameSettingsPanel::percent);
                slider(rows, "entityDistance", options.entityDistanceScaling(), GameSettingsPanel::percent);
                var particles = options.particles();
                rows.add((x, y, width) -> new SettingsCycle<>(x, y, width, "particles",
                        particles::get, value -> {
                            particles.set(value);
                            changed();
                        }, List.of(ParticleStatus.ALL, ParticleStatus.DECREASED, ParticleStatus.MINIMAL),
                        value -> SettingsText.text("particles." + value.name().toLowerCase(Locale.ROOT)),
                        this::save));
                toggle(rows, "vsync", options.enableVsync());
                toggle(rows, "entityShadows", options.entityShadows());
            }
            case CONTROLS -> {
                // Scaled by 200 rather than 100, so a raw 0.5 shows as 100%.
                slider(rows, "sensitivity", options.sensitivity(),
                        value -> Math.round(value * 200) + "%");
                toggle(rows, "rawMouse", options.rawMouseInput());
                toggle(rows, "invertMouseX", options.invertMouseX());
                toggle(rows, "invertMouseY", options.invertMouseY());
                toggle(rows, "toggleSprint", options.toggleSprint());
                toggle(rows, "toggleCrouch", options.toggleCrouch());
                key(rows, "bind.forward", options.keyUp);
                key(rows, "bind.back", options.keyDown);
                key(rows, "bind.left", options.keyLeft);
                key(rows, "bind.right", options.keyRight);
                key(rows, "bind.jump", options.keyJump);
                key(rows, "bind.sprint", options.keySprint);
                key(rows, "bind.crouch", options.keyShift);
                key(rows, "bind.attack", options.keyAttack);
                key(rows, "bind.use", options.keyUse);
                key(rows, "bind.inventory", options.keyInventory);
                key(rows, "bind.chat", options.keyChat);
                key(rows, "bind.swap", options.keySwapOffhand);
                key(rows, "bind.drop", options.keyDrop);
            }
            case GAMEPLAY -> {
                slider(rows, "fov", options.fov(), value -> value + "\u00b0");
                slider(rows, "screenEffects", options.screenEffectScale(), GameSettingsPanel::percent);
                slider(rows, "fovEffects", options.fovEffectScale(), GameSettingsPanel::percent);
                slider(rows, "damageTilt", options.damageTiltStrength(), GameSettingsPanel::percent);
                slider(rows, "darknessEffects", options.darknessEffectScale(), GameSettingsPanel::percent);
                toggle(rows, "viewBobbing", options.bobView());
                toggle(rows, "autoJump", options.autoJump());
                toggle(rows, "rotateMinecart", options.rotateWithMinecart());
            }
        }
        return rows;
    }

    private <T> void slider(List<Row> rows, String key, OptionInstance<T> option,
            Function<T, String> format) {
        rows.add((x, y, width) -> new SettingsSlider<>(x, y, width, key,
                SettingsValue.option(option, format, this::changed), this::save));
    }

    private void key(List<Row> rows, String key, KeyMapping input) {
        // Keybind changes mark the panel dirty and save at once, instead of waiting for a tab or
        // page change.
        rows.add((x, y, width) -> new SettingsKeybind(x, y, width, key, input, options.keyMappings, selection, () -> {
            changed();
            save();
        }));
    }

    private void toggle(List<Row> rows, String key, OptionInstance<Boolean> option) {
        rows.add((x, y, width) -> new SettingsSwitch(x, y, width, key, option::get, value -> {
            // Only a real change sets the value and marks the panel dirty, so re-selecting the
            // current state writes nothing.
            if (!option.get().equals(value)) {
                option.set(value);
                changed();
            }
        }, this::save));
    }

    /**
     * Rounds to a whole percent: 0.456 shows as 46%.
     */
    private static String percent(double value) { return Math.round(value * 100) + "%"; }
}
