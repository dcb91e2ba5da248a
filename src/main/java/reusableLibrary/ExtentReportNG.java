/*
 * Builds a new Extent Spark HTML report for one scenario, writes it to a time-stamped file and
 * returns the configured ExtentReports object. Each call overwrites the static field, so callers
 * should keep the instance they were given.
 */
package reusableLibrary;

import com.aventstack.extentreports.ExtentReports;
import com.aventstack.extentreports.reporter.ExtentSparkReporter;
import com.aventstack.extentreports.reporter.configuration.Theme;
import com.aventstack.extentreports.reporter.configuration.ViewName;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExtentReportNG {

	static ExtentReports extent;
	
	public static ExtentReports setupExtentReport(String scenarioName) throws IOException
	{

		// Times use hyphens instead of colons, and two calls for one scenario within the same
		// second produce the same file name.
		String rptLocation = "./reports/cucumber-html-reports/scenario_wise_reports/"+scenarioName+"_ExecutionReport_"+new SimpleDateFormat("dd-MM-yyyy HH-mm-ss").format(new Date())+".html";
        ExtentSparkReporter reporter = new ExtentSparkReporter(rptLocation);
        
        // Only the test view is listed in the report's view order.
        reporter.viewConfigurer().viewOrder().as(new ViewName[] {ViewName.TEST});
        
        
		 extent = new ExtentReports();
		 extent.attachReporter(reporter);
		 
		 reporter.config().setDocumentTitle("TEST EXECUTION REPORT");
		 reporter.config().setTheme(Theme.STANDARD);
		 reporter.config().setReportName("TEST EXECUTION REPORT");
		 
		 extent.setSystemInfo("Executed on Environment", "UAT");
		 extent.setSystemInfo("Executed on Browser", "Chrome");
		 extent.setSystemInfo("Executed on OS", System.getProperty("os.name"));
		 extent.setSystemInfo("Executed on Machine", System.getProperty("user.name"));
		 
		return extent;
		
	}
	
}
