/**
 * Moves x 2 px per update around column * 16, bobbing y 4 px over a six-frame cycle, and turns at
 * column * 16 ± reach. Touching the player while world is not dead, invincible or red-flashing
 * stops it for that update and clears ladder state. That contact also costs one health (if above
 * zero) and sets invincibility, unless any of attackFlags 0, 1, 2 or 4 is set. hp starts at
 * rangeSpan * 5 + 10, e.g. 20 for a span of 2, and update never changes it.
 */
public class Walker {
	int column, row, rangeSpan;
	int x, y;

	int dir, hp;
	int bodyHeight;
	int offset;
	int reach;

	int frame;
	boolean wasHit, defeated;
	boolean dead, dying;
	GameScreen world;

	public Walker(GameScreen world, int column, int row, int rangeSpan) {
		this.column = column;
		this.row = row;
		this.rangeSpan = rangeSpan;
		this.world = world;

		x = this.column * 16;
		y = this.row * 16 - 8;

		dir = 1;
		hp = this.rangeSpan * 5 + 10;

		bodyHeight = 16;
		offset = 0;
		reach = 32;

		frame = 0;
		wasHit = false;
		defeated = false;
		dead = false;
		dying = false;
	}

	public void update() {
		// frame cycles 0..5. y moves +4 at frame 2 and -4 at frame 5, so it nets zero each cycle.
		frame += 1;
		if (frame == 2)
			y += 4;
		else if (frame == 5)
			y -= 4;

		if (frame > 5)
			frame = 0;

		if (dir == 0) {
			if (world.collides(world.playerX, world.playerY, 16, 32, x, y, 16, 16) && world.dead == false
					&& !world.invincible && !world.redFlash) {
				if (!world.attackFlags[1] && !world.attackFlags[2] && !world.attackFlags[4] && !world.attackFlags[0]) {
					if (world.health > 0)
						world.health -= 1;

					world.invincible = true;
				}
				world.onLadder = false;
				world.climbing = false;
				world.stepToggle = -1;
			} else
				x -= 2 + offset;

			// The 64-wide box lies right of playerX for dir 0 and left of it for dir 1, so a
			// player ahead within 64 px raises the step to 4 px and the turn distance to 64.
			if (world.collides(world.playerX, world.playerY, 16 * 4, 32, x, y, 16, 16)) {
				offset = 2;
				reach = 64;
			} else {
				offset = 0;
				reach = 32;
			}

		} else if (dir == 1) {
			if (world.collides(world.playerX, world.playerY, 16, 32, x, y, 16, 16) && world.dead == false
					&& !world.invincible && !world.redFlash) {
				if (!world.attackFlags[1] && !world.attackFlags[2] && !world.attackFlags[4] && !world.attackFlags[0]) {
					if (world.health > 0)
						world.health -= 1;

					world.invincible = true;
				}
				world.onLadder = false;
				world.climbing = false;
				world.stepToggle = -1;
			} else
				x += 2 + offset;

			if (world.collides(world.playerX - 16 * 4, world.playerY, 16 * 4, 32, x, y, 16, 16)) {
				offset = 2;
				reach = 64;
			} else {
				offset = 0;
				reach = 32;
			}
		}

		// Turns once x passes column * 16 ± reach. Because reach drops back to 32, a walker beyond
		// 32 px turns as soon as the player leaves the window.
		if (x > column * 16 + reach)
			dir = 0;
		else if (x < column * 16 - reach)
			dir = 1;
	}

}
