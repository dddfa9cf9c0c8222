/*
 * Drives a packing-station screen where a worker attaches scanned boxes to deliveries and weighs
 * each line item on a balance before it is reported to the server. Scanner callbacks (barcodes and
 * the Enter, Esc, F4 and Delete keys), balance readings and list selections all feed a string
 * state machine held in state. Most data lives in the Core singleton: the current ride, delivery,
 * item, box, weight and stability flag. ApiConnection calls update Core, and this view then reads
 * the results back. Item weight is taken as the current balance weight minus last_box_weight.
 * refreshDelivery and updatePrices redraw the labels and colour the item, order and parent panels
 * by how far the packed amounts stray from the ordered ones.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;
import taldelio.model.Delivery;
import taldelio.model.LineItem;
import taldelio.model.Notice;
import taldelio.model.PackingStation;
import taldelio.renderer.DemandsRenderer;
import taldelio.renderer.LineItemsRenderer;
import taldelio.renderer.NoticesRenderer;
import taldelio.services.BalanceReader;
import taldelio.services.BarcodeReader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Array;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Packing screen with two tabs: a packing tab laid out with absolute bounds, and a demand tab
 * listing the ride's demands. It also receives line-item list selections so the worker can choose
 * an item by hand.
 */
public class PackingView extends JPanel implements ListSelectionListener {
	JPanel packingPanel,
			demandPanel;
	
	JLabel rideLabel,
			dateLabel,
			customerLabel,
			boxLabel;
	JPanel boxLabelContainer;
	JTextArea infosLabel;
	JList lineItemsList,
			noticesList;
	private JScrollPane listScrollPane,
			listInfosScrollPane;
	JTextArea itemNameLabel,
						packed_forLabel;
	JPanel packedPanel,
			parentPackedPanel;
	JLabel orderedValueLabel,
			packedValueLabel,
			orderedPriceLabel,
			packedPriceLabel,
			orderNameLabel,
			packedLabel,
			packedOrderValueLabel,
			orderedOrderValueLabel;
	JPanel packedOrderPanel;
	JLabel parentValueLabel,
			parentNewPriceValueLabel;
	JPanel parentNewPricePanel;
	JLabel parentPriceLabel,
			parentNewPriceLabel,
			packedOrderLabel;
	JTextArea todosLabel;
	JButton changeItemBtn;
	BarcodeReader barcodeReader;
	
	/**
	 * Gate against overlapping box scans: barCodeFromScanner closes it before calling
	 * attachNewBox. It is reopened on most paths, but it stays closed after a box whose delivery
	 * has nothing to pack, until Enter is pressed.
	 */
	Boolean can_read_barcode = true,
			can_submit_weight = false;
	Color whiteColor = new Color(255,255,255),
			greenColor = new Color(0,150,0),
			orangeColor = new Color(150,150,0),
			redColor = new Color(150,0,0);
	/**
	 * Tare reference for the balance, holding the scale reading at the moment the box or the
	 * previous item was accepted. It starts at 0 and is overwritten by hitEnter, submitLineItem,
	 * hitDelete and the resume path of the constructor.
	 */
	Float last_box_weight = 0f;
	/**
	 * Packing state checked with equalsIgnoreCase everywhere. The constructor sets waiting_for_box
	 * before any scan can arrive, so init is never seen by the handlers.
	 */
	String state = "init";
	
	KeyEventDispatcher keyboard_listener;
	Delivery delivery;
	/**
	 * Snapshot taken by submitLineItem just before each submission, which lets hitEsc step back
	 * one item while balancing. A null undo_item means there is nothing to restore; hitEnter
	 * clears it when a box is weighed or a new delivery starts.
	 */
	LineItem undo_item;
	Float undo_balance;
	Delivery undo_delivery;
	/**
	 * Millisecond timestamp of the start of the current item. submitLineItem sends the elapsed
	 * time to the server and then restarts it.
	 */
	long startTime;
	JList demandList;
	
	BarcodeReader.BarcodeListener barcodeListener;
	BalanceReader.BalanceReaderListener balanceListener;
	JTextField debugBalanceField;
	
