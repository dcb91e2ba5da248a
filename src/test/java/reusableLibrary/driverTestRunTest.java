/*
 * Drives a whole run through driverTest.trigger_execution against a local HTTP server that serves
 * a test page and a JSON customer API. The run chart selects two of three scenarios, whose steps
 * cover each keyword, a soft and a hard failure, and a step without test data. Afterwards the test
 * checks the HTML and JSON reports, each step's status, the run-time data from the store and api
 * steps, and the saved API response.
 */
package reusableLibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** A whole run through driverTest, in Chrome, against a page and an API served here. */
class driverTestRunTest {

	/**
	 * Clicking go copies the dob input into the out paragraph, which the verify step then reads;
	 * the span holds the reference that the store step keeps.
	 */
	static final String PAGE = "<html><body><input id='dob'>"
			+ "<button id='go' onclick=\"document.getElementById('out').textContent=document.getElementById('dob').value\">Go</button>"
			+ "<p id='out'></p><span class='ref'>REF-42</span>"
			+ "<select name='country'><option>India</option><option>France</option></select></body></html>";

	/**
	 * Step number within the scenario being built, reset to zero before the next scenario's steps.
	 */
	int sequence;

	void step(String scnId, String description, String keyword, String type, String locator, String hardAssert, String value) throws Exception {
		JsonObject data = new JsonObject();
		data.addProperty("DS1", value);
		// The locator doubles as FIELD_NAME. Java evaluates ++sequence before the sequence == 1
		// test, so only each scenario's first step gets SKIP_SS N. A null value leaves DATA null
		// instead of a JSON object.
		TestWork.sql("INSERT INTO SCN_STEPS_AUTOMATION (SCN_ID, FUNC_NAME, FUNC_SEQUENCE, ITERATION, ITERATION_SEQUENCE, STEP_SEQUENCE, STEP_DESCRIPTION, SCREEN_NAME, FIELD_NAME, KEYWORD, FIELD_TYPE, LOCATOR, SKIP_STEP, SKIP_SS, HARD_ASSERT, DATA)"
				+ " VALUES (?, 'main', 1, 1, 1, ?, ?, 'page', ?, ?, ?, ?, 'N', ?, ?, ?)", scnId, ++sequence, description, locator, keyword, type,
				locator, sequence == 1 ? "N" : "Y", hardAssert, value == null ? null : data.toString());
	}

