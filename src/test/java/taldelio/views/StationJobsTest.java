/*
 * Covers setting up a station. It checks login, choosing a line and a station (both saved to the
 * settings file and restored after login), attaching and detaching rides, the station's demand, an
 * unreachable backend and changing the backend address. Each test drives a view on the shared app,
 * clicks buttons found by their label, and checks the recorded dialogs, Core fields, settings file
 * and the next content pane.
 */
package taldelio.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import taldelio.ApiConnection;
import taldelio.ApplicationStartTest;
import taldelio.Core;
import taldelio.StationTestCase;
import taldelio.model.Demand;
import taldelio.model.Ride;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JList;

import org.junit.Before;
import org.junit.Test;

public class StationJobsTest extends StationTestCase {
	Core core = Core.getInstance();

	@Before
	public void clearDialogs() {
		dialogs.clear();
	}

	/**
	 * The names keep the rides' order, so indexOf on them gives a list index for selection.
	 */
	static String[] rideNames(Ride[] rides) {
		String[] names = new String[rides.length];
		for (int i = 0; i < rides.length; i++) {
			names[i] = rides[i].name;
		}
		return names;
	}

	@Test
	public void logInWithEmailAndPasswordWrongPasswordRefused() {
		app.openLoginView();
		LoginView view = (LoginView) app.getContentPane();
		view.emailField.setText("jonas@station.test");
		view.passwordField.setText("packing1");
		view.passwordField.postActionEvent();
		// A wrong password gives one dialog and stays on the login view; the right one stores the
		// API key and moves on.
		assertEquals(Arrays.asList(label("error_login_failed")), dialogs);
		assertTrue(app.getContentPane() instanceof LoginView);

		view.passwordField.setText("packing2");
		view.passwordField.postActionEvent();
		assertEquals("key-jonas-91c2", core.current_user.spree_api_key);
		assertFalse(app.getContentPane() instanceof LoginView);
		assertFalse(ApiConnection.login("nobody@station.test", "packing2"));
	}

	@Test
	public void chooseThePackingLineNoneChosenRefused() throws IOException {
		app.openPackingLinesView();
		PackingLinesView view = (PackingLinesView) app.getContentPane();
		click(view, label("okay"));
		assertEquals(Arrays.asList(label("error_no_packing_line")), dialogs);

		view.packingLinesList.setSelectedIndex(1);
		click(view, label("okay"));
		assertEquals("Line 2", core.current_packing_line.name);
		assertEquals("2", ApplicationStartTest.settingsFile().getProperty("current_packing_line_id"));
		assertTrue(app.getContentPane() instanceof PackingStationsView);
	}

	@Test
	public void chooseThePackingStationSavedNoneChosenRefused() throws IOException {
		useStation("2", "21");
		// Clearing the current station forces a fresh choice. Picking index 1 saves station 22
		// with its first-station flag set to 0.
		core.current_packing_station = null;
		app.openPackingStationsView();
		PackingStationsView view = (PackingStationsView) app.getContentPane();
		click(view, label("okay"));
		assertEquals(Arrays.asList(label("error_no_packing_station")), dialogs);

		view.packingStationsList.setSelectedIndex(1);
		click(view, label("okay"));
		assertEquals("22", ApplicationStartTest.settingsFile().getProperty("current_packing_station_id"));
		assertEquals("0", ApplicationStartTest.settingsFile().getProperty("current_packing_station_is_first"));
		assertTrue(app.getContentPane() instanceof HomeView);
	}

	@Test
	public void savedLineAndStationAreTakenUpAfterLogin() {
		core.setProperty("current_packing_line_id", "1");
		core.setProperty("current_packing_station_id", "12");
		core.current_packing_line = null;
		core.current_packing_station = null;
		app.openLoginView();
		LoginView view = (LoginView) app.getContentPane();
		view.emailField.setText("anna@station.test");
		view.passwordField.setText("packing1");
		view.passwordField.postActionEvent();
		assertTrue(app.getContentPane() instanceof HomeView);
		assertEquals("Chilled", core.current_packing_station.name);

		core.setProperty("current_packing_station_id", "22");
		app.openLoginView();
		view = (LoginView) app.getContentPane();
		view.emailField.setText("anna@station.test");
		view.passwordField.setText("packing1");
		view.passwordField.postActionEvent();
		assertTrue(app.getContentPane() instanceof PackingLinesView);
	}

