// Makes the packs in src/main/resources: blank placeholder art (one flat colour an image) and the
// fifteen stages. Run from the project root: java tools/MakePacks.java
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

class MakePacks {
	/**
	 * A path relative to the working directory, so the tool must run from the project root.
	 */
	static final String OUT = "src/main/resources";
	/**
	 * Shared by every png() call and advanced once per image, so the colours depend on call order.
	 */
	static int colourIndex = 0;

	public static void main(String[] args) throws IOException {
		writeImages("/l", "m 96x75, n 46x50, c 100x40, f 56x9, sc 76x8, l 126x60, lb 92x30, ls 84x10, cp 84x4, sh 100x8, sv 8x70, s 55x12");
		writeImages("/o", "g 20x20, k 16x16, i1 70x16, i2 54x10, b 54x18, bx 52x23, m 22x15, w4 36x9, d 70x7, f1 24x16, e1 13x15, e2 16x9, sk 33x9,"
				+ " 1 87x26, 2 76x28, 3 79x22, 4 88x21, 5 84x21, b2b 20x11, b3b 32x44, f2 150x28");
		writeImages("/p", "0 192x24, 1 168x24, 2 168x24, 3 96x22, 4 168x24, 5 96x24, 6 180x30, 7 180x30, 8 105x35");
		writeImages("/b", "1 48x128, 2 48x128, 3 48x128, 4 48x128, 5 48x128");
		// Written on its own as a plain PNG file, outside any pack.
		write("/9.png", png(14, 14));
		writeStages();
	}

	// Enemy tile types of each stage, level by level; 0..3 use the player's frames, 4..11 are types 0..7.
	static final int[][] ENEMIES = {
		{1, 4}, {2, 5}, {3, 0, 6},
		{7, 8}, {4, 6}, {5, 9},
		{1, 7}, {2, 8}, {4, 10},
		{3, 5}, {6, 7}, {8, 11},
		{4, 8}, {6, 9}, {5, 11}};

	/**
	 * Written into each stage header, and it also sets the number of grid columns.
	 */
	static final int WIDTH = 600;

	static void writeStages() throws IOException {
		List<String> names = new ArrayList<>();
		List<byte[]> entries = new ArrayList<>();
		for (int level = 1; level <= 5; level++) {
			for (int stage = 1; stage <= 3; stage++) {
				// x, y, type: a crate, an obstacle cut from this level's slices, then the enemies.
				List<int[]> tiles = new ArrayList<>();
				tiles.add(new int[] {110, 70, 12});
				if (level != 5 || stage != 3) {
					// Level 2 stage 3 gets obstacle type 19 + 3 + 2 = 24.
					tiles.add(new int[] {260, 56, 19 + 3 * (level - 1) + stage - 1});
				}
				int[] enemies = ENEMIES[(level - 1) * 3 + stage - 1];
				int[] enemyTypes = {-1, -1};
				int typeCount = 0;
				for (int n = 0; n < enemies.length; n++) {
					// Enemies are spaced 120 pixels apart from x 200, at y 60, 75 and 90.
					tiles.add(new int[] {200 + n * 120, 60 + n * 15, enemies[n]});
					if (enemies[n] > 3) {
						// Only two slots exist; each ENEMIES row has at most two entries above 3.
						enemyTypes[typeCount++] = enemies[n] - 4;
					}
				}
				names.add(level + "-" + stage + "a");
				entries.add(stageTiles(enemyTypes, tiles));
				names.add(level + "-" + stage + "b");
				entries.add(stageGrid(tiles));
			}
		}
		write("/m", pack(names, entries));
	}

	static byte[] stageTiles(int[] enemyTypes, List<int[]> tiles) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// write keeps the low 8 bits, so -1 is stored as 0xFF.
		out.write(enemyTypes[0]);
		out.write(enemyTypes[1]);
		writeShort(out, tiles.size());
		writeShort(out, WIDTH);
		writeShort(out, 0);
		for (int[] tile : tiles) {
			writeShort(out, tile[0]);
			// y and type are single bytes and must stay within 0 to 255.
			out.write(tile[1]);
			out.write(tile[2]);
		}
		return out.toByteArray();
	}

	// Each tile's index goes in cell (x / 64 * 2 + 1, y / 64 * 2 + 1).
	static byte[] stageGrid(List<int[]> tiles) {
		// 600 / 64 = 9 gives 21 columns; tiles only fill odd cells, the highest being 9 * 2 + 1 =
		// 19.
		int columns = WIDTH / 64 * 2 + 3;
		int rows = 5;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(columns);
		out.write(rows);
		// Rows outer, columns inner; each cell is a count byte followed by one short per tile
		// index.
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				List<Integer> cell = new ArrayList<>();
				for (int n = 0; n < tiles.size(); n++) {
					if (tiles.get(n)[0] / 64 * 2 + 1 == column && tiles.get(n)[1] / 64 * 2 + 1 == row) {
						cell.add(n);
					}
				}
				out.write(cell.size());
				for (int index : cell) {
					writeShort(out, index);
				}
			}
		}
		return out.toByteArray();
	}

	static void writeImages(String packName, String list) throws IOException {
		List<String> names = new ArrayList<>();
		List<byte[]> entries = new ArrayList<>();
		for (String item : list.split(",")) {
			String[] parts = item.trim().split(" ");
			String[] size = parts[1].split("x");
			names.add(parts[0]);
			entries.add(png(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
		}
		write(packName, pack(names, entries));
	}

	// A flat opaque image, each one another colour.
	static byte[] png(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		// Each call turns the hue by 0.618034 of a circle, so images that follow one another get
		// distinct colours.
		g.setColor(Color.getHSBColor(colourIndex++ * 0.618034f, 0.55f, 0.85f));
		g.fillRect(0, 0, width, height);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// Count, data start, a record per entry (name length, name, offset), then the data; an entry
	// ends at the next one's offset, the last at the end of the pack.
	static byte[] pack(List<String> names, List<byte[]> entries) {
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int n = 0; n < names.size(); n++) {
			records.write(names.get(n).length());
			records.write(names.get(n).getBytes(), 0, names.get(n).length());
			// Offsets count from the start of the data, not from the start of the pack.
			writeShort(records, data.size());
			data.write(entries.get(n), 0, entries.get(n).length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(names.size());
		// 3 covers the count byte and this short itself.
		writeShort(out, 3 + records.size());
		out.write(records.toByteArray(), 0, records.size());
		out.write(data.toByteArray(), 0, data.size());
		return out.toByteArray();
	}

	static void writeShort(ByteArrayOutputStream out, int value) {
		// Big-endian, keeping only the low 16 bits.
		out.write(value >> 8);
		out.write(value);
	}

	static void write(String name, byte[] bytes) throws IOException {
		try (FileOutputStream out = new FileOutputStream(OUT + name)) {
			out.write(bytes);
		}
	}
}
