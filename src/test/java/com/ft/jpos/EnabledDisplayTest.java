/*
 * Base of the tests that need a working display. Before each test it starts a fresh pty pair,
 * opens, claims and enables the service, and consumes the bytes sent at open, so each test's first
 * expect sees only its own output. After each test the service is closed, and the pair is torn
 * down even if that close throws.
 */
package com.ft.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;

import jpos.JposException;
import jpos.LineDisplay;

/** Opens, claims and enables the display through jpos.LineDisplay, the test playing the display. */
public abstract class EnabledDisplayTest
{
	/**
	 * Declared before lineDisplay, so reading CAP loads TestDisplay, whose static block writes
	 * jpos.xml and sets the populator property before any open.
	 */
	protected final LineDispCap cap			=	TestDisplay.CAP;
	protected final LineDisplay lineDisplay	=	new LineDisplay();
	protected TestDisplay display;

	@Before
	public void openClaimEnable() throws Exception
	{
		display = new TestDisplay();
		lineDisplay.open("LineDisplay");
		lineDisplay.claim(1000);
		lineDisplay.setDeviceEnabled(true);
		// Only the open sends these bytes; claim and enable send nothing, or every test's first
		// expect would fail.
		display.expect(LineDispCap.ftQuery(), cap.reset(), cap.makeCursorInvisible());
	}

	@After
	public void close() throws Exception
	{
		try {
			lineDisplay.close();
		} finally {
			display.close();
		}
	}

	static void assertError(int errorCode, ThrowingRunnable call)
	{
		// Fails unless a JposException is thrown, and then compares its error code.
		assertEquals(errorCode, assertThrows(JposException.class, call).getErrorCode());
	}

	/** The text and the blink command that follows each drawn text. */
	static byte[] text(String text, int blinkRate)
	{
		// The text is encoded with the platform default charset, so text("Hi", 0) gives 48 69 1f
		// 45 00.
		return TestDisplay.concat(text.getBytes(), TestDisplay.bytes(0x1f, 0x45, blinkRate));
	}
}
