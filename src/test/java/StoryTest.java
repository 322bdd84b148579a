import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J4, J5, J6 and J14: a story game starts, loads, talks and keeps its save. */
public class StoryTest extends GameTestBase {
    List<Integer> statesSince(int from) {
        List<Integer> states = new ArrayList<Integer>();
        // Copied under the list's own lock, since the game thread may still be adding.
        List<String> log = new ArrayList<String>(game.log);
        // from is a log size taken earlier. substring(6) drops the six characters of "State:".
        for (String line : log.subList(from, log.size()))
            if (line.startsWith("State:")) states.add(Integer.valueOf(line.substring(6)));
        return states;
    }

    @Test
    public void carouselSlidesBetweenTwoCharactersAndGoesBack() {
        toMenu(false, false);
        openEntry(0);
        game.waitForState(23, 3000);
        game.press(GameHost.RIGHT);
        // The carousel slides, so keys are pressed only after the 1.5 s slide is over.
        assertTrue(GameHost.waitFor(() -> num("carouselIndex") == 1, 3000));
        pause(1500); // the slide ends
        game.press(GameHost.SOFT_RIGHT);
        game.waitForState(12, 3000);
        openEntry(0);
        game.waitForState(23, 3000);
        game.press(GameHost.RIGHT);
        pause(1500);
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(7, 3000);
        // The second character gives variant 1, and a new game starts at level 0.
        assertEquals(1, num("playerVariant"));
        assertEquals(0, num("levelIndex"));
    }

    @Test
    public void newGameLoadsTalksThroughItsLinesAndPlays() {
        toMenu(false, false);
        chooseCharacter();
        game.waitForState(7, 3000);
        // the loading bar is drawn from the /dl sheet, which stays loaded apart from the CG sheet
        assertNotNull(game.get("GameScreen", "downloadSprite"));
        assertNotNull(game.get("GameScreen", "backdrop"));
        game.waitForState(29, 10000);
        // a key while a line is still coming shows all of it and stays on it
        ((byte[]) game.get("GameScreen", "frameSizes"))[0] = 10;
        game.set("GameScreen", "frameParts", new short[10]);
        game.set("GameScreen", "drawnCount", 0);
        game.press(GameHost.FIRE);
        assertEquals(10, num("drawnCount"));
        assertEquals(0, num("dialogueLine"));
        ((byte[]) game.get("GameScreen", "frameSizes"))[0] = 1;
        int lines = 0;
        // The bound of 20 ends the loop if the talk never leaves state 29.
        while (game.state() == 29 && lines < 20) {
            assertEquals(lines, num("dialogueLine"));
            game.press(GameHost.FIRE);
            pause(200);
            lines++;
        }
        assertEquals(6, lines); // ranges[0] = {0, 5}
        game.waitForState(7, 3000);
        game.waitForState(21, 10000);
        game.waitForState(4, 5000);
        assertTrue(game.errors.isEmpty());
    }

    @Test
    public void skippedPrologueDoesNotComeBack() {
        toMenu(false, false);
        chooseCharacter();
        game.waitForState(29, 10000);
        game.press(GameHost.SOFT_RIGHT);
        // The mark is taken before "yes", so only states after the skip are checked.
        int mark = game.log.size();
        yes();
        game.waitForState(7, 3000);
        game.waitForState(21, 10000);
        game.waitForState(4, 5000);
        assertFalse(statesSince(mark).contains(29));
    }

    @Test
    public void savedGameContinuesAfterARestartAndItsSaveCanBeReset() {
        toResults(true);
        game.set("GameScreen", "accumulatedScore", 4321);
        game.set("GameScreen", "difficulty", 2);
        game.press(GameHost.FIRE);
        game.press(GameHost.SOFT_LEFT); // banks and saves
        game.waitForState(28, 3000);

        // Same file record stores: the new game loads what was saved.
        restartToMenu();
        chooseCharacter();
        game.waitForState(17, 3000);
        assertEquals(1, num("levelIndex"));
        assertEquals(4321, num("accumulatedScore"));
        assertEquals(2, num("difficulty"));
        // the level list opens on entry 1 (level 0); entry 0 above it resets the save
        game.press(GameHost.UP);
        game.press(GameHost.SOFT_LEFT);
        yes();
        // The reset shows state 30, and Fire goes back to character select.
        game.waitForState(30, 3000);
        game.press(GameHost.FIRE);
        game.waitForState(23, 3000);
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(7, 3000);
        // After the reset the new game starts from level 0 with nothing carried over.
        assertEquals(0, num("levelIndex"));
        assertEquals(0, num("accumulatedScore"));
        assertEquals(0, num("difficulty"));
    }
}
