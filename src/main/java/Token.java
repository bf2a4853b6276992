/**
 * Holds a position with age at zero and alive set true.
 */
public class Token {
	int posX, posY;
	int age;
	boolean alive;

	public Token(GameScreen world, int x, int y) {
		posX = x;
		posY = y;
		age = 0;
		alive = true;
	}

}
