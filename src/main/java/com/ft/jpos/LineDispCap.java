/*
 * Describes the 2-row, 20-column display: the fixed capability values that the service reports,
 * and the bytes of each command. The query and cursor-move commands are static, so they can be
 * sent without an instance. lineDispCapFactory builds an instance from the ID that answered the
 * query. An instance holds only that ID; every other value is a constant.
 */
package com.ft.jpos;

import jpos.LineDisplayConst;

/**
 * @brief Capabilities and command bytes of the display.
 * 
 * The display is a 2 x 20 serial customer display with the ESC/POS
 * customer-display command set. The ID query, read-data and checksum
 * commands are this display's own.
 */
public class LineDispCap
{
	/** ID the display answers to the query; getDeviceType keeps its first 19 bytes. */
	private String devID;

	private LineDispCap(String devID)
	{
		this.devID = devID;
	}

	/**
	 * Builds the capabilities of the display that answered with this ID,
	 * whole (20 bytes) or as the 19 bytes that getDeviceType keeps.
	 */
	public static LineDispCap lineDispCapFactory(String devID)
	{
		// Keeps at most 19 characters: a 20-character ID loses its last character, and a shorter
		// one is kept whole. A null devID throws NullPointerException.
		return new LineDispCap(devID.substring(0, Math.min(devID.length(), 19)));
	}

	/** US ? : the display answers with its 20-byte ID. */
	public static byte[] ftQuery()
	{
		return new byte[] { 0x1f, 0x3f };
	}

	/** US $ : followed by column+1 and row+1. */
	public static byte[] moveCursor()
	{
		// For row 1 and column 3 the full command is 1f 24 04 02, the same bytes that
		// TestDisplay.move builds.
		return new byte[] { 0x1f, 0x24 };
	}

	public String deviceID()		{ return devID; }
	public String deviceDesc()		{ return "2 x 20 serial customer display"; }
	public int deviceRows()			{ return 2; }
	public int deviceColumns()		{ return 20; }

	/** ESC @ */
	public byte[] reset()					{ return new byte[] { 0x1b, 0x40 }; }
	/** CLR */
	public byte[] clearDisplay()			{ return new byte[] { 0x0c }; }
	/** HOME */
	public byte[] cursorHome()				{ return new byte[] { 0x0b }; }
	/** US C 0 */
	public byte[] makeCursorInvisible()		{ return new byte[] { 0x1f, 0x43, 0x00 }; }
	/** US C 1 */
	public byte[] makeCursorBlock()			{ return new byte[] { 0x1f, 0x43, 0x01 }; }
	/** ENQ : the display answers with the byte under its cursor. */
	public byte readData()					{ return 0x05; }
	/** US @ : the display shows its firmware checksum. */
	public byte[] displayCheckSum()			{ return new byte[] { 0x1f, 0x40 }; }

	public int getCapBlink()				{ return LineDisplayConst.DISP_CB_BLINKALL; }
	public boolean getCapBlinkRate()		{ return true; }
	public boolean getCapBrightness()		{ return true; }
	public int getCapCharacterSet()			{ return LineDisplayConst.DISP_CCS_KANA; }
	/**
	 * DISP_CCT_NONE is 0, so the value equals DISP_CCT_BLOCK. Hiding the cursor is still done with
	 * makeCursorInvisible.
	 */
	public int getCapCursorType()			{ return LineDisplayConst.DISP_CCT_NONE | LineDisplayConst.DISP_CCT_BLOCK; }
	public boolean getCapCustomGlyph()		{ return true; }
	public boolean getCapDescriptors()		{ return false; }
	public boolean getCapHMarquee()			{ return true; }
	public boolean getCapICharWait()		{ return true; }
	/**
	 * Single read-back: one byte comes back for each readData sent, as DeviceTest expects.
	 */
	public int getCapReadBack()				{ return LineDisplayConst.DISP_CRB_SINGLE; }
	public int getCapReverse()				{ return LineDisplayConst.DISP_CR_NONE; }
	public boolean getCapVMarquee()			{ return true; }
}
