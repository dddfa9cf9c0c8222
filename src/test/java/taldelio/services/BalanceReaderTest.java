/*
 * Feeds scale output to BalanceReader without a serial port. It replaces the private input stream
 * by reflection and calls serialEvent directly. Each parsed line carries an ST or US prefix and a
 * weight, and the result lands in Core's weight and stable flag.
 */
package taldelio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import taldelio.Core;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class BalanceReaderTest {
	BalanceReader reader = new BalanceReader();

	/**
	 * Each call swaps in a fresh stream holding only this chunk, so the reader itself must keep
	 * any unfinished line between calls.
	 */
	void read(String chunk) throws Exception {
		Field input = BalanceReader.class.getDeclaredField("input");
		input.setAccessible(true);
		input.set(reader, new ByteArrayInputStream(chunk.getBytes("ASCII")));
		reader.serialEvent(null);
	}

	@Test
	public void theLastWholeLineOfTheBufferGivesWeightAndStableFlag() throws Exception {
		// When two complete lines arrive in one read, only the last one counts, and its ST prefix
		// sets the stable flag.
		read("US,GS,+  0.500  kg\r\nST,GS,+  1.234  kg\r\n");
		assertEquals(1.234f, Core.getInstance().current_weight, 0.00001);
		assertTrue(Core.getInstance().current_is_stable);
	}

	@Test
	public void aLineSplitBetweenReadsIsReadWhenItsEndHasCome() throws Exception {
		read("US,GS,+  0.500  kg\r\nST,GS,+  1.234  kg\r\nST,GS,+  2.5");
		assertEquals(1.234f, Core.getInstance().current_weight, 0.00001);
		read("00  kg\r\nUS,GS,+  3.0");
		assertEquals(2.5f, Core.getInstance().current_weight, 0.00001);
		// A line ending only in CR is not yet complete, so the weight stays 2.5 until the LF
		// arrives; then the US line gives 3 and not stable.
		read("00  kg\r");
		assertEquals(2.5f, Core.getInstance().current_weight, 0.00001);
		read("\n");
		assertEquals(3f, Core.getInstance().current_weight, 0.00001);
		assertFalse(Core.getInstance().current_is_stable);
	}
}
