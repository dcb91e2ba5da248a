package reusableLibrary;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

/**
 * The keyword library: runs one row of SCN_STEPS_AUTOMATION in the browser, or as a REST call for
 * the "api" keyword, and reports the outcome as a "SUCCESS: ", "FAIL: " or "SOFTFAIL: " message.
 */
public class actionKeyword {

	generic_library genericLib = new generic_library();
	formulas formulaLib = new formulas();
	util utilLib = new util();

	/**
	 * env is the scenario's DATASET_ID, the key of the step's test data in DATA; windowCount is the
	 * ITERATION of any run-time data the step writes. Never throws: errors become failures.
	 */
	public String step_by_step_executor(WebDriver driver, ResultSet step, ResultSet apiResultSet, String env, Integer windowCount) {
		// Starts as "N" so that a failure while reading the row itself is reported as SOFTFAIL.
		String hardAssert = "N";
		try {
			hardAssert = step.getString("HARD_ASSERT");
			String scnId = step.getString("SCN_ID");
			String keyword = step.getString("KEYWORD").toLowerCase();
			// A DATA with no entry for env gives an empty value. A null DATA makes the constructor
			// throw, so the step fails through the catch below.
			String value = new JSONObject(step.getString("DATA")).optString(env, "");

			if (keyword.equals("api")) {
				// APITesting parses its own "VAR:" format, so the raw value is passed on
				boolean verified = APITesting.apiRequest(apiResultSet, value, windowCount);
				Map<String, Object> responseData = APITesting.getResponseData();
				String message = "Expected status: " + responseData.get("expectedStatus") + ", actual status: "
						+ responseData.get("actualStatus") + "\nExpected value: " + responseData.get("expectedValue")
						+ ", actual value: " + responseData.get("actualValue");
				return verified ? "SUCCESS: " + message : fail(hardAssert, message);
			}

			// The extcustomer value is "number|type|name|short name", and each part is resolved
			List<String> parts = new ArrayList<String>();
			// Only extcustomer values are split here. For other keywords a "|" stays inside the
			// one value, so FORM: parameters reach resolve whole.
			for (String part : keyword.equals("extcustomer") ? value.split("\\|") : new String[] { value }) {
				parts.add(resolve(scnId, part));
			}
			// For example, "VAR:custno|Corporate|Acme Ltd|ACME" becomes "C100|Corporate|Acme
			// Ltd|ACME" when custno holds C100.
			value = String.join("|", parts);

			switch (keyword) {
			case "url":
				driver.get(value);
				break;
			case "input":
				WebElement input = find(driver, step);
				input.clear();
				input.sendKeys(value);
				break;
			case "click":
				find(driver, step).click();
				break;
			case "select":
				new Select(find(driver, step)).selectByVisibleText(value);
				break;
			case "verify":
				String text = find(driver, step).getText();
				// The text must match exactly, with no trimming and no case folding.
				if (!text.equals(value)) {
					return fail(hardAssert, step.getString("FIELD_NAME") + " - expected '" + value + "' but found '" + text + "'");
				}
				break;
			case "store":
				// For store, the value is the variable name, and the element's text becomes its
				// data.
				genericLib.insert_run_data(scnId, value, find(driver, step).getText(), windowCount);
				break;
			case "extcustomer":
				String status = genericLib.insert_extCustomer(scnId, parts);
				if (!status.equals("Success")) {
					return fail(hardAssert, "External customer " + parts.get(0) + " not created: " + status);
				}
				break;
			default:
				return fail(hardAssert, "Unknown keyword: " + keyword);
			}
			return "SUCCESS: " + step.getString("FIELD_NAME") + " - " + keyword + " - " + value;
		} catch (Exception e) {
			// Any exception, including an element that is not found, becomes a failure carrying
			// the exception text, hard or soft as HARD_ASSERT says.
			return fail(hardAssert, e.toString());
		}
	}

	/** Runs the named formula from formulas; formulas.main calls it too. */
	public String formulacalc(String name, String[] parameters) {
		// Parameters may be null for randno and glnum only. sdate reads parameters[0], and caldate
		// takes the whole array.
		switch (name) {
		case "caldate":
			return formulaLib.caldate(parameters);
		case "sdate":
			return formulaLib.sdate(parameters[0]);
		case "randno":
			return formulaLib.randno();
		case "glnum":
			return formulas.glnum();
		default:
			throw new IllegalArgumentException("Unknown formula: " + name);
		}
	}

	/**
	 * Only "Y" in any case makes a failure hard. Null or any other value gives SOFTFAIL.
	 */
	private String fail(String hardAssert, String reason) {
		return ("Y".equalsIgnoreCase(hardAssert) ? "FAIL: " : "SOFTFAIL: ") + reason;
	}

	/** "VAR:name" gives run-time data, else common data; "FORM:name(p1|p2)" gives a formula. */
	private String resolve(String scnId, String value) throws Exception {
		// The scenario's run-time data wins over common data of the same name.
		if (value.startsWith("VAR:")) {
			String name = value.substring(4);
			ResultSet rs = genericLib.select_run_data(scnId, name);
			if (!rs.next()) {
				rs = genericLib.select_common_data(name);
				if (!rs.next()) {
					throw new IllegalArgumentException("No run-time or common data for " + name);
				}
			}
			return rs.getString("DATA");
		}
		if (value.startsWith("FORM:")) {
			// "FORM:caldate(VAR:brdate|0|-1|+1)" gives the name caldate and the parameters
			// VAR:brdate, 0, -1 and +1. Each parameter is resolved in turn, so VAR: works inside.
			String name = value.split("FORM:")[1].split("\\(")[0];
			String[] parameters = null;
			if (value.contains("(")) {
				parameters = value.split("FORM:")[1].split("\\(")[1].split("\\)")[0].split("\\|");
				for (int i = 0; i < parameters.length; i++) {
					parameters[i] = resolve(scnId, parameters[i]);
				}
			}
			return formulacalc(name, parameters);
		}
		return value;
	}

	/** Finds the step's element by LOCATOR, read as FIELD_TYPE says, and highlights it. */
	private WebElement find(WebDriver driver, ResultSet step) throws Exception {
		String locator = step.getString("LOCATOR");
		By by;
		// String.valueOf turns a null FIELD_TYPE into "null", so that type, like any unknown one,
		// is read as XPath.
		switch (String.valueOf(step.getString("FIELD_TYPE")).toLowerCase()) {
		case "id":
			by = By.id(locator);
			break;
		case "name":
			by = By.name(locator);
			break;
		case "css":
			by = By.cssSelector(locator);
			break;
		default:
			by = By.xpath(locator);
		}
		WebElement element = driver.findElement(by);
		utilLib.hilite(driver, element);
		return element;
	}
}
