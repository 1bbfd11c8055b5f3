import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game data file "d" in the format GameCanvas.loadGameData and loadLevel read:
 * thirteen sections, each a short length then its body, then the level section. Run by the
 * build: java src/main/data/MakeData.java target/classes/d
 */
public class MakeData
{
	/**
	 * The section being built. begin replaces both fields, so finish a section with end before
	 * starting the next.
	 */
	static ByteArrayOutputStream buffer;
	static DataOutputStream out;
	
	static void begin()
	{
		buffer = new ByteArrayOutputStream();
		out = new DataOutputStream(buffer);
	}
	
	//Ends the current body and appends it, length first, to the parent
	static void end(DataOutputStream parent) throws IOException
	{
		out.flush();
		// writeShort keeps only the low 16 bits, so the length is correct only for bodies under
		// 65536 bytes.
		parent.writeShort(buffer.size());
		buffer.writeTo(parent);
	}
	
	static void text(int id) throws IOException
	{
		// Text ids take three bytes, high byte first. For example, id 70 becomes 0, 0, 70, and
		// bits above the 24th are lost.
		out.writeByte(id >> 16);
		out.writeByte(id >> 8);
		out.writeByte(id);
	}
	
	static void bytes(int... values) throws IOException
	{
		// writeByte keeps the low 8 bits, so -1 goes out as 0xFF.
		for(int v : values) out.writeByte(v);
	}
	
	static void list(int... values) throws IOException
	{
		// The count takes one byte, so a list must have at most 255 values.
		out.writeByte(values.length);
		bytes(values);
	}
	
	static void shorts(int... values) throws IOException
	{
		for(int v : values) out.writeShort(v);
	}
	
	//Frame ids and the image region each one shows: {image, x, y, width, height, dx, dy}
	static int[][] frames()
	{
		int[][] f = new int[116][];
		// Every id starts as block 0 at full size, so ids given no region below still point at a
		// valid region.
		for(int i = 0; i < f.length; ++i) f[i] = block(0, 32, 32);
		f[2] = block(1, 16, 16);
		f[3] = block(2, 32, 32);
		f[4] = block(3, 32, 32);
		f[5] = block(4, 24, 24);
		f[6] = block(5, 24, 24);
		f[7] = block(6, 32, 32);
		f[8] = block(7, 32, 32);
		f[9] = block(8, 32, 32);
		f[11] = block(9, 8, 8);
		f[12] = block(10, 16, 16);
		f[13] = block(11, 32, 32);
		f[14] = block(12, 16, 16);
		f[15] = block(13, 32, 32);
		f[16] = block(14, 32, 32);
		f[17] = block(15, 16, 16);
		f[18] = block(16, 8, 8);
		f[19] = block(4, 24, 24);
		for(int i = 20; i <= 26; ++i) f[i] = block(17, 32, 32);
		f[27] = new int[] {0, 0, 128, 64, 64, 0, 0};
		f[28] = block(18, 32, 32);
		f[29] = block(18, 32, 32);
		f[30] = block(19, 32, 32);
		for(int i = 31; i <= 37; ++i) f[i] = block(20, 32, 32);
		f[38] = block(21, 16, 16);
		f[39] = block(22, 16, 16);
		f[51] = block(23, 24, 4);
		f[52] = block(24, 24, 4);
		f[89] = block(25, 24, 24);
		f[90] = block(26, 12, 12);
		// These offsets are halved with the rest when written, so they end up as 3 and 3.
		f[90][5] = 6;
		f[90][6] = 6;
		f[91] = block(27, 16, 16);
		f[92] = block(28, 16, 16);
		f[93] = block(29, 16, 16);
		f[94] = block(30, 16, 16);
		f[95] = block(31, 16, 16);
		f[100] = new int[] {1, 0, 0, 24, 24, 0, 0};
		f[104] = new int[] {2, 0, 0, 16, 16, 4, 4};
		f[105] = new int[] {2, 16, 0, 16, 16, 4, 4};
		f[106] = new int[] {3, 0, 0, 16, 16, 4, 4};
		f[107] = new int[] {3, 16, 0, 16, 16, 4, 4};
		return f;
	}
	
