/*
 * Exercises actionKeyword without a browser: formulacalc's dispatch by name, an extcustomer step
 * that writes one customer into the ELCM tables and refuses a repeat, and an api step against a
 * local HTTP server that fails first on a wrong value and then on a refused connection. The
 * database tests share the working folder and connections that TestWork.prepare sets up once per
 * run.
 */
package reusableLibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class actionKeywordTest {

	actionKeyword keywordLib = new actionKeyword();

	@Test
	void formulacalcRunsTheNamedFormula() {
		// The long date October 14, 2019 with parameters 0, -1 and +1 comes back one month earlier
		// and one day later, as 2019-09-15, while sdate only reformats it.
		assertEquals("2019-09-15", keywordLib.formulacalc("caldate", new String[] { "October 14, 2019", "0", "-1", "+1" }));
		assertEquals("2019-10-14", keywordLib.formulacalc("sdate", new String[] { "October 14, 2019" }));
		// glnum reads no parameters, so null is accepted here.
		assertTrue(keywordLib.formulacalc("glnum", null).startsWith("TGL_"));
		IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class, () -> keywordLib.formulacalc("nodate", null));
		assertTrue(unknown.getMessage().contains("nodate"));
	}

	@Test
	void extcustomerCreatesTheCustomerOnceInElcm() throws Exception {
		Properties prop = TestWork.prepare();
		// Run-time data is filed under driverTest's static run name, so these settings are made
		// before any row is written.
		driverTest.executedBy = "USER001";
		driverTest.runName = "extcustomer";
		driverTest.isExecution = "true";
		driverTest.isDelete = "false";
		// HARD_ASSERT is Y, so a refused customer comes back as FAIL rather than SOFTFAIL; the
		// four pipe-separated parts are resolved one by one, and only the first refers to run
		// data.
		TestWork.sql("INSERT INTO SCN_STEPS_AUTOMATION (SCN_ID, STEP_SEQUENCE, FIELD_NAME, KEYWORD, SKIP_STEP, HARD_ASSERT, DATA) VALUES (?, 1, 'customer', 'extcustomer', 'N', 'Y', ?)",
				"EXT1", "{\"DS1\":\"VAR:custno|Corporate|Acme Ltd|ACME\"}");
		generic_library genericLib = new generic_library();
		ResultSet step = genericLib.get_scenario_steps("EXT1", "DS1", null, null);
		step.first();
		// C100 is what VAR:custno resolves to; brdate is expected to become the row's
		// MAKER_DT_STAMP, 2024-03-05.
		genericLib.insert_run_data("EXT1", "brdate", "March 5, 2024", 1);
		genericLib.insert_run_data("EXT1", "custno", "C100", 1);

		// A null driver is enough because the extcustomer keyword never looks up an element.
		assertTrue(keywordLib.step_by_step_executor(null, step, null, "DS1", 1).startsWith("SUCCESS: "));
		// Creating the same customer number again is expected to be refused with a status that
		// mentions Warning.
		String second = keywordLib.step_by_step_executor(null, step, null, "DS1", 1);
		assertTrue(second.startsWith("FAIL: ") && second.contains("Warning"), second);

		try (Statement stmt = dbRepository.conn2.createStatement()) {
			ResultSet rs = stmt.executeQuery("SELECT * FROM STZM_CORE_CUSTOMER");
			assertTrue(rs.next());
			assertEquals("C100", rs.getString("CUSTOMER_NO"));
			// The type part Corporate is stored as the single letter C.
			assertEquals("C", rs.getString("CUSTOMER_TYPE"));
			assertEquals(Date.valueOf("2024-03-05"), rs.getDate("MAKER_DT_STAMP"));
			assertEquals(prop.getProperty("elcm_userId"), rs.getString("MAKER_ID"));
			assertTrue(rs.getString("ADDRESS_LINE3") != null && rs.getString("ADDRESS_LINE4") != null);
			assertTrue(!rs.next(), "one row only");
		}
	}

	@Test
	void apiStepFailsOnAWrongValueAndOnAnUnreachableHost() throws Exception {
		TestWork.prepare();
		driverTest.executedBy = "USER001";
		// Port 0 lets the system pick a free port; the handler answers every path with status 200
		// and id 5.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "{\"id\":5}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// DATA is an empty object, so the DS1 value handed to APITesting is the empty string.
		TestWork.sql("INSERT INTO SCN_STEPS_AUTOMATION (SCN_ID, STEP_SEQUENCE, FIELD_NAME, KEYWORD, SKIP_STEP, HARD_ASSERT, DATA) VALUES ('API1', 1, 'customer', 'api', 'N', 'Y', '{}')");
		// The expected status 200 matches but the expected id 6 does not, so the first call fails
		// on the value.
		TestWork.sql("INSERT INTO API (SCN_ID, STEP_ID, REQUEST_TYPE, URI, VARIABLES, AUTH_TYPE, AUTH_DATA, HEADER_DATA, REQUEST_BODY_DATA, RESPONSE_VERIFICATION, RESPONSE_RETRIEVE) VALUES ('API1', '1', 'GET', ?, '', '{}', '{}', '{}', '{}', ?, '{}')",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/customer", "{\"status_code\":200,\"id\":6}");
		generic_library genericLib = new generic_library();
		ResultSet step = genericLib.get_scenario_steps("API1", "DS1", null, null);
		step.first();
		ResultSet api = genericLib.get_api_steps("API1", "1");
		api.first();

		String wrongValue = keywordLib.step_by_step_executor(null, step, api, "DS1", 1);
		assertTrue(wrongValue.startsWith("FAIL: ") && wrongValue.contains("Expected value: 6, actual value: 5"), wrongValue);
		// With the server stopped the same request cannot connect, and the error still comes back
		// as a FAIL.
		server.stop(0);
		String unreachable = keywordLib.step_by_step_executor(null, step, api, "DS1", 1);
		assertTrue(unreachable.startsWith("FAIL: ") && unreachable.contains("Connection refused"), unreachable);
	}
}
