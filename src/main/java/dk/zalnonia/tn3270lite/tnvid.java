package dk.zalnonia.tn3270lite;

/**
 * Screen buffer with 1-based rows and columns. Each cell keeps the character in its low byte and
 * cur_attr from bit 8 up. cur_attr1 flags are 0x800 unprotected, 0x2000 underscore, 0x4000
 * reverse, 0x8000 increased and 0x20000 blink, the bit that DotView blinks and blink_in_use
 * looks for. d_status marks rows to redraw.
 */
public class tnvid {

  public int HEIGHT = 24;
  public int WIDTH = 80;
  private final int MAXWIDTH = 132;
  private int VRAM_MAX_Y = 43;
  private int cur_attr = 0;
  private int cur_attr1 = 0;
  private int[] vram_empty;      // used for scrolling

  public boolean[] d_status;

  int[][] vram;

  public boolean blink_in_use()
  {
		boolean res = false;
		int blinkvalue = 0x20000;
		// Scans rows 1 to 24. Setting x to 999 ends a row's scan at its first match.
		for (int y = 1; y <= 24; y++)
		{
			for (int x = 1; x <= WIDTH; x++)
			{
				if ((vram[y][x]&blinkvalue) == blinkvalue)
				{
					d_status[y] = true;
					res = true;
					x = 999;
				}
			}
		}
		return res;
	}

  /**
   * Only d_status is sized here, so init() must run before any write because vram and vram_empty
   * are null until then.
   */
  public tnvid() {
    d_status = new boolean[VRAM_MAX_Y+1];
  }

  public void clear_screen()
  {
    for (int y = 1; y <= VRAM_MAX_Y; y++)
    {
      for (int x = 1; x <= MAXWIDTH; x++)
      {
        vram[y][x] = 32;
      }
    }
    // clear the vram_empty data structure
    for (int x = 1; x <= MAXWIDTH; x++)
    {
      vram_empty[x] = 32;
    }

    for (int y = 1; y <= VRAM_MAX_Y; y++)
    {
      d_status[y] = true;
    }
  }

  public void init()
  {
    vram = new int[VRAM_MAX_Y+1][MAXWIDTH+1];
    for (int y = 1; y <= VRAM_MAX_Y; y++)
    {
      for (int x = 1; x <= MAXWIDTH; x++)
      {
        vram[y][x] = 32;
      }
    }
    // clear the vram_empty data structure
    vram_empty = new int[MAXWIDTH+1];
    for (int x = 1; x <= MAXWIDTH; x++)
    {
      vram_empty[x] = 32;
    }
    for (int y = 1; y <= VRAM_MAX_Y; y++)
    {
      d_status[y] = true;
    }
  }

 public void ged_set_attribute(int typer)
  {
    // Replaces any previous value and shifts it above the character byte. For example, 3 becomes
    // 0x300.
    cur_attr = typer << 8;
  }

 public void ged_underscore(boolean mode) {
   if (mode) {
     cur_attr1 |= 0x2000;
   } else {
     cur_attr1 &= ~0x2000;
   }
 }

 public void ged_blink(boolean mode) {
   if (mode) {
     cur_attr1 |= 0x20000;
   } else {
     cur_attr1 &= ~0x20000;
   }
 }

 public void ged_increased(boolean mode)
 {
   if (mode)
   {
     cur_attr1 |= 0x8000;
   }
   else
   {
     cur_attr1 &= ~0x8000;
   }
 }

 public void ged_reverse(boolean mode)
 {
   if (mode)
   {
     cur_attr1 |= 0x4000;
   }
   else
   {
     cur_attr1 &= ~0x4000;
   }
 }

 public void ged_do_protected(boolean mode)
 {
   // the bit is set when the field is not protected
   if (!mode)
   {
     cur_attr1 |= 0x800;
   }
   else
   {
     cur_attr1 &= ~0x800;
   }
 }


  public void write(char ch, int ycor, int xcor)
  {
    vram[ycor][xcor] = cur_attr | cur_attr1 | ch;
    d_status[ycor] = true;
  }

  public void ged_writeraw(char ch, int ycor, int xcor)
  {
    vram[ycor][xcor] = ch;
    d_status[ycor] = true;
  }

  public void rawwrite(int ch, int ycor, int xcor)
  {
    vram[ycor][xcor] = ch;
    d_status[ycor] = true;
   }

  public void write_small(char ch, int ycor, int xcor)
  {
    // Keeps the attribute bits and replaces only the character byte. The seven-digit mask also
    // clears bits 28 to 31.
    vram[ycor][xcor] = vram[ycor][xcor] & 0xfffff00;
    vram[ycor][xcor] = vram[ycor][xcor] | ch;
    d_status[ycor] = true;
  }

  public void fillline(int ycor,char ch,boolean mode)
  {
    // mode=true joker mode active
    int y = ycor;
    if (ch==' ')
    {
      // A space row is copied from vram_empty, covering columns 1 to WIDTH.
      System.arraycopy(vram_empty,1,vram[y],1,WIDTH);
    }
    else
    {
      for (int x = 1; x <= WIDTH; x++) {
        vram[y][x] = ch;
      }
    }
    // Column 0 is outside the displayed columns 1 to WIDTH and holds only this marker.
    if (mode) vram[y][0] = 0; // joker !!
    d_status[ycor] = true;
  }

  public void reset()
  {
    // Rows are not marked in d_status here, so no redraw is requested.
    for (int y = 1; y <= HEIGHT; y++)
    {
      System.arraycopy(vram_empty,1,vram[y],1,WIDTH);
    }
  }

  public void scroll_up()
  {
    // Each row takes the content of the row below. The top row is lost and the bottom row is
    // cleared.
    for (int y = 1;y < HEIGHT; y++)
    {
      System.arraycopy(vram[y+1],1,vram[y],1,WIDTH);
      d_status[y] = true;
    }
    fillline(HEIGHT,' ', true);
  }

  public int[] read_line(int ycor)
  {
    // Returns the live row array, so changes through it alter the screen without marking d_status.
    return vram[ycor];
  }

  public int read(int ycor,int xcor)
  {
  	return vram[ycor][xcor];
  }


}
