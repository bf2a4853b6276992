/**
 * Shuttles pixelX 2 px per update, turning at 32 px either side of gridX * 16. While the player's
 * y is exactly 32 px above it and x is within 8 px, it carries the player and camera 2 px its way,
 * clears falling and sets hit.
 */
public class Patroller {
	GameScreen world;
	int gridX, gridY;
	int width;
	int pixelX, pixelY;
	int direction;
	boolean hit;

	public Patroller(GameScreen world, int x, int y, int w, int dir) {
		gridX = x;
		gridY = y;
		width = w;
		pixelX = gridX * 16;
		pixelY = gridY * 16;
		direction = dir;
		this.world = world;
	}

	public void update() {
		if (direction == 0)
			pixelX -= 2;
		else if (direction == 1)
			pixelX += 2;

		if (world.playerX >= pixelX - 8 && world.playerX <= pixelX + 8 && world.playerY == pixelY - 32) {
			if (direction == 1) {
				world.playerX += 2;
				world.cameraX += 2;
			} else {
				world.playerX -= 2;
				world.cameraX -= 2;
			}
			world.falling = false;
			hit = true;
		} else {
			hit = false;
		}

		if (pixelX >= gridX * 16 + 32)
			direction = 0;
		else if (pixelX <= gridX * 16 - 32)
			direction = 1;
	}

}
