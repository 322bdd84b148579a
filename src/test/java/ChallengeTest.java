import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** J12: challenge mode, endless until 20 misses, with a best score that is kept. */
public class ChallengeTest {
    GameHost game;

    @After
    public void stop() {
        if (game != null) game.stop();
    }

    int num(String field) {
        return ((Number) game.get("GameScreen", field)).intValue();
    }

    /** Main menu entry 1, the rules, the first character: challenge play (state 5). */
    static void toChallenge(GameHost game) {
        StartupTest.openEntry(game, 1);
        game.waitForState(6, 3000);
        game.press(GameHost.FIRE);
        game.waitForState(23, 3000);
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(7, 3000);
        game.waitForState(21, 10000);
        game.waitForState(5, 5000);
    }

    @Test
    public void twentyMissesEndTheRunAndTheBestScoreSurvivesARestart() {
        game = StartupTest.toMenu(true, false);
        toChallenge(game);
        assertTrue("visitors come in", GameHost.waitFor(() -> num("coinCount") > 0, 15000));
        game.set("GameScreen", "score", 1000);
        game.set("GameScreen", "reserveCoins", 18); // two misses short of the end
        for (int i = 0; i < 80 && game.state() == 5; i++) {
            game.press(GameHost.RIGHT); // draws a drink
            game.press(GameHost.FIRE); // a mug that meets nobody breaks
            GameHost.waitFor(() -> false, 300);
        }
        game.waitForState(24, 5000);
        assertTrue(num("reserveCoins") >= 20);
        GameHost.waitFor(() -> false, 7000); // the picture opens
        game.press(GameHost.FIRE);
        game.waitForState(8, 3000);
        assertTrue(num("score") >= 1000);
        assertEquals(num("score"), num("bestScore"));
        int best = num("bestScore");
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(12, 10000);

        game = game.restart();
        game.waitForState(10, 10000);
        assertEquals(best, num("bestScore"));
    }
}
