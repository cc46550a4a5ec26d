/*
 * STAND-IN for the 2 x 20 serial customer display, not the device itself.
 * 
 * Reads what the service sends on one end of a socat pty pair, acts on the
 * commands that LineDispCap defines and prints its screen after each change.
 * 
 * Run: java stubs/CustomerDisplay.java <pty path> [20-byte ID]
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.TreeSet;

public class CustomerDisplay
{
	private static final int ROWS		=	2;
	private static final int COLUMNS	=	20;

	private final byte[][] screen	=	new byte[ROWS][COLUMNS];
	private int row, column, brightness, blinkRate;
	private boolean cursorOn;
	private final TreeSet<Integer> glyphs	=	new TreeSet<Integer>();

	private final FileInputStream in;
	private final FileOutputStream out;
	private final byte[] id;

	CustomerDisplay(String path, String id) throws IOException
	{
		in = new FileInputStream(path);
		out = new FileOutputStream(path);
		this.id = Arrays.copyOf(id.getBytes("ISO-8859-1"), 20);
		reset();
	}

	private void reset()
	{
		clear();
		cursorOn = true;
		brightness = 4;
		blinkRate = 0;
		glyphs.clear();
	}

	private void clear()
	{
		for (byte[] line : screen)
			Arrays.fill(line, (byte)' ');
		row = column = 0;
	}

	private int next() throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new IOException("port closed");
		return b;
	}

	private void answer(byte[] data) throws IOException
	{
		out.write(data);
		out.flush();
	}

	/** Acts on one command or printable byte. */
	private void command(int b) throws IOException
	{
		switch (b)
		{
		case 0x0c: // CLR
			clear();
			break;
		case 0x0b: // HOME
			row = column = 0;
			break;
		case 0x05: // read data: the byte under the cursor
			answer(new byte[] { screen[row][column] });
			break;
		case 0x1b: // ESC
			switch (next())
			{
			case 0x40: // ESC @ reset
				reset();
				break;
			case 0x26: // ESC & s code m, then 5 bytes of 35 pixels
				next();
				glyphs.add(next());
				for (int i = 0; i < 6; i++)
					next();
				break;
			}
			break;
		case 0x1f: // US
			switch (next())
			{
			case 0x24: // US $ x y: move, 1-based; outside the screen ignored
				int x = next(), y = next();
				if (x >= 1 && x <= COLUMNS && y >= 1 && y <= ROWS)
				{
					column = x - 1;
					row = y - 1;
				}
				break;
			case 0x43: // US C n: cursor off / on
				cursorOn = next() != 0;
				break;
			case 0x58: // US X n: brightness 1-4
				brightness = next();
				break;
			case 0x45: // US E n: blink rate, 0 off
				blinkRate = next();
				break;
			case 0x3f: // US ? : ID query
				answer(id);
				break;
			}
			break;
		default:
			if (b >= 0x20)
			{
				screen[row][column] = (byte)b;
				if (++column == COLUMNS)
				{
					column = 0;
					row = (row + 1) % ROWS;
				}
			}
		}
	}

	private void print()
	{
		Charset cp437 = Charset.forName("IBM437");
		StringBuilder s = new StringBuilder("+--------------------+\n");
		for (byte[] line : screen)
			s.append('|').append(new String(line, cp437)).append("|\n");
		s.append("+--------------------+\n");
		s.append("cursor row " + row + " column " + column + (cursorOn ? " on" : " off")
				+ ", brightness " + brightness + ", blink rate " + blinkRate + ", glyphs " + glyphs + "\n");
		System.out.print(s);
	}

	void run() throws IOException
	{
		print();
		while (true)
		{
			command(next());
			if (in.available() == 0)
				print();
		}
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1)
		{
			System.err.println("usage: java stubs/CustomerDisplay.java <pty path> [ID]");
			System.exit(2);
		}
		new CustomerDisplay(args[0], args.length > 1 ? args[1] : "PN:4FMVD00V1300(015)").run();
	}
}
