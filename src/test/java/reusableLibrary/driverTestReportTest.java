/*
 * Checks the report steps that follow a run: building the Extent and cucumber reports for one
 * scenario, then linking and moving the generated pages, and the cleanup that turns the current
 * reports into a backup and prunes old backups.
 */
package reusableLibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aventstack.extentreports.ExtentReports;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class driverTestReportTest {

	@Test
	void reportsAreBuiltLinkedAndMovedAfterARun() throws Exception {
		TestWork.prepare();
		FileUtils.deleteDirectory(new File("reports"));
		driverTest.tagRun = "regression";
		ExtentReports extent = ExtentReportNG.setupExtentReport("SCN9");
		extent.createTest("SCN9", "Report check").pass("done");
		extent.flush();
		CucumberJsonGeneration json = new CucumberJsonGeneration();
		json.addScenarioAndTagDetails("SCN9", "Report check", "regression");
		json.addStepDetails("url", "Open page", "Passed", 1, "", "SCN9", "SUCCESS: opened");
		json.saveJSONReport();

		CucumberReportGeneration.generateCucumberReport();
		driverTest.modifyExtentHTML();
		driverTest.cucumberHTMLFileMover();

		String overview = FileUtils.readFileToString(new File("reports/cucumber-html-reports/TestExecutionReport.html"), StandardCharsets.UTF_8);
		assertTrue(overview.contains("<title>Execution Report Overview</title>"));
		File[] pages = new File("reports/cucumber-html-reports/scenario_wise_reports").listFiles((dir, name) -> name.endsWith(".html"));
		assertEquals(1, pages.length);
		// The overview links the single scenario page by its scenario id SCN9, and that page links
		// back to the overview with a Dashboard badge.
		assertTrue(overview.contains("href=\"./scenario_wise_reports/" + pages[0].getName() + "\">SCN9<"), "overview links the scenario page");
		assertTrue(FileUtils.readFileToString(pages[0], StandardCharsets.UTF_8).contains("href=\"../TestExecutionReport.html\" class=\"badge badge-primary\">Dashboard</a>"));
		assertTrue(new File("reports/cucumber-html-reports/others").list().length > 0);
		assertTrue(!new File("reports/cucumber-html-reports/overview-features.html").exists());
	}

	@Test
	void cleanupBacksUpReportsAndKeepsTheNewestBackups() throws Exception {
		TestWork.prepare();
		FileUtils.deleteDirectory(new File("reports_backup"));
		for (int i = 1; i <= 3; i++) {
			File old = new File("reports_backup/backup_old" + i);
			old.mkdirs();
			// Ages of 9, 8 and 7 minutes make backup_old3 the newest of the three old backups.
			old.setLastModified(System.currentTimeMillis() - (10 - i) * 60000L);
		}
		FileUtils.writeStringToFile(new File("reports/last.txt"), "last run", StandardCharsets.UTF_8);

		// prepare set noofreportbackups to 2, so once the current reports become a new backup,
		// only that backup and backup_old3 are expected to be kept.
		driverTest.reportFolderCleanup();

		assertEquals(0, new File("reports").list().length);
		String[] kept = new File("reports_backup").list();
		Arrays.sort(kept);
		assertEquals(2, kept.length, Arrays.toString(kept));
		// Sorted by name, the new backup comes first, and it holds the former reports folder with
		// last.txt inside.
		assertEquals("backup_old3", kept[1]);
		assertTrue(new File("reports_backup/" + kept[0] + "/reports/last.txt").exists());
	}
}
