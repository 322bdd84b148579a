import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** J2, J3 and J15..J19: the main menu and the screens it opens. */
public class MenuTest {
    GameHost game;

    @After
    public void stop() {
        if (game != null) game.stop();
    }

    int num(String field) {
        return ((Number) game.get("GameScreen", field)).intValue();
    }

    int playerState() {
        Object player = game.get("GameScreen", "player");
        return player == null ? -1 : ((javax.microedition.media.Player) player).getState();
    }

    @Test
    public void soundOnAtStartUpPlaysTheMusicAndOffPlaysNothing() {
        game = StartupTest.toMenu(false, true);
        assertEquals(0, num("chosenOption"));
        assertEquals(400, playerState()); // Player.STARTED
        game.stop();
        game = StartupTest.toMenu(false, false);
        assertEquals(1, num("chosenOption"));
        assertEquals(-1, playerState());
    }

    @Test
    public void soundSettingSwitchesTheSound() {
        game = StartupTest.toMenu(false, true);
        StartupTest.openEntry(game, 4);
        game.waitForState(14, 3000);
        game.press(GameHost.SOFT_LEFT); // the cursor starts on "off"
        game.waitForState(12, 3000);
        assertEquals(1, num("chosenOption"));
        assertEquals(-1, playerState());
        StartupTest.openEntry(game, 4);
        game.waitForState(14, 3000);
        game.press(GameHost.DOWN);
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(12, 3000);
        assertEquals(0, num("chosenOption"));
        StartupTest.openEntry(game, 4);
        game.waitForState(14, 3000);
        game.press(GameHost.SOFT_RIGHT);
        game.waitForState(12, 3000);
        assertEquals(0, num("chosenOption"));
    }

    @Test
    public void everyEntryOpensItsScreenAndComesBack() {
        game = StartupTest.toMenu(false, false);
        int[] screens = {23, 6, 18, 3, 14, 15, 16, 13};
        for (int entry = 0; entry < 8; entry++) {
            StartupTest.openEntry(game, entry);
            game.waitForState(screens[entry], 3000);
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
        game = StartupTest.toMenu(false, false);
        StartupTest.openEntry(game, 2);
        game.waitForState(18, 3000);
        for (int page : new int[] {1, 2, 0}) {
            game.press(GameHost.SOFT_LEFT);
            assertEquals(page, num("menuIndex"));
        }
        game.press(GameHost.SOFT_RIGHT);
        game.waitForState(12, 3000);
    }

    @Test
    public void helpTurnsTwoPagesAndGoesBackWhereItCameFrom() {
        game = StartupTest.toMenu(false, false);
        StartupTest.openEntry(game, 5);
        game.waitForState(15, 3000);
        game.press(GameHost.FIRE);
        assertEquals(1, num("menuIndex"));
        game.press(GameHost.SOFT_LEFT);
        assertEquals(0, num("menuIndex"));
        game.press(GameHost.SOFT_RIGHT);
        game.waitForState(12, 3000);
    }

    @Test
    public void aboutIsOnePage() {
        game = StartupTest.toMenu(false, false);
        StartupTest.openEntry(game, 6);
        game.waitForState(16, 3000);
        game.press(GameHost.SOFT_LEFT);
        assertEquals(0, num("menuIndex"));
        assertEquals(16, game.state());
        game.press(GameHost.SOFT_RIGHT);
        game.waitForState(12, 3000);
    }

    @Test
    public void moreGamesHandsTheLinkToTheHostAndEnds() {
        game = StartupTest.toMenu(false, false);
        StartupTest.openEntry(game, 3);
        game.waitForState(3, 3000);
        assertEquals(12, num("redirectStep"));
        game.press(GameHost.SOFT_LEFT);
        assertTrue(GameHost.waitFor(game::destroyed, 5000));
        assertNotNull(game.platformRequest);
    }

    @Test
    public void exitAsksThenEndsTheGame() {
        game = StartupTest.toMenu(false, true);
        StartupTest.openEntry(game, 7);
        game.waitForState(13, 3000);
        game.press(GameHost.FIRE); // "no"
        game.waitForState(12, 3000);
        StartupTest.openEntry(game, 7);
        game.waitForState(13, 3000);
        game.press(GameHost.DOWN);
        game.press(GameHost.FIRE); // "yes"
        game.waitForState(3, 3000);
        assertEquals(13, num("redirectStep"));
        assertFalse(game.destroyed());
        game.press(GameHost.SOFT_RIGHT);
        assertTrue(GameHost.waitFor(game::destroyed, 5000));
        assertEquals(-1, game.state());
        assertNull(game.get("GameScreen", "player"));
        assertNull(game.platformRequest);
    }
}
