package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.DMTransformerRuleException;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.util.PathClassLoader;
import com.lanmeren.license.DMLicenseCkeck;
import com.lanmeren.license.LicenseUtil;
import com.lanmeren.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * Process-wide singleton. Its maps and class loaders are plain fields filled lazily on lookup.
 */
public class TRRuleFactory {

	// Singleton pattern
	private static TRRuleFactory instance = new TRRuleFactory();
	
	// Prefix of transform rule class name
	private static final String classNamePrefix = "com.lanmeren.dm.transformer.rule.TR";
	private static final String UDM_Prefix = "udm.";
	private static final String AN_Prefix = "an.";
	
	private static final String UDM_LIB_PATH = "/lib/plugin/ir/";
	private static final String AN_LIB_PATH = "/lib/plugin/an/";
	
	private static final String SYSTEM_MID_KEY = "#SMID#";
	
	
	// The rule map, key is the rule name, value is the rule class
	private Map<String,Class<?>> ruleMap;
	
	// The external rule map, key is the rule name in lower case form, value is the rule class
	private Map<String,Class<?>> extRuleMap;
	
	// alias map, key is alias name, value is the rule name it refers to
	private Map<String,String> aliasMap;	
	
	// The class loaders
	private PathClassLoader udmPL;
	private PathClassLoader anPL;
	
	// External transform rules
	public static String extRuleJarRootPath;
	public static String extRuleCfgRootPath;
	
	private String extStatus;
	
	/**
	 * Make the constructor private to implement singleton
	 */
	private TRRuleFactory() {
		this.ruleMap = new HashMap<String, Class<?>>();
		this.extRuleMap = new HashMap<String,Class<?>>();
		this.aliasMap = new HashMap<String, String>();
	}
	
	/**
	 * Entries added here win over class-name lookup, because getRuleByName checks ruleMap first.
	 */
	public static void addRule(String ruleName, Class<?> ruleClass){
		instance.ruleMap.put(ruleName, ruleClass);
	}
	
	
	/**
	 * Create a transform rule instance by its name.
	 * 
	 * @param ruleName The rule name, without package name. It must not be null.<br>
	 * @param licenses The registered licenses, used when the rule class requires one.<br>
	 * @throws DMTransformerException
	 */
	public static ITransformRule createRule(String ruleName, Map<String, String> licenses) throws DMTransformerException {
		// lookup ruleName
		Class<?> ruleClass = instance.getRuleByName(ruleName);
		// Lookup order: the cached or class-name lookup, then the external rule map, then loading
		// from extrule.xml.
		if(ruleClass == null){
			//need to lookup ext rule table
			ruleClass = instance.getRuleByNameInExtRule(ruleName);
			if(ruleClass == null){
				// check again for dynamic loading
				Class<?> extClass = checkExtRule(ruleName);
				if(extClass == null){
					throw new DMTransformerException("Unknown transform rule:"+ruleName);
				} else {
					ruleClass = extClass;
				}
			}
		}
		// The license is checked on every creation, even when the class came from the cache.
		validateLicense(ruleClass, licenses);
		
		try {
			// The rule class needs an accessible no-argument constructor.
			return (ITransformRule)ruleClass.newInstance();
		} 
		catch (InstantiationException e) {
			throw new DMTransformerException(e);
		} 
		catch (IllegalAccessException e) {
			throw new DMTransformerException(e);
		}
	}
	
	/**
	 * Build the rule class name suffix by capitalizing the first letter of the rule name
	 * and the letter at toUpperIdx.
	 * @return ruleClsName
	 */
	private String ruleClassNameCreator(String ruleName, int toUpperIdx){
		// With toUpperIdx 0 only the first letter is raised: "rpad" gives "Rpad". Index 1 gives
		// "RPad".
		String ruleClsName = toggleString(ruleName, 0);
		return toggleString(ruleClsName, toUpperIdx);
	}

