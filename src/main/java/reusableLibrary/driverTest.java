package reusableLibrary;

import com.aventstack.extentreports.ExtentReports;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class driverTest {
	public static int thCnt;
	public static String tagRun;
	public static String executedBy;
	public static String executionType;
	private static configReader configReaderInstance;
	public static Properties prop;
	public static String runName;
	public static String isExecution;
	public static String isDelete;

	public static void main(String[] args) throws InterruptedException, IOException {
		driverTest driverTest = new driverTest();
		driverTest.trigger_execution(args);

	}

	public void trigger_execution(String[] args) throws InterruptedException, IOException {

		// These run settings are fixed here, and the args passed in are not used.
		tagRun = "regression"; // Tag to be executed (eg. cws, MI)
		executedBy = "USER001"; // user name
		executionType = "S"; // P=parallel execution, S=serial execution
		runName = String.valueOf(Instant.now().toEpochMilli());
		isExecution = "true";
		isDelete = "false";

		int numberOfThread = 1;

		// Define the maximum number of threads
		if (executionType.toLowerCase().equals("s")) {
			numberOfThread = 1;
		} else if (executionType.toLowerCase().equals("p")) {
			numberOfThread = 2;
		}

		// Counter to track the number of active threads
		int cnt = 0;
		int totalCnt = 0;
		int actExecCnt = 1;

		List<Thread> threads = new ArrayList<Thread>();

		// Initializa req objects
		generic_library generic_library = new generic_library();

		// The cursor is moved with last, first and isLast, so the ResultSet must be scrollable.
		ResultSet rs = generic_library.init_execution(tagRun, executedBy);
		if (rs != null) {

			// Main loop to create and manage threads
			try {

				// In parallel mode thCnt counts slots taken, starting at 0; in serial mode it
				// stays at 1 so the slot check below always passes.
				if (numberOfThread > 1) {
					thCnt = 0;
				} else if (numberOfThread == 1) {
					thCnt = 1;
				}

				// Move the cursor to the last row to get the number of scenarios
				rs.last();
				int totscn = rs.getRow();
				// first move the cursor to first row
				rs.first();

				// actExecCnt is set to 0 once the last row has been started, which ends the loop
				// at the next free slot.
				actExecCnt = totscn;

				if (actExecCnt > 0) {

					while (true) {

						if (numberOfThread > 1) {
							thCnt = thCnt + 1;
						}

						totalCnt = totalCnt + 1;

						// Start a new thread if there are available thread slots
						if (thCnt <= numberOfThread) {

							// All threads share the same rs, and rs.next below moves it after the
							// thread starts, so scenarioExecutor must read the row it needs before
							// that point.
							String scnNum = rs.getString("SCN_ID");

							// extent report should initiate in main class and thread class
							ExtentReports extentReports = ExtentReportNG.setupExtentReport(scnNum);

							// Create a new task (Runnable instance)
							Runnable task = new scenarioExecutor(rs, extentReports);
							// Create a new thread and pass the task to it
							Thread thread = new Thread(task);

							thread.setName(scnNum);

							// Start the thread
							// Delay of 2 seconds
							Thread.sleep(2000);

							thread.start();
							threads.add(thread);

							if (rs.isLast()) {
								actExecCnt = 0;
							}

							rs.next();

						} else {
							if (numberOfThread > 1) {
								thCnt = thCnt - 1;
							}
						}

						// Wait until a thread slot is free
						while (true) {
							// Check if any threads have finished
							cnt = 0; // Reset counter
							for (Thread thread : threads) {
								if (thread.isAlive()) {
									cnt++; // Increment counter if thread is still alive
								}
							}

							// Wait for a short period before checking again
							Thread.sleep(1000);

							if (cnt < numberOfThread) {
								if (numberOfThread > 1) {
									thCnt = thCnt - 1;
								}

								// Reports are built only once every thread has been joined,
								// because the HTML edits and file moves below act on everything
								// the threads wrote.
								if (actExecCnt == 0 || totalCnt >= totscn) {

									for (Thread thread : threads) {

										// wait for thread to end
										thread.join();
										System.out.println("All threads closed ");
									}

									Date date = new Date();
									Timestamp timestamp = new Timestamp(date.getTime());
									System.out.println(timestamp + " - Automation Summary Report generation is in progess!!! ");

									// The order matters: the cucumber report must exist before its
									// overview page is moved and renamed to
									// TestExecutionReport.html, and the dashboard link added
									// earlier points to that name.
									CucumberReportGeneration.generateCucumberReport();
									modifyExtentHTML();
									cucumberHTMLFileMover();

									Date date1 = new Date();
									Timestamp timestamp1 = new Timestamp(date1.getTime());
									System.out.println(timestamp1 + " - Automation Summary Report generated successfully!!! ");

									return;
								}

								break;
							}
						}

					}

				} else {
					System.out.println("No scenarios to execute");
				}

			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				// Closing the statement closes rs too; each thread copied its row when it was made.
				try {
					rs.getStatement().close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

		} else {
			System.out.println("No scenario to execute...");
		}

	}

	public static void modifyExtentHTML() throws IOException {

		// Directory containing HTML files
		File directory = new File("./reports/cucumber-html-reports/scenario_wise_reports/");

		// listFiles returns null when the directory is missing, and then no file is changed.
		File[] htmlFiles = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".html"));

		if (htmlFiles != null) {
			for (File file : htmlFiles) {
				try {
					// Load the HTML file
					Document doc = Jsoup.parse(file, "UTF-8");

					// Remove the search bar elements
					Elements searchBarElements = doc.select("ul.nav-left li.search-box, ul.nav-left li.search-input");
					searchBarElements.remove();

					// Add the link to the dashboard
					String linkScript = "<a href='"
							+ computeRelativePath(file, "./reports/cucumber-html-reports/TestExecutionReport.html")
							+ "' class='badge badge-primary'>Dashboard</a>";

					// Select the nav-left element and append the link
					Element navLeft = doc.select("ul.nav-left").first();
					// The link is built from a separate parse; if there is no ul.nav-left, the
					// file is saved without it.
					Element linkElement = Jsoup.parse(linkScript).select("a").first();
					if (navLeft != null) {
						navLeft.appendChild(linkElement);
					}

					// Save the modified HTML file
					FileUtils.writeStringToFile(file, doc.outerHtml(), "UTF-8");

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Gives the target relative to the folder of currentFile, with forward slashes. Example: for a
	 * file in scenario_wise_reports, the result is "../TestExecutionReport.html".
	 */
	public static String computeRelativePath(File currentFile, String targetPath) {
		// Get absolute paths
		String currentFileAbsolute = currentFile.getParentFile().getAbsolutePath();
		String targetAbsolute = new File(targetPath).getAbsolutePath();

		// Compute relative path
		Path baseDir = Paths.get(currentFileAbsolute);
		Path targetDir = Paths.get(targetAbsolute);

		return baseDir.relativize(targetDir).toString().replace("\\", "/");
	}

	public static void cucumberHTMLFileMover() {
		String sourceDir = "./reports/cucumber-html-reports/";
		String destDir = "./reports/cucumber-html-reports/others/";
		String specialFile = "overview-features.html";

		Path sourcePath = Paths.get(sourceDir);
		// A missing overview-features.html makes the final move throw, which is only logged.
		if (!Files.exists(sourcePath) || !Files.isDirectory(sourcePath)) {
			System.err.println("Source directory does not exist or is not a directory.");
			return;
		}

		// Ensure the destination directory exists
		Path destPath = Paths.get(destDir);
		if (!Files.exists(destPath)) {
			try {
				Files.createDirectories(destPath);
			} catch (IOException e) {
				System.err.println("Error creating the destination directory: " + e.getMessage());
				return;
			}
		}

		try (Stream<Path> listing = Files.list(sourcePath)) {

			// Move all .html files except the special file
			List<Path> htmlFiles = listing
					.filter(path -> path.getFileName().toString().toLowerCase().endsWith(".html"))
					.filter(path -> !path.getFileName().toString().equals(specialFile)).collect(Collectors.toList());

			for (Path htmlFile : htmlFiles) {
				Path target = destPath.resolve(htmlFile.getFileName());
				Files.move(htmlFile, target, StandardCopyOption.REPLACE_EXISTING);
			}

			Path specialFileSource = sourcePath.resolve(specialFile);
			Path destSpecial = sourcePath.resolve("TestExecutionReport.html");
			Files.move(specialFileSource, destSpecial, StandardCopyOption.REPLACE_EXISTING);

		} catch (IOException e) {
			System.err.println("Error moving files: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public static void reportFolderCleanup() throws IOException {
		Date date = new Date();
		Timestamp timestamp = new Timestamp(date.getTime());
		System.out.println(timestamp + " Backup report folders and files started");

		// Path to the reports folder
		String reportsFolderPath = "./reports/";

		// Check if the reports folder exists
		File reportsFolder = new File(reportsFolderPath);

		// The whole reports folder is copied and then deleted, and mkdirs below creates it again
		// empty.
		if (reportsFolder.exists()) {
			// Backup and delete folder contents
			backupAndDeleteFolder(reportsFolderPath);
		}

		// Ensure the folder is created if it doesn't exist
		reportsFolder.mkdirs();

		// Remove old backup folders beyond the configured number of backups
		cleanUpOldBackups();

		Date date1 = new Date();
		Timestamp timestamp1 = new Timestamp(date1.getTime());
		System.out.println(timestamp1 + " Backup report folders and files completed");
	}

	public static void backupAndDeleteFolder(String folderPath) throws IOException {
		// Backup folder
		String backupFolderPath = "./reports_backup/backup_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		Files.createDirectories(Paths.get(backupFolderPath));

		// Copy files to backup
		File folder = new File(folderPath);
		if (folder.exists()) {
			FileUtils.copyDirectory(folder, new File(backupFolderPath, folder.getName()));

			// Delete folder contents
			deleteFolderContents(folderPath);
		}
	}

	private static void deleteFolderContents(String folderPath) throws IOException {
		File folder = new File(folderPath);
		// listFiles returns null for a path that is missing or not a directory, which would throw
		// at the loop.
		File[] files = folder.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				deleteFolderContents(file.getAbsolutePath()); // Recursively delete contents
			} else {
				// The result of delete is ignored; a locked file is left in place and its folder
				// then cannot be removed.
				file.delete();
			}
		}
		folder.delete(); // Delete the folder itself
	}

	public static void cleanUpOldBackups() throws IOException {
		String backupDirPath = "./reports_backup/";

		// List all folders starting with "backup_" in the backup directory
		File backupDir = new File(backupDirPath);
		File[] backupFolders = backupDir.listFiles(
				(dir, name) -> name.startsWith("backup_"));

		if (backupFolders != null) {
			List<File> backupList = new ArrayList<>(Arrays.asList(backupFolders));

			// Sort the folders by last modified date, newest first
			backupList.sort((backup1, backup2) -> -Long.compare(backup1.lastModified(), backup2.lastModified()));

			configReaderInstance=new configReader();
			prop=configReaderInstance.init_prop();
			// Keep only the top (n) most recent backup folders
			for (int i = Integer.parseInt(prop.getProperty("noofreportbackups")); i < backupList.size(); i++) {
				deleteFolderContents(backupList.get(i).getAbsolutePath());
				System.out.println("Backup folder deleted: " + backupList.get(i).getAbsolutePath());
			}
		} else {
			System.out.println("No backup folders found.");
		}
	}
}
