/*
 * Checks where configReader looks for its settings: a testConfig.properties one folder above the
 * working folder wins over the working folder's own copy.
 */
package reusableLibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class configReaderTest {

	@Test
	void readsTheFileNextToTheClassesFirstThenTheWorkingFolder() throws Exception {
		TestWork.prepare();
		assertEquals("./db/TestAutomation.accdb", new configReader().init_prop().getProperty("dbpath"));

		Path besideClasses = Paths.get("..", "testConfig.properties");
		Files.write(besideClasses, "dbpath=./beside/classes.accdb\n".getBytes());
		try {
			assertEquals("./beside/classes.accdb", new configReader().init_prop().getProperty("dbpath"));
		} finally {
			Files.delete(besideClasses);
			// Re-reading after the delete leaves the working folder's settings as the last ones
			// read.
			new configReader().init_prop();
		}
	}
}