	//Block b of the interface image 0.png, a grid of 8 by 4 squares of 32 pixels
	static int[] block(int b, int w, int h)
	{
		// For example, block 9 gives x = 9 % 8 * 32 = 32 and y = 9 / 8 * 32 = 32.
		return new int[] {0, b % 8 * 32, b / 8 * 32, w, h, 0, 0};
	}
	
	public static void main(String[] args) throws IOException
	{
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(file);
		
		//Images: 0 interface, 1 tileset, 2 player units, 3 monsters
		begin();
		out.writeByte(4);
		shorts(0, 1, 2, 3);
		bytes(0, 0);
		end(d);
		
		//Frames, the last four columns halved
		begin();
		int[][] f = frames();
		out.writeShort(f.length);
		// Image, x and y are written as given, and width, height, dx and dy are halved. Block 26
		// at 12 by 12 with offsets 6, 6 goes out as 0, 64, 96, 6, 6, 3, 3. Odd values round down.
		for(int[] r : f) shorts(r[0], r[1], r[2], r[3] / 2, r[4] / 2, r[5] / 2, r[6] / 2);
		end(d);
		
		//Text blocks: none
		begin();
		shorts(0);
		end(d);
		
		//Items: icon, kind, -1, attribute, -1, amount, price, name, description
		begin();
		shorts(3);
		bytes(91, 0, -1, 0, -1, 10, 10); shorts(50, 51);
		bytes(92, 0, -1, 1, -1, 5, 8); shorts(52, 53);
		bytes(93, 1, -1, 3, -1, 1, 20); shorts(54, 55);
		end(d);
		
		//Tilesets: one of four tiles, grass, forest (DEF + 1), rock and water
		begin();
		shorts(1);
		bytes(100);
		shorts(4);
		int[][] tiles = {{0, 10}, {0, 11}, {1, 12}, {1, 13}};
		for(int t = 0; t < 4; ++t)
		{
			bytes(tiles[t][0], 0, 0);
			// Only tile 1 has an effect pair: attribute 3 (DEF) plus 1.
			if(t == 1) list(3, 1);
			else list();
			text(tiles[t][1]);
		}
		end(d);
		
		//Attributes: HP, SP, ATK, DEF, MOVE, RANGE
		begin();
		shorts(6);
		for(int a = 0; a < 6; ++a)
		{
			text(1 + a);
			shorts(0, 0, 0, 0, 0, 0);
			list();
		}
		end(d);
		
		//Events: none
		begin();
		shorts(0);
		end(d);
		
		//Characters: knight and cleric
		begin();
		shorts(2);
		int[][] heroes = {{20, 104, 30, 5, 8, 3, 4, 1, 0}, {22, 105, 22, 15, 5, 2, 3, 1, 1}};
		for(int[] h : heroes)
		{
			shorts(0);
			text(h[0]);
			text(h[0] + 1);
			shorts(0);
			byte[] data = new byte[35];
			// Byte 13 holds the unit's frame (104 or 105), and the matching fields are set to -1.
			data[13] = (byte)h[1];
			data[14] = data[19] = data[20] = data[34] = -1;
			out.write(data);
			shorts(h[2], h[3], h[4], h[5], h[6], h[7]);
			shorts(0, 0, 0, 0, 0, 0);
			list(h[8]);
			list();
			list(2);
			list(h[8]);
			list();
			list();
		}
		end(d);
		
		//Monsters: goblin and orc
		begin();
		shorts(2);
		int[][] foes = {{30, 106, 15, 12, 0, 6, 1, 3, 1, 0}, {32, 107, 25, 20, 0, 8, 2, 2, 1, 1}};
		for(int[] m : foes)
		{
			shorts(0);
			text(m[0]);
			text(m[0] + 1);
			shorts(0);
			byte[] data = new byte[34];
			// Byte 0 is the gold a kill pays out, and byte 16 is the frame.
			data[0] = (byte)m[2];
			data[16] = (byte)m[1];
			data[17] = data[21] = data[22] = data[33] = -1;
			out.write(data);
			list();
			shorts(m[3], m[4], m[5], m[6], m[7], m[8]);
			shorts(0, 0, 0, 0, 0, 0);
			list(m[9]);
			list();
			list();
			list(m[9]);
		}
		end(d);
		
		//Skills: fire bolt hurts an enemy, heal mends an ally
		begin();
		shorts(2);
		int[][] skills = {{40, 94, 30, 3, 8, 3, 0}, {42, 95, 25, 4, 10, 2, 1}};
		for(int[] s : skills)
		{
			shorts(0);
			text(s[0]);
			text(s[0] + 1);
			byte[] data = new byte[13];
			// Byte 0 is the icon frame and byte 12 the price the shop charges.
			data[0] = (byte)s[1];
			data[1] = data[10] = -1;
			data[12] = (byte)s[2];
			out.write(data);
			shorts(s[3], s[4], s[5]);
			// A true first flag makes the skill target allies and restore HP instead of doing
			// damage.
			out.writeBoolean(s[6] == 1);
			out.writeBoolean(false);
			list();
		}
		end(d);
		
		//Shops: one selling every item and skill
		begin();
		shorts(1);
		text(56);
		list(0, 1, 2);
		list(0, 1);
		end(d);
		
		//Unused section
		begin();
		// An empty body is still written with its zero length, so the sections after it keep their
		// places.
		end(d);
		
		//Chapters: tutorial and bonus flagged, campaign unlocked level by level
		begin();
		shorts(3);
		text(62); list(0); out.writeBoolean(true);
		text(63); list(1); out.writeBoolean(true);
		text(64); list(2, 3); out.writeBoolean(false);
		shorts(4);
		for(int t = 65; t <= 68; ++t) text(t);
		end(d);
		
		//Levels
		ByteArrayOutputStream levels = new ByteArrayOutputStream();
		DataOutputStream l = new DataOutputStream(levels);
		// Each level has its own length, and the whole level block is then written with one more
		// length in front.
		for(int n = 0; n < 4; ++n)
		{
			begin();
			level(n);
			end(l);
		}
		l.flush();
		d.writeShort(levels.size());
		levels.writeTo(d);
		d.flush();
		
		File target = new File(args[0]);
		target.getParentFile().mkdirs();
		FileOutputStream o = new FileOutputStream(target);
		file.writeTo(o);
		o.close();
	}
	
