/*
 * Wraps one jSerialComm port. The constructor resolves, configures and opens the port, and every
 * send overload ends in the byte-array write. sendRecv sets a blocking read timeout, writes the
 * command and reads the answer. close lets queued output drain before closing the port. Failed
 * writes are logged rather than thrown, so callers do not see them.
 */
package com.ft.jpos;

import java.util.Arrays;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import jpos.JposConst;
import jpos.JposException;

/**
 * @brief The serial port of the display.
 */
public class SerialIO
{
	private SerialPort port	=	null;

	/**
	 * Opens the port.
	 * 
	 * @param portName	Name or path of the port, e.g. COM2 or /dev/ttyUSB0
	 * @param parity	0 none, 1 odd, 2 even
	 * @throws JposException
	 * 			JPOS_E_NOHARDWARE when the port cannot be opened
	 */
	public SerialIO(String portName, int baud, int dataBits, int stopBits, int parity) throws JposException
	{
		try {
			// A name that cannot be resolved becomes JPOS_E_NOHARDWARE, and so does a failed open
			// below; the NoPort test expects that code.
			port = SerialPort.getCommPort(portName);
		} catch (SerialPortInvalidPortException e) {
			throw new JposException(JposConst.JPOS_E_NOHARDWARE, "No serial port " + portName, e);
		}
		// Any stopBits other than 2 gives one stop bit. parity is passed as a number, and
		// jSerialComm's constants for none, odd and even are 0, 1 and 2.
		port.setComPortParameters(baud, dataBits,
				stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT, parity);
		if (!port.openPort())
		{
			throw new JposException(JposConst.JPOS_E_NOHARDWARE, "Cannot open serial port " + portName);
		}
	}

	public void send(byte data)
	{
		send(new byte[] { data });
	}

	public void send(byte[] data)
	{
		// A negative count means the write failed; it is only logged.
		if (port.writeBytes(data, data.length) < 0)
			Log.warning("Serial write failed");
	}

	/** Sends the low byte of each value. */
	public void send(int[] data)
	{
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			bytes[i] = (byte)data[i];
		send(bytes);
	}

	/**
	 * Sends the command and reads the answer.
	 * 
	 * @return	the bytes, up to length, that came back within timeoutMs, or null when none came
	 */
	public byte[] sendRecv(byte[] command, int length, int timeoutMs)
	{
		// In blocking mode readBytes returns once length bytes have arrived or timeoutMs has run
		// out. The timeout is set before the send, so the answer is read under it.
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, timeoutMs, 0);
		send(command);
		byte[] answer = new byte[length];
		int count = port.readBytes(answer, length);
		// A short answer is trimmed: asking for 20 and getting 12 returns 12 bytes. No bytes, or a
		// negative error count, gives null.
		return count > 0 ? Arrays.copyOf(answer, count) : null;
	}

	/**
	 * closePort discards the bytes that are still queued, so the last
	 * commands (the reset) are given time to leave first.
	 */
	public void close()
	{
		try {
			// Waits up to 100 × 10 ms = 1 s for the write queue to drain, then 50 ms more. An
			// interrupt only ends the wait early; the port is still closed.
			for (int i = 0; i < 100 && port.bytesAwaitingWrite() > 0; i++)
				Thread.sleep(10);
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		port.closePort();
	}
}
