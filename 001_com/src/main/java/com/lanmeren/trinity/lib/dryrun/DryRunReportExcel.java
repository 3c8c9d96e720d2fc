/*
 * Builds an Excel report in memory with the jxl library, holding two sheets: "Job" for
 * DryRunRecordDTO rows and "Other" for DryRunWarnDTO rows. The constructor creates the workbook
 * over a byte buffer and builds the fonts and cell formats. writeLabel puts the header row at row
 * 0 and sets column widths. writeJob and writeOther each add one row below the last one on their
 * own sheet. close writes and closes the workbook, and getData then returns the bytes, so calls go
 * in that order. Each step prints and swallows its exceptions, so a failure leaves a partial
 * report and the caller is not told.
 */
package com.lanmeren.trinity.lib.dryrun;

import com.lanmeren.trinity.web.model.DryRunRecordDTO;
import com.lanmeren.trinity.web.model.DryRunWarnDTO;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class DryRunReportExcel {
	
	/**
	 * Stays null if createWorkbook throws; close then writes nothing and getData returns only what
	 * the buffer holds.
	 */
	protected WritableWorkbook excel = null;
	protected WritableSheet jobSheet;
	protected WritableSheet otherSheet;
	/**
	 * Last row used on the Job sheet; it starts at 0, the header row, so the first record goes to
	 * row 1.
	 */
	private int jobRow = 0;
	/**
	 * Same rule as jobRow, for the Other sheet.
	 */
	private int otherRow = 0;
	/**
	 * The workbook's output target; it receives the workbook when close calls excel.write().
	 */
	private ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
	
	WritableCellFormat blackFormat;	
	WritableCellFormat blackOnBlueFormat;
	WritableCellFormat blackOnGreenFormat;
	WritableCellFormat whiteOnBlueFormat;
	WritableCellFormat blueFormat;
	WritableCellFormat greenFormat;
	WritableCellFormat redFormat;
	/**
	 * Used for Wait values from 11 to 30 in writeJob.
	 */
	WritableCellFormat oragneFormat;
	WritableCellFormat titleFormat;
	
	/**
	 * The order must match the column indexes writeJob uses: index 8 is Wait, 10 is Frequency, 12
	 * is Trigger By.
	 */
	public final String[] jobLabelHeader = { "BusEntity", "Category", "Name", "Count", "Type", "Schedule", "Start", "End", "Wait", "Elapse", "Frequency", "JobExecution" ,"Trigger By"};
	/**
	 * The order must match the column indexes in writeOther, with Message at 7.
	 */
	public final String[] otherLabelHeader = { "BusEntity", "Category", "Name", "Type", "Status", "Schedule", "Start", "Message"};
	
	public DryRunReportExcel(){
		
		WorkbookSettings ws = new WorkbookSettings();
		
		// Locale given to jxl through WorkbookSettings for this workbook.
		ws.setLocale(new Locale("en", "EN"));
		try {
			excel = Workbook.createWorkbook(tempBuffer, ws);
			// Index 0 makes "Job" the first sheet and index 1 makes "Other" the second.
			jobSheet = excel.createSheet("Job", 0);
			otherSheet = excel.createSheet("Other", 1);
			// font : black
			WritableFont black = new WritableFont(WritableFont.ARIAL, 12,
					WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE,
					Colour.BLACK);
			// font : white
			WritableFont white = new WritableFont(WritableFont.ARIAL, 12,
					WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE,
					Colour.WHITE);
			// font : red
			WritableFont red = new WritableFont(WritableFont.ARIAL, 12,
					WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE,
					Colour.RED);
			
			WritableFont orange = new WritableFont(WritableFont.ARIAL, 12,
					WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE,
					Colour.ORANGE);

			//format : Black
			blackFormat = new WritableCellFormat(black);
			blackOnBlueFormat = new WritableCellFormat(black);
			blackOnGreenFormat = new WritableCellFormat(black);
			blackOnBlueFormat.setBackground(Colour.LIGHT_BLUE);
			blackOnGreenFormat.setBackground(Colour.LIGHT_GREEN);
			
			//format : White
			whiteOnBlueFormat = new WritableCellFormat(white);
			// Header cell format: white text on a light blue background, used by writeLabel.
			whiteOnBlueFormat.setBackground(Colour.LIGHT_BLUE);
			
			//format : Blue
			WritableFont blue = new WritableFont(WritableFont.ARIAL, 12,
					WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE,
					Colour.BLUE);
			blueFormat = new WritableCellFormat(blue);
			
			//format : Green
			WritableFont green = new WritableFont(WritableFont.ARIAL, 12,
					WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE,
					Colour.GREEN);
			greenFormat = new WritableCellFormat(green);
			
			redFormat = new WritableCellFormat(red);
			oragneFormat = new WritableCellFormat(orange);
			// Red, centred text.
			titleFormat = new WritableCellFormat((red));
			titleFormat.setAlignment(Alignment.CENTRE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void writeLabel(){
		try {
			Label lr = null;
			// Header cells go in row 0, one column per entry in jobLabelHeader.
			for (int i = 0; i < jobLabelHeader.length; i++) {
				lr = new Label(i, 0, jobLabelHeader[i], whiteOnBlueFormat);
				jobSheet.addCell(lr);
			}
			
			// setColumnView takes a width in characters: 30 for the three name columns, 12 for the
			// short value columns, 15 for the last three.
			jobSheet.setColumnView(0, 30);
			jobSheet.setColumnView(1, 30);
			jobSheet.setColumnView(2, 30);
			jobSheet.setColumnView(3, 12);
			jobSheet.setColumnView(4, 12);
			jobSheet.setColumnView(5, 12);
			jobSheet.setColumnView(6, 12);
			jobSheet.setColumnView(7, 12);
			jobSheet.setColumnView(8, 12);
			jobSheet.setColumnView(9, 12);
			jobSheet.setColumnView(10, 15);
			jobSheet.setColumnView(11, 15);
			jobSheet.setColumnView(12, 15);
			
			for (int i = 0; i < otherLabelHeader.length; i++) {
				lr = new Label(i, 0, otherLabelHeader[i], whiteOnBlueFormat);
				otherSheet.addCell(lr);
			}
			
			otherSheet.setColumnView(0, 30);
			otherSheet.setColumnView(1, 30);
			otherSheet.setColumnView(2, 30);
			otherSheet.setColumnView(3, 12);
			otherSheet.setColumnView(4, 12);
			otherSheet.setColumnView(5, 12);
			otherSheet.setColumnView(6, 12);
			// Message gets the widest column, 50 characters.
			otherSheet.setColumnView(7, 50);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void writeJob(DryRunRecordDTO dr){
		// The row is counted before the try, so if a write below throws, the row number is still
		// used and the next record goes on the row below it.
		jobRow++;
		try {
			
			String busName = dr.getBusEntity();
			String cateName = dr.getCategory();
			String name = dr.getName();
			String runCount = ""+dr.getCount();
			String type = dr.getType();
			String schedule = dr.getSchedule();
			String start = dr.getStart();
			String end = dr.getEnd();
			// If wait is null the label reads "null" and unboxing it in the test below throws; the
			// catch ends the row with columns 8 to 12 left empty.
			Integer wait = dr.getWait();
			String elapse = dr.getElapse();
			String triggerby = dr.getTriggerBy();
			
			//write busName
			Label lBusName = new Label(0, jobRow, busName);
			lBusName.setCellFormat(blackFormat);
			jobSheet.addCell(lBusName);
			
			//write cateName
			Label lCateName = new Label(1, jobRow, cateName);
			lCateName.setCellFormat(blackFormat);
			jobSheet.addCell(lCateName);
			
			//write name
			Label lName = new Label(2, jobRow, name);
			lName.setCellFormat(blackFormat);
			jobSheet.addCell(lName);
			
			//write run count
			Label lRunCount = new Label(3, jobRow, runCount);
			lRunCount.setCellFormat(blackFormat);
			jobSheet.addCell(lRunCount);
			
			//write type
			Label lType = new Label(4, jobRow, type);
			lType.setCellFormat(blackFormat);
			jobSheet.addCell(lType);
			
			//write schedule
			Label lSchedule = new Label(5, jobRow, schedule);
			lSchedule.setCellFormat(blackFormat);
			jobSheet.addCell(lSchedule);
			
			//write start
			Label lStart = new Label(6, jobRow, start);
			lStart.setCellFormat(blackFormat);
			jobSheet.addCell(lStart);
			
			//write end
			Label lEnd = new Label(7, jobRow, end);
			lEnd.setCellFormat(blackFormat);
			jobSheet.addCell(lEnd);
			
			//write wait
			Label lWait = new Label(8, jobRow, ""+wait);
			// Example: wait 10 stays black, 11 and 30 turn orange, 31 turns red; zero and negative
			// values stay black.
			if(10<wait&&wait<=30){
				lWait.setCellFormat(oragneFormat);
			}else if(30<wait){
				lWait.setCellFormat(redFormat);
			}else{
				lWait.setCellFormat(blackFormat);
			}
			jobSheet.addCell(lWait);
			
			//write elapse
			Label lElapse = new Label(9, jobRow, elapse);
			lElapse.setCellFormat(blackFormat);
			jobSheet.addCell(lElapse);
			
			//write frequency
			Label lFreq = null;
			// True is written in green and False in red, so false rows stand out.
			if(dr.isFrequency()){
				lFreq = new Label(10, jobRow, "True");
				lFreq.setCellFormat(greenFormat);
			}else{
				lFreq = new Label(10, jobRow, "False");
				lFreq.setCellFormat(redFormat);
			}
			jobSheet.addCell(lFreq);
			
			//write job execution
			Label lExec = null;
			// Same green and red rule as the Frequency column, in column 11.
			if(dr.isJobExecution()){
				lExec = new Label(11, jobRow, "True");
				lExec.setCellFormat(greenFormat);
			}else{
				lExec = new Label(11, jobRow, "False");
				lExec.setCellFormat(redFormat);
			}
			jobSheet.addCell(lExec);
			
			//write trigger by
			Label lTriggerby = new Label(12, jobRow, triggerby);
			lTriggerby.setCellFormat(blackFormat);
			jobSheet.addCell(lTriggerby);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void writeOther(DryRunWarnDTO dr){
		// Counted before the try, like jobRow in writeJob, so the row number is used even if a
		// write below throws.
		otherRow++;
		try {
			
			String busName = dr.getBusEntity();
			String cateName = dr.getCategory();
			String name = dr.getName();
			String type = dr.getType();
			String status = dr.getStatus();
			String schedule = dr.getSchedule();
			String start = dr.getStart();
			String msg = dr.getMessage();
			
			//write busName
			Label lBusName = new Label(0, otherRow, busName);
			lBusName.setCellFormat(blackFormat);
			otherSheet.addCell(lBusName);
			
			//write cateName
			Label lCateName = new Label(1, otherRow, cateName);
			lCateName.setCellFormat(blackFormat);
			otherSheet.addCell(lCateName);
			
			//write name
			Label lName = new Label(2, otherRow, name);
			lName.setCellFormat(blackFormat);
			otherSheet.addCell(lName);
			
			//write type
			Label lType = new Label(3, otherRow, type);
			lType.setCellFormat(blackFormat);
			otherSheet.addCell(lType);
			
			//write status
			Label lStatus = new Label(4, otherRow, status);
			lStatus.setCellFormat(blackFormat);
			otherSheet.addCell(lStatus);
			
			//write schedule
			Label lSchedule = new Label(5, otherRow, schedule);
			lSchedule.setCellFormat(blackFormat);
			otherSheet.addCell(lSchedule);
			
			//write start
			Label lStart = new Label(6, otherRow, start);
			lStart.setCellFormat(blackFormat);
			otherSheet.addCell(lStart);
			
			//write message
			Label lMsg = new Label(7, otherRow, msg);
			lMsg.setCellFormat(blackFormat);
			otherSheet.addCell(lMsg);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void close(){
		if (excel != null) {
			try {
				// write puts the whole workbook into tempBuffer; it must come before close, and
				// rows added after close do not reach the buffer.
				excel.write();
				excel.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns a copy of the buffer's bytes; call it after close, since before that the buffer does
	 * not hold the workbook.
	 */
	public byte[] getData(){
		return tempBuffer.toByteArray();
	}
}