	/**
	 * Builds the whole UI and registers for scanner and balance events. It then either resumes the
	 * delivery already in Core (is_resume) or loads the ride from the server and shows the box
	 * prompt for the next delivery to pack. If the ride cannot be fetched, it only shows the
	 * connection-failure message.
	 */
	public PackingView(Boolean is_resume) {
		
		setPreferredSize(Core.getInstance().appDimension);
		
		barcodeReader = new BarcodeReader();
		// Maps each scanner event onto one handler of this view: barcode to attach a box, Enter to
		// confirm, Esc to undo or cancel, F4 to skip, Delete to tare.
		barcodeListener = new BarcodeReader.BarcodeListener() {
			
			@Override
			public void onBarcodeRead(String barcode) {
				barCodeFromScanner(barcode);
				
			}

			@Override
			public void onEnterRead() {
				hitEnter();
				
			}

			@Override
			public void onEscRead() {
				hitEsc();
			}

			@Override
			public void onF4Read() {
				hitF4();
				
			}

			// F1 is received but has no effect on this screen.
			@Override
			public void onF1Read() {
			}

			@Override
			public void onDeleteRead() {
				hitDelete();
				
			}
		};
		barcodeReader.addBarcodeListener(barcodeListener);
		
		// Each balance update redraws the packed weight and colours through balanceRead, which
		// reads the weight from Core rather than from the event.
		balanceListener = new BalanceReader.BalanceReaderListener() {
			
			@Override
			public void onBalanceRead() {
				balanceRead();
				
			}
		};
		Core.getInstance().balanceReader.addBalanceReaderListener(balanceListener);
		// Top Menu
		final JPanel topMenuPanel = new JPanel();
		topMenuPanel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, 50));
		// A null layout means every child below is placed by its setBounds rectangle, so sizes
		// must be kept in step with Core's appDimension by hand.
		topMenuPanel.setLayout(null);
		this.add(topMenuPanel, BorderLayout.NORTH);
		
		JLabel dateLabel = new JLabel("New label");
		dateLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		dateLabel.setBounds(new Rectangle(10, 0, 200, 30));
		topMenuPanel.add(dateLabel);
		
		JLabel rideLabel = new JLabel("New label");
		rideLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		rideLabel.setBounds(new Rectangle(400, 0, 400, 30));
		rideLabel.setHorizontalAlignment(SwingConstants.CENTER);
		topMenuPanel.add(rideLabel);
		topMenuPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		JButton closeBtn = new JButton(Core.getInstance().labels.getString("close"));
		closeBtn.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		closeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Unregistering before switching views stops this panel from still reacting to
				// scanner keys and balance readings once the home view is shown.
				barcodeReader.removeBarcodeListener(barcodeListener);
				Core.getInstance().balanceReader.removeBalanceReaderListener(balanceListener);
				Application w = (Application) SwingUtilities.getWindowAncestor(topMenuPanel);
				w.openHomeView();
			}
		});
		closeBtn.setBounds(new Rectangle(990, 0, 200, 40));
		topMenuPanel.add(closeBtn);
	
		// Panels Container
		final JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setPreferredSize(new Dimension(
												Core.getInstance().appDimension.width,
												Core.getInstance().appDimension.height-100));
		tabbedPane.setBorder(new EmptyBorder(10, 10, 10, 10));
		this.add(tabbedPane, BorderLayout.CENTER);
		
		
		// Packing Panel
		
		state = "waiting_for_box";
		
		// Absolute layout, like the top menu. Every widget on this tab has hard-coded coordinates
		// relative to this panel.
		packingPanel = new JPanel(null);
		packingPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		JPanel customerPanel = new JPanel(null);
		customerPanel.setBounds(new Rectangle(10, 10, Core.getInstance().appDimension.width-40, 60));
		packingPanel.add(customerPanel);
		
		
		customerLabel = new JLabel(Core.getInstance().labels.getString("packing_view_customer_name_empty"));
		customerLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		customerLabel.setBounds(new Rectangle(0, 0, Core.getInstance().appDimension.width-40, 30));
		customerPanel.add(customerLabel);
		
		// Left-flowing row that refreshDelivery clears and refills with the returning-box notice,
		// each box EAN and its release button.
		boxLabelContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
		boxLabelContainer.setBounds(new Rectangle(-13, 30, Core.getInstance().appDimension.width-40, 30));
		customerPanel.add(boxLabelContainer);
		
		listInfosScrollPane = new JScrollPane();
		noticesList = new JList();
		NoticesRenderer noticesRenderer = new NoticesRenderer();
		noticesList.setCellRenderer(noticesRenderer);
		noticesList.setBorder(new EmptyBorder(10, 10, 10, 10));
		listInfosScrollPane.setViewportView(noticesList);
		listInfosScrollPane.setBounds(new Rectangle(10, 100, Core.getInstance().appDimension.width-40, 80));
		packingPanel.add(listInfosScrollPane);
		
		this.listScrollPane = new JScrollPane();
		lineItemsList = new JList();
		LineItemsRenderer renderer = new LineItemsRenderer();
		// Selecting a row calls valueChanged, which lets the worker pick an item to weigh instead
		// of the one the order proposes.
		lineItemsList.addListSelectionListener(this);
		lineItemsList.setCellRenderer(renderer);
		lineItemsList.setBorder(new EmptyBorder(10, 10, 10, 10));
		listScrollPane.setViewportView(this.lineItemsList);

		this.listScrollPane.setBounds(new Rectangle(10, 200, 350, 500));
		packingPanel.add(listScrollPane);
		
		itemNameLabel = new JTextArea();
		itemNameLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
		itemNameLabel.setFont(new Font("Lucida Grande", Font.BOLD, 48));
		itemNameLabel.setBounds(new Rectangle(370, 200, 400, 110));
		itemNameLabel.setLineWrap(true);
		itemNameLabel.setWrapStyleWord(true);
		itemNameLabel.setBackground(getBackground());
		packingPanel.add(itemNameLabel);
		
		packed_forLabel = new JTextArea();
		packed_forLabel.setLineWrap(true);
		packed_forLabel.setWrapStyleWord(true);
		packed_forLabel.setText(Core.getInstance().labels.getString("packing_view_packed_for_label"));
		packed_forLabel.setBackground(getBackground());
		packed_forLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		packed_forLabel.setBounds(new Rectangle(780, 200, 388, 60));
		packingPanel.add(packed_forLabel);
		
		changeItemBtn = new JButton(Core.getInstance().labels.getString("packing_view_change_item"));
		changeItemBtn.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		changeItemBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both listeners are removed for the same reason as on close, before the
				// replacement view opens.
				barcodeReader.removeBarcodeListener(barcodeListener);
				Core.getInstance().balanceReader.removeBalanceReaderListener(balanceListener);
				Application w = (Application) SwingUtilities.getWindowAncestor(topMenuPanel);
				w.openReplacementView();
			}
		});
		// refreshDelivery enables this button only while balancing an item that has a packed_for
		// item or a parent.
		changeItemBtn.setEnabled(false);
		changeItemBtn.setBounds(new Rectangle(780, 270, 388, 40));
		packingPanel.add(changeItemBtn);

		
		JPanel orderedPanel = new JPanel(null);
		orderedPanel.setBounds(new Rectangle(370, 320, 400, 130));
		
		JLabel orderedLabel = new JLabel(Core.getInstance().labels.getString("packing_view_ordered"));
		orderedLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		orderedLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		orderedLabel.setBounds(new Rectangle(5, 5, 400, 30));
		orderedPanel.add(orderedLabel);
		
		orderedValueLabel = new JLabel();
		orderedValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 48));
		orderedValueLabel.setBounds(new Rectangle(5, 35, 400, 60));
		orderedPanel.add(orderedValueLabel);

		
		orderedPriceLabel = new JLabel();
		orderedPriceLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		orderedPriceLabel.setBounds(new Rectangle(5, 100, 400, 30));
		orderedPanel.add(orderedPriceLabel);
		
		packingPanel.add(orderedPanel);
		
		packedPanel = new JPanel(null);
		packedPanel.setBounds(new Rectangle(780, 320, 388, 130));
		
		packedLabel = new JLabel(Core.getInstance().labels.getString("packing_view_in_box"));
		packedLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		packedLabel.setBounds(new Rectangle(5, 5, 400, 30));
		packedPanel.add(packedLabel);

		packedValueLabel = new JLabel("0kg", JLabel.LEFT);
		packedValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 48));
		packedValueLabel.setBounds(new Rectangle(5, 35, 400, 60));
		packedPanel.add(packedValueLabel);
		
		packedPriceLabel = new JLabel("0.00€", JLabel.LEFT);
		packedPriceLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		packedPriceLabel.setBounds(new Rectangle(5, 100, 400, 30));
		packedPanel.add(packedPriceLabel);
		
		packingPanel.add(packedPanel);
		
		todosLabel = new JTextArea();
		todosLabel.setBackground(getBackground());
		setTodo(Core.getInstance().labels.getString("packing_view_scan_a_box"), "normal");
		todosLabel.setFont(new Font("Lucida Grande", Font.BOLD, 24));
		todosLabel.setBounds(new Rectangle(370, 455, 788, 80));
		todosLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		todosLabel.setLineWrap(true);
		todosLabel.setWrapStyleWord(true);
		packingPanel.add(todosLabel);
		
		JPanel parentOrderedPanel = new JPanel(null);
		parentOrderedPanel.setBounds(new Rectangle(370, 595, 400, 65));
		
		
		parentPriceLabel = new JLabel();
		parentPriceLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		parentPriceLabel.setBounds(new Rectangle(5, 0, 400, 30));
		parentOrderedPanel.add(parentPriceLabel);
		
		parentValueLabel = new JLabel();
		parentValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 24));
		parentValueLabel.setBounds(new Rectangle(5, 30, 400, 30));
		parentOrderedPanel.add(parentValueLabel);
		
		packingPanel.add(parentOrderedPanel);
		
		parentPackedPanel = new JPanel(null);
		parentPackedPanel.setBounds(new Rectangle(780, 595, 388, 65));
		
		parentNewPriceLabel = new JLabel();
		parentNewPriceLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		parentNewPriceLabel.setBounds(new Rectangle(5, 0, 400, 30));
		parentPackedPanel.add(parentNewPriceLabel);

		parentNewPriceValueLabel = new JLabel();
		parentNewPriceValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 24));
		parentNewPriceValueLabel.setBounds(new Rectangle(5, 30, 400, 30));
		parentPackedPanel.add(parentNewPriceValueLabel);
		
		packingPanel.add(parentPackedPanel);
		
		JPanel orderedOrderPanel = new JPanel(null);
		orderedOrderPanel.setBounds(new Rectangle(370, 670, 400, 65));
		
		JLabel orderedOrderLabel = new JLabel(Core.getInstance().labels.getString("packing_view_ordered_total"));
		orderedOrderLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		orderedOrderLabel.setBounds(new Rectangle(5, 0, 400, 30));
		orderedOrderPanel.add(orderedOrderLabel);
		
		orderedOrderValueLabel = new JLabel("0.00 €");
		orderedOrderValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 24));
		orderedOrderValueLabel.setBounds(new Rectangle(5, 30, 400, 30));
		orderedOrderPanel.add(orderedOrderValueLabel);
		
		
		packingPanel.add(orderedOrderPanel);
		
		packedOrderPanel = new JPanel(null);
		packedOrderPanel.setBounds(new Rectangle(780, 670, 388, 65));
		
		
		packedOrderLabel = new JLabel(Core.getInstance().labels.getString("packing_view_in_box_total"));
		packedOrderLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		packedOrderLabel.setBounds(new Rectangle(5, 0, 400, 30));
		packedOrderPanel.add(packedOrderLabel);
		
		packedOrderValueLabel = new JLabel("0.00 €");
		packedOrderValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 24));
		packedOrderValueLabel.setBounds(new Rectangle(5, 30, 400, 30));
		packedOrderPanel.add(packedOrderValueLabel);
		
		
		packingPanel.add(packedOrderPanel);
		// Debug-only controls that simulate the balance: the typed number is added to Core's
		// current weight, so entering 0.5 twice moves the weight by 1.0 in total. Float.parseFloat
		// throws NumberFormatException on text that is not a number.
		if (Core.getInstance().is_debug) {
			debugBalanceField = new JTextField();
			debugBalanceField.setBounds(new Rectangle(370, 740, 400, 30));
			debugBalanceField.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Pressing Enter in the field also marks the reading as stable, which lets
					// hitEnter's wait loop end.
					Core.getInstance().current_weight = Core.getInstance().current_weight + Float.parseFloat(debugBalanceField.getText());
					Core.getInstance().current_is_stable = true;
					balanceRead();
					
				}
			});
			packingPanel.add(debugBalanceField);
			JButton setBalanceButton = new JButton("ok");
			setBalanceButton.setBounds(new Rectangle(780, 740, 400, 30));
			setBalanceButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// The button adds the weight but leaves the stability flag as it is.
					Core.getInstance().current_weight = Core.getInstance().current_weight + Float.parseFloat(debugBalanceField.getText());
					balanceRead();
					
				}
			});
			packingPanel.add(setBalanceButton);
		}
		
		tabbedPane.addTab(Core.getInstance().labels.getString("packing_view_packing_card"), packingPanel);
		tabbedPane.setFont(new Font("Lucida Grande", Font.PLAIN, 24) );
		// Demand Panel
		demandPanel = new JPanel();
				
		// This local scroll pane shadows the listScrollPane field, which keeps holding the
		// line-items pane.
		JScrollPane listScrollPane = new JScrollPane();
		listScrollPane.setBorder(new EmptyBorder(0, 20, 0, 20));
		listScrollPane.setPreferredSize(new Dimension(1200, 700));
		demandList = new JList();
		DemandsRenderer demands_renderer = new DemandsRenderer();
		demandList.setCellRenderer(demands_renderer);
		listScrollPane.setViewportView(demandList);
		
		demandPanel.add(listScrollPane, BorderLayout.CENTER);
		
		
		tabbedPane.addTab(Core.getInstance().labels.getString("packing_view_demand_card"), demandPanel);
		
		
		startTime = System.currentTimeMillis();
		
		
		// On resume the current scale reading becomes the tare and the view goes straight to
		// balancing on Core's current delivery, skipping the box scan.
		if (is_resume) {
			
			rideLabel.setText(Core.getInstance().current_ride.name);
			
			dateLabel.setText(Core.getInstance().current_ride.delivery_date);
			setTodo(Core.getInstance().labels.getString("packing_view_start_packing"), "normal");
			last_box_weight = Core.getInstance().current_weight;
			this.delivery = Core.getInstance().current_delivery;
			refreshDelivery();
			state = "balancing";
		} else if (ApiConnection.getRide()) {
			
			rideLabel.setText(Core.getInstance().current_ride.name);
			
			dateLabel.setText(Core.getInstance().current_ride.delivery_date);
			
			// With a delivery left to pack, its items are shown and then nextDelivery overwrites
			// the item area with the box prompt. A null delivery means the whole tour is done.
			delivery = Core.getInstance().current_ride.getDeliveryToPack();
			state = "waiting_for_box";
			if (delivery != null) {
				refreshDelivery();
				Core.getInstance().current_item = delivery.order.itemToPack();
				nextDelivery();
			} else {
				tourFinished();
			}
		} else {
			Core.getInstance().showConnectionFailure();
		}
		
		
		// Demands are fetched again from the server each time the demand tab (index 1) is
		// selected. The list keeps its old data when the fetch fails or returns no demands.
		tabbedPane.addChangeListener(new ChangeListener () {

			@Override
			public void stateChanged(ChangeEvent e) {
				System.out.println("Tab: "+tabbedPane.getSelectedIndex());
				if (tabbedPane.getSelectedIndex() == 1) {

					if (ApiConnection.getCurrentRideDemand()) {
					
						if (Core.getInstance().current_ride.demands != null) {
							demandList.setListData(Core.getInstance().current_ride.demands);
						}
					}
				}
				
			}
			
		});
		
	}
	
	/**
	 * Entry point for scanned box barcodes; scans arriving while the gate is closed are dropped.
	 * The delivery id sent with the box depends on the state, and "0" is sent when no delivery
	 * applies.
	 */
	public void barCodeFromScanner(String barcode) {
		if (can_read_barcode) {
			
			can_read_barcode = false;
			
			String delivery_id = "0";
		
			// While weighing, a new box is attached to the delivery on screen, so a delivery can
			// spread over several boxes.
			if (state.equalsIgnoreCase("balancing") || state.equalsIgnoreCase("waiting_for_box_weight")) {
				
				if (delivery != null) {
					delivery_id = delivery.id; 
				}
				attachNewBox(barcode, delivery_id);
			} else if (state.equalsIgnoreCase("waiting_for_box")) {
				
				// In waiting_for_box the current delivery id is sent only at a station flagged
				// is_first; other stations send "0".
				if (Core.getInstance().current_packing_station.is_first && delivery != null) {
					delivery_id = delivery.id;
				}
				attachNewBox(barcode, delivery_id);
			} else {
				// Scans in any other state are ignored, and the gate is reopened so the next scan
				// is not lost.
				can_read_barcode = true;
			}
		}
	}
	
	/**
	 * Asks the server to attach the box and, on success, reloads the delivery and its next item
	 * from Core. It then chooses between three outcomes: nothing to pack, more boxes still to
	 * come, or put the box on the balance. On failure it shows the error text whose label key is
	 * Core.last_error.
	 */
	public void attachNewBox(String barcode, String delivery_id) {
		if (ApiConnection.attachBoxToDelivery(barcode, delivery_id)) {
			delivery = Core.getInstance().current_delivery;
			
			
			Core.getInstance().current_item = delivery.order.itemToPack();
			// A null item means this delivery has nothing left for this station. The scan gate
			// stays closed here, and Enter in waiting_for_nothing_to_pack moves on.
			if (Core.getInstance().current_item == null) {
				refreshDelivery();
				updatePrices();
				setTodo(Core.getInstance().labels.getString("packing_view_nothing_to_pack"), "red");
				state = "waiting_for_nothing_to_pack";
				// On the ride's last delivery, the tour-finished message replaces the
				// nothing-to-pack text.
				if (delivery.is_last()) {
					tourFinished();
				}
			} else {
		
				refreshDelivery();
				updatePrices();
				int boxes_behind = delivery.boxes_behind(Core.getInstance().current_box.id);
				if (boxes_behind > 0) {
					String todo_label = Core.getInstance().labels.getString("packing_view_boxes_to_come_1")+" "+boxes_behind+" "+Core.getInstance().labels.getString("packing_view_boxes_to_come_2");
					setTodo(todo_label, "green");
					state = "waiting_for_box";
					can_read_barcode = true;
				} else {
					can_read_barcode = true;
					state = "waiting_for_box_weight";
					setTodo(Core.getInstance().labels.getString("packing_view_put_on_blance"), "normal");
				}
			}
		} else {
			JOptionPane.showMessageDialog(null,
		                Core.getInstance().labels.getString(Core.getInstance().last_error),
		                Core.getInstance().labels.getString("error"),
		                JOptionPane.WARNING_MESSAGE);
			can_read_barcode = true;
		}
	}
	
	/**
	 * Redraws the packed weight for the current item from Core's weight minus the tare; it does
	 * nothing without a current item. Colours and prices are only recomputed in balancing. In
	 * waiting_for_box_weight the panel colours are reset, and in other states only the weight text
	 * changes.
	 */
	public void balanceRead() {
		
		if (Core.getInstance().current_item != null) {
			float item_weight = Core.getInstance().current_weight - last_box_weight;
			
			float difference = item_weight - Core.getInstance().current_item.ordered_full_quantity;
			// This local text shadows the packedLabel field inside this method; setWeightColors
			// still changes the field's label.
			String packedLabel = Core.getInstance().weightFormater.format(item_weight)+ " kg ";
		
			// Money value of the weight deviation. With total 3.00, ordered_full_quantity 0.5 and
			// ordered_quantity 1, a weight of 0.6 gives difference 0.1 and 3.00*0.1/0.5 = 0.60.
			float money_difference = (Core.getInstance().current_item.total*difference)/(Core.getInstance().current_item.ordered_full_quantity/Core.getInstance().current_item.ordered_quantity);
			if (state.equalsIgnoreCase("waiting_for_box_weight")) {
				packedPanel.setBackground(getBackground());
				packedPanel.setForeground(getForeground());
				
			} else {
				if (state.equalsIgnoreCase("balancing")) { // not the box's first weighing
					
					
					// Only items weighed by the balance and not sold per piece are checked against
					// the tolerances and priced by weight.
					if (Core.getInstance().current_item.is_balancing && !Core.getInstance().current_item.is_per_piece) {
						// Offsets are divided by 1000 before comparing. For example, warn 50 and
						// limit 100 give 0.05 and 0.1, so a difference of 0.07 is orange, 0.12 is
						// red and 0.03 is green.
						if (Math.abs(difference) >= Core.getInstance().current_item.packing_warn_offset_quantity/1000.0F &&
								Math.abs(difference) < Core.getInstance().current_item.packing_limit_offset_quantity/1000.0F) {
							setWeightColors("packed_warn");
						} else if (Math.abs(difference) >= Core.getInstance().current_item.packing_limit_offset_quantity/1000.0F) {
							setWeightColors("packed_limit");
						} else {
							setWeightColors("packed_success");
						}
						
						packedLabel +="("+Core.getInstance().weightFormater.format(difference)+")";
						
						
					
						// The order total is rebuilt from the ordered total plus this item's
						// deviation on each reading, not accumulated, so repeated readings do not
						// add up.
						delivery.order.total = delivery.order.ordered_total + money_difference;
						
						if (Core.getInstance().current_item.parent != null) {
							// The parent's running total is rebuilt the same way, from its ordered
							// price plus the deviation.
							Core.getInstance().current_item.parent.total = Core.getInstance().current_item.parent.ordered_price + money_difference;
						}
						
						// Price of what is on the scale: with weight 0.6, ordered_full_quantity
						// 0.5, ordered_price 3.00 and ordered_quantity 1, it is 0.6/0.5*3.00 =
						// 3.60.
						Core.getInstance().current_item.current_total = (item_weight/Core.getInstance().current_item.ordered_full_quantity)*(Core.getInstance().current_item.ordered_price*Core.getInstance().current_item.ordered_quantity);
						packedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.current_total)+ " €");
						
						
						updatePrices();
					} else {
						// Per-piece or unweighed items count as fully packed once more than 0.05
						// is on the scale, at the item's full total. Below that they count as
						// nothing, at 0.
						if (item_weight > 0.05) {
							Core.getInstance().current_item.current_total = Core.getInstance().current_item.total;
							packedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.current_total)+ " €");
							setWeightColors("packed_success");
						} else {
							Core.getInstance().current_item.current_total = 0;
							packedPriceLabel.setText(Core.getInstance().moneyFormater.format(0)+ " €");
							setWeightColors("packed_warn");
						}
					}
				}
			}
			packedValueLabel.setText(packedLabel);
		}
	}
	
	/**
	 * Colours one of three panels by a keyword whose prefix picks the panel (packed, order or
	 * sortiment) and whose suffix picks the colours. warn is orange, limit is red and success is
	 * green, each on white text; reset goes back to the view's colours. The blocks are independent
	 * ifs, and a keyword matching none of them changes nothing.
	 */
	public void setWeightColors(String packedState) {
		if (packedState.equalsIgnoreCase("packed_warn")) {
			packedPanel.setBackground(orangeColor);
			packedLabel.setForeground(whiteColor);
			packedValueLabel.setForeground(whiteColor);
			packedPriceLabel.setForeground(whiteColor);
		}
		

		if (packedState.equalsIgnoreCase("packed_limit")) {
			packedPanel.setBackground(redColor);
			packedLabel.setForeground(whiteColor);
			packedValueLabel.setForeground(whiteColor);
			packedPriceLabel.setForeground(whiteColor);
		}
		
		if (packedState.equalsIgnoreCase("packed_success")) {
			packedPanel.setBackground(greenColor);
			packedLabel.setForeground(whiteColor);
			packedValueLabel.setForeground(whiteColor);
			packedPriceLabel.setForeground(whiteColor);
		}
		
		if (packedState.equalsIgnoreCase("packed_reset")) {
			packedPanel.setBackground(getBackground());
			packedLabel.setForeground(getForeground());
			packedValueLabel.setForeground(getForeground());
			packedPriceLabel.setForeground(getForeground());
		}
		
		// ORDER
		if (packedState.equalsIgnoreCase("order_warn")) {
			packedOrderPanel.setBackground(orangeColor);
			packedOrderLabel.setForeground(whiteColor);
			packedOrderValueLabel.setForeground(whiteColor);
		}
		
		if (packedState.equalsIgnoreCase("order_limit")) {
			packedOrderPanel.setBackground(redColor);
			packedOrderLabel.setForeground(whiteColor);
			packedOrderValueLabel.setForeground(whiteColor);
		}
		
		if (packedState.equalsIgnoreCase("order_success")) {
			packedOrderPanel.setBackground(greenColor);
			packedOrderLabel.setForeground(whiteColor);
			packedOrderValueLabel.setForeground(whiteColor);
		}
		
		if (packedState.equalsIgnoreCase("order_reset")) {
			packedOrderPanel.setBackground(getBackground());
			packedOrderLabel.setForeground(getForeground());
			packedOrderValueLabel.setForeground(getForeground());
		}
		
		// SORTIMENT
		if (packedState.equalsIgnoreCase("sortiment_warn")) {
			parentPackedPanel.setBackground(orangeColor);
			parentNewPriceLabel.setForeground(whiteColor);
			parentNewPriceValueLabel.setForeground(whiteColor);
		}
		
		if (packedState.equalsIgnoreCase("sortiment_limit")) {
			parentPackedPanel.setBackground(redColor);
			parentNewPriceLabel.setForeground(whiteColor);
			parentNewPriceValueLabel.setForeground(whiteColor);
		}
		
		if (packedState.equalsIgnoreCase("sortiment_success")) {
			parentPackedPanel.setBackground(greenColor);
			parentNewPriceLabel.setForeground(whiteColor);
			parentNewPriceValueLabel.setForeground(whiteColor);
		}
		
		if (packedState.equalsIgnoreCase("sortiment_reset")) {
			parentPackedPanel.setBackground(getBackground());
			parentNewPriceLabel.setForeground(getForeground());
			parentNewPriceValueLabel.setForeground(getForeground());
		}
	}
	
	/**
	 * Skips the current item with weight 0 and the skip flag, but only while balancing and only
	 * when the item names a later packing station to finish it.
	 */
	public void hitF4 () {
		//unpackLater
		PackingStation later_station = Core.getInstance().current_item == null ? null : Core.getInstance().current_item.laterPackingStation();
		if (later_station != null) {
			if ( state.equalsIgnoreCase("balancing")) {
				
				submitLineItem(0, true);
			}
		}
		
	}
	
	/**
	 * The Enter key advances the state machine: it confirms the box weight, moves on from an empty
	 * delivery, submits the weighed item, or confirms a submission after a warning.
	 */
	public void hitEnter() {
		float item_weight = Core.getInstance().current_weight - last_box_weight;
		
		// Accepting the box or a hand-picked item makes the present reading the tare and starts
		// balancing with a fresh timer and no undo step.
		if (state.equalsIgnoreCase("waiting_for_box_weight") || state.equalsIgnoreCase("waiting_for_item_weight")) {
			setTodo(Core.getInstance().labels.getString("packing_view_start_packing"), "normal");
			last_box_weight = Core.getInstance().current_weight;
			can_read_barcode = true;
			state = "balancing";
			refreshDelivery();
			undo_item = null;
			startTime = System.currentTimeMillis();
		} else {
			// Loads the next delivery to pack and shows the box prompt. refreshDelivery only fills
			// the delivery part when that delivery is not null.
			if (state.equalsIgnoreCase("waiting_for_nothing_to_pack")) {
				
				delivery = Core.getInstance().current_ride.getDeliveryToPack();
				state = "waiting_for_box";
				this.nextDelivery();
				refreshDelivery();
				can_read_barcode = true;
				state = "waiting_for_box";
				undo_item = null;
			} else {
				if (state.equalsIgnoreCase("balancing")) {
					
					// Keeps calling balanceRead until Core reports a stable reading. The weight
					// used below comes from the last pass through the loop.
					while (!Core.getInstance().current_is_stable) {
						item_weight = Core.getInstance().current_weight - last_box_weight;
						balanceRead();
					}
					
					// Weighed items are submitted directly only when something is on the scale and
					// the deviation is under the limit. With ordered 0.5 and limit 100 (0.1), 0.58
					// submits, while 0.65 goes to the warning dialog.
					if (Core.getInstance().current_item.is_balancing && !Core.getInstance().current_item.is_per_piece) {
						float delta = Math.abs(Core.getInstance().current_item.ordered_full_quantity - item_weight);
						if (item_weight > 0 && delta < Core.getInstance().current_item.packing_limit_offset_quantity/1000.0) {
							
							submitLineItem(item_weight, false);
						} else {
							// The alarm text waits for a second Enter to submit anyway, or Esc to
							// go back to balancing.
							state = "waiting_for_dialog_answer";
							setTodo(Core.getInstance().labels.getString("packing_view_offset_warning"), "alarm");
						}
					} else {
						if (item_weight > 0) {
							submitLineItem(item_weight, false);
						} else {
							state = "waiting_for_dialog_answer";
							setTodo(Core.getInstance().labels.getString("packing_view_no_weight_warning"), "alarm");
						}
					}
				} else {
					// A second Enter after a warning submits the current weight even if it is
					// outside the tolerance or zero.
					if (state.equalsIgnoreCase("waiting_for_dialog_answer")) {
						
						while (!Core.getInstance().current_is_stable) {
							item_weight = Core.getInstance().current_weight - last_box_weight;
							balanceRead();
						}
						
						setTodo(Core.getInstance().labels.getString("packing_view_start_packing"), "normal");
						submitLineItem(item_weight, false);
					}
				}
			}
		}
	}
	
	/**
	 * Reports the current item's packed amount to the server, then loads the next item or
	 * delivery. The undo snapshot and the item's quantity are written before the call. If the call
	 * returns false, only those writes remain, and the state and tare stay as they were.
	 */
	public void submitLineItem(float item_weight, boolean skip_item) {
		undo_delivery = delivery;
		undo_item = Core.getInstance().current_item;
		undo_balance = last_box_weight;
		long timePassed = System.currentTimeMillis() - startTime;
		
		// For weighed items the quantity is the weight divided by the weight per unit: with 2
		// units ordered at 1.0 in total, a weight of 1.1 gives 1.1/0.5 = 2.2.
		if (Core.getInstance().current_item.is_balancing && !Core.getInstance().current_item.is_per_piece) {
			Core.getInstance().current_item.quantity = item_weight/(Core.getInstance().current_item.ordered_full_quantity/Core.getInstance().current_item.ordered_quantity);
		} else {
			// Other items get all or nothing. A skip passes weight 0 and so gets quantity 0.
			if (item_weight == 0) {
				Core.getInstance().current_item.quantity = 0;
			} else {
				Core.getInstance().current_item.quantity = Core.getInstance().current_item.ordered_quantity;
			}
			
		}
		
		// The weight is sent both multiplied by 1000 and unscaled, together with the scale reading
		// and the tare.
		if (ApiConnection.updateLineItem(Core.getInstance().current_item, item_weight*1000, timePassed, skip_item, Core.getInstance().current_weight, last_box_weight, item_weight) ) {
			startTime = System.currentTimeMillis();
			
			// The reading that included this item becomes the tare for the next item, so the item
			// can stay in the box without being counted again.
			last_box_weight = Core.getInstance().current_weight;
			delivery = Core.getInstance().current_delivery;
			Core.getInstance().current_item = delivery.order.itemToPack();
			
			
			state = "balancing";
			// With no item left, a station flagged is_control stays on the delivery and waits for
			// Enter. Other stations move straight on to the next delivery to pack, or finish the
			// tour when there is none.
			if (Core.getInstance().current_item == null) {
				if (Core.getInstance().current_packing_station.is_control) {
					refreshDelivery();
					if (Core.getInstance().current_delivery.is_last()) {
						tourFinished();
					} else {
						setTodo(Core.getInstance().labels.getString("packing_view_nothing_to_pack"), "red");
						state = "waiting_for_nothing_to_pack";
					}
				} else {
					checkNextDelivery();
					
					delivery = Core.getInstance().current_ride.getDeliveryToPack();
					if (delivery != null) {
						state = "waiting_for_box";
						this.refreshDelivery();
						this.nextDelivery();
					} else {
						tourFinished();
					}
					
				}
				
			} else {
				setTodo(Core.getInstance().labels.getString("packing_view_start_packing"), "normal");
				this.refreshDelivery();
			}
		}
	}
	
	/**
	 * Esc has three separate meanings, checked one after another. While balancing it restores the
	 * state from before the last submission. In waiting_for_item_weight it drops the hand-picked
	 * item. In waiting_for_dialog_answer it cancels the warning.
	 */
	public void hitEsc() {
		if (state.equalsIgnoreCase("balancing")) {
			// The restore is local: tare, item and delivery go back to the snapshot, and the shown
			// code sends nothing to the server here.
			if (undo_item != null) {
				last_box_weight = undo_balance;
				Core.getInstance().current_item = undo_item;
				delivery = undo_delivery;
				
				this.refreshDelivery();
				balanceRead();
			}
		}
		
		// This check comes after the balancing one because it sets state to balancing. In the
		// opposite order, a single Esc would also run the undo.
		if (state.equalsIgnoreCase("waiting_for_item_weight")) {
		
			Core.getInstance().current_item = delivery.order.itemToPack();
			if (Core.getInstance().current_item == null) {
				state = "waiting_for_nothing_to_pack";
				refreshDelivery();
				setTodo(Core.getInstance().labels.getString("packing_view_nothing_to_pack"), "red");
			} else {
				state = "balancing";
				
				refreshDelivery();
				setTodo(Core.getInstance().labels.getString("packing_view_start_packing"), "normal");
				balanceRead();
			}
				
		}
		
		if (state.equalsIgnoreCase("waiting_for_dialog_answer")) {
			state = "balancing";
			setTodo(Core.getInstance().labels.getString("packing_view_continue_packing"), "normal");
			balanceRead();
		}
	}
	
	/**
	 * Moves to the next delivery the ride reports as still to pack and shows the box prompt, or
	 * shows the tour-finished message when none is left.
	 */
	public void checkNextDelivery () {
		delivery = Core.getInstance().current_ride.getDeliveryToPack();
		if (delivery != null) {
			state = "waiting_for_box";
			this.refreshDelivery();
			this.nextDelivery();
		} else {
			tourFinished();
		}
	}
	
	/**
	 * Turns the item area into the green scan-a-box prompt and resets all three colour panels. It
	 * does not change state; its callers set it.
	 */
	public void nextDelivery () {
		itemNameLabel.setText(Core.getInstance().labels.getString("packing_view_box"));
		itemNameLabel.setForeground(whiteColor);
		itemNameLabel.setBackground(greenColor);
		setTodo(Core.getInstance().labels.getString("packing_view_scan_a_box"), "normal");
		orderedValueLabel.setText(Core.getInstance().labels.getString("packing_view_box_value"));
		
		setWeightColors("packed_reset");
		setWeightColors("order_reset");
		setWeightColors("sortiment_reset");
		
	}
	
    /**
     * Redraws everything that depends on the delivery and the current item: the box row, the
     * customer line with its position in the ride, the line items, notices, weights, prices and
     * the change-item button. Either part is skipped when its object is null.
     */
    public void refreshDelivery() {
     
    	Notice[] customer_notices = null;
    	Notice[] line_item_notices = null;
    	
    	setWeightColors("packed_reset");
    	
    	if (delivery != null) {
    		
    		// The box row is rebuilt from scratch on each refresh, so old labels and release
    		// buttons never pile up.
    		boxLabelContainer.removeAll();
    		boxLabelContainer.repaint();
    		JLabel emptyboxlabel = new JLabel();
			// The first label says whether the delivery uses returning boxes; otherwise a red HTML
			// notice is shown.
			if (delivery.has_returning_box) {
		                
				emptyboxlabel.setText(" "+Core.getInstance().labels.getString("packing_view_returning_boxes"));
			} else {
				emptyboxlabel.setText("<html><font color='red'>&nbsp;"+Core.getInstance().labels.getString("packing_view_once_boxes")+"</font></html>");
			}
			emptyboxlabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			boxLabelContainer.add(emptyboxlabel);
    		for (int i=0; i<delivery.boxes.length; i++) {
    			JLabel boxlabel = new JLabel();
    			String boxes_eans = "";
    			final String ean = delivery.boxes[i].ean;
                // The box currently in use, matched by id against Core.current_box, is shown in
                // green.
                if (delivery.boxes[i].id.equalsIgnoreCase(Core.getInstance().current_box.id)) {
                	
                	boxes_eans +="<html><font color='green'>"+delivery.boxes[i].ean+"</font></html>";
                	
                } else {
                	boxes_eans +="<html>"+delivery.boxes[i].ean+"</html>";
                }
               
                boxlabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    			boxlabel.setText(boxes_eans);
    			boxLabelContainer.add(boxlabel);
    			JButton releaseBoxButton = new JButton();
	            releaseBoxButton.setText("x");
	            // Release buttons appear only when the delivery has more than one box. After a
	            // successful release the delivery is reloaded from Core and redrawn, which
	            // rebuilds this row.
	            if (delivery.boxes.length > 1) {
	            	releaseBoxButton.setFont(new Font("Lucida Grande", Font.PLAIN, 18));
	            	releaseBoxButton.addActionListener(new ActionListener() {
		    			public void actionPerformed(ActionEvent e) {
		    				if (ApiConnection.releaseBox(ean, delivery.id)) {
		    					delivery = Core.getInstance().current_delivery;
		    					refreshDelivery();
		    				}
		    			}
		    		});
		    		boxLabelContainer.add(releaseBoxButton);
	            }
    		}
            
    		int number_of_deliveries = Core.getInstance().current_ride.deliveries.length;
    		int position = 0;
    		// Position is 1-based. For the third of 12 deliveries it shows "(3/12)", and it shows
    		// 0 when the id is not found in the ride.
    		for (int i=0; i<number_of_deliveries; i++) {
    			if (delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
    				position = i+1;
    				break;
    			}
    		}
    		
    		customerLabel.setText(delivery.customer.fullName() + " (" + position + "/"+ number_of_deliveries+")");
    		customer_notices = delivery.customer.notices;
        
	        lineItemsList.setListData(delivery.order.line_items);
    	}
    	
    	if (Core.getInstance().current_item != null) {
        	
            itemNameLabel.setText(Core.getInstance().current_item.name);
            itemNameLabel.setForeground(getForeground());
            itemNameLabel.setBackground(getBackground());
            orderedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.total) + " €");
            packedPriceLabel.setText(Core.getInstance().moneyFormater.format(0) + " €");
            
            orderedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.total)+"€");
            
            orderedValueLabel.setText(Core.getInstance().weightFormater.format(Core.getInstance().current_item.ordered_full_quantity)+ " "+Core.getInstance().current_item.unit);
            packedValueLabel.setText("0 kg");
            
            
            line_item_notices = Core.getInstance().current_item.notices;
            
            PackingStation laterStation = Core.getInstance().current_item.laterPackingStation();
            if (laterStation != null) {
            	setTodo(Core.getInstance().labels.getString("packing_view_at_other_stations")+": "+laterStation.name, "green");
            }
            
            setWeightColors("sortiment_reset");
            updatePrices();
            
            // Customer notices are listed before the item's own notices.
            Notice[] noticesArray = concat(customer_notices, line_item_notices);
            noticesList.setListData(noticesArray);
            
            // The change-item button and packed_for text depend on both the item and the state:
            // outside balancing the button is always disabled.
            if (Core.getInstance().current_item.packed_for != null && state.equalsIgnoreCase("balancing")) {
            	
            	packed_forLabel.setBackground(whiteColor);
            	packed_forLabel.setText(Core.getInstance().labels.getString("packing_view_packed_for") +" "+Core.getInstance().current_item.packed_for.name+" \n("+Float.toString(Core.getInstance().current_item.packed_for.ordered_full_quantity)+" "+Core.getInstance().current_item.packed_for.unit+")");
            	changeItemBtn.setEnabled(true);
            } else {
            	if (Core.getInstance().current_item.parent != null && state.equalsIgnoreCase("balancing")) {
                	changeItemBtn.setEnabled(true);
                	packed_forLabel.setText("");
                	packed_forLabel.setBackground(parentPriceLabel.getBackground());
            	} else {
                	packed_forLabel.setText("");
                	packed_forLabel.setBackground(parentPriceLabel.getBackground());
                	changeItemBtn.setEnabled(false);
            	}
            }
    	}
    	
	}
    
    /**
     * Shows the ordered and packed totals for the order and, when the item has a parent, for the
     * parent. Each pair is coloured by its relative deviation against the thresholds in Core.
     */
    public void updatePrices() {
    	orderedOrderValueLabel.setText(Core.getInstance().moneyFormater.format(delivery.order.ordered_total)+"€");
		packedOrderValueLabel.setText(Core.getInstance().moneyFormater.format(delivery.order.total)+"€");
		
		// Relative deviation: ordered 50.00 and packed 52.00 give 0.04. With an ordered total of
		// 0, float division gives NaN when both are 0, which falls to success, or Infinity, which
		// falls to limit.
		float orderOffset = Math.abs((delivery.order.ordered_total-delivery.order.total)/delivery.order.ordered_total); 
		if (orderOffset >= Core.getInstance().orderWarnOffset && orderOffset < Core.getInstance().orderLimitOffset) {
			setWeightColors("order_warn");
		} else if (orderOffset >= Core.getInstance().orderLimitOffset) {
			setWeightColors("order_limit");
		} else {
			setWeightColors("order_success");
		}
		
		
		if (Core.getInstance().current_item != null) {
		   	
			orderedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.total)+"€");
			
			// A parent item has its own ordered price and running total, which balanceRead adjusts
			// by the same money deviation as the order.
			if (Core.getInstance().current_item.parent != null) {
        	
	        	parentPriceLabel.setText(Core.getInstance().current_item.parent.name+Core.getInstance().weightFormater.format(Core.getInstance().current_item.parent.ordered_quantity) + " "+Core.getInstance().current_item.parent.unit);
	        	parentValueLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.parent.ordered_price)+ "€");
	    
	        	parentNewPriceValueLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.parent.total)+ "€");
	        	parentNewPriceLabel.setText(Core.getInstance().labels.getString("packing_view_current_parent_price"));
	        	
	        	parentPriceLabel.setText(Core.getInstance().current_item.parent.name);
	        	
	        	// Same measure as for the order: an ordered price of 10.00 and a total of 10.60
	        	// give 0.06, compared with the sortiment thresholds.
	        	float sortimentOffset = Math.abs((Core.getInstance().current_item.parent.ordered_price-Core.getInstance().current_item.parent.total)/Core.getInstance().current_item.parent.ordered_price);
	         	if (sortimentOffset >= Core.getInstance().sortimentWarnOffset && sortimentOffset < Core.getInstance().sortimentLimitOffset) {
	    			setWeightColors("sortiment_warn");
	    		} else if (sortimentOffset >= Core.getInstance().sortimentLimitOffset) {
	    			setWeightColors("sortiment_limit");
	    		} else {
	    			setWeightColors("sortiment_success");
	    		}
	        } else {
	        	
	        	// Without a parent the parent rows are emptied, and the item's ordered price label
	        	// is emptied as well.
	        	parentPriceLabel.setText("");
	        	parentValueLabel.setText("");
	        
	        	parentNewPriceValueLabel.setText("");
	        	parentNewPriceLabel.setText("");
	        	
	        	parentPriceLabel.setText("");
	        	orderedPriceLabel.setText("");
	        }
        }
    }
    
    /**
     * Sets the instruction text and its colour style. The state parameter names a style (green,
     * red, alarm or normal) and shadows the packing state field, so this never changes the packing
     * state. An unknown style keeps the previous colours.
     */
    public void setTodo (String text, String state) {
    	todosLabel.setText(text);
    	
    	if (state.equalsIgnoreCase("green")) {
    		todosLabel.setBackground(whiteColor);
    		todosLabel.setForeground(greenColor);
    	}
    	
    	if (state.equalsIgnoreCase("red")) {
    		todosLabel.setBackground(whiteColor);
    		todosLabel.setForeground(redColor);
    	}
    	
    	if (state.equalsIgnoreCase("alarm")) {
    		todosLabel.setBackground(redColor);
    		todosLabel.setForeground(whiteColor);
    	}
    	
    	if (state.equalsIgnoreCase("normal")) {
    		
    		todosLabel.setBackground(getBackground());
    		todosLabel.setForeground(getForeground());
    	}
    }
    
    /**
     * Putting the view in waiting_for_nothing_to_pack means the next Enter asks the ride for
     * another delivery again.
     */
    public void tourFinished() {
    	state = "waiting_for_nothing_to_pack";
		itemNameLabel.setText(Core.getInstance().labels.getString("packing_view_finished"));
		setTodo(Core.getInstance().labels.getString("packing_view_finish_close_tour"), "green");
    }
    
	public void hitDelete() {
		// tare: current weight becomes the new reference
		last_box_weight = Core.getInstance().current_weight;
		
		// Right after taring, the item weight reads 0 until the scale reports a new value.
		balanceRead();
	}

	/**
	 * Joins two arrays into a new one of a's runtime component type, with a's elements first. Both
	 * arrays must be non-null, and b's elements must fit that type.
	 */
	static <T> T[] concat(T[] a, T[] b) {
	    final int alen = a.length;
	    final int blen = b.length;

	    // A generic array cannot be created directly, so reflection builds one with a's element
	    // type. The unchecked cast is needed for that reason.
	    final T[] result = (T[]) Array.newInstance(a.getClass().getComponentType(), alen + blen);

	    System.arraycopy(a, 0, result, 0, alen);
	    System.arraycopy(b, 0, result, alen, blen);

	    return result;
	}
	

	/**
	 * Lets the worker pick a line item from the list while balancing or when nothing is left to
	 * pack. The picked item becomes current, and the view waits for Enter to take the present
	 * reading as the new tare.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			if (lineItemsList.getSelectedIndex() != -1) {
				// Only settled, single selections count. Selections in intermediate updates, empty
				// selections and multi-selections are ignored.
				if (lineItemsList.getSelectedIndices().length <= 1) {
					if (state.equalsIgnoreCase("balancing") || state.equalsIgnoreCase("waiting_for_nothing_to_pack")) {
						// State changes before refreshDelivery runs, so the change-item button is
						// disabled for a hand-picked item.
						state = "waiting_for_item_weight";
						Core.getInstance().current_item = (LineItem) lineItemsList.getSelectedValue();
						
						refreshDelivery();
						balanceRead();
						setTodo(Core.getInstance().labels.getString("packing_view_wait_for_item_null"), "red");
					}
				}
			}
		}
	}



	
}
