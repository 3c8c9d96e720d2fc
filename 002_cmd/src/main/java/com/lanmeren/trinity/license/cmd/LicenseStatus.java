/*
 * Shows a block of license status text, read-only and scrollable, in a modal dialog over the given
 * parent, centered on screen.
 */
package com.lanmeren.trinity.license.cmd;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

public class LicenseStatus extends JDialog {

	private static final long serialVersionUID = -5095446699426982365L;
	private String licensestatus;
	private JTextArea jta;
	private JScrollPane jsp;

	/**
	 * Open the LicenseStatus
	 *
	 */
	public LicenseStatus(JFrame parent, String licensestatus) {
		// JDialog's constructor calls dialogInit before this line stores the text, which is why
		// the text area is built afterwards in init.
		super(parent, "License Status", true);
		this.licensestatus = licensestatus;
		this.init();
	}

	@Override
	public void dialogInit() {
		super.dialogInit();

		/*
		 * Handle window closing correctly.
		 */
		WindowListener l = new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				LicenseStatus.this.dispose();
			}
		};
		this.addWindowListener(l);
		this.setSize(new Dimension(700, 500));

		/*
		 * Get the screen size for calculations
		 */
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		/*
		 * Get the dialog size for calculations
		 */
		Dimension size = this.getSize();

		if (size.height > screenSize.height) {
			size.height = screenSize.height;
		}

		if (size.width > screenSize.width) {
			size.width = screenSize.width;
		}

		// Uses the same centering as the main window; for example, a 700x500 dialog on a 1280x720
		// screen lands at (290, 110).
		this.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
	}

	/**
	 * @wbp.parser.entryPoint
	 */
	private void init() {
		Container content = this.getContentPane();
		content.setLayout(new BorderLayout());
		this.jta = new JTextArea();
		DefaultCaret caret = (DefaultCaret) jta.getCaret();
		// Keeps the caret from following the inserted text, so it stays at the start and the
		// scroll pane opens at the top.
		caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		this.jta.setEditable(false);
		this.jta.setText(licensestatus);
		this.jsp = new JScrollPane(this.jta);
		content.add(this.jsp, BorderLayout.CENTER);
	}
}
