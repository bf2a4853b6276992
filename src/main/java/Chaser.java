public class Chaser {
	int column, row, delay;
	int shotX, shotY, mode, timer, steps;
	boolean active;
	GameScreen world;

	public Chaser(GameScreen world, int column, int row, int range) {
		this.column = column;
		this.row = row;
		// The range is stored times ten. shotX starts at column * 16 + 8 and shotY at
		// row * 16 + 16.
		this.delay = range * 10;
		shotX = this.column * 16 + 8;
		shotY = this.row * 16 + 16;
		active = false;
		timer = 0;
		steps = 0;
		this.world = world;
	}

	public void update() {
		steps += 1;
		// Mode 1 moves shotX by -2 each update and mode 2 by +2. On contact the player is pushed 24
		// px to that side, loses one health if above zero and becomes invincible.
		if (mode == 1) {
			if (world.collides(world.playerX, world.playerY, 16, 32, shotX, shotY, 16, 16) && world.dead == false && !world.invincible) {
				world.playerX = shotX - 24;
				if (world.health > 0)
					world.health -= 1;

				// The camera shifts only when it is not at 0 and the player is within 64 px of it.
				if (world.cameraX > 0 && world.playerX - world.cameraX <= 64)
					world.cameraX -= 8;

				world.invincible = true;

				world.onLadder = false;
				world.climbing = false;
				world.stepToggle = -1;
			}
			shotX -= 2;
		} else if (mode == 2) {
			if (world.collides(world.playerX, world.playerY, 16, 32, shotX, shotY, 16, 16) && world.dead == false && !world.invincible) {
				world.playerX = shotX + 24;
				if (world.health > 0)
					world.health -= 1;

				if (world.cameraX < (world.mapWidths[world.stage] - world.viewWidth / 16) * 16 && world.playerX - world.cameraX > 64)
					world.cameraX += 8;

				world.invincible = true;

				world.onLadder = false;
				world.climbing = false;
				world.stepToggle = -1;
			}
			shotX += 2;


		}

		// Snaps back once shotX is more than 80 px from column * 16 either way. E.g. column 5
		// starts at 88 and resets above 160 or below 0.
		if (shotX - column * 16 > 80) {
			active = false;
			shotX = column * 16 + 8;
			steps = 0;
		} else if (column * 16 - shotX > 80) {
			active = false;
			shotX = column * 16 + 8;
			steps = 0;
		}
	}
}
