package dk.zalnonia.tn3270lite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;

/**
 * The 3270 terminal engine. It keeps the 3270 buffer and its fields, parses the host's data
 * stream, handles the local keys, queues the inbound records for read() and copies the screen
 * into tnvid. Buffer addresses are 0-based: row*WIDTH3270+column.
 *
 * A character position of buf holds the EBCDIC byte, the SA colour in bits 8-15, the SA
 * highlight in bits 16-23 and GE for a graphic escape character. A field attribute position has
 * fa = attribute byte | colour<<8 | highlight<<16 (from SFE or MF); every other position has -1.
 */
public class tnvt {

	private static final int MAXSIZE = 32*80;
	private static final float FONT_SIZE = 28;

	private static final int GE = 0x1000000;
	private static final int MDT = 0x01;
	private static final int DUP = 0x1C;
	private static final int FM = 0x1E;
	private static final int AID_NONE = 0x60;

	public int WIDTH3270 = 80;
	public int HEIGHT3270 = 24;
	public int X3270SIZE = 24*80;
	public boolean alternate = false;
	public int cursor = 0;
	public boolean keyboard_bug = false;
	public boolean keyboard_open = true;

	public Paint textPaint;
	public Canvas mycanvas;
	public int charWidth;
	public int charHeight;
	public int charAscent;
	public int charDescent;
	public int bmp_width;
	public int bmp_height;

	private MySessionActivity tn;
	private tnvid vram;

	private final int[] buf = new int[MAXSIZE];
	private final int[] fa = new int[MAXSIZE];

	private int alt_rows = 24;
	private boolean insert_mode = false;
	private String bug_text = "";
	private int aid = AID_NONE;
	private boolean attn_flag = false;
	private boolean sysreq_flag = false;
	private boolean nvt_screen = false;	// vram shows NVT text, not the 3270 buffer
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final StringBuilder nvt_line = new StringBuilder();

	private final int[] e2a = new int[256];
	private final int[] a2e = new int[256];

	/** The 6-bit values as sent in 12-bit addresses and in field attribute bytes. */
	private static final int[] CODES = {
		0x40,0xC1,0xC2,0xC3,0xC4,0xC5,0xC6,0xC7,0xC8,0xC9,0x4A,0x4B,0x4C,0x4D,0x4E,0x4F,
		0x50,0xD1,0xD2,0xD3,0xD4,0xD5,0xD6,0xD7,0xD8,0xD9,0x5A,0x5B,0x5C,0x5D,0x5E,0x5F,
		0x60,0x61,0xE2,0xE3,0xE4,0xE5,0xE6,0xE7,0xE8,0xE9,0x6A,0x6B,0x6C,0x6D,0x6E,0x6F,
		0xF0,0xF1,0xF2,0xF3,0xF4,0xF5,0xF6,0xF7,0xF8,0xF9,0x7A,0x7B,0x7C,0x7D,0x7E,0x7F };

	/** AIDs of PF1 to PF24, keys 22 to 45. */
	private static final int[] PF_AID = {
		0xF1,0xF2,0xF3,0xF4,0xF5,0xF6,0xF7,0xF8,0xF9,0x7A,0x7B,0x7C,
		0xC1,0xC2,0xC3,0xC4,0xC5,0xC6,0xC7,0xC8,0xC9,0x4A,0x4B,0x4C };

	/** Code page 37 (USA/Canada), EBCDIC to Latin-1. */
	private static final int[] CP037 = {
		0x00,0x01,0x02,0x03,0x9C,0x09,0x86,0x7F,0x97,0x8D,0x8E,0x0B,0x0C,0x0D,0x0E,0x0F,
		0x10,0x11,0x12,0x13,0x9D,0x85,0x08,0x87,0x18,0x19,0x92,0x8F,0x1C,0x1D,0x1E,0x1F,
		0x80,0x81,0x82,0x83,0x84,0x0A,0x17,0x1B,0x88,0x89,0x8A,0x8B,0x8C,0x05,0x06,0x07,
		0x90,0x91,0x16,0x93,0x94,0x95,0x96,0x04,0x98,0x99,0x9A,0x9B,0x14,0x15,0x9E,0x1A,
		0x20,0xA0,0xE2,0xE4,0xE0,0xE1,0xE3,0xE5,0xE7,0xF1,0xA2,0x2E,0x3C,0x28,0x2B,0x7C,
		0x26,0xE9,0xEA,0xEB,0xE8,0xED,0xEE,0xEF,0xEC,0xDF,0x21,0x24,0x2A,0x29,0x3B,0xAC,
		0x2D,0x2F,0xC2,0xC4,0xC0,0xC1,0xC3,0xC5,0xC7,0xD1,0xA6,0x2C,0x25,0x5F,0x3E,0x3F,
		0xF8,0xC9,0xCA,0xCB,0xC8,0xCD,0xCE,0xCF,0xCC,0x60,0x3A,0x23,0x40,0x27,0x3D,0x22,
		0xD8,0x61,0x62,0x63,0x64,0x65,0x66,0x67,0x68,0x69,0xAB,0xBB,0xF0,0xFD,0xFE,0xB1,
		0xB0,0x6A,0x6B,0x6C,0x6D,0x6E,0x6F,0x70,0x71,0x72,0xAA,0xBA,0xE6,0xB8,0xC6,0xA4,
		0xB5,0x7E,0x73,0x74,0x75,0x76,0x77,0x78,0x79,0x7A,0xA1,0xBF,0xD0,0xDD,0xDE,0xAE,
		0x5E,0xA3,0xA5,0xB7,0xA9,0xA7,0xB6,0xBC,0xBD,0xBE,0x5B,0x5D,0xAF,0xA8,0xB4,0xD7,
		0x7B,0x41,0x42,0x43,0x44,0x45,0x46,0x47,0x48,0x49,0xAD,0xF4,0xF6,0xF2,0xF3,0xF5,
		0x7D,0x4A,0x4B,0x4C,0x4D,0x4E,0x4F,0x50,0x51,0x52,0xB9,0xFB,0xFC,0xF9,0xFA,0xFF,
		0x5C,0xF7,0x53,0x54,0x55,0x56,0x57,0x58,0x59,0x5A,0xB2,0xD4,0xD6,0xD2,0xD3,0xD5,
		0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,0xB3,0xDB,0xDC,0xD9,0xDA,0x9F };

