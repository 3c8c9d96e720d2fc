/*
 * Builds license text for a product's modules from an XML key description and turns it into a
 * license XML document. genModuleConf reads the ip, type and exp settings and the enabled module
 * entries, and renders one semicolon-separated text line per module. genModuleLicense then
 * encrypts each line with the key LicenseUtil built from the protect key and license jar, and
 * writes the results as named XML items. LicenseRegister stores that XML later and LicenseReader
 * checks it.
 */
package com.lanmeren.dis.license;

import com.lanmeren.common.util.XMLConfigUtil;
import com.lanmeren.common.xml.Item;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LicenseGenerator extends LicenseUtil {

	public LicenseGenerator(String protectKey, String licenseJar) throws Exception{
		super(protectKey, licenseJar);
	}
	
	/**
	 * Returns module name to plain license text, kept in the order the modules appear in the XML;
	 * a repeated module name overwrites the earlier one.
	 */
	public Map<String,String> genModuleConf(String xmlConf) throws Exception{
		// read config xml
		Item root = (Item) XMLConfigUtil.xmlToObject(xmlConf, Item.class);
		
		String ip="";
		String exp="";
		String type="";
		Item item = null;
		// Each ip child is appended, so two ip entries "a" and "b" give "a,b";
		// LicenseReader.validIp later splits this list on commas.
		while((item=root.getNext("ip", item))!=null){
			if(ip.length()>0) ip+=",";
			ip += item.getValue(); 
		}
		if((item=root.getChild("type"))!=null) type=item.getValue();
		if((item=root.getChild("exp"))!=null) exp=item.getValue();
		Item modules = root.getChild("module");
		
		// generate module conf
		Map<String,String> moduleConf = new LinkedHashMap<String,String>();
		String licenseTemplate="module=%s;ip=%s;type=%s;exp=%s"; // ;startup=[type]:[value],[type]:[value],...
		if(modules!=null){
			item = null;
			while((item=modules.getNext( item))!=null){
				System.out.println(item);
				// Only modules whose value is exactly "enable" get a license line; any other value
				// skips the module.
				if("enable".equals(item.getValue())){
					String moduleName = item.getName();
					
					String moduleTxt = String.format(licenseTemplate, moduleName, ip, type, exp);
					Item startup = null;
					String startupStr = "";
					// Each startup child adds "type:value"; two of them give
					// ";startup=t1:v1,t2:v2", and with none nothing is appended.
					while((startup=item.getNext("startup",startup))!=null){
						if(startupStr.length()==0) startupStr = ";startup=" + startup.getType() + ":" + startup.getValue();
						else startupStr += "," + startup.getType() + ":" + startup.getValue();
					}
					moduleTxt += startupStr;
					
					moduleConf.put(moduleName,moduleTxt);
				}
			}
		}
		
		return moduleConf;
	}
	
	public String genModuleLicense(Map<String,String> moduleConf) throws Exception{
		System.out.println(moduleConf);
		// ecncrypt module license
		Item root = new Item();
		List<Item> items = new LinkedList<Item>();
		root.setItems(items);
		for(Map.Entry<String,String> entry : moduleConf.entrySet()){
			String moduleLincense = encryptMessage(entry.getValue());
			Item item = new Item();
			item.setName(entry.getKey());
			// Newlines are removed so each encrypted value fits on a single line of the XML item.
			moduleLincense = moduleLincense.trim().replaceAll("\n","");
			item.setValue(moduleLincense);
			System.out.println("moduleLincense="+moduleLincense);
			items.add(item);
			System.out.println(decryptMessage(moduleLincense));
		}
		
		// generate license
		return XMLConfigUtil.objectToXML(root);
	}
}
