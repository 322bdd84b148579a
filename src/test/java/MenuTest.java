import static org.junit.Assert.*;

import org.junit.Test;

/** J2, J3 and J15..J19: the main menu and the screens it opens. */
public class MenuTest extends GameTestBase {
    @Test
    public void soundOnAtStartUpPlaysTheMusicAndOffPlaysNothing() {
        toMenu(false, true);
        // 0 means sound on.
        assertEquals(0, num("chosenOption"));
        assertTrue(musicPlays());
        // One game at a time, so the first must end before the second starts.
        game.stop();
        toMenu(false, false);
        assertEquals(1, num("chosenOption"));
        // With sound off no player is created.
        assertNull(game.get("GameScreen", "player"));
    }

    @Test
    public void soundSettingSwitchesTheSound() {
        toMenu(false, true);
        openEntry(4);
        game.waitForState(14, 3000);
        game.press(GameHost.SOFT_LEFT); // the cursor starts on "off"
        game.waitForState(12, 3000);
        assertEquals(1, num("chosenOption"));
        assertNull(game.get("GameScreen", "player"));
        openEntry(4);
        game.waitForState(14, 3000);
        // Moves the cursor from "off" to "on".
        game.press(GameHost.DOWN);
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(12, 3000);
        assertEquals(0, num("chosenOption"));
        openEntry(4);
        game.waitForState(14, 3000);
        // Soft right leaves without changing the setting, so the sound stays on.
        game.press(GameHost.SOFT_RIGHT);
        game.waitForState(12, 3000);
        assertEquals(0, num("chosenOption"));
    }

    @Test
    public void everyEntryOpensItsScreenAndComesBack() {
        toMenu(false, false);
        // screens[i] is the state that main-menu entry i opens.
        int[] screens = {23, 6, 18, 3, 14, 15, 16, 13};
        for (int entry = 0; entry < 8; entry++) {
            openEntry(entry);
            game.waitForState(screens[entry], 3000);
            // Soft right leaves each screen for the main menu.
            game.press(GameHost.SOFT_RIGHT);
            game.waitForState(12, 3000);
        }
        // Left goes round from the first entry to the last
        game.press(GameHost.LEFT);
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(13, 3000);
    }

    @Test
    public void tipsTurnThreePages() {
        toMenu(false, false);
        openEntry(2);
        game.waitForState(18, 3000);
        // Three pages: the third press wraps back to page 0.
        for (int page : new int[] {1, 2, 0}) {
            game.press(GameHost.SOFT_LEFT);
            assertEquals(page, num("menuIndex"));
        }
        game.press(GameHost.SOFT_RIGHT);
        game.waitForState(12, 3000);
    }

    @Test
    public void helpTurnsTwoPagesAndGoesBackWhereItCameFrom() {
        toMenu(false, false);
        openEntry(5);
        game.waitForState(15, 3000);
        // With two pages, either key lands on the other page.
        game.press(GameHost.FIRE);
        assertEquals(1, num("menuIndex"));
        game.press(GameHost.SOFT_LEFT);
        assertEquals(0, num("menuIndex"));
        game.press(GameHost.SOFT_RIGHT);
        game.waitForState(12, 3000);
    }

    @Test
    public void aboutIsOnePage() {
        toMenu(false, false);
        openEntry(6);
        game.waitForState(16, 3000);
        game.press(GameHost.SOFT_LEFT);
        assertEquals(0, num("menuIndex"));
        // A single page: soft left stays on it and in the same state.
        assertEquals(16, game.state());
        game.press(GameHost.SOFT_RIGHT);
        game.waitForState(12, 3000);
    }

    @Test
    public void moreGamesHandsTheLinkToTheHostAndEnds() {
        toMenu(false, false);
        openEntry(3);
        game.waitForState(3, 3000);
        // This entry and exit both pass through state 3, told apart by redirectStep (12 here, 13
        // on exit).
        assertEquals(12, num("redirectStep"));
        game.press(GameHost.SOFT_LEFT);
        assertTrue(GameHost.waitFor(game::destroyed, 5000));
        assertNotNull(game.platformRequest);
    }

    @Test
    public void exitAsksThenEndsTheGame() {
        toMenu(false, true);
        openEntry(7);
        game.waitForState(13, 3000);
        game.press(GameHost.FIRE); // "no"
        game.waitForState(12, 3000);
        openEntry(7);
        game.waitForState(13, 3000);
        game.press(GameHost.DOWN);
        game.press(GameHost.FIRE); // "yes"
        game.waitForState(3, 3000);
        assertEquals(13, num("redirectStep"));
        // Exit waits for a key before it ends.
        assertFalse(game.destroyed());
        game.press(GameHost.SOFT_RIGHT);
        assertTrue(GameHost.waitFor(game::destroyed, 5000));
        assertEquals(-1, game.state());
        assertNull(game.get("GameScreen", "player"));
        // Exit, unlike "more games", hands no URL to the host.
        assertNull(game.platformRequest);
    }
}
