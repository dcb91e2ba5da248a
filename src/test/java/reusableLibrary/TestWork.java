package reusableLibrary;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Lays out the tests' working folder (surefire's workingDirectory, target/test-work) once per run:
 * the settings, a copy of the database and of the ELCM stand-in script, and the web drivers.
 */
class TestWork {

	static final Path base = Paths.get(System.getProperty("basedir"));
	static Properties prop;

	static synchronized Properties prepare() throws Exception {
		// The method is synchronized and guarded by prop, so folders are wiped and files copied
		// only once per JVM, whichever test class calls first.
		if (prop == null) {
			// These paths are relative to the working folder, not the project.
			for (String folder : new String[] { "reports", "reports_backup", "api_mapping", "stubs" }) {
				FileUtils.deleteQuietly(new File(folder));
			}
			// a link to the project's web_drivers, which .ci/run or the README's setup fills
			Files.deleteIfExists(Paths.get("web_drivers"));
			Files.createSymbolicLink(Paths.get("web_drivers"), base.resolve("web_drivers"));
			FileUtils.copyFile(base.resolve("db/TestAutomation.accdb").toFile(), new File("db/TestAutomation.accdb"));
			FileUtils.copyFile(base.resolve("stubs/elcm.sql").toFile(), new File("stubs/elcm.sql"));
			new File("api_mapping/json-files").mkdirs();
			Properties settings = new Properties();
			settings.load(new FileReader(base.resolve("testConfig.properties").toFile()));
			// A one-second wait makes lookups that are meant to fail finish quickly. Two backups
			// is the count the cleanup test expects.
			settings.setProperty("implicitlyWait", "1");
			settings.setProperty("noofreportbackups", "2");
			settings.store(new FileWriter("testConfig.properties"), null);
			prop = new configReader().init_prop();
			new dbRepository().init_dbConnection(prop);
		}
		return prop;
	}

	/** Runs one statement on the run chart database, with its values as parameters. */
	static void sql(String sql, Object... values) throws Exception {
		try (PreparedStatement stmt = dbRepository.conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters are numbered from 1.
				stmt.setObject(i + 1, values[i]);
			}
			stmt.executeUpdate();
		}
	}
}
