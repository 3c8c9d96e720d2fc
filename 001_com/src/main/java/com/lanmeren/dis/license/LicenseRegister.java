/*
 * Reads a license XML file written by the -gen mode and saves each item as a "license" row in
 * disconfig. The item name becomes the module and the item value the encrypted license. Each row
 * is updated in place, or inserted when the update does not change exactly one row.
 */
package com.lanmeren.dis.license;

import com.lanmeren.common.TextFileUtil;
import com.lanmeren.common.util.XMLConfigUtil;
import com.lanmeren.common.xml.Item;
import com.lanmeren.db.util.ConnectionUtil;
import com.lanmeren.dis.dto.DisConfig;

import java.sql.SQLException;

import net.sf.zalbetec.Persist;

/**
 * 
 * @comment A tool to register TrinityDIS server licenses
 */
public abstract class LicenseRegister {
	public static boolean regLicense(String licenseFile) {
		Persist persist = new Persist(ConnectionUtil.getConnection());
		try {
			String licenseContent = TextFileUtil.read(licenseFile);
			// read config xml
			Item root = (Item) XMLConfigUtil.xmlToObject(licenseContent, Item.class);
			Item item = null;
			// One DisConfig object is reused for every item; only module and value change between
			// items.
			DisConfig config = new DisConfig();
			config.setConfigname("license");
			while ((item = root.getNext(item)) != null) {
				System.out.println(item);
				config.setModule(item.getName());
				config.setValue(item.getValue());
				config.setInstance("");

				// Updating first keeps a single license row per module when the same file, or a
				// newer one, is registered again.
				if (persist.update(config) != 1) {
					persist.insert(config);
				}
			}
		} catch (Exception e) {
			System.out.println("Create license key failed. " + e.getMessage());
			// Rows saved before the failure stay stored, and finally still closes the connection.
			return false;
		} finally {
			try {
				persist.getConnection().close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
}
