/*
 * Plays the game through its levels with the phone's keys and soft keys, one frame at a time, and
 * checks the canvas's fields and the record store after each step. The helpers chain:
 * clearLevelOne stops at the clear screen once "Продолжить" is shown, and toNameEntry goes on from
 * there to the NAME state. The record store carries results across screens: record 3 the level
 * best, record 2 the entered name, record 4 the top ten, record 5 the saved game and record 1 the
 * sound setting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** A game from level to level: clearing, level bests, the saved game, the in-level menu, the end. */
public class LevelTest extends PhoneTest {

    /**
     * JUnit runs PhoneTest's startMidlet first, so the timer stops only once the title is up;
     * after that nothing moves unless the test ticks a frame.
     */
    @Before
    public void frameByFrame() throws Exception {
        manual();
    }

    /** Walks level 1 from its start over its star to its exit. */
    private void clearLevelOne() throws Exception {
        // Level 1 starts with exactly one star; holding right along row 7 to column 13 takes it on
        // the way and reaches the exit, which moves the state to CLEARED.
        assertEquals(1, num("starsLeft"));
        walkTo(RIGHT, 7, 13);
        untilState(CLEARED);
        // The star's tile at row 7, column 7 now reads 20; the restart test checks that it reads
        // 19 again once the level starts over.
        assertEquals(20, tile(7, 7));
        // The soft key is waited for separately from CLEARED, because soft() asserts that the
        // label is on screen.
        until("Продолжить", () -> labels().contains("Продолжить"));
    }

    /** From the clear screen of a new level best to the name entry. */
    private void toNameEntry() throws Exception {
        soft("Продолжить");
        // The first "Продолжить" turns the clear screen to its clearStage 1 page, the new-best
        // page; a second one leads to name entry.
        until("Лучшее время!", () -> num("clearStage") == 1);
        soft("Продолжить");
        untilState(NAME);
    }

    /**
     * Index of the selected cell in the name grid, row by row: for example, row 1, column 2 with
     * menuCols 10 gives 12.
     */
    private int cell() {
        return num("nameRow") * num("menuCols") + num("nameCol");
    }

    /**
     * Only the first nameLength chars of nameBuffer make up the entered name.
     */
    private String name() {
        return new String((char[]) get("nameBuffer"), 0, num("nameLength"));
    }

    @Test
    public void aNewGamePlaysLevelOneToItsExitAndGoesOnToLevelTwo() throws Exception {
        startLevel("Старт");
        assertEquals(1, num("currentLevel"));
        assertEquals("[Меню]", labels());
        clearLevelOne();
        assertEquals(1, num("stepCount"));
        toNameEntry();
        soft("Продолжить");
        // Both the state and the level number are checked, since level 1 was PLAYING too.
        until("level 2", () -> state() == PLAYING && num("currentLevel") == 2);
        assertEquals("level 2's red key", 32, tile(6, 1));
        // Record 5's first big-endian int is the level to continue from, now 2.
        assertEquals("progress saved", 2, readInt(record(5), 0));
    }

    @Test
    public void aNewLevelBestTakesANameKeptInRecordThree() throws Exception {
        startLevel("Старт");
        clearLevelOne();
        toNameEntry();
        assertEquals("[Продолжить][Стереть]", labels());
        soft("Стереть");
        // The name is read after two frames, which gives the game frames to act on the command.
        tick(2);
        assertEquals("erasing an empty name", "", name());
        // Left from cell 0 wraps to the last cell, 36, so the grid has 37 cells; FIRE then types
        // that cell, the 9 of the expected name.
        key(LEFT);
        assertEquals("wraps to the last cell", 36, cell());
        key(FIRE);
        key(RIGHT);
        assertEquals("wraps to the first cell", 0, cell());
        // Up from row 0 wraps to the last row, 36 / menuCols in integer division; down from there
        // wraps back to row 0 with the column still 0.
        key(UP);
        assertEquals("up wraps to the last row", 36 / num("menuCols"), num("nameRow"));
        key(DOWN);
        assertEquals("down wraps to the first row", 0, num("nameRow"));
        // The 5 key types the selected cell just as FIRE does: cell 0 gives the A, then cell 1
        // gives the B.
        press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        key(RIGHT);
        key(FIRE);
        assertEquals("9AB", name());
        soft("Стереть");
        tick(2);
        assertEquals("9A", name());
        soft("Продолжить");
        until("level 2", () -> state() == PLAYING && num("currentLevel") == 2);
        // Record 3 starts with level 1's best: the time as an int, then the step count as an int,
        // then the name in six ISO-8859-1 bytes padded with spaces; record 2 holds the same six
        // bytes alone.
        byte[] bests = record(3);
        assertEquals(num("elapsedTime"), readInt(bests, 0));
        assertEquals(1, readInt(bests, 4));
        assertEquals("9A    ", new String(bests, 8, 6, "ISO-8859-1"));
        assertEquals("9A    ", new String(record(2), "ISO-8859-1"));
    }

