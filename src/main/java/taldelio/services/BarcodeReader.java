/*
 * Turns keystrokes in the main window into barcode and key callbacks for registered listeners.
 * Printable KEY_TYPED characters build up in barcode. On a KEY_PRESSED of Enter, Escape, F4, F1 or
 * Delete, each listener gets the matching callback. Enter delivers the collected code, or calls
 * onEnterRead when nothing was collected. The dispatcher registers itself with the focus manager
 * when the first listener is added and unregisters when the last one is removed.
 */
package taldelio.services;

import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// The scanner is a keyboard-wedge device: it types the code and then Enter. The reader watches the
// keys of the whole main window; keys typed into a text field or a dialog are left to them.
public class BarcodeReader implements KeyEventDispatcher {

	String barcode = "";

	/**
	 * A listener may add or remove listeners from inside a callback; the copy-on-write list lets
	 * the loop below go on over its snapshot without a ConcurrentModificationException.
	 */
	private final List<BarcodeListener> listeners = new CopyOnWriteArrayList<BarcodeListener>();

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		if (e.getComponent() instanceof JTextField || !(SwingUtilities.getRoot(e.getComponent()) instanceof Frame)) {
			return false;
		}
		if (e.getID() == KeyEvent.KEY_TYPED) {
			// The KEY_TYPED that Enter itself produces is a control character and is dropped, so
			// the stored code holds only printable characters.
			if (!Character.isISOControl(e.getKeyChar())) {
				barcode += e.getKeyChar();
			}
		} else if (e.getID() == KeyEvent.KEY_PRESSED) {
			// The key switch runs once per listener, so each listener gets the same callback for
			// one key press.
			for (BarcodeListener listener : listeners) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_ENTER:
					if (barcode.isEmpty()) {
						listener.onEnterRead();
					} else {
						listener.onBarcodeRead(barcode);
					}
					break;
				case KeyEvent.VK_ESCAPE:
					listener.onEscRead();
					break;
				case KeyEvent.VK_F4:
					listener.onF4Read();
					break;
				case KeyEvent.VK_F1:
					listener.onF1Read();
					break;
				case KeyEvent.VK_DELETE:
					listener.onDeleteRead();
					break;
				default:
				}
			}
			// The code is cleared only after every listener has run, so each one sees the same
			// barcode. Other keys leave it in place: typing 4711 and then Escape keeps 4711
			// pending for the next Enter.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				barcode = "";
			}
		}
		// Events are only observed, never consumed, so the focused component still receives every
		// key.
		return false;
	}

	public void addBarcodeListener(BarcodeListener listener) {
		// The dispatcher is registered only when the list goes from empty to one listener, so it
		// is added once however many listeners join.
		if (listeners.isEmpty()) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
		}
		listeners.add(listener);
	}

	public void removeBarcodeListener(BarcodeListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty()) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
		}
	}

	public interface BarcodeListener {
		public void onBarcodeRead(String barcode);

		public void onEnterRead();

		public void onEscRead();

		public void onF4Read();

		public void onF1Read();

		public void onDeleteRead();
	}

}
