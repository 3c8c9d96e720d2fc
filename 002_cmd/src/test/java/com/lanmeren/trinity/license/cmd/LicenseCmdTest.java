package com.lanmeren.trinity.license.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence tool against the repository database (TRINITY_DB), with no licence library installed. */
class LicenseCmdTest {

	@TempDir
	Path home;

	private String home() throws Exception {
		Files.createDirectories(home.resolve("cfg"));
		String db = System.getenv().getOrDefault("TRINITY_DB", "trinity");
		// The credentials are postgres/postgres; the JCS server address is written only so the
		// file is complete.
		Files.writeString(home.resolve("cfg/jcsserver.conf"), "JCS_SERVER_IP=127.0.0.1\nJCS_SERVER_PORT_TCP=1\n"
				+ "POSTGRESQL_DBURL=jdbc:postgresql://127.0.0.1:5432/" + db + "\nPOSTGRESQL_USERNAME=postgres\nPOSTGRESQL_PASSWORD=postgres\n");
		return home.toString();
	}

	@Test
	void importIsRefusedWithoutLicence() throws Exception {
		assertFalse(LicenseCmd.verifiyPwd("any password"));
		assertEquals("Password error", LicenseCmd.getErrorMsg());
		Path key = home.resolve("license.key");
		Files.writeString(key, "<records><record><class1>SERVER-CONTROL</class1><class2>NUMBER-OF-JOB</class2>"
				+ "<licensekey>x</licensekey></record></records>");
		// The single record in the key file must be counted as No Change, neither inserted nor
		// updated.
		String out = LicenseCmd.processImport(key.toString(), home(), getClass().getClassLoader());
		assertEquals("Completed. [Update:0] [Insert:0] [No Change:1]", out);
	}

	@Test
	void statusCleanAndTruncate() throws Exception {
		String h = home();
		// With no licence, the status is exactly "No license.\n", cleaning reports false and
		// truncating reports true.
		assertEquals("No license.\n", LicenseCmd.getLicenseStatus(h, getClass().getClassLoader()));
		assertFalse(LicenseCmd.cleanLicense(h, getClass().getClassLoader()));
		assertEquals(true, LicenseCmd.truncateLicense(h, getClass().getClassLoader()));
	}

	@Test
	void windowOpens() {
		// The test is skipped, not failed, on a machine with no display.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		LicenseGUI gui = new LicenseGUI();
		gui.setVisible(true);
		assertTrue(gui.isShowing());
		gui.dispose();
	}
}
