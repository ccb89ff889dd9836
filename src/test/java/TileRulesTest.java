/*
 * Checks each tile rule on a shipped level, loaded by writing a saved game and continuing it, then
 * played frame by frame with the timer stopped. Each test walks Bobby with held keys, checks the
 * tiles, key counts and flags the moves change, and uses blocked to show that a move is refused
 * over 20 frames. Every test but the camera one ends by reaching the exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The tile rules, each on the shipped level that holds it, played frame by frame. */
public class TileRulesTest extends PhoneTest {

    @Before
    public void frameByFrame() throws Exception {
        manual();
    }

    /**
     * A clear must leave no stars, so each walk has to take every star on its level.
     */
    private void cleared() throws Exception {
        untilState(CLEARED);
        assertEquals(0, num("starsLeft"));
    }

    @Test
    public void aLockOpensOnlyWithAKeyOfItsColour() throws Exception {
        playLevel(2);
        // Column 4 holds a lock that stops Bobby with no keys; taking the yellow key above turns
        // its tile to 18, yet that key alone doesn't open the way.
        walkTo(RIGHT, 7, 3);
        blocked(RIGHT);
        walkTo(UP, 6, 3);
        assertEquals("yellow key taken", 1, num("thirdKeys"));
        assertEquals(18, tile(6, 3));
        walkTo(DOWN, 7, 3);
        blocked(RIGHT);
        walkTo(UP, 6, 3);
        walkTo(LEFT, 6, 1);
        assertEquals(1, num("firstKeys"));
        assertEquals(1, num("secondKeys"));
        walkTo(DOWN, 7, 1);
        walkTo(RIGHT, 7, 6);
        // Once opened, the three lock tiles at columns 4 to 6 add up to 54, and every key is spent
        // on its lock.
        assertEquals("the locks opened", 18, tile(7, 4) + tile(7, 5) + tile(7, 6) - 36);
        assertEquals(0, num("firstKeys") + num("secondKeys") + num("thirdKeys"));
        walkTo(RIGHT, 7, 8);
        cleared();
    }

    @Test
    public void aSpikeIsCrossedOnceThenKillsAndTheLevelStartsAgain() throws Exception {
        playLevel(3);
        // Crossing the spike at column 3 once leaves its tile at 31; stepping back onto it kills
        // Bobby (bobbyDir 5), and the menu key is gone while he dies.
        walkTo(RIGHT, 7, 4);
        assertEquals("armed once left", 31, tile(7, 3));
        hold(LEFT, "death on the armed spike", () -> num("bobbyDir") == 5);
        assertEquals(3, num("bobbyCol"));
        assertFalse("no menu while dying", labels().contains("Меню"));
        // The level starts over with Bobby at column 1 and the tiles at 30 and 19 again, while the
        // time played and the level number are kept.
        ready("the level again");
        assertEquals(1, num("bobbyCol"));
        assertEquals(30, tile(7, 3));
        assertEquals(19, tile(7, 4));
        assertTrue("the time is kept", num("totalTime") > 0);
        assertEquals(3, num("currentLevel"));
        walkTo(RIGHT, 7, 6);
        cleared();
    }

    @Test
    public void iceSlidesToTheFirstStop() throws Exception {
        playLevel(4);
        // The key is released once Bobby reaches the ice, yet he slides on to column 5 and is
        // still there 40 frames later.
        hold(RIGHT, "onto the ice", () -> num("bobbyCol") == 2);
        until("the slide ends", () -> num("bobbyCol") == 5 && num("moveAnim") == 0);
        tick(40);
        assertEquals(5, num("bobbyCol"));
        walkTo(DOWN, 10, 5);
        cleared();
    }

    @Test
    public void theCrystalsBeamTurnedByGlassMeltsTheIceBlock() throws Exception {
        playLevel(5);
        walkTo(RIGHT, 7, 3);
        // tileFlags marks the beam: 1 across at column 4, 0x20 at the glass in column 5, and 2
        // going down below it, toward the ice block in row 9 that melts to tile 63.
        byte[][] beam = (byte[][]) get("tileFlags");
        assertEquals("across", 1, beam[7][4]);
        assertEquals("turned by the glass", 0x20, beam[7][5]);
        assertEquals("down", 2, beam[8][5]);
        assertEquals("the block melts", 9, num("meltRow"));
        blocked(DOWN);
        until("melted", () -> tile(9, 5) == 63);
        walkTo(DOWN, 9, 3);
        // Once Bobby has left row 7, the flag at column 4 reads 0.
        assertEquals("the beam is off", 0, ((byte[][]) get("tileFlags"))[7][4]);
        walkTo(RIGHT, 9, 7);
        cleared();
    }

    @Test
    public void platformsPassOnlyTheirOpenWaysAndTurnWhenLeft() throws Exception {
        playLevel(6);
        // The corner platform at row 7, column 3 lets Bobby in from the left and out downward but
        // not to the right; once he leaves, it turns to 26 and refuses him from below. The
        // straight one at row 9, column 4 passes him right, then turns to 29 and refuses him from
        // the right.
        walkTo(RIGHT, 7, 3);
        blocked(RIGHT);
        walkTo(DOWN, 8, 3);
        assertEquals("the corner turned", 26, tile(7, 3));
        blocked(UP);
        walkTo(DOWN, 9, 3);
        walkTo(RIGHT, 9, 5);
        assertEquals("the straight one turned", 29, tile(9, 4));
        blocked(LEFT);
        walkTo(RIGHT, 9, 7);
        cleared();
    }

    @Test
    public void aButtonFlipsThePlatformsOnce() throws Exception {
        playLevel(7);
        // Stepping on the button at row 6 spends it (23) and flips the platform at row 7, column 3
        // to 28, which opens the way right; a second step flips nothing.
        walkTo(RIGHT, 7, 2);
        blocked(RIGHT);
        walkTo(UP, 6, 2);
        assertEquals("spent", 23, tile(6, 2));
        assertEquals("flipped", 28, tile(7, 3));
        walkTo(DOWN, 7, 2);
        walkTo(UP, 6, 2);
        assertEquals("a spent button flips nothing", 28, tile(7, 3));
        walkTo(DOWN, 7, 2);
        walkTo(RIGHT, 7, 6);
        cleared();
    }

    @Test
    public void fiveFreesTheCameraAndBringsItBack() throws Exception {
        // FIRE frees the camera: holding right moves cameraX to its maximum while Bobby stays at
        // column 2, and FIRE again puts the camera back on him at 0.
        playLevel(1);
        assertEquals(0, num("cameraX"));
        key(FIRE);
        assertTrue(((Boolean) get("cameraFree")).booleanValue());
        hold(RIGHT, "the camera at the right edge", () -> num("cameraX") == num("maxCameraX"));
        assertTrue(num("maxCameraX") > 0);
        assertEquals("Bobby stays", 2, num("bobbyCol"));
        key(FIRE);
        assertFalse(((Boolean) get("cameraFree")).booleanValue());
        assertEquals("back on Bobby", 0, num("cameraX"));
    }
}
