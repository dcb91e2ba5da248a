/*
 * Finds testConfig.properties, first in the folder holding the JAR or class directory and then in
 * the working directory, and loads it into the shared static Properties that other classes read as
 * configReader.prop. init_prop must run before any such reader, such as driverFactory, is
 * constructed. Load failures are only printed, so the returned Properties may be empty.
 */
package reusableLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class configReader {

	  public static Properties prop;  
	  private String configFilePath;
	  
	    public Properties init_prop() {
	    	prop = new Properties();

	        try  {
	        	
	            Path jarFolder = getJarFolder(); // Get the folder containing the JAR
	            if (jarFolder != null) {
	                Path path = jarFolder.resolve("testConfig.properties"); // Look for properties file 
	                if (Files.exists(path)) { // If exists in JAR folder
	                    configFilePath = path.toString();
	                }
	            }
	            
	            // configFilePath lives on the instance, so on a repeated call a path found earlier
	            // stays set and this fallback is skipped.
	            if(configFilePath==null) {
	            	
	            	Path path = Paths.get(System.getProperty("user.dir"), "testConfig.properties");	            		            	
	            	if (Files.exists(path)) { // If exists in project root
	                    configFilePath = path.toString();
	                } 
	            	
	            }

	            if (configFilePath != null) { // Load from either location

	                System.out.println("Loading properties from: " + configFilePath);
	                try (FileInputStream input = new FileInputStream(configFilePath)) {
	                    prop.load(input);
	                }

	            } else {
	                System.err.println("[ERROR] testConfig.properties not found in both 'Jar' folder and project root.");
	            }
	        } catch (IOException e) {
	            System.err.println("[ERROR] Failed to load properties file: " + configFilePath);
	            e.printStackTrace();
	        }
	        return prop;
	    }

	    private Path getJarFolder() {
	        try {
	            // Takes the parent of the location this class was loaded from, which for a JAR is
	            // the folder containing it. A malformed URI returns null, and the caller then
	            // falls back to the working directory.
	            File jarFile = new File(configReader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	            return jarFile.getParentFile().toPath();
	        } catch (URISyntaxException e) {
	            e.printStackTrace();
	            return null;
	        }
	    }
	
	  private static void generatePropertyFile(String propertyValues) {
	        // Creating a properties object
	        Properties properties = new Properties();

	        // Parsing the string and setting properties
	        try (OutputStream output = new FileOutputStream(System.getProperty("user.dir") + "/testConfig.properties")) {
	            // Input is comma-separated key=value pairs, and only parts that split into exactly
	            // two pieces are kept. For example, 'a=1,b=x=y,c' stores only a=1, and 'd=' is
	            // dropped because split removes the trailing empty value. The file in the working
	            // directory is overwritten.
	            String[] pairs = propertyValues.split(",");
	            for (String pair : pairs) {
	                String[] keyValue = pair.split("=");
	                if (keyValue.length == 2) {
	                    properties.setProperty(keyValue[0], keyValue[1]);
	                }
	            }

	            // Storing the properties to a file
	            properties.store(output, null);
	        } catch (IOException e) {
	            System.err.println("[ERROR] Failed to generate properties file.");
	            e.printStackTrace();
	        }
	        
	    }
}
