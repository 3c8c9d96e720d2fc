/*
 * Maps the single-letter codes stored on metadata instances to enum constants; getInstanceType
 * returns null when no code matches, null input included.
 */
package com.lanmeren.trinity.lib.metaman;

public enum MetaInstanceType {
	Database("D"), Sap("S"), Notes("N"), FileSet("F"), HCatalog("H");
	
	private String dbType;
	
	MetaInstanceType(String type){
		this.dbType = type;
	}
	
	public String getDbType(){
		return this.dbType;
	}
	
	public static MetaInstanceType getInstanceType(String type){
		for(MetaInstanceType mit : MetaInstanceType.values()){
			if(mit.getDbType().equals(type)){
				return mit;
			}
		}
		return null;
	}
}
