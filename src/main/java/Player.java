/*
 * Holds one player's team colour, number, grid cell (-1 until placed) and status.
 */
import java.awt.Color;

public class Player {
	public int status, x = -1, y = -1, number;
	public Color colour;
	public boolean hasBall;
	public Player(Color colour, int number) {
		this.colour = colour;
		this.number = number;
	}
}
