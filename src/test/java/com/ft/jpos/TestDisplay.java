/*
 * Plays the display on the far side of a socat pty pair. The service opens the service link named
 * in the generated jpos.xml, and the test reads and writes the display link. A daemon reader
 * thread records every byte with its arrival time, wakes any waiter, and answers the ID query and
 * read-data. expect and next consume the record in order through taken, so each check sees only
 * bytes not yet consumed. The record, times and taken are guarded by this object's monitor.
 */
package com.ft.jpos;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The test's side of a socat pty pair: records what the service sends, and
 * answers the ID query and read-data as the display does.
 */
class TestDisplay implements AutoCloseable
{
	/**
	 * Twenty characters, of which CAP keeps the first 19.
	 */
	static final String ID		=	"PN:4FMVD00V1400(016)";
	static final File DIR		=	new File("target/pty").getAbsoluteFile();
	static final File LOG		=	new File(DIR, "service.log");
	static final LineDispCap CAP	=	LineDispCap.lineDispCapFactory(ID);

	static {
		// jpos.xml of the tests: the entry LineDisplay on this pair, NoPort on no port.
		try {
			// The first %s takes the logical name and the second the port path; LogFile points at
			// LOG so that OpenCloseTest can read the log.
			DIR.mkdirs();
			String entry = "<JposEntry logicalName=\"%s\"><creation factoryClass=\"com.ft.jpos.DeviceServiceFactory\""
				+ " serviceClass=\"com.ft.jpos.LineDisplayService\"/><vendor name=\"FT\" url=\"\"/><jpos category=\"LineDisplay\" version=\"1.6\"/>"
				+ "<product description=\"test\" name=\"test\" url=\"\"/><prop name=\"LogFile\" value=\"" + LOG + "\"/>"
				+ "<prop name=\"LogLevel\" type=\"Integer\" value=\"3\"/><prop name=\"Port\" value=\"%s\"/>"
				+ "<prop name=\"Baud\" type=\"Integer\" value=\"9600\"/></JposEntry>";
			File xml = new File(DIR, "jpos.xml");
			// LineDisplay uses the service link of the pair; NoPort uses "none", which nothing
			// creates.
			Files.writeString(xml.toPath(), "<JposEntries>" + String.format(entry, "LineDisplay", new File(DIR, "service"))
				+ String.format(entry, "NoPort", new File(DIR, "none")) + "</JposEntries>");
			// The JavaPOS loader takes its entries from this file, so this must run before any
			// open.
			System.setProperty("jpos.config.populatorFile", xml.getPath());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The ID that the query gets, or null for no answer. */
	volatile byte[] id			=	ID.getBytes();
	/** The byte that read-data gets, or -1 for no answer. */
	volatile int readBack		=	-1;

	private final Process socat;
	private final FileInputStream in;
	private final FileOutputStream out;
	private final ByteArrayOutputStream received	=	new ByteArrayOutputStream();
	private final List<Long> times	=	new ArrayList<Long>();
	private int taken				=	0;

	TestDisplay() throws Exception
	{
		File service = new File(DIR, "service"), display = new File(DIR, "display");
		// Links left from an earlier run are deleted, so the wait below only succeeds for this
		// socat's links.
		service.delete();
		display.delete();
		// raw,echo=0 stops the ptys from echoing or translating bytes, so the record holds exactly
		// what the service wrote.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + service, "pty,raw,echo=0,link=" + display).start();
		// Waits up to 50 × 100 ms = 5 s for both links; if they still do not exist, opening the
		// streams below throws FileNotFoundException.
		for (int i = 0; i < 50 && !(service.exists() && display.exists()); i++)
			Thread.sleep(100);
		in = new FileInputStream(display);
		out = new FileOutputStream(display);
		Thread reader = new Thread(this::read);
		// A daemon thread, so a reader blocked in read does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	private void read()
	{
		byte[] query = LineDispCap.ftQuery();
		try {
			for (int b; (b = in.read()) >= 0; )
			{
				byte[] all;
				synchronized (this) {
					received.write(b);
					times.add(System.nanoTime());
					// The copy is taken inside the lock, so the answers below are written without
					// holding it.
					all = received.toByteArray();
					notifyAll();
				}
				// Only the last two bytes are compared, so the query is answered even in the
				// middle of other output; while fewer than two bytes are recorded the tail is
				// shorter and cannot match.
				byte[] tail = Arrays.copyOfRange(all, Math.max(0, all.length - query.length), all.length);
				// id and readBack are volatile because the tests change them from their own thread
				// while this loop runs.
				if (id != null && Arrays.equals(tail, query))
					out.write(id);
				// b is 0 to 255, so it matches readData's 0x05 exactly; write(int) sends the low
				// byte of readBack.
				if (readBack >= 0 && b == CAP.readData())
					out.write(readBack);
			}
		} catch (IOException e) {
			// the pair is closed
		}
	}

	/** Waits up to 2 s for as many bytes as expected and asserts that they are the next ones sent. */
	synchronized void expect(byte[]... parts) throws InterruptedException
	{
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		for (byte[] part : parts)
			expected.writeBytes(part);
		byte[] next = next(expected.size(), 2000);
		assertArrayEquals("sent " + WindowControl.bytesToHex(next), expected.toByteArray(), next);
	}

	/** The next count bytes that arrive within ms, fewer if no more came. */
	synchronized byte[] next(int count, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		// read notifies on every byte. Math.max(1, ...) avoids wait(0), which would wait with no
		// time limit.
		while (received.size() < taken + count && System.currentTimeMillis() < end)
			wait(Math.max(1, end - System.currentTimeMillis()));
		byte[] all = received.toByteArray();
		byte[] next = Arrays.copyOfRange(all, taken, Math.min(all.length, taken + count));
		// Advances only past what was returned, so after a short read the missing bytes are left
		// for the next call.
		taken += next.length;
		return next;
	}

	/** Arrival time in ms of the byte at this index of all received. */
	synchronized long time(int index)
	{
		// Converts nanoseconds to milliseconds; the index counts from the first byte ever
		// received, not from taken.
		return times.get(index) / 1000000;
	}

	synchronized int taken()
	{
		return taken;
	}

	static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte)values[i];
		return b;
	}

	static byte[] concat(byte[] a, byte[] b)
	{
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** US $ to a 0-based row and column. */
	static byte[] move(int row, int column)
	{
		// Row 0 and column 0 give 1f 24 01 01.
		return bytes(0x1f, 0x24, column + 1, row + 1);
	}

	public void close() throws Exception
	{
		// Destroying socat closes the pty pair, which ends the reader's loop through an
		// IOException or end of stream.
		socat.destroy();
		socat.waitFor();
		in.close();
		out.close();
	}
}
