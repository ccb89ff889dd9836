/*
 * Drives the title and main menu on the game's own timer, with no manual frames, so each check
 * waits until the running game reaches the expected field or state. Each test starts from the
 * title that PhoneTest's start leaves on screen and follows one path: the start sequence, wrapping
 * in the menu, the scrolling lists, the sound toggle, the wrapped text pages, the exit question,
 * and carrying on after a record-store failure.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title and the main menu, on the game's own timer. */
public class MenuTest extends PhoneTest {

    private void openMenu() throws Exception {
        soft("Меню");
        untilState(MAINMENU);
    }

    @Test
    public void startsWithSplashThenLoadingThenTitleWithMusic() throws Exception {
        // startStates lists each distinct state from launch until TITLE, so the game went through
        // splash and then loading, which finished at 100.
        assertEquals(Arrays.asList(SPLASH, LOADING, TITLE), startStates);
        assertEquals(100, num("loadProgress"));
        assertEquals("[Меню]", labels());
        assertEquals(Player.STARTED, ((Player) get("player")).getState());
    }

    @Test
    public void menuWrapsAtBothEndsAndGoesBack() throws Exception {
        openMenu();
        String[] items = Arrays.copyOf((String[]) get("menuItems"), num("menuCount"));
        assertArrayEquals(new String[] { "Старт", "Результаты", "Лучшее время", "Звуки: Вкл", "Помощь",
                "О игре", "Выход" }, items);
        // The menu wraps: up from the first of seven items selects index 6, and down from there
        // selects 0.
        key(UP);
        until("wrap to the last item", () -> num("menuSelect") == 6);
        key(DOWN);
        until("wrap to the first item", () -> num("menuSelect") == 0);
        key(DOWN);
        until("second item", () -> num("menuSelect") == 1);
        soft("Назад");
        untilState(TITLE);
        openMenu();
    }

    @Test
    public void topTenAndBestTimesScrollAndGoBack() throws Exception {
        openMenu();
        String[] lists = { "Результаты", "Лучшее время" };
        int[] states = { TOPTEN, BESTTIMES };
        int[] rows = { 20, 60 };
        // Both lists use two rows per entry: 20 rows for 10 entries and 60 for 30.
        for (int i = 0; i < 2; ++i) {
            choose(lists[i]);
            untilState(states[i]);
            assertEquals("two rows an entry", rows[i], num("levelCount"));
            hold(DOWN, "scrolled down", () -> num("levelScroll") == 2);
            hold(UP, "scrolled up", () -> num("levelScroll") == 0);
            // The scroll may not pass rows minus visibleRows; with 20 rows and 8 visible it stops
            // at 12, and 200 ms later it is still there.
            int end = rows[i] - num("visibleRows");
            hold(DOWN, "scrolled to the end", () -> num("levelScroll") == end);
            Thread.sleep(200);
            assertEquals("stops at the end", end, num("levelScroll"));
            soft("Назад");
            untilState(MAINMENU);
        }
    }

    @Test
    public void soundToggleChangesLabelMusicAndRecordOne() throws Exception {
        openMenu();
        choose("Звуки: Вкл");
        until("sound off", () -> "Звуки: Выкл".equals(((String[]) get("menuItems"))[3]));
        // Sound off drops the player, writes 0 to record 1's first byte and relabels item 3;
        // turning it on starts a playing player and writes 1.
        assertEquals(null, get("player"));
        assertEquals(0, record(1)[0]);
        assertEquals("[Выбор][Назад]", labels());
        choose("Звуки: Выкл");
        until("sound on", () -> "Звуки: Вкл".equals(((String[]) get("menuItems"))[3]));
        assertEquals(Player.STARTED, ((Player) get("player")).getState());
        assertEquals(1, record(1)[0]);
    }

    @Test
    public void helpAndAboutShowWrappedTextThatScrolls() throws Exception {
        openMenu();
        for (String item : new String[] { "Помощь", "О игре" }) {
            choose(item);
            untilState(TEXT);
            // creditsWrapped holds the end index of each wrapped line in textCopy; each trimmed
            // slice between two ends must fit the screen width less 24 pixels and hold no newline,
            // and only blank text may follow the last end.
            String text = (String) get("textCopy");
            assertTrue(text.startsWith(item.equals("Помощь") ? "Бамбака" : "Bambaka"));
            Vector<?> ends = (Vector<?>) get("creditsWrapped");
            Font font = (Font) get("font");
            int width = num("screenWidth") - 24;
            int start = 0;
            for (Object end : ends) {
                int next = ((Integer) end).intValue();
                String line = text.substring(start, next).trim();
                assertTrue("fits: " + line, font.stringWidth(line) <= width);
                assertFalse("no newline inside: " + line, line.contains("\n"));
                start = next;
            }
            assertEquals("", text.substring(start).trim());
            // There are more lines than the screen shows, so down scrolls by one line, while up at
            // the top stays at 0.
            assertTrue("more lines than the screen", ends.size() > num("visibleRows"));
            key(DOWN);
            until("scrolled down", () -> num("creditsScroll") == 1);
            key(UP);
            until("scrolled up", () -> num("creditsScroll") == 0);
            key(UP);
            Thread.sleep(100);
            assertEquals(0, num("creditsScroll"));
            soft("Назад");
            untilState(MAINMENU);
        }
        // The help text names the phone's own key for FIRE, as getKeyName gives it.
        assertTrue(((String) get("helpText")).contains(canvas.getKeyName(canvas.getKeyCode(FIRE))));
    }

    @Test
    public void exitAsksThenNoReturnsAndYesEnds() throws Exception {
        openMenu();
        choose("Выход");
        untilState(QUESTION);
        // Exit asks first: "Нет" returns to the menu with its own soft keys, and "Да" ends the
        // MIDlet, seen when the emulator's current MIDlet is no longer this one.
        assertEquals("[Да][Нет]", labels());
        soft("Нет");
        untilState(MAINMENU);
        assertEquals("[Выбор][Назад]", labels());
        choose("Выход");
        untilState(QUESTION);
        soft("Да");
        until("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void aFailureShowsAnAlertThenTheGameGoesOn() throws Exception {
        // With the store deleted, opening the menu brings up an alert titled "Программная ошибка";
        // once it is dismissed, the canvas returns, the main menu opens and it still answers keys.
        RecordStore.deleteRecordStore("Bobby2Data");
        soft("Меню");
        until("an alert", () -> Display.getDisplay(midlet).getCurrent() instanceof Alert);
        Alert alert = (Alert) Display.getDisplay(midlet).getCurrent();
        assertEquals("Программная ошибка", alert.getTitle());
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
        until("the game again", () -> Display.getDisplay(midlet).getCurrent() == canvas);
        untilState(MAINMENU);
        key(DOWN);
        until("the menu answers", () -> num("menuSelect") == 1);
    }
}