	static void level(int n) throws IOException
	{
		int cols = 14, rows = 16;
		bytes(0);
		shorts(cols, rows);
		bytes(1, 0);
		for(int r = 0; r < rows; ++r)
		{
			for(int c = 0; c < cols; ++c)
			{
				int t = 0;
				// Later rules override earlier ones. Forest falls where (r * 7 + c * 3 + n) % 11
				// == 0. Rock fills row 6 from column 3 to 10 except column 6 + n. Water fills
				// column 10 in rows 11 and 12.
				if((r * 7 + c * 3 + n) % 11 == 0) t = 1;
				if(r == 6 && c > 2 && c < 11 && c != 6 + n) t = 2;
				if(r > 10 && r < 13 && c == 10) t = 3;
				bytes(t);
			}
		}
		//Objects: a shop in the first campaign level
		if(n == 2) { bytes(1); bytes(5, 3, 0, 0); }
		else bytes(0);
		//Units: col, row, team, id
		bytes(n == 3 ? 5 : 4);
		bytes(3, 2, 0, 0);
		bytes(4, 3, 0, 1);
		bytes(5, 10, 1, 0);
		// The fourth unit is monster 0 in level 0 and monster 1 in the other levels.
		bytes(8, 12, 1, n == 0 ? 0 : 1);
		if(n == 3) bytes(11, 9, 1, 0);
		//Pickups: col, row, count, item
		bytes(1);
		bytes(2, 5, 1, 0);
		//Map header: type, cursor, three unused bytes, nothing skipped, no anims, no modifiers,
		//no allies, enemies, triggers or goals
		bytes(0, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		//Objectives
		bytes(1, 0);
		text(69);
		//Scenes: the intro notice, then the objective once team 1 has no units
		bytes(2);
		shorts(0);
		// Level 0 shows text 70 and the other levels text 71.
		bytes(n == 0 ? 3 : 2, 0, 0, 0, 0, 0, 1, 0);
		shorts(n == 0 ? 70 : 71, 0);
		bytes(0);
		shorts(1);
		bytes(0, 0, 0, 0, 0, 1, 1);
		shorts(1, 0);
		bytes(1, 1);
		shorts(0, 1);
		bytes(0);
		//No texts, no anims
		bytes(0, 0);
	}
}
