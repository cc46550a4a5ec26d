/*
 * Goes through the JavaPOS loader by logical name without the enabled-display base. It checks the
 * traffic and log line of open, the fallback ID when the query gets no answer, and the error for
 * an entry whose port does not exist. Each test that needs the display owns its TestDisplay in
 * try-with-resources, so the pair is closed even when an assertion fails.
 */
package com.ft.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;

import org.junit.Test;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;

/** Open and close by logical name, as a POS application does. */
public class OpenCloseTest
{
	private final LineDispCap cap	=	TestDisplay.CAP;

	@Test
	public void openQueriesResetsAndLogsThenCloseResets() throws Exception
	{
		try (TestDisplay display = new TestDisplay()) {
			LineDisplay lineDisplay = new LineDisplay();
			lineDisplay.open("LineDisplay");
			// Open alone already sends the query, the reset and the hidden cursor.
			display.expect(LineDispCap.ftQuery(), cap.reset(), cap.makeCursorInvisible());
			assertEquals(JposConst.JPOS_S_IDLE, lineDisplay.getState());
			// The test entry sets LogFile to LOG and LogLevel to 3, so the info line of open is
			// written.
			assertTrue(Files.readString(TestDisplay.LOG.toPath()).contains("LineDisplayService opened"));
			lineDisplay.close();
			// Close sends a reset, which SerialIO.close lets drain before the port closes.
			display.expect(cap.reset());
			assertEquals(JposConst.JPOS_S_CLOSED, lineDisplay.getState());
		}
	}

	@Test
	public void openWithoutAnswerTakesTheDefaultID() throws Exception
	{
		try (TestDisplay display = new TestDisplay()) {
			display.id = null;
			LineDisplay lineDisplay = new LineDisplay();
			lineDisplay.open("LineDisplay");
			display.expect(LineDispCap.ftQuery(), cap.reset(), cap.makeCursorInvisible());
			// The internal health check passes only on the ID taken at open.
			display.id = "PN:4FMVD00V1300(015)".getBytes();
			lineDisplay.checkHealth(JposConst.JPOS_CH_INTERNAL);
			lineDisplay.close();
		}
	}

	@Test
	public void openOnNoPortFails() throws Exception
	{
		try {
			new LineDisplay().open("NoPort");
			fail("opened without a port");
		} catch (JposException e) {
			// NoPort names a path that no socat link creates, so the port cannot be opened and the
			// error is JPOS_E_NOHARDWARE.
			assertEquals(JposConst.JPOS_E_NOHARDWARE, e.getErrorCode());
		}
	}
}
