package reusableLibrary;

import java.time.Duration;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;

public class driverFactory {

	public WebDriver tlDriver;
	/**
	 * These fields are read when the object is built, so configReader.init_prop must have run
	 * first, and both keys must hold integers or construction fails.
	 */
	private int pageloadtimeout = Integer.parseInt(configReader.prop.getProperty("pageLoadTimeout").toString());
	private int implicitlywait = Integer.parseInt(configReader.prop.getProperty("implicitlyWait").toString());

	public WebDriver init_driver(String br) {
		System.out.println("Selected browser is " + br);

		// A null br throws a NullPointerException at the switch.
		switch (br) {

		case "chrome":

			ChromeOptions option = new ChromeOptions();
			option.setAcceptInsecureCerts(true);
			option.addArguments("--remote-allow-origins=*");
			System.setProperty("webdriver.chrome.driver", "./web_drivers/chromedriver.exe");
			tlDriver = new ChromeDriver(option);
			break;

		case "firefox":
			tlDriver = new FirefoxDriver();
			break;

		case "ie":
			tlDriver = new InternetExplorerDriver();
			break;

		case "edge":
			tlDriver = new EdgeDriver();
			break;

		default:
			 ChromeOptions option4 = new ChromeOptions();
			 option4.setAcceptInsecureCerts(true);
			 System.setProperty("webdriver.chrome.driver", "./web_drivers/chromedriver.exe");
			 tlDriver = new ChromeDriver(option4);
			break;
		}

		tlDriver.manage().deleteAllCookies();
		tlDriver.manage().window().maximize();
		// Both timeouts are in seconds; for example pageLoadTimeout=30 gives a 30-second page load
		// limit.
		tlDriver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(pageloadtimeout));
		tlDriver.manage().timeouts().implicitlyWait(Duration.ofSeconds(implicitlywait));
		tlDriver.manage().timeouts().getPageLoadTimeout();
		return tlDriver;

	}

}
