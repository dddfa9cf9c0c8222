/*
 * startStation runs once per test class, before its tests. The watcher is a daemon thread, so it
 * never keeps the JVM alive. It polls every 20 ms, because showMessageDialog blocks its caller
 * until the pane gets a value. Core is a singleton and app is static, so state one test sets, such
 * as the station chosen through useStation, carries over into later tests in the same JVM. find
 * and click walk component trees depth first to locate widgets and press buttons by their text.
 */
package taldelio;

import static org.junit.Assert.assertTrue;

import taldelio.helper.ApplicationHelper;
import taldelio.model.PackingLine;
import taldelio.model.PackingStation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.BeforeClass;

// Starts the station as Application.main does, logged in at the backend stand-in, and answers
// the dialogs that the views open, keeping their messages.
public abstract class StationTestCase {
	protected static Application app;
	/**
	 * Thread-safe because the watcher thread writes to it while tests read it on their own thread.
	 */
	protected static final List<String> dialogs = new CopyOnWriteArrayList<String>();
	/**
	 * volatile, so a value a test sets is seen by the watcher on its next pass. Dialogs are
	 * answered with YES until a test changes it.
	 */
	protected static volatile int answer = JOptionPane.YES_OPTION;

	@BeforeClass
	public static void startStation() {
		Thread watcher = new Thread(new Runnable() {
			public void run() {
				Set<JOptionPane> seen = Collections.newSetFromMap(new IdentityHashMap<JOptionPane, Boolean>());
				while (true) {
					for (Window window : Window.getWindows()) {
						JOptionPane pane = window instanceof JDialog && window.isShowing() ? find((JDialog) window, JOptionPane.class) : null;
						// answered once it has been showing a while, when its modal loop runs
						if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE && !seen.add(pane)) {
							// A pane first recorded in one pass is answered in a later pass, so at
							// least one 20 ms sleep lies between. The UNINITIALIZED_VALUE check
							// keeps a pane from being answered twice.
							dialogs.add(String.valueOf(pane.getMessage()));
							// Setting the value hides the option pane's dialog and makes the
							// blocked show call return that value.
							pane.setValue(answer);
						}
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		app = new Application();
		app.setVisible(true);
		assertTrue(ApiConnection.login("anna@station.test", "packing1"));
		assertTrue(ApiConnection.getPackingStations());
	}

	/**
	 * Skips the selection screens. The ids must exist in Core.packing_lines, otherwise
	 * getObjectById's empty model is what gets stored.
	 */
	protected static void useStation(String line_id, String station_id) {
		ApplicationHelper helper = new ApplicationHelper();
		Core.getInstance().current_packing_line = (PackingLine) helper.getObjectById(Core.getInstance().packing_lines, line_id);
		Core.getInstance().current_packing_station = (PackingStation) helper
				.getObjectById(Core.getInstance().current_packing_line.packing_stations, station_id);
	}

	protected static String label(String key) {
		return Core.getInstance().labels.getString(key);
	}

	/**
	 * Depth-first search that returns the first match in component order, or null.
	 */
	protected static <T> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Presses the first button whose text equals text exactly. doClick runs the button's action
	 * listeners on the calling thread before it returns.
	 */
	protected static boolean click(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
				((AbstractButton) component).doClick();
				return true;
			}
			if (component instanceof Container && click((Container) component, text)) {
				return true;
			}
		}
		return false;
	}
}
