package com.ft.jpos;

import java.nio.charset.Charset;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;

/*
 * WindowControl
 * 
 * Defines a display window and a viewport onto it, and handles the
 * interaction with the controller: immediate display, teletype display
 * (one character at a time) and marquee.
 * 
 * The "Window" is a larger logical display; the Viewport is that area of
 * the window that maps to the physical display.
 * 
 * Marquee is accomplished by repeatedly paging the next line or column
 * into the Viewport.
 * 
 * Viewport Layout:
 * 
 * vp_Width  +---------------+ (devCol, devRow of physical display)
 *           |               |
 * vp_Height |               |
 *           |               |
 *           +---------------+ 
 *                              
 */
public class WindowControl {
	// Display Modes
	public static final int DISPLAY_IMMEDIATE = 0;
	public static final int DISPLAY_TELETYPE  = 1;
	public static final int DISPLAY_MARQUEE	 = 2;
	
	// Viewport variables based on the physical display. These also relate to the
	// area in the "window" should the viewport not be the same size.
	private int height;
	private	int width;
	private	int vpRow;
	private int vpColumn;
	private int vpHeight;
	private int vpWidth;
	
/** @param vpr Viewport row
 * 	@param vpc Viewport column
 *  @param vph Viewport height
 *  @param vpw Viewport width
 *  @param h The number of rows that the full window consists of
 *  @param w The number of columns that the full window consists of
 *  @param service the instantiated LineDisplayService object
 *  */
public WindowControl(int vpr, int vpc, int vph, int vpw, int h, int w, LineDisplayService service) throws JposException {
	this.service = service;
	// A window larger than the device in one dimension is allowed, since marquee scrolls along it;
	// it is rejected only when both dimensions are larger.
	if ((h > service.getLineDispCap().deviceRows()) && 
			(w > service.getLineDispCap().deviceColumns())) {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, 
				"Window greater than device in more than one dimension");
	}
	vpRow = vpr;
	vpColumn = vpc;
	vpHeight = vph;
	vpWidth =  vpw;
	height = h;
	width = w;
}