	/**
	 * Try to find the transform rule class name by the given rule name.<br>
	 * If the name is not found, then it tries to search the alias map.<br>
	 * If alias is found, then it searches the rule name again using the alias
	 * name.
	 */
	private Class<?> getRuleByName(String ruleName) {
		
		Class<?> ruleClass = ruleMap.get(ruleName);
		if(ruleClass != null){
			return ruleClass;
		}
		// try each letter position as the second capitalized letter of the class name
		int toUpperIdx = 0;
		int ruleLength = ruleName.length();
		
		// Tries each letter position in turn as the second capital, and the first class found
		// wins. An empty name, or a bare prefix, throws StringIndexOutOfBoundsException from
		// toggleString.
		do{				
			try{				
				if(ruleName.startsWith(UDM_Prefix)){
					//get the rule name without package name
					String nameNoPrefix = ruleName.substring(UDM_Prefix.length());
					// The loop bound must follow the name without its prefix, because that is the
					// string being capitalized.
					ruleLength = nameNoPrefix.length();
					// Each loader is created on first use and then reused for all later rules.
					udmPL = udmPL == null ? 
							new PathClassLoader(new File(getAgentHomePath(),UDM_LIB_PATH).getCanonicalPath()) : udmPL;					
					ruleClass = udmPL.getClass(classNamePrefix + ruleClassNameCreator(nameNoPrefix, toUpperIdx));
				} else if(ruleName.startsWith(AN_Prefix)){
					String nameNoPrefix = ruleName.substring(AN_Prefix.length());
					ruleLength = nameNoPrefix.length();
					// custom jar must be in agent folder
					anPL = anPL == null ? 
							new PathClassLoader(new File(getAgentHomePath(),AN_LIB_PATH).getCanonicalPath()) : anPL;					
					ruleClass = anPL.getClass(classNamePrefix + ruleClassNameCreator(nameNoPrefix, toUpperIdx));
				} else {
					ruleClass = Class.forName(classNamePrefix + ruleClassNameCreator(ruleName, toUpperIdx));
				}				
				// add rule
				ruleMap.put(ruleName, ruleClass);
				return ruleClass;
			}
			catch (ClassNotFoundException | NoClassDefFoundError | IOException e) {
				// try the next capitalization
			}			
		}
		while(++toUpperIdx < ruleLength);

		// now  we do a fuzzy search by looking up the alias map
		String alias = aliasMap.get(ruleName);
		// The alias result is cached under the alias name, not under ruleName, so the next lookup
		// of ruleName repeats the capitalization loop.
		return alias == null ? null : getRuleByName(alias);
	}
	
