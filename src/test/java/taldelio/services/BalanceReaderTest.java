package taldelio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import taldelio.Core;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class BalanceReaderTest {

	@Test
	public void theLastWholeLineOfTheBufferGivesWeightAndStableFlag() throws Exception {
		BalanceReader reader = new BalanceReader();
		Field input = BalanceReader.class.getDeclaredField("input");
		input.setAccessible(true);
		input.set(reader, new ByteArrayInputStream("US,GS,+  0.500  kg\r\nST,GS,+  1.234  kg\r\n".getBytes("ASCII")));
		reader.serialEvent(null);
		assertEquals(1.234f, Core.getInstance().current_weight, 0.00001);
		assertTrue(Core.getInstance().current_is_stable);
	}
}
