/*
 * Reads weight values from a balance on a serial port through the gnu.io API and publishes them in
 * Core. Calls must run in order: searchForPorts fills portMap, connect opens /dev/ttyUSB0 from it,
 * initIOStream gets the streams and initListener registers this object for data events. From then
 * on serialEvent gathers incoming bytes in a buffer, takes the last complete newline-delimited
 * line, parses its weight, updates Core's current_weight and current_is_stable and notifies
 * registered listeners. disconnect sends a final zero pair and closes the port and streams.
 */
package taldelio.services;

import taldelio.Core;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.CopyOnWriteArrayList;

public class BalanceReader implements SerialPortEventListener {

	// //////////////////////////////////////////////////////////////////////////////
	// Fields
	// //////////////////////////////////////////////////////////////////////////////
	private Enumeration ports = null;
	/**
	 * Maps port name to identifier; connect looks ports up here, so without searchForPorts the
	 * lookup yields null and connect only logs a failure.
	 */
	private HashMap portMap = new HashMap();
	private CommPortIdentifier selectedPortIdentifier = null;
	private SerialPort serialPort = null;
	private InputStream input = null;
	private OutputStream output = null;
	private boolean bConnected = false;
	/**
	 * Milliseconds to wait when opening the port.
	 */
	static final int TIMEOUT = 2000;
	static final int SPACE_ASCII = 32;
	static final int DASH_ASCII = 45;
	static final int NEW_LINE_ASCII = 10;
	String current_input = "";
	String tmp_input = "";
	String old_input = "";
	Boolean wait = false;
	/**
	 * Bytes received but not yet consumed, carried from one serial event to the next.
	 */
	byte[] buffer = {};
	DecimalFormat decimalFormat = new DecimalFormat("#.###");
	String logText = "";

	/**
	 * A copy-on-write list lets listeners be added or removed while serialEvent is iterating over
	 * them.
	 */
	private final List<BalanceReaderListener> listeners = new CopyOnWriteArrayList<BalanceReaderListener>();

	// //////////////////////////////////////////////////////////////////////////////
	// Searches for Serial Ports
	// //////////////////////////////////////////////////////////////////////////////