	/**
	 * Try to find the ext transform rule class name by the given rule name.<br>
	 */
	private Class<?> getRuleByNameInExtRule(String ruleName) {
		Class<?> retClass = null;
		
		try {
			Document doc = XmlUtil.FileToDocument(extRuleCfgRootPath+"extrule.xml");
			if(doc==null){
				return null;
			}
		    Element root = doc.getRootElement(); 
		    
		    List<Element> childs = null;
		    // In "S" mode the root's children are groups whose own children are the rule entries.
		    // Otherwise the rule entries sit directly under the root.
		    if(instance.extStatus.equals("S")){
		    	childs = new ArrayList<Element>();
		    	List<Element> templist = root.getChildren();
		    	for (Element ele : templist) {
		    		childs.addAll(ele.getChildren());
				}
		    }else{
		    	childs = root.getChildren();
		    }	    
		    
	    	for(Element child : childs){
	    		String name = child.getAttributeValue("name").toLowerCase();
	    		String active = child.getAttributeValue("active");
	    		
	    		if(name.equals(ruleName.toLowerCase())){	    			
	    			// Only entries marked active="1" are used. If several entries match, the last
	    			// one decides.
	    			if(active.equals("1")){
	    				//check if the specified rule exists in the ext rule map
		    			retClass = instance.extRuleMap.get(ruleName);
	    			}
	    		}
	    	}
	    } catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return retClass;
	}
		
	
	private String toggleString(String src, int index){
		return src.substring(0, index) + src.substring(index, index+1).toUpperCase() + src.substring(index+1);
	}
	
	
	/**
	 * Set up the external rule paths on first use,
	 * then load the named rule from the external rule configuration.
	 * 
	 * @param ruleName
	 */
	private static Class<?> checkExtRule(String ruleName) throws DMTransformerException{
		
		// Paths are set up only once. "A" uses the agent's lib/extlib folder, while "S" means
		// extRuleJarRootPath was set beforehand. If the canonical path fails, extStatus stays null
		// and setup is retried on the next call.
		if(instance.extStatus == null){
			if(extRuleJarRootPath == null){
				// Agent home path
				try {
					extRuleJarRootPath = new File(getAgentHomePath(),"/lib/extlib/").getCanonicalPath()+File.separator;
					extRuleCfgRootPath = extRuleJarRootPath;
					instance.extStatus = "A";
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}else{
				//support more extrule path
				extRuleJarRootPath += File.separator;
				extRuleCfgRootPath = extRuleJarRootPath;
				instance.extStatus = "S";
			}
			
		}
		
		return loadExtRule(ruleName);		
	}
	
	/**
	 * Load the named external transform rule listed in extrule.xml
	 * 
	 */
	private static Class<?> loadExtRule(String ruleName) throws DMTransformerException {
		// The return value
		Class<?> retClass = null;
		
		Document doc;
		try {
			doc = XmlUtil.FileToDocument(extRuleCfgRootPath+"extrule.xml");
			if(doc==null){
				return null;
			}
		    Element root = doc.getRootElement();
		    
		    List<Element> childs = null;
		    if(instance.extStatus.equals("S")){
		    	childs = new ArrayList<Element>();
		    	List<Element> templist = root.getChildren();
		    	for (Element ele : templist) {
		    		childs.addAll(ele.getChildren());
				}
		    }else{
		    	childs = root.getChildren();
		    }
		    
	    	for(Element child : childs){
	    		String rule = child.getAttributeValue("name");
	    		// The first dot-separated part of the name picks the jar subfolder: "udm.foo"
	    		// loads from folder "udm". A name without a dot uses the whole name.
	    		String[] temp = rule.split("\\.");
	    		String packageName = temp[0];
	    		// The lower-cased name is compared exactly, so only a lower-case ruleName can
	    		// match.
	    		rule = rule.toLowerCase();
	    		// Names already in ruleMap are skipped, so a cached rule always takes precedence
	    		// over the external entry.
	    		if(instance.ruleMap.containsKey(rule)){
	    			continue;
	    		}
		    	try {	    			
	    			if(rule.equals(ruleName)){
	    				if(child.getAttributeValue("active").equals("0")){
	    					return null;
	    				}
	    				// A new class loader is created for each load.
	    				PathClassLoader pcl = new PathClassLoader(extRuleJarRootPath+packageName);
	    				Class<?> ruleClass = pcl.getClass(child.getAttributeValue("classpath"));
	    				// Only cached in "A" mode. In "S" mode every creation reloads the class.
	    				if(instance.extStatus.equals("A")){
	    					instance.extRuleMap.put(rule, ruleClass);
	    				}
	    				retClass = ruleClass;
	    			}	    			
	    		} catch (Exception e) {
	    			throw new DMTransformerException("Unable to load external rule "+ rule + "("
								+ child.getAttributeValue("classpath") + "): " 
								+ e.getMessage());
	    		}
	    	}
		} catch (JDOMException e) {
			// Parse and read errors are only printed. The null result then surfaces as "Unknown
			// transform rule".
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retClass;
	}
	
	
	/**
	 * Validate the license of the rule class if it requires one.
	 * 
	 * @throws DMTransformerRuleException if there is no valid license or license verification has failed
	 */
	private static void validateLicense(Class<?> clazz, Map<String, String> licenses) throws DMTransformerRuleException {

		DMLicenseCkeck licenseCheck = clazz.getAnnotation(DMLicenseCkeck.class);
		
		if(licenseCheck == null) {
			return;
		}
		
		// The license code is looked up by the annotation id. The machine id stored under
		// SYSTEM_MID_KEY is passed along, and only the reply "OK" is accepted.
		String licenseCode = licenses.get(licenseCheck.id());
		if (licenseCode == null) {
			String message = "Transformer rule "+clazz.getName()+" has no license registered.";
			throw new DMTransformerRuleException(message);
		}
		
		try{
			LicenseUtil lr = new LicenseUtil();
			String msg = lr.validateLicense(licenseCheck.id(), licenseCode, licenses.get(SYSTEM_MID_KEY));
			
			if (!"OK".equals(msg)) {
				String message = "Transformer rule license validation failed: " + msg;
				throw new DMTransformerRuleException(message);
			}
		}
		catch(DMException e){
			throw new DMTransformerRuleException(e);
		}
	}
	
	
	private static String getAgentHomePath(){
		// If agent.home is unset, the concatenation yields the relative path "null" followed by
		// the separator.
		return System.getProperty("agent.home") + File.separator;		
	}

	public static void main(String[] argv)throws DMTransformerException{
	}
}
