/*
 * Draws the replay field into an off-screen image the size of a field picture loaded from the
 * classpath. Callers run clear first to copy the field picture into the buffer, then drawPlayer
 * and drawBall to paint onto it, then repaint so paint copies the finished buffer to the screen.
 * Positions arrive as grid cells that are scaled to 30-pixel squares. The player in activePlayer
 * gets a yellow ring instead of a black one.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class Board extends JPanel {
	private Image board;
	private BufferedImage screenBuffer;
	Player activePlayer;
	Font font;
	Dimension preferredSize;
	public Board (String fileName) {
		ImageIcon icon = null;
		try {
			URL imageURL = this.getClass().getResource("/" + fileName);
			if (imageURL != null) {
				icon = new ImageIcon(imageURL);
				board = icon.getImage();
			}
		} catch (Exception e) {}
		// If the resource is not found, icon stays null, so this dereference throws out of the
		// constructor to its caller.
		screenBuffer = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
		preferredSize = new Dimension(icon.getIconWidth(), icon.getIconHeight());
		setMinimumSize(preferredSize);
		font = new Font("Arial", Font.BOLD, 15);
	}
	public Dimension getPreferredSize() {
		return preferredSize;
	}
	public void clear() {
		Graphics g = screenBuffer.getGraphics();
		g.drawImage(board, 0, 0, Color.BLACK, null);
		g.dispose();
	}
	public void drawBall(Ball ball) {
		Graphics g = screenBuffer.getGraphics();
		int x, y;
		if (ball.carrier == null) {
			// A loose ball uses its own cell; a carried one follows its carrier. For example, cell
			// (3,4) maps to pixel (90,120).
			x = ball.x * 30;
			y = ball.y * 30;
		} else {
			x = ball.carrier.x * 30;
			y = ball.carrier.y * 30;
		}
		g.setColor(Color.BLACK);
		// Offsetting by 10 centres the 10-pixel dot in the 30-pixel cell.
		g.fillOval(x + 10, y + 10, 10, 10);
		g.setColor(Color.YELLOW);
		g.fillOval(x + 12, y + 12, 6, 6);
		g.dispose();
	}
	public void drawPlayer(Player player) {
		if (player == null) {
			return;
		}
		Graphics g = screenBuffer.getGraphics();
		g.setFont(font);
		boolean isActive;
		Graphics2D g2 = (Graphics2D) g;
		isActive = (activePlayer == player) ? true : false;
		int status = player.status;
		Color colour = player.colour;
		int x = player.x * 30;
		int y = player.y * 30;
		if (isActive) {
			g.setColor(Color.YELLOW);
		} else {
			g.setColor(Color.BLACK);
		}
		g.fillOval(x, y, 30, 30);
		g.setColor(Color.GRAY);
		g.fillOval(x + 2, y + 2, 26, 26);
		g.setColor(colour);
		FontRenderContext frc = g2.getFontRenderContext();
		TextLayout layout = new TextLayout(Integer.toString(player.number), font, frc);
		Rectangle2D bounds = layout.getBounds();
		int width = (int) bounds.getWidth();
		int height = (int) bounds.getHeight();
		int offsetX = (int) bounds.getX();
		int offsetY = (int) bounds.getY();
		// Subtracting the bounds origin centres the glyph box itself, not the text baseline, on
		// the cell's centre at offset 15.
		g.drawString(Integer.toString(player.number), x - offsetX + 15 - width / 2, y - offsetY + 15 - height / 2);
		// Status 2 falls through into case 1, so it draws both diagonals as an X. Status 1 draws
		// only one diagonal, and any other status draws nothing.
		switch (status) {
			case 2:
				g.drawLine(x + 24, y + 5, x + 5, y + 24);
				g.drawLine(x + 25, y + 5, x + 5, y + 25);
				g.drawLine(x + 25, y + 6, x + 6, y + 25);
			case 1:
				g.drawLine(x + 6, y + 5, x + 25, y + 24);
				g.drawLine(x + 5, y + 5, x + 25, y + 25);
				g.drawLine(x + 5, y + 6, x + 24, y + 25);
				break;
		}
		g.dispose();
	}
	public void paint(Graphics g) {
		// The buffer is shown only if the field picture loaded.
		if (board != null) {
			g.drawImage(screenBuffer, 0, 0, Color.BLACK, null);
		}
	}
}
