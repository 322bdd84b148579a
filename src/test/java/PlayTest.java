import static org.junit.Assert.*;

import org.junit.Test;

/** J7..J11: playing a story level, its results and shop, losing it, and the ending. */
public class PlayTest extends GameTestBase {
    /** Results banked, shop left, level 1's talk skipped: level 1 runs. */
    void toLevelOne() {
        toResults(false);
        // Fire shows all result lines and soft left banks them.
        game.press(GameHost.FIRE);
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(28, 3000);
        // Closes the shop's opening panel. Soft right with Up and soft left then confirms leaving,
        // as in the shop test.
        game.press(GameHost.FIRE);
        game.press(GameHost.SOFT_RIGHT);
        game.press(GameHost.UP);
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(29, 5000);
        // Skips level 1's talk.
        game.press(GameHost.SOFT_RIGHT);
        yes();
        game.waitForState(4, 15000);
        assertEquals(1, num("levelIndex"));
    }

    @Test
    public void servedMugsPushVisitorsBackAndPay() {
        toLevelOne();
        // Rows are 39 apart: 117, 156 and 195.
        assertEquals(156, num("cursorRow"));
        game.press(GameHost.DOWN);
        assertTrue(GameHost.waitFor(() -> num("cursorRow") == 195, 3000));
        game.press(GameHost.UP);
        assertTrue(GameHost.waitFor(() -> num("cursorRow") == 156, 3000));
        game.press(GameHost.UP);
        assertTrue(GameHost.waitFor(() -> num("cursorRow") == 117, 3000));
        // the first bar's mugs meet its visitors whatever nearest distance an earlier mug left
        game.set("Sprite", "nearestLane0", 0);
        boolean paid = false;
        // Up to 30 served mugs, each given 1 s to pay.
        for (int i = 0; i < 30 && !paid; i++) {
            game.press(GameHost.RIGHT); // draws a drink
            game.press(GameHost.FIRE); // serves it
            paid = GameHost.waitFor(() -> num("coinScore") > 0, 1000);
        }
        assertTrue("no visitor was pushed out", paid);
        assertEquals(num("coinScore"), num("accumulatedScore"));
        // Pay comes in steps of 100.
        assertEquals(0, num("coinScore") % 100);
        assertTrue("a mug that met nobody counts a miss", num("reserveCoins") > 0);
        assertTrue(num("clockTicks") > 0);
        assertEquals(4, game.state());
        // Also catches exceptions that killed a game thread.
        assertTrue(game.errors.isEmpty());
    }

    @Test
    public void tutorialSkipClearsTheLevelResultsBankAndShopSells() {
        toTutorial(false);
        game.press(GameHost.SOFT_RIGHT);
        yes();
        // The skip goes through an open dialog before the results.
        assertTrue(GameHost.waitFor(() -> Boolean.TRUE.equals(game.get("GameScreen", "dialogOpen")), 5000));
        game.waitForState(27, 15000);
        assertEquals(1, num("levelIndex"));
        // Set before banking, so the bank must add exactly levelTotal to it.
        game.set("GameScreen", "accumulatedScore", 5000);
        game.press(GameHost.FIRE); // every line at once
        int total = num("levelTotal");
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(28, 3000);
        assertEquals(5000 + total, num("accumulatedScore"));

        // 2000 is too little for item 0: the purchase is refused and difficulty is unchanged.
        game.set("GameScreen", "accumulatedScore", 2000);
        game.press(GameHost.FIRE); // closes the shop's opening panel
        game.press(GameHost.FIRE); // item 0
        game.press(GameHost.UP);
        game.press(GameHost.SOFT_LEFT);
        assertEquals(Boolean.TRUE, game.get("GameScreen", "notEnoughCoins"));
        assertEquals(0, num("difficulty"));
        game.press(GameHost.FIRE);
        // Item 1 then costs 3000, since 5000 falls to 2000.
        game.set("GameScreen", "accumulatedScore", 5000);
        game.press(GameHost.DOWN); // item 1
        game.press(GameHost.FIRE);
        game.press(GameHost.UP);
        game.press(GameHost.SOFT_LEFT);
        assertEquals(1, num("difficulty2"));
        assertEquals(2000, num("accumulatedScore"));
        game.press(GameHost.SOFT_RIGHT); // done
        game.press(GameHost.UP);
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(29, 5000);
        assertEquals(6, num("dialogueLine"));
    }

    @Test
    public void aVisitorAtTheBarEndLosesTheLevelAndItCanBeRetried() {
        toLevelOne();
        // Nothing is served, so a visitor reaches the bar end. This can take up to 120 s.
        game.waitForState(24, 120000);
        // dialogClosing is true on the loss and false again after the retry.
        assertEquals(Boolean.TRUE, game.get("GameScreen", "dialogClosing"));
        pause(7000); // the picture opens
        game.press(GameHost.FIRE);
        yes();
        game.waitForState(29, 10000);
        assertEquals(1, num("levelIndex"));
        game.press(GameHost.SOFT_RIGHT);
        yes();
        game.waitForState(4, 15000);
        assertEquals(Boolean.FALSE, game.get("GameScreen", "dialogClosing"));
    }

    @Test
    public void level13TalksThenShowsTheEndingPicture() {
        toResults(true);
        // Set before banking, so the save written on leaving the results holds level 13.
        game.set("GameScreen", "levelIndex", 13); // as if level 12 was just cleared
        game.press(GameHost.FIRE);
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(28, 3000);
        // File record stores, so the restarted game loads the saved level 13.
        restartToMenu();
        openEntry(0);
        game.waitForState(23, 3000);
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(17, 3000);
        game.press(GameHost.UP);
        game.press(GameHost.UP); // round to the last entry, level 13
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(29, 10000);
        assertEquals(30, num("dialogueLine"));
        for (int i = 0; i < 6; i++) game.press(GameHost.FIRE);
        game.waitForState(24, 3000);
        pause(7000);
        // the /end pictures (dark grey placeholders), not the black of a game over
        assertEquals(0x202020, game.screen().getRGB(120, 100) & 0xFFFFFF);
        game.press(GameHost.FIRE);
        game.waitForState(12, 10000);
        assertTrue(game.errors.isEmpty());
    }
}
