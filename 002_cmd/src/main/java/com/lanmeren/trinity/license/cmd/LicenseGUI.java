/*
 * Builds a desktop window for working with a server's licenses. The user picks a server home
 * directory, and each action reads that path, gets a class loader or license object for it from
 * LibClassUtil, passes it to LicenseCmd, and reports the outcome in a dialog. The Tool menu cleans
 * expired licenses or truncates all of them after a yes/no confirmation, the Get button fills in
 * the machine code, and the key-file panel either imports a license file after a password check or
 * opens the status dialog. The home text field is the state every action shares, and each action
 * refuses to run while it is blank.
 */
package com.lanmeren.trinity.license.cmd;

import com.lanmeren.license.IJCSServerLicense;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class LicenseGUI extends JFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * One chooser is shared by every instance and by both path buttons, so each button resets the
	 * title and selection mode before opening it.
	 */
	private static JFileChooser fc;
	private JPanel logoPanel;
	private JLabel logoLabel;

	private JTextField txKeyPath;
	/**
	 * These are fields because listeners created in initMenuBar read txServerHome. initMenuBar
	 * runs before init assigns it, which works only because those listeners read it later, on a
	 * click.
	 */
	private JTextField txServerHome;

	static {
		// Runs once when the class loads, before any component exists, so Nimbus is in place for
		// every component, including the chooser created just after. If Nimbus can't be set, the
		// default look stays and only a note goes to stderr.
		try {
			UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		} catch (Exception exc) {
			System.err.println("Could not load LookAndFeel");
		}
		fc = new JFileChooser();
	}

	/**
	 * JFrame's constructor calls frameInit before the constructor body below runs, so none of the
	 * panels built in init exist yet and only window-level setup belongs here.
	 */
	@Override
	protected void frameInit() {
		super.frameInit();
		WindowListener l = new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				LicenseGUI.this.dispose();
			}
		};
		addWindowListener(l);
		setSize(new Dimension(400, 400));

		/*
		 * Get the screen size for calculations
		 */
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		/*
		 * Get the dialog size for calculations
		 */
		Dimension size = this.getSize();

		// Caps the size used for centering at the screen size so the offsets below can't go
		// negative. Only the computed location uses it; the window keeps its 400x400 size.
		if (size.height > screenSize.height) {
			size.height = screenSize.height;
		}

		if (size.width > screenSize.width) {
			size.width = screenSize.width;
		}

		// For example, on a 1920x1080 screen this gives ((1920-400)/2, (1080-400)/2) = (760, 340).
		// On a screen 300 pixels tall the height is capped to 300, so y = 0.
		this.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);

	}

	/**
	 * A menu bar that, after its normal painting, is filled with the same white as the logo panel.
	 * It is used with an empty border in initMenuBar.
	 */
	class BackgroundMenuBar extends JMenuBar {

		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g;
			g2d.setColor(Color.WHITE);
			g2d.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	}

	/**
	 * The menu is built before the content panels. Its listeners read txServerHome only when
	 * clicked, and by then init has created it.
	 */
	public LicenseGUI() {
		setTitle("License CMD");
		initMenuBar();
		init();
	}

	private void initMenuBar() {
		JMenuBar mb = new BackgroundMenuBar();
		JMenu jMenuTool = new JMenu("Tool");
		JMenuItem jMenuCLicense = new JMenuItem("Clean License");
		JMenuItem jMenuTLicense = new JMenuItem("Truncate License");
		jMenuTool.add(jMenuCLicense);
		jMenuTool.add(jMenuTLicense);
		mb.add(jMenuTool);
		mb.setBorder(BorderFactory.createEmptyBorder());
		setJMenuBar(mb);

		// Requires a home path, then asks yes/no, then calls cleanLicense with a class loader
		// built from that path and reports its boolean result.
		jMenuCLicense.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String serverHome = txServerHome.getText();

				if (serverHome == null || serverHome.trim().isEmpty()) {
					JOptionPane.showMessageDialog(LicenseGUI.this, "Please first select 'JCSServer Home' dir path.",
							"Message", JOptionPane.WARNING_MESSAGE);
					return;
				}

				int ret = JOptionPane.showConfirmDialog(LicenseGUI.this, "Are you sure to clean expired license?",
						"Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				// 0 is JOptionPane.YES_OPTION. No (1) and closing the dialog (-1) both leave
				// without doing anything.
				if (0 == ret) {
					if (LicenseCmd.cleanLicense(serverHome, LibClassUtil.getExtClassLoader(serverHome))) {
						JOptionPane.showMessageDialog(LicenseGUI.this, "Clean license success.", "Message",
								JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(LicenseGUI.this, "Clean license fail.", "Message",
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}
		});

		// Follows the same flow as clean, but calls truncateLicense, and its prompt covers all
		// licenses rather than only expired ones.
		jMenuTLicense.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String serverHome = txServerHome.getText();

				if (serverHome == null || serverHome.trim().isEmpty()) {
					JOptionPane.showMessageDialog(LicenseGUI.this, "Please first select 'JCSServer Home' dir path.",
							"Message", JOptionPane.WARNING_MESSAGE);
					return;
				}

				int ret = JOptionPane.showConfirmDialog(LicenseGUI.this, "Are you sure to truncate all license?",
						"Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (0 == ret) {
					if (LicenseCmd.truncateLicense(serverHome, LibClassUtil.getExtClassLoader(serverHome))) {
						JOptionPane.showMessageDialog(LicenseGUI.this, "Truncate license success.", "Message",
								JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(LicenseGUI.this, "Truncate license fail.", "Message",
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}
		});
	}

	private void init() {
		// Relative resource names resolve against this class's package, so both images are looked
		// up beside the class on the classpath.
		URL url = getClass().getResource("lanmerenImg.png");

		this.logoPanel = new JPanel(new BorderLayout());
		this.logoPanel.setBackground(Color.WHITE);
		this.logoLabel = new JLabel(new ImageIcon(url));
		this.logoPanel.add(this.logoLabel, BorderLayout.EAST);
		getContentPane().add(this.logoPanel, BorderLayout.NORTH);

		URL iconUrl = getClass().getResource("icon.png");
		this.setIconImage(new ImageIcon(iconUrl).getImage());

		JPanel centerPanel = new JPanel();
		GridBagLayout gbl_panel = new GridBagLayout();
		// Three 30-pixel rows, at least 400 pixels wide, hold the home, machine code and key-file
		// panels at gridy 0, 1 and 2, and the single column takes all extra width. The empty
		// fourth row has weight 1.0, so extra height collects below the panels instead of
		// stretching them.
		gbl_panel.columnWidths = new int[] { 400, 0 };
		gbl_panel.rowHeights = new int[] { 30, 30, 30, 0 };
		gbl_panel.columnWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
		gbl_panel.rowWeights = new double[] { 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
		centerPanel.setLayout(gbl_panel);
		getContentPane().add(centerPanel, BorderLayout.CENTER);

		// JCSServer Home
		TitledBorder tbServerHome = new TitledBorder("JCSServer Home");
		JPanel serverHome = new JPanel();
		serverHome.setBorder(tbServerHome);
		GridBagLayout gbl_serverHome = new GridBagLayout();
		// The text field sits in a 350-pixel column that absorbs extra width, with the button in a
		// fixed 30-pixel column beside it.
		gbl_serverHome.columnWidths = new int[] { 350, 30 };
		gbl_serverHome.rowHeights = new int[] { 30, 0 };
		gbl_serverHome.columnWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
		gbl_serverHome.rowWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		serverHome.setLayout(gbl_serverHome);
		txServerHome = new JTextField();
		GridBagConstraints gbc_txServerHome = new GridBagConstraints();
		gbc_txServerHome.insets = new Insets(0, 0, 0, 0);
		gbc_txServerHome.fill = GridBagConstraints.HORIZONTAL;
		gbc_txServerHome.gridx = 0;
		gbc_txServerHome.gridy = 0;
		serverHome.add(txServerHome, gbc_txServerHome);

		JButton btSelectPath = new JButton("...");
		GridBagConstraints gbc_btSelectPath = new GridBagConstraints();
		gbc_btSelectPath.insets = new Insets(0, 0, 0, 0);
		gbc_btSelectPath.fill = GridBagConstraints.BOTH;
		gbc_btSelectPath.gridx = 1;
		gbc_btSelectPath.gridy = 0;
		serverHome.add(btSelectPath, gbc_btSelectPath);

		btSelectPath.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Set on every click because the key-file button switches the shared chooser to
				// files only.
				fc.setDialogTitle("Select JCSServer Home Path");
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

				int returnVal = fc.showOpenDialog(LicenseGUI.this);
				if (returnVal != JFileChooser.APPROVE_OPTION) {
					return;
				}
				String filepath = fc.getSelectedFile().getAbsolutePath();
				txServerHome.setText(filepath);
				// Resets LibClassUtil's loader state on each new home choice. Every action later
				// gets its loader or license object from LibClassUtil using the field's current
				// text.
				LibClassUtil.clearLoader();
			}

		});

		GridBagConstraints gbc_serverHome = new GridBagConstraints();
		gbc_serverHome.insets = new Insets(5, 5, 5, 5);
		gbc_serverHome.fill = GridBagConstraints.BOTH;
		gbc_serverHome.gridx = 0;
		gbc_serverHome.gridy = 0;
		centerPanel.add(serverHome, gbc_serverHome);

		// JCSServer machine code
		TitledBorder tbMachineCode = new TitledBorder("Machine Code");
		JPanel machineCode = new JPanel();
		machineCode.setBorder(tbMachineCode);
		GridBagLayout gbl_machineCode = new GridBagLayout();
		gbl_machineCode.columnWidths = new int[] { 350, 30 };
		gbl_machineCode.rowHeights = new int[] { 30, 0 };
		gbl_machineCode.columnWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
		gbl_machineCode.rowWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		machineCode.setLayout(gbl_machineCode);
		JTextField txMachineCode = new JTextField();
		GridBagConstraints gbc_txMachineCode = new GridBagConstraints();
		gbc_txMachineCode.insets = new Insets(0, 0, 0, 0);
		gbc_txMachineCode.fill = GridBagConstraints.HORIZONTAL;
		gbc_txMachineCode.gridx = 0;
		gbc_txMachineCode.gridy = 0;
		machineCode.add(txMachineCode, gbc_txMachineCode);

		JButton btGetMachineCode = new JButton("Get");
		GridBagConstraints gbc_btGetMachineCode = new GridBagConstraints();
		gbc_btGetMachineCode.insets = new Insets(0, 0, 0, 0);
		gbc_btGetMachineCode.fill = GridBagConstraints.BOTH;
		gbc_btGetMachineCode.gridx = 1;
		gbc_btGetMachineCode.gridy = 0;
		machineCode.add(btGetMachineCode, gbc_btGetMachineCode);
		btGetMachineCode.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String serverHome = txServerHome.getText();

				if (serverHome == null || serverHome.trim().isEmpty()) {
					JOptionPane.showMessageDialog(LicenseGUI.this, "Please first select 'JCSServer Home' dir path.",
							"Message", JOptionPane.WARNING_MESSAGE);
					return;
				}

				// Loads the license object for the home path and shows its machine id. A null
				// result gets an error dialog, and any exception is only printed to stderr,
				// leaving the field unchanged.
				try {
					IJCSServerLicense licenseControl = LibClassUtil.getJCSServerLicenseClass(serverHome);
					if (licenseControl == null) {
						JOptionPane.showMessageDialog(LicenseGUI.this,
								"Can't load JCSServerLicense, please check 'JCSServer Home Path'", "Message",
								JOptionPane.ERROR_MESSAGE);
					} else {
						txMachineCode.setText(licenseControl.getActualServerMid());
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

		});

		GridBagConstraints gbc_MachineCode = new GridBagConstraints();
		gbc_MachineCode.insets = new Insets(5, 5, 5, 5);
		gbc_MachineCode.fill = GridBagConstraints.BOTH;
		gbc_MachineCode.gridx = 0;
		gbc_MachineCode.gridy = 1;
		centerPanel.add(machineCode, gbc_MachineCode);

		// License key file
		TitledBorder tbKeyPath = new TitledBorder("License Key File");
		JPanel keyPath = new JPanel();
		keyPath.setBorder(tbKeyPath);
		GridBagLayout gbl_keyPath = new GridBagLayout();
		gbl_keyPath.columnWidths = new int[] { 350, 30 };
		gbl_keyPath.rowHeights = new int[] { 30, 30, 0 };
		gbl_keyPath.columnWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
		gbl_keyPath.rowWeights = new double[] { 0.0, 0.0, 1.0, Double.MIN_VALUE };
		keyPath.setLayout(gbl_keyPath);
		txKeyPath = new JTextField();
		GridBagConstraints gbc_txKeyPath = new GridBagConstraints();
		gbc_txKeyPath.insets = new Insets(0, 0, 0, 0);
		gbc_txKeyPath.fill = GridBagConstraints.HORIZONTAL;
		gbc_txKeyPath.gridx = 0;
		gbc_txKeyPath.gridy = 0;
		keyPath.add(txKeyPath, gbc_txKeyPath);

		JButton btSelectPath2 = new JButton("...");
		GridBagConstraints gbc_btSelectPath2 = new GridBagConstraints();
		gbc_btSelectPath2.insets = new Insets(0, 0, 0, 0);
		gbc_btSelectPath2.fill = GridBagConstraints.BOTH;
		gbc_btSelectPath2.gridx = 1;
		gbc_btSelectPath2.gridy = 0;
		keyPath.add(btSelectPath2, gbc_btSelectPath2);

		btSelectPath2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Switches the shared chooser to files only; the home button switches it back to
				// directories the next time it is used.
				fc.setDialogTitle("Select License Key File");
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

				int returnVal = fc.showOpenDialog(LicenseGUI.this);
				if (returnVal != JFileChooser.APPROVE_OPTION) {
					return;
				}
				String filepath = fc.getSelectedFile().getAbsolutePath();
				txKeyPath.setText(filepath);
			}

		});

		JPanel btnPanel = new JPanel(new FlowLayout());
		JButton btImportLicense = new JButton("Import License");
		btnPanel.add(btImportLicense);
		btImportLicense.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The checks run in this order, and any failure stops with a warning: home path
				// set, key path set, key file exists on disk, password given.
				String serverHome = txServerHome.getText();

				if (serverHome == null || serverHome.trim().isEmpty()) {
					JOptionPane.showMessageDialog(LicenseGUI.this, "Please first select 'JCSServer Home' dir path.",
							"Message", JOptionPane.WARNING_MESSAGE);
					return;
				}

				String licensePath = txKeyPath.getText();

				if (licensePath == null || licensePath.trim().isEmpty()) {
					JOptionPane.showMessageDialog(LicenseGUI.this, "Please first select 'License Key File'.", "Message",
							JOptionPane.WARNING_MESSAGE);
					return;
				} else {
					if (!(new File(licensePath).exists())) {
						JOptionPane.showMessageDialog(LicenseGUI.this,
								"License file not exist, please check file path.", "Message",
								JOptionPane.WARNING_MESSAGE);
						return;
					}
				}

				// showInputDialog returns null on Cancel, so both null and empty stop here. This
				// prompt is opened without a parent component.
				String pwd = JOptionPane.showInputDialog("Password : ");
				if (pwd == null || pwd.isEmpty()) {
					JOptionPane.showMessageDialog(LicenseGUI.this, "Please input password.", "Message",
							JOptionPane.WARNING_MESSAGE);
					return;
				}

				// Only a verified password reaches the import, and a failed check shows
				// LicenseCmd.getErrorMsg. The string processImport returns is shown as is, and a
				// thrown exception's message is shown as an error.
				if (LicenseCmd.verifiyPwd(pwd)) {
					try {
						String ret = LicenseCmd.processImport(licensePath, serverHome,
								LibClassUtil.getExtClassLoader(serverHome));
						JOptionPane.showMessageDialog(LicenseGUI.this, ret, "Message",
								JOptionPane.INFORMATION_MESSAGE);
					} catch (Exception e1) {
						JOptionPane.showMessageDialog(LicenseGUI.this, e1.getMessage(), "Message",
								JOptionPane.ERROR_MESSAGE);
					}
				} else {
					JOptionPane.showMessageDialog(LicenseGUI.this, LicenseCmd.getErrorMsg(), "Message",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		JButton btLicenseStatus = new JButton("License Status");
		btnPanel.add(btLicenseStatus);
		btLicenseStatus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				String serverHome = txServerHome.getText();

				if (serverHome == null || serverHome.trim().isEmpty()) {
					JOptionPane.showMessageDialog(LicenseGUI.this, "Please first select 'JCSServer Home' dir path.",
							"Message", JOptionPane.WARNING_MESSAGE);
					return;
				}

				// A null or blank status counts as failure and shows LicenseCmd.getErrorMsg.
				// Otherwise the text opens in a modal dialog, so this call blocks until that
				// dialog closes.
				String licenseStatus = LicenseCmd.getLicenseStatus(serverHome,
						LibClassUtil.getExtClassLoader(serverHome));
				if (licenseStatus == null || licenseStatus.trim().isEmpty()) {
					JOptionPane.showMessageDialog(LicenseGUI.this, LicenseCmd.getErrorMsg(), "Message",
							JOptionPane.ERROR_MESSAGE);
				} else {
					new LicenseStatus(LicenseGUI.this, licenseStatus).setVisible(true);
				}

			}
		});

		GridBagConstraints gbc_btnPanel = new GridBagConstraints();
		gbc_btnPanel.insets = new Insets(0, 0, 0, 0);
		gbc_btnPanel.anchor = GridBagConstraints.CENTER;
		// Spans both columns of the key-file panel on the row under the field and its button,
		// centered rather than stretched.
		gbc_btnPanel.gridwidth = 2;
		gbc_btnPanel.gridx = 0;
		gbc_btnPanel.gridy = 1;
		keyPath.add(btnPanel, gbc_btnPanel);

		GridBagConstraints gbc_keyPath = new GridBagConstraints();
		gbc_keyPath.insets = new Insets(5, 5, 5, 5);
		gbc_keyPath.fill = GridBagConstraints.BOTH;
		gbc_keyPath.gridx = 0;
		gbc_keyPath.gridy = 2;
		centerPanel.add(keyPath, gbc_keyPath);

	}

	/**
	 * Builds and shows the window on the calling thread, not the Swing event thread.
	 */
	public static void main(String[] args) {
		LicenseGUI gui = new LicenseGUI();
		gui.setVisible(true);
	}

}