	/**
	 * The other code pages as changes to code page 37: the code page, then pairs of EBCDIC byte
	 * and Latin-1 character. Each is a permutation, so the reverse table stays complete.
	 */
	private static final int[][] CP_DIFF = {
		{ 273, 0x43,0x7B, 0x4A,0xC4, 0x4F,0x21, 0x59,0x7E, 0x5A,0xDC, 0x5F,0x5E, 0x63,0x5B,
			0x6A,0xF6, 0x7C,0xA7, 0xA1,0xDF, 0xB0,0xA2, 0xB5,0x40, 0xBA,0xAC, 0xBB,0x7C,
			0xC0,0xE4, 0xCC,0xA6, 0xD0,0xFC, 0xDC,0x7D, 0xE0,0xD6, 0xEC,0x5C, 0xFC,0x5D },
		{ 274, 0x44,0x40, 0x48,0x5C, 0x4A,0x5B, 0x4F,0x21, 0x51,0x7B, 0x54,0x7D, 0x5A,0x5D,
			0x5F,0x5E, 0x6A,0xF9, 0x7C,0xE0, 0xA1,0xA8, 0xB0,0xA2, 0xBA,0xAC, 0xBB,0x7C,
			0xBD,0x7E, 0xC0,0xE9, 0xD0,0xE8, 0xDD,0xA6, 0xE0,0xE7 },
		{ 277, 0x47,0x7D, 0x4A,0x23, 0x4F,0x21, 0x5A,0xA4, 0x5B,0xC5, 0x5F,0x5E, 0x67,0x24,
			0x6A,0xF8, 0x70,0xA6, 0x7B,0xC6, 0x7C,0xD8, 0x80,0x40, 0x9C,0x7B, 0x9E,0x5B,
			0x9F,0x5D, 0xA1,0xFC, 0xB0,0xA2, 0xBA,0xAC, 0xBB,0x7C, 0xC0,0xE6, 0xD0,0xE5,
			0xDC,0x7E },
		{ 278, 0x43,0x7B, 0x47,0x7D, 0x4A,0xA7, 0x4F,0x21, 0x51,0x60, 0x5A,0xA4, 0x5B,0xC5,
			0x5F,0x5E, 0x63,0x23, 0x67,0x24, 0x6A,0xF6, 0x71,0x5C, 0x79,0xE9, 0x7B,0xC4,
			0x7C,0xD6, 0x9F,0x5D, 0xA1,0xFC, 0xB0,0xA2, 0xB5,0x5B, 0xBA,0xAC, 0xBB,0x7C,
			0xC0,0xE4, 0xCC,0xA6, 0xD0,0xE5, 0xDC,0x7E, 0xE0,0xC9, 0xEC,0x40 },
		{ 280, 0x44,0x7B, 0x48,0x5C, 0x4A,0xB0, 0x4F,0x21, 0x51,0x5D, 0x54,0x7D, 0x58,0x7E,
			0x5A,0xE9, 0x5F,0x5E, 0x6A,0xF2, 0x79,0xF9, 0x7B,0xA3, 0x7C,0xA7, 0x90,0x5B,
			0xA1,0xEC, 0xB0,0xA2, 0xB1,0x23, 0xB5,0x40, 0xBA,0xAC, 0xBB,0x7C, 0xC0,0xE0,
			0xCD,0xA6, 0xD0,0xE8, 0xDD,0x60, 0xE0,0xE7 },
		{ 284, 0x49,0xA6, 0x4A,0x5B, 0x5A,0x5D, 0x69,0x23, 0x6A,0xF1, 0x7B,0xD1, 0xA1,0xA8,
			0xB0,0xA2, 0xBA,0x5E, 0xBB,0x21, 0xBD,0x7E },
		{ 285, 0x4A,0x24, 0x5B,0xA3, 0xA1,0xAF, 0xB0,0xA2, 0xB1,0x5B, 0xBA,0x5E, 0xBC,0x7E },
		{ 297, 0x44,0x40, 0x48,0x5C, 0x4A,0xB0, 0x4F,0x21, 0x51,0x7B, 0x54,0x7D, 0x5A,0xA7,
			0x5F,0x5E, 0x6A,0xF9, 0x79,0xB5, 0x7B,0xA3, 0x7C,0xE0, 0x90,0x5B, 0xA0,0x60,
			0xA1,0xA8, 0xB0,0xA2, 0xB1,0x23, 0xB5,0x5D, 0xBA,0xAC, 0xBB,0x7C, 0xBD,0x7E,
			0xC0,0xE9, 0xD0,0xE8, 0xDD,0xA6, 0xE0,0xE7 } };