public void setWindowBuffer(String windowBuffer) {
	// The lines below are split from the cleaned text.
	windowBuffer = cleanText(windowBuffer);
	// Clear any text in the existing window if zero length string
	if (windowBuffer.length() == 0) {
		if (windowLines != null) {
			windowLines.removeAllElements();
		}
		return;
	}

	this.windowBuffer = windowBuffer;
	if (windowLines != null) {
		windowLines.removeAllElements();
	} else {
		windowLines = new Vector<String>();
	}
	
	// Split the text into lines at each newline or at the window width
	StringBuffer working = new StringBuffer();
	// A line is closed at '\n', which is consumed, or when it reaches the window width, where the
	// current character is not consumed and starts the next line. Each line is filled with spaces
	// to the window width, so with width 5, "abcdefg" gives "abcde" and "fg   ".
	int index = 0;
	char ch;
	do {
		ch = windowBuffer.charAt(index);
		if ((ch == '\n') || (working.length() == width)) {
			windowLines.addElement(String.format("%-" + width + "s", working));
			working.delete(0, working.length());
			if (ch == '\n') index++;
		} else {
			working.append(ch);
			index++;
		}
	} while (index < windowBuffer.length());
	
	// The last piece is always added, so text ending in '\n' leaves a trailing blank line: "ab\n"
	// gives "ab   " and "     ".
	windowLines.addElement(String.format("%-" + width + "s", working));
	working = null;
}

	protected int updateMode() {
		// Any nonzero marquee type, including the init value 5, means marquee mode and takes
		// priority over teletype. The marquee loops poll this, so moving out of marquee mode is
		// what stops them, as does the start of another marquee thread.
		if (getMarqueeType() == 0) { // No marquee
			if (getInterCharacterWait() == 0) {	
				return DISPLAY_IMMEDIATE;
			} else {
				return DISPLAY_TELETYPE;
			}
		} else {
			return DISPLAY_MARQUEE;
		}
	}
	
	public void setBrightness(int Brightness) throws JposException {
		byte intensity = 0;
		
		// Map the brightness request to the valid intensity value.
		switch (Brightness) {
		// Zero clears and homes the display and resets the cursor, with no intensity command; send
		// errors are ignored.
		case LineDisplayService.BRIGHT_0: // Clear the display and home the cursor
			try {
				synchronized (service.serialPort()) {
					service.serialPort().send(service.getLineDispCap().clearDisplay());
					service.serialPort().send(service.getLineDispCap().cursorHome());
				}
			} catch (JposException e) {}
		    cursorRow = 0;
		    cursorColumn = 0;		
			return;
		case LineDisplayService.BRIGHT_20: // Panel to minimum brightness
			intensity = 1;
			break;
		case LineDisplayService.BRIGHT_40: // Panel to 40% brightness
			intensity = 2;
			break;
		case LineDisplayService.BRIGHT_60: // Panel to 60% brightness
			intensity = 3;
			break;
		case LineDisplayService.BRIGHT_100:// Panel to full brightness
			intensity = 4;
			break;
		}

		putControl((byte)0x1f); // Intensity Command
		putControl((byte)'X');
		putControl(intensity);
		// The text stays as it is shown: a redraw through display() would draw displayText's
		// text a second time, after the cursor it advanced.
	}
	
	public void update() throws JposException {
		// Nothing is drawn until a non-empty window buffer has been set.
		if (windowBuffer == null) return;
		
		switch (updateMode()) {
		// Marquee mode draws nothing here; the thread started by setMarqueeType does the drawing.
		case DISPLAY_IMMEDIATE:
			// The entire message is displayed all at once.
			display(); 
			break;
		case DISPLAY_TELETYPE:
			// Characters need to be displayed with wait of interCharWait until
			// all characters have been sent.
			if (teletypeThread == null) {
				teletypeThread = new TeletypeThread();
				teletypeThread.start();
			}
			// Restart the thread if it has stopped.
			if ((teletypeThread != null) && !teletypeThread.isRunning()) {
				teletypeThread = new TeletypeThread();
				teletypeThread.start();
			}
			// The running thread makes putLine send one byte at a time.
			display();
			break;
		case DISPLAY_MARQUEE:
			break;
		}
	}

	public int getCharAtCursor() throws JposException {
		byte [] read_data = null;
		byte [] read_cmd  = new byte[1];
		// The cursor is moved first so the read returns the character at the logical cursor. One
		// byte is expected within 3000 ms.
		updateCursor();
		read_cmd[0] = service.getLineDispCap().readData();
		synchronized (service.serialPort()) {
			read_data = service.serialPort().sendRecv(read_cmd, 1, 3000);
		}
		
		if (read_data == null) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "No response from device");
		}
		
		return read_data[0] & 0xFF;
	}
	
	/** Update the device to the Viewport representation of the window buffer */
	public void display() throws JposException{
		if (windowLines == null || windowLines.size() == 0 )
			return ;
		
		if( pressButton != 1 && pressButton != 0 )				
		{
			if( pressButton == 2 )
			{
				++pressButtonCnt;
				
				sBuffer.append( windowBuffer );
				
				if( sBuffer.length() > 40 )
				{
					sBuffer.delete( 0, 20 );
					
					synchronized (service.serialPort()) {
						service.serialPort().send(service.getLineDispCap().clearDisplay());
						service.serialPort().send(service.getLineDispCap().cursorHome());
					}
					putLine( sBuffer.toString() );
				}
				else
				{					
					putCoord(getCursorRow(), getCursorColumn());
					putLine( windowBuffer );
					setCursorColumn( getCursorColumn() + windowBuffer.length() );
				}
			}
			else
			{
				pressButtonCnt = 0;
				synchronized (service.serialPort()) {
					service.serialPort().send(service.getLineDispCap().clearDisplay());
					service.serialPort().send(service.getLineDispCap().cursorHome());
				}
			}
			
		}else
		{
			// With pressButton 1, or 0 after a scroll, the text is drawn at the cursor without
			// clearing.
			pressButtonCnt=0;
			putCoord(getCursorRow(), getCursorColumn());
			putLine( windowBuffer );	
		}
		
		byte[] cmdbuffer = windowBuffer.getBytes(Charset.forName(LineDisplayService.NameOfCharset));
		Log.debug( "display(Hex) [ " + bytesToHex(cmdbuffer) + "] [" + cursorRow + "," + cursorColumn + "]" );
		
		// Attribute 1 turns blinking on at LineDisplayService.blinkRate; any other attribute sends
		// rate 0, turning blinking off on every redraw.
		switch (getAttribute()) {			
		case 1: // Blink
			byte blink = (byte) LineDisplayService.blinkRate;
				putControl((byte)0x1f); // Blink Command
				putControl((byte)'E');
				putControl(blink);
			break;
			
		default:	
				putControl((byte)0x1f); // Blink Command
				putControl((byte)'E');
				putControl((byte) 0);			
			break;
		}
	}
	
	/**
	 * 0 and 1 make display() draw at the cursor, 2 draw at the cursor and advance it, and 3 makes
	 * scrollText() ignore input.
	 */
	public int pressButton = 0;
	public int pressButtonCnt = 0;
	
	public void scrollText(int direction, int units) throws JposException{
		// Input is ignored while pressButton is 3 or more than one press has been counted.
		if( pressButton == 3 || pressButtonCnt > 1)
		{
			return; 
		}
		else
		{
			switch (direction) {
			case 1: // Up
				if (getCursorRow() > 0) {
					setCursorRow(getCursorRow() - 1);
					setCursorColumn( getCursorColumn() );
				}
				else
				{
					if( windowBuffer.length() == 0 )
					{
						return; 
					}
					else
					{
						pressButtonCnt = 0;
						
						windowBuffer = "";
						if( pressButton == 2 )
						{
							sBuffer.delete( 0, sBuffer.length() );
						}
						
						
						setCursorRow(0);
						setCursorColumn(0);
					}
				}
				
				break;
			case 2: // Down
				if (getCursorRow() > 0) {
					pressButtonCnt = 0;
					
					windowBuffer = "";
					if( pressButton == 2 )
					{
						sBuffer.delete( 0, sBuffer.length() );
					}
					
					setCursorRow(0);
					setCursorColumn(0);
				}
				else
				{
					if( windowBuffer.length() == 0 )
					{
						return; 
					}
					else
					{
						setCursorRow( getCursorRow() + 1 );
						
						if( pressButton == 2 )
						{
							if( getCursorColumn() > 0 )
							{
								pressButton = 0;
								setCursorColumn(getCursorColumn()  - windowBuffer.length());
							}
							else
							{
								setCursorColumn( getCursorColumn() );
							}
						}
						else
						{
							setCursorColumn( getCursorColumn() );
						}
					}
				}
				break;
			case 3: // Left
				if (getCursorColumn() <= 0) {
					if( windowBuffer.length() == 0 )
					{
						return; 
					}
					windowBuffer = windowBuffer.substring(1, windowBuffer.length());
					if( windowBuffer.length() == 0 )
					{
						windowBuffer = windowBuffer.replaceAll(windowBuffer, "");
						if( pressButton == 2 )
						{
							sBuffer.delete( 0, sBuffer.length() );
						}
						
						setCursorRow(0);
						setCursorColumn(0);
					}
				}
				else
				{
					if( pressButton == 2 && getCursorColumn() <= windowBuffer.length() )
					{
						pressButton = 0;
						windowBuffer = windowBuffer.substring(1, windowBuffer.length());
						setCursorColumn( 0 );
					}
					else
					{
						setCursorRow( getCursorRow() );
						setCursorColumn( getCursorColumn() -1 );
					}
				}				
				
				break;
			case 4: // Right
				
				// The visible width here is 20 columns. At column 15 with 5 characters the sum
				// reaches 20, so the last character is dropped and the text moves to column 16.
				if( (getCursorColumn() + windowBuffer.length()) >= 20 )
				{
					windowBuffer = windowBuffer.substring(0, windowBuffer.length()-1);
					setCursorColumn( getCursorColumn() + 1 );
					
					if( windowBuffer.length() == 0 )
					{
						windowBuffer = windowBuffer.replaceAll(windowBuffer, "");
						if( pressButton == 2 )
						{
							sBuffer.delete( 0, sBuffer.length() );
						}
						setCursorRow(0);
						setCursorColumn(0);
					}
				}
				else
				{
					setCursorRow( getCursorRow() );
					
					if( pressButton == 2 )
					{
						pressButton = 0;
						
						setCursorColumn( getCursorColumn() - windowBuffer.length()  + 1 );
					}
					else
					{
						setCursorColumn( getCursorColumn() + 1 );
					}
				}
				
				break;
			}
			
			// Every direction ends with a clear and a redraw of the remaining text at the new
			// cursor.
			synchronized (service.serialPort()) {
				service.serialPort().send(service.getLineDispCap().clearDisplay());					
			}
			putCoord(getCursorRow(), getCursorColumn());
			putLine( windowBuffer );
			
			Log.debug( "display() [" + windowBuffer + "] [" + cursorRow + "," + cursorColumn + "]" );
		}
		
	}
	
	public void displayMarqueeUpDown() {
		int pageIndex = 0;
		
		if (marqueeFormat == 0) {
			pageIndex = displayMarqueeUpDownInit();
		}
		
		switch (marqueeType) {
/**
 * In both cases, once started, the process will run until updateMode()
 * is no longer DISPLAY_MARQUEE or another marquee thread has started.
 */			
		case 1: // Move upwards.	
			pageIndex = 0;
			while (updateMode() == DISPLAY_MARQUEE && Thread.currentThread() == marqueeThread) {
				// Display the current page
				for (int i = 0; i < vpHeight; i++) { 
					// We are copying directly to the Viewport here so paging 
					// is natural and the entire page must be displayed to get the
					// marquee effect.
					putCoord(i, cursorColumn + vpColumn);
					// Use a modulus of the size of the array to loop.
					String line = windowLines.elementAt((pageIndex + i) % windowLines.size());
					putLine(line);
			    }
			    // Start the select point at the next page.
				pageIndex = (pageIndex + 1) % windowLines.size(); // Rollover
			    // An interrupt only cuts the wait short; the loop carries on until the mode
			    // changes.
			    try {
		        	Thread.sleep(getMarqueeUnitWait());
		        } catch (InterruptedException ie) { }	
			}
			break;
			
		case 2:	 // Move downward.
			pageIndex = windowLines.size() - vpHeight;
			while (updateMode() == DISPLAY_MARQUEE && Thread.currentThread() == marqueeThread) {
				for (int i = vpHeight - 1; i >= vpRow; i--) { // Display the current page
					// We are copying directly to the Viewport here so paging is natural
					// and the entire page must be displayed to get the marquee effect.
					putCoord(i, cursorColumn + vpColumn);
					// Use a modulus of the size of the array to loop.
					String line = windowLines.elementAt((pageIndex + i) % windowLines.size());
					putLine(line);
			    }
			    // Start the select point at the previous page.
			    pageIndex = (pageIndex - 1) % windowLines.size(); // Rollover
			    if (pageIndex < 0) {
			    	pageIndex = windowLines.size() - 1;
			    }
			    try {
		        	Thread.sleep(getMarqueeUnitWait());
		        } catch (InterruptedException ie) { }
			}
			break;
		}
	}
	/**
	 * Scrolls the information into the viewport one line at a time until
	 * the viewport is filled, before the up/down marquee loop starts.
	 * 
	 * Returns immediately if the display is no longer in marquee mode.
	 */
	public int displayMarqueeUpDownInit() {
		if (updateMode() != DISPLAY_MARQUEE) { // Killed.
			return 0;
		}
		
		int pageIndex = 0;
		switch (marqueeType) {
		case 1: // Move upwards.
			pageIndex = 0;
			// Fill the viewport with repaints such that the entire 
			// viewport is visible.  In this case, the page index needs
			// to be at 0, the first page.
			for (int j = vpHeight - 1; j >= 0; j--) {
				putCoord(j, cursorColumn + vpColumn);
				String line = windowLines.elementAt(pageIndex);
				putLine(line);
				// Print all the "later" pages
				for (int i = vpHeight - j - 1; i > 0; i--) {
					putCoord(j + i, cursorColumn + vpColumn);
					line = windowLines.elementAt((pageIndex + i) % windowLines.size());
					putLine(line);
				}
				try {
		        	Thread.sleep(getMarqueeUnitWait());
		        } catch (InterruptedException ie) { }
			}
			// Marquee is enabled now.
			return 1;
			
		case 2:	//	 Move downward.
			// Start at the last line of the window and work backwards
			// filling the full viewport.
			pageIndex = windowLines.size() - 1;
			for (int j = vpRow; j < vpHeight; j++) {
				putCoord(j, cursorColumn + vpColumn);
				String line = windowLines.elementAt(pageIndex);
				putLine(line);
				// Print all the "earlier" pages
				for (int i = 1; i < j + 1; i++) {
					putCoord(j - i, cursorColumn + vpColumn);
					line = windowLines.elementAt((pageIndex - i) % windowLines.size());
					putLine(line);
				}
			    try {
		        	Thread.sleep(getMarqueeUnitWait());
		        } catch (InterruptedException ie) { }
			}
			// Finalize and return true index to use.
			return pageIndex - vpHeight;	
		}
		return 0;
	}

	public void displayMarqueeLeftRight() {
		StringBuffer sbuf = new StringBuffer();
		// Display all rows, but limit the width to the viewport width.
		// The text wraps around within each row.
		// The leftmost window column shown in the viewport
		int windowColumn = 0;
		if (marqueeFormat == 0) {
			displayMarqueeLeftRightInit();
		}
		while (updateMode() == DISPLAY_MARQUEE && Thread.currentThread() == marqueeThread) {

			for (int i = vpRow; i < vpHeight; i++) { // Display the current page
				putCoord(i, cursorColumn + vpColumn);			
				String line = windowLines.elementAt(i);
				if (sbuf.length() > 0) {
					sbuf.delete(0, sbuf.length());
				}
				// If the viewport extends past the window width, there
				// must be some wraparound at the point of draw.
				if (windowColumn + vpWidth > width) {
					// Append up to the window width, then append the wraparound
					// from the start of the line.
					sbuf.append(line.substring(windowColumn, width));
					sbuf.append(line.substring(0, windowColumn + vpWidth - width));
				} else {
					sbuf.append(line.substring(windowColumn, windowColumn + vpWidth));
				}
				putLine(sbuf.toString());
			}
			// Start the select point at the next column (+/-1)
			if (marqueeType == 3) {
				windowColumn = (windowColumn + 1) % width; // Rollover
			} else {
				windowColumn--;
				if (windowColumn < 0) {
					windowColumn = width - 1;
				}
			}
			try {
	        	Thread.sleep(getMarqueeUnitWait());
	        } catch (InterruptedException ie) { }
		}
	}

	/**
	 * Scrolls the lines into the viewport one column at a time, before
	 * the left/right marquee loop starts.
	 */
	public void displayMarqueeLeftRightInit() {
		StringBuffer sbuf = new StringBuffer();
		for (int i = 1; i < vpWidth; i++) {
			for (int j = 0; j < vpHeight; j++) {
				// Whatever this was before, wipe it clean.
				if (sbuf.length() > 0) {
					sbuf.delete(0, sbuf.length());
				}
				// Show a growing part of the line, taken from its start
				// or from its end depending on the direction.
				String line = windowLines.elementAt(j);
				// Type 3 draws the first i characters ending at the right edge, so text enters
				// from the right; type 4 draws the last i characters from column 0. This runs
				// vpWidth - 1 frames.
				if (marqueeType == 3) {
					putCoord(j, vpWidth - i);
					putLine(line.substring(0, i));
				} else {
					putCoord(j, 0);
					putLine(line.substring(line.length() - i, line.length()));
				}				
			}
			try {
	        	Thread.sleep(getMarqueeUnitWait());
	        } catch (InterruptedException ie) { }
		}
	}
	
	
	public void setInterCharacterWait(int interCharacterWait) {
		this.interCharacterWait = interCharacterWait;
		// A zero wait clears the teletype flag so putLine goes back to whole-line sends.
		if ((interCharacterWait == 0) && (teletypeThread != null)) {
			teletypeThread.setIsRunning(false);
		}
	}
	
	/**
	 * Sets the marquee type. A moving type is accepted only after the
	 * init type (5) has been set, and starts the marquee thread.
	 * @param marqueeType
	 * @throws JposException 
	 */
	public void setMarqueeType(int marqueeType) throws JposException {
		// Moving types 1 to 4 are accepted only while the type is 5, and each one starts a new
		// marquee thread, which ends the one before. Type 0 ends the loops by changing
		// updateMode(), not just by clearing the thread flag.
		switch (marqueeType) {
		case 0: // None
			this.marqueeType = marqueeType;
			if (marqueeThread != null) marqueeThread.setIsRunning(false);
			return;
		case 1:
		case 2:
		case 3:
		case 4:
			if (this.marqueeType == 5) {
				this.marqueeType = marqueeType;
				// Start the indefinite marquee thread with
				// the viewport parameters.
				marqueeThread = new MarqueeThread();
				marqueeThread.start();
				return;
			} else {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, 
						"Bad MarqeeType, must initialize first");
			}
		case 5: // Init
			this.marqueeType = marqueeType;
			return;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"Illegal value for MarqeeType");
		}

	}
	
	/**
	 * The only validation that is accomplished is to ensure that there are
	 * enough window lines to fill the viewport height.  This does not 
	 * ensure that the display does not overflow.
	 */
	public void setMarqueeFormat(int marqueeFormat) throws JposException {
		// Format 0 later makes the marquee scroll the text in before looping.
		if (windowLines.size() < vpHeight) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"Marquee, rows less than VP height");
		}
		this.marqueeFormat = marqueeFormat;
	}

	/**
	 * Abstract class to manage the thread lifecycle for updates.
	 */
	private abstract class UpdateThread extends Thread {
		public boolean isRunning() {
			return isRunning;
		}

		public void setIsRunning(boolean isRunning) {
			this.isRunning = isRunning;
		}

		private boolean isRunning;
		
		public UpdateThread() {
			super();
		}
	}

	/**
	 * Setting the flag in the constructor lets putLine see teletype mode before the thread has
	 * run.
	 */
	private class TeletypeThread extends UpdateThread {
		
		public TeletypeThread() {
			super();
			setIsRunning(true);
		}
		
		/**
		 * The body ends at once. While the running flag stays true, putLine sends one byte at a
		 * time; clearing the flag switches it back to whole-line sends.
		 */
		@Override
		public void run() {
			if (getInterCharacterWait() <= 0) {
				setIsRunning(false);
				return;
			}
		}
	}
	
	private class MarqueeThread extends UpdateThread {

		public MarqueeThread() {
			super();
		}

		@Override
		public void run() {
			switch (marqueeType) {
			case 1:
			case 2:
				displayMarqueeUpDown();
				break;
			case 3:
			case 4:
				displayMarqueeLeftRight();
				break;
			}
		}
	}
	
	
	private void putControl(byte ff) {
		// With no serial port, control bytes, moves and lines are dropped silently.
		if (this.service.serialPort() == null) {
			return;
		} else {
			synchronized (this.service.serialPort()) {
		    	this.service.serialPort().send(ff);
			}
		}
	}
	
	/**
	 * Row and column go out shifted by one, with the column byte first, so (0,0) is sent as 1,1.
	 * Values above 254 wrap when cast to byte.
	 */
	private void putCoord(int row, int col) {
		if (this.service.serialPort() == null) {
			return;
		} else {
			synchronized (this.service.serialPort()) {
				service.serialPort().send(LineDispCap.moveCursor());
				service.serialPort().send((byte)(col + 1));
				service.serialPort().send((byte)(row + 1));
			}
		}
	}
		
	public void updateCursor() {
		// Move the cursor to a new location.
		putCoord(cursorRow + vpRow, cursorColumn + vpColumn);
	}
	
	public static String bytesToHex(byte[] in) {
	    StringBuilder builder = new StringBuilder();
	    // Each byte becomes two hex digits and a space; negative bytes print unsigned, so {0x1f,
	    // -1} gives "1F FF ".
	    for(byte b : in) {
	        builder.append(String.format("%02X ", b));
	    }
	    return builder.toString();
	}
	private void putLine(String l) {
		if (service.serialPort() == null) {
			return;
		} else {
			byte[] b = l.getBytes(Charset.forName(LineDisplayService.NameOfCharset));
			// The port lock is taken per byte, so other writers can interleave between characters
			// but not within one.
			if ((teletypeThread != null) && teletypeThread.isRunning()) {
				// Teletype mode: send one byte at a time, waiting the
				// inter-character wait before each one.
				int j = 0;
				while (j < l.length()) {
					try {
				    	Thread.sleep(getInterCharacterWait());
				    } catch (InterruptedException ie) { }
					synchronized (this.service.serialPort()) {
				    	this.service.serialPort().send(b[j]);
						j++;
					}
				}
			} else {
				synchronized (this.service.serialPort()) {
			    	this.service.serialPort().send(b);
				}
			}
		}
	}
	/**
	 * Scrubs a text string, turning "\r\n" sequences into '\n' and removing
	 * all other non-printable characters (ASCII < 0x20).
	 * @param in		The input text string
	 * @return			The scrubbed text.
	 */
	public String cleanText(String in) {
		StringBuffer s = new StringBuffer(in);
		int i = 0;
		// Deleting the '\r' of each "\r\n" leaves the '\n' in its place.
		if ((i = s.toString().indexOf("\r\n")) > 0) {
			// Delete the \r of each \r\n
			do {
				s.deleteCharAt(i);
			} while ((i = s.toString().indexOf("\r\n")) > 0);
		}
		
		for (i = 0; i < s.length(); i++) {
			if ((s.charAt(i) < 0x20) && (s.charAt(i) != '\n')) {
				s.deleteCharAt(i);
				// Stepping back after a deletion rechecks the character that shifted into this
				// index, so "a\tb" becomes "ab".
				i--;
			}
		}
		return s.toString();
	}
		
	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public int getVpRow() {
		return vpRow;
	}

	public int getVpColumn() {
		return vpColumn;
	}

	public int getVpHeight() {
		return vpHeight;
	}

	public int getVpWidth() {
		return vpWidth;
	}

	/**
	 * 0 none, 1 up, 2 down, 3 and 4 horizontal, 5 init.
	 */
	private volatile int marqueeType = 0;
	private int marqueeFormat = 0;
	private int marqueeUnitWait = 1000;
	private int marqueeRepeatWait = 500;
	private int interCharacterWait = 0;

	public int getMarqueeType() {
		return marqueeType;
	}

	public int getMarqueeFormat() {
		return marqueeFormat;
	}
	
	public int getMarqueeUnitWait() {
		return marqueeUnitWait;
	}
	
	public int getMarqueeRepeatWait() {
		return marqueeRepeatWait;
	}
	
	public int getInterCharacterWait() {
		return interCharacterWait;
	}

	public void setMarqueeUnitWait(int interval) {
		this.marqueeUnitWait = interval;
	}
	
	public void setMarqueeRepeatWait(int interval) {
		this.marqueeRepeatWait = interval;
	}

	private int cursorRow;
	
	private int cursorColumn;
	private int attribute = 0;
	
	public int getCursorRow() {
		
		return cursorRow;
	}

	public int getCursorColumn() {
		return cursorColumn;
	}
	
	public int getAttribute() {
		return attribute;
	}
	
	public void setCursorRow(int row) {
		this.cursorRow = row;
	}

	public void setCursorColumn(int column) {
		this.cursorColumn = column;
	}
	
	public void setAttribute(int attr) {
		this.attribute = attr;
	}
	
	public StringBuffer sBuffer = new StringBuffer();

	private LineDisplayService service;
	private String          windowBuffer;
	private Vector<String> windowLines;
	private volatile MarqueeThread marqueeThread;
	private TeletypeThread teletypeThread;
	protected int		updateMode;
	
	public UpdateThread getMarqueeThread(){
		return marqueeThread;
	}
	
	public TeletypeThread getTeletypeThread(){
		return teletypeThread;
	}
}
