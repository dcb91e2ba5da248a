/*
 * Reads a run chart and scenario steps from a database, stores and reads per-scenario run-time
 * variables, inserts generated external customer rows into a second database, launches browsers
 * and creates HTML reports. init_execution must run first: it loads prop and opens the main
 * connection that every query method uses through dbRepository.conn. get_scenario_steps stores the
 * dataset ID in a static field, and insert_run_data, get_run_data and select_run_data filter on
 * it, so it must be called for a scenario before that scenario's run-time data is written or read.
 * Query methods print SQL errors and return null or an empty map instead of throwing.
 */
package reusableLibrary;

import com.aventstack.extentreports.ExtentReports;
import com.aventstack.extentreports.ExtentTest;
import com.aventstack.extentreports.reporter.ExtentSparkReporter;
import com.github.javafaker.Faker;
import com.github.javafaker.service.FakeValuesService;
import com.github.javafaker.service.RandomService;

import java.io.IOException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import lombok.SneakyThrows;

import org.openqa.selenium.WebDriver;

public class generic_library {

	public static String scenario_name;
	public static String scenario_desc;
	/**
	 * Static, so the value set by the latest get_scenario_steps call is shared by every instance
	 * and used as the DATASET_ID filter in the run-data methods.
	 */
	private static String dataSetID;
	private static String executedBy;

	/**
	 * Set from the execution-day argument of get_scenario_steps.
	 */
	public static String exeDay;

	public static int stepCnt;

	public static String stepDesc;
	util utilLib = new util();
	
	public static ExtentTest scenarioTest;

	private static String runName;

	private static configReader configReaderInstance;
	public static Properties prop;

	private driverFactory driverFactory;
	public WebDriver driver;
	public ExtentSparkReporter sparkReport;
	public ExtentReports testReport;


