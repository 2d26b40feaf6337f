package CyteVia;

/**
 * Generates the 64 x 64 map of a level: ground, lakes and fields of the three resource kinds, and
 * two start cells far apart. Cell codes keep their upper nibble (fog) and set the low 12 bits:
 * 0 ground, 0x300 water, 0x300 | kind | amount << 2 a resource. Every draw comes from
 * GameScreen.nextRandom(), so a seed gives the same map again.
 */
public final class MapGenerator {
	/** Where the fields of kinds 1, 2 and 3 near a start begin: dx, dy for each kind. */
	private static final int[] NEAR = { 0, 0, -4, -1, 1, 4, 4, -3 };
	public int settings;
	public volatile int progress;
	public volatile boolean finished;
	public int[] startPositions = new int[4];
	private int fields;
	private int fieldSize;
	private short[] cells;
	private boolean withStarts;

	public void setup(int fields, int fieldSize, short[] tileFlags, boolean active) {
		this.fields = fields;
		this.fieldSize = fieldSize;
		cells = tileFlags;
		withStarts = active;
		progress = 0;
		finished = false;
	}

	/** Generates in the background; progress runs to 256, then finished is set. */
	public void run() {
		new Thread() {
			public void run() {
				generate();
			}
		}.start();
	}

	public void release() {
		cells = null;
	}

	void generate() {
		for (int i = 0; i < 4096; i++)
			cells[i] &= (short) 0xf000;
		int near = GameScreen.nextRandom() & 1;
		// Player 0 starts near one corner, player 1 near the opposite one.
		startPositions[0] = 8 + (GameScreen.nextRandom() & 7);
		startPositions[1] = near == 0 ? 8 + (GameScreen.nextRandom() & 7) : 48 + (GameScreen.nextRandom() & 7);
		startPositions[2] = 48 + (GameScreen.nextRandom() & 7);
		startPositions[3] = near == 0 ? 48 + (GameScreen.nextRandom() & 7) : 8 + (GameScreen.nextRandom() & 7);
		int steps = fields * 3 + 6;
		int step = 0;
		for (int lake = 0; lake < 6; lake++) {
			grow(GameScreen.nextRandom() & 63, GameScreen.nextRandom() & 63, fieldSize * 2, 0x300);
			progress = ++step * 256 / steps;
		}
		for (int field = 0; field < fields; field++) {
			for (int kind = 1; kind <= 3; kind++) {
				int x = GameScreen.nextRandom() & 63;
				int y = GameScreen.nextRandom() & 63;
				if (withStarts && field < 2) {
					// Each player finds every kind a few cells from the start.
					x = startPositions[field << 1] + NEAR[kind << 1];
					y = startPositions[(field << 1) + 1] + NEAR[(kind << 1) + 1];
				}
				grow(x, y, fieldSize, 0x300 | kind | 31 << 2);
				progress = ++step * 256 / steps;
			}
		}
		progress = 256;
		finished = true;
	}

	/** Sets code on about size cells by a random walk from x, y. */
	private void grow(int x, int y, int size, int code) {
		for (int i = 0; i < size; i++) {
			if (((x | y) & ~63) == 0 && !nearStart(x, y))
				cells[x + (y << 6)] = (short) (cells[x + (y << 6)] & 0xf000 | code);
			int r = GameScreen.nextRandom();
			x += (r & 3) - 1 - (r >> 2 & 1);
			y += (r >> 3 & 3) - 1 - (r >> 5 & 1);
			x = x < 0 ? 0 : x > 63 ? 63 : x;
			y = y < 0 ? 0 : y > 63 ? 63 : y;
		}
	}

	/** Keeps the cells within 2 of a start as ground, for the town centre and its units. */
	private boolean nearStart(int x, int y) {
		if (!withStarts)
			return false;
		for (int p = 0; p < 4; p += 2) {
			int dx = x - startPositions[p];
			int dy = y - startPositions[p + 1];
			if (dx >= -2 && dx <= 2 && dy >= -2 && dy <= 2)
				return true;
		}
		return false;
	}
}
