import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Steps through a replay log one event at a time; each mouse click or key typed releases the
 * reader thread waiting on this window.
 */
public class JBBReplay extends JFrame implements MouseListener, KeyListener {
	static Board board;
	static Ball ball;
	static boolean mirrorBall;
	static Player players[] = new Player[32];
	/**
	 * Indexed as [y][x], 15 rows by 30 columns, holding a player index 0..31 or -1 for an empty
	 * cell.
	 */
	static int[][] boardArray = new int[15][30];
	Insets insets;
	static JTextArea logField;
	static JScrollPane logScroll;
	public JBBReplay() {
		super();
		this.setTitle("JBBReplay v0.2");
		this.addMouseListener(this);
		this.addKeyListener(this);
		this.addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				System.exit(0);
			}
		});
		insets = this.getInsets();
		logField = new JTextArea(10, 80);
		logField.setEditable(false);
		try {
			board = new Board("field.jpg");
		} catch(Exception e) {
			JOptionPane.showMessageDialog(null, "Unable to find 'field.jpg'.", "Oops!", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		board.addKeyListener(this);
		logField.addKeyListener(this);
		logScroll = new JScrollPane(logField);
		logScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    	logScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		this.getContentPane().add(board);
		this.getContentPane().add(logScroll, BorderLayout.SOUTH);
		this.pack();
		this.setResizable(false);
	}
	/**
	 * Columns 0,1 and 28,29 are the dugouts; only columns 2..27 are cleared here.
	 */
	public void initPlayers() {
		// First, establish the no player zones.
		for (int y = 0; y < 15; y++) {
			for (int x = 2; x < 28; x++) {
				boardArray[y][x] = -1;
			}
		}
		for (int count = 0; count < 32; count++) {
			// If the player hasn't been created before, create your freaking player.
			if (players[count] == null) {
				// Indexes 0..15 are the red team and 16..31 the blue team, both numbered 1..16.
				players[count] = new Player((count < 16) ? Color.RED : Color.BLUE, (count % 16) + 1);
			}
			// If the player has a weird position, redo it.
			if (players[count].x == -1 || (players[count].x > 1 && players[count].x < 28)) {
				// Eight slots per column: red index 9 goes to row 1, column 1; blue index 17 goes
				// to row 1, column 29.
				players[count].y = count % 8;
				if (count < 16) {
					players[count].x = count / 8;
					boardArray[count % 8][count / 8] = count;
				} else {
					players[count].x = 31 - count / 8;
					boardArray[count % 8][31 - count / 8] = count;
				}
			}
		}
	}
	/**
	 * Wakes the reading loop in main, which waits on this window after each shown event.
	 */
	public void mouseClicked(MouseEvent e) {
		synchronized (this) {
			this.notifyAll();
		}
	}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void keyPressed(KeyEvent e) {}
	public void keyReleased(KeyEvent e) {}
	public void keyTyped(KeyEvent e) {
		synchronized (this) {
			this.notifyAll();
		}
	}
	/**
	 * Redraws the board with all players and the ball.
	 */
	private void redrawBoard() {
		board.clear();
		for (int count = 0; count < 32; count++) {
			board.drawPlayer(players[count]);
		}
		board.drawBall(ball);
		board.repaint();
	}
	/**
	 * Puts the ball off the grid at (-1,-1) with no carrier.
	 */
	public void clearBall() {
		ball.carrier = null;
		ball.x = -1;
		ball.y = -1;
	}
	/**
	 * Coordinates are mirrored when mirrorBall is set, e.g. column 3 becomes 26 on the 30 column
	 * grid.
	 */
	public void setBall(int x, int y) {
		if (mirrorBall) {
			x = 29 - x;
		}
		ball.carrier = null;
		ball.x = x;
		ball.y = y;
		// A ball landing on an occupied cell is taken to be carried by that player.
		if (boardArray[y][x] != -1) {
			ball.carrier = players[boardArray[y][x]];
		}
	}
	public static void main(String args[]) {
		JBBReplay window = new JBBReplay();
		ball = new Ball();
		window.clearBall();
		try {
//			The log's address is the first argument, else the replay server's.
			BufferedReader in;
			URL url = new URL(args.length > 0 ? args[0] : "http://fumbbl.com/replay/messages.log");
			InputStreamReader isr = new InputStreamReader(url.openStream());
			in = new BufferedReader(isr);
			String line;
			// Every cell starts empty before initPlayers fills the dugout slots.
			for (int y = 0; y < 15; y++) {
				for (int x = 0; x < 30; x++) {
					boardArray[y][x] = -1;
				}
			}
			window.initPlayers();
			window.redrawBoard();
			window.show();
			Matcher m = Pattern.compile("(\\d+) moved .* \\(\\s*(\\d+),\\s*(\\d+)\\s*\\)").matcher("");
			Matcher m2 = Pattern.compile("Ball\\s+.*\\s*\\(\\s*(\\d+),\\s*(\\d+)\\s*\\)").matcher("");
			Matcher m3 = Pattern.compile("(\\d+):\\s+status changed from (\\d+) to (\\d+).*").matcher("");
			Matcher m4 = Pattern.compile(".*TURN:\\s+\\d+.*").matcher("");
			// Lines are read one by one; each line with a recognised event waits for a click or
			// key before the next line is read.
			while ((line = in.readLine()) != null) {
				// Append the line to the log area.
				logField.append("\n" + line);
				// If the length of the JTextArea is greater than 10, reduce it to 10, then update the viewport.
				if (logField.getLineCount() > 10) {
					// Keeps only the last 10 lines by cutting the text at the start of the tenth
					// line from the end.
					logField.setText(logField.getText().substring(logField.getLineStartOffset(logField.getLineCount() - 10)));
				}
				logScroll.getViewport().scrollRectToVisible(new Rectangle(0, logField.getHeight(), 1, logField.getHeight()));
				// Exact text is checked before the general "Kicking." suffix, so the opponent case
				// is not taken by the broader test.
				if (line.equals("Opponent Kicking.")) {
					mirrorBall = true;
				} else if (line.endsWith("Kicking.")) {
					mirrorBall = false;
				} else if (line.indexOf("BLITZ") != -1) {
					mirrorBall = !mirrorBall;
				} else if (line.indexOf("scores a touchdown") != -1) {
					//Clear the board...
					for (int y = 0; y < 15; y++) {
						for (int x = 2; x < 28; x++) {
							boardArray[y][x] = -1;
						}
					}
					// Only players on the pitch go back to their dugout slots; those already in a
					// dugout stay.
					for (int count = 0; count < 32; count++) {
						if (players[count].x > 1 && players[count].x < 28) {
							players[count].y = count % 8;
							if (count < 16) {
								players[count].x = count / 8;
								boardArray[count % 8][count / 8] = count;
							} else {
								players[count].x = 31 - count / 8;
								boardArray[count % 8][31 - count / 8] = count;
							}
						}
					}
					window.redrawBoard();
					continue;
				}
				m.reset(line);
				m2.reset(line);
				m3.reset(line);
				m4.reset(line);
				// The ball pattern is tried first, so a line that fits both patterns is treated as
				// a ball event.
				if (m2.matches()) {
					window.clearBall();
					window.setBall(Integer.parseInt(m2.group(1)), Integer.parseInt(m2.group(2)));
					window.redrawBoard();
				} else if (m.matches()) {
					// Get the number of the player who has moved. We subtract 1 to get the right array value.
					int number = (Integer.parseInt(m.group(1))) - 1;
					// Numbers above 50 belong to the second team: subtract 100 and add 16.
					if (number > 50) {
						// Log number 103 becomes index 102, then 102 - 100 + 16 = 18, the third
						// blue player.
						number = (number - 100) + 16;
					}
					// Get the x and y location of the player.
					int x = Integer.parseInt(m.group(2));
					int y = Integer.parseInt(m.group(3));
					// If the player is in a dugout, put them in their own dugout slot.
					if (y < 8 && (x < 2 || x > 27)) {
						// Log positions inside a dugout are replaced by the player's own fixed
						// slot, the same layout initPlayers uses.
						y = number % 8;
						if (x < 2) {
							x = number / 8;
						} else {
							x = 31 - number / 8;
						}
					}
					window.board.activePlayer = players[number];
					// Clear the player's old position on the board.
					if (players[number].x != -1) {
						// A player at -1 has never been placed, so there is no old cell to clear.
						boardArray[players[number].y][players[number].x] = -1;
					}
					// Mark the player's new position on the board.
					boardArray[y][x] = number;
					// If nobody carries the ball and this player was in the ball's position, set the ball carrier.
					if (ball.carrier == null && players[number].y == ball.y && players[number].x == ball.x) {
						ball.carrier = players[number];
					}
					// Set the player's new location.
					players[number].y = y;
					players[number].x = x;
					// If nobody carries the ball and it is at this player's new location, set the ball carrier.
					if (ball.carrier == null && ball.x == x && ball.y == y) {
						ball.carrier = players[number];
					}
					// Repaint the window to reflect the changes.
					window.redrawBoard();
				} else if (m3.matches()) {
					int number = (Integer.parseInt(m3.group(1))) - 1;
					if (number > 50) {
						number = (number - 100) + 16;
					}
					window.board.activePlayer = players[number];
					players[number].status = Integer.parseInt(m3.group(3));
					window.redrawBoard();
				} else if (m4.matches()) {
					mirrorBall = !mirrorBall;
				} else {
					// Lines without a known event are shown without waiting.
					continue;
				}
				// Blocks until mouseClicked or keyTyped calls notifyAll on this window.
				synchronized (window) {
					window.wait();
				}
			}
			isr.close();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.toString(), "Oops!", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}
}
