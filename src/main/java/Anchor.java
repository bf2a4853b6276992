/**
 * Stores a tile position as pixels, 16 per tile, with its world.
 */
public class Anchor {
	int pixelX, pixelY;
	GameScreen world;

	public Anchor(GameScreen world, int x, int y) {
		pixelX = x * 16;
		pixelY = y * 16;
		this.world = world;
	}

}
