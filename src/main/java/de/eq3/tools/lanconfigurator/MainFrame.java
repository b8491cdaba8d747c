/*
 * Builds a Swing window that lists LAN devices found by UDP discovery and runs configuration
 * actions on the selected row. run() must execute first, because it creates the device helper,
 * dialogs, table and buttons that every other method uses. Once the window opens, windowOpened
 * starts a background RefreshTask that fills the table. Each action button follows the same chain:
 * take the selected device, read its IP configuration, make sure an AES key is set with
 * checkAesKey, run one device operation, then show either a confirmation or a single warning
 * naming the stage that failed. While a firmware upload runs in UpdateFirmwareTask, the
 * updateInProgress flag and updateButtonState together keep every action and refresh button
 * disabled.
 */
package de.eq3.tools.lanconfigurator;

import de.eq3.tools.liblandevice.DeviceFinder;
import de.eq3.tools.liblandevice.LanDeviceUtils;
import de.eq3.tools.liblandevice.NetworkInfo;
import de.eq3.tools.liblandevice.utils.ByteArrayUtils;
import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * Serves as its own window listener and as the Runnable that builds the frame; of the listener
 * callbacks, only windowOpened is overridden here.
 */
public class MainFrame extends AbstractWindowListener implements Runnable {
	private static final int MIN_WIDTH = 640;
	private static final int MIN_HEIGHT = 400;
	/**
	 * Set only while an UpdateFirmwareTask is running, from its start in updateFirmware until its
	 * done(). While it is true, updateButtonState disables every action button and both refresh
	 * buttons.
	 */
	private boolean updateInProgress = false;
	private JFrame frame;
	private JTable table;
	private DeviceTableModel tableModel;
	private AesKeyDialog aesDialog;
	private IPConfigurationDialog ipDialog;
	private JButton refreshButton;
	private JButton refreshTypeButton;
	private JButton changeIpSettingsButton;
	private JButton changeAesKeyButton;
	private JButton updateFirmwareButton;
	private JButton factoryResetButton;
	private JButton rebootButton;
	private JButton reachableHelpButton;
	private JButton deviceSettingsButton;
	private JButton infoButton;
	private JLabel statusLabel;
	private JFileChooser fileChooser;
	/**
	 * Created at the start of run() with the value 3000; if construction throws, run() shows the
	 * error and returns before any frame or button exists.
	 */
	private LanDeviceUtils lanDeviceUtils;

	/**
	 * Rebuilds the table from a discovery scan. refresh() passes an empty type and refreshType()
	 * passes the string the user entered; done() then re-enables the two refresh buttons that the
	 * caller disabled.
	 */
	private class RefreshTask extends SwingWorker<Void, Void> {

		private final String type;

		public RefreshTask(String type) {
			this.type = type;
		}

		@Override
		public Void doInBackground() {
			try {
				// The rows are cleared before scanning, so a failed scan leaves only the devices
				// added before the exception.
				MainFrame.this.tableModel.clear();
				for (final UdpDevice device : DeviceFinder.listCubes(3000, type)) {
					// Each device's runtime IP configuration is fetched before its row is added,
					// so the row already holds that data when it appears.
					MainFrame.this.lanDeviceUtils.getRuntimeIPConfiguration(device);
					MainFrame.this.tableModel.addRow(device);
				}
			} catch (IOException ex) {
				// After an IOException, done() still runs, so the status line is cleared and the
				// refresh buttons come back.
				JOptionPane.showMessageDialog(MainFrame.this.frame, ex.getMessage(),
						Messages.getString("Messages.ErrorHeader"), JOptionPane.ERROR_MESSAGE);
			}
			return null;
		}

		@Override
		public void done() {
			// Selecting row 0 fires the table's selection listener, which calls updateButtonState,
			// so after a scan the buttons match the first device. An existing selection is kept.
			if (MainFrame.this.table.getRowCount() > 0 && MainFrame.this.table.getSelectedRow() == -1)
				MainFrame.this.table.setRowSelectionInterval(0, 0);
			MainFrame.this.statusLabel.setText(" ");
			MainFrame.this.refreshButton.setEnabled(true);
			MainFrame.this.refreshTypeButton.setEnabled(true);
		}
	}

	/**
	 * Runs firmwareUpdate away from the event thread and stores its boolean result in success for
	 * done() to read. If doInBackground throws, success stays false and done() shows the failure
	 * message.
	 */
	private class UpdateFirmwareTask extends SwingWorker<Void, Void> {

