/*
 * These tests write a replay log to a temporary file, run JBBReplay.main on it in a background
 * thread, and step it by dispatching mouse and key events to its window. The test and main stay in
 * step through the thread's cumulative waited count. After each event, the test polls until main
 * has waited once more on a JBBReplay monitor, or has ended. Assertions then read JBBReplay's
 * static state, and paint the board into an image to check pixel colours.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs JBBReplay.main on a log written here and steps it with real events on its window.
 */
public class JBBReplayTest {
	/**
	 * Runs main; its thread id is how the test reads main's waited count and lock.
	 */
	Thread reader;
	JBBReplay window;

	@BeforeEach
	void freshPlayers() {
		// main runs once in the program; here every test starts with no players made yet.
		Arrays.fill(JBBReplay.players, null);
	}

	@AfterEach
	void closeWindow() {
		window.dispose();
	}

	/**
	 * The temp file's URI is main's only argument. awaitWait(0) returns at main's first pause.
	 * Then the showing JBBReplay frame is taken as the window for events.
	 */
	void start(String log) throws Exception {
		Path file = Files.createTempFile("replay", ".log");
		Files.writeString(file, log);
		file.toFile().deleteOnExit();
		reader = new Thread(() -> JBBReplay.main(new String[] { file.toUri().toString() }));
		// A daemon thread lets the JVM exit while main is still blocked waiting for input.
		reader.setDaemon(true);
		reader.start();
		awaitWait(0);
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof JBBReplay && frame.isShowing()) {
				window = (JBBReplay) frame;
			}
		}
	}

	/** Returns once main has waited more than waits times and waits on the window, or has ended. */
	void awaitWait(long waits) throws Exception {
		// 500 polls of about 20 ms each give main roughly ten seconds to reach its next pause.
		for (int tries = 0; tries < 500; tries++) {
			ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(reader.getId());
			// No thread info means the thread has died, so main has returned and no further wait
			// can come.
			if (info == null) {
				return;
			}
			// The count only grows, so it must exceed the snapshot. With 3 taken before a click,
			// this returns once the count is 4 and the blocked lock is a JBBReplay.
			if (info.getWaitedCount() > waits && info.getLockInfo() != null
					&& info.getLockInfo().getClassName().equals("JBBReplay")) {
				return;
			}
			Thread.sleep(20);
		}
		fail("main neither waited on the window nor ended");
	}

	long waits() {
		return ManagementFactory.getThreadMXBean().getThreadInfo(reader.getId()).getWaitedCount();
	}

	void click() throws Exception {
		// The count is read before dispatching, so a wait already under way is not mistaken for
		// the next one.
		long waits = waits();
		// The pointer moves onto the field first, or the click goes where Xvfb's pointer last was.
		for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_CLICKED }) {
			window.dispatchEvent(new MouseEvent(window, id, System.currentTimeMillis(), 0, 100, 100, 1, false, MouseEvent.BUTTON1));
		}
		awaitWait(waits);
	}

	void type() throws Exception {
		long waits = waits();
		// KEY_TYPED events carry VK_UNDEFINED and the typed character.
		window.dispatchEvent(new KeyEvent(window, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'n'));
		awaitWait(waits);
	}

	static Color pixel(int x, int y) {
		// The image is 30 by 15 cells of 30 pixels, which the pixel offsets below assume.
		BufferedImage image = new BufferedImage(900, 450, BufferedImage.TYPE_INT_RGB);
		JBBReplay.board.paint(image.getGraphics());
		return new Color(image.getRGB(x, y));
	}

	static void assertAt(int index, int x, int y) {
		// Checks both that the player holds the position and that the grid cell points back to
		// that player.
		assertEquals(x, JBBReplay.players[index].x);
		assertEquals(y, JBBReplay.players[index].y);
		assertEquals(index, JBBReplay.boardArray[y][x]);
	}

	@Test
	void startPutsEveryPlayerInItsDugoutSlot() throws Exception {
		start("Kicking.\n");
		assertAt(9, 1, 1);
		assertAt(17, 29, 1);
		for (int count = 0; count < 32; count++) {
			assertAt(count, JBBReplay.players[count].x, JBBReplay.players[count].y);
		}
		for (int[] row : JBBReplay.boardArray) {
			// Columns 2 to 27 must be empty on every row; players 9 and 17 sit in columns 1 and
			// 29.
			for (int x = 2; x < 28; x++) {
				assertEquals(-1, row[x]);
			}
		}
	}

	@Test
	void knownLinesWaitForAClickOrKeyAndThePaneKeepsTenLines() throws Exception {
		// After the click, the pane holds exactly ten lines, a to i plus the move, so older lines
		// have been dropped.
		start("Kicking.\nunknown\n3 moved to (12, 7)\n4 moved to (13, 7)\n"
				+ "a\nb\nc\nd\ne\nf\ng\nh\ni\n5 moved to (14, 7)\nlast\n");
		assertTrue(JBBReplay.logField.getText().endsWith("unknown\n3 moved to (12, 7)"));
		type();
		assertTrue(JBBReplay.logField.getText().endsWith("\n4 moved to (13, 7)"));
		click();
		assertEquals(10, JBBReplay.logField.getLineCount());
		assertTrue(JBBReplay.logField.getText().startsWith("a\nb"));
		assertTrue(JBBReplay.logField.getText().endsWith("i\n5 moved to (14, 7)"));
	}

	@Test
	void movesPlaceThePlayerAndPickUpTheBall() throws Exception {
		// Log ids are one-based: 3 is players[2] and 103 is players[18]. The move to (1, 6) ends
		// at slot (0, 2), as checked below.
		start("Kicking.\n1 moved to (5, 5)\n3 moved to (12, 7)\n103 moved to (14, 7)\n3 moved to (1, 6)\n"
				+ "Ball lands at (20, 9)\n5 moved to (20, 9)\n");
		// The ball is off the grid until a ball line, so red 1 leaving (0, 0) carries nothing.
		assertNull(JBBReplay.ball.carrier);
		click();
		assertAt(2, 12, 7);
		assertEquals(-1, JBBReplay.boardArray[2][0]);
		assertSame(JBBReplay.players[2], JBBReplay.board.activePlayer);
		// The active player gets a yellow edge at cell 12, 7: x 361, y 225.
		assertEquals(Color.YELLOW, pixel(12 * 30 + 1, 7 * 30 + 15));
		click();
		assertAt(18, 14, 7);
		assertEquals(Color.BLACK, pixel(12 * 30 + 1, 7 * 30 + 15));
		click();
		assertAt(2, 0, 2);
		assertEquals(-1, JBBReplay.boardArray[7][12]);
		click();
		// The ball line and then player 5's move onto (20, 9), which picks the ball up.
		click();
		assertSame(JBBReplay.players[4], JBBReplay.ball.carrier);
	}

	@Test
	void ballLinesPlaceAndMirrorTheBall() throws Exception {
		start("Kicking.\nBall lands at (12, 7)\nOpponent Kicking.\nBall lands at (3, 4)\nAway TURN: 1\n"
				+ "Ball lands at (3, 4)\nBLITZ\nBall lands at (3, 4)\n7 moved to (26, 8)\nBall lands at (3, 8)\n");
		assertEquals(Color.YELLOW, pixel(375, 225));
		click();
		// 26 is 29 minus the logged 3, which shows the ball is mirrored after the opponent's kick.
		assertEquals(26, JBBReplay.ball.x);
		assertEquals(Color.YELLOW, pixel(26 * 30 + 15, 4 * 30 + 15));
		assertNotEquals(Color.YELLOW, pixel(375, 225));
		click();
		click();
		assertEquals(3, JBBReplay.ball.x);
		click();
		assertEquals(26, JBBReplay.ball.x);
		click();
		click();
		assertSame(JBBReplay.players[6], JBBReplay.ball.carrier);
	}

	@Test
	void statusOneDrawsAStrokeAndStatusTwoACross() throws Exception {
		start("Kicking.\n4: status changed from 0 to 1\n104: status changed from 0 to 2\n");
		assertEquals(1, JBBReplay.players[3].status);
		// Player 4 gets a red mark only at the cell's left point, x 7, and grey at x 23. Player
		// 104 is blue at both points.
		assertEquals(Color.RED, pixel(7, 3 * 30 + 7));
		assertEquals(Color.GRAY, pixel(23, 3 * 30 + 7));
		click();
		assertEquals(2, JBBReplay.players[19].status);
		assertEquals(Color.BLUE, pixel(29 * 30 + 7, 3 * 30 + 7));
		assertEquals(Color.BLUE, pixel(29 * 30 + 23, 3 * 30 + 7));
	}

	@Test
	void touchdownSendsPitchPlayersToTheirSlotsWithoutWaiting() throws Exception {
		start("Kicking.\n3 moved to (12, 7)\n2 moved to (0, 10)\n101 scores a touchdown!\n5 moved to (6, 6)\n");
		// Two clicks reach the last move, because the touchdown line does not pause. Player 2,
		// already in column 0, stays at (0, 10).
		click();
		click();
		assertAt(2, 0, 2);
		assertEquals(-1, JBBReplay.boardArray[7][12]);
		assertAt(1, 0, 10);
		assertAt(4, 6, 6);
	}
}
