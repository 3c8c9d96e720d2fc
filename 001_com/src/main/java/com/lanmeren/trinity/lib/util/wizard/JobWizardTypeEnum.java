/*
 * Five job wizard kinds, from Reader_Writer to MReader_MWriter.
 */
package com.lanmeren.trinity.lib.util.wizard;

public enum JobWizardTypeEnum {
	  	Reader_Writer
	  	,Reader_Transformer_Writer
	  	,MReader_Writer
	  	,Reader_MWriter
	  	,MReader_MWriter;

}
