package reusableLibrary;

import com.aventstack.extentreports.ExtentTest;

/**
 * Holds the ExtentTest of the scenario running on the current thread; each scenarioExecutor
 * thread sets its own.
 */
public class ExtentFactory {

	private static final ExtentFactory instance = new ExtentFactory();

	private final ThreadLocal<ExtentTest> extent = new ThreadLocal<ExtentTest>();

	private ExtentFactory() {
	}

	public static ExtentFactory getInstance() {
		return instance;
	}

	public ExtentTest getExtent() {
		return extent.get();
	}

	public void setExtent(ExtentTest extentTest) {
		extent.set(extentTest);
	}

	/**
	 * A reused thread keeps its last scenario's test until removed, so getExtent would otherwise
	 * return that old test.
	 */
	public void removeExtentObject() {
		extent.remove();
	}
}
