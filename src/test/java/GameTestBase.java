import org.junit.After;

/** What the job tests share: one game in the host, its fields, and the ways into its screens. */
abstract class GameTestBase {
    GameHost game;

    @After
    public void stop() {
        // game is null when the test failed before starting one. Stopping here keeps the next
        // test's game from overlapping this one.
        if (game != null) game.stop();
    }

    int num(String field) {
        // Read as Number so any integral field type works.
        return ((Number) game.get("GameScreen", field)).intValue();
    }

    boolean musicPlays() {
        Object player = game.get("GameScreen", "player");
        // False when there is no player, which is the case with sound off.
        return player != null && ((javax.microedition.media.Player) player).getState() == 400; // STARTED
    }

    /** Starts a game, answers the sound question and skips the opening scene: the main menu. */
    void toMenu(boolean fileRms, boolean soundOn) {
        game = GameHost.start(fileRms);
        fromStartToMenu(soundOn);
    }

    /** Starts the game again on the same record stores: the main menu, sound off. */
    void restartToMenu() {
        game = game.restart();
        fromStartToMenu(false);
    }

    private void fromStartToMenu(boolean soundOn) {
        game.waitForState(10, 10000);
        // Soft left answers sound on (chosenOption 0) and soft right answers off (1).
        game.press(soundOn ? GameHost.SOFT_LEFT : GameHost.SOFT_RIGHT);
        game.waitForState(11, 20000);
        // '0' is sent as key code 48.
        game.press('0');
        game.waitForState(12, 5000);
    }

    /** Opens main-menu entry n (Right n times, then fire). */
    void openEntry(int n) {
        // Counts from the first entry: the menu is expected to reopen with its cursor there.
        for (int i = 0; i < n; i++) game.press(GameHost.RIGHT);
        game.press(GameHost.FIRE);
    }

    /** Main menu, story entry, character select: the first character confirmed. */
    void chooseCharacter() {
        openEntry(0);
        game.waitForState(23, 3000);
        game.press(GameHost.SOFT_LEFT);
    }

    /** A new story game: the prologue skipped, then level 0 (the tutorial) running. */
    void toTutorial(boolean fileRms) {
        toMenu(fileRms, false);
        chooseCharacter();
        game.waitForState(29, 10000);
        game.press(GameHost.SOFT_RIGHT);
        yes();
        game.waitForState(4, 15000);
    }

    /** The tutorial skipped (F2, yes): the level is cleared and its results show. */
    void toResults(boolean fileRms) {
        toTutorial(fileRms);
        game.press(GameHost.SOFT_RIGHT);
        yes();
        game.waitForState(27, 15000);
    }

    /** Main menu entry 1, the rules, the first character: challenge play (state 5). */
    void toChallenge() {
        openEntry(1);
        game.waitForState(6, 3000);
        game.press(GameHost.FIRE);
        game.waitForState(23, 3000);
        game.press(GameHost.SOFT_LEFT);
        game.waitForState(7, 3000);
        // The states are followed through the log in order, so a short state 21 between 7 and 5 is
        // not missed.
        game.waitForState(21, 10000);
        game.waitForState(5, 5000);
    }

    /** Answers "yes" on a yes/no prompt (state 26). */
    void yes() {
        game.waitForState(26, 3000);
        // The prompt's cursor starts on "no". Down moves it to "yes".
        game.press(GameHost.DOWN);
        game.press(GameHost.SOFT_LEFT);
    }

    static void pause(long ms) {
        // A condition that never holds makes waitFor wait the full time.
        GameHost.waitFor(() -> false, ms);
    }
}
