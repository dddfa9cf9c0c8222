/*
 * Checks the colours that two list renderers choose. LineItemsRenderer gets line items built from
 * inline JSON and returns a background colour. ReplacementRenderer gets demands priced against an
 * ordered price and sets quantity text and a price-delta colour. The first test sets the Core
 * singleton's current line, station, delivery and item before each group of assertions, because
 * rendering depends on that shared state.
 */
package taldelio.renderer;

import static org.junit.Assert.assertEquals;

import taldelio.Core;
import taldelio.model.Demand;
import taldelio.model.LineItem;
import taldelio.model.PackingLine;
import taldelio.model.PackingStation;

import java.awt.Color;

import javax.swing.JList;

import com.google.gson.Gson;

import org.junit.Test;

public class RendererColoursTest {
	static final Color GREEN = new Color(0, 150, 0), ORANGE = new Color(150, 150, 0), RED = new Color(150, 0, 0);
	Core core = Core.getInstance();
	JList list = new JList();

	/**
	 * Builds a balancing line item with a warn offset of 20, a limit offset of 50 and stations 11
	 * and 12. It renders the item as row 0, unselected and without focus, and returns the
	 * background chosen. packed_at is spliced into the JSON raw, so callers pass either a quoted
	 * value or the bare word null.
	 */
	Color lineItemColour(float ordered, float packed, String unit, String packed_at) {
		LineItem item = new Gson().fromJson("{id:'i1',unit:'" + unit + "',is_balancing:true,packed_at:" + packed_at
				+ ",ordered_full_quantity:" + ordered + ",full_quantity:" + packed
				+ ",packing_warn_offset_quantity:20,packing_limit_offset_quantity:50,packing_station_ids:['11','12']}",
				LineItem.class);
		return new LineItemsRenderer().getListCellRendererComponent(list, item, 0, false, false).getBackground();
	}

	@Test
	public void lineItemsAreColouredByTheirTolerancesAndStations() {
		core.current_packing_line = new Gson().fromJson("{packing_stations:[{id:'11'},{id:'12'}]}", PackingLine.class);
		core.current_packing_station = new Gson().fromJson("{id:'11'}", PackingStation.class);
		// With no delivery set, only the tolerance and station colours can show up in the next
		// group.
		core.current_delivery = null;

		// With 1 kg ordered and tolerance offsets of 20 and 50, a packed 1.01 is green, 1.03 is
		// orange and 0.94 is red.
		assertEquals(GREEN, lineItemColour(1f, 1.01f, "kg", "'now'"));
		assertEquals(ORANGE, lineItemColour(1f, 1.03f, "kg", "'now'"));
		assertEquals(RED, lineItemColour(1f, 0.94f, "kg", "'now'"));
		// A piece item with nothing packed still renders green.
		assertEquals(GREEN, lineItemColour(2f, 0f, "piece", "'now'"));
		// An unpacked item at station 11, which is listed in the item's stations, gets a pale
		// green.
		assertEquals(new Color(200, 250, 200), lineItemColour(1f, 1f, "kg", "null"));

		core.current_packing_station.id = "12";
		// At station 12 the same unpacked item falls back to the list's own background.
		assertEquals(list.getBackground(), lineItemColour(1f, 1f, "kg", "null"));

		// Once a delivery and a current item are set, a packed item at 1.06 kg renders pale blue.
		// The delivery is cleared afterwards so later tests on the shared Core do not see it.
		core.current_delivery = new taldelio.model.Delivery();
		core.current_item = new LineItem();
		core.current_item.id = "I1";
		assertEquals(new Color(200, 200, 250), lineItemColour(1f, 1.06f, "kg", "'now'"));
		core.current_delivery = null;
	}

	/**
	 * Renders one demand at the given offer price against the ordered price and returns the
	 * renderer, so the test can read the labels it filled in.
	 */
	ReplacementRenderer replacement(float ordered_price, String unit, float offer_price) {
		Demand demand = new Gson().fromJson("{sku:'7',name:'n',unit:'" + unit + "',offer_price:" + offer_price + "}", Demand.class);
		ReplacementRenderer renderer = new ReplacementRenderer(ordered_price);
		renderer.getListCellRendererComponent(list, demand, 0, false, false);
		return renderer;
	}

	@Test
	public void replacementsRoundPiecesAndShowTheirPriceDifference() {
		// An ordered price of 3 at 1.2 per kg gives 3 / 1.2 = 2.5 kg, and the delta is green.
		ReplacementRenderer weighed = replacement(3f, "kg", 1.2f);
		assertEquals(core.weightFormater.format(2.5) + " kg", weighed.itemQuantity.getText());
		assertEquals(new Color(0, 155, 0), weighed.itemPriceDelta.getForeground());

		// The same 2.5 shows as 3 when the unit is pieces, and the delta turns red.
		ReplacementRenderer pieces = replacement(3f, "piece", 1.2f);
		assertEquals(core.weightFormater.format(3) + " piece", pieces.itemQuantity.getText());
		assertEquals(new Color(155, 0, 0), pieces.itemPriceDelta.getForeground());

		// A piece price of 2.8 gives a green delta, while an ordered price of zero gives red.
		assertEquals(new Color(0, 155, 0), replacement(3f, "piece", 2.8f).itemPriceDelta.getForeground());
		assertEquals(new Color(155, 0, 0), replacement(0f, "kg", 1.2f).itemPriceDelta.getForeground());
	}
}
