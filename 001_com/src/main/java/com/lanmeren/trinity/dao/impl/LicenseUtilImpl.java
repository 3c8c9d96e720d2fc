/*
 * Validates a plugin license string by decrypting it with a class loaded at run time from
 * license.jar in the server's lib directory, then checking its module and expiry fields. The
 * loaded decryptor instance and the init flag are static, so once loading succeeds later instances
 * reuse it. Each instance still derives its own key in loadLicense. validateLicense returns a map
 * whose "PluginStatus" is "OK" on success, or otherwise a message naming the first check that
 * failed; it also holds "ExpiredDate" once an expiry value is found.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.license.function.MethodInterface;
import com.lanmeren.trinity.lib.util.Crypto;
import com.lanmeren.trinity.dao.ILicenseUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.springframework.stereotype.Service;

/**
 * Spring builds this as a bean, so the constructor runs when the context starts. A failure to load
 * license.jar makes the bean's creation fail.
 */
@Service
public class LicenseUtilImpl implements ILicenseUtil {
	public static final String MODULE_ENABLED = "OK";
	private String protectKey = "";
	private String licenseJar = "";
	private String key = "";
	private String cn = "com.lanmeren.license.function.Method";
	private static final String pk = "<PROTECT_KEY>";
	private static final String jr = "license.jar";
	private static boolean bInitFinish = false;
	private static Object loadMethod = null;

	public LicenseUtilImpl() throws Exception {
		this.protectKey = "<PROTECT_KEY>";

		String pt_lib = System.getProperty("com.lanmeren.dis.server.home") + File.separatorChar + "lib";
		this.licenseJar = pt_lib + System.getProperty("file.separator") + jr;

		// Loads the decryptor only when no earlier instance has already done so.
		if ((!bInitFinish) || (loadMethod == null)) {
			init();
		}
		loadLicense();
	}

	private void init() throws Exception {

		Object rabClass = null;

		URL[] url = new URL[1];
		try {
			url[0] = new File(this.licenseJar).toURI().toURL();

			// The parent is this class's own loader, so MethodInterface, which decryptMessage
			// casts the loaded object to, resolves to the same type on both sides.
			URLClassLoader loader = new URLClassLoader(url, getClass().getClassLoader());

			java.lang.Class<?> cls = loader.loadClass(this.cn);
			rabClass = cls.getDeclaredConstructor().newInstance();
			loadMethod = rabClass;
			bInitFinish = true;
		} catch (Exception ex) {
			// Wraps any failure, such as a missing jar, a missing class or no no-argument
			// constructor, together with the jar URL.
			throw new Exception("Unable to initiate license reader!\n" + url[0].toString(), ex);
		}
	}

	@Override
	public Map<String, String> validateLicense(String id, String licenseHash) {
		Map<String, String> ret = new HashMap<String, String>();
		// A null or empty hash returns at once without calling the decryptor.
		if (licenseHash == null || licenseHash.isEmpty()) {
			ret.put("PluginStatus", "No license");
			return ret;
		}
		
		String licenseTxt = "";
		try {
			licenseTxt = decryptMessage(licenseHash);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//parse license info
		String[] arrayStr = licenseTxt.split(";");
		HashMap<String,String> licenseConf = new HashMap<String,String>();
		for(String atr : arrayStr) {
			// The decrypted text is a list of key=value pairs separated by ";". For example,
			// "module=X;exp=2030-01-31" yields module X and exp 2030-01-31. A pair with no "=" or
			// with "=" as its first character is skipped, and a value keeps any later "=" signs.
			if(atr.indexOf("=") > 0) {
				licenseConf.put(atr.substring(0, atr.indexOf("=")), atr.substring(atr.indexOf("=")+1, atr.length()) );
			}
		}
		
		//check plugin type
		if(!id.equals(licenseConf.get("module"))) {
			ret.put("PluginStatus", "License incorrect.");
			return ret;
		}
		
		//check expired date
		String exp = licenseConf.get("exp");
		if(exp == null) {
			ret.put("PluginStatus", "License expired date not set!");
			return ret;
		}
		// The expiry is reported even when the comparison below rejects it.
		ret.put("ExpiredDate", exp);
		String pattern = "";
		if(exp.indexOf("-")!=-1){
			pattern = "yyyy-MM-dd";
		} else if(exp.indexOf("/")!=-1){
			pattern = "yyyy/MM/dd";
		}
		SimpleDateFormat sf = new SimpleDateFormat(pattern);
		String today = sf.format(new Date());
		// Compares strings rather than dates, with today formatted in the same pattern as exp. For
		// zero-padded values such as 2030-01-05 against 2030-01-31, lexical order matches date
		// order. An equal string is not less, so the license stays valid on its expiry day.
		if(exp.compareTo(today) < 0) {
			ret.put("PluginStatus", "License expired!");
			return ret;
		}

		ret.put("PluginStatus", MODULE_ENABLED);
		return ret;
	}

	private void loadLicense() throws Exception {
		String eKey = "6A63F0D2EB042B7BE2F788CEB298EE990CBF8F4D22D6B070CE45DA46F10ED683653A2448ABA7283A275785518BE6A8ACA7B258D7EB11C8867068F666637640B931648FCFF7CFBFEF794BC994B5C3E654";
		// Derives the decryption key from a fixed encoded string through Crypto.deparse and keeps
		// the result per instance.
		this.key = Crypto.deparse(eKey, "<DECRYPT_KEY>");
	}

	private String decryptMessage(String message) throws InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeySpecException,
			NoSuchPaddingException, NoSuchAlgorithmException, IOException {
		// Relies on init having set the static decryptor, and the loaded class must implement
		// MethodInterface for this cast to succeed.
		MethodInterface method = (MethodInterface) loadMethod;
		return method.dd(this.key, message);
	}

}
