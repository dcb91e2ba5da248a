/*
 * Creates a WebDriver for a browser name and applies the shared cookie, window and timeout
 * settings before returning it. The timeout fields are parsed from configReader.prop when the
 * object is constructed, so init_prop must already have run and both keys must hold integers.
 */
package reusableLibrary;

import java.time.Duration;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;

public class driverFactory {

	public WebDriver driver;
	private int pageloadtimeout = Integer.parseInt(configReader.prop.getProperty("pageLoadTimeout"));
	private int implicitlywait = Integer.parseInt(configReader.prop.getProperty("implicitlyWait"));

	public WebDriver init_driver(String br) {
		System.out.println("Selected browser is " + br);

		// Names match exactly and case-sensitively. Anything else, such as 'Chrome', falls to the
		// default branch, which builds Chrome without the remote-origins argument.
		switch (br) {

		case "chrome":

			ChromeOptions option = new ChromeOptions();
			option.setAcceptInsecureCerts(true);
			option.addArguments("--remote-allow-origins=*");
			System.setProperty("webdriver.chrome.driver", "./web_drivers/chromedriver.exe");
			driver = new ChromeDriver(option);
			break;

		case "firefox":
			driver = new FirefoxDriver();
			break;

		case "ie":
			driver = new InternetExplorerDriver();
			break;

		case "edge":
			driver = new EdgeDriver();
			break;

		default:
			 ChromeOptions defaultOption = new ChromeOptions();
			 defaultOption.setAcceptInsecureCerts(true);
			 System.setProperty("webdriver.chrome.driver", "./web_drivers/chromedriver.exe");
			 driver = new ChromeDriver(defaultOption);
			break;
		}

		driver.manage().deleteAllCookies();
		driver.manage().window().maximize();
		// Both values are in seconds, so pageLoadTimeout=30 allows 30 seconds per page load.
		driver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(pageloadtimeout));
		driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(implicitlywait));
		return driver;

	}

}
