import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless mode, the way the phone starts it, and plays it
 * through its keys and soft keys. Once {@link #manual()} is called, the test stops the timer and
 * runs each frame itself through the game's own RepaintTask, so that a level plays the same on
 * every run.
 */
public abstract class PhoneTest {
    // GameCanvas's states
    static final int SPLASH = 0, LOADING = 1, TITLE = 2, MAINMENU = 3, PLAYING = 4, PAUSED = 5,
            LEVELMENU = 6, CLEARED = 7, BESTTIMES = 8, NEWRECORD = 9, TOPTEN = 10, ENDING = 11,
            TEXT = 12, HELP = 13, LEVELQUESTION = 14, QUESTION = 15, NAME = 16;
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
            FIRE = Canvas.FIRE;

    protected Bobby midlet;
    protected GameCanvas canvas;
    /** The states seen from the start until the title. */
    protected final List<Integer> startStates = new ArrayList<Integer>();
    private RepaintTask frame;

    @Before
    public void startMidlet() throws Exception {
        Headless.main(new String[] { "--appclassloader", "system", "Bobby" });
        midlet = (Bobby) MIDletBridge.getCurrentMIDlet();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            if (current instanceof GameCanvas) {
                canvas = (GameCanvas) current;
                int state = state();
                if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != state) {
                    startStates.add(state);
                }
                if (state == TITLE) {
                    return;
                }
            }
            Thread.sleep(2);
        }
        fail("no title screen; states seen: " + startStates);
    }

    /** Stops the game's timer: from now on the test runs every frame. */
    protected void manual() throws Exception {
        midlet.stopTimer();
        Thread.sleep(100);
        frame = new RepaintTask(canvas);
    }

    protected void tick(int frames) {
        for (int i = 0; i < frames; ++i) {
            frame.run();
        }
    }

    /** Waits for the condition: frame by frame in manual mode, else on the game's own timer. */
    protected void until(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what + " (state " + state() + ")");
            }
            if (frame != null) {
                tick(1);
            } else {
                Thread.sleep(5);
            }
        }
    }

    protected void untilState(int state) throws Exception {
        until("state " + state, () -> state() == state);
    }

    /** Holds a key until the condition holds. */
    protected void hold(int gameAction, String what, BooleanSupplier condition) throws Exception {
        int key = canvas.getKeyCode(gameAction);
        canvas.keyPressed(key);
        try {
            until(what, condition);
        } finally {
            canvas.keyReleased(key);
        }
    }

    /** Presses and releases a key, held for a few frames as a thumb would. */
    protected void key(int gameAction) throws Exception {
        press(canvas.getKeyCode(gameAction));
    }

    protected void press(int key) throws Exception {
        canvas.keyPressed(key);
        if (frame != null) {
            tick(3);
        } else {
            Thread.sleep(150);
        }
        canvas.keyReleased(key);
    }

    /** Presses a soft key: the command with that label must be on the screen. */
    protected void soft(String label) throws Exception {
        Command command = null;
        for (Object shown : commands()) {
            if (((Command) shown).getLabel().equals(label)) {
                command = (Command) shown;
            }
        }
        assertNotNull("soft key " + label + " in " + labels(), command);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, canvas);
    }

    protected String labels() {
        StringBuilder labels = new StringBuilder();
        for (Object shown : commands()) {
            labels.append('[').append(((Command) shown).getLabel()).append(']');
        }
        return labels.toString();
    }

    private Vector<?> commands() {
        try {
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            return (Vector<?>) commands.invoke(canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the menu bar onto the item and picks it with 5. */
    protected void choose(String item) throws Exception {
        String[] items = (String[]) get("menuItems");
        int index = 0;
        while (!items[index].equals(item)) {
            assertTrue("menu item " + item, ++index < num("menuCount"));
        }
        while (num("menuSelect") != index) {
            key(DOWN);
        }
        press(Canvas.KEY_NUM5);
    }

    /** From the title or the main menu through the menu's item into a level, until Bobby can walk. */
    protected void startLevel(String item) throws Exception {
        if (state() == TITLE) {
            soft("Меню");
            untilState(MAINMENU);
        }
        choose(item);
        ready("Bobby ready");
    }

    /** Waits until a level runs and Bobby, past the start animation, can walk. */
    protected void ready(String what) throws Exception {
        until(what, () -> state() == PLAYING && num("bobbyDir") <= 4 && num("deathAnim") == 0);
    }

    /** Saves a game at the level, as a cleared level does, and resumes it from the main menu. */
    protected void playLevel(int level) throws Exception {
        setRecord(5, new byte[] { 0, 0, 0, (byte) level, 0, 0, 0, 0, 0, 0, 0, 0 });
        startLevel("Продолжить");
        assertEquals(level, num("currentLevel"));
    }

    protected void walkTo(int gameAction, int row, int col) throws Exception {
        hold(gameAction, "Bobby at " + row + "," + col, () -> num("bobbyRow") == row && num("bobbyCol") == col);
        until("the step done", () -> num("moveAnim") == 0);
    }

    protected void blocked(int gameAction) throws Exception {
        int row = num("bobbyRow"), col = num("bobbyCol");
        int key = canvas.getKeyCode(gameAction);
        canvas.keyPressed(key);
        tick(20);
        canvas.keyReleased(key);
        assertEquals("blocked at the row", row, num("bobbyRow"));
        assertEquals("blocked at the column", col, num("bobbyCol"));
    }

    protected int tile(int row, int col) {
        return ((byte[][]) get("tileMap"))[row][col];
    }

    protected int state() {
        return num("state");
    }

    protected int num(String field) {
        return ((Number) get(field)).intValue();
    }

    protected Object get(String field) {
        try {
            Field f = GameCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Bobby2Data", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    protected static void setRecord(int id, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Bobby2Data", false);
        try {
            store.setRecord(id, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    protected static int readInt(byte[] data, int off) {
        return ((data[off] & 255) << 24) | ((data[off + 1] & 255) << 16) | ((data[off + 2] & 255) << 8)
                | (data[off + 3] & 255);
    }
}
