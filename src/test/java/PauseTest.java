import static org.junit.Assert.*;

import org.junit.Test;

/** J13: the pause menu in play, the host hiding and showing the game, and pauseApp/startApp. */
public class PauseTest extends GameTestBase {
    /** Opens pause entry n from the top of the menu (the cursor is left where it was). */
    void pauseEntry(int n) {
        // Index 12 of inputState is read as the pause cursor, so Down is pressed until it reaches
        // n from wherever it was left.
        while (((int[]) game.get("GameScreen", "inputState"))[12] != n)
            game.press(GameHost.DOWN);
        game.press(GameHost.SOFT_LEFT);
    }

    @Test
    public void pauseMenuResumesHelpsSwitchesSoundAndLeaves() {
        toMenu(false, true);
        toChallenge();
        // In play, soft left opens the pause menu (19).
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(19, 3000);
        // Music stops while paused and comes back on resume below.
        assertTrue(GameHost.waitFor(() -> !musicPlays(), 3000));
        pauseEntry(2);
        game.waitForState(15, 3000);
        game.press(GameHost.SOFT_RIGHT);
        game.waitForState(19, 3000);
        pauseEntry(0);
        game.waitForState(5, 3000);
        assertTrue(GameHost.waitFor(this::musicPlays, 3000));
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(19, 3000);
        pauseEntry(1);
        game.waitForState(20, 3000);
        game.press(GameHost.SOFT_LEFT); // sound off
        game.waitForState(19, 3000);
        assertEquals(1, num("chosenOption"));
        pauseEntry(3);
        game.waitForState(20, 3000);
        // Down moves to "yes" before confirming.
        game.press(GameHost.DOWN);
        game.press(GameHost.SOFT_LEFT); // yes, to the main menu
        game.waitForState(9, 3000);
        game.waitForState(12, 10000);
    }

    @Test
    public void exitFromThePauseMenuEndsTheGame() {
        toMenu(false, false);
        toChallenge();
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(19, 3000);
        pauseEntry(4);
        game.waitForState(20, 3000);
        game.press(GameHost.DOWN);
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(3, 3000);
        game.press(GameHost.SOFT_RIGHT);
        assertTrue(GameHost.waitFor(game::destroyed, 5000));
    }

    @Test
    public void theHostPausingOrHidingTheGameBringsItBackPaused() {
        toMenu(false, true);
        toChallenge();
        game.pauseApp();
        assertEquals(Boolean.TRUE, game.get("GameScreen", "paused"));
        assertFalse(musicPlays());
        // A clock that stays the same for 500 ms shows play is frozen.
        long ticks = num("clockTicks");
        pause(500);
        assertEquals(ticks, num("clockTicks"));
        game.startApp();
        // startApp brings back the pause menu rather than play, and lastMode keeps 5 to return to.
        game.waitForState(19, 3000);
        assertEquals(5, num("lastMode"));
        pauseEntry(0);
        game.waitForState(5, 3000);

        game.hide();
        // hideNotify arrives on the display thread, so paused is polled.
        assertTrue(GameHost.waitFor(() -> Boolean.TRUE.equals(game.get("GameScreen", "paused")), 3000));
        game.show();
        game.waitForState(19, 3000);
        pauseEntry(0);
        game.waitForState(5, 3000);
        // outside play the game asks for a key before it goes on, with its music
        game.press(GameHost.SOFT_LEFT);
        pauseEntry(3);
        game.press(GameHost.DOWN);
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(12, 10000);
        // At the main menu, hiding and showing leads to state 25, which waits for a key.
        game.hide();
        game.show();
        game.waitForState(25, 3000);
        game.press(GameHost.FIRE);
        game.waitForState(12, 3000);
        assertTrue(GameHost.waitFor(this::musicPlays, 3000));
    }
}
