/*
 * Main window of the station. main builds it on the Swing event thread. Every screen is a new
 * JPanel that one of the open methods swaps in as the content pane. Views call these methods back
 * through their window ancestor, so switching screens always drops the old panel and whatever it
 * held. The first screen is the login view.
 */
package taldelio;

import taldelio.views.AlibiDownloadView;
import taldelio.views.AlibiStorageView;
import taldelio.views.DemandsView;
import taldelio.views.HomeView;
import taldelio.views.LoginView;
import taldelio.views.PackingLinesView;
import taldelio.views.PackingStationsView;
import taldelio.views.PackingView;
import taldelio.views.ReplacementView;
import taldelio.views.RidesView;
import taldelio.views.SettingsView;

import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class Application extends JFrame {

	public static void main(String[] args) {
		// Swing components must be created and shown on the event dispatch thread, so the frame is
		// built inside invokeLater and not directly in main.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				Application frame = new Application();
				frame.setVisible(true);
			}
		});
	}

	public Application() {
		super("taldelio");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The size comes from Core. The first getInstance call also loads the settings and starts
		// the balance reader and the alibi storage.
		setSize(Core.getInstance().appDimension);
		openLoginView();
	}

	private void open(JPanel view) {
		// The frame may already be visible, so after replacing its content pane, revalidate lays
		// out the new panel and repaint clears what the old one drew.
		setContentPane(view);
		revalidate();
		repaint();
	}

	public void openLoginView() {
		open(new LoginView());
	}

	public void openPackingLinesView() {
		open(new PackingLinesView());
	}

	public void openPackingStationsView() {
		open(new PackingStationsView());
	}

	public void openHomeView() {
		open(new HomeView());
	}

	public void openRidesView() {
		open(new RidesView());
	}

	public void openDemandsView() {
		open(new DemandsView());
	}

	public void openSettingsView() {
		open(new SettingsView());
	}

	public void openPackingView(Boolean is_resume) {
		open(new PackingView(is_resume));
	}

	public void openReplacementView() {
		open(new ReplacementView());
	}

	public void openAlibiStorageView() {
		open(new AlibiStorageView());
	}

	public void openAlibiDownloadView() {
		open(new AlibiDownloadView());
	}
}
