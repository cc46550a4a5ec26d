package com.ft.jpos;

import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService16;

/**
 * @brief The LineDisplay service represents an alphanumeric display. 
 * 
 * Line display class is the interface to POS devices that physically provide 
 * information to the customer with alphanumeric display.
 */
public class LineDisplayService  extends DeviceService
							   	 implements LineDisplayService16	
{
	////////////////////////////////////////////////////////////////////////////////
	//
	// CharacterSet Definition  (As per Windows's Code Pages Identifiers).
	//
	////////////////////////////////////////////////////////////////////////////////

	public static final int    ASCII        =      998;   	// ASCII

    public static final int    USA          =      101;   	// USA

    public static final int    FRANCE   	=      102;   	// French
    public static final int    GERMANY     	=      103;   	// German
    public static final int    UK          	=      104;   	// U.K.
    public static final int    DENMARK_1   	=      105;   	// Denmark
    public static final int    SWEDEN      	=      106;   	// Sweden
    public static final int    ITALY       	=      107;   	// Italy
    public static final int    SPAIN       	=      108;   	// Spain
    public static final int    JAPAN       	=      109;    // Japan
    public static final int    NORWAY      	=      110;   	// Norway
    public static final int    DENMARK_2   	=      111;   	// Denmark
    public static final int	   SLAVONIC		=	   112;
    public static final int	   RUSSIA		=	   113;
    public static final int	   User_Define_1=	   114;

	public static final int	   CP_473		=	   473;
    public static final int	   Katakana		=	   932;	   // for Katakana
	public static final int    CP_850       =	   850;    // for MLS 
	public static final int	   CP_860		=	   860;    // for Portugal
    public static final int    CP_863       =	   863;	   // for French Canadian
    public static final int	   CP_865		=	   865;	   // for Nordic
	public static final int    CP_Greek     =	   737;	   // for Greek
	public static final int    CP_852       =	   852;    // for Latin 2 based languages (Polish, 
														//   Czech, Hungarian, Rumanian,
														//   Serbo-Croation, and the
														//   languages which uses the
														//   Latin 2 character set)
    public static final int    CP_862       =	   862;	   // Hebrew
    public static final int	   CP866		=	   866;	   // Cyrillic 
    public static final int	   CP_1251		=	   1251;	// for Windows EE
    public static final int	   CP_1255		=	   1255;	// for Hebrew
    public static final int	   CP_1257		=	   1257;	// For the Baltic region
    public static final int	   CP_1252		=	   1252;	// Used for Western Europe
    public static final int	   CP_1253		=	   1253;	// For Greek
	public static final int	   CP_1250		=	   1250;	// for East Europe
	public static final int	   CP_858		=	   858;		// Multilingual Latin 1

	public static final int	   User_Define_2=	   777;


	//////////////////////////////////////////////////////////////////////////////
	//
	// Property of Device.
	//
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Serial port settings, overridable from the JposEntry. 
	 */
	private String 		port 			= "COM2";
	private int    		baud			= 9600;
	private int    		dataBits		= 8;
	private int			stopBits		= 1;
	private int    		parity			= 0;

	/** Handle of opened serial port */
	private SerialIO serialPort = null;

	/*
	 * Public function to return serial port Handle
	 * 
	 * @return	Serial port handle
	 */
	public SerialIO serialPort() {
		// All device writes lock on this object, so multi-byte commands from different threads do
		// not interleave.
		return serialPort;
	}

	private LineDispCap lineDispCap	=	null;
	
	/**
	 * Returns the capabilities of the line device.
	 * 
	 * @throws JposException 
	 * 				Thrown by <i>checkState</i>
	 */
	protected LineDispCap getLineDispCap() throws JposException
	{
		checkState(1);
		return lineDispCap;
	}

	/**
	 * Set line display capabilities class
	 * 
	 * @param ldc
	 * 				capabilities of the line device.
	 */
	protected void setLineDispCap(LineDispCap ldc)
	{
		lineDispCap = ldc;
	}
	
	public int getCapPowerReporting() throws JposException
	{
		return super.getCapPowerReporting();
	}
	
    /**
     * Indicates whether the capability to blink characters for the
     * DisplayText and DisplayTextAt methods is supported.
     */
    public int getCapBlink() throws JposException
	{
		return getLineDispCap().getCapBlink();
	}
    
    /** Indicates whether the setBlinkRate method is supported. */
    public boolean getCapBlinkRate() throws JposException
	{
		return getLineDispCap().getCapBlinkRate();
	}
    
    /** Indicates whether the brightness of the device display can be changed. */
    public boolean getCapBrightness() throws JposException
	{
		return getLineDispCap().getCapBrightness();
	}
    
    /** Indicates the character sets supported by the device */
    public int getCapCharacterSet() throws JposException
	{
		return getLineDispCap().getCapCharacterSet();
	}
    
    /** Indicates the supported cursor types and corresponding cursor styles. */
    public int getCapCursorType()  throws JposException
	{
		return getLineDispCap().getCapCursorType();
	}
    
    /** Indicates whether the device can display custom glyphs. */
    public boolean getCapCustomGlyph() throws JposException
	{
		return getLineDispCap().getCapCustomGlyph();
	}
    
    /**
     * Indicates whether the device associated with this service has programmable
     * display descriptors.
     */
    public boolean getCapDescriptors() throws JposException
	{
		return getLineDispCap().getCapDescriptors();
	}
    
    /** Indicates whether horizontal scrolling is supported */
    public boolean getCapHMarquee() throws JposException
	{
		return getLineDispCap().getCapHMarquee();
	}
    
    /**
     * Indicates whether the capability is supported to delay between displaying each
     * character.
     */
    public boolean getCapICharWait() throws JposException
	{
		return getLineDispCap().getCapICharWait();
	}
    
    /**
     * Indicates whether the getCharacterAtCursor and getDisplayMode methods are
     * supported.
     */
    public int getCapReadBack() throws JposException
	{
		return getLineDispCap().getCapReadBack();
	}
    
    /**
     * Indicates whether the capability is supported to reverse characters for the
     * DisplayText and DisplayTextAt methods is supported.
     */
    public int getCapReverse() throws JposException
	{
		return getLineDispCap().getCapReverse();
	}
    
    /** Indicates whether vertical scrolling is supported. */
    public boolean getCapVMarquee() throws JposException
	{
		return getLineDispCap().getCapVMarquee();
	}
    
    public static int blinkRate		=	0;

    /**
     * Sets the rate at which characters blink.
     * 
     * The rate is used for the entire device and affects all windows. Values
     * outside [0, 0xFF] are rejected.
     */
    public void setBlinkRate(int rate) throws JposException 
	{
		checkState(1);
		// blinkRate is static, so the rate is shared by every instance of this service, which
		// matches the note that it affects the whole device.
		if ( (rate < 0) || (rate > 0xFF) )
		{
            throwException(JposConst.JPOS_E_ILLEGAL, "Invalid blink rate(1 <= rate <= 3150)");
        }
		else // blinkRate is range[0, 0xFF]
		{
			blinkRate = rate;

			// The range check above keeps the rate within one unsigned byte, so the cast sends it
			// unchanged. For example, 200 is sent as the byte 0xC8.
			byte[]	blinkCommand	=	new byte[3];

			blinkCommand[0]	=	0x1f;
			blinkCommand[1]	=	0x45;
			blinkCommand[2]	=	(byte)blinkRate;

			synchronized (serialPort()) {
				serialPort().send(blinkCommand);
			}
		}
	}
    
    public int getBlinkRate() throws JposException
	{
		checkState(1);
		return blinkRate;
	}
       
    private int deviceWindows 		= 	100;
    
    /** The number of windows supported by the device. */
    public int getDeviceWindows() throws JposException
	{
		checkState(1);
		return deviceWindows;
	}
 
    private int deviceBrightness 	= 	100;
    
    final public static int BRIGHT_0 		=  0;
    final public static int BRIGHT_20 		= 20;
    final public static int BRIGHT_40 		= 40;
    final public static int BRIGHT_60 		= 60;
    final public static int BRIGHT_100 		= 100;
    
    /**
     * The current brightness of the device display.
     * According to the JavaPos standard, this should be a percentage (0 to 100);
     * the requested value is mapped to one of the levels 0, 20, 60 or 100.
     */
    public int getDeviceBrightness() throws JposException
	{
		checkState(7);
		return deviceBrightness;
	}
    
    public void setDeviceBrightness(int deviceBrightness) throws JposException
	{
		checkState(7);
		
		if ( (deviceBrightness < 0) || (deviceBrightness > 100) )
		{
			throwException(JposConst.JPOS_E_ILLEGAL, "Bad brightness value");
		}
		
		// Maps 0 to 19 to 0, 20 to 39 to 20, 40 to 59 to 60, and 60 to 100 to 100. For example, 45
		// becomes 60 and 75 becomes 100. Only window0 receives the new level.
		if ( deviceBrightness >=0 && deviceBrightness < 20 )
		{
			this.deviceBrightness = BRIGHT_0;
		}
		else if ( deviceBrightness > 19 && deviceBrightness < 40 )
		{
			this.deviceBrightness = BRIGHT_20;
		}
		else if ( deviceBrightness > 39 && deviceBrightness < 60) 
		{
			this.deviceBrightness = BRIGHT_60;
		}
		else
		{
			this.deviceBrightness = BRIGHT_100;
		}
		
		this.window0.setBrightness(this.deviceBrightness);
	}

    public void setDeviceEnabled(boolean deviceEnabled) throws JposException
	{
		checkState(1);
		super.setDeviceEnabled(deviceEnabled);
	}
    
    private int charset 			= 	437;
    private String characterSetList	=	"";
    
    /**
     * The currently selected character set for this device
     */ 
    public int  getCharacterSet() throws JposException
	{
		checkState(1);
		return charset;
	}
    
    public void setCharacterSet(int charset) throws JposException
	{
		checkState(1);
		// Every accepted code sets the static NameOfCharset, which is shared by all instances. An
		// unknown code throws 106 before either field changes, so the previous charset remains in
		// force.
		switch (charset)
		{
		case 437:
			NameOfCharset = "IBM437";	//Code Page 437
			break;			
		case LineDisplayService.CP_Greek:
			NameOfCharset = "x-IBM737";	//Code Page 737	Greek	
			break;			
		case LineDisplayService.CP_850:
			NameOfCharset = "IBM850";	//Code Page 850 Multilingual Latin I	
			break;
		case LineDisplayService.CP_852:
			NameOfCharset = "IBM852";	//Code Page 852 Latin 2
			break;			
		case LineDisplayService.CP_858:
			NameOfCharset = "IBM00858";	//Code Page 858 Multilingual (Latin-1)
			break;			
		case LineDisplayService.CP_860:
			NameOfCharset = "IBM860";	//Code Page 860 Portuguese
			break;			
		case LineDisplayService.CP_862:
			NameOfCharset = "IBM862";	//Code Page 862 Hebrew
			break;			
		case LineDisplayService.CP_863:
			NameOfCharset = "IBM863";	//Code Page 863 Canadian-French
			break;			
		case LineDisplayService.CP_865:
			NameOfCharset = "IBM865";	//Code Page 865 Nordic
			break;
		case LineDisplayService.CP866:
			NameOfCharset = "IBM866";	//Code Page 866 Cyrillic (Russian)
			break;					
		case LineDisplayService.CP_1250:
			NameOfCharset = "windows-1250";	//Code Page 1250 Eastern European (Latin)
			break;			
		case LineDisplayService.CP_1251:
			NameOfCharset = "windows-1251";	//Code Page 1251 Cyrillic
			break;
		case LineDisplayService.CP_1252:
			NameOfCharset = "windows-1252";	//Code Page 1252 Western European (Latin)
			break;
		case LineDisplayService.CP_1253:
			NameOfCharset = "windows-1253";	//Code Page 1253 Greek
			break;
		case 1254:
			NameOfCharset = "windows-1254";	//Code Page 1254 Turkish
			break;
		case LineDisplayService.CP_1255:
			NameOfCharset = "windows-1255";	//Code Page 1255 Hebrew
			break;
		case LineDisplayService.CP_1257:
			NameOfCharset = "windows-1257";	//Code Page 1257 Baltic
			break;
		case LineDisplayService.Katakana:
			NameOfCharset = "JIS_X0201";	//JIS X 0201
			break;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Incorrect code page.");
		}	
		this.charset = charset;
	}
    
    /**
     * A comma-separated list of charset values that identify the character sets that
     * this device supports
     */
    public String getCharacterSetList() throws JposException
	{
		checkState(1);
		// Every code in this list has a case in setCharacterSet. Keep the two in step, or a listed
		// value will be rejected.
		characterSetList = "437,932,850,860,863,865,737,852,862,866,1251,1254,1255,1257,1252,1253,1250,858,";
		return characterSetList;
	}
    
    private String customGlyphList	=	"";
    
    /**
     * A space-delimited list of character codes to which custom glyphs are loaded in
     * linear ascending order, irrespective of the order in which they were added.
     * Not implement
     */
    public String getCustomGlyphList() throws JposException
	{
		checkState(1);
		return customGlyphList;
	}

	///////////////////////////////////////////
	//
	// For Get current window viewport rows
	// 
	///////////////////////////////////////////
    public int getRows() throws JposException
	{
		checkState(1);
		return control.getVpHeight();		
	}

	///////////////////////////////////////////
	//
	// For Get current window viewport columns
	// 
	///////////////////////////////////////////
    public int getColumns() throws JposException
	{
		checkState(1);
		return control.getVpWidth();
	}

	/**
	 * The height in pixels of the user-defined characters (glyphs) for this device.       
	 */
    private int glyphHeight = 7;
    
    public int getGlyphHeight() throws JposException
	{
		checkState(1);
		return glyphHeight;
	}

	/**
	 * The width in pixels of the user-defined characters (glyphs) for this device
	 */
    private int glyphWidth = 5;
    
    public int getGlyphWidth() throws JposException
	{
		checkState(1);
		return glyphWidth;
	}
    
    private int currentWindow 		= 	0;
    
    public int getCurrentWindow() throws JposException
	{
		checkState(1);
		 return currentWindow; 
	}
    
    public void setCurrentWindow(int currentWindow) throws JposException
	{
		checkState(1);
		// The index must name an existing, non-null slot. Switching control here retargets every
		// cursor, marquee, row and column call to that window.
		if ( currentWindow < 0 || currentWindow >= windowList.size() 
			|| windowList.elementAt(currentWindow) == null ) 
				throwException(JposConst.JPOS_E_ILLEGAL, "Illegal window value");
			
		this.currentWindow = currentWindow;
		control = windowList.elementAt(getCurrentWindow());
	}
    
    private int cursorType			=	0;
	
    /** The type of cursor which is currently being used in this window. */
    public int getCursorType() throws JposException
	{
		checkState(1);
		return cursorType;
	}
    
    public void setCursorType(int cursorType) throws JposException
	{
		checkState(1);
	
		// Only types 0 and 2 send a command, and types 3 to 6 are rejected with 106 and not
		// stored. Any other value is stored in cursorType but not sent to the device.
		switch( cursorType ){
		case 0:{
			synchronized (serialPort()) {
				serialPort().send(getLineDispCap().makeCursorInvisible());
			}
		}
		break;
		case 2:{
			synchronized (serialPort()) {
				serialPort().send(getLineDispCap().makeCursorBlock());
			}
		}
		break;
		case 3:
		case 4:
		case 5:
		case 6:{
			throwException(JposConst.JPOS_E_ILLEGAL, "Invalid cursor type value was specified.");
		}
		}
		this.cursorType = cursorType;
	}
  
    /** 
     * The zero-based column of the cursor in the current window. 
     */ 
    public int getCursorColumn() throws JposException
	{
		checkState(1);
		return control.getCursorColumn();
	}
    
    public void setCursorColumn(int cursorColumn) throws JposException
	{
		checkState(1);
		control.setCursorColumn(cursorColumn);

		control.updateCursor();
	}
	
    /* 
     * The zero-based row of the cursor in the current window. 
    */
    public int getCursorRow() throws JposException
	{
		checkState(1);
		return control.getCursorRow();
	}

	/* 
	 * Sets the zero-based row of the cursor and updates the cursor position. 
	*/
    public void setCursorRow(int cursorRow) throws JposException
	{
		checkState(1);

		control.setCursorRow(cursorRow);
		
		control.updateCursor();
	}
	
	protected boolean cursorUpdate		=	true;
	
    /**
     * Always true.
     */
    public boolean getCursorUpdate() throws JposException
	{
		checkState(1);
		return cursorUpdate; 
	}

    /**
     * Helping function
     * 
     * @param cursorUpdate
	 * 				Always true. 
     * @throws JposException
     */
    public void setCursorUpdate(boolean cursorUpdate) throws JposException
	{
		checkState(1);
		
		// we don't use it.
		this.cursorUpdate = cursorUpdate;
	}

	/////////////////////////////////////////////////////////////////
	//
	// The following are contants for the property of device.
	//
	/////////////////////////////////////////////////////////////////

	/**
	 * The number of columns (characters) that can be displayed on this
	 * device.
	 */
    public int getDeviceColumns() throws JposException
	{
		checkState(1);
		return getLineDispCap().deviceColumns();
	}

	/**
	 * The number of rows (lines) that can be displayed on this device.
	 */
    public int getDeviceRows() throws JposException
	{
		checkState(1);
		return getLineDispCap().deviceRows();
	}

	/**
	 * Here we can't support for this functions.
	 */
	public int getDeviceDescriptors() throws JposException
	{ 
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Descripters not supported");
	}
    
    public int  getInterCharacterWait() throws JposException
	{
		checkState(1);
		return control.getInterCharacterWait();
	}
    
    public void setInterCharacterWait(int interCharacterWait) throws JposException
	{
		checkState(1);
		control.setInterCharacterWait(interCharacterWait);
	}
    
    public int getMarqueeFormat() throws JposException
	{
		checkState(1);
		return control.getMarqueeFormat();
	}
    
    public void setMarqueeFormat(int marqueeFormat) throws JposException
	{
		checkState(1);
		control.setMarqueeFormat(marqueeFormat);
	}
    
    public int getMarqueeRepeatWait() throws JposException
	{
		checkState(1);
		return control.getMarqueeRepeatWait();
	}
    
    public void setMarqueeRepeatWait(int marqueeRepeatWait) throws JposException
	{
		checkState(1);
		control.setMarqueeRepeatWait(marqueeRepeatWait);
	}
    
    /* The type of marquee scrolling used by the device window. */
    public int  getMarqueeType() throws JposException
	{
		checkState(1);
		return control.getMarqueeType();
	}
    
    public void setMarqueeType(int marqueeType) throws JposException
	{
		checkState(1);
		control.setMarqueeType(marqueeType);
	}
    
    /** 
     * The number of milliseconds to delay between moving a single unit of text   
     */
    public int getMarqueeUnitWait() throws JposException
	{
		checkState(1);
		return control.getMarqueeUnitWait();
	}
    
    public void setMarqueeUnitWait(int marqueeUnitWait) throws JposException
	{
		checkState(1);
		control.setMarqueeUnitWait(marqueeUnitWait);
	}

    /**
     * Opens the service: reads logging and serial port settings from the
     * JposEntry, opens the serial port, queries the device type, resets the
     * device and creates the main window.
     * 
     * @param logicalName
     * @param cb
     * @throws JposException
     */
    public void open(String logicalName, EventCallbacks cb)throws JposException
	{
		// Any state other than closed makes open return without error and without touching the port.
		if (getState() != JposConst.JPOS_S_CLOSED)
			return;

		super.open(logicalName,cb);

		// load logging information and open the logging file
		String logFile = null;
		int logLevel = 3;
		// Logging starts only when both LogFile and LogLevel are present. A JposEntry value of the
		// wrong type fails its cast with ClassCastException. The same applies to the Integer casts
		// below.
		if (getJposEntry().hasPropertyWithName("LogFile") &&
			getJposEntry().hasPropertyWithName("LogLevel"))
		{
			logFile = (String)getJposEntry().getPropertyValue("LogFile");
			logLevel = ((Integer)getJposEntry().getPropertyValue("LogLevel")).intValue();

			Log.initLog(logFile, logLevel);
			Log.info("LineDisplayService opened");
		}
		
		// Open the serial port 
		if (getJposEntry().hasPropertyWithName("Port"))
		{
			port = (String) getJposEntry().getPropertyValue("Port");
		}

		if (getJposEntry().hasPropertyWithName("Baud"))
		{
			baud = ((Integer)getJposEntry().getPropertyValue("Baud")).intValue();
		}                          

		if (getJposEntry().hasPropertyWithName("DataBits"))
		{
			dataBits = ((Integer)getJposEntry().getPropertyValue("DataBits")).intValue();
		}

		if (getJposEntry().hasPropertyWithName("StopBits")) 
		{
			stopBits = ((Integer)getJposEntry().getPropertyValue("StopBits")).intValue();
		}

		if (getJposEntry().hasPropertyWithName("Parity")) 
		{
			parity = ((Integer)getJposEntry().getPropertyValue("Parity")).intValue();
		}
	  
		// The port settings keep their field defaults for any property missing from the JposEntry.
		// An exception from the SerialIO constructor propagates to the caller.
		System.out.println("Create the serial port handler");
		// If any exception then we throw it to uplayer (JavaPOS)
		this.serialPort = new SerialIO(port, baud, dataBits, stopBits, parity);
		
		// The capabilities must be set before the reset below, which takes its bytes from
		// getLineDispCap().
		System.out.println("query and set device type");
		//Here we query the device if present, can determine the device
		//type, so we needn't set deviceType in jpos.xml.
		setLineDispCap(getDeviceType());
		
		System.out.println("Initialize the device");
		//Reset the device
		synchronized(serialPort()) {
			// Reset and cursor hide are sent under one lock, so no other command can reach the
			// device between them.
			serialPort().send(getLineDispCap().reset());
			serialPort().send(getLineDispCap().makeCursorInvisible());
		}
		
		System.out.println("create the device window");
		/*
		 * Create the main window's control object covering
		 * the whole device display.
		 */
		state = JposConst.JPOS_S_IDLE;
		// The main window covers the whole device, with the viewport and buffer both sized
		// deviceRows by deviceColumns. Any failure is reported as 106 and the original exception
		// is dropped.
		try
		{
	        createWindow(0, 0, 
	        			 getLineDispCap().deviceRows(), getLineDispCap().deviceColumns(), 
	                     getLineDispCap().deviceRows(), getLineDispCap().deviceColumns());
		}
		catch(JposException e)
		{
		    throwException(JposConst.JPOS_E_ILLEGAL, "Window creation failure");
		}
	}
	
	/**
	 * Claims the device, polling every 100 ms while the device is claimed,
	 * up to the given timeout.
	 */
	public void claim(int timeout) throws JposException
	{
		checkState(1);

		int sleepInterval = 100;
		int countTime = 0;
		for (countTime = 0; countTime < timeout; countTime += sleepInterval)
		{
			try
			{
				Thread.sleep(sleepInterval);
			}
			catch(InterruptedException e)
			{	
			}	
			// countTime also grows in the loop header, so each 100 ms sleep adds 200. With timeout
			// 1000 the loop makes at most 5 passes. The loop ends early as soon as claimed is
			// false.
			countTime += sleepInterval;
			if (!claimed)
				break;		
		}
	
		// A timeout of 0 claims at once. Otherwise the claim fails only when the device stayed
		// claimed for the whole timeout.
		if (claimed && (timeout != 0 ))
		{		
			throwException(JposConst.JPOS_E_CLAIMED, "Could not claim device");
		}
		else
			claimed = true;	

	}
	
	
	/** True if the device is claimed, otherwise false. */
	public boolean getClaimed() throws JposException
	{
		checkState(1);
		return claimed; 
	}
	
	/**
	 * Resets the device, closes the serial port and releases the windows. 
	 */
	public void close() throws JposException 
	{
		checkState(1);

		// disable the auto scrolling
		setMarqueeType(0);
		// Both calls act on the current window through control, and they run before the reset
		// while the port is still open.
		setInterCharacterWait(0);
			
		// Reset the device
		synchronized(serialPort()) {
			serialPort().send(getLineDispCap().reset());
		}
			
		super.close();

		// Close the serial port
		synchronized(serialPort()) {
			// After this, serialPort() returns null, and any later synchronized(serialPort())
			// throws NullPointerException until open creates a new port.
			serialPort.close(); 
			serialPort = null;
		}
		
		// Clear the window 
		 windowList.removeAllElements();
			
		// window0 and control still refer to the old windows until the next open creates the main
		// window again.
		state = JposConst.JPOS_S_CLOSED;
		// Log the close
		Log.info("LineDisplayService closed");
	}


	/** 
	 * Makes the health check on the device. 
	 * 
	 * 	1. Internal Health check
	 * 		Queries the device type again and compares
	 * 		its ID with the current one
	 * 	2. External Health check
	 * 		Sends the display check sum command
	 * Any other level is rejected.
	 */

	public void checkHealth(int flag) throws JposException
	{
		checkState(1);

		switch (flag)
		{
		case 1: 
			{
				// Re-queries the device, and passes only if the fresh ID equals the one recorded
				// at open.
				LineDispCap lineDispCap = getDeviceType();
				if( lineDispCap == null || 
					!lineDispCap.deviceID().equals(getLineDispCap().deviceID())   )
				{
					throwException(JposConst.JPOS_E_ILLEGAL, "Health check failed");
				}
			}
			break;	
		case 2:
			{
				// Only the command is sent. No reply is read, so this level cannot detect a
				// failure.
				synchronized(serialPort()) {
					serialPort.send(getLineDispCap().displayCheckSum());
				}
			}
			break;
		default:
			// Otherwise send exception
			throwException(JposConst.JPOS_E_ILLEGAL, "Illegal check health value");
		}

	}
   	
	/**
	 * Public function to directly communicate with the device
	 *
	 * @param command   0 sends pData directly to the device; other commands are ignored.
	 *
	 * @note Send arbitrary data directly to device.
	 */
	
	public void directIO(int command, int[] pData,Object pString) throws JposException
	{	
		checkState(5);

		/* We'll pass the command directly */
		/* Send command */
		switch (command)
		{
		// Only command 0 does anything: pData is sent as is. Other commands return without error,
		// and pString is never used.
		case 0:
			synchronized(serialPort()) {
				serialPort.send(pData);
			}
			break;				
		}
	}

	
	/**
	 * Interface LineDisplay.displayText()
	 * The UnifiedPOS displayText method takes a string and displays as much of it as will
	 * fit in the space remaining in the current line, starting at the current cursor position.
	 * 
	 * setDeviceEnabled is not called.
	 * 
	 * @param data :
	 * 			 The characters to be output to the device
	 * 
	 * @param attribute :
	 * 			The output attribute to be assigned to the string passed.
	 * 			valid attribute values are :
	 * 				1. LDISP_DT_NORMAL  
	 * 				2. LDISP_DT_BLINK  
	 * 
	 * @throws JposException
	 * 			Thrown by setWindowBuffer and setAttribute
	 * 
	 * @see LineDisplayService16
	 */
	public void displayText(String data, int attribute) throws JposException
	{
		checkState(7);

		// pressButton tags the caller for the window control: 1 for displayTextAt, 2 for
		// displayText, 3 for clearText.
		control.pressButton = 2;
		control.setWindowBuffer(data);
		control.setAttribute(attribute); 
        // In update mode 2 the text stays in the window buffer until refreshWindow. In any other
        // mode it is written at once. Update failures are logged, not thrown.
        if(control.updateMode() != WindowControl.DISPLAY_MARQUEE)
        {
        	try {
				control.update();
			} catch (Exception e) {
				Log.warning(e.toString());
			}
        }		
	}
	
	/**
	 * Interface LineDisplay.displayTextAt()
	 * The UnifiedPOS displayTextAt method takes a string and displays as much of it as
	 * will fit in the space remaining in the current line, starting at the specified row and
	 * column.
	 * 
	 * @param row :
	 * 			Specifies the row(zero-based index).
	 * 
	 * @param column :
	 * 			Specifies the column(zero-based index).
	 * 
	 * @param data :
	 * 			The characters to be output to the device
	 * 
	 * @param attribute :
	 * 			The output attribute to be assigned to the string passed.
	 * 			valid attribute values are :
	 * 				1. LDISP_DT_NORMAL  
	 * 				2. LDISP_DT_BLINK  
	 * 
	 * @throws JposException
	 * 			If the position is outside the current window, or thrown by the
	 * 			control functions setCursorRow(), setCursorColumn(), 
	 * 			setWindowBuffer and setAttribute
	 * 
	 * @see LineDisplayService16
	 */
    public void displayTextAt(int row, int column, String data, int attribute) throws JposException
	{   
		checkState(7);
		
    	control.pressButton = 1;
        
    	// The bounds check runs before the cursor, buffer or attribute change, so a rejected call
    	// leaves the window as it was.
    	if (row < control.getVpRow() || row > control.getVpHeight()
    		|| column < control.getVpColumn() || column > control.getVpWidth())
    	{
    		throwException(JposConst.JPOS_E_ILLEGAL, "Display position not within bounds of current window");
    	}
    	else
    	{
	    	control.setCursorRow(row);
	       	control.setCursorColumn(column);
	    	control.setWindowBuffer(data);
	        
	        control.setAttribute(attribute);
				       
	    	try {
				// Unlike displayText, this call always updates the device, whatever the update
				// mode.
				control.update();
			} catch (Exception e) {
				Log.warning(e.toString());
			}    
    	}

	}
    
	/**
	 * Interface LineDisplay.clearText()
	 * Clear the whole text buffer, clear the display and set the cursor position
	 * to the top left corner.
	 * 
	 * setDeviceEnabled is not called.
	 * 
	 * @see LineDisplayService16
	 */
	public void clearText() throws JposException
	{
		checkState(7);

        // The press counter and the text buffer are cleared before the device commands, so the
        // next write starts from an empty buffer.
        control.pressButtonCnt = 0;
        control.pressButton = 3;

		/*
         *  delete all the content of buffer
		 */
        control.sBuffer.delete(0, control.sBuffer.length());
        
		// Update the display
		synchronized (serialPort()) {
			serialPort().send(getLineDispCap().clearDisplay());
			serialPort().send(getLineDispCap().cursorHome());
			
			/*
			 *	Set cursor position to the top left corner of the buffer
			 */
			control.setCursorRow(0);
			// The cursor fields are reset inside the same lock as the clear and home commands, so
			// they match the device cursor.
			control.setCursorColumn(0);
		}	
	}
    
	/**
	 * Interface LineDisplay.scrollText()
	 * 
	 * Scroll the specified direction by the specified number of units.
	 * 
	 * @param direction :
	 * 			Specifies the direction to scroll.
	 * 				1. LDISP_SD_UP     the direction
	 * 				2. LDISP_SD_DOWN  
	 * 				3. LDISP_SD_LEFT  
	 * 				4. LDISP_SD_RIGHT  
	 * 
	 * @param units :
	 * 			 Specifies the number of units (character columns or rows)
	 * 			 to scroll.
	 * 
	 * @see LineDisplayService13
	 */
    public void scrollText(int direction, int units) throws JposException
	{
        checkState(7);
        control.scrollText(direction, units);
	}
	
    /**
     * Programmable display descriptors are not supported.
     */
    public void setDescriptor(int descriptor, int attribute) throws JposException
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Descripters not supported");

	}
    
    /**
     * Programmable display descriptors are not supported.
     */
    public void clearDescriptors() throws JposException
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Descripters not supported");	
	}
    
    private WindowControl window0	=	null;
	
    /* 
     * The viewport is the physical area on the device where text is displayed.
     * Creates a control class 'WindowControl' with the given properties and
     * makes it the current window.
     * @param vr :
     * 			row number of viewport for new window .
     * 			(1st window is row 0)
     * @param vc :
     * 			Column number of viewport for new window
     * 			(1st column is 0)
     * @param vph :
     * 			Number of rows in viewport for new window.
     * @param vpw :
     * 			Number of columns in viewport for new window.
     * @param wh :
     * 			Window buffer height (number of rows) for new window.
     * @param ww :
     * 			Number of columns in window buffer for new window.
     * 
     * @see LineDisplayService16
     */
    public void createWindow(int vr, int vc, int vph, int vpw, int wh, int ww)
                               throws JposException
	{
		checkState(1);
		// A failure in the WindowControl constructor reaches the caller before windowList is
		// touched.
		WindowControl wc = new WindowControl(vr, vc, vph, vpw, wh, ww,this);
		
		// Put it in the first free (null entry) in windowList
		if(windowList.size() != 0){
			// Slot 0 is reserved for the main window, so the search for a free (null) slot starts
			// at 1. If no slot is free, i ends equal to the list size and the window is appended
			// there.
			int i;
			for ( i = 1; i < windowList.size(); i++)
			{
				Log.debug("Adding window at " + i);
				if ( windowList.elementAt(i) == null)
				{
					try {                        
						windowList.setElementAt(wc, i);
						setCurrentWindow(i);						
						return;
					}
					catch (JposException e) {
						Log.debug("Window creation failure " + e.toString());
					}
				}
			}
	
			if (i == windowList.size())
			{
				windowList.addElement(wc);
				setCurrentWindow(i);
			}
			return;
		}
			
		// An empty list means this is the main window. It goes to slot 0 and becomes window0 and
		// control, which later brightness changes rely on.
		try {  
            windowList.addElement(wc);
            setCurrentWindow(0);
            
            window0 =	windowList.elementAt(0);
        	control	=	window0;

		} catch (JposException e) {
			Log.debug("Window creation failure " + e.toString());
		}		
	}

	/**
	 * Interface LineDisplay.destroyWindow().
	 * Removes the current window unless it is the main window.
	 */
    public void destroyWindow() throws JposException
	{   
		checkState(7);
		
		// Window 0 is never removed. The slot is left null, so later windows keep their numbers
		// and createWindow reuses it, and the main window becomes the current window.
		if ( currentWindow > 0 && control != null ){
			windowList.setElementAt(null, currentWindow);
			
			setCurrentWindow(0);	
		}
	}

	
	
	/**
	 * Interface LineDisplay.RefreshWindow().
	 * Refresh the current window.
	 * 
	 * control update() will be called putting the newly formatted text out to the device
	 * 
	 * @param window :
	 *		the window number which is meaningless.
	 *
	 * @throws JposException
	 *
	 *	@see	LineDisplayService16
	 */
    public void refreshWindow( int window ) throws JposException
	{   
		checkState(7);        
        try {
			// The window argument is ignored, and only the current window is refreshed.
			control.update();
		}
		catch(Exception e)
		{
			Log.warning(e.toString());
		}
	}	


	/**
	 * Interface LineDisplay.defineGlyph().
	 * Converts the glyph definition into the device's pixel layout and sends it.
	 */
    public void defineGlyph(int glyphCode, byte[] glyphDef) throws JposException
	{   
		checkState(7);
        
        // Builds the 10-byte glyph command: five header bytes (the glyph code is cast to a byte,
        // so only its low 8 bits are sent), then 35 pixel bits packed into bytes 5 to 9. glyphDef
        // must hold at least 7 rows, indexes 0 to 6, or an ArrayIndexOutOfBoundsException is
        // thrown. Only the low five bits (0x01 to 0x10) of each row are read, matching glyphWidth
        // 5 and glyphHeight 7.
        byte[]	ftGlyphDef	=	new byte[10];
        
		/* For function code */
		ftGlyphDef[0]	=	0x1B;
		ftGlyphDef[1]	=	0x26;
		ftGlyphDef[2]	=	0x01;
		
		/* For user-defined character code */
		ftGlyphDef[3]	=	(byte)glyphCode;
		ftGlyphDef[4]	=	0x01;
		
		/* For pixel description */
		int	tmp	=	(glyphDef[5] & 0x02)<<6;
		// Each source bit lands in exactly one target bit, in a fixed order that jumps between
		// rows. For example (glyphDef[5] & 0x02) << 6 is 0x80, the top bit of byte 5. Bytes 5 to 8
		// take 8 bits each and byte 9 takes the last 3 (4 * 8 + 3 = 35), so any edit must keep
		// every row bit mapped once.
		ftGlyphDef[5]	|=	tmp;
		tmp	=	(glyphDef[3] & 0x01)<<6;
		ftGlyphDef[5]	|=	tmp;
		tmp	=	(glyphDef[2] & 0x10)<<1;
		ftGlyphDef[5]	|=	tmp;
		tmp	=	(glyphDef[0] & 0x08)<<1;
		ftGlyphDef[5]	|=	tmp;
		tmp	=	(glyphDef[5] & 0x04)<<1;
		ftGlyphDef[5]	|=	tmp;
		tmp	=	(glyphDef[3] & 0x02)<<1;
		ftGlyphDef[5]	|=	tmp;
		tmp	=	(glyphDef[1] & 0x01)<<1;
		ftGlyphDef[5]	|=	tmp;
		tmp	=	(glyphDef[0] & 0x10)>>>4;
		ftGlyphDef[5]	|=	tmp;

		tmp	=	(glyphDef[6] & 0x10)<<3;
		ftGlyphDef[6]	|=	tmp;
		tmp	=	(glyphDef[4] & 0x08)<<3;
		ftGlyphDef[6]	|=	tmp;
		tmp	=	(glyphDef[2] & 0x04)<<3;
		ftGlyphDef[6]	|=	tmp;
		tmp	=	(glyphDef[0] & 0x02)<<3;
		ftGlyphDef[6]	|=	tmp;
		tmp	=	(glyphDef[5] & 0x01)<<3;
		ftGlyphDef[6]	|=	tmp;
		tmp	=	(glyphDef[4] & 0x10)>>>2;
		ftGlyphDef[6]	|=	tmp;
		tmp	=	(glyphDef[2] & 0x08)>>>2;
		ftGlyphDef[6]	|=	tmp;
		tmp	=	(glyphDef[0] & 0x04)>>>2;
		ftGlyphDef[6]	|=	tmp;

		tmp	=	(glyphDef[6] & 0x04)<<5;
		ftGlyphDef[7]	|=	tmp;
		tmp	=	(glyphDef[4] & 0x02)<<5;
		ftGlyphDef[7]	|=	tmp;
		tmp	=	(glyphDef[2] & 0x01)<<5;
		ftGlyphDef[7]	|=	tmp;
		tmp	=	glyphDef[1] & 0x10;
		ftGlyphDef[7]	|=	tmp;
		tmp	=	glyphDef[6] & 0x08;
		ftGlyphDef[7]	|=	tmp;
		tmp	=	glyphDef[4] & 0x04;
		ftGlyphDef[7]	|=	tmp;
		tmp	=	glyphDef[2] & 0x02;
		ftGlyphDef[7]	|=	tmp;
		tmp	=	glyphDef[0] & 0x01;
		ftGlyphDef[7]	|=	tmp;

		tmp	=	(glyphDef[6] & 0x01)<<7;
		ftGlyphDef[8]	|=	tmp;
		tmp	=	(glyphDef[5] & 0x10)<<2;
		ftGlyphDef[8]	|=	tmp;
		tmp	=	(glyphDef[3] & 0x08)<<2;
		ftGlyphDef[8]	|=	tmp;
		tmp	=	(glyphDef[1] & 0x04)<<2;
		ftGlyphDef[8]	|=	tmp;
		tmp	=	(glyphDef[6] & 0x02)<<2;
		ftGlyphDef[8]	|=	tmp;
		tmp	=	(glyphDef[4] & 0x01)<<2;
		ftGlyphDef[8]	|=	tmp;
		tmp	=	(glyphDef[3] & 0x10)>>>3;
		ftGlyphDef[8]	|=	tmp;
		tmp	=	(glyphDef[1] & 0x08)>>>3;
		ftGlyphDef[8]	|=	tmp;

		// Byte 9 only receives bits 0x04, 0x02 and 0x01, and its top five bits stay zero.
		tmp	=	(glyphDef[5] & 0x08)>>>1;
		ftGlyphDef[9]	|=	tmp;
		tmp	=	(glyphDef[3] & 0x04)>>>1;
		ftGlyphDef[9]	|=	tmp;
		tmp	=	(glyphDef[1] & 0x02)>>>1;
		ftGlyphDef[9]	|=	tmp;

		synchronized (serialPort()) {
	  		// Send the command via sending port
			serialPort().send(ftGlyphDef);
		}
	}


	/**
	 * Interface LineDisplay.readCharacterAtCursor().
	 * 
	 * @param pData :
	 * 		pData[0] receives the character at the cursor position.
	 * 
	 * @see LineDisplayService16
	 */
    public void readCharacterAtCursor(int[] pData) throws JposException
	{   
		checkState(7);            
        
		if( getLineDispCap().getCapReadBack() == 0 )  
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Read back capability not supported."); 
		
		// pData must have at least one element.
		pData[0] = control.getCharAtCursor();		
	}
		
	
	/**
	 * We interrogate the device type, and if there is, set up the internal data relative to it.
	 * 
	 * @return LineDispCap
	 *				Return LineDispCap object; if the query gets no answer, the
	 *				capabilities of the default device are returned.
	 */
	public LineDispCap getDeviceType() throws JposException
	{
	    byte[] 	recvBuffer	= 	null;
	    LineDispCap lineDispCap	=	null;
	    String devID	=	null;
	    
	    synchronized(serialPort()) {
	    	
	    	System.out.println("Send Query command to device");
	    	recvBuffer = serialPort().sendRecv(LineDispCap.ftQuery(), 20, 3000);
	    }
	    if (recvBuffer != null)
	    {
    		System.out.println("Get device FW");
	    	// The device ID is the first 19 bytes of the reply. A reply shorter than 19 bytes
	    	// makes the String constructor throw.
	    	devID = new String(recvBuffer, 0, 19);
	    	lineDispCap = LineDispCap.lineDispCapFactory(devID);
		    Log.info("Device [" +lineDispCap.deviceDesc()+ "][" +lineDispCap.deviceID() +"]");		                        
	    }
	    else {
	    	// When the query gets no reply, the capabilities of this fixed default ID are used.
	    	// This means open still succeeds and checkHealth level 1 compares against that ID.
	    	lineDispCap = LineDispCap.lineDispCapFactory("PN:4FMVD00V1300(015)");
		    Log.info("Device [" +lineDispCap.deviceDesc()+ "][" +lineDispCap.deviceID() +"]");		                        
	    }

	    return lineDispCap;
	}
	
	// List of service control windows 
	private Vector<WindowControl> windowList		=	null;
	
	public LineDisplayService()
	{
     	currentWindow	=	0;
		windowList		=	new Vector<WindowControl>();		
	}

	/**
	 * Static, so the last setCharacterSet call on any instance decides the Java charset name for
	 * all of them.
	 */
	public static String NameOfCharset = "IBM437";

	private WindowControl 	control = null;	
}
