/*
 * Checks timed output. The inter-character wait is measured from the arrival times TestDisplay
 * records, and each marquee type and format is checked by the frames expected on the wire. Each
 * marquee test begins with startMarquee, which keeps the order INIT, text, format, unit wait,
 * type. Each ends with assertStops, which turns the marquee off and asserts that output stops.
 */
package com.ft.jpos;

import static com.ft.jpos.TestDisplay.concat;
import static com.ft.jpos.TestDisplay.move;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jpos.JposConst;
import jpos.LineDisplayConst;

/** Marquee and teletype. */
public class MotionTest extends EnabledDisplayTest
{
	/**
	 * Exactly 20 characters, one full row, so frames of these rows need no padding.
	 */
	private static final String ROW0	=	"ABCDEFGHIJKLMNOPQRST";
	private static final String ROW1	=	"abcdefghijklmnopqrst";

	@Test
	public void teletypeSendsOneByteAtATime() throws Exception
	{
		lineDisplay.setInterCharacterWait(100);
		// The 4 bytes of the move come first, so start indexes the first letter.
		int start = display.taken() + 4;
		lineDisplay.displayText("HELLO", 0);
		display.expect(move(0, 0), text("HELLO", 0));
		for (int i = start + 1; i < start + 5; i++)
			assertTrue("byte " + i + " came too soon", display.time(i) - display.time(i - 1) >= 80);

		lineDisplay.setInterCharacterWait(0);
		start = display.taken() + 4;
		lineDisplay.displayText(" WORLD", 0);
		display.expect(move(0, 5), text(" WORLD", 0));
		// With no wait, the six letters at start to start + 5 arrive within 50 ms.
		assertTrue("not sent whole", display.time(start + 5) - display.time(start) < 50);
	}

	/** INIT, the text, the format, then the marquee type. */
	private void startMarquee(String text, int marqueeType, int marqueeFormat) throws Exception
	{
		// INIT comes first, because any type set before INIT is refused, as the last test shows.
		lineDisplay.setMarqueeType(LineDisplayConst.DISP_MT_INIT);
		lineDisplay.displayText(text, 0);
		lineDisplay.setMarqueeFormat(marqueeFormat);
		lineDisplay.setMarqueeUnitWait(10);
		// The type is set last; the frames start after it, with the text, format and 10 ms unit
		// wait already in place.
		lineDisplay.setMarqueeType(marqueeType);
	}

	/** Two full rows; the tab between them is dropped. */
	private void startMarquee(int marqueeType, int marqueeFormat) throws Exception
	{
		// The tab separates the two rows and is never drawn itself.
		startMarquee(ROW0 + "\t" + ROW1, marqueeType, marqueeFormat);
	}

	private static byte[] frame(String row0, String row1)
	{
		// A frame redraws both rows, each after its own move.
		return concat(concat(move(0, 0), row0.getBytes()), concat(move(1, 0), row1.getBytes()));
	}

	private void assertStops() throws Exception
	{
		lineDisplay.setMarqueeType(LineDisplayConst.DISP_MT_NONE);
		// The sleep lets a frame already under way finish. next(10000, 0) takes whatever has
		// arrived without waiting, and the final check waits 300 ms for any further byte.
		Thread.sleep(250);
		display.next(10000, 0);
		assertEquals(0, display.next(1, 300).length);
	}

	@Test
	public void marqueeUpSwapsTheRows() throws Exception
	{
		startMarquee(LineDisplayConst.DISP_MT_UP, LineDisplayConst.DISP_MF_WALK);
		// WALK: the first row enters from the bottom, then the rows turn.
		display.expect(concat(move(1, 0), ROW0.getBytes()), frame(ROW0, ROW1),
			frame(ROW0, ROW1), frame(ROW1, ROW0), frame(ROW0, ROW1));
		assertStops();
	}

	@Test
	public void marqueeDownSwapsTheRows() throws Exception
	{
		startMarquee(LineDisplayConst.DISP_MT_DOWN, LineDisplayConst.DISP_MF_PLACE);
		// Each frame is drawn from the last row up.
		display.expect(concat(move(1, 0), ROW1.getBytes()), concat(move(0, 0), ROW0.getBytes()),
			concat(move(1, 0), ROW0.getBytes()), concat(move(0, 0), ROW1.getBytes()));
		assertStops();
	}

	@Test
	public void marqueeLeftShiftsTheRows() throws Exception
	{
		startMarquee(LineDisplayConst.DISP_MT_LEFT, LineDisplayConst.DISP_MF_PLACE);
		// PLACE starts from the full frame; each left step moves the first character of each row
		// to its end.
		display.expect(frame(ROW0, ROW1), frame(ROW0.substring(1) + "A", ROW1.substring(1) + "a"));
		assertStops();
	}

	@Test
	public void marqueeLeftFillsShortRowsWithSpaces() throws Exception
	{
		startMarquee("Hi\nYo", LineDisplayConst.DISP_MT_LEFT, LineDisplayConst.DISP_MF_WALK);
		// Short rows are padded with spaces to all 20 columns, so the shift rotates the whole
		// width.
		String row0 = String.format("%-20s", "Hi"), row1 = String.format("%-20s", "Yo");
		// WALK: the rows enter from the right, one column a frame; then the loop shifts them.
		for (int i = 1; i < 20; i++)
			display.expect(concat(move(0, 20 - i), row0.substring(0, i).getBytes()),
				concat(move(1, 20 - i), row1.substring(0, i).getBytes()));
		// After the walk-in, one shift moves "H" and "Y" from the front to the last column.
		display.expect(frame(row0, row1), frame(row0.substring(1) + "H", row1.substring(1) + "Y"));
		assertStops();
	}

	@Test
	public void marqueeTypeAfterInitAgainStopsTheOldMarquee() throws Exception
	{
		startMarquee(LineDisplayConst.DISP_MT_UP, LineDisplayConst.DISP_MF_PLACE);
		display.expect(frame(ROW0, ROW1));
		lineDisplay.setMarqueeType(LineDisplayConst.DISP_MT_INIT);
		lineDisplay.setMarqueeType(LineDisplayConst.DISP_MT_DOWN);
		Thread.sleep(300);
		// Exactly one thread whose class is MarqueeThread remains, so the old marquee ended when
		// INIT was set again.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream()
			.filter(thread -> thread.getClass().getSimpleName().equals("MarqueeThread")).count());
		assertStops();
	}

	@Test
	public void marqueeRefusesTypeBeforeInitAndTooFewRows() throws Exception
	{
		// UP before any INIT is refused.
		assertError(JposConst.JPOS_E_ILLEGAL, () -> lineDisplay.setMarqueeType(LineDisplayConst.DISP_MT_UP));
		lineDisplay.setMarqueeType(LineDisplayConst.DISP_MT_INIT);
		lineDisplay.displayText(ROW0, 0);
		// With only one row of text, setting the format is refused.
		assertError(JposConst.JPOS_E_ILLEGAL, () -> lineDisplay.setMarqueeFormat(LineDisplayConst.DISP_MF_PLACE));
	}
}