	@Test
	public void attachWaitingRidesNoneChosenRefused() {
		useStation("2", "21");
		app.openRidesView();
		RidesView view = (RidesView) app.getContentPane();
		click(view, label("okay"));
		assertEquals(Arrays.asList(label("error_no_rides_selected")), dialogs);
		// Both an empty selection and a selection cleared again are refused, and attaching an
		// empty list returns false.
		assertFalse(ApiConnection.attachRides(new ArrayList<String>()));
		view.ridesList.setSelectedIndex(0);
		view.ridesList.clearSelection();
		click(view, label("okay"));
		assertEquals(Collections.nCopies(2, label("error_no_rides_selected")), dialogs);

		view.ridesList.setSelectedIndex(Arrays.asList(rideNames(core.rides)).indexOf("Tour East"));
		click(view, label("okay"));
		assertTrue(Arrays.asList(rideNames(core.current_packing_line.rides)).contains("Tour East"));
		assertEquals(3, core.current_packing_line.packing_stations.length);
		assertTrue(app.getContentPane() instanceof HomeView);
		ApiConnection.getRidesToPack();
		// Once attached, the ride leaves the list of rides still waiting to be packed.
		assertFalse(Arrays.asList(rideNames(core.rides)).contains("Tour East"));
	}

	@Test
	public void detachRidesFromTheLine() {
		useStation("2", "21");
		// Ride 104 is attached first so that there is a ride to detach.
		assertTrue(ApiConnection.attachRides(Arrays.asList("104")));
		app.openHomeView();
		HomeView view = (HomeView) app.getContentPane();
		click(view, label("home_remove_rides"));
		assertEquals(Arrays.asList(label("error_no_rides_selected")), dialogs);

		view.ridesList.setSelectedIndex(Arrays.asList(rideNames(core.current_packing_line.rides)).indexOf("Tour West"));
		click(view, label("home_remove_rides"));
		assertFalse(Arrays.asList(rideNames(core.current_packing_line.rides)).contains("Tour West"));
		assertEquals(core.current_packing_line.rides.length, ((HomeView) app.getContentPane()).ridesList.getModel().getSize());
		ApiConnection.getRidesToPack();
		assertTrue(Arrays.asList(rideNames(core.rides)).contains("Tour West"));
	}

	@Test
	public void anUnreachableBackendGivesTheConnectionFailure() {
		useStation("2", "21");
		String root = core.httpRoot;
		core.httpRoot = "http://localhost:1";
		try {
			app.openRidesView();
			assertFalse(ApiConnection.getPackingStations());
			assertFalse(ApiConnection.attachRides(Arrays.asList("104")));
			assertFalse(ApiConnection.dettachRides(Arrays.asList("104")));
		} finally {
			core.httpRoot = root;
		}
		// Four connection dialogs are expected in all, and the rides view stays open.
		assertEquals(Collections.nCopies(4, label("error_connection_failure")), dialogs);
		assertTrue(app.getContentPane() instanceof RidesView);
	}

	@Test
	public void theStationsWholeDemand() {
		useStation("2", "22");
		app.openDemandsView();
		JList list = ((DemandsView) app.getContentPane()).demandList;
		assertEquals(1, list.getModel().getSize());
		Demand cheese = (Demand) list.getModel().getElementAt(0);
		assertEquals("Cheese", cheese.name);
		assertEquals(0.3f, cheese.full_quantity, 0.0001);
		// At station 22 the only demand is 0.3 of Cheese, needed at no other station.
		assertFalse(cheese.has_multiple_stations);

		useStation("1", "12");
		assertTrue(ApiConnection.getFullStationDemand());
		for (Demand demand : core.current_packing_station_demands) {
			assertEquals(demand.name.equals("Bread"), demand.has_multiple_stations);
		}
	}

	@Test
	public void settingsChangeTheBackendAddressAndTheLine() throws IOException {
		useStation("1", "11");
		app.openSettingsView();
		SettingsView view = (SettingsView) app.getContentPane();
		view.endpointField.setText("http://localhost:8090");
		click(view, label("okay"));
		assertEquals("http://localhost:8090", core.httpRoot);
		// The new endpoint becomes Core's root and is saved; the backend must answer there too.
		assertEquals("http://localhost:8090", ApplicationStartTest.settingsFile().getProperty("api_endpoint"));
		assertTrue(ApiConnection.getPackingStations());

		app.openSettingsView();
		click(app.getContentPane(), label("settings_change_packing_line"));
		assertNotNull(((PackingLinesView) app.getContentPane()).packingLinesList);
	}
}
