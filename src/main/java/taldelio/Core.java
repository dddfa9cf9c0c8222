/*
 * Process-wide singleton holding the station's settings, labels and number formats. It also holds
 * the mutable state the views share: the logged-in user, the packing lines, the current line,
 * station, ride, delivery, box and item, and the balance values. getInstance builds it lazily: the
 * constructor reads settings.properties, then start opens the balance and the alibi storage. Views
 * read and write the public fields directly. setProperty writes each change straight back to the
 * settings file, so choices such as the current line survive a restart.
 */
package taldelio;

import dr_schmidt_alibi.AlibiStorage;

import taldelio.model.Box;
import taldelio.model.Delivery;
import taldelio.model.Demand;
import taldelio.model.LineItem;
import taldelio.model.PackingLine;
import taldelio.model.PackingStation;
import taldelio.model.Ride;
import taldelio.model.User;
import taldelio.services.AlibiUpdater;
import taldelio.services.BalanceReader;

import java.awt.Dimension;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class Core {
	private static Core instance;
	/**
	 * This is a relative path, so the file is read from and written to the process's working
	 * directory. The tests open the same name through this field.
	 */
	static String settingsFilename = "settings.properties";
	private Properties settings = new Properties();

	public String httpRoot;
	/**
	 * Field initializers run as part of construction, so a LabelsBundle missing from the classpath
	 * makes getBundle throw and no Core is created.
	 */
	public ResourceBundle labels = ResourceBundle.getBundle("LabelsBundle");
	public Dimension appDimension = new Dimension(1240, 960);
	/**
	 * Weights print with three decimals and money with two. For example, 1.5 prints as 1.500 and
	 * as 1.50.
	 */
	public DecimalFormat weightFormater = new DecimalFormat("0.000");
	public DecimalFormat moneyFormater = new DecimalFormat("0.00");

	public User current_user;
	public PackingLine[] packing_lines;
	public Ride[] rides;
	public PackingLine current_packing_line;
	public PackingStation current_packing_station;
	public Demand[] current_packing_station_demands;
	public Ride current_ride;
	public Delivery current_delivery;
	public Box current_box = new Box();
	public LineItem current_item;
	public String last_error;

	public float current_weight = 0;
	public Boolean current_is_stable = false;
	public BalanceReader balanceReader = new BalanceReader();
	public String balance_name;

	public AlibiStorage alibiStorage;
	public AlibiUpdater alibiUpdater;
	public String alibi_storage_version;
	public String alibi_storage_software_id;
	public String zip_password = "<ZIP_PASSWORD>";

	public Boolean is_debug;
	// relative deviation of the packed from the ordered total
	public float orderWarnOffset = 0.05f;
	/**
	 * Each pair is a warning threshold and a larger limit threshold; here each limit is twice its
	 * warning (0.1 against 0.05).
	 */
	public float orderLimitOffset = 0.1f;
	public float sortimentWarnOffset = 0.05f;
	public float sortimentLimitOffset = 0.1f;

	private Core() {
		// A missing or unreadable settings file is not an error. The Properties stay empty and
		// every getProperty below falls back to its default.
		try (FileReader reader = new FileReader(settingsFilename)) {
			settings.load(reader);
		} catch (IOException e) {
			System.out.println("No settings yet: " + e.getMessage());
		}
		httpRoot = settings.getProperty("api_endpoint", "http://127.0.0.1:8090");
		balance_name = settings.getProperty("balance_name", "balance_1");
		// Only the exact value "1" turns debug on; any other value, or no entry, gives false.
		is_debug = settings.getProperty("is_debug", "0").equals("1");
	}

	// sets going what the station needs; its parts read the instance, so it runs once that is set
	private void start() {
		// The stream and listener are set up only after a successful connect, so a station without
		// a reachable balance still starts.
		balanceReader.searchForPorts();
		balanceReader.connect();
		if (balanceReader.getConnected()) {
			balanceReader.initIOStream();
			balanceReader.initListener();
		}

		alibiStorage = new AlibiStorage();
		alibiUpdater = new AlibiUpdater();
		// The download log is set up only when checkLog reports false, so a restart keeps an
		// existing log.
		if (!alibiUpdater.alibiDownloadLog.checkLog()) {
			alibiUpdater.alibiDownloadLog.setUpLog();
		}
		// A version or id stored in the settings takes precedence over what the storage reports.
		// The storage is still asked first, because Java evaluates the default argument before
		// getProperty runs, so alibiStorage must already be assigned above.
		alibi_storage_version = settings.getProperty("alibi_storage_software_version", getAlibiStorageVersion());
		alibi_storage_software_id = settings.getProperty("alibi_storage_software_id", getAlibiStorageId());
	}

	/**
	 * synchronized, so concurrent first calls create only one Core. The lock is reentrant, so a
	 * getInstance call made from inside start on the same thread returns the assigned instance
	 * before start has finished. In that call, fields such as alibi_storage_version are still
	 * null.
	 */
	public static synchronized Core getInstance() {
		if (instance == null) {
			instance = new Core();
			instance.start();
		}
		return instance;
	}

	public String getProperty(String key) {
		return settings.getProperty(key);
	}

	/**
	 * Every call stores the whole property set and rewrites the file. If the write fails, the
	 * error is only printed and the in-memory value stays changed.
	 */
	public void setProperty(String key, String value) {
		settings.setProperty(key, value);
		try (FileWriter writer = new FileWriter(settingsFilename)) {
			settings.store(writer, "taldelio");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void showConnectionFailure() {
		JOptionPane.showMessageDialog(null, labels.getString("error_connection_failure"), labels.getString("error"),
				JOptionPane.WARNING_MESSAGE);
	}

	public String getAlibiStorageVersion() {
		return alibiStorage.getVersion();
	}

	public String getAlibiStorageId() {
		return alibiStorage.getSoftwareId();
	}
}