    @Test
    public void aSlowerClearKeepsTheLevelBestAndAsksNoName() throws Exception {
        // Setting the low byte of each big-endian int stores a best that this run does not beat,
        // so record 3 must come back byte for byte.
        byte[] bests = record(3);
        bests[3] = 1; // 00:00:01, one step
        bests[7] = 1;
        setRecord(3, bests);
        startLevel("Старт");
        clearLevelOne();
        // With no new best there is no best-time page and no name entry: one "Продолжить" goes
        // straight to level 2.
        soft("Продолжить");
        until("level 2", () -> state() == PLAYING && num("currentLevel") == 2);
        assertArrayEquals(bests, record(3));
    }

    @Test
    public void quittingAfterAClearedLevelTakesATopTenNameAndContinueResumes() throws Exception {
        startLevel("Старт");
        clearLevelOne();
        toNameEntry();
        soft("Продолжить");
        ready("level 2");
        soft("Меню");
        untilState(LEVELMENU);
        choose("Выход");
        untilState(LEVELQUESTION);
        soft("Нет");
        untilState(LEVELMENU);
        choose("Пауза");
        untilState(PAUSED);
        // Time played when the pause began: totalTime plus the pausedMillis the pause froze.
        long played = num("totalTime") + ((Long) get("pausedMillis")).longValue();
        Thread.sleep(500);
        soft("Меню");
        untilState(LEVELMENU);
        choose("Выход");
        untilState(LEVELQUESTION);
        soft("Да");
        untilState(NEWRECORD);
        // The total matches that time within 100 ms, so the 500 ms spent paused was not added.
        assertEquals("the pause is not charged", played, num("totalTime"), 100);
        soft("Продолжить");
        untilState(NAME);
        soft("Продолжить");
        untilState(TOPTEN);
        byte[] top = record(4);
        // Record 4 holds the top ten: byte 0 is the levels finished, the packed total time is an
        // int at offset 1, and 1 is an int at offset 5; byte 15 stays 0 with no second entry.
        assertEquals("levels finished", 1, top[0]);
        assertEquals(num("totalTimePacked"), readInt(top, 1));
        assertEquals(1, readInt(top, 5));
        assertEquals("nobody else", 0, top[15]);
        // Quitting keeps the saved game: record 5's second int is the time played so far, which
        // the resumed game must load back into totalTime.
        int savedTime = readInt(record(5), 4);
        assertTrue(savedTime > 0);
        soft("Назад");
        untilState(TITLE);
        soft("Меню");
        untilState(MAINMENU);
        assertEquals("Продолжить", ((String[]) get("menuItems"))[0]);
        // With a saved game the main menu puts "Продолжить" first, eight items against the seven
        // MenuTest sees without one.
        assertEquals(8, num("menuCount"));
        startLevel("Продолжить");
        assertEquals(2, num("currentLevel"));
        assertEquals(savedTime, num("totalTime"));
    }

