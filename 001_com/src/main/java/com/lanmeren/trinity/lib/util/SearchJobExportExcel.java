/*
 * Exports job search results as a single-sheet Excel workbook held in memory. The constructor
 * creates the workbook over a byte buffer, along with four cell formats. writeLabel puts the 18
 * column headers on row 0, and writeData fills one row per result from row 1. close writes the
 * workbook into the buffer, after which getData returns its bytes, so the calls are meant to run
 * in that order.
 */
package com.lanmeren.trinity.lib.util;

import com.lanmeren.trinity.web.model.SearchJobResultDTO;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class SearchJobExportExcel {

    protected WritableWorkbook excel = null;
    protected WritableSheet sheet = null;
    /**
     * Holds the workbook's bytes only once close has called write.
     */
    private ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
    
    WritableCellFormat blackFormat;
	WritableCellFormat whiteOnBlueFormat;
	WritableCellFormat greenFormat;
	WritableCellFormat redFormat;
    /**
     * A header's position is the column number writeData uses, so adding or moving a header means
     * changing the matching column in writeData too; the 18 names fill columns 0 to 17.
     */
    String[] labelHeader = { "Business Entity", "Category Name", "Job Name", "Job Activate", "Step Name","Step Activate",
    		"Description","Domain","Alias_Domain","JCSAgent", "Alias_Agent", "Connection", "Alias_Connection",
    		"Connection Type", "Frequency", "Alias_Frequency", "File Source", "Alias_File Source" };

    /**
     * Setup errors are printed and not rethrown, so a failure leaves excel or the formats null,
     * and close then skips writing.
     */
    public SearchJobExportExcel() {
    	WorkbookSettings ws = new WorkbookSettings();
		ws.setLocale(new Locale("en", "EN"));
		try {
			excel = Workbook.createWorkbook(tempBuffer, ws);
			this.sheet = excel.createSheet("Search Job Export", 0);
			
			WritableFont black = new WritableFont(WritableFont.ARIAL, 12, WritableFont.NO_BOLD, false,
					UnderlineStyle.NO_UNDERLINE, Colour.BLACK);
			WritableFont white = new WritableFont(WritableFont.ARIAL, 12, WritableFont.NO_BOLD, false,
					UnderlineStyle.NO_UNDERLINE, Colour.WHITE);
			WritableFont red = new WritableFont(WritableFont.ARIAL, 12, WritableFont.NO_BOLD, false,
					UnderlineStyle.NO_UNDERLINE, Colour.RED);
			this.blackFormat = new WritableCellFormat(black);
			this.whiteOnBlueFormat = new WritableCellFormat(white);
			this.whiteOnBlueFormat.setBackground(Colour.LIGHT_BLUE);
			WritableFont green = new WritableFont(WritableFont.ARIAL, 12, WritableFont.NO_BOLD, false,
					UnderlineStyle.NO_UNDERLINE, Colour.GREEN);
			this.greenFormat = new WritableCellFormat(green);
			this.redFormat = new WritableCellFormat(red);			
		}catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Only the header row gets a format. Widths are 20 characters except Description (column 6) at
     * 30. A failure is printed and the remaining headers are skipped.
     */
    public void writeLabel(){
    	int row = 0;
		 try {
	            for (int i = 0; i < labelHeader.length; i++) {
	                Label lr = new Label(i, row, labelHeader[i], whiteOnBlueFormat);
	                sheet.addCell(lr);
	            }

	            sheet.setColumnView(0, 20);
	            sheet.setColumnView(1, 20);
	            sheet.setColumnView(2, 20);
	            sheet.setColumnView(3, 20);
	            sheet.setColumnView(4, 20);
	            sheet.setColumnView(5, 20);
	            sheet.setColumnView(6, 30);
	            sheet.setColumnView(7, 20);
	            sheet.setColumnView(8, 20);
	            sheet.setColumnView(9, 20);
	            sheet.setColumnView(10, 20);
	            sheet.setColumnView(11, 20);
	            sheet.setColumnView(12, 20);
	            sheet.setColumnView(13, 20);
	            sheet.setColumnView(14, 20);
	            sheet.setColumnView(15, 20);
	            sheet.setColumnView(16, 20);
	            sheet.setColumnView(17, 20);	            
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
    }
    
    /**
     * Rows always start at 1, so a second call overwrites the first call's rows. An exception
     * stops the loop and is rethrown unchecked.
     */
    public void writeData(List<SearchJobResultDTO> list) {
    	
    	 try {
    		 int row = 1;
    		 
    		 Label lr = null;
             // A null list throws NullPointerException, which the catch below rethrows wrapped.
             for (SearchJobResultDTO data : list ) {
            	 
            	 	// Text columns are written without a format, so they take the default style
            	 	// rather than blackFormat.
            	 	lr = new Label(0, row, data.getBusinessentity());
            	 	sheet.addCell(lr);
            	 	lr = new Label(1, row, data.getCategory());
            	 	sheet.addCell(lr);
            	 	lr = new Label(2, row, data.getJob());
            	 	sheet.addCell(lr);
            	 	
            	 	String jobActivate = data.getJobstatus();
            	 	// Only the exact string "1" counts as active; null, "0" or any other value is
            	 	// written as a red "False".
            	 	if("1".equals(jobActivate)) {
            	 		lr = new Label(3, row, "True");
            	 		lr.setCellFormat(greenFormat);
            	 	}else {
            	 		lr = new Label(3, row, "False");
            	 		lr.setCellFormat(redFormat);
            	 	}
            	 	sheet.addCell(lr);
            	 	
            	 	lr = new Label(4, row, data.getStep());
            	 	sheet.addCell(lr);
            	 	
            	 	String stepActivate = data.getStepstatus();
            	 	if("1".equals(stepActivate)) {
            	 		lr = new Label(5, row, "True");
            	 		lr.setCellFormat(greenFormat);
            	 	}else {
            	 		lr = new Label(5, row, "False");
            	 		lr.setCellFormat(redFormat);
            	 	}
            	 	sheet.addCell(lr);
            	 	
            	 	lr = new Label(6, row, data.getDescription());
            	 	sheet.addCell(lr);
            	 	lr = new Label(7, row, data.getDomain());
            	 	sheet.addCell(lr);
            	 	lr = new Label(8, row, data.getAliasdomain());
            	 	sheet.addCell(lr);
            	 	lr = new Label(9, row, data.getAgent());
            	 	sheet.addCell(lr);
            	 	lr = new Label(10, row, data.getAliasagent());
            	 	sheet.addCell(lr);
            	 	lr = new Label(11, row, data.getConnectionname());
            	 	sheet.addCell(lr);
            	 	lr = new Label(12, row, data.getAliasconnection());
            	 	sheet.addCell(lr);
            	 	lr = new Label(13, row, data.getConnectiontype());
            	 	sheet.addCell(lr);
            	 	lr = new Label(14, row, data.getFrequency());
            	 	sheet.addCell(lr);
            	 	lr = new Label(15, row, data.getAliasfrequency());
            	 	sheet.addCell(lr);
            	 	lr = new Label(16, row, data.getFilesource());
            	 	sheet.addCell(lr);
            	 	lr = new Label(17, row, data.getAliasfilesource());
            	 	sheet.addCell(lr);
          
            	 	// The row moves on only after all 18 cells are added, so each result fills one
            	 	// full row.
            	 	row++;
             }

         } catch (Exception e) {
             throw new RuntimeException(e);
         }
    	
    }
    
    /**
     * Writes before closing; without the write the buffer would stay empty. Exceptions are
     * printed, not thrown.
     */
    public void close(){

    	if ( excel != null ){
			try{
				excel.write();
				excel.close();
			}
			catch ( Exception e ){
				e.printStackTrace();
			}    			
		}
	}
	
	/**
	 * Returns a copy of whatever the buffer holds; before close that is not the workbook.
	 */
	public byte[] getData(){
		return tempBuffer.toByteArray();
	}

}