	/**
	 * Builds the paint, the character metrics and the bitmap DotView draws on, then resets the
	 * terminal to 24x80 with code page 37. Returns false if the drawing state can't be built.
	 */
	public boolean init(MySessionActivity tn, tnvid vram)
	{
		this.tn = tn;
		this.vram = vram;
		try
		{
			textPaint = new Paint();
			textPaint.setTypeface(Typeface.MONOSPACE);
			textPaint.setTextSize(FONT_SIZE);
			textPaint.setAntiAlias(true);

			// Each size falls back to something non-zero, as a paint without real font data
			// measures text in characters and may give zero metrics.
			charWidth = Math.max(1, (int)Math.ceil(textPaint.measureText("M")));
			Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
			charAscent = -fm.ascent > 0 ? -fm.ascent : (int)FONT_SIZE;
			charDescent = Math.max(0, fm.descent);
			charHeight = charAscent+charDescent;

			load_ebcdic_language(37);
			init_all();
		}
		catch (RuntimeException | OutOfMemoryError e)
		{
			return false;
		}
		return mycanvas != null;
	}

	/** Back to an empty, unlocked 24x80 screen with nothing queued. */
	public void init_all()
	{
		do_erase(true, MAXSIZE);
		keyboard_open = true;
		keyboard_bug = false;
		insert_mode = false;
		aid = AID_NONE;
		attn_flag = false;
		sysreq_flag = false;
		nvt_screen = false;
		out.reset();
	}

	public void load_ebcdic_language(int codepage)
	{
		System.arraycopy(CP037, 0, e2a, 0, 256);
		for (int[] d : CP_DIFF)
		{
			if (d[0] == codepage)
			{
				for (int k = 1; k < d.length; k += 2)
				{
					e2a[d[k]] = d[k+1];
				}
			}
		}
		for (int e = 0; e < 256; e++)
		{
			a2e[e2a[e]] = e;
		}
	}

	/** Sets the alternate size used by Erase/Write Alternate: 32x80 or 24x80. */
	public void load_size(boolean size32x80)
	{
		alt_rows = size32x80 ? 32 : 24;
	}

	/** The rows in use; the bitmap follows with one more row for the status line. */
	private void set_rows(int rows)
	{
		HEIGHT3270 = rows;
		X3270SIZE = rows*WIDTH3270;
		vram.HEIGHT = rows;
		fix_cursor();
		if (mycanvas == null || bmp_height != charHeight*(rows+1))
		{
			bmp_width = WIDTH3270*charWidth;
			bmp_height = charHeight*(rows+1);
			myconfig.realbmp = Bitmap.createBitmap(bmp_width, bmp_height, Bitmap.Config.ARGB_8888);
			mycanvas = new Canvas(myconfig.realbmp);
		}
	}

	/**
	 * Clears the first size buffer positions, fields included, and homes the cursor.
	 * default_size also returns to 24x80.
	 */
	public void do_erase(boolean default_size, int size)
	{
		if (default_size)
		{
			alternate = false;
			set_rows(24);
		}
		size = Math.min(size, MAXSIZE);
		for (int p = 0; p < size; p++)
		{
			buf[p] = 0;
			fa[p] = -1;
		}
		cursor = 0;
		nvt_line.setLength(0);
	}

	/** The cursor as (row<<8)|column, both 1-based. */
	public int get_peger()
	{
		fix_cursor();
		return ((cursor/WIDTH3270+1) << 8) | (cursor%WIDTH3270+1);
	}

	public byte[] read()
	{
		byte[] r = out.toByteArray();
		out.reset();
		return r;
	}

	public boolean is_attn()
	{
		boolean r = attn_flag;
		attn_flag = false;
		return r;
	}

	public boolean is_sysreq()
	{
		boolean r = sysreq_flag;
		sysreq_flag = false;
		return r;
	}

	/** Line-mode text written straight into vram at the cursor, scrolling at the bottom. */
	public void write(String s)
	{
		fix_cursor();
		int row = cursor/WIDTH3270;
		int col = cursor%WIDTH3270;
		for (int k = 0; k < s.length(); k++)
		{
			char c = s.charAt(k);
			if (c == '\r')
			{
				col = 0;
			}
			else if (c == '\n')
			{
				row++;
			}
			else if (c == 8)
			{
				if (col > 0) col--;
			}
			else if (printable(c))
			{
				vram.write(c, row+1, col+1);
				if (++col >= WIDTH3270)
				{
					col = 0;
					row++;
				}
			}
			if (row >= HEIGHT3270)
			{
				vram.scroll_up();
				row = HEIGHT3270-1;
			}
		}
		cursor = row*WIDTH3270+col;
	}

