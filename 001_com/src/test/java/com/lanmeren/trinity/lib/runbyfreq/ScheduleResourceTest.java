/*
 * Exercises the scheduling web resources end to end: working calendars, frequencies and their run
 * forecast, and exclude frequencies with their audit entries and job links. Each test creates its
 * own rows under a random name and posts JSON built by hand through the shared web service helper.
 * It then checks the status and the raw response text. Nothing is removed afterwards, so the
 * random names keep repeated runs from clashing.
 */
package com.lanmeren.trinity.lib.runbyfreq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestWebService;
import com.lanmeren.trinity.web.controller.JobFixtures;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ScheduleResourceTest {

	/**
	 * Appends the first 8 characters of a random UUID in upper case, for example WC followed by
	 * eight hex digits, so each run asks for a name not already stored.
	 */
	private static String name(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
	}

	@Test
	void workingCalendarKeepsItsDays() throws Exception {
		String name = name("WC");
		// Two days in the same month; reading the calendar back must return both, and checking the
		// second day shows the list was stored whole and not just its first entry.
		String body = "{\"wcalendarname\":\"" + name + "\",\"description\":\"\",\"activate\":\"1\","
				+ "\"workingCalendarList\":[{\"yearnum\":2027,\"monthnum\":1,\"daynum\":4},{\"yearnum\":2027,\"monthnum\":1,\"daynum\":5}]}";
		HttpResponse<String> created = TestWebService.call("POST", "/current/working-calendar-resource/create-working-calendar",
				body, TestWebService.token());
		assertEquals(200, created.statusCode(), created.body());

		HttpResponse<String> read = TestWebService.call("GET",
				"/current/working-calendar-resource/visit-working-calendar-by-workingcalendarname/" + name, null,
				TestWebService.token());
		assertEquals(200, read.statusCode(), read.body());
		assertTrue(read.body().contains("\"daynum\":5"), read.body());
	}

	@Test
	void forecastGivesTheRunDatesOfAFrequencyInTheRange() throws Exception {
		// Two run entries, one in January and one in February, both at 08:30; the forecast range
		// below covers only January, so just one of them may come back.
		String body = "{\"frequencyname\":\"" + name("FQ") + "\",\"activate\":\"1\",\"manuallyedit\":\"1\",\"bywcalendar\":\"0\","
				+ "\"frequencyList\":[{\"seq\":1,\"yearnum\":2027,\"monthnum\":1,\"daynum\":5,\"weekdaynum\":-1,\"hour\":8,\"minute\":30},"
				+ "{\"seq\":2,\"yearnum\":2027,\"monthnum\":2,\"daynum\":9,\"weekdaynum\":-1,\"hour\":8,\"minute\":30}]}";
		HttpResponse<String> created = TestWebService.call("POST", "/current/frequency-resource/create-frequency/null", body,
				TestWebService.token());
		assertEquals(200, created.statusCode(), created.body());
		// The create call answers with the new uid as a JSON string, so the quotes are stripped
		// before the uid goes into the forecast body.
		String uid = created.body().replace("\"", "").trim();

		String forecast = "{\"frequencyuid\":\"" + uid + "\",\"startDateTime\":\"2027-01-01 00:00:00\","
				+ "\"endDateTime\":\"2027-01-31 23:59:59\"}";
		HttpResponse<String> dates = TestWebService.call("POST", "/current/jfdesigner-function-resource/forecast-by-frequency",
				forecast, TestWebService.token());
		assertEquals(200, dates.statusCode(), dates.body());
		// The January run must appear with its date and time, and the February run, which lies
		// outside the range, must not.
		assertTrue(dates.body().contains("2027-01-05"), dates.body());
		assertTrue(dates.body().contains("08:30"), dates.body());
		assertFalse(dates.body().contains("2027-02-09"), dates.body());
	}

	@Test
	void excludeFrequencyIsAuditedAndKeepsItsJobs() throws Exception {
		String name = name("EX");
		// The uid of the new exclude frequency; its creation must be in the audit log, found by
		// searching the parameter description for the unique name.
		String uid = TestWebService.ok(TestWebService.callOk("POST", "/current/exclude-frequency-resource/create-exclude-frequency",
				"{\"excludefrequencyname\":\"" + name + "\",\"activate\":\"1\"}"));
		String audit = TestWebService.callOk("GET", "/current/auditing-resource/visit-all-auditings?parameterdescription=" + name,
				null).body();
		assertTrue(audit.contains(uid), audit);

		// A fresh entity and category hold two jobs, so linking both in one list-bodied call can
		// be checked to keep every entry of the list.
		String category = JobFixtures.newCategory(JobFixtures.newEntity(), "excluded");
		String first = JobFixtures.newJob(category, "FIRST");
		String second = JobFixtures.newJob(category, "SECOND");
		TestWebService.callOk("POST", "/current/exclude-frequency-resource/add-job-exclude", "[{\"jobuid\":\"" + first
				+ "\",\"excludefrequencyuid\":\"" + uid + "\"},{\"jobuid\":\"" + second + "\",\"excludefrequencyuid\":\"" + uid + "\"}]");
		String jobs = TestWebService.callOk("GET",
				"/current/exclude-frequency-resource/visit-job-exclude-by-excludefrequencyuid/" + uid, null).body();
		assertTrue(jobs.contains(first) && jobs.contains(second), jobs);
	}
}