		private String firmwareFile;
		private UdpDevice device;
		private boolean success;

		public UpdateFirmwareTask(UdpDevice device, String file) {
			this.device = device;
			this.firmwareFile = file;
		}

		@Override
		protected Void doInBackground() throws Exception {
			this.success = MainFrame.this.lanDeviceUtils.firmwareUpdate(this.device, this.firmwareFile);
			return null;
		}

		@Override
		public void done() {
			MainFrame.this.statusLabel.setText(" ");
			if (this.success) {
				JOptionPane.showMessageDialog(MainFrame.this.frame,
						Messages.getString("Messages.FirmwareUpdateACK"),
						Messages.getString("Messages.FirmwareUpdateHeader"),
						JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(MainFrame.this.frame,
						Messages.getString("Messages.FirmwareUpdateNAK"),
						Messages.getString("Messages.FirmwareUpdateHeader"), JOptionPane.WARNING_MESSAGE);
			}
			// The device is identified again and its runtime IP is re-read, so the row reflects
			// the device after the upload; the table is then redrawn.
			MainFrame.this.lanDeviceUtils.identify(device);
			MainFrame.this.lanDeviceUtils.getRuntimeIPConfiguration(device);
			MainFrame.this.tableModel.fireTableDataChanged();
			// The flag is cleared before updateButtonState runs, so the buttons are enabled again
			// according to the selected row.
			MainFrame.this.updateInProgress = false;
			MainFrame.this.updateButtonState();

		}
	}

	/**
	 * The order matters: lanDeviceUtils comes first so a failure aborts early, and every button
	 * must exist before updateButtonState runs at the end.
	 */
	@Override
	public void run() {

		try {
			this.lanDeviceUtils = new LanDeviceUtils(3000);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this.frame, ex.getMessage(),
					Messages.getString("Messages.ErrorHeader"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		this.fileChooser = new JFileChooser();
		this.fileChooser.setFileFilter(new FirmwareFileFilter());

		// setVisible(true) on a frame that is already visible skips the real show call and only
		// raises the window. Every raise clears the iconified bit and turns always-on-top on and
		// then off around toFront and requestFocus, so the window comes to the front without
		// staying pinned above other windows.
		this.frame = new JFrame(Messages.getString("MainFrame.Title")) {
			// focus friendly JFrame
			private static final long serialVersionUID = 1L;

			@Override
			public void setVisible(boolean b) {
				if (!b || !this.isVisible()) {
					super.setVisible(b);
				}
				if (b) {
					int state = super.getExtendedState();
					// Only the ICONIFIED bit is cleared, so other state is kept: ICONIFIED
					// together with MAXIMIZED_BOTH becomes MAXIMIZED_BOTH.
					state &= ~Frame.ICONIFIED;
					super.setExtendedState(state);
					super.setAlwaysOnTop(true);
					super.toFront();
					super.requestFocus();
					super.setAlwaysOnTop(false);
				}

			}

			@Override
			public void toFront() {
				super.setVisible(true);
				int state = super.getExtendedState();
				state &= ~Frame.ICONIFIED;
				super.setExtendedState(state);
				super.setAlwaysOnTop(true);
				super.toFront();
				super.requestFocus();
				super.setAlwaysOnTop(false);
			}
		};

		this.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		try {
			URL path = this.getClass().getResource("wireless_router_48.png");
			this.frame.setIconImage(ImageIO.read(path));
			// The frame starts iconified only when the icon loads. The setVisible(true) at the end
			// of run() clears that bit again anyway.
			this.frame.setState(Frame.ICONIFIED);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		Container pane = this.frame.getContentPane();
		pane.setLayout(new BorderLayout());
		// Registering this object is what makes windowOpened start the first scan.
		this.frame.addWindowListener(this);

		// This dialog, created with false, is the one checkAesKey uses; changeAesKey swaps it out
		// for a while and then puts back a new one created the same way.
		this.aesDialog = new AesKeyDialog(this.frame, false);
		this.aesDialog.pack();
		this.ipDialog = new IPConfigurationDialog(this.frame);
		this.ipDialog.pack();

		this.tableModel = new DeviceTableModel();
		table = new JTable(this.tableModel);
		JTableHeader header = table.getTableHeader();
		header.setBackground(new Color(0x89989B));
		header.setForeground(Color.WHITE);
		table.setCellSelectionEnabled(false);
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		TableColumnModel columnModel = table.getColumnModel();
		// Every column is first set to 110 and summed, column 0 is widened to 150 (adding 40), and
		// column 2 is narrowed to 90 without any subtraction. With four columns, for example, the
		// viewport is 440 + 40 = 480 wide while the columns total 150 + 110 + 90 + 110 = 460. The
		// table needs at least three columns for getColumn(2).
		int tableWidth = 0;
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			columnModel.getColumn(i).setPreferredWidth(110);
			tableWidth += 110;
		}
		columnModel.getColumn(0).setPreferredWidth(150);
		tableWidth += 40;
		columnModel.getColumn(2).setPreferredWidth(90);
		table.setPreferredScrollableViewportSize(new Dimension(tableWidth, 200));
		// Every change of selection recomputes which actions are available for the chosen device.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				MainFrame.this.updateButtonState();
			}
		});

