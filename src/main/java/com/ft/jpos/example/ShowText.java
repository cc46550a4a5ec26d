/*
 * Shows the call order a client needs: open by logical name, claim, enable and display the joined
 * arguments, then release and close.
 */
package com.ft.jpos.example;

import jpos.JposException;
import jpos.LineDisplay;

/**
 * Example of a POS application's part: opens the jpos.xml entry
 * "LineDisplay", shows the text given on the command line and closes.
 */
public class ShowText
{
	public static void main(String[] args) throws JposException
	{
		LineDisplay display = new LineDisplay();
		display.open("LineDisplay");
		display.claim(1000);
		display.setDeviceEnabled(true);
		display.displayText(String.join(" ", args), 0);
		display.release();
		display.close();
	}
}