	public void searchForPorts() {
		ports = CommPortIdentifier.getPortIdentifiers();

		while (ports.hasMoreElements()) {
			CommPortIdentifier curPort = (CommPortIdentifier) ports
					.nextElement();
			System.out.println(curPort.getName());
			portMap.put(curPort.getName(), curPort);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Connect to the fixed serial port
	// //////////////////////////////////////////////////////////////////////////////
	public void connect() {
		// Only this port is opened; other ports found by searchForPorts are ignored.
		String selectedPort = "/dev/ttyUSB0";

		selectedPortIdentifier = (CommPortIdentifier) portMap
				.get(selectedPort);

		CommPort commPort = null;

		try {
			// the CommPort object can be casted to a SerialPort object
			commPort = selectedPortIdentifier.open("TigerControlPanel",
					TIMEOUT);
			serialPort = (SerialPort) commPort;

			setConnected(true);
			logText = selectedPort + " opened successfully.";

		} catch (PortInUseException e) {
			logText = selectedPort + " is in use. (" + e.toString() + ")";
			System.out.println(logText);

		} catch (Exception e) {
			logText = "Failed to open " + selectedPort + "("
					+ e.toString() + ")";
			System.out.println(logText);

		}

	}

	// //////////////////////////////////////////////////////////////////////////////
	// Open the input and output streams
	// //////////////////////////////////////////////////////////////////////////////
	public boolean initIOStream() {
		// return value for whether opening the streams is successful or not
		boolean successful = false;

		try {
			input = serialPort.getInputStream();
			output = serialPort.getOutputStream();
			// Sends a zero pair as soon as the output stream is available.
			writeData(0, 0);

			successful = true;
			return successful;
		} catch (IOException e) {
			logText = "I/O Streams failed to open. (" + e.toString()
					+ ")";
			System.out.println(logText);
			return successful;
		}

	}

	// //////////////////////////////////////////////////////////////////////////////
	// Starts the event listener that knows whenever data is available to be
	// read
	// //////////////////////////////////////////////////////////////////////////////
	public void initListener() {
		try {
			serialPort.addEventListener(this);
			// Without this call the port never delivers data events to serialEvent.
			serialPort.notifyOnDataAvailable(true);
		} catch (TooManyListenersException e) {
			logText = "Too many listeners. (" + e.toString() + ")";
			System.out.println(logText);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Disconnect from the selected port
	// //////////////////////////////////////////////////////////////////////////////
	public void disconnect() {
		// close the serial port
		try {
			// Sends a zero pair before the listener and port are released.
			writeData(0, 0);
			serialPort.removeEventListener();
			serialPort.close();
			input.close();
			output.close();
			setConnected(false);
			logText = "Disconnected.";
			System.out.println(logText);
		} catch (Exception e) {
			logText = "Failed to close "
					+ serialPort.getName() + "(" + e.toString()
					+ ")";
			System.out.println(logText);
		}

	}

	final public boolean getConnected() {
		return bConnected;
	}

	public void setConnected(boolean bConnected) {
		this.bConnected = bConnected;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// What happens when data is received from the hardware
	// //////////////////////////////////////////////////////////////////////////////
	public void serialEvent(SerialPortEvent evt) {

		byte[] flush = null;

		try {
			// Reads every byte available at this moment in one call.
			flush = new byte[input.available()];
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		int bytesRead = 0;

		try {
			bytesRead = input.read(flush, 0, flush.length);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Appends the new bytes to the carried-over buffer.
		byte[] tmp_buffer = new byte[buffer.length + bytesRead];
		System.arraycopy(buffer, 0, tmp_buffer, 0, buffer.length);
		System.arraycopy(flush, 0, tmp_buffer, buffer.length, bytesRead);
		buffer = tmp_buffer;

		// Nothing is parsed until more than 19 bytes have piled up.
		if (buffer.length > 19) {

			Boolean firstNewline = false;
			Boolean lastNewline = false;
			int lineEnd = buffer.length;
			tmp_input = "";
			// Scans backwards: the last newline sets lineEnd, then bytes are collected in reverse
			// until the newline before it; for bytes "A\nBCD\nE" this sets lineEnd to 5, collects
			// "DCB" and stops at index 1.
			for (int i = buffer.length - 1; i >= 0; i--) {
				if (firstNewline) {
					if (buffer[i] == NEW_LINE_ASCII) {
						lastNewline = true;
						break;
					}
					tmp_input += new String(new byte[] { buffer[i] });
				}
				if (buffer[i] == NEW_LINE_ASCII && !firstNewline) {
					tmp_input = "";
					firstNewline = true;
					lineEnd = i;
				}

			}
			// wait until a whole line, from one newline to the next, has come
			if (!lastNewline) {
				return;
			}
			// Reversing restores the original order, "DCB" becoming "BCD".
			String current_input = new StringBuffer(tmp_input).reverse().toString();

			// Characters 7 to 13 hold the weight, rounded to three decimals: 1.2346 becomes 1235
			// after scaling and rounding, then 1.235.
			float weight = (float) (Math.round(Float.parseFloat(current_input
					.substring(7, 14)) * 1000f) / 1000.0);

			// if the weight has only changed for more than 0.009, or the weight
			// is stable, then update the values
			if (Math.abs(Core.getInstance().current_weight - weight) > 0.009
					|| current_input.startsWith("ST")) {
				Core.getInstance().current_weight = weight;
				// Stable when the line's first character is S, in either case.
				Core.getInstance().current_is_stable = current_input.substring(0,
						1).equalsIgnoreCase("S");

				for (BalanceReaderListener listener : listeners) {
					listener.onBalanceRead();
				}
			}
			// the newline and the line that has begun after it stay for the next event
			buffer = Arrays.copyOfRange(buffer, lineEnd, buffer.length);
		}

	}

	// //////////////////////////////////////////////////////////////////////////////
	// Sends the two values, each followed by a separator byte (dash, then
	// space)
	// //////////////////////////////////////////////////////////////////////////////

	public void writeData(int leftThrottle, int rightThrottle) {
		try {

			output.write(leftThrottle);
			output.flush();
			output.write(DASH_ASCII);
			output.flush();

			output.write(rightThrottle);
			output.flush();
			output.write(SPACE_ASCII);
			output.flush();

		} catch (Exception e) {
			logText = "Failed to write data. (" + e.toString() + ")";
			System.out.println(logText);
		}
	}

	/**
	 * Listeners are called on every accepted reading, after Core's values have been updated.
	 */
	public void addBalanceReaderListener(BalanceReaderListener listener) {
		listeners.add(listener);
	}

	public void removeBalanceReaderListener(BalanceReaderListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Implementations read the new values from Core, since the callback passes no arguments.
	 */
	public interface BalanceReaderListener {
		public void onBalanceRead();
	}

}