	/** Text of an NVT-DATA frame (ASCII) or, in SSCP-LU mode, of an SSCP-LU-DATA frame (EBCDIC). */
	public void write_nvt(byte[] data, int len)
	{
		// the first NVT text after a 3270 screen starts on a clear screen
		if (!nvt_screen)
		{
			do_erase(false, X3270SIZE);
			update_vram();
			nvt_screen = true;
		}
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < len; k++)
		{
			int b = data[k] & 0xFF;
			if (!tn.sysreq_nvt_mode_flag)
			{
				s.append((char)b);
			}
			else if (b == 0x15)
			{
				s.append("\r\n");   // EBCDIC new line
			}
			else
			{
				s.append((char)e2a[b]);
			}
		}
		write(s.toString());
	}

	/** One outbound 3270 record, one char per byte. */
	public void write_3270(String s)
	{
		int len = s.length();
		if (len == 0) return;
		nvt_screen = false;
		// spare zeros, so a record cut short inside an order reads zeros instead of failing
		int[] d = new int[len+4];
		for (int k = 0; k < len; k++)
		{
			d[k] = s.charAt(k) & 0xFF;
		}
		switch (d[0])
		{
			case 0x01: case 0xF1: do_write(d, len, false, false); break;
			case 0x05: case 0xF5: do_write(d, len, true, false); break;
			case 0x0D: case 0x7E: do_write(d, len, true, true); break;
			case 0x02: case 0xF2: read_buffer(); break;
			case 0x06: case 0xF6: read_modified(aid, short_read(aid)); break;
			case 0x0E: case 0x6E: read_modified(aid, false); break;
			case 0x0F: case 0x6F:
				erase_input();
				keyboard_open = true;
				aid = AID_NONE;
				break;
			case 0x11: case 0xF3: structured_fields(d, len); break;
			default: break;
		}
		update_vram();
	}

	/** Write, Erase/Write and Erase/Write Alternate: the WCC, then orders and data. */
	private void do_write(int[] d, int len, boolean erase, boolean alt)
	{
		if (erase)
		{
			alternate = alt;
			set_rows(alt ? alt_rows : 24);
			do_erase(false, MAXSIZE);
		}
		int wcc = d[1];
		if ((wcc & 0x01) != 0)
		{
			for (int p = 0; p < X3270SIZE; p++)
			{
				if (fa[p] >= 0) fa[p] &= ~MDT;
			}
		}
		int addr = cursor%X3270SIZE;
		int sa = 0;
		boolean after_char = false;
		int i = 2;
		while (i < len)
		{
			int b = d[i++];
			boolean was_char = after_char;
			after_char = false;
			switch (b)
			{
				case 0x11:	// SBA
					addr = decode(d[i], d[i+1]);
					i += 2;
					break;
				case 0x13:	// IC
					cursor = addr;
					break;
				case 0x05:	// PT
					addr = program_tab(addr, was_char);
					break;
				case 0x1D:	// SF
					fa[addr] = d[i++];
					buf[addr] = 0;
					addr = inc(addr);
					break;
				case 0x29:	// SFE
				case 0x2C:	// MF
				{
					boolean sfe = b == 0x29;
					int f = sfe ? 0 : fa[addr];
					for (int n = d[i++]; n > 0 && i < len; n--, i += 2)
					{
						f = ext_pair(f, d[i], d[i+1]);
					}
					// MF changes only an existing field attribute
					if (sfe || f >= 0)
					{
						fa[addr] = f;
						buf[addr] = 0;
						addr = inc(addr);
					}
					break;
				}
				case 0x28:	// SA
					sa = d[i] == 0 ? 0 : ext_pair(sa, d[i], d[i+1]) & ~0xFF;
					i += 2;
					break;
				case 0x3C:	// RA
				{
					int stop = decode(d[i], d[i+1]);
					i += 2;
					int c = d[i++];
					if (c == 0x08)
					{
						c = d[i++] | GE;
					}
					do
					{
						put_char(addr, c | sa);
						addr = inc(addr);
					} while (addr != stop);
					after_char = true;
					break;
				}
				case 0x12:	// EUA
				{
					int stop = decode(d[i], d[i+1]);
					i += 2;
					int s = field_start(addr);
					int f = s < 0 ? -1 : fa[s];
					do
					{
						if (fa[addr] >= 0) f = fa[addr];
						else if (!prot(f)) buf[addr] = 0;
						addr = inc(addr);
					} while (addr != stop);
					break;
				}
				case 0x08:	// GE
					put_char(addr, d[i++] | GE | sa);
					addr = inc(addr);
					after_char = true;
					break;
				default:
					put_char(addr, b | sa);
					addr = inc(addr);
					after_char = true;
					break;
			}
		}
		if ((wcc & 0x02) != 0)
		{
			keyboard_open = true;
			aid = AID_NONE;
		}
		if ((wcc & 0x04) != 0)
		{
			tn.mybell();
		}
	}

	/**
	 * The PT order: right after a character it first fills the rest of the field with nulls.
	 * Then on to the first position of the next unprotected field, or 0 if there is none before
	 * the end of the buffer.
	 */
	private int program_tab(int addr, boolean was_char)
	{
		if (was_char)
		{
			for (int p = addr; p < X3270SIZE && fa[p] < 0; p++)
			{
				buf[p] = 0;
			}
		}
		for (int p = addr; p < X3270SIZE-1; p++)
		{
			if (fa[p] >= 0 && !prot(fa[p]) && fa[p+1] < 0) return p+1;
		}
		return 0;
	}

	/** One type/value pair of SFE, MF or SA: field attribute, highlighting or colour. */
	private static int ext_pair(int f, int type, int value)
	{
		switch (type)
		{
			case 0xC0: return (f & ~0xFF) | value;
			case 0x41: return (f & ~0xFF0000) | (value << 16);
			case 0x42: return (f & ~0xFF00) | (value << 8);
			default: return f;
		}
	}

	private void put_char(int p, int v)
	{
		buf[p] = v;
		fa[p] = -1;
	}

	/** WSF: answers a Read Partition Query or Query List; other structured fields are ignored. */
	private void structured_fields(int[] d, int len)
	{
		int i = 1;
		while (i+2 < len)
		{
			int l = (d[i] << 8) | d[i+1];
			if (l == 0) l = len-i;
			if (l < 3) break;
			if (d[i+2] == 0x01 && d[i+3] == 0xFF && (d[i+4] == 0x02 || d[i+4] == 0x03))
			{
				query_reply();
			}
			i += l;
		}
	}

	/** Summary, Usable Area, Implicit Partition, Color and Highlighting. */
	private void query_reply()
	{
		int size = 80*alt_rows;
		int[] r = {
			0x88,
			0x00,0x09, 0x81,0x80, 0x80,0x81,0xA6,0x86,0x87,
			// Usable Area: 12/14-bit addressing, 80 x alternate rows, cell size, buffer size
			0x00,0x17, 0x81,0x81, 0x01,0x00, 0x00,80, 0x00,alt_rows, 0x01,
			0x00,0x0A,0x02,0xE5, 0x00,0x02,0x00,0x6F, 0x09,0x0C, size >> 8,size & 0xFF,
			// Implicit Partition: default 80x24, alternate 80 x alternate rows
			0x00,0x11, 0x81,0xA6, 0x00,0x00, 0x0B,0x01,0x00, 0x00,80, 0x00,24, 0x00,80, 0x00,alt_rows,
			// Color: default green, then the seven colours
			0x00,0x16, 0x81,0x86, 0x00,0x08, 0x00,0xF4, 0xF1,0xF1, 0xF2,0xF2, 0xF3,0xF3,
			0xF4,0xF4, 0xF5,0xF5, 0xF6,0xF6, 0xF7,0xF7,
			// Highlighting: normal, blink, reverse, underscore, intensify
			0x00,0x0F, 0x81,0x87, 0x05, 0x00,0xF0, 0xF1,0xF1, 0xF2,0xF2, 0xF4,0xF4, 0xF8,0xF8 };
		for (int b : r)
		{
			out.write(b);
		}
	}

	/** Read Buffer: AID, cursor, then every position, a field attribute as SF and its byte. */
	private void read_buffer()
	{
		out.write(aid);
		put_addr(cursor);
		for (int p = 0; p < X3270SIZE; p++)
		{
			if (fa[p] >= 0)
			{
				out.write(0x1D);
				out.write(CODES[fa[p] & 0x3F]);
			}
			else
			{
				if ((buf[p] & GE) != 0) out.write(0x08);
				out.write(buf[p] & 0xFF);
			}
		}
	}

	/**
	 * Read Modified: the AID alone for a short read, else AID, cursor and each modified field as
	 * SBA, its first data address and its data without nulls; unformatted, all data without nulls.
	 */
	private void read_modified(int aid_byte, boolean short_read)
	{
		out.write(aid_byte);
		if (short_read) return;
		put_addr(cursor);
		if (!formatted())
		{
			for (int p = 0; p < X3270SIZE; p++)
			{
				put_data(buf[p]);
			}
			return;
		}
		for (int p = 0; p < X3270SIZE; p++)
		{
			if (fa[p] >= 0 && (fa[p] & MDT) != 0)
			{
				int start = inc(p);
				out.write(0x11);
				put_addr(start);
				for (int q = start; fa[q] < 0; q = inc(q))
				{
					put_data(buf[q]);
				}
			}
		}
	}

	private void put_data(int v)
	{
		if ((v & 0xFF) == 0) return;
		if ((v & GE) != 0) out.write(0x08);
		out.write(v & 0xFF);
	}

	private void put_addr(int a)
	{
		out.write(CODES[(a >> 6) & 0x3F]);
		out.write(CODES[a & 0x3F]);
	}

	/** A 12-bit (two 6-bit codes) or 14-bit buffer address. */
	private int decode(int b1, int b2)
	{
		int a = (b1 & 0xC0) == 0 ? ((b1 & 0x3F) << 8) | b2 : ((b1 & 0x3F) << 6) | (b2 & 0x3F);
		return a%X3270SIZE;
	}

	private static boolean short_read(int a)
	{
		return a == 0x6D || a == 0x6C || a == 0x6E || a == 0x6B;
	}

	/** Types one character at the cursor (NVT modes: adds it to the line being typed). */
	public void do_new_local_key(int c)
	{
		if (nvt_mode())
		{
			if (printable(c))
			{
				nvt_line.append((char)c);
				write(String.valueOf((char)c));
			}
			return;
		}
		if (!printable(c)) return;
		type_char(a2e[c]);
		if (!tn.paste_flag) update_vram();
	}

	/** Types an EBCDIC character at the cursor; refuses it with keyboard_bug where not allowed. */
	private boolean type_char(int e)
	{
		fix_cursor();
		if (!keyboard_open || keyboard_bug) return false;
		int s = field_start(cursor);
		if (protected_at(cursor, s)) return refuse("Protected");
		// numeric fields take digits, period, minus, DUP and field mark
		if (s >= 0 && (fa[s] & 0x10) != 0 && tn.param_numeric_check()
			&& (e < 0xF0 || e > 0xF9) && e != 0x4B && e != 0x60 && e != DUP && e != FM)
		{
			return refuse("Numeric");
		}
		if (insert_mode)
		{
			// room is the first null from the cursor on, or a blank in the field's last position
			int end = field_end(cursor);
			int q = cursor;
			while (q != end && (buf[q] & 0xFF) != 0) q = inc(q);
			if ((buf[q] & 0xFF) != 0 && (buf[q] & 0xFF) != 0x40) return refuse("Overflow");
			for (int p = q; p != cursor; p = dec(p))
			{
				buf[p] = buf[dec(p)];
			}
		}
		buf[cursor] = e;
		if (s >= 0) fa[s] |= MDT;
		int next = inc(cursor);
		cursor = fa[next] >= 0 ? next_unprotected(next) : next;
		return true;
	}

	private boolean refuse(String why)
	{
		keyboard_bug = true;
		bug_text = why;
		return false;
	}

	public void do_new_function_key(int key)
	{
		if (key == 13)
		{
			keyboard_bug = false;
			insert_mode = false;
			keyboard_open = true;
		}
		if (key == 18) attn_flag = true;
		if (key == 20) sysreq_flag = true;
		if (nvt_mode())
		{
			if (key == 46)
			{
				nvt_enter();
				tn.send_to_net_tn3270_header(read());
				keyboard_open = true;
			}
			if (key == 5 && nvt_line.length() > 0)
			{
				nvt_line.setLength(nvt_line.length()-1);
				int col = cursor%WIDTH3270;
				if (col > 0)
				{
					cursor--;
					vram.write(' ', cursor/WIDTH3270+1, col);
				}
			}
			return;
		}
		fix_cursor();
		switch (key)
		{
			case 1:
			{
				int start = (cursor/WIDTH3270+1)*WIDTH3270%X3270SIZE;
				cursor = protected_at(start, field_start(start)) ? next_unprotected((start+X3270SIZE-1)%X3270SIZE) : start;
				break;
			}
			case 2: insert_mode = !insert_mode; break;
			case 3: cursor = next_unprotected(cursor); break;
			case 4: cursor = prev_unprotected(); break;
			case 5: delete_back(); break;
			case 6:
				if (keyboard_open && !keyboard_bug) erase_input();
				break;
			case 9: cursor = next_unprotected(X3270SIZE-1); break;
			case 10: end_of_field(); break;
			case 12: erase_eof(); break;
			case 17: type_char(FM); break;
			case 19:
			{
				int from = cursor;
				if (type_char(DUP)) cursor = next_unprotected(from);
				break;
			}
			case 46: send_aid(0x7D); break;
			case 47: send_aid(0x6D); break;
			case 48: send_aid(0x6C); break;
			case 49: send_aid(0x6E); break;
			case 50: send_aid(0x6B); break;
			default:
				if (key >= 22 && key <= 45) send_aid(PF_AID[key-22]);
				break;
		}
		update_vram();
	}

	/** An AID key: queues the read and locks the keyboard; Clear also clears to 24x80. */
	private void send_aid(int a)
	{
		if (!keyboard_open) return;
		keyboard_bug = false;
		aid = a;
		if (a == 0x6D) do_erase(true, MAXSIZE);
		read_modified(a, short_read(a));
		keyboard_open = false;
	}

	/** Backspace: deletes the character left of the cursor within the field. */
	private void delete_back()
	{
		if (!keyboard_open || keyboard_bug) return;
		int s = field_start(cursor);
		if (protected_at(cursor, s))
		{
			refuse("Protected");
			return;
		}
		if (cursor == (s < 0 ? 0 : inc(s))) return;
		cursor = dec(cursor);
		int end = field_end(cursor);
		for (int p = cursor; p != end; p = inc(p))
		{
			buf[p] = buf[inc(p)];
		}
		buf[end] = 0;
		if (s >= 0) fa[s] |= MDT;
	}

	private void erase_eof()
	{
		if (!keyboard_open || keyboard_bug) return;
		int s = field_start(cursor);
		if (protected_at(cursor, s))
		{
			refuse("Protected");
			return;
		}
		int end = field_end(cursor);
		for (int p = cursor; ; p = inc(p))
		{
			buf[p] = 0;
			if (p == end) break;
		}
		if (s >= 0) fa[s] |= MDT;
	}

	/** Cursor after the last non-null character of the field, or on its last position if full. */
	private void end_of_field()
	{
		if (fa[cursor] >= 0) return;
		int s = field_start(cursor);
		int first = s < 0 ? 0 : inc(s);
		int end = field_end(cursor);
		int last = -1;
		for (int p = first; ; p = inc(p))
		{
			if ((buf[p] & 0xFF) != 0) last = p;
			if (p == end) break;
		}
		cursor = last < 0 ? first : (last == end ? end : inc(last));
	}

	/** Erase Input (and the EAU command): nulls in all unprotected fields, their MDTs off, home. */
	private void erase_input()
	{
		if (!formatted())
		{
			do_erase(false, X3270SIZE);
			return;
		}
		int f = fa[field_start(0)];
		for (int p = 0; p < X3270SIZE; p++)
		{
			if (fa[p] >= 0)
			{
				if (!prot(fa[p])) fa[p] &= ~MDT;
				f = fa[p];
			}
			else if (!prot(f))
			{
				buf[p] = 0;
			}
		}
		cursor = next_unprotected(X3270SIZE-1);
	}

	/**
	 * First position of the first unprotected field whose attribute is at or after from
	 * (wrapping); 0 when there is none.
	 */
	private int next_unprotected(int from)
	{
		for (int k = 0; k < X3270SIZE; k++)
		{
			int p = (from+k)%X3270SIZE;
			int n = inc(p);
			if (fa[p] >= 0 && !prot(fa[p]) && fa[n] < 0) return n;
		}
		return 0;
	}

	/** Backtab: start of this unprotected field, or of the one before if already there. */
	private int prev_unprotected()
	{
		for (int k = 1; k <= X3270SIZE; k++)
		{
			int p = (cursor-k+X3270SIZE)%X3270SIZE;
			int n = inc(p);
			if (fa[p] >= 0 && !prot(fa[p]) && fa[n] < 0 && n != cursor) return n;
		}
		return next_unprotected(cursor);
	}

	/** Position of the attribute of the field holding p, or -1 on an unformatted screen. */
	private int field_start(int p)
	{
		for (int k = 0; k < X3270SIZE; k++)
		{
			int q = (p-k+X3270SIZE)%X3270SIZE;
			if (fa[q] >= 0) return q;
		}
		return -1;
	}

	/** Last position of the field holding p (the buffer's last on an unformatted screen). */
	private int field_end(int p)
	{
		if (field_start(p) < 0) return X3270SIZE-1;
		while (fa[inc(p)] < 0) p = inc(p);
		return p;
	}

	private boolean formatted()
	{
		return field_start(0) >= 0;
	}

	/** An attribute position, or a position in a protected field (s is its attribute position). */
	private boolean protected_at(int p, int s)
	{
		return fa[p] >= 0 || (s >= 0 && prot(fa[s]));
	}

	private static boolean prot(int f)
	{
		return f >= 0 && (f & 0x20) != 0;
	}

	private int inc(int p)
	{
		return (p+1)%X3270SIZE;
	}

	private int dec(int p)
	{
		return (p+X3270SIZE-1)%X3270SIZE;
	}

	private void fix_cursor()
	{
		cursor = (cursor%X3270SIZE+X3270SIZE)%X3270SIZE;
	}

	private boolean nvt_mode()
	{
		return tn.nvt_mode_flag || tn.sysreq_nvt_mode_flag;
	}

	private static boolean printable(int c)
	{
		return c >= 0x20 && c <= 0xFF && (c < 0x7F || c >= 0xA0);
	}

	/**
	 * Queues the line typed in an NVT mode as one TN3270E message with IAC doubled and IAC EOR
	 * at the end: SSCP-LU-DATA in EBCDIC, or NVT-DATA in ASCII ending in CR LF.
	 */
	public void nvt_enter()
	{
		boolean sscp = tn.sysreq_nvt_mode_flag;
		if (!sscp && !tn.nvt_mode_flag) return;
		out.write(sscp ? 0x07 : 0x05);
		for (int k = 0; k < 4; k++)
		{
			out.write(0);
		}
		String line = sscp ? nvt_line.toString() : nvt_line+"\r\n";
		for (int k = 0; k < line.length(); k++)
		{
			int c = line.charAt(k) & 0xFF;
			int b = sscp ? a2e[c] : c;
			if (b == 0xFF) out.write(0xFF);
			out.write(b);
		}
		out.write(0xFF);
		out.write(0xEF);
		nvt_line.setLength(0);
		write("\r\n");
	}

	/** Types the user into the first unprotected field, the password into the next, then Enter. */
	public void autologin(String user, String password)
	{
		if (nvt_mode()) return;
		int first = next_unprotected(X3270SIZE-1);
		int second = next_unprotected(first);
		cursor = first;
		type_string(user);
		cursor = second;
		type_string(password);
		do_new_function_key(46);
	}

	private void type_string(String s)
	{
		for (int k = 0; k < s.length(); k++)
		{
			int c = s.charAt(k);
			if (printable(c)) type_char(a2e[c]);
		}
	}

	/** Copies the 3270 buffer into vram with the colour and highlight bits DotView reads. */
	public void update_vram()
	{
		int s = field_start(X3270SIZE-1);
		int f = s < 0 ? -1 : fa[s];
		for (int p = 0; p < X3270SIZE; p++)
		{
			int cell;
			if (fa[p] >= 0)
			{
				f = fa[p];
				cell = ' ' | colour(f, 0);
			}
			else
			{
				int v = buf[p];
				boolean hidden = f >= 0 && (f & 0x0C) == 0x0C;
				cell = (hidden ? ' ' : display(v)) | colour(f, v) | highlight(f, v);
			}
			vram.rawwrite(cell, p/WIDTH3270+1, p%WIDTH3270+1);
		}
		if (myconfig.param_hotspot)
		{
			for (int y = 1; y <= HEIGHT3270; y++)
			{
				mark_hotspots(vram.read_line(y));
			}
		}
	}

	/**
	 * Colour 1..7 at bit 20: the character's SA colour, else the field's, else from protection
	 * and intensity.
	 */
	private static int colour(int f, int v)
	{
		int c = (v >> 8) & 0xFF;
		if ((c < 0xF1 || c > 0xF7) && f >= 0) c = (f >> 8) & 0xFF;
		if (c < 0xF1 || c > 0xF7)
		{
			boolean bright = f >= 0 && (f & 0x0C) == 0x08;
			c = prot(f) ? (bright ? 0xF7 : 0xF1) : (bright ? 0xF2 : 0xF4);
		}
		return (c-0xF0) << 20;
	}

	private static int highlight(int f, int v)
	{
		int h = (v >> 16) & 0xFF;
		if (h < 0xF1 && f >= 0) h = (f >> 16) & 0xFF;
		switch (h)
		{
			case 0xF1: return 0x20000;	// blink
			case 0xF2: return 0x40000;	// reverse
			case 0xF4: return 0x80000;	// underscore
			default: return 0;
		}
	}

	/** The Latin-1 character shown for a buffer position; nulls and controls show as blanks. */
	private int display(int v)
	{
		int e = v & 0xFF;
		if ((v & GE) != 0)
		{
			// line drawing characters of the graphic escape set
			switch (e)
			{
				case 0x85: return '|';
				case 0xA2: return '-';
				case 0xC4: case 0xC5: case 0xC6: case 0xC7:
				case 0xD3: case 0xD4: case 0xD5: case 0xD6: case 0xD7: return '+';
				default: break;
			}
		}
		if (e == DUP) return '*';
		if (e == FM) return ';';
		int c = e2a[e];
		return printable(c) ? c : ' ';
	}

	/**
	 * Marks the F and the digits of labels such as "F3=Exit" or "PF12" (1 to 24, standing alone)
	 * for DotView's tap handling.
	 */
	private void mark_hotspots(int[] line)
	{
		for (int x = 1; x <= WIDTH3270; x++)
		{
			if ((line[x] & 0xFF) != 'F') continue;
			int b = x-1;
			if (b >= 1 && (line[b] & 0xFF) == 'P') b--;
			if (b >= 1 && Character.isLetterOrDigit(line[b] & 0xFF)) continue;
			int d = 0;
			int value = 0;
			while (d < 2 && x+d+1 <= WIDTH3270 && Character.isDigit(line[x+d+1] & 0xFF))
			{
				value = value*10+(line[x+d+1] & 0xFF)-'0';
				d++;
			}
			int after = x+d+1;
			if (value < 1 || value > 24) continue;
			if (after <= WIDTH3270 && Character.isLetterOrDigit(line[after] & 0xFF)) continue;
			for (int k = x; k <= x+d; k++)
			{
				line[k] |= 0x08000000;
			}
		}
	}

	/** The status line: connection, LU name, lock or input error, insert mode, cursor row/column. */
	public String getdisp25(boolean online)
	{
		StringBuilder s = new StringBuilder(online ? "Online" : "Offline");
		if (tn.myluname != null && tn.myluname.length() > 0)
		{
			s.append("  LU ").append(tn.myluname);
		}
		if (keyboard_bug)
		{
			s.append("  X ").append(bug_text);
		}
		else if (!keyboard_open)
		{
			s.append("  X SYSTEM");
		}
		if (insert_mode)
		{
			s.append("  INSERT");
		}
		if (s.length() > 58) s.setLength(58);
		while (s.length() < 60)
		{
			s.append(' ');
		}
		int pos = get_peger();
		s.append(String.valueOf(1000+(pos >> 8)).substring(1)).append('/')
			.append(String.valueOf(1000+(pos & 0xFF)).substring(1));
		return s.toString();
	}
}
