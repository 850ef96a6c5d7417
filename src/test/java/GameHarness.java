/*
 * Runs the game's MIDlet inside one shared headless MicroEmulator and lets tests step its canvas
 * one frame at a time. startHost sets the emulator up once per JVM with in-memory record stores,
 * so every harness built later shares those stores, and firstStart clears the "ddr" store before
 * building one. The constructor builds DDR and takes its canvas. frame and the helpers built on it
 * (press, until, playOnTime) send keys and paint into an off-screen 240x320 image. get, set and
 * field reach the canvas's private state by reflection and turn a missing field into an
 * AssertionError.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

/**
 * Builds the MIDlet in MicroEmulator without a window, from the suite's own descriptor, and drives
 * its canvas as run() and the platform do: each frame carries out a pending sound request, then
 * paints. The purchase check stays in force, so run() is never called and blocked stays set.
 */
class GameHarness {

    // number keys 4, 8, 2 and 6 play lanes 0 to 3 (left, down, up, right)
    static final int[] LANE_KEYS = {52, 56, 50, 54};
    /**
     * UP, DOWN, LEFT and RIGHT reuse the lane keys' codes, so one code both moves through the
     * menus and plays a lane; FIRE is number key 5 in the same range.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT = -6, BACK = -7;

    /**
     * Set once by startHost and never cleared, so the emulator and its in-memory record stores
     * outlive each harness and each test in the JVM.
     */
    private static Common host;

    final DDR midlet;
    final DDR.GameCanvas canvas;
    /**
     * Off-screen target for every paint; pixel reads it back, and tests may also draw on graphics
     * directly to see whether a later frame paints over it.
     */
    final Image screen = Image.createImage(240, 320);
    final Graphics graphics = screen.getGraphics();

    /** A new start of the MIDlet; the in-memory record stores are kept. */
    GameHarness() throws Exception {
        // Makes sure the emulator exists before a MIDlet is built; a second harness reuses it and
        // so sees records saved by the first.
        startHost();
        // A fresh context is set on this thread before the MIDlet is constructed, and the new
        // MIDlet is then registered as current.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new DDR();
        MIDletBridge.setCurrentMIDlet(midlet);
        // The canvas is read from DDR's private field, so the harness drives the same object the
        // MIDlet built.
        canvas = (DDR.GameCanvas) field(DDR.class, "canvas").get(midlet);
    }

    /** A first start: no record store exists yet. */
    static GameHarness firstStart() throws Exception {
        startHost();
        // Deletion is attempted only when some store exists; either way the MIDlet then starts
        // with no saved settings.
        if (RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("ddr");
        }
        return new GameHarness();
    }

    /**
     * Synchronized and guarded by host, so repeated or concurrent callers set the emulator up only
     * once.
     */
    private static synchronized void startHost() throws Exception {
        if (host != null) {
            return;
        }
        Headless headless = new Headless();
        // Headless builds its Common instance internally; its private emulator field is taken so
        // that initParams can be called on that instance directly.
        host = (Common) field(Headless.class, "emulator").get(headless);
        // The arguments keep record stores in memory and take the device from ddr/device.xml; the
        // DeviceEntry gives the default device location and J2SEDevice the device class.
        host.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--device", "ddr/device.xml")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // the descriptor is the manifest that the suite's jar gets
        JadProperties jad = (JadProperties) field(Common.class, "jad").get(host);
        // Read into Common's JadProperties, so the MIDlet finds the suite's attributes as if it
        // had been started from its jar.
        try (InputStream in = new FileInputStream("src/main/manifest/MANIFEST.MF")) {
            jad.read(in);
        }
    }

