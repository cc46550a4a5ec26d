/*
 * Keeps the JavaPOS open, claimed and enabled state that every service call is checked against,
 * and holds the jpos.xml entry that the factory hands in. checkState turns a bit mask of required
 * states into a logged JposException. open moves the state to idle. release clears claimed and
 * enabled, and close clears all three. This class only ever clears claimed, so whatever claims the
 * device must set it. The physical device name and description come from the entry, so
 * setJposEntry must have run before they are read.
 */
package com.ft.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * @brief Base class of the device services.
 * 
 * Holds the JavaPOS state of an exclusive-use device (open, claimed, enabled)
 * and the JposEntry that the factory hands in.
 */
public abstract class DeviceService implements BaseService, JposServiceInstance
{
	/** JavaPOS state: JPOS_S_CLOSED until open. */
	protected int state				=	JposConst.JPOS_S_CLOSED;
	/**
	 * Tested by bit 2 of checkState; release and close reset it to false.
	 */
	protected boolean claimed		=	false;
	/**
	 * Only setDeviceEnabled can make this true, and it first requires open and claimed; release
	 * and close reset it.
	 */
	protected boolean deviceEnabled	=	false;
	private boolean freezeEvents	=	false;
	private int powerNotify			=	JposConst.JPOS_PN_DISABLED;

	/** The jpos.xml entry of this service */
	private JposEntry jposEntry		=	null;

	public JposEntry getJposEntry()
	{
		return jposEntry;
	}

	/**
	 * Set by the factory when it creates the service.
	 */
	public void setJposEntry(JposEntry entry)
	{
		jposEntry = entry;
	}

	/**
	 * Checks the state that a call needs.
	 * 
	 * @param level
	 * 			Bits of the state: 1 open, 2 claimed, 4 enabled.
	 * @throws JposException
	 * 			JPOS_E_CLOSED, JPOS_E_NOTCLAIMED or JPOS_E_DISABLED
	 */
	protected void checkState(int level) throws JposException
	{
		// The bits are tested in order open, claimed, enabled, so the first missing one decides
		// the error. For example, checkState(3) on an open but unclaimed device passes the first
		// test and throws JPOS_E_NOTCLAIMED, while checkState(0) never throws.
		if ( (level & 1) != 0 && state == JposConst.JPOS_S_CLOSED )
			throwException(JposConst.JPOS_E_CLOSED, "Device is not open");
		if ( (level & 2) != 0 && !claimed )
			throwException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		if ( (level & 4) != 0 && !deviceEnabled )
			throwException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
	}

	/**
	 * Logs the error and throws it.
	 */
	protected void throwException(int errorCode, String description) throws JposException
	{
		// The warning is written before the throw, so a refused call is logged even if the caller
		// swallows the exception; nothing is written until Log.initLog has run.
		Log.warning(description + " (" + errorCode + ")");
		throw new JposException(errorCode, description);
	}

	public void open(String logicalName, EventCallbacks cb) throws JposException
	{
		// Only the state changes here; this class keeps neither logicalName nor cb.
		state = JposConst.JPOS_S_IDLE;
	}

	public void close() throws JposException
	{
		// No state check, so close always succeeds and returns the object to its initial state
		// from any state, claimed or not.
		deviceEnabled = false;
		claimed = false;
		state = JposConst.JPOS_S_CLOSED;
	}

	public void release() throws JposException
	{
		// 3 means open and claimed, so releasing an unclaimed device throws JPOS_E_NOTCLAIMED and
		// changes nothing.
		checkState(3);
		deviceEnabled = false;
		claimed = false;
	}

	public boolean getDeviceEnabled() throws JposException
	{
		// Reading needs only open; the value stays false until setDeviceEnabled(true) succeeds.
		checkState(1);
		return deviceEnabled;
	}

	/** An exclusive-use device is enabled only while it is claimed. */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException
	{
		checkState(3);
		this.deviceEnabled = deviceEnabled;
	}

	public int getState() throws JposException
	{
		// No check here, because JPOS_S_CLOSED is a valid answer before open and after close.
		return state;
	}

	public String getCheckHealthText() throws JposException
	{
		checkState(1);
		return "";
	}

	public String getDeviceServiceDescription() throws JposException
	{
		checkState(1);
		return "LineDisplay service for the 2 x 20 serial customer display";
	}

	/** Version 1.6: the control then calls the service through LineDisplayService16. */
	public int getDeviceServiceVersion() throws JposException
	{
		// Encoded as major * 1000000 + minor * 1000 + build: 1, 6 and 0 give 1006000.
		return 1006000;
	}

	public String getPhysicalDeviceDescription() throws JposException
	{
		checkState(1);
		// Reads the entry set by the factory before it returned the service; a service whose entry
		// was never set has nothing to read here.
		return (String)jposEntry.getPropertyValue(JposEntry.PRODUCT_DESCRIPTION_PROP_NAME);
	}

	public String getPhysicalDeviceName() throws JposException
	{
		checkState(1);
		return (String)jposEntry.getPropertyValue(JposEntry.PRODUCT_NAME_PROP_NAME);
	}

	public boolean getFreezeEvents() throws JposException
	{
		checkState(1);
		return freezeEvents;
	}

	public void setFreezeEvents(boolean freezeEvents) throws JposException
	{
		checkState(1);
		this.freezeEvents = freezeEvents;
	}

	public int getCapPowerReporting() throws JposException
	{
		checkState(1);
		return JposConst.JPOS_PR_NONE;
	}

	public int getPowerNotify() throws JposException
	{
		checkState(1);
		return powerNotify;
	}

	public void setPowerNotify(int powerNotify) throws JposException
	{
		checkState(1);
		this.powerNotify = powerNotify;
	}

	public int getPowerState() throws JposException
	{
		checkState(1);
		// Power reporting is JPOS_PR_NONE, so the power state is reported as unknown whatever
		// powerNotify holds.
		return JposConst.JPOS_PS_UNKNOWN;
	}

	/** Nothing to free: close has already released the port. */
	public void deleteInstance() throws JposException
	{
	}
}