	/**
	 * Returns the selected run-chart rows, or null when the query could not be prepared or
	 * executed.
	 */
	public static ResultSet init_execution(String tag, String executedByName) throws IOException {

		configReaderInstance = new configReader();	

		prop = configReaderInstance.init_prop();

		//Get the Run chart
		dbRepository dbRepository = new dbRepository();
		System.out.println("startup - creating DB connection");
		dbRepository.init_dbConnection(prop);

		//Prepare the test batch
		ResultSet rs = prepare_testbatch(tag, executedByName);
		if (rs == null) {
			return null;
		}

		int rowCount = 0;
		try {
			// This works only because the statement was prepared scroll-insensitive; for three
			// selected rows getRow() then returns 3.
			rs.last();    // moves cursor to the last row
			rowCount = rs.getRow();
			if (rowCount>0) {
				// driverTest cleanup runs only when at least one row is selected.
				driverTest.reportFolderCleanup();
				System.out.println("TOTAL NO.OF SCENARIOS SELECTED FOR EXECUTION : "+rowCount); 
			}
			// Leaves the cursor on the first row, not before it, so the caller must read the
			// current row before calling next(); with no rows first() returns false and there is
			// nothing to read.
			rs.first();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return rs;

	}

	/**
	 * Selects rows flagged EXECUTE = 'Y' whose TAG contains the given tag, ordered by
	 * EXECUTION_SEQUENCE and optionally limited to one EXECUTED_BY value.
	 */
	public static ResultSet prepare_testbatch(String TAG, String executedByName)
	{
		/*
        In this method the run chart details are read from the database on every scenario execution start. */

		String sql = "SELECT * FROM RUNCHART WHERE EXECUTE = 'Y' AND "
				+ (executedByName == null || executedByName.trim().isEmpty() ? "1=1" : "EXECUTED_BY = ?")
				+ " AND TAG LIKE ? ORDER BY EXECUTION_SEQUENCE";

		PreparedStatement stmt = null;
		try {
			stmt = dbRepository.conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

		ResultSet rs = null;
		try {
			// Placeholder positions shift with the filter: for name "qa1" and tag "smoke",
			// parameter 1 is "qa1" and parameter 2 is "%smoke%"; a null or blank name puts "1=1"
			// in the SQL and makes "%smoke%" parameter 1.
			int index = 1;
			if (executedByName != null && !executedByName.trim().isEmpty()) {
				stmt.setString(index++, executedByName);
			}
			// Wrapping the tag in % wildcards means "smoke" also matches a TAG value such as
			// "@smoke,@regression", and any % or _ inside the tag acts as a wildcard too.
			stmt.setString(index, "%" + TAG + "%");
			rs = stmt.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rs;
	}

	/**
	 * Returns only the steps with SKIP_STEP = 'N', ordered by function, iteration and step
	 * sequence.
	 */
	public ResultSet get_scenario_steps(String SCN_ID, String dataSetID, String module, String ExeTodayAs) {

		String sql = "SELECT SCN_ID, FUNC_NAME, STEP_SEQUENCE, STEP_DESCRIPTION, SCREEN_NAME, FIELD_NAME, KEYWORD, FIELD_TYPE, LOCATOR, SKIP_STEP, SKIP_SS, HARD_ASSERT, DATA FROM SCN_STEPS_AUTOMATION WHERE SCN_ID = ? AND SKIP_STEP='N' ORDER BY SCN_ID ASC, FUNC_SEQUENCE ASC, ITERATION ASC, ITERATION_SEQUENCE ASC, STEP_SEQUENCE ASC";

		PreparedStatement stmt = null;
		try {
			stmt = dbRepository.conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

		//To get the dataset ID and execution days from the class from where it is called
		generic_library.dataSetID = dataSetID;
		// Both static values are set before the query runs, so they change even if the query then
		// fails.
		generic_library.exeDay = ExeTodayAs;
		ResultSet rs = null;
		try {
			stmt.setString(1, SCN_ID);
			rs = stmt.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rs;
	}

	/**
	 * Returns the API rows that match both the scenario and step ID, or null if the statement
	 * cannot be prepared.
	 */
	public ResultSet get_api_steps(String SCN_ID, String STEP_ID) {

		String sql = "select * from API where SCN_ID = ? and STEP_ID = ?";

		PreparedStatement stmt = null;
		try {
			stmt = dbRepository.conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

		ResultSet rs = null;
		try {
			stmt.setString(1, SCN_ID);
			stmt.setString(2, STEP_ID);
			rs = stmt.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rs;
	}

	@SneakyThrows
	public void insert_run_data(String SCN_ID, String VARIABLE_NAME, String DATA, int ITERATION) {
	    String checkQuery = "SELECT COUNT(*) FROM RUN_TIME_DATA WHERE SCN_ID = ? AND VARIABLE_NAME = ? AND EXECUTED_BY = ? AND DATASET_ID = ? AND RUN_NAME = ? AND ITERATION = ?";
	    String insertQuery = "INSERT INTO RUN_TIME_DATA (SCN_ID, VARIABLE_NAME, DATA, EXECUTED_BY, DATASET_ID, RUN_NAME, ITERATION, IS_EXECUTION, DO_NOT_DELETE, EXECUTED_DATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, SYSTIMESTAMP)";
	    String updateQuery = "UPDATE RUN_TIME_DATA SET DATA = ?, IS_EXECUTION = ?, DO_NOT_DELETE = ?, EXECUTED_DATE = SYSTIMESTAMP WHERE SCN_ID = ? AND VARIABLE_NAME = ? AND EXECUTED_BY = ? AND DATASET_ID = ? AND RUN_NAME = ? AND ITERATION = ?";

	    // Run settings taken from the current driver run
	    executedBy = driverTest.executedBy;
	    // Only the exact string "true" becomes "Y"; "TRUE" or "yes" become "N".
	    String isExecution = driverTest.isExecution.equals("true") ? "Y" : "N";
	    String isDeleted = driverTest.isDelete.equals("true") ? "Y" : "N";

	    try (
	        PreparedStatement checkStmt = dbRepository.conn.prepareStatement(checkQuery);
	        PreparedStatement insertStmt = dbRepository.conn.prepareStatement(insertQuery);
	        PreparedStatement updateStmt = dbRepository.conn.prepareStatement(updateQuery)
	    ) {
	        checkStmt.setString(1, SCN_ID);
	        checkStmt.setString(2, VARIABLE_NAME);
	        checkStmt.setString(3, executedBy);
	        checkStmt.setString(4, dataSetID);
	        checkStmt.setString(5, driverTest.runName);
	        checkStmt.setInt(6, ITERATION);
	        ResultSet rs = checkStmt.executeQuery();

	        // Any count above zero takes the update path, so if duplicate key rows already exist,
	        // all of them are updated.
	        if (rs.next() && rs.getInt(1) > 0) {
	            // Record exists, update it
	            updateStmt.setString(1, DATA.trim());
	            updateStmt.setString(2, isExecution);
	            updateStmt.setString(3, isDeleted);
	            updateStmt.setString(4, SCN_ID);
	            updateStmt.setString(5, VARIABLE_NAME);
	            updateStmt.setString(6, executedBy);
	            updateStmt.setString(7, dataSetID);
	            updateStmt.setString(8, driverTest.runName);
	            updateStmt.setInt(9, ITERATION);
	            updateStmt.executeUpdate();
	        } else {
	            // Record does not exist, insert a new one
	            insertStmt.setString(1, SCN_ID);
	            insertStmt.setString(2, VARIABLE_NAME);
	            insertStmt.setString(3, DATA.trim());
	            insertStmt.setString(4, executedBy);
	            insertStmt.setString(5, dataSetID);
	            insertStmt.setString(6, driverTest.runName);
	            insertStmt.setInt(7, ITERATION);
	            insertStmt.setString(8, isExecution);
	            insertStmt.setString(9, isDeleted);
	            insertStmt.executeUpdate();
	        }
	    } catch (SQLException e) {
	        e.printStackTrace();
	        throw e;
	    }
	}
		
	/**
	 * Takes customer number, type, name and short name from indexes 0 to 3 of the list, adds
	 * random address fields and uses the run-time variable "brdate" as the maker and checker date.
	 * Returns "Success" after an inserted row, "Warning" if the number already exists, and "Fail"
	 * when the insert affects no row or throws.
	 */
	@SneakyThrows
	public String insert_extCustomer(String SCN_ID, List<String> customerDetailsList) throws SQLException {
		
		configReaderInstance = new configReader();	

		prop = configReaderInstance.init_prop();
		String status = "Fail";
		Map<String, String> get_scenario_test_data = get_run_data(SCN_ID);
		
		 // Set up formatters
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("MMMM d, yyyy");
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        
        // Fetch values from customerDetailsList
        String customerNo = customerDetailsList.get(0);
        String customerType = customerDetailsList.get(1);
        String customerName = customerDetailsList.get(2);
        String shortName = customerDetailsList.get(3);
        // brdate must match "MMMM d, yyyy" (full month name, unpadded day, four-digit year); a
        // missing value makes LocalDate.parse throw. It is reformatted to yyyy-MM-dd because
        // Date.valueOf needs that form.
        String dateString = get_scenario_test_data.get("brdate");
       
        //To change customer type code
        if(customerType.toUpperCase().equals("CORPORATE")) {
        	customerType = "C";  
        } else if(customerType.toUpperCase().equals("INDIVIDUAL")) {
        	customerType = "I";
        } else if(customerType.toUpperCase().equals("BANKS")) {
        	customerType = "B";
        }

		 String formattedDate = LocalDate.parse(dateString, inputFormatter).format(outputFormatter);
	     
	     String userID = configReader.prop.getProperty("elcm_userId").toString();
		
		 Locale en_IND = new Locale("en-IND");
	     Faker faker = new Faker(en_IND);
	     FakeValuesService fakeValuesService = new FakeValuesService(en_IND, new RandomService());
	     
	     String address_line1 = faker.address().streetAddress();
         String address_line2 = faker.address().secondaryAddress();
         String address_line3 = faker.address().city();
         String address_line4 = faker.address().state();
         // Six random digits kept as a string, so leading zeros survive.
         String pincode = fakeValuesService.regexify("[0-9]{6}");
	     
		// The second connection is opened on demand, or reopened if closed, before the existence
		// check that needs it.
		if(dbRepository.conn2 == null || dbRepository.conn2.isClosed()) {
			dbRepository.init_elcmDbConnection(prop);
		}
		
		// A duplicate customer number returns before any insert is attempted.
		if (customerExistsInTable(customerNo)) {
            System.out.println("Warning: Customer already exists. Insertion skipped.");
            return "Warning";
        }

		// SQL INSERT query to insert the new external customer record.
		String sqlCustomer = "INSERT INTO STZM_CORE_CUSTOMER (SOURCE_SYSTEM, SOURCE_SYSTEM_CUST_NO, CUSTOMER_NO, HOST_CODE, CUSTOMER_TYPE, CUSTOMER_NAME1, SHORT_NAME, ADDRESS_LINE1, ADDRESS_LINE2, ADDRESS_LINE3, ADDRESS_LINE4, PINCODE, COUNTRY, LANGUAGE, NATIONALITY, DECEASED, FROZEN, WHEREABOUTS_UNKNOWN, RM_ID, SANCTIONS_CHECKS_REQUIRED, RECORD_STAT, AUTH_STAT, MOD_NO, MAKER_ID, MAKER_DT_STAMP, CHECKER_ID, CHECKER_DT_STAMP, ONCE_AUTH, ACCESS_GROUP, IS_FORGOTTEN, STAFF) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try (PreparedStatement pstmt = dbRepository.conn2.prepareStatement(sqlCustomer)) {
			pstmt.setString(1, "ELCM");
			pstmt.setString(2, customerNo);
			pstmt.setString(3, customerNo);
			pstmt.setString(4, "HOST1");
			pstmt.setString(5, customerType);
			pstmt.setString(6, customerName);
			pstmt.setString(7, shortName);
			pstmt.setString(8, address_line1);
			pstmt.setString(9, address_line2);
			pstmt.setString(10, address_line3);
			pstmt.setString(11, address_line4);
			pstmt.setString(12, pincode);
			pstmt.setString(13, "IN");
			pstmt.setString(14, "ENG");
			pstmt.setString(15, "IN");
			pstmt.setString(16, "N");
			pstmt.setString(17, "N");
			pstmt.setString(18, "N");
			// RM_ID and ACCESS_GROUP are bound as SQL NULL; maker and checker both get the
			// configured user ID and the brdate value.
			pstmt.setNull(19, java.sql.Types.NULL);
			pstmt.setString(20, "N");
			pstmt.setString(21, "O");
			pstmt.setString(22, "A");
			pstmt.setInt(23, 1);
			pstmt.setString(24, userID);
			pstmt.setDate(25, Date.valueOf(formattedDate));
			pstmt.setString(26, userID);
			pstmt.setDate(27, Date.valueOf(formattedDate));
			
			pstmt.setString(28, "Y");
			pstmt.setNull(29, java.sql.Types.NULL);
			pstmt.setString(30, "N");
			pstmt.setString(31, "N");

			System.out.println("SQL: "+pstmt);
			int success = pstmt.executeUpdate();
			if (success > 0) {
				status = "Success";
			    System.out.println("External customer - "+customerNo+" is inserted successfully.");
			}
		} catch (SQLException e) {
			// An insert error is printed but not rethrown, so status stays "Fail".
			e.printStackTrace();
		}
		

		return status;
	}
	
	/**
	 * Counts rows with this customer number on the second connection and returns true when there
	 * is at least one; errors are printed and rethrown.
	 */
	@SneakyThrows
	private boolean customerExistsInTable(String customerNo) throws SQLException {
        String sql = "SELECT COUNT(*) FROM STZM_CORE_CUSTOMER WHERE CUSTOMER_NO = ?";
        try (PreparedStatement pstmt = dbRepository.conn2.prepareStatement(sql)) {
            pstmt.setString(1, customerNo);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
        return false;
    }

	/**
	 * Maps VARIABLE_NAME to DATA for every run-time row of the scenario, the current executor and
	 * the static dataset ID. An empty map means nothing matched or the statement could not be
	 * prepared.
	 */
	public Map<String, String> get_run_data(String SCN_ID) {
		Map<String, String> runDataMap = new HashMap<>();
		String sql = "select * from RUN_TIME_DATA where SCN_ID = ? AND EXECUTED_BY = ? AND DATASET_ID = ?";
		PreparedStatement stmt = null;
	    try {
			stmt = dbRepository.conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException e) {
			e.printStackTrace();
			return runDataMap;
		}
	    executedBy = driverTest.executedBy;
	    System.out.println("Inside get_run_data :"+executedBy+" - "+dataSetID);
	    ResultSet rs = null;
	    try {
	        stmt.setString(1, SCN_ID);
	        stmt.setString(2, executedBy);
	        stmt.setString(3, dataSetID);
	        rs = stmt.executeQuery();
	        while (rs.next()) {
	            // Each row maps a variable name to its stored value
	            String key = rs.getString("VARIABLE_NAME");
	            String value = rs.getString("DATA");
	            // The query does not filter on RUN_NAME or ITERATION, so a variable stored for
	            // several runs or iterations keeps the value of whichever row the database returns
	            // last.
	            runDataMap.put(key, value);
	        }
	        stmt.close();
	    } catch (SQLException e) {
	        e.printStackTrace();
	    }
	    return runDataMap;
	}

	/**
	 * Returns an open result set holding DATA for one variable, or null if the statement cannot be
	 * prepared. The caller must call next() before reading.
	 */
	public ResultSet select_run_data(String SCN_ID, String VARIABLE_NAME) {
		String sql = "SELECT DATA FROM RUN_TIME_DATA WHERE SCN_ID = ? AND VARIABLE_NAME = ? AND EXECUTED_BY = ? AND DATASET_ID = ?";
		PreparedStatement stmt = null;
		try {
			stmt = dbRepository.conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		executedBy = driverTest.executedBy;
		System.out.println("Inside get_run_data :"+executedBy+" - "+dataSetID);
		ResultSet rs = null;
		try {
			stmt.setString(1, SCN_ID);
			stmt.setString(2, VARIABLE_NAME);
			stmt.setString(3, executedBy);
			stmt.setString(4, dataSetID);
			rs = stmt.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rs;
	}

	/**
	 * Unlike the run-data lookups, COMMON_DATA is not filtered by scenario, executor or dataset.
	 */
	public ResultSet select_common_data(String VARIABLE_NAME) {
		String sql = "SELECT DATA FROM COMMON_DATA WHERE VARIABLE_NAME = ?";
		PreparedStatement stmt = null;
		try {
			stmt = dbRepository.conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		ResultSet rs = null;
		try {
			stmt.setString(1, VARIABLE_NAME);
			rs = stmt.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rs;
	}


	public WebDriver launch_Browser() {

		return launchBrowser();
	}

	/**
	 * Reads the browser name from configReader.prop, which must already be loaded (init_execution
	 * does this), and passes it to a new driverFactory on each call.
	 */
	public WebDriver launchBrowser() {

		// Browser name is read from the config file
		String browserName = configReader.prop.getProperty("browser");

		driverFactory = new driverFactory();
		return driverFactory.init_driver(browserName);
	}

	public void quitBrowser(WebDriver driver) {
	}

	public ExtentReports create_new_report()
	{
		testReport = new ExtentReports();
		String rootFolder = System.getProperty("user.dir"); 
		// The file name uses the epoch second, so two reports created in the same second get the
		// same path.
		long unix_time = Instant.now().getEpochSecond();
		sparkReport = new ExtentSparkReporter(rootFolder+"/logs/Scenario_Wise_Reports/testReport_"+unix_time+".html");
		testReport.attachReporter(sparkReport);
		return testReport;
	}

}
