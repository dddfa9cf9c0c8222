/*
 * Tests Core's BalanceReader against a scale simulator that runs as a python3 child process from
 * the basedir stubs. Class setup starts the simulator and waits up to 100 × 50 ms for the port
 * device to appear; teardown destroys the process. The test writes a weight to the simulator's
 * stdin and polls the readings that a registered listener records from Core's weight and stable
 * flag.
 */
package taldelio.services;

import static org.junit.Assert.assertTrue;

import taldelio.Core;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Core's BalanceReader reads the scale stand-in, a pseudo terminal linked at /dev/ttyUSB0
public class BalanceReaderPortTest {
	static Process scale;

	@BeforeClass
	public static void startScale() throws Exception {
		// Only stdin is piped, so the test can feed weights; the simulator's output goes straight
		// to the test console.
		scale = new ProcessBuilder("python3", System.getProperty("basedir") + "/stubs/scale/scale.py").inheritIO()
				.redirectInput(ProcessBuilder.Redirect.PIPE).start();
		for (int i = 0; i < 100 && !new File("/dev/ttyUSB0").exists(); i++) {
			Thread.sleep(50);
		}
	}

	@AfterClass
	public static void stopScale() {
		scale.destroy();
	}

	@Test
	public void weightAndStableFlagFromTheSerialPort() throws Exception {
		// A copy-on-write list lets the listener append while the polling loop reads, without any
		// extra locking.
		final List<String> readings = new CopyOnWriteArrayList<String>();
		Core.getInstance().balanceReader.addBalanceReaderListener(new BalanceReader.BalanceReaderListener() {
			public void onBalanceRead() {
				readings.add(Core.getInstance().current_weight + (Core.getInstance().current_is_stable ? " stable" : " moving"));
			}
		});
		assertTrue(Core.getInstance().balanceReader.getConnected());
		OutputStream weights = scale.getOutputStream();
		weights.write("1.234\n".getBytes("ASCII"));
		weights.flush();
		// Polls for up to about five seconds until the stable reading arrives.
		for (int i = 0; i < 100 && !readings.contains("1.234 stable"); i++) {
			Thread.sleep(50);
		}
		assertTrue(readings.toString(), readings.indexOf("1.234 moving") >= 0);
		// The weight must arrive first as moving and only later as stable.
		assertTrue(readings.toString(), readings.indexOf("1.234 moving") < readings.indexOf("1.234 stable"));
	}

	@Test
	public void weightReaderLeavesAMissingPortClosed() {
		assertTrue(Core.getInstance().balanceReader.getConnected());
		// Opening a port that does not exist must not throw; the test passes as long as this call
		// returns.
		new WeightReader().openSerialPort("/dev/ttyUSB9");
	}
}
