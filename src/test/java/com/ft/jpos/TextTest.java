/*
 * Checks the text path through the service by the bytes on the wire and by the properties read
 * back. It covers the cursor kept between calls, the blink rate, windows, scrolling and refresh,
 * the brightness levels and the character-set encoding.
 */
package com.ft.jpos;

import static com.ft.jpos.TestDisplay.bytes;
import static com.ft.jpos.TestDisplay.move;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jpos.JposConst;
import jpos.LineDisplayConst;

/** Text, scrolling, windows, brightness, blink rate and character set. */
public class TextTest extends EnabledDisplayTest
{
	@Test
	public void displayTextAdvancesTheCursorAndBlinks() throws Exception
	{
		lineDisplay.displayText("Hello", LineDisplayConst.DISP_DT_NORMAL);
		// Each displayText first moves to the held cursor: after "Hello" the cursor is at column
		// 5, and after " World" it is at 5 + 6 = 11.
		display.expect(move(0, 0), text("Hello", 0));
		lineDisplay.displayText(" World", LineDisplayConst.DISP_DT_NORMAL);
		display.expect(move(0, 5), text(" World", 0));
		assertEquals(11, lineDisplay.getCursorColumn());

		lineDisplay.setBlinkRate(200);
		// 200 is sent as its value, 0xc8; 300 is refused.
		display.expect(bytes(0x1f, 0x45, 0xc8));
		assertError(JposConst.JPOS_E_ILLEGAL, () -> lineDisplay.setBlinkRate(300));
		lineDisplay.displayText("!", LineDisplayConst.DISP_DT_BLINK);
		// BLINK appends the stored rate, 200, instead of 0.
		display.expect(move(0, 11), text("!", 200));
	}

	@Test
	public void displayTextAtPlacesTextWithinTheWindow() throws Exception
	{
		lineDisplay.displayTextAt(1, 3, "Hi", LineDisplayConst.DISP_DT_NORMAL);
		display.expect(move(1, 3), text("Hi", 0));
		// Row 5 lies outside the 2-row window.
		assertError(JposConst.JPOS_E_ILLEGAL, () -> lineDisplay.displayTextAt(5, 0, "x", 0));
	}

	@Test
	public void clearTextClearsAndHomes() throws Exception
	{
		lineDisplay.displayText("Hello", 0);
		display.expect(move(0, 0), text("Hello", 0));
		lineDisplay.clearText();
		// Clear sends CLR then HOME and sets the held cursor back to row 0, column 0.
		display.expect(cap.clearDisplay(), cap.cursorHome());
		assertEquals(0, lineDisplay.getCursorColumn());
		assertEquals(0, lineDisplay.getCursorRow());
	}

	@Test
	public void scrollTextRedrawsTheText() throws Exception
	{
		// The bracket is text, not a pattern, when a scroll clears the buffer.
		byte[][] expected = {
			move(0, 0),												// UP from the first row: cleared
			TestDisplay.concat(move(1, 0), "HE(LO".getBytes()),	// DOWN
			TestDisplay.concat(move(0, 0), "E(LO".getBytes()),	// LEFT
			TestDisplay.concat(move(0, 1), "HE(LO".getBytes()) };	// RIGHT
		// DISP_ST_UP to DISP_ST_RIGHT run 1 to 4 in a row, so direction - 1 indexes expected.
		for (int direction = LineDisplayConst.DISP_ST_UP; direction <= LineDisplayConst.DISP_ST_RIGHT; direction++)
		{
			lineDisplay.clearText();
			lineDisplay.displayText("HE(LO", 0);
			display.expect(cap.clearDisplay(), cap.cursorHome(), move(0, 0), text("HE(LO", 0));
			lineDisplay.scrollText(direction, 1);
			// Every scroll clears the display and then redraws only what is left in the window.
			display.expect(cap.clearDisplay(), expected[direction - 1]);
		}
		lineDisplay.refreshWindow(0);
		// After the last scroll, RIGHT, the text sits at column 1, and the refresh redraws it with
		// the blink suffix.
		display.expect(move(0, 1), text("HE(LO", 0));
		// DOWN twice: the second row, then cleared; LEFT on the cleared buffer does nothing.
		lineDisplay.scrollText(LineDisplayConst.DISP_ST_DOWN, 1);
		display.expect(cap.clearDisplay(), TestDisplay.concat(move(1, 1), "HE(LO".getBytes()));
		lineDisplay.scrollText(LineDisplayConst.DISP_ST_DOWN, 1);
		display.expect(cap.clearDisplay(), move(0, 0));
		lineDisplay.scrollText(LineDisplayConst.DISP_ST_LEFT, 1);
	}

	@Test
	public void brightnessMapsToTheFourLevels() throws Exception
	{
		lineDisplay.setDeviceBrightness(45);
		// 45 is sent as level 3 and reads back as 60, the value of that level rather than the
		// value asked for.
		display.expect(bytes(0x1f, 0x58, 3));
		assertEquals(60, lineDisplay.getDeviceBrightness());
	}

	@Test
	public void characterSetEncodesTheText() throws Exception
	{
		lineDisplay.setCharacterSet(1252);
		lineDisplay.displayText("é", 0);
		// In code page 1252 "é" is the single byte 0xe9; text("", 0) adds only US E 0.
		display.expect(move(0, 0), bytes(0xe9), text("", 0));
		lineDisplay.setCharacterSet(866);
		// 999 is refused and leaves 866 in force.
		assertError(JposConst.JPOS_E_ILLEGAL, () -> lineDisplay.setCharacterSet(999));
		assertEquals(866, lineDisplay.getCharacterSet());
		lineDisplay.displayText("Ж", 0);
		// In code page 866 "Ж" is 0x86; the cursor is at column 1 because "é" took one column.
		display.expect(move(0, 1), bytes(0x86), text("", 0));
		lineDisplay.setCharacterSet(437);
	}

	@Test
	public void windowsAreCreatedSelectedAndDestroyed() throws Exception
	{
		// 3 rows by 21 columns is larger than the 2 × 20 display, so it is refused.
		assertError(JposConst.JPOS_E_ILLEGAL, () -> lineDisplay.createWindow(0, 0, 3, 21, 3, 21));
		lineDisplay.createWindow(1, 0, 1, 10, 1, 10);
		// A newly created window becomes the current one.
		assertEquals(1, lineDisplay.getCurrentWindow());
		assertEquals(1, lineDisplay.getRows());
		assertEquals(10, lineDisplay.getColumns());
		lineDisplay.createWindow(0, 0, 1, 5, 1, 5);
		lineDisplay.setCurrentWindow(1);
		lineDisplay.destroyWindow();
		// The main window is current again, and window 2 keeps its number.
		assertEquals(0, lineDisplay.getCurrentWindow());
		// Window 0 covers the full 2 × 20 display.
		assertEquals(2, lineDisplay.getRows());
		assertEquals(20, lineDisplay.getColumns());
		lineDisplay.setCurrentWindow(2);
		assertEquals(5, lineDisplay.getColumns());
		// Window 1 was destroyed, so selecting it is refused, while window 2 is still reachable by
		// its number.
		assertError(JposConst.JPOS_E_ILLEGAL, () -> lineDisplay.setCurrentWindow(1));
	}
}
