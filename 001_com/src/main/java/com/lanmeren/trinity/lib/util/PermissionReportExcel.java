/*
 * Builds a three-sheet permission report (Job, StreamJob, Other) as an Excel workbook held in
 * memory and hands back its bytes. The constructor creates the workbook over a byte buffer, then
 * the sheets and the shared cell formats. writeLabel puts a merged title on row 0 and column
 * headers on row 1 of each sheet. writeJob, writeStreamJob and writeOther each append one data row
 * to their own sheet, using a row counter kept per sheet. close writes the workbook into the
 * buffer, so getData returns the finished file only after close has run.
 */
package com.lanmeren.trinity.lib.util;

import java.io.ByteArrayOutputStream;
import java.util.List;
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

public class PermissionReportExcel {

	/**
	 * Stays null if workbook creation in the constructor fails; close checks for that before
	 * writing.
	 */
	protected WritableWorkbook excel = null;
	protected WritableSheet jobSheet;
	protected WritableSheet streamJobSheet;
	protected WritableSheet otherSheet;
	/**
	 * Receives the workbook's bytes only when close calls write; until then it does not hold the
	 * workbook.
	 */
	private ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
	/**
	 * Each sheet's row counter starts at the header row (1) and is incremented before each write,
	 * so the first data row lands at row 2, just under the headers from writeLabel; the three
	 * counters move independently.
	 */
	private int jobRow = 1;
	private int streamjobRow = 1;
	private int otherRow = 1;
	WritableCellFormat blackFormat;
	WritableCellFormat blackOnBlueFormat;
	WritableCellFormat blackOnGreenFormat;
	WritableCellFormat whiteOnBlueFormat;
	WritableCellFormat blueFormat;
	WritableCellFormat greenFormat;
	WritableCellFormat redFormat;
	WritableCellFormat titleFormat;
	
	/**
	 * Thirteen names, matching the title merge over columns 0 to 12 that writeLabel applies to the
	 * Job sheet.
	 */
	public final String[] jobLabelHeader = { "Type", "Name", "Target Type", "Target Name", "View", "Add",
			"Delete", "Edit", "Run", "Rerun", "Grant", "Import", "Export" };

	public final String[] streamJobLabelHeader = { "Type", "Name", "Target Type", "Target Name", "View", "Add",
	        "Delete", "Edit", "Run", "Publish", "Grant", "Import", "Export" };

	/**
	 * Eight names, so the Other sheet's title is merged over columns 0 to 7 only.
	 */
	public final String[] otherLabelHeader = {"Type", "Name", "Target Type", "Target Name", "View", "Add",
			"Delete", "Edit" };
	