    @Test
    public void theLevelMenuPausesRestartsAndShowsTheHelpPages() throws Exception {
        startLevel("Старт");
        walkTo(RIGHT, 7, 7);
        assertEquals(0, num("starsLeft"));
        soft("Меню");
        untilState(LEVELMENU);
        assertEquals(Arrays.asList("Пауза", "Рестарт", "Помощь", "Звуки: Вкл", "Выход"),
                Arrays.asList((String[]) get("menuItems")).subList(0, num("menuCount")));
        choose("Пауза");
        untilState(PAUSED);
        // pausedMillis must not change while paused, even across 300 ms and five frames.
        long clock = ((Long) get("pausedMillis")).longValue();
        Thread.sleep(300);
        tick(5);
        assertEquals("the clock stands", clock, ((Long) get("pausedMillis")).longValue());
        soft("Меню");
        untilState(LEVELMENU);
        long before = System.currentTimeMillis();
        choose("Продолжить");
        untilState(PLAYING);
        // Resuming sets startMillis to the current time, so the clock counts on from pausedMillis.
        assertTrue("the clock runs again", ((Long) get("startMillis")).longValue() >= before);

        soft("Меню");
        untilState(LEVELMENU);
        choose("Помощь");
        untilState(HELP);
        // Help pages don't wrap: left on the first page stays at 0, and ten presses right from
        // page 2 stop at the last page, 10.
        key(LEFT);
        assertEquals(0, num("helpIndex"));
        key(RIGHT);
        key(RIGHT);
        assertEquals(2, num("helpIndex"));
        assertEquals("the crystal page's four icons", 4, num("helpCount"));
        for (int i = 0; i < 10; ++i) {
            key(RIGHT);
        }
        assertEquals("11 pages", 10, num("helpIndex"));
        key(LEFT);
        assertEquals(9, num("helpIndex"));
        soft("Назад");
        untilState(LEVELMENU);
        choose("Звуки: Вкл");
        until("sound off", () -> "Звуки: Выкл".equals(((String[]) get("menuItems"))[3]));
        // Turning sound off from the level menu also drops the player and writes 0 to record 1.
        assertEquals(null, get("player"));
        assertEquals(0, record(1)[0]);
        choose("Пауза");
        untilState(PAUSED);
        long played = ((Long) get("pausedMillis")).longValue();
        Thread.sleep(500);
        soft("Меню");
        untilState(LEVELMENU);

        // Restart puts Bobby back at column 2, the star tile back at 19 with one star left, and
        // keeps the time: totalTime equals the time at the pause within 100 ms.
        choose("Рестарт");
        ready("the level again");
        assertEquals(2, num("bobbyCol"));
        assertEquals(19, tile(7, 7));
        assertEquals(1, num("starsLeft"));
        assertTrue("the time is kept", played > 0);
        assertEquals("the pause is not charged", played, num("totalTime"), 100);
    }

    @Test
    public void clearingLevelThirtyShowsTheEndThenTheTopTen() throws Exception {
        playLevel(30);
        walkTo(RIGHT, 7, 13);
        untilState(CLEARED);
        until("Продолжить", () -> labels().contains("Продолжить"));
        // After the last level there is nothing to resume: record 5's level reads 0 already on the
        // clear screen.
        assertEquals("no saved game after the last level", 0, readInt(record(5), 0));
        toNameEntry();
        soft("Продолжить");
        // After level 30's name entry, the ending screen and its image come before the top-ten
        // record and its name entry.
        untilState(ENDING);
        assertNotNull(get("endImage"));
        soft("Продолжить");
        untilState(NEWRECORD);
        soft("Продолжить");
        untilState(NAME);
        soft("Продолжить");
        untilState(TOPTEN);
        // Byte 0 of the top-ten record counts all 30 levels finished.
        assertEquals("all 30 levels", 30, record(4)[0]);
        soft("Назад");
        untilState(TITLE);
    }

    /**
     * Level time as the game counts it: the time before the last pause plus the time since
     * startMillis.
     */
    private long clock() {
        return ((Long) get("pausedMillis")).longValue() + System.currentTimeMillis()
                - ((Long) get("startMillis")).longValue();
    }

    @Test
    public void theLevelClockStopsWhileTheGameIsHidden() throws Exception {
        startLevel("Старт");
        Display display = Display.getDisplay(midlet);
        long before = clock();
        // Showing another screen hides the canvas, and canvasVisible follows it.
        display.setCurrent(new Form("Звонок"));
        until("hidden", () -> !canvas.canvasVisible);
        Thread.sleep(600);
        display.setCurrent(canvas);
        until("shown", () -> canvas.canvasVisible);
        // After 600 ms hidden the clock is off by at most 150 ms, so hiding stops it and showing
        // starts it again.
        assertEquals("the hidden time is not counted", before, clock(), 150);
        // The walk shows that the level still plays once the canvas is back.
        walkTo(RIGHT, 7, 3);
    }
}
