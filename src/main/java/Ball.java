/**
 * Holds the ball's grid cell and the player carrying it, if any.
 */
public class Ball {
	public int x, y;
	public Player carrier;
}
