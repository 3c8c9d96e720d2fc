/*
 * Serves designer utilities over HTTP: client address lookup, column-name matching, a job wizard,
 * dry runs with a spreadsheet export, and schedule forecasts. The wizard needs two calls in order.
 * First, job-wizard-init stores the posted data under a fresh UUID through JobWizardUtil's static
 * setData. Then the client opens job-wizard-run with that UUID, which hands a server-sent-events
 * emitter to JobWizardUtil.start. Dry runs also stream over SSE, on their own thread, and the
 * collected result can be posted back to dry-job-export. The two forecast handlers share the same
 * date defaulting and differ only in the TaskConsoleAPI method they call.
 */
package com.lanmeren.trinity.web.controller.ui.jfdesigner;

import com.lanmeren.trinity.lib.api.TaskConsoleAPI;
import com.lanmeren.trinity.lib.dryrun.DryRunReportExcel;
import com.lanmeren.trinity.lib.dryrun.DryRunRunnable;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.RequestUtil;
import com.lanmeren.trinity.lib.util.tool.JFDesignerTool;
import com.lanmeren.trinity.lib.util.wizard.JobWizardUtil;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.DryRunRecordDTO;
import com.lanmeren.trinity.web.model.DryRunResultDTO;
import com.lanmeren.trinity.web.model.DryRunWarnDTO;
import com.lanmeren.trinity.web.model.ForecastDTO;
import com.lanmeren.trinity.web.model.JobWizardDataDTO;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Secured("ROLE_USER")
@AuditingType(targetType = "JFDesignerFunction")
@RestController()
@RequestMapping(path = "/jfdesigner-function-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class JFDesignerFunctionResource {
	// One tool instance for the controller, shared by every request.
	private JFDesignerTool tool = new JFDesignerTool();
	
	@Autowired
	private JobWizardUtil jobWizardUtil;
	// A provider rather than a direct bean, so the dry-run handler asks for an object on each
	// call.
	@Autowired
	private ObjectProvider<DryRunRunnable> drr;
	@Autowired
	private TaskConsoleAPI taskConsoleAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}
	
	@GetMapping(path = "visit-local-ip")
	public ResponseEntity<?> visitLocalIp(HttpServletRequest request) throws Exception {
		// Returns the value RequestUtil.getIP derives from this request, HTML-encoded before it is
		// sent.
		return ResponseEntity.ok(Encode.forHtml(RequestUtil.getIP(request)));
	}
	
	@PostMapping(path = "auto-match-metadatacolumn")
	public ResponseEntity<?> similarityMapping(@RequestParam(name="inputcolumnname") List<String> inputList, 
											   @RequestParam(name="outputcolumnname") List<String> outputList,
											   Integer matchbound) throws SQLException {
		// matchbound has no annotation, so Spring binds it from a request parameter of that name
		// and leaves it null when the parameter is absent. Each name list accepts repeated or
		// comma-separated parameter values.
		return ResponseEntity.ok(tool.similarityMapping(inputList, outputList, matchbound));
	}
	
	@PostMapping(path = "/job-wizard-init", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> jobWizardInit(@RequestBody JobWizardDataDTO dto) throws SQLException {
		// The random UUID is the only handle to the stored data, and the client must send it to
		// job-wizard-run.
		String uuid = UUID.randomUUID().toString();
		JobWizardUtil.setData(uuid, dto);
		
		return ResponseEntity.ok(uuid);
	}
	
	@GetMapping(path = "/job-wizard-run", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
	public SseEmitter jobWizardRun(@RequestParam(name="jobwizardinituuid") String uuid, User user) throws SQLException {
		// No timeout is passed, so the MVC default async timeout applies to this stream.
		final SseEmitter emitter = new SseEmitter();
		
		try{
			jobWizardUtil.start(uuid, emitter, user);
			return emitter;
		}catch(Exception e){
			// Any failure to start is rethrown unchecked, and no emitter reaches the client.
			throw new JCSRuntimeException(e);
		}
	}
	
	@GetMapping(path = "/dry-run", produces = { MediaType.TEXT_EVENT_STREAM_VALUE })
	public SseEmitter dryRun(@RequestParam(name="selectedDate") String selectedDate, @RequestParam(name="applyDateRule") boolean applyDateRule) throws SQLException {
		// 600000 ms gives the stream ten minutes. On expiry, the callback registered below
		// completes the emitter.
		final SseEmitter emitter = new SseEmitter(600000L);
		
		try{
			// Each request gets its own instance, initialised and run on a new daemon thread. A
			// daemon thread does not hold the JVM open at shutdown.
			DryRunRunnable runnable = drr.getObject();
			runnable.init(emitter, selectedDate, applyDateRule);
			Thread th = new Thread(runnable);
			th.setDaemon(true);
			th.start();
			
			emitter.onTimeout(() -> emitter.complete());

			return emitter;
		}catch(Exception e){
			throw new JCSRuntimeException(e);
		}
	}
	
	@Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "Dry Run Job")
	@PostMapping(path = "/dry-job-export")
	public ResponseEntity<?> exportDryRunJob(@RequestBody DryRunResultDTO result) {
		// Rows go in a fixed order: the label row, then one row per finished record, then one row
		// per warning. The bytes are read only after close. A null finish list or warn list makes
		// its for-each throw NullPointerException.
		DryRunReportExcel excel = new DryRunReportExcel();
		// 建立標題
		excel.writeLabel();
		// 填寫內容(今天有執行的Job)
		for (DryRunRecordDTO dr : result.getFinishList()) {
			excel.writeJob(dr);
		}
		// 填寫內容(今天沒有執行的Job)
		for (DryRunWarnDTO dr : result.getWarnList()) {
			excel.writeOther(dr);
		}
		excel.close();
		
		ByteArrayResource resource = new ByteArrayResource(excel.getData());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		
		HttpHeaders httpHeaders = new HttpHeaders();
		// The name carries the server's current date as yyyyMMdd, so the file is DryRunResult-
		// followed by eight digits and .xls.
		httpHeaders.set("Content-Disposition", "attachment;filename=DryRunResult-"+sdf.format(new Date())+".xls");

		// The body is the raw workbook bytes, labelled application/vnd.ms-excel and sent as an
		// attachment.
		return ResponseEntity.ok().headers(httpHeaders).contentType(MediaType.parseMediaType("application/vnd.ms-excel")).body(resource);
	}
	
	@PostMapping(path = "forecast-by-frequency")
	public ResponseEntity<?> forecastByFrequency(@RequestBody ForecastDTO forecastDTO) throws SQLException {
		// The formatters are local to each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");			
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMM");		
		
		Date today = new Date();		
		String targetYM = forecastDTO.getTargetYearMonth();
		
		// A blank or unparsable targetYearMonth leaves today at the current time. A valid yyyyMM
		// value becomes the first of that month at 00:00:00.
		if (targetYM != null && !targetYM.trim().isEmpty()) {
			try {
				today = sdf2.parse(targetYM);
			} catch(ParseException e) {
				// do nothing
			}			
		}
		
		Date startDate = new Date();
		Date endDate = new Date();
		// A start time that does not parse is reported as an error.
		if (forecastDTO.getStartDateTime() != null && !forecastDTO.getStartDateTime().trim().isEmpty()) {
			try {
				startDate = sdf.parse(forecastDTO.getStartDateTime());
			} catch(ParseException e) {
				throw new JCSRuntimeException(e);
			}
		} else {
			// Formatting and reparsing today drops its milliseconds, and then one year is
			// subtracted. For a March target the default start is March 1 of the prior year at
			// midnight. If the reparse fails, startDate keeps the current time.
			Calendar c1 = Calendar.getInstance();
			try {					
				c1.setTime(sdf.parse(sdf.format(today)));
				c1.add(Calendar.YEAR, -1);
				startDate = c1.getTime();
			} catch(ParseException e) {
				//do nothing
			}			
		}
		if (forecastDTO.getEndDateTime() != null && !forecastDTO.getEndDateTime().trim().isEmpty()) {
			try {
				endDate = sdf.parse(forecastDTO.getEndDateTime());
			} catch(ParseException e) {
				throw new JCSRuntimeException(e);
			}
		} else {
			// Default end: move two months on, then jump to the last day of that year. A March
			// target gives December 31 of the same year. A November target becomes January of the
			// next year, so the end is December 31 of that next year.
			Calendar c = Calendar.getInstance();
			try {					
				c.setTime(sdf.parse(sdf.format(today)));
				c.add(Calendar.MONTH, 2);
				// getActualMaximum returns 365 or 366, so leap years also land on December 31.
				c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR));
				endDate = c.getTime();
			} catch(ParseException e) {
				//do nothing
			}				
		}
		// The raw targetYearMonth string is passed on as well, even when it failed to parse above.
		return ResponseEntity.ok(taskConsoleAPI.forecastByFrequency(forecastDTO.getFrequencyuid(), startDate, endDate, forecastDTO.getTargetYearMonth()));
	}
	
	@PostMapping(path = "forecast-by-jobexecution")
	public ResponseEntity<?> forecastByJobExecution(@RequestBody ForecastDTO forecastDTO) throws SQLException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");			
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMM");		
		
		Date today = new Date();
		String targetYM = forecastDTO.getTargetYearMonth();
		
		if (targetYM != null && !targetYM.trim().isEmpty()) {
			try {
				today = sdf2.parse(targetYM);
			} catch(ParseException e) {
				// do nothing
			}			
		}
		
		Date startDate = new Date();
		Date endDate = new Date();
		// Same defaulting as the frequency forecast. An explicit start or end must match
		// yyyy-MM-dd HH:mm:ss or the request fails. Otherwise the window runs from one year before
		// the target month to the year-end reached after two months.
		if (forecastDTO.getStartDateTime() != null && !forecastDTO.getStartDateTime().trim().isEmpty()) {
			try {
				startDate = sdf.parse(forecastDTO.getStartDateTime());
			} catch(ParseException e) {
				throw new JCSRuntimeException(e);
			}
		} else {
			Calendar c1 = Calendar.getInstance();
			try {					
				c1.setTime(sdf.parse(sdf.format(today)));
				c1.add(Calendar.YEAR, -1);
				startDate = c1.getTime();
			} catch(ParseException e) {
				//do nothing
			}
		}
		if (forecastDTO.getEndDateTime() != null && !forecastDTO.getEndDateTime().trim().isEmpty()) {
			try {
				endDate = sdf.parse(forecastDTO.getEndDateTime());
			} catch(ParseException e) {
				throw new JCSRuntimeException(e);
			}
		} else {
			Calendar c = Calendar.getInstance();
			try {					
				c.setTime(sdf.parse(sdf.format(today)));
				c.add(Calendar.MONTH, 2);
				c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR));
				endDate = c.getTime();
			} catch(ParseException e) {
				//do nothing
			}
		}
		// Only the first argument differs from the frequency forecast: the job execution value
		// takes the place of the frequency uid.
		return ResponseEntity.ok(taskConsoleAPI.forecastByJobExecution(forecastDTO.getJobExecution(), startDate, endDate, forecastDTO.getTargetYearMonth()));
	}
}
