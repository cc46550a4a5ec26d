/*
 * Starts from the open, claimed and enabled display that EnabledDisplayTest sets up. Each test
 * checks the exact bytes that reach the display end of the pair and the error codes of refused
 * calls.
 */
package com.ft.jpos;

import static com.ft.jpos.TestDisplay.bytes;
import static com.ft.jpos.TestDisplay.move;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jpos.JposConst;
import jpos.LineDisplayConst;

/** Claim, cursor, read-back, glyphs, health, directIO and capabilities. */
public class DeviceTest extends EnabledDisplayTest
{
	@Test
	public void claimEnableAndRelease() throws Exception
	{
		// After release, a display call fails as not claimed; after claiming again, it still fails
		// as disabled until enabled.
		lineDisplay.release();
		assertError(JposConst.JPOS_E_NOTCLAIMED, () -> lineDisplay.displayText("x", 0));
		lineDisplay.claim(JposConst.JPOS_FOREVER);
		assertError(JposConst.JPOS_E_DISABLED, () -> lineDisplay.displayText("x", 0));
		lineDisplay.setDeviceEnabled(true);
		lineDisplay.displayText("x", 0);
		// The refused calls sent nothing, or the next bytes would not begin with this move.
		display.expect(move(0, 0), text("x", 0));
	}

	@Test
	public void cursorMovesAndChangesType() throws Exception
	{
		lineDisplay.setCursorRow(1);
		lineDisplay.setCursorColumn(3);
		// Each cursor setter sends a move at once: row 1 keeps column 0, then column 3 keeps row
		// 1.
		display.expect(move(1, 0), move(1, 3));
		lineDisplay.setCursorType(LineDisplayConst.DISP_CT_NONE);
		lineDisplay.setCursorType(LineDisplayConst.DISP_CT_BLOCK);
		display.expect(cap.makeCursorInvisible(), cap.makeCursorBlock());
		// Only the two types that getCapCursorType reports are accepted.
		assertError(JposConst.JPOS_E_ILLEGAL, () -> lineDisplay.setCursorType(LineDisplayConst.DISP_CT_HALFBLOCK));
	}

	@Test
	public void readCharacterAtCursorReadsTheDisplay() throws Exception
	{
		int[] data = new int[1];
		// 0x82 reads back as 130, which shows that the answer is taken as unsigned.
		display.readBack = 0x82;
		lineDisplay.setCursorColumn(2);
		lineDisplay.readCharacterAtCursor(data);
		// The move appears twice, once from setCursorColumn and again from readCharacterAtCursor
		// before the ENQ, so the read happens at the cursor the service holds.
		display.expect(move(0, 2), move(0, 2), bytes(cap.readData()));
		assertEquals(130, data[0]);
		display.readBack = -1;
		// With no answer, the read fails with JPOS_E_FAILURE rather than leaving a value in data.
		assertError(JposConst.JPOS_E_FAILURE, () -> lineDisplay.readCharacterAtCursor(data));
	}

	@Test
	public void defineGlyphPacksThePixels() throws Exception
	{
		// Row 0 full: its five bits land in bytes 5 to 7.
		lineDisplay.defineGlyph(0x80, new byte[] { 0x1f, 0, 0, 0, 0, 0, 0 });
		display.expect(bytes(0x1b, 0x26, 0x01, 0x80, 0x01, 0x11, 0x11, 0x01, 0, 0));
	}

	@Test
	public void checkHealthQueriesOrShowsTheChecksum() throws Exception
	{
		lineDisplay.checkHealth(JposConst.JPOS_CH_INTERNAL);
		lineDisplay.checkHealth(JposConst.JPOS_CH_EXTERNAL);
		// INTERNAL sends the ID query again; EXTERNAL only asks the display to show its checksum.
		display.expect(LineDispCap.ftQuery(), cap.displayCheckSum());
		assertError(JposConst.JPOS_E_ILLEGAL, () -> lineDisplay.checkHealth(JposConst.JPOS_CH_INTERACTIVE));
		display.id = null;
		// With the ID answer turned off, the internal check fails with JPOS_E_ILLEGAL.
		assertError(JposConst.JPOS_E_ILLEGAL, () -> lineDisplay.checkHealth(JposConst.JPOS_CH_INTERNAL));
	}

	@Test
	public void directIOSendsTheData() throws Exception
	{
		// directIO with command 0 sends the low byte of each int unchanged.
		lineDisplay.directIO(0, new int[] { 0x1f, 0x58, 0x02 }, null);
		display.expect(bytes(0x1f, 0x58, 0x02));
	}

	@Test
	public void capabilitiesAreTheDisplays() throws Exception
	{
		assertEquals(2, lineDisplay.getDeviceRows());
		assertEquals(20, lineDisplay.getDeviceColumns());
		assertEquals(LineDisplayConst.DISP_CB_BLINKALL, lineDisplay.getCapBlink());
		// This equality holds only because DISP_CCT_NONE is 0.
		assertEquals(LineDisplayConst.DISP_CCT_BLOCK, lineDisplay.getCapCursorType());
		assertEquals(LineDisplayConst.DISP_CRB_SINGLE, lineDisplay.getCapReadBack());
		assertEquals(LineDisplayConst.DISP_CR_NONE, lineDisplay.getCapReverse());
		assertTrue(lineDisplay.getCapBlinkRate() && lineDisplay.getCapBrightness() && lineDisplay.getCapCustomGlyph()
			&& lineDisplay.getCapHMarquee() && lineDisplay.getCapVMarquee() && lineDisplay.getCapICharWait());
		assertFalse(lineDisplay.getCapDescriptors());
	}
}
