import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Quitting ends the MIDlet, so it runs in a JVM of its own. */
public class QuitTest {
	@Test
	public void theLastMenuEntryEndsTheMidlet() throws Exception {
		GameDriver.start();
		GameDriver.menu();
		GameDriver.choose(4);
		// Once the MIDlet ends, game.screen is null, as step() relies on.
		assertNull(GameDriver.game.screen);
	}
}
