import static org.junit.Assert.*;

import org.junit.Test;

/** J1: the game starts in the host and reaches the main menu. */
public class StartupTest extends GameTestBase {
    @Test
    public void startsThroughLogoAndLoadingToTheMainMenu() {
        game = GameHost.start(false);
        // States are followed in order: 1, then 10 for the sound question.
        game.waitForState(1, 5000);
        game.waitForState(10, 10000);
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(2, 5000);
        game.waitForState(9, 10000);
        game.waitForState(11, 20000);
        game.press('0');
        game.waitForState(12, 5000);
        assertEquals(0, num("chosenOption"));
        assertTrue("errors: " + game.errors, game.errors.isEmpty());
        // the menu backdrop is drawn from the /fengmian pictures
        assertEquals(0x202020, game.screen().getRGB(120, 10) & 0xFFFFFF);
    }

    @Test
    public void theOpeningSceneEndsByItself() {
        game = GameHost.start(false);
        game.waitForState(10, 10000);
        game.press(GameHost.SOFT_RIGHT);
        game.waitForState(11, 20000);
        // With no key pressed, the opening scene ends by itself within 60 s.
        game.waitForState(12, 60000);
        // Soft right answered sound off, so the option is 1.
        assertEquals(1, ((Number) game.get("GameScreen", "chosenOption")).intValue());
    }
}