		JScrollPane scrollPane = new JScrollPane(table);
		pane.add(scrollPane, BorderLayout.CENTER);

		{
			JPanel toppanel = new JPanel(new GridBagLayout());
			GridBagConstraints gbctop = new GridBagConstraints();
			toppanel.setBackground(new Color(0x192C6E));
			pane.add(toppanel, BorderLayout.NORTH);

			this.refreshButton = new JButton(Messages.getString("MainFrame.Button.Refresh"));
			this.refreshButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MainFrame.this.refresh();
				}
			});
			gbctop.fill = GridBagConstraints.BOTH;
			gbctop.anchor = GridBagConstraints.WEST;
			gbctop.gridx = 0;
			gbctop.gridy = 0;
			// The large right inset on the two refresh buttons and the large left inset on the
			// info button push them apart across the top bar.
			gbctop.insets = new Insets(1, 1, 1, 170);
			toppanel.add(this.refreshButton, gbctop);

			this.refreshTypeButton = new JButton(Messages.getString("MainFrame.Button.RefreshType"));
			this.refreshTypeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The input box is prefilled with a type prefix. If the user cancels, null is
					// returned and passed on to refreshType unchanged.
					String type = JOptionPane.showInputDialog(MainFrame.this.frame,
							Messages.getString("MainFrame.Input.Type"), "eQ3-");
					MainFrame.this.refreshType(type);
				}
			});
			gbctop.fill = GridBagConstraints.BOTH;
			gbctop.anchor = GridBagConstraints.WEST;
			gbctop.gridx = 1;
			gbctop.gridy = 0;
			gbctop.insets = new Insets(1, 1, 1, 170);
			toppanel.add(this.refreshTypeButton, gbctop);

			this.infoButton = new ExtendedJButton(Messages.getString("MainFrame.Button.Info"));
			this.infoButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MainFrame.this.showInfo();
				}
			});
			gbctop.fill = GridBagConstraints.BOTH;
			gbctop.anchor = GridBagConstraints.EAST;
			gbctop.gridx = 2;
			gbctop.gridy = 0;
			gbctop.insets = new Insets(1, 170, 1, 1);
			toppanel.add(this.infoButton, gbctop);

		}

		{
			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			panel.setBackground(new Color(0x192C6E));
			pane.add(panel, BorderLayout.SOUTH);

			// status line
			statusLabel = new JLabel();
			statusLabel.setForeground(Color.WHITE);
			statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			// The status label spans three columns of the bottom grid. Row 1 holds four buttons in
			// columns 0 to 3 and row 2 holds three.
			gbc.gridwidth = 3;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(1, 1, 1, 1);
			panel.add(statusLabel, gbc);

			// buttons
			this.changeIpSettingsButton = new ExtendedJButton(Messages.getString("MainFrame.Button.IPConfig"));
			this.changeIpSettingsButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MainFrame.this.changeIPSettings();
				}
			});
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.insets = new Insets(1, 1, 1, 1);
			panel.add(this.changeIpSettingsButton, gbc);
			this.changeAesKeyButton = new ExtendedJButton(Messages.getString("MainFrame.Button.AesKey"));
			this.changeAesKeyButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MainFrame.this.changeAesKey();
				}
			});
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.insets = new Insets(1, 1, 1, 1);
			panel.add(this.changeAesKeyButton, gbc);
			this.reachableHelpButton = new ExtendedJButton(Messages.getString("MainFrame.Button.ReachableHelp"));
			this.reachableHelpButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MainFrame.this.showReachableHelp();
				}
			});
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 2;
			gbc.gridy = 1;
			gbc.insets = new Insets(1, 1, 1, 1);
			panel.add(this.reachableHelpButton, gbc);
			this.deviceSettingsButton = new ExtendedJButton(Messages.getString("MainFrame.Button.DeviceSettings"));
			this.deviceSettingsButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MainFrame.this.changeDeviceSettings();
				}
			});
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 3;
			gbc.gridy = 1;
			gbc.insets = new Insets(1, 1, 1, 1);
			panel.add(this.deviceSettingsButton, gbc);

			this.updateFirmwareButton = new ExtendedJButton(Messages.getString("MainFrame.Button.UpdateFirmware"));
			this.updateFirmwareButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MainFrame.this.updateFirmware();
				}
			});
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 0;
			gbc.gridy = 2;
			gbc.insets = new Insets(1, 1, 1, 1);
			panel.add(this.updateFirmwareButton, gbc);
			this.factoryResetButton = new ExtendedJButton(Messages.getString("MainFrame.Button.Factoryreset"));
			this.factoryResetButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MainFrame.this.factoryReset();
				}
			});
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 1;
			gbc.gridy = 2;
			gbc.insets = new Insets(1, 1, 1, 1);
			panel.add(this.factoryResetButton, gbc);
			this.rebootButton = new ExtendedJButton(Messages.getString("MainFrame.Button.Reboot"));
			this.rebootButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MainFrame.this.reboot();
				}
			});
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 2;
			gbc.gridy = 2;
			gbc.insets = new Insets(1, 1, 1, 1);
			panel.add(this.rebootButton, gbc);
		}
		// Sets the first button state, with no row selected and no update running, so every action
		// button starts disabled.
		this.updateButtonState();

		// Clamps the packed size to the screen width and to the screen height minus 50, then
		// centers the window in that area. For a 1366×768 screen and a 700×500 pack, the height
		// stays 500 because it is at most 718, left is (1366−700)/2 = 333, and top is (718−500)/2
		// = 109.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		this.frame.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
		this.frame.pack();
		Dimension size = this.frame.getSize();
		if (screenSize.width < size.width)
			size.width = screenSize.width;
		if (screenSize.height - 50 < size.height)
			size.height = screenSize.height - 50;
		int left = (screenSize.width - size.width) / 2;
		int top = (screenSize.height - 50 - size.height) / 2;
		if (top < 0)
			top = 0;
		this.frame.setLocation(left, top);
		this.frame.setSize(size);
		this.frame.setVisible(true);
	}

	/**
	 * When nothing is selected, getSelectedRow returns −1 and that value is passed straight to the
	 * model; callers treat a null result as "no device".
	 */
	private UdpDevice getSelectedDevice() {
		return this.tableModel.getDevice(this.table.getSelectedRow());
	}

	/**
	 * The type prefixes are tested before the general branch, so those device kinds get a narrower
	 * set of actions. The first prefix allows only IP settings and reachability help. The second
	 * prefix allows everything except the AES key and device settings. Any other device allows
	 * everything, with device settings only when the protocol version is at least 4. With no
	 * device selected, every action is disabled.
	 */
	private void updateButtonState() {
		UdpDevice selectedDevice = this.getSelectedDevice();
		if (this.updateInProgress) {
			this.changeIpSettingsButton.setEnabled(false);
			this.changeAesKeyButton.setEnabled(false);
			this.updateFirmwareButton.setEnabled(false);
			this.factoryResetButton.setEnabled(false);
			this.rebootButton.setEnabled(false);
			this.reachableHelpButton.setEnabled(false);
			this.deviceSettingsButton.setEnabled(false);
			this.refreshButton.setEnabled(false);
			this.refreshTypeButton.setEnabled(false);
		} else {
			this.refreshButton.setEnabled(true);
			this.refreshTypeButton.setEnabled(true);
			if (selectedDevice != null && selectedDevice.getType().startsWith("eQ3-HM-CCU2")) {
				this.changeIpSettingsButton.setEnabled(true);
				this.changeAesKeyButton.setEnabled(false);
				this.updateFirmwareButton.setEnabled(false);
				this.factoryResetButton.setEnabled(false);
				this.rebootButton.setEnabled(false);
				this.reachableHelpButton.setEnabled(true);
				this.deviceSettingsButton.setEnabled(false);
			} else if (selectedDevice != null && selectedDevice.getType().startsWith("eQ3-FHZ2000")) {
				this.changeIpSettingsButton.setEnabled(true);
				this.changeAesKeyButton.setEnabled(false);
				this.updateFirmwareButton.setEnabled(true);
				this.factoryResetButton.setEnabled(true);
				this.rebootButton.setEnabled(true);
				this.reachableHelpButton.setEnabled(true);
				this.deviceSettingsButton.setEnabled(false);
			} else if (selectedDevice != null) {
				this.changeIpSettingsButton.setEnabled(true);
				this.changeAesKeyButton.setEnabled(true);
				this.updateFirmwareButton.setEnabled(true);
				this.factoryResetButton.setEnabled(true);
				this.rebootButton.setEnabled(true);
				this.reachableHelpButton.setEnabled(true);
				this.deviceSettingsButton.setEnabled(selectedDevice.getProtocolVersion() >= 4);
			} else {
				this.changeIpSettingsButton.setEnabled(false);
				this.changeAesKeyButton.setEnabled(false);
				this.updateFirmwareButton.setEnabled(false);
				this.factoryResetButton.setEnabled(false);
				this.rebootButton.setEnabled(false);
				this.reachableHelpButton.setEnabled(false);
				this.deviceSettingsButton.setEnabled(false);
			}
		}
	}

	// Actions
	private void refresh() {

		// Both refresh buttons stay disabled until RefreshTask.done(), so a second scan cannot
		// start while one is running.
		this.statusLabel.setText(Messages.getString("MainFrame.Progress.Refresh"));
		this.refreshButton.setEnabled(false);
		this.refreshTypeButton.setEnabled(false);
		// An empty type is passed for an unfiltered scan.
		SwingWorker<Void, Void> task = new RefreshTask("");
		task.execute();
	}

	private void refreshType(String type) {
		this.statusLabel.setText(Messages.getString("MainFrame.Progress.RefreshType"));
		this.refreshButton.setEnabled(false);
		this.refreshTypeButton.setEnabled(false);
		SwingWorker<Void, Void> task = new RefreshTask(type);
		task.execute();
	}

	private void showReachableHelp() {
		UdpDevice device = this.getSelectedDevice();
		String helpMessage = "";
		if (device != null) {
			// The interface name "ANY" selects the broadcast help text; any other name gets a
			// message formatted with the interface name followed by its IP.
			if (device.getNetworkInterface().equals("ANY")) {
				helpMessage = Messages.getString("Messages.ReachableHelpBroadcast");
			} else {
				NetworkInfo netinfo = this.lanDeviceUtils.getNetworkInterface(device.getNetworkInterface());
				String name = netinfo.getNetworkInterfaceName();
				String ip = netinfo.getIP();
				try {
					// If this lookup throws SocketException, the name taken from NetworkInfo is
					// kept.
					NetworkInterface netint = NetworkInterface.getByName(device.getNetworkInterface());
					name = netint.getDisplayName();
				} catch (SocketException e) {
					e.printStackTrace();
				}
				// The OK or NotOk text is chosen from the device's unicast reachability flag.
				if (device.isReachableByUnicast()) {
					helpMessage = String.format(Messages.getString("Messages.ReachableHelpMulticast.Ok"), name, ip);
				} else {
					helpMessage = String.format(Messages.getString("Messages.ReachableHelpMulticast.NotOk"), name, ip);

				}
			}

		} else {
			helpMessage = Messages.getString("Messages.Error.NoDevice");
		}
		JOptionPane.showMessageDialog(this.frame, helpMessage, Messages.getString("Messages.ReachableHelpHeader"),
                JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * A failure at any stage only sets errorMessage, and one warning at the end shows it. Success
	 * and a null dialog result return early without reaching that warning.
	 */
	private void changeIPSettings() {
		String errorMessage = "";
		UdpDevice device = this.getSelectedDevice();
		if (device != null) {
			// On success, the configuration is then read back from the device object. checkAesKey
			// depends on it through isDefaultCrypt, so this call must come before checkAesKey.
			if (this.lanDeviceUtils.getIPConfiguration(device)) {
				if (!this.checkAesKey(device)) {
					return;
				}
				this.ipDialog.setParameterVisibilityByDeviceType(device.getType());
				this.ipDialog.setIPConfiguration(device.getIpConfiguration());
				this.ipDialog.setLocationRelativeTo(this.frame);
				this.ipDialog.setVisible(true);
				// A null result from the dialog ends the action without any message.
				IPConfiguration ipConfig = this.ipDialog.getNewIPConfiguration();
				if (ipConfig == null)
					return;
				if (this.lanDeviceUtils.setIPConfiguration(device, ipConfig)) {
					JOptionPane.showMessageDialog(this.frame, Messages.getString("Messages.ChangeIPSettingsACK"),
							Messages.getString("Messages.ChangeIPSettingsHeader"),
							JOptionPane.INFORMATION_MESSAGE);
					return;
				} else {
					errorMessage = Messages.getString("Messages.ChangeIPSettingsNAK");
				}
			} else {
				errorMessage = Messages.getString("Messages.Error.ReadCurrentConfig");
			}
		} else {
			errorMessage = Messages.getString("Messages.Error.NoDevice");
		}
		JOptionPane.showMessageDialog(this.frame, errorMessage, Messages.getString("Messages.ChangeIPSettingsHeader"),
                JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Follows the same staged pattern as changeIPSettings, adding two reads before the dialog: the
	 * parameter descriptions, then the current values requested with "*". The dialog is built from
	 * what those two calls stored on the device.
	 */
	private void changeDeviceSettings() {
		String errorMessage = "";
		UdpDevice device = this.getSelectedDevice();
		if (device != null) {
			if (this.lanDeviceUtils.getIPConfiguration(device)) {
				if (!this.checkAesKey(device)) {
					return;
				}
				if (this.lanDeviceUtils.getDeviceConfigurationParameterDescription(device)) {
                    if (this.lanDeviceUtils.getDeviceConfigurationParameter(device, "*")) {
                        DeviceConfigurationDialog deviceConfigurationDialog =
                                new DeviceConfigurationDialog(this.frame,
                                device.getConfigurationParameterDescriptions(),
                                device.getConfigurationParameter());
                        deviceConfigurationDialog.pack();
                        deviceConfigurationDialog.setLocationRelativeTo(this.frame);
                        deviceConfigurationDialog.setVisible(true);
                        // A null map ends the action silently; otherwise the map is written back
                        // in one call.
                        Map<String, Object> newValues = deviceConfigurationDialog.getNewValues();
                        if (newValues == null) {
                            return;
                        }
                        if (this.lanDeviceUtils.setDeviceConfigurationParameter(device, newValues)) {
                            JOptionPane.showMessageDialog(this.frame,
                                    Messages.getString("Messages.ChangeDeviceSettingsACK"),
                                    Messages.getString("Messages.ChangeDeviceSettingsHeader"),
                                    JOptionPane.INFORMATION_MESSAGE);
                            return;
                        } else {
                            errorMessage = Messages.getString("Messages.ChangeDeviceSettingsNAK");
                        }
                    } else {
                        errorMessage = Messages.getString("Messages.Error.ReadCurrentDeviceConfig");
                    }
                } else {
					// Failing to read the descriptions and failing to read the values produce the
					// same message.
					errorMessage = Messages.getString("Messages.Error.ReadCurrentDeviceConfig");
				}
			} else {
				errorMessage = Messages.getString("Messages.Error.ReadCurrentConfig");
			}
		} else {
			errorMessage = Messages.getString("Messages.Error.NoDevice");
		}
		JOptionPane.showMessageDialog(this.frame, errorMessage,
				Messages.getString("Messages.ChangeDeviceSettingsHeader"),
                JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * The current key is checked first, and only then is a new key asked for and sent with
	 * keyExchange.
	 */
	private void changeAesKey() {
		String errorMessage = "";
		UdpDevice device = this.getSelectedDevice();
		if (device != null) {
			if (this.lanDeviceUtils.getIPConfiguration(device)) {

				if (!this.checkAesKey(device)) {
					return;
				}

				// A separate dialog, created with true, takes the new key; the key and its type are
				// read from it before it is replaced by one created with false, so later checkAesKey
				// calls get the same kind of dialog that run() creates.
				this.aesDialog = new AesKeyDialog(this.frame, true);
				this.aesDialog.pack();
				this.aesDialog.setHintText(Messages.getString("AesDialog.NewKey"));
				this.aesDialog.setLocationRelativeTo(this.frame);
				this.aesDialog.setVisible(true);
				// The key and its hex flag are read before the dialog is replaced, and the
				// replacement happens before the null check, so aesDialog is the false-created
				// kind again even when the user gives no key.
				String key = this.aesDialog.getCurrentAesKey();
				boolean hexKey = this.aesDialog.isHexKey();
				this.aesDialog = new AesKeyDialog(this.frame, false);
				this.aesDialog.pack();
				if (key == null)
					return;
				byte[] newKey = null;
				// A hex entry is converted digit by digit; any other entry goes through
				// getBytesFromPassphrase before being sent.
				if (hexKey)
					newKey = ByteArrayUtils.getBytesFromHexString(key);
				else
					newKey = ByteArrayUtils.getBytesFromPassphrase(key);
				if (this.lanDeviceUtils.keyExchange(device, newKey)) {
					JOptionPane.showMessageDialog(this.frame,
							Messages.getString("Messages.ChangeAesKeyACK"),
							Messages.getString("Messages.ChangeAesKeyHeader"),
							JOptionPane.INFORMATION_MESSAGE);
					return;
				} else {
					errorMessage = Messages.getString("Messages.ChangeAesKeyNAK");
				}
			} else {
				errorMessage = Messages.getString("Messages.Error.ReadCurrentConfig");
			}
		} else {
			errorMessage = Messages.getString("Messages.Error.NoDevice");
		}
		JOptionPane.showMessageDialog(this.frame, errorMessage, Messages.getString("Messages.ChangeAesKeyHeader"),
                JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * The firmware file is chosen before any network call, so cancelling the chooser sends
	 * nothing. Then come the IP configuration read, the key check, the bootloader start and a
	 * fresh runtime IP read; the upload task starts only when that address is not a loopback
	 * address.
	 */
	private void updateFirmware() {
		String errorMessage = "";
		UdpDevice device = this.getSelectedDevice();
		if (device != null) {
			int ret = this.fileChooser.showOpenDialog(this.frame);
			if (ret != JFileChooser.APPROVE_OPTION)
				return;
			if (this.lanDeviceUtils.getIPConfiguration(device)) {
				if (!this.checkAesKey(device)) {
					return;
				}
				if (this.lanDeviceUtils.startBootloader(device)) {
					if (this.lanDeviceUtils.getRuntimeIPConfiguration(device)) {
						this.tableModel.fireTableDataChanged();
						// A loopback runtime address is treated like a failed read: both fall
						// through to the ReadRuntimeIp message.
						if (!device.getRuntimeIPConfiguration().getIpAddress().isLoopbackAddress()) {
							this.statusLabel.setText(Messages.getString("MainFrame.Progress.FirmwareUpdate"));
							// The flag is set and the buttons are disabled before the task starts;
							// UpdateFirmwareTask.done() undoes both.
							this.updateInProgress = true;
							this.updateButtonState();
							SwingWorker<Void, Void> task = new UpdateFirmwareTask(device, this.fileChooser.getSelectedFile().getPath());
							task.execute();
							return;
						}
					}
					errorMessage = Messages.getString("Messages.Error.ReadRuntimeIp");
				} else {
					errorMessage = Messages.getString("Messages.Error.Bootloader");
				}
			} else {
				errorMessage = Messages.getString("Messages.Error.ReadCurrentConfig");
			}
		} else {
			errorMessage = Messages.getString("Messages.Error.NoDevice");
		}
		JOptionPane.showMessageDialog(this.frame, errorMessage, Messages.getString("Messages.FirmwareUpdateHeader"),
                JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Same staged pattern as reboot: IP configuration read, key check, then one reset command,
	 * with the result shown as either a confirmation or a warning.
	 */
	private void factoryReset() {
		String errorMessage = "";
		UdpDevice device = this.getSelectedDevice();
		if (device != null) {
			if (this.lanDeviceUtils.getIPConfiguration(device)) {
				if (!this.checkAesKey(device)) {
					return;
				}
				if (this.lanDeviceUtils.startFacotryReset(device)) {
					JOptionPane.showMessageDialog(this.frame, Messages.getString("Messages.FactoryresetACK"),
							Messages.getString("Messages.FactoryresetHeader"),
							JOptionPane.INFORMATION_MESSAGE);
					return;
				} else {
					errorMessage = Messages.getString("Messages.FactoryresetNAK");
				}
			} else {
				errorMessage = Messages.getString("Messages.Error.ReadCurrentConfig");
			}
		} else {
			errorMessage = Messages.getString("Messages.Error.NoDevice");
		}
		JOptionPane.showMessageDialog(this.frame, errorMessage, Messages.getString("Messages.FactoryresetHeader"),
                JOptionPane.WARNING_MESSAGE);
	}

	protected void reboot() {
		String errorMessage = "";
		UdpDevice device = this.getSelectedDevice();
		if (device != null) {
			if (this.lanDeviceUtils.getIPConfiguration(device)) {
				if (!this.checkAesKey(device)) {
					return;
				}
				if (this.lanDeviceUtils.startReboot(device)) {
					JOptionPane.showMessageDialog(this.frame, Messages.getString("Messages.RebootACK"),
							Messages.getString("Messages.RebootHeader"),
							JOptionPane.INFORMATION_MESSAGE);
					return;
				} else {
					errorMessage = Messages.getString("Messages.RebootNAK");
				}
			} else {
				errorMessage = Messages.getString("Messages.Error.ReadCurrentConfig");
			}
		} else {
			errorMessage = Messages.getString("Messages.Error.NoDevice");
		}
		JOptionPane.showMessageDialog(this.frame, errorMessage, Messages.getString("Messages.RebootHeader"),
                JOptionPane.WARNING_MESSAGE);
	}

	private void showInfo() {
		// A new info dialog is created on every click.
		InfoDialog infoDialog = new InfoDialog(this.frame);
		infoDialog.setLocationRelativeTo(this.frame);
		infoDialog.setVisible(true);
	}

	/**
	 * Returns true at once when the device's key is already proven. When the configuration reports
	 * default crypt and the type matches one of three prefixes, a built-in key is set and no
	 * prompt appears. In every other case the user is prompted: a null entry returns false, and
	 * any other entry is stored on the device and then tested by checkAesKeyFromUser.
	 */
	private boolean checkAesKey(UdpDevice device) {
		if (device.isAesKeyProved()) {
			// key is already known to be valid
			return true;
		}
		this.aesDialog.setHintText(Messages.getString("AesDialog.CurrentKey"));
		IPConfiguration ipconfig = device.getIpConfiguration();
		if (ipconfig.isDefaultCrypt()) {
			// This hint replaces the CurrentKey hint set just above. A default-crypt device whose
			// type matches none of the prefixes is still prompted, with this hint shown.
			this.aesDialog.setHintText(Messages.getString("AesDialog.DefaultKey"));
			if (device.getType().startsWith("eQ3-HM-CCU2")) {
				// Each prefix has a fixed key; the second and third branches set the same value.
				device.setAesKey(ByteArrayUtils.getBytesFromHexString("F75734452D7488F282FB0422AFF26DCF"));
				return true;
			} else if (device.getType().startsWith("eQ3-SP2AP")) {
				device.setAesKey(ByteArrayUtils.getBytesFromHexString("00C5EABE8D716FE24A92FDE936509066"));
				return true;
			} else if (device.getType().startsWith("eQ3-FHZ2000")) {
				device.setAesKey(ByteArrayUtils.getBytesFromHexString("00C5EABE8D716FE24A92FDE936509066"));
				return true;
			}
		}
		this.aesDialog.setLocationRelativeTo(this.frame);
		this.aesDialog.setVisible(true);
		String key = this.aesDialog.getCurrentAesKey();
		if (key == null) {
			return false;
		}
		if (this.aesDialog.isHexKey()) {
			device.setAesKey(ByteArrayUtils.getBytesFromHexString(key));
		} else {
			// A non-hex entry is passed to UdpDevice as a string, and UdpDevice does the
			// conversion.
			device.setAesKey(key);
		}
		// On failure, the user's key stays set on the device, but false is returned so the caller
		// stops.
		if (!this.checkAesKeyFromUser(device)) {
			JOptionPane.showMessageDialog(this.frame, Messages.getString("AesDialog.InvalidHeaderLong"),
					Messages.getString("Messages.ChangeIPSettingsHeader"),
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Writes the device's own current IP configuration back to it. A successful write changes
	 * nothing on the device and is taken as proof that the key works.
	 */
	private boolean checkAesKeyFromUser(UdpDevice device) {
		return this.lanDeviceUtils.setIPConfiguration(device, device.getIpConfiguration());
	}

	/**
	 * Starts the first unfiltered scan when the window first opens.
	 */
	@Override
	public void windowOpened(WindowEvent e) {
		this.refresh();
	}
}
