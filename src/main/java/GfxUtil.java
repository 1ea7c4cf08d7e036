/*
 * Loads and draws graphics and level data stored in packed resource files. Most loaders go through
 * readPackedEntry, which reads a whole pack with readResource, finds a named entry from the pack
 * header and copies only that entry's bytes. loadPackedImage decodes those bytes into an Image,
 * and the slicing and strip helpers then cut that image into frame-sized images, which can also be
 * mirrored. loadLevel and loadTileGrid parse entries into a Tile list and a grid of IntValue
 * lists, and loadLevel also writes header values into GameState. A Random created on first use
 * backs randomInt.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GfxUtil {
	static boolean enabled = true;
	private static Random random;

	/**
	 * Splits the text at each newline and cuts each line into pieces of width/12 characters,
	 * allowing 12 pixels per character; height is not used. Example: width 60 gives 5 characters,
	 * so a 12-character line becomes the ranges 0-5, 5-10 and 10-12.
	 */
	public static Vector wrapText(String text, int width, int height) {
		Vector lines = new Vector();
		int charWidth = 12;
		int charsPerLine = width / 12;

		int newline;
		while((newline = text.indexOf("\n")) != -1) {
			newline = text.indexOf("\n");
			String line = text.substring(0, newline);
			// pieces counts only the full-width chunks; the rest of the line, which may be empty,
			// is added after them.
			int pieces = line.length() / charsPerLine;
			if(pieces > 0) {
				lines.addElement(line.substring(0, charsPerLine));

				for(int piece = 1; piece < pieces; ++piece) {
					lines.addElement(line.substring(charsPerLine * piece, charsPerLine * (piece + 1)));
				}

				lines.addElement(line.substring(charsPerLine * pieces, line.length()));
			} else {
				lines.addElement(line.substring(0, line.length()));
			}

			text = text.substring(newline + 1, text.length());
		}

		return lines;
	}

	/**
	 * Returns null instead of throwing when the image cannot be created.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void fillRect(Graphics g, Rect rect, int color) {
		g.setColor(color);
		g.fillRect(rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * Anchor 20 is TOP|LEFT, so drawing at -rect.x, -rect.y puts the rect's top-left corner at the
	 * origin; this copies one region of a sheet into a frame-sized image.
	 */
	public static void drawImageOffset(Graphics g, Image image, Rect rect) {
		g.drawImage(image, -rect.x, -rect.y, 20);
	}

	public static void drawPackedImage(Graphics g, String entryName, String packFile, Rect rect) {
		drawImageOffset(g, loadPackedImage(entryName, packFile), rect);
	}

	public static void drawImageClipped(Graphics g, Image image, int x, int y, Rect rect, boolean flipHorizontal) {
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
		// A null image draws nothing, any drawing exception is ignored, and the clip stays set
		// after the call.
		if(image != null) {
			try {
				g.setClip(x, y, rect.width, rect.height);
				g.clipRect(x, y, rect.width, rect.height);
				if(flipHorizontal) {
					// Anchor 24 is TOP|RIGHT and 8192 is the DirectGraphics horizontal flip, so
					// the flipped image's right edge lands at x - rect.x + rect.width and the same
					// region still falls inside the clip.
					directGraphics.drawImage(image, x - rect.x + rect.width, y - rect.y, 24, 8192);
				} else {
					directGraphics.drawImage(image, x - rect.x, y - rect.y, 20, 0);
				}
			} catch (Exception e) {
			}

		}
	}

	public static byte[] readResource(String path) {
		// The 1x1 image only supplies a Class on which to call getResourceAsStream.
		InputStream in = Image.createImage(1, 1).getClass().getResourceAsStream(path);
		byte[] data = null;
		byte[] buffer = new byte[1024];
		int total = 0;
		int chunks = 0;

		try {
			int read;
			while((read = in.read(buffer, total, 1024)) != -1) {
				data = new byte[buffer.length];
				total += read;
				System.arraycopy(buffer, 0, data, 0, data.length);
				++chunks;
				buffer = new byte[1024 * (chunks + 1)];
				System.arraycopy(data, 0, buffer, 0, data.length);
			}

			if(in != null) {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] result = new byte[total];
		System.arraycopy(data, 0, result, 0, total);
		return result;
	}

	public static void loadSliceFrames(String entryName, String packFile, Rect[] rects, Image[] frames) {
		sliceImages(loadPackedImage(entryName, packFile), rects, frames);
	}

	/**
	 * frames needs at least rects.length slots; each slot gets a new image of its rect's size,
	 * created with ARGB 0 (fully transparent), and then that region of source is drawn into it.
	 */
	public static void sliceImages(Image source, Rect[] rects, Image[] frames) {
		for(int index = 0; index < rects.length; ++index) {
			frames[index] = DirectUtils.createImage(rects[index].width, rects[index].height, 0);
			drawImageOffset(frames[index].getGraphics(), source, rects[index]);
		}

	}

	public static void loadStripFrames(String entryName, String packFile, Rect rect, Image[] frames, boolean horizontal) {
		stripFrames(loadPackedImage(entryName, packFile), rect, frames, horizontal);
	}

	/**
	 * Cuts frames.length equal cells of rect's size, starting at rect and stepping right by
	 * rect.width when horizontal, otherwise down by rect.height. Example: rect (10,0,16,16) laid
	 * out horizontally puts frame 2 at x 10+32=42.
	 */
	public static void stripFrames(Image source, Rect rect, Image[] frames, boolean horizontal) {
		int index;
		if(horizontal) {
			for(index = 0; index < frames.length; ++index) {
				frames[index] = DirectUtils.createImage(rect.width, rect.height, 0);
				drawImageOffset(frames[index].getGraphics(), source, new Rect(rect.width * index + rect.x, rect.y, rect.width, rect.height));
			}
		} else {
			for(index = 0; index < frames.length; ++index) {
				frames[index] = DirectUtils.createImage(rect.width, rect.height, 0);
				drawImageOffset(frames[index].getGraphics(), source, new Rect(rect.x, rect.y + index * rect.height, rect.width, rect.height));
			}
		}

	}

	public static void loadStripPair(String entryName, String packFile, Rect rect, Image[] frames, Image[] mirrored, boolean horizontal) {
		stripPair(loadPackedImage(entryName, packFile), rect, frames, mirrored, horizontal);
	}

	public static void stripPair(Image source, Rect rect, Image[] frames, Image[] mirrored, boolean horizontal) {
		if(horizontal) {
			stripFrames(source, rect, frames, true);
		} else {
			stripFrames(source, rect, frames, false);
		}

		mirrorFrames(frames, mirrored, true);
	}

	/**
	 * frames[0] sets the size of every mirrored image, so frames must not be empty and mirrored
	 * must be at least as long as frames.
	 */
	public static void mirrorFrames(Image[] frames, Image[] mirrored, boolean flipHorizontal) {
		int count = frames.length;
		int width = frames[0].getWidth();
		int height = frames[0].getHeight();
		Rect bounds = new Rect(0, 0, width, height);

		for(int index = 0; index < count; ++index) {
			mirrored[index] = DirectUtils.createImage(width, height, 0);
			drawImageClipped(mirrored[index].getGraphics(), frames[index], 0, 0, bounds, flipHorizontal);
		}

	}

	/**
	 * Skips the two header bytes that hold the grid size, then reads runs: a count byte followed
	 * by that many big-endian 16-bit values, such as bytes 1 and 2 giving 258. Each run goes to
	 * the next cell, filling a row column by column, so with 3 columns the fourth run lands in
	 * column 0 of row 1.
	 */
	public static void fillTileLists(byte[] data, Vector[][] grid) {
		int pos = 2;
		int columns = grid.length;
		int rows = grid[0].length;
		int column = 0;
		int row = 0;

		while(pos < data.length) {
			byte count = data[pos++];

			for(int index = 0; index < count; ++index) {
				int value = (data[pos] & 255) * 256 + (data[pos + 1] & 255);
				grid[column][row].addElement(new IntValue(value));
				pos += 2;
			}

			++column;
			if(column >= columns) {
				column = 0;
				++row;
			}
		}

	}

	/**
	 * Header layout: bytes 0 and 1 go into GameState.levelData, bytes 2-3 give the tile count, and
	 * bytes 4-5 give the time limit.
	 */
	public static Vector loadLevel(String entryName, String packFile) {
		byte[] data = readPackedEntry(entryName, packFile);
		Vector tiles = new Vector();
		int tileCount = data[2] * 256 + (data[3] & 255);
		GameState.timeLimit = data[4] * 256 + (data[5] & 255);
		GameState.maxScore = GameState.timeLimit;
		GameState.levelData = new Vector();
		GameState.levelData.addElement(new IntValue(data[0]));
		GameState.levelData.addElement(new IntValue(data[1]));

		for(int offset = 0; offset < 4 * tileCount; offset += 4) {
			int low = data[offset + 9] & 255;
			// Example: x bytes 1 and 44 give 256+44 = 300.
			int x = (data[offset + 8] & 255) * 256 + low;
			// Tile records start at byte 8 and take 4 bytes: two x bytes, then y and the image id
			// as signed bytes.
			tiles.addElement(new Tile(x, data[offset + 10], data[offset + 11]));
		}

		System.gc();
		return tiles;
	}

	/**
	 * Draws the text in outlineColor four times, each one pixel left, right, above or below
	 * (x+1,y+1), then once in textColor at (x+1,y+1); the result is a one-pixel outline.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor) {
		g.setColor(outlineColor);
		g.drawString(text, x + 2, y + 1, 20);
		g.drawString(text, x, y + 1, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x + 1, y + 2, 20);
		g.setColor(textColor);
		g.drawString(text, x + 1, y + 1, 20);
	}

	/**
	 * Stacks bands 64 pixels wide downward from y 0, so heights must be at least as long as
	 * colors. Example: heights {10,5} fill rows 0-9 and then rows 10-14.
	 */
	static void drawColorBands(Graphics g, int[] colors, int[] heights) {
		int y = 0;

		for(int index = 0; index < colors.length; ++index) {
			g.setColor(colors[index]);
			g.fillRect(0, y, 64, heights[index]);
			y += heights[index];
		}

	}

	static Vector[][] loadTileGrid(String entryName, String packFile) {
		byte[] data = readPackedEntry(entryName, packFile);
		// Both sizes are read unsigned, and each cell gets an empty Vector before fillTileLists
		// appends to it.
		int columns = data[0] & 255;
		int rows = data[1] & 255;
		Vector[][] grid = new Vector[columns][rows];

		for(int column = 0; column < columns; ++column) {
			for(int row = 0; row < rows; ++row) {
				grid[column][row] = new Vector();
			}
		}

		fillTileLists(data, grid);
		System.gc();
		return grid;
	}

	/**
	 * Returns null for an empty vector; removeElement removes the first equal element, which is
	 * this same first object.
	 */
	static IntValue popFirst(Vector vector) {
		Vector list = vector;
		if(!list.isEmpty()) {
			IntValue first = (IntValue)list.firstElement();
			list.removeElement(first);
			return first;
		} else {
			return null;
		}
	}

	// Selection sort of rows 1..count by column 0; row 0 serves as swap space.
	static void sortRows(int[][] rows, int count) {
		// Sorts in ascending order with column 1 moving along with column 0, so rows needs at
		// least count+1 entries. Example: keys 5, 2, 9 in rows 1-3 swap rows 1 and 2 on the first
		// pass.
		for(int current = 1; current <= count; ++current) {
			int smallest = current;

			for(int other = current + 1; other <= count; ++other) {
				// The strict comparison keeps the earlier row as smallest when keys are equal.
				if(rows[smallest][0] > rows[other][0]) {
					smallest = other;
				}
			}

			if(smallest != current) {
				rows[0][0] = rows[smallest][0];
				rows[0][1] = rows[smallest][1];
				rows[smallest][0] = rows[current][0];
				rows[smallest][1] = rows[current][1];
				rows[current][0] = rows[0][0];
				rows[current][1] = rows[0][1];
			}
		}

	}

	/**
	 * All four comparisons are strict, so rects that only share an edge do not overlap: x 0 with
	 * width 10 against x 10 fails 10 < 10.
	 */
	static boolean rectsOverlap(Rect first, Rect second) {
		return first.x < second.x + second.width && first.y < second.y + second.height && second.x < first.x + first.width && second.y < first.y + first.height;
	}

	static Image loadPackedImage(String entryName, String packFile) {
		byte[] data = readPackedEntry(entryName, packFile);
		return Image.createImage(data, 0, data.length);
	}

	// Pack header: entry count, 2-byte data base offset, then per entry a name length, the name and a 2-byte offset.
	static byte[] readPackedEntry(String entryName, String packFile) {
		byte[] entry = null;
		byte[] pack = readResource(packFile);
		byte entryCount = pack[0];
		// pos starts just after the count byte and the two base-offset bytes.
		int pos = 3;
		int dataStart = (pack[1] & 255) * 256 + (pack[2] & 255);
		boolean found = false;

		for(int index = 0; index < entryCount; ++index) {
			byte nameLength = pack[pos++];
			byte[] nameBytes = new byte[nameLength];
			System.arraycopy(pack, pos, nameBytes, 0, nameLength);
			String name = new String(nameBytes);
			if(name.equals(entryName)) {
				found = true;
				// After a match, pos points at this entry's 2-byte offset.
				pos += nameLength;
				break;
			}

			// Moves past the name and its 2-byte offset to the next record.
			pos += nameLength + 2;
		}

		// When no name matches, entry stays null.
		if(found) {
			int offset = (pack[pos] & 255) * 256 + (pack[pos + 1] & 255);
			// The end is the next entry's offset, read past the next name length; the last record
			// ends where the data starts, and its entry ends with the pack.
			int length = (pos + 2 < dataStart ? (pack[pos + pack[pos + 2] + 3] & 255) * 256 + (pack[pos + pack[pos + 2] + 4] & 255) : pack.length - dataStart) - offset;
			entry = new byte[length];
			// Entry offsets are relative to dataStart.
			System.arraycopy(pack, offset + dataStart, entry, 0, length);
		}

		// Dropping the reference before gc leaves only the copied entry alive.
		pack = null;
		System.gc();
		return entry;
	}

	/**
	 * Seeds from the clock on the first call. A negative remainder has its sign flipped, so the
	 * result is 0 to bound-1; for example nextInt -7 with bound 5 gives -2, which is returned as
	 * 2.
	 */
	static int randomInt(int bound) {
		if(random == null) {
			random = new Random(System.currentTimeMillis());
		}

		int value = random.nextInt() % bound;
		return value >= 0?value:-value;
	}

	static void drawImageInClip(Graphics g, Image image, int x, int y, Rect rect) {
		g.setClip(x, y, rect.width, rect.height);
		g.drawImage(image, x - rect.x, y - rect.y, 20);
		// Resets the clip to a fixed 128x128 area at the origin.
		g.setClip(0, 0, 128, 128);
	}
}
