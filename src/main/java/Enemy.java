public class Enemy {
	int column, row, kind;

	/**
	 * One map tile from an sp record: its grid position and its kind, which is also its column in
	 * the sprite sheet.
	 */
	public Enemy(int column, int row, int kind) {
		this.column = column;
		this.row = row;
		this.kind = kind;
	}

}
