import static org.junit.Assert.*;

import org.junit.Test;

/** J12: challenge mode, endless until 20 misses, with a best score that is kept. */
public class ChallengeTest extends GameTestBase {
    @Test
    public void twentyMissesEndTheRunAndTheBestScoreSurvivesARestart() {
        toMenu(true, false);
        toChallenge();
        // The score and misses are set only once visitors are coming, so the run is really under
        // way.
        assertTrue("visitors come in", GameHost.waitFor(() -> num("lastVisitorIndex") > 0, 15000));
        game.set("GameScreen", "score", 1000);
        game.set("GameScreen", "reserveCoins", 20); // the twentieth broken mug
        game.waitForState(24, 10000); // after the game-over pause
        pause(7000); // the picture opens
        game.press(GameHost.FIRE);
        game.waitForState(8, 3000);
        assertTrue(num("score") >= 1000);
        assertEquals(num("score"), num("bestScore"));
        int best = num("bestScore");
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(12, 10000);

        // The new class loader starts from zero, so bestScore here can only have come back from
        // the file record store chosen by toMenu(true, ...).
        game = game.restart();
        game.waitForState(10, 10000);
        assertEquals(best, num("bestScore"));
    }
}