	@Test
	void runsTheSelectedScenariosAndReportsThem() throws Exception {
		TestWork.prepare();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only /customer answers with JSON; any other path returns PAGE as HTML.
			boolean api = exchange.getRequestURI().getPath().equals("/customer");
			byte[] body = (api ? "{\"id\":5,\"name\":\"ACME\"}" : PAGE).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", api ? "application/json" : "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String address = "http://127.0.0.1:" + server.getAddress().getPort();
		// The API row's URI refers to ELCM_baseUrl, which this file points at the local server.
		FileUtils.writeStringToFile(new File("api_mapping/ELCM_API_Details.properties"), "ELCM_baseUrl=" + address + "\n", StandardCharsets.UTF_8);

		String chart = "INSERT INTO RUNCHART (SCN_ID, DATASET_ID, SCN_DESCRIPTION, TAG, ITERATION_COUNT, EXECUTE, EXECUTED_BY, EXECUTION_SEQUENCE) VALUES (?, 'DS1', ?, 'regression', 1, ?, 'USER001', ?)";
		TestWork.sql(chart, "S1", "UI steps", "Y", 1);
		TestWork.sql(chart, "S2", "API and hard failure", "Y", 2);
		// S3 has EXECUTE N, so only S1 and S2 are expected in the reports.
		TestWork.sql(chart, "S3", "Not selected", "N", 3);
		// S1 has no run data named brdate, so VAR:brdate falls back to this common value, and
		// caldate turns October 14, 2019 into the 2019-09-15 that step four verifies after the
		// click.
		TestWork.sql("INSERT INTO COMMON_DATA (VARIABLE_NAME, DATA) VALUES (?, ?)", "brdate", "October 14, 2019");
		step("S1", "Open page", "url", null, null, "Y", address + "/page");
		step("S1", "Enter date", "input", "id", "dob", "Y", "FORM:caldate(VAR:brdate|0|-1|+1)");
		step("S1", "Press go", "click", "id", "go", "Y", "");
		step("S1", "Check date", "verify", "id", "out", "Y", "2019-09-15");
		step("S1", "Keep reference", "store", "css", ".ref", "Y", "refno");
		// HARD_ASSERT N makes this mismatch against REF-42 a soft failure, so S1 carries on to the
		// select step.
		step("S1", "Soft check", "verify", "xpath", "//span[@class='ref']", "N", "WRONG");
		step("S1", "Pick country", "select", "name", "country", "Y", "France");
		// This step's DATA is null; the test expects it to fail and the step after it to be
		// reported Skipped.
		step("S1", "No test data", "click", "id", "go", "N", null);
		step("S1", "After the broken step", "click", "id", "go", "N", "");
		sequence = 0;
		step("S2", "Get customer", "api", null, null, "Y", "VAR:cust, extcustno");
		// The element is absent and HARD_ASSERT is Y, so this step fails and the url step after it
		// is expected to be Skipped.
		step("S2", "Hard check", "verify", "id", "missing", "Y", "x");
		step("S2", "After failure", "url", null, null, "Y", address + "/page");
		// The response needs status 200 and id 5 to pass, and its name, ACME, is expected to be
		// kept as run data under custname.
		TestWork.sql("INSERT INTO API (SCN_ID, STEP_ID, REQUEST_TYPE, URI, VARIABLES, AUTH_TYPE, AUTH_DATA, HEADER_DATA, REQUEST_BODY_DATA, RESPONSE_VERIFICATION, RESPONSE_RETRIEVE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"S2", "1", "GET", "{{ELCM_baseUrl}}/customer", "", "{}", "{}", "{}", "{}", "{\"status_code\":200,\"id\":5}", "{\"name\":\"custname\"}");

		try {
			new driverTest().trigger_execution(new String[0]);
		} finally {
			server.stop(0);
		}

		assertTrue(FileUtils.readFileToString(new File("reports/cucumber-html-reports/TestExecutionReport.html"), StandardCharsets.UTF_8)
				.contains("<title>Execution Report Overview</title>"));
		File[] pages = new File("reports/cucumber-html-reports/scenario_wise_reports").listFiles((dir, name) -> name.endsWith(".html"));
		assertEquals(2, pages.length);
		for (File page : pages) {
			assertTrue(page.getName().matches("S[12]_.*") && FileUtils.readFileToString(page, StandardCharsets.UTF_8).contains("Dashboard</a>"));
		}
		assertTrue(new File("reports/cucumber-html-reports/others").list().length > 0);

		Map<String, List<String>> statuses = new HashMap<>();
		// Only the first scenario of the first feature in each JSON report is read, and its step
		// statuses are filed under the scenario's name, the run chart's SCN_DESCRIPTION.
		for (File json : new File("reports/json_files").listFiles()) {
			JsonObject scenario = JsonParser.parseString(FileUtils.readFileToString(json, StandardCharsets.UTF_8)).getAsJsonArray()
					.get(0).getAsJsonObject().getAsJsonArray("elements").get(0).getAsJsonObject();
			List<String> results = new ArrayList<>();
			for (JsonElement step : scenario.getAsJsonArray("steps")) {
				results.add(step.getAsJsonObject().getAsJsonObject("result").get("status").getAsString());
			}
			statuses.put(scenario.get("name").getAsString(), results);
		}
		assertEquals(List.of("Passed", "Passed", "Passed", "Passed", "Passed", "Failed", "Passed", "Failed", "Skipped"), statuses.get("UI steps"));
		assertEquals(List.of("Passed", "Failed", "Skipped"), statuses.get("API and hard failure"));
		assertEquals(2, statuses.size());

		Map<String, String> runData = new HashMap<>();
		PreparedStatement select = dbRepository.conn.prepareStatement("SELECT VARIABLE_NAME, DATA FROM RUN_TIME_DATA WHERE RUN_NAME = ?");
		select.setString(1, driverTest.runName);
		ResultSet rs = select.executeQuery();
		while (rs.next()) {
			runData.put(rs.getString(1), rs.getString(2));
		}
		// Only the store and api steps are expected to write run data under this run's name.
		assertEquals(Map.of("refno", "REF-42", "custname", "ACME"), runData);
		assertTrue(FileUtils.readFileToString(new File("api_mapping/json-files/S2_1_ELCM.json"), StandardCharsets.UTF_8).contains("ACME"));
	}
}
