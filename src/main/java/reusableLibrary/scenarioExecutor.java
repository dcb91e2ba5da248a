/*
 * Runs one run-chart scenario as a Runnable. The constructor copies scenario ID, dataset,
 * description, tag and iteration count from the current result-set row, and run() passes them to
 * start_execution. That method fetches the steps, launches a browser, creates an Extent test, runs
 * the steps through stepExecutor and calls saveJSONReport. It then always removes the test from
 * ExtentFactory, flushes the report and quits the browser.
 */
package reusableLibrary;

import com.aventstack.extentreports.ExtentReports;
import com.aventstack.extentreports.ExtentTest;

import java.sql.ResultSet;

import org.openqa.selenium.WebDriver;

public class scenarioExecutor implements Runnable
{
	private String sce_id;
	private String ds_id;
	private String module;
	private String sce_desc;
	private String tag;
	private String executionDay;
	private String iterator;

	private  ExtentTest scenarioTest;	
	private ResultSet rs;
	private WebDriver driver;
	private ExtentReports testReport;

	/**
	 * Construct this while the result set is on the wanted row, because columns are read at once;
	 * a read failure is printed and leaves the fields null.
	 */
	public scenarioExecutor(ResultSet rs,ExtentReports testReport) {

		try {
			sce_id = rs.getString("SCN_ID");
			ds_id = rs.getString("DATASET_ID");
			sce_desc = rs.getString("SCN_DESCRIPTION");
			tag = rs.getString("TAG");
			iterator = rs.getString("ITERATION_COUNT");
			this.rs = rs;
			this.scenarioTest = null;
			this.driver = null;
			this.testReport = testReport;

		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void start_execution(String sce, String desc, String dataSetID, ResultSet rs) {
		
		generic_library library = new generic_library();
		stepExecutor stepexe = new stepExecutor();
		CucumberJsonGeneration cucumberJsonGeneration = new CucumberJsonGeneration();
		ResultSet scenariosteps = library.get_scenario_steps(sce, dataSetID, module, executionDay);

		try {
			driver = library.launch_Browser();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			scenarioTest = testReport.createTest(sce_id, sce_desc);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		try {
			ExtentFactory.getInstance().setExtent(scenarioTest);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		
		 // Report cleanup and driver.quit() happen even when no steps were fetched or a step run throws.
		 try {
		 if(scenariosteps != null) {
			 
			// Fill tag, scenario details and scenario id in CucumberJsonReports
					cucumberJsonGeneration.addScenarioAndTagDetails(sce_id, sce_desc, tag);
			
			// ITERATION_COUNT is parsed here, so a null or non-numeric value throws before any
			// step runs; the finally block still cleans up.
			stepexe.stepExecution(driver, scenariosteps, cucumberJsonGeneration, dataSetID, Integer.parseInt(iterator));
			
			//Call Cucumber Json Report here
			cucumberJsonGeneration.saveJSONReport();
		 }
		 } finally {
			ExtentFactory.getInstance().removeExtentObject();
			testReport.flush();
			if (driver != null) {
				driver.quit();
			}
		}
	}

	@Override
	public void run() {

		start_execution(sce_id, sce_desc, ds_id, rs);

		System.out.println("end of thread");

	}
}