    /** One pass of run()'s loop. */
    void frame() {
        // A value below zero means no request; it is read before paint, so a request made during
        // this frame's paint waits for the next frame.
        int sound = get("pendingSound");
        if (sound >= 0) {
            // The current sound is stopped first, and only then is the requested one started.
            canvas.stopIfPlaying();
            canvas.playSound(sound);
        }
        canvas.paint(graphics);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Each key pressed before a frame and released after it. */
    void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            // The key is down for exactly one frame: keyPressed handlers act at once, and
            // per-frame logic sees the key held during that frame only.
            canvas.keyPressed(keyCode);
            frame();
            canvas.keyReleased(keyCode);
        }
    }

    /** Splash and fade-in until the main menu has drawn its first frame. */
    void toMainMenu() {
        // At most 200 frames; if the menu never comes, the loop ends and the caller's assertions
        // fail instead of the test hanging.
        for (int i = 0; i < 200 && !atMainMenu(); i++) {
            frame();
        }
        // One more frame after the menu state is reached, because the menu takes over only on the
        // frame after it is entered, as StartTest checks with stateEntered.
        frame();
    }

    boolean atMainMenu() {
        // The Integer values unbox for ==, so this compares by value; menuState 0 tells the main
        // menu apart from its sub-screens (1, 2 and 3 in the tests).
        return this.<Integer>get("state") == 2 && this.<Integer>get("menuState") == 0;
    }

    /** From the main menu, opens the entry of the 2x2 grid given. */
    void openEntry(int entry) {
        // Entries are numbered row by row from the top-left: odd ones are in the right column and
        // 2 and 3 are in the bottom row, so entry 3 is RIGHT then DOWN. The moves count from entry
        // 0, so the cursor must already be there.
        if (entry % 2 == 1) {
            press(RIGHT);
        }
        if (entry >= 2) {
            press(DOWN);
        }
        press(FIRE);
        // One more frame after FIRE, so the opened screen has run a frame of its own before the
        // caller checks or presses anything.
        frame();
    }

    /** From the main menu, picks the first highlighted entry of the song list: "2s2.asi". */
    void pickSong() {
        openEntry(0);
        // Entry 0 releases the menu images before that frame's drawMenuFrame, which throws once;
        // paint() keeps it in errorText. Cleared here so later frames are checked on their own.
        set("errorText", "");
        // FIRE on the song list picks the highlighted song and starts the countdown, scene 4 in
        // PlayTest.
        press(FIRE);
    }

    /**
     * Plays frames until the scene leaves play, for at most a minute, pressing each arrow's lane key on time for one
     * frame and holding a hold's key until it completes.
     */
    void playOnTime() {
        // Tracks which lane keys this method holds, so that a key event is sent only when a lane's
        // wanted state changes.
        boolean[] down = new boolean[4];
        // A wall-clock limit: a game that stalls or loops ends the method after 60 seconds instead
        // of hanging the test.
        long end = System.currentTimeMillis() + 60000L;
        while (this.<Integer>get("scene") == 0 && System.currentTimeMillis() < end) {
            // Milliseconds since the chart started, taken from the real clock; frames run as fast
            // as the host allows, so judging depends on the time that has actually passed.
            long now = System.currentTimeMillis() - this.<Long>get("chartStart");
            boolean[] want = new boolean[4];
            for (int[] note : this.<int[][]>get("noteTable")) {
                // note[0] == -1 marks an empty slot. Once an arrow is judged, its lane value fails
                // note[2] < 4 (RulesTest sees lane 2 become 0x12). The key is therefore wanted
                // from 40 ms before the hit time until the judgement lands, and it is released on
                // the next frame.
                if (note[0] != -1 && note[2] < 4 && note[1] - now <= 40) {
                    want[note[2]] = true;
                }
                // A hold (note[5] == 0) in state 1, held, keeps its lane wanted; the mask recovers
                // the lane from note[2] after the head's judgement has changed it.
                if (note[0] != -1 && note[5] == 0 && note[9] == 1) {
                    want[note[2] & 0xf] = true;
                }
            }
            for (int lane = 0; lane < 4; lane++) {
                // Only changes are sent, so a lane wanted on several frames in a row gets a single
                // keyPressed; PlayTest shows that a key already down judges no arrow.
                if (want[lane] != down[lane]) {
                    if (want[lane]) {
                        canvas.keyPressed(LANE_KEYS[lane]);
                    } else {
                        canvas.keyReleased(LANE_KEYS[lane]);
                    }
                    down[lane] = want[lane];
                }
            }
            frame();
        }
    }

    /** Frames until the results screen takes keys. */
    void toResults() {
        // Both waits give up quietly after 15 seconds; a later assertion by the caller is what
        // reports the failure.
        until("scene", 2, 15);
        until("sceneTick", 61, 15);
    }

    /** The colour of one pixel of the screen. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB; the alpha byte is masked off so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /** Frames until the field holds the value, for at most the given seconds. */
    void until(String name, int value, int seconds) {
        // Stops after the first frame that leaves the field equal to the value, or at the deadline
        // without raising any error.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (this.<Integer>get(name) != value && System.currentTimeMillis() < end) {
            frame();
        }
    }

    @SuppressWarnings("unchecked")
    <T> T get(String name) {
        try {
            return (T) field(DDR.GameCanvas.class, name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The value must suit the field's type (an Integer for an int field, for example), or
     * Field.set throws IllegalArgumentException.
     */
    void set(String name, Object value) {
        try {
            field(DDR.GameCanvas.class, name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getDeclaredField finds only fields declared on the type itself, not inherited ones; a
     * missing name becomes an AssertionError, so a renamed field fails the test at once.
     */
    static Field field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
