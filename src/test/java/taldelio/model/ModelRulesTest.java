/*
 * Unit tests for the selection rules in the model classes, built from JSON through Gson instead of
 * backend data. Each test starts with a line of stations 11, 12 and 13 in that order, with station
 * 11 current and neither first nor control. Tests that change Core's station or line get different
 * answers, so the rules depend on that shared state. Covered: which item and delivery to pack
 * next, ride navigation, the later station on the line, boxes behind a box, and lookup by id.
 */
package taldelio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import taldelio.Core;
import taldelio.helper.ApplicationHelper;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;

public class ModelRulesTest {
	/**
	 * Core.getInstance builds the whole singleton, including settings, balance and alibi storage,
	 * even for these model tests.
	 */
	Core core = Core.getInstance();

	static <T> T json(String json, Class<T> type) {
		return new Gson().fromJson(json, type);
	}

	/**
	 * Builds the JSON of one line item. stations, packed_at and last_station are inserted as raw
	 * JSON, so callers pass quoted values or null, e.g. item("a", "['12']", "null", "null", 1).
	 */
	static String item(String id, String stations, String packed_at, String last_station, int quantity) {
		return "{id:'" + id + "',packing_station_ids:" + stations + ",packed_at:" + packed_at
				+ ",last_packing_station_id:" + last_station + ",ordered_quantity:" + quantity + "}";
	}

	@Before
	public void stationOneOfThree() {
		// Gson fills only the fields named in the JSON; all other fields stay at their defaults.
		core.current_packing_line = json("{packing_stations:[{id:'11'},{id:'12'},{id:'13'}]}", PackingLine.class);
		core.current_packing_station = json("{id:'11',is_first:false,is_control:false}", PackingStation.class);
	}

	@Test
	public void itemToPackIsTheFirstUnpackedOrderedItemOfThisStationNotLeftHere() {
		// Four items each fail one rule: another station only, already packed, last station is 11,
		// ordered quantity 0. The fifth is chosen even though 11 comes second in its station list.
		Order order = json("{line_items:[" + item("other station", "['12']", "null", "null", 1) + ","
				+ item("packed", "['11']", "'2026-12-18'", "null", 1) + ","
				+ item("left here", "['11','12']", "null", "'11'", 1) + ","
				+ item("not ordered", "['11']", "null", "null", 0) + ","
				+ item("to pack", "['12','11']", "null", "'12'", 2) + "]}", Order.class);
		assertEquals("to pack", order.itemToPack().id);

		// Once the fifth item is packed as well, no candidate remains and itemToPack returns null.
		order.line_items[4].packed_at = "2026-12-18";
		assertNull(order.itemToPack());
	}

	@Test
	public void deliveryToPackDependsOnTheStationsKind() {
		Ride ride = json("{deliveries:[{id:'1',boxes:[],order:{line_items:[" + item("a", "['12']", "null", "null", 1)
				+ "]}},{id:'2',boxes:[{id:'b'}],order:{line_items:[" + item("b", "['11']", "null", "null", 1) + "]}}]}",
				Ride.class);
		// At an ordinary station 11, delivery 2 is chosen. It has a box and an item for 11, while
		// delivery 1 has neither.
		assertEquals("2", ride.getDeliveryToPack().id);

		core.current_packing_station.is_first = true;
		// A first station takes delivery 1, although it has no boxes and its only item is for
		// station 12.
		assertEquals("1", ride.getDeliveryToPack().id);

		core.current_packing_station.is_control = true;
		ride.deliveries[0].boxes = new Box[] { new Box() };
		// A station that is both first and control keeps delivery 1 after that delivery gets a
		// box.
		assertEquals("1", ride.getDeliveryToPack().id);

		core.current_packing_station = json("{id:'12',is_first:false,is_control:false}", PackingStation.class);
		ride.deliveries[0].order.line_items[0].packed_at = "2026-12-18";
		// At station 12, once its one item is packed, neither delivery has anything left to pack.
		assertNull(ride.getDeliveryToPack());
	}

	@Test
	public void nextDeliveryAndLastDelivery() {
		Ride ride = json("{deliveries:[{id:'1'},{id:'2'}]}", Ride.class);
		core.current_ride = ride;
		// nextDelivery gives the delivery after the given id. It gives null after the last one and
		// for an unknown id. is_last is checked with current_ride set to this ride.
		assertSame(ride.deliveries[1], ride.nextDelivery("1"));
		assertNull(ride.nextDelivery("2"));
		assertNull(ride.nextDelivery("9"));
		assertFalse(ride.deliveries[0].is_last());
		assertTrue(ride.deliveries[1].is_last());
	}

	@Test
	public void laterPackingStationComesAfterTheCurrentOneInTheItemAndOnTheLine() {
		LineItem item = json(item("i", "['11','13','12']", "null", "null", 1), LineItem.class);
		// After 11, the item lists 13 first, and 13 also comes after 11 on the line, so 13 is
		// returned even though 12 is nearer on the line.
		assertEquals("13", item.laterPackingStation().id);

		// The result is null when 11 is last in the item, when 11 is missing from the item, and
		// when the item has no stations.
		item.packing_station_ids = new String[] { "12", "11" };
		assertNull(item.laterPackingStation());
		item.packing_station_ids = new String[] { "12", "13" };
		assertNull(item.laterPackingStation());
		item.packing_station_ids = new String[] {};
		assertNull(item.laterPackingStation());

		// With line order 13, 11, 12, station 13 lies before 11 on the line and is passed over, so
		// 12 is returned.
		core.current_packing_line = json("{packing_stations:[{id:'13'},{id:'11'},{id:'12'}]}", PackingLine.class);
		item.packing_station_ids = new String[] { "11", "13", "12" };
		assertEquals("12", item.laterPackingStation().id);
	}

	@Test
	public void boxesBehindCountsTheBoxesAfterTheGivenOne() {
		Delivery delivery = json("{boxes:[{id:'a'},{id:'b'},{id:'c'},{id:'d'}]}", Delivery.class);
		// The id match ignores case: "B" finds b, and c and d lie behind it, giving 2. The last
		// box and an unknown id both give 0.
		assertEquals(2, (int) delivery.boxes_behind("B"));
		assertEquals(0, (int) delivery.boxes_behind("d"));
		assertEquals(0, (int) delivery.boxes_behind("x"));
	}

	@Test
	public void objectByIdOrAnEmptyModel() {
		PackingStation[] stations = core.current_packing_line.packing_stations;
		// The lookup returns the array element itself. For an unknown id or null, it returns an
		// empty model whose id is null.
		assertSame(stations[1], new ApplicationHelper().getObjectById(stations, "12"));
		assertNull(new ApplicationHelper().getObjectById(stations, "99").id);
		assertNull(new ApplicationHelper().getObjectById(stations, null).id);
	}
}