	public PermissionReportExcel(String filename) {
		WorkbookSettings ws = new WorkbookSettings();
		ws.setLocale(new Locale("en", "EN"));

		// Any exception during setup is printed and swallowed, so a failure leaves the workbook,
		// sheets or formats null.
		try {
			excel = Workbook.createWorkbook(tempBuffer, ws);
			// Indices 0, 1 and 2 fix the tab order Job, StreamJob, Other.
			this.jobSheet = excel.createSheet("Job", 0);
			this.streamJobSheet = excel.createSheet("StreamJob", 1);
			this.otherSheet = excel.createSheet("Other", 2);
			// font name type
			WritableFont black = new WritableFont(WritableFont.ARIAL, 12, WritableFont.NO_BOLD, false,
					UnderlineStyle.NO_UNDERLINE, Colour.BLACK);
			WritableFont white = new WritableFont(WritableFont.ARIAL, 12, WritableFont.NO_BOLD, false,
					UnderlineStyle.NO_UNDERLINE, Colour.WHITE);
			WritableFont red = new WritableFont(WritableFont.ARIAL, 12, WritableFont.NO_BOLD, false,
					UnderlineStyle.NO_UNDERLINE, Colour.RED);
			this.blackFormat = new WritableCellFormat(black);
			// Each coloured background gets its own WritableCellFormat instance because
			// setBackground changes the format object itself; sharing one would recolour every
			// cell that uses it.
			this.blackOnBlueFormat = new WritableCellFormat(black);
			this.blackOnGreenFormat = new WritableCellFormat(black);
			this.blackOnBlueFormat.setBackground(Colour.LIGHT_BLUE);
			this.blackOnGreenFormat.setBackground(Colour.LIGHT_GREEN);
			this.whiteOnBlueFormat = new WritableCellFormat(white);
			this.whiteOnBlueFormat.setBackground(Colour.LIGHT_BLUE);

			WritableFont blue = new WritableFont(WritableFont.ARIAL, 12, WritableFont.NO_BOLD, false,
					UnderlineStyle.NO_UNDERLINE, Colour.BLUE);
			this.blueFormat = new WritableCellFormat(blue);
			WritableFont green = new WritableFont(WritableFont.ARIAL, 12, WritableFont.NO_BOLD, false,
					UnderlineStyle.NO_UNDERLINE, Colour.GREEN);
			this.greenFormat = new WritableCellFormat(green);
			this.redFormat = new WritableCellFormat(red);
			// A separate instance from redFormat, so the centring applies only to titles and data
			// cells showing "False" keep the default alignment.
			this.titleFormat = new WritableCellFormat(red);
			this.titleFormat.setAlignment(Alignment.CENTRE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * type and user appear only in the three title strings. Call this once before any data row,
	 * since it fills rows 0 and 1; calling it again rewrites the same cells. A failure is printed
	 * and the remaining titles and headers are skipped.
	 */
	public void writeLabel(String type, String user) {
		try {

			Label title = new Label(0, 0, type + " [ " + user + " ] Job Permission", titleFormat);
			jobSheet.addCell(title);
			// Spans the 13 header columns below, so the title is centred across the whole table.
			jobSheet.mergeCells(0, 0, 12, 0);
			Label lr = null;

			for (int i = 0; i < this.jobLabelHeader.length; i++) {
				lr = new Label(i, 1, this.jobLabelHeader[i], whiteOnBlueFormat);
				jobSheet.addCell(lr);
			}

			// Widths are in characters: Name 20, Target Type 30, Target Name 50, and 10 for Type
			// and each permission flag column.
			jobSheet.setColumnView(0, 10);
            jobSheet.setColumnView(1, 20);
            jobSheet.setColumnView(2, 30);
            jobSheet.setColumnView(3, 50);
            jobSheet.setColumnView(4, 10);
            jobSheet.setColumnView(5, 10);
            jobSheet.setColumnView(6, 10);
            jobSheet.setColumnView(7, 10);
            jobSheet.setColumnView(8, 10);
            jobSheet.setColumnView(9, 10);
            jobSheet.setColumnView(10, 10);
            jobSheet.setColumnView(11, 10);
            jobSheet.setColumnView(12, 10);
			
			title = new Label(0, 0, type + " [" + user + " ] StreamJob Permission", titleFormat);
	        streamJobSheet.addCell(title);
	        streamJobSheet.mergeCells(0, 0, 12, 0);

	        //Write Stream Job permission column header                      
            for(int i=0; i<streamJobLabelHeader.length; i++ ){
                lr = new Label(i, 1, streamJobLabelHeader[i], whiteOnBlueFormat);
                streamJobSheet.addCell(lr);
            }
            streamJobSheet.setColumnView(0, 10);
            streamJobSheet.setColumnView(1, 20);
            streamJobSheet.setColumnView(2, 30);
            streamJobSheet.setColumnView(3, 50);
            streamJobSheet.setColumnView(4, 10);
            streamJobSheet.setColumnView(5, 10);
            streamJobSheet.setColumnView(6, 10);
            streamJobSheet.setColumnView(7, 10);
            streamJobSheet.setColumnView(8, 10);
            streamJobSheet.setColumnView(9, 10);
            streamJobSheet.setColumnView(10, 10);
            streamJobSheet.setColumnView(11, 10);
            streamJobSheet.setColumnView(12, 10);

			title = new Label(0, 0, type + " [ " + user + " ] Other Permission", titleFormat);
			otherSheet.addCell(title);
			// The Other sheet has 8 columns, so its merge stops at column 7.
			otherSheet.mergeCells(0, 0, 7, 0);

			for (int i = 0; i < this.otherLabelHeader.length; i++) {
				lr = new Label(i, 1, this.otherLabelHeader[i], whiteOnBlueFormat);
				otherSheet.addCell(lr);
			}

			otherSheet.setColumnView(0, 10);
            otherSheet.setColumnView(1, 20);
            otherSheet.setColumnView(2, 30);
            otherSheet.setColumnView(3, 50);
            otherSheet.setColumnView(4, 10);
            otherSheet.setColumnView(5, 10);
            otherSheet.setColumnView(6, 10);
            otherSheet.setColumnView(7, 10);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * List elements go to columns 0, 1, 2, ... in list order, so the caller must order values like
     * jobLabelHeader. Only the exact "True" is green and the exact "False" red; anything else,
     * including null or "true", is black. Example: a list ending "True", "False" colours those two
     * cells green and red.
     */
    public void writeJob(List<String> record) {
        // Incremented before writing, so a row that fails still uses up its index and the next
        // call writes below it.
        ++this.jobRow;
        int col = 0;
        try {
            for (String value : record) {
                Label lr = new Label(col, this.jobRow, value);
                if ("True".equals(value)) {
                    lr.setCellFormat(greenFormat);
                } else if ("False".equals(value)) {
                    lr.setCellFormat(redFormat);
                } else {
                    lr.setCellFormat(blackFormat);
                }
                jobSheet.addCell(lr);
                ++col;
            }
        } catch (Exception e) {
            // Rethrown unchecked with the row index, whereas writeLabel and close only print their
            // errors.
            throw new RuntimeException("Could not write job row " + this.jobRow, e);
        }
    }
    
    /**
     * Follows the same rules as writeJob, writing to the StreamJob sheet with its own counter.
     */
    public void writeStreamJob(List<String> record) {
        ++this.streamjobRow;
        int col = 0;
        try {
            for (String value : record) {
                Label lr = new Label(col, this.streamjobRow, value);
                if ("True".equals(value)) {
                    lr.setCellFormat(greenFormat);
                } else if ("False".equals(value)) {
                    lr.setCellFormat(redFormat);
                } else {
                    lr.setCellFormat(blackFormat);
                }
                streamJobSheet.addCell(lr);
                ++col;
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not write stream job row " + this.streamjobRow, e);
        }
    }

	/**
	 * Follows the same rules as writeJob, writing to the Other sheet with its own counter.
	 */
	public void writeOther(List<String> record) {
		++this.otherRow;
		int col = 0;
		try {
			for (String value : record) {
				Label lr = new Label(col, this.otherRow, value);
				if ("True".equals(value)) {
					lr.setCellFormat(greenFormat);
				} else if ("False".equals(value)) {
					lr.setCellFormat(redFormat);
				} else {
					lr.setCellFormat(blackFormat);
				}
				otherSheet.addCell(lr);
				++col;
			}
		} catch (Exception e) {
			throw new RuntimeException("Could not write other row " + this.otherRow, e);
		}
	}

	/**
	 * Checks every sheet name without stopping at the first hit, so when names repeat the last
	 * match is removed. When no sheet has exactly that name, nothing changes and false is
	 * returned.
	 */
	public boolean removeSheet(String sheetName) {
		Integer index = null;
		String[] sheetNames = this.excel.getSheetNames();
		for (int i = 0; i < sheetNames.length; ++i) {
			if (sheetNames[i].equals(sheetName)) {
				index = i;
			}
		}
		if (index != null) {
			this.excel.removeSheet(index.intValue());
			return true;
		}
		return false;
	}

	/**
	 * write must run before close or the buffer never receives the workbook. Errors are printed
	 * and not thrown.
	 */
	public void close() {

		if (this.excel != null) {
			try {
				this.excel.write();
				this.excel.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Copies what the buffer holds now; call after close to get the complete workbook.
	 */
	public byte[] getData() {
		return tempBuffer.toByteArray();
	}
}
