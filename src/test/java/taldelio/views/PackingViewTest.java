/*
 * Drives PackingView through its states by setting Core's weight and calling the view's scale,
 * scanner and key handlers directly. The states include waiting for a box, waiting for the box
 * weight, balancing, waiting for an item weight and waiting for a dialog answer. Each test opens a
 * ride at a given line and station, then scans and tares boxes and weighs items. Assertions check
 * the view state, the panel colours, the order's line items, the alibi storage and the balance
 * listeners.
 */
package taldelio.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import taldelio.Core;
import taldelio.StationTestCase;
import taldelio.model.LineItem;
import taldelio.model.Ride;
import taldelio.services.BalanceReader;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTabbedPane;

import org.junit.Before;
import org.junit.Test;

public class PackingViewTest extends StationTestCase {
	/**
	 * The same colour values that the packed panel uses.
	 */
	static final Color GREEN = new Color(0, 150, 0), ORANGE = new Color(150, 150, 0), RED = new Color(150, 0, 0);
	Core core = Core.getInstance();
	PackingView view;

	@Before
	public void clearDialogs() {
		// Dialogs are recorded across tests, so each test starts with an empty list.
		dialogs.clear();
	}

	void pack(String line_id, String station_id, String ride_id) {
		useStation(line_id, station_id);
		core.current_ride = new Ride();
		core.current_ride.id = ride_id;
		// Zero weight and a stable flag are reset before the view opens, so it does not start from
		// a reading an earlier test left in the shared Core.
		core.current_weight = 0;
		core.current_is_stable = true;
		app.openPackingView(false);
		view = (PackingView) app.getContentPane();
	}

	/**
	 * Plays the part of the reader's listener, so no scale is needed.
	 */
	void weigh(float kg) {
		core.current_weight = kg;
		view.balanceRead();
	}

	/**
	 * The box weight must already be on the scale when the box is scanned; Enter then takes it as
	 * the tare and moves to balancing.
	 */
	void scanBoxAndTare(String ean, float box_kg) {
		weigh(box_kg);
		view.barCodeFromScanner(ean);
		assertEquals("waiting_for_box_weight", view.state);
		view.hitEnter();
		assertEquals("balancing", view.state);
	}

