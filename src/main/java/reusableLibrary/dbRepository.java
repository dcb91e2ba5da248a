package reusableLibrary;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

//This class handles the DB connection setup for Oracle and Access databases

public class dbRepository {

	public static Connection conn = null;
	public static Connection conn2 = null;
	
	// Initialize database connection based on dbtype
	public void init_dbConnection(Properties prop) {
		try {
			// Determine database type from properties file
			String dbtype = prop.getProperty("dbtype");
			// A missing dbtype gives a NullPointerException here, which the generic catch below
			// only logs.
			if (dbtype.equalsIgnoreCase("oracle")) {
				// Initialize Oracle DB connection
				conn = DriverManager.getConnection(prop.getProperty("dbhost"), prop.getProperty("dbuser"),
						prop.getProperty("dbpwd"));
			} else if (dbtype.equalsIgnoreCase("access")) {
				// Initialize Access DB connection
				String uri="jdbc:ucanaccess://"+prop.getProperty("dbpath");
				System.out.println(uri);
				conn = DriverManager.getConnection(uri); 				
			} else {
				// This is caught by the Exception handler below, so an unsupported type is only
				// printed and conn stays as it was.
				throw new IllegalArgumentException("Unsupported database type: " + dbtype);
			}
		} catch (SQLException e) {
			System.err.println("DB Connection was unsuccessful: " + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			System.err.println("Unexpected error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	// Initialize ELCM DB connection separately
	public static void init_elcmDbConnection(Properties prop) {
		try {
			// Establish connection to ELCM DB using separate credentials
			conn2 = DriverManager.getConnection(prop.getProperty("elcm_dbhost"), prop.getProperty("elcm_dbname"),
					prop.getProperty("elcm_dbpwd"));
		} catch (SQLException e) {
			System.err.println("ELCM DB Connection was unsuccessful");
			e.printStackTrace();
		}
	}
}
