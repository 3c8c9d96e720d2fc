/*
 * Checks a plugin license string. A helper class is loaded from license.jar in the lib folder
 * under the env.dir system property and used to decrypt the license. The result is split into
 * name=value fields and checked in order: module id, machine id, then expiry date. validateLicense
 * returns MODULE_ENABLED when every check passes and otherwise an error message. It throws
 * DMException only when decryption fails. The constructor loads the jar, so a missing or bad jar
 * makes construction throw.
 */
package com.lanmeren.license;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.util.DMPluginUtil;
import com.lanmeren.license.function.MethodInterface;
import com.lanmeren.util.Crypto;
import com.lanmeren.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LicenseUtil {
	private static Log log = Log.logFor(DMPluginUtil.class);
	public static final String MODULE_ENABLED = "OK" ;
	private String protectKey;
	private String licenseJar;
	/**
	 * Held as Object and cast to MethodInterface on each use.
	 */
	private Object loadMethod;
	private String key;
	private String cn = "com.lanmeren.license.function.Method";
	private static final String pk = "<protect-key>";
	private static final String jr = "license.jar";


	public LicenseUtil() throws DMException {
		protectKey=pk;
		String pt_lib = System.getProperty("env.dir") + File.separatorChar + "lib";
		licenseJar = pt_lib + System.getProperty("file.separator") + jr;
		loadLicense();	
	}
	
	
	public String validateLicense(String id,String licenseHash, String serverMid) throws DMException { 
		String licenseTxt = "";
		try {						
			licenseTxt = decryptMessage(licenseHash);
			log.message("license: " + licenseTxt);
			
		} catch (Exception e) {
			throw new DMException("Unable to reverse license key!",e);
		}
		
		// License text is a list of "name=value" pairs separated by ';'
		String[] arrayStr = licenseTxt.split(";");
		HashMap<String, String> licenseConf = new HashMap<String, String>();
		for (String atr: arrayStr)  
		{
			// index > 0 skips entries with no '=' or with an empty name. The split is on the first
			// '=', so "x=a=b" stores x as "a=b", and a repeated name keeps its last value.
			if(atr.indexOf("=") > 0) {
				licenseConf.put(atr.substring(0, atr.indexOf("=")), atr.substring(atr.indexOf("=")+1,atr.length()));
			}
        } 
		// A missing module field gives null, which never equals id, so the ID error is returned.
		if(!id.equals(licenseConf.get("module"))) {
			return "Plugin ID is incorrect in license key."; 
		}
		String type = licenseConf.get("type");
		String smid = licenseConf.get("smid");
		boolean bCheckSMID = checkServerMid(serverMid, smid, type);
		if(!bCheckSMID) {
			return "Plugin machine id error.";
		}
		
		String exp = licenseConf.get("exp");
		if(exp == null) {
			return "License expired date not set!";
		} 
		String pattern = "";
		// The date is formatted with the same separator as exp. Zero-padded year-month-day strings
		// then sort like dates, so a plain string compare works. An exp equal to today compares as
		// 0 and still passes.
		if(exp.indexOf("-") != -1) {
			pattern = "yyyy-MM-dd";
		} else if(exp.indexOf("/") != -1) {
			pattern="yyyy/MM/dd";
		}
		SimpleDateFormat sf = new SimpleDateFormat(pattern);
		String today = sf.format(new Date());
		
		if(exp.compareTo(today) < 0) {
			return "License expired!";
		}
		

        return MODULE_ENABLED;
	}
	
	
	  private void loadLicense() throws DMException {
		  Object rabClass = null;
	      URL[] url = new URL[1]; 
		  try {
			  
			  url[0] = new File(licenseJar).toURI().toURL();
			  // The parent is this class's loader, so MethodInterface resolves to the same type
			  // and the cast in the helpers succeeds. The loaded class needs a public no-argument
			  // constructor for newInstance.
			  URLClassLoader loader = new URLClassLoader(url,this.getClass().getClassLoader());
	      	  rabClass = loader.loadClass(cn).newInstance();
			  loadMethod = rabClass;
			  
			  key = Crypto.decrypt("6A63F0D23B1A201D1F507062BE6313D896D88EBD50D90DACDAC9260D3BB3FEC92EC3A06DF2FBAFDA35847DB9A830EC825983C70C74423EA4D73B4348AC7E97579B8A36B88A61A59E24AFC84F89E9B2EB", "<crypto-passphrase>");
			  
		  } catch(Exception ex) {
			  throw new DMException("Unable to initiate license reader!",ex);
		  }	    	
	  }
	  
	  private String geProtectKeyMd5() throws NoSuchAlgorithmException, IOException {
		MethodInterface method = (MethodInterface) loadMethod;
		return method.mds(this.protectKey);
	  }
	  
	  private String getLicenceJarKey() throws NoSuchAlgorithmException, IOException {
		MethodInterface method = (MethodInterface) loadMethod;
		return method.md(this.licenseJar);
	  }

	  private String decryptMessage(String message) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeySpecException, NoSuchPaddingException, NoSuchAlgorithmException, IOException {
		MethodInterface method = (MethodInterface) loadMethod;
		return method.dd(this.key, message);
	  }
	  
	  private boolean checkServerMid(String serverMid, String smid, String type) {
		  // With no server machine id given, the machine check is skipped entirely.
		  if(serverMid == null) {
			return true;   
		  }
		  if(smid == null) {
			  return false;
		  }
		  // "testing" licenses are not bound to a machine id
		  String[] midAry = smid.split(",");
		  List<String> midList = Arrays.asList(midAry);
		  if(!"testing".equals(type) && ! midList.contains(serverMid) ) {
			  return false;
		  }
		  
		  return true;
	  }
}