	static List<String> demandNames(JList list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			names.add(((taldelio.model.Demand) list.getModel().getElementAt(i)).name);
		}
		return names;
	}

	/**
	 * Reads the reader's private listener list by reflection, so a test can check that closing the
	 * view removes what it registered.
	 */
	static int balanceListeners() throws Exception {
		Field listeners = BalanceReader.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		return ((List<?>) listeners.get(Core.getInstance().balanceReader)).size();
	}

	LineItem item(String id) {
		for (LineItem item : core.current_delivery.order.line_items) {
			if (item.id.equals(id)) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void packARideAtTheFirstStation() throws Exception {
		// These counts are taken before packing, so exact increases can be asserted later.
		int stored = core.alibiStorage.loadEntries().size();
		int listening = balanceListeners();
		pack("1", "11", "101");
		assertEquals("waiting_for_box", view.state);
		assertTrue(view.customerLabel.getText().startsWith("Clara Berg (1/2)"));

		scanBoxAndTare("4000000003001", 0.4f);
		assertEquals("Apples", core.current_item.name);
		// With a 0.4 kg box, gross 1.41 is net 1.01 (green), 1.43 is 1.03 (orange), 1.46 is 1.06
		// (red) and 1.39 is 0.99 (green).
		weigh(1.41f);
		assertEquals(GREEN, view.packedPanel.getBackground());
		weigh(1.43f);
		assertEquals(ORANGE, view.packedPanel.getBackground());
		weigh(1.46f);
		assertEquals(RED, view.packedPanel.getBackground());
		weigh(1.39f);
		assertEquals(GREEN, view.packedPanel.getBackground());
		view.hitEnter();
		assertNotNull(item("10011").packed_at);
		// Enter stores gross minus tare: 1.39 − 0.4 = 0.99.
		assertEquals(0.99f, item("10011").full_quantity, 0.0001);
		assertEquals("Bread", core.current_item.name);

		weigh(1.89f);
		view.hitEnter();
		// With its last item packed, the first delivery ends and the view waits for the next
		// customer's box.
		assertEquals("waiting_for_box", view.state);
		assertTrue(view.customerLabel.getText().startsWith("Ben Cole (2/2)"));

		scanBoxAndTare("4000000003002", 0.3f);
		weigh(0.8f);
		view.hitEnter();
		assertEquals(label("packing_view_finished"), view.itemNameLabel.getText());
		// Three packed items give three new alibi entries, the third being Pears in field 5.
		assertEquals(stored + 3, core.alibiStorage.loadEntries().size());
		assertEquals("Pears", core.alibiStorage.loadEntries().get(stored + 2).fields[5]);
		click(view, label("close"));
		// Closing the view must remove the balance listener it added.
		assertEquals(listening, balanceListeners());
	}

	@Test
	public void aBoxScannedWhilePackingIsAttachedOnceAndScanningGoesOn() {
		pack("1", "11", "104");
		scanBoxAndTare("4000000003006", 0.4f);
		view.hitEnter();
		// Enter here leads to a question. Scanning a new box while it is open, pressing Esc and
		// scanning again must still attach that box only once.
		assertEquals("waiting_for_dialog_answer", view.state);
		view.barCodeFromScanner("4000000003007");
		view.hitEsc();
		view.barCodeFromScanner("4000000003007");
		assertEquals(2, core.current_delivery.boxes.length);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		view.barCodeFromScanner("4000000003006");
		System.setOut(out);
		assertEquals("waiting_for_box", view.state);
		// Stdout is captured to count requests for the first box, measured as the split parts
		// minus one. Rescanning that box must reach the box endpoint exactly once and leave the
		// view waiting for a box.
		assertEquals(1, printed.toString().split("/api/boxes/04000000003006").length - 1);
	}

	@Test
	public void anUnreachableBackendWhilePackingGivesTheConnectionFailure() {
		pack("1", "11", "103");
		scanBoxAndTare("4000000003008", 0.4f);
		String root = core.httpRoot;
		// Nothing listens on port 1 of localhost, so the calls fail. The root is restored in
		// finally so that later tests reach the backend again.
		core.httpRoot = "http://localhost:1";
		try {
			weigh(1.4f);
			view.hitEnter();
			view.barCodeFromScanner("4000000003008");
		} finally {
			core.httpRoot = root;
		}
		// The failures leave the view balancing, and a repeated Enter with the backend back saves
		// the item.
		assertEquals(Collections.nCopies(3, label("error_connection_failure")), dialogs);
		assertEquals("balancing", view.state);
		view.hitEnter();
		assertNotNull(core.current_delivery.order.line_items[0].packed_at);
	}

	@Test
	public void atALaterStationScanningABoxBringsUpItsDelivery() {
		pack("1", "12", "102");
		// At a later station, scanning an existing box loads its delivery and the first item
		// there.
		view.barCodeFromScanner("4000000003009");
		assertEquals("1004", core.current_delivery.id);
		assertTrue(view.customerLabel.getText().startsWith("Emil Evans"));
		assertEquals("Milk 1 l", core.current_item.name);
	}

	@Test
	public void f4EscDeleteClickReleaseAndAnUnknownBox() {
		pack("1", "11", "102");
		view.barCodeFromScanner("999");
		assertEquals(Arrays.asList(label("error_unknown_box")), dialogs);

		scanBoxAndTare("4000000003003", 0.4f);
		assertEquals("Bread", core.current_item.name);
		// F4 skips Bread, recording station 11 as its last station and leaving it unpacked. A
		// second F4 keeps Carrots.
		view.hitF4();
		assertEquals("11", item("10031").last_packing_station_id);
		assertNull(item("10031").packed_at);
		assertEquals("Carrots", core.current_item.name);
		view.hitF4();
		assertEquals("Carrots", core.current_item.name);

		weigh(1.4f);
		view.hitEnter();
		assertEquals("Potatoes", core.current_item.name);
		view.hitEsc();
		// Esc returns to the previous item and keeps the tare at 0.4.
		assertEquals("Carrots", core.current_item.name);
		assertEquals(0.4f, view.last_box_weight, 0.0001);

		weigh(0.9f);
		// Delete with 0.9 on the scale makes that reading the new tare.
		view.hitDelete();
		assertEquals(0.9f, view.last_box_weight, 0.0001);

		// Selecting a row makes its item current and waits for that item's weight.
		view.lineItemsList.setSelectedIndex(2);
		assertEquals("waiting_for_item_weight", view.state);
		assertEquals("Potatoes", core.current_item.name);
		view.hitEnter();

		view.barCodeFromScanner("4000000003004");
		assertEquals(2, core.current_delivery.boxes.length);
		List<JButton> releaseButtons = new ArrayList<JButton>();
		for (java.awt.Component component : view.boxLabelContainer.getComponents()) {
			if (component instanceof JButton) {
				releaseButtons.add((JButton) component);
			}
		}
		assertEquals(2, releaseButtons.size());
		// Each box gets a release button. Releasing the first leaves the other box as the
		// delivery's only box and as the current box.
		releaseButtons.get(0).doClick();
		assertEquals(1, core.current_delivery.boxes.length);
		assertEquals("4000000003004", core.current_delivery.boxes[0].ean);
		assertEquals("4000000003004", core.current_box.ean);
	}

	@Test
	public void theRidesDemandTab() {
		pack("1", "11", "102");
		// Tab 1 holds the ride's demand list.
		find(view, JTabbedPane.class).setSelectedIndex(1);
		List<String> names = demandNames(view.demandList);
		assertTrue(names.contains("Apples"));
		assertTrue(!names.contains("Milk 1 l"));
	}

	@Test
	public void replaceAnItemByAnotherProduct() {
		pack("1", "11", "105");
		scanBoxAndTare("4000000003005", 0.4f);
		assertTrue(view.changeItemBtn.isEnabled());
		click(view, label("packing_view_change_item"));
		ReplacementView replacement = (ReplacementView) app.getContentPane();
		List<String> names = demandNames(replacement.demandList);
		String name = core.current_item.name;
		replacement.demandList.setSelectedIndex(names.indexOf("Truffle"));
		// Picking Truffle refuses with a no-quantity dialog and keeps the current item; picking
		// Pears returns to the packing view with Pears.
		assertEquals(Arrays.asList(label("error_no_replacement_quantity")), dialogs);
		assertEquals(name, core.current_item.name);
		replacement.demandList.setSelectedIndex(names.indexOf("Pears"));

		view = (PackingView) app.getContentPane();
		assertEquals("balancing", view.state);
		assertEquals("Pears", core.current_item.name);
		// A net weight of 3/3.5 kg is chosen so that the stored total comes out at 3.
		weigh(0.4f + 3f / 3.5f);
		view.hitEnter();
		assertEquals("Pears", item("10071").name);
		assertEquals("2", item("10071").sku);
		assertEquals(3f, item("10071").total, 0.01);
	}

	@Test
	public void debugWeightsTypedByHandAreNoBarcode() {
		core.is_debug = true;
		pack("1", "12", "101");
		// Debug mode is on only while the view opens; it is switched back off so later tests on
		// the shared Core run without it.
		core.is_debug = false;
		// The same digits and Enter go first to the debug field, which raises no dialog, and then
		// to the view, where they are read as a barcode and give an unknown-box dialog. Dialogs
		// are not cleared between the two passes.
		for (java.awt.Component source : new java.awt.Component[] { view.debugBalanceField, view }) {
			for (char c : "0.25".toCharArray()) {
				view.barcodeReader.dispatchKeyEvent(new KeyEvent(source, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
			}
			view.barcodeReader.dispatchKeyEvent(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			assertEquals(source == view ? Arrays.asList(label("error_unknown_box")) : Arrays.asList(), dialogs);
		}
		view.debugBalanceField.setText("0.25");
		// The field's action sets the weight itself, and the view stays waiting for a box.
		view.debugBalanceField.postActionEvent();
		assertEquals(0.25f, core.current_weight, 0.0001);
		assertEquals("waiting_for_box", view.state);
	}
}
