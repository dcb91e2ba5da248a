/*
 * Runs one data-driven REST API test step from a database row. It expands placeholders in the URL,
 * headers, body and expectations, sends the request with REST Assured, checks the response, may
 * store one response field as run data, and saves the body to a file. apiRequest drives the flow:
 * prepareApiDetails (property tokens, loaded through get_prop) runs before
 * replaceVariablesIfPresent (run-data tokens), and verifyApiResponse runs last. requestSpec, prop
 * and responseData are static and rewritten on every call, so concurrent steps would overwrite
 * each other.
 */
package reusableLibrary;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.restassured.RestAssured;
import io.restassured.builder.RequestSpecBuilder;
import io.restassured.http.ContentType;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class APITesting {
	/**
	 * Used to read the run-data map by scenario id and to insert a retrieved value with its
	 * scenario, name and run id.
	 */
	private static final generic_library genLib = new generic_library();
	private static RequestSpecification requestSpec ;
	/**
	 * Null until the first apiRequest creates it; verifyApiResponse writes into it, so that method
	 * needs apiRequest to have run first.
	 */
	private static Map<String, Object> responseData;
	public static Properties prop;
	private static String baseDir;
	
	/**
	 * Returns true only when the row has verifications and every one passes; a row without
	 * verifications returns false and skips retrieval. Run-data, auth, method and request errors
	 * propagate, while test-data parsing errors are only printed.
	 */
	public static boolean apiRequest(ResultSet resultSet, String varData, Integer runId) throws SQLException, IOException {
	    boolean verificationResult = false;

	    String scnId = resultSet.getString("SCN_ID");
	    String stepId = resultSet.getString("STEP_ID");
	    String requestType = resultSet.getString("REQUEST_TYPE");
	    String url = resultSet.getString("URI");
	    String authType = resultSet.getString("AUTH_TYPE");
	    String authData = resultSet.getString("AUTH_DATA");
	    String headerData = resultSet.getString("HEADER_DATA");
	    String requestBodyData = resultSet.getString("REQUEST_BODY_DATA");
	    String responseVerifications = resultSet.getString("RESPONSE_VERIFICATION");
	    String responseRetrieve = resultSet.getString("RESPONSE_RETRIEVE");
	    
	    responseData = new HashMap<>();
	    // Any URL without 'CFPM' is treated as ELCM; the product picks which token is renamed
	    // below and goes into the saved file name.
	    String product = url.contains("CFPM") ? "CFPM" : "ELCM";

	    // Parse test data
	    String[] splitTestData = null;
	    try {
	        // varData is expected as 'VAR:<text>, <name>', so 'VAR:liab_flow, partyRef' splits
	        // into ['liab_flow', 'partyRef']. Without the prefix nothing is split and the URL and
	        // headers keep their property tokens.
	        if(varData.contains("VAR:")) {
	        	varData = varData.replace("VAR:", "");
	            splitTestData = varData.split(",\\s*");
	        }
            if (splitTestData != null && splitTestData.length >= 2) {
                String extractedText = splitTestData[0];
 
                url = prepareApiDetails(url, extractedText);
                headerData = prepareApiDetails(headerData, extractedText);
                if(product.equalsIgnoreCase("CFPM")) {
                	// After expansion the partyid (CFPM) or extcustno (ELCM) token is renamed to
                	// the second item, so the run-data pass looks up that name; in the example it
                	// becomes {{RD:partyRef}}.
                	url = url.replace("{{RD:partyid}}", "{{RD:"+splitTestData[1]+"}}");
                }else if(product.equalsIgnoreCase("ELCM")) {
                	url = url.replace("{{RD:extcustno}}", "{{RD:"+splitTestData[1]+"}}");
                }
                
            } else {
                System.out.println("Error: Invalid testData format");
            }
        } catch (Exception e) {
            // Any failure here, including an unknown property token, is swallowed; the step goes
            // on with whatever url and headerData held at the throw.
            System.out.println("Error: An exception occurred while splitting test data- " + e.getMessage());
            e.printStackTrace();
        }

	    System.out.println("URL : " + url);
	    System.out.println("headerData : " + headerData);

	    Map<String, String> variableMap = genLib.get_run_data(scnId);

	    // An empty map leaves {{RD:...}} tokens in place; otherwise an unknown name throws out of
	    // apiRequest, as these calls are not in a try. responseRetrieve is not substituted.
	    if (!variableMap.isEmpty()) {
	        url = replaceVariablesIfPresent(url, variableMap);
	        headerData = replaceVariablesIfPresent(headerData, variableMap);
	        requestBodyData = replaceVariablesIfPresent(requestBodyData, variableMap);
	        responseVerifications = replaceVariablesIfPresent(responseVerifications, variableMap);
	    }
	    
	    System.out.println("URL : " + url);
	    System.out.println("headerData : " + headerData);
	    System.out.println("requestBodyData : " + requestBodyData);
		System.out.println("responseVerifications : " + responseVerifications);

	    RequestSpecBuilder builder = new RequestSpecBuilder();
	    builder.setContentType(ContentType.JSON);
	    RestAssured.enableLoggingOfRequestAndResponseIfValidationFails();
	    requestSpec = builder.build();

	    // For basic, authData is 'user:password' and only the first two colon-separated pieces are
	    // used; token and oauth2 both send authData as a bearer token.
	    if (!authType.isEmpty() && !authType.equals("{}") && !authData.isEmpty() && !authData.equals("{}")) {
	        switch (authType.toLowerCase()) {
	            case "none":
	                requestSpec.auth().none();
	                break;
	            case "basic":
	                String[] authDataArray = authData.split(":");
	                requestSpec.auth().preemptive().basic(authDataArray[0], authDataArray[1]);
	                break;
	            case "token":
	            case "oauth2":
	                requestSpec.auth().oauth2(authData);
	                break;
	            default:
	                throw new RuntimeException("Invalid authentication type: " + authType);
	        }
	    }

	    if (!headerData.isEmpty() && !headerData.equals("{}")) {
	        // Headers are parsed by hand, not as JSON. A header value containing a comma is split
	        // wrongly; only the first colon separates the name from the value.
	        String[] headerDataArray = headerData.replaceAll("[{}]", "").split(",");
	        for (String header : headerDataArray) {
	            String[] headerDetails = header.split(":", 2);
	            // Example: '{"Accept":"application/json"}' loses its braces, splits at the first
	            // colon and adds header Accept with value application/json; an entry with no colon
	            // has no element 1 and throws.
	            String headerName = headerDetails[0].replaceAll("\"", "").trim();
	            String headerValue = headerDetails[1].replaceAll("\"", "").trim();
	            requestSpec.header(headerName, headerValue);
	        }
	    }

	    RequestSpecification requestSpecification = RestAssured.given().spec(requestSpec);
	    System.out.println("Request : ");
	    System.out.println(requestSpecification.log().all());

	    Response response = null;
	    try {
	        // Only PUT and POST send requestBodyData; an unknown method throws
	        // IllegalArgumentException, which the catch below rethrows.
	        switch (requestType.toUpperCase()) {
	            case "GET":
	                response = requestSpecification.when().get(url);
	                break;
	            case "PUT":
	                response = requestSpecification.body(requestBodyData).when().put(url);
	                break;
	            case "POST":
	                response = requestSpecification.body(requestBodyData).when().post(url);
	                break;
	            case "DELETE":
	                response = requestSpecification.when().delete(url);
	                break;
	            default:
	                throw new IllegalArgumentException("Invalid request method: " + requestType);
	        }
	        responseData.put("response", response);
	    } catch (Exception e) {
	        // If the request throws, the exception is printed and passed on, so the step fails with it.
	        e.printStackTrace();
	        throw e;
	    }
	    
	    System.out.println("Response :" + response.asPrettyString());
	    System.out.println("status code :"+response.statusCode());

	    // A non-integer expected status_code raises NumberFormatException in verifyApiResponse,
	    // which is not caught there and ends the step.
	    if (!responseVerifications.isEmpty() && !responseVerifications.equals("{}")) {
	    	responseData.put("responseVerifications", responseVerifications);
	        Objects.requireNonNull(response, "Response object should not be null");
	        verificationResult = verifyApiResponse(response, responseVerifications);
	    }


	    // Braces and quotes are stripped and exactly one colon must remain, so {"id":"orderId"}
	    // reads root field id and stores it as orderId. The key is not trimmed, a missing field
	    // stores an empty string, and nested paths are not followed.
	    if (response != null && verificationResult && !responseRetrieve.isEmpty() && !responseRetrieve.equals("{}")) {
            String cleanInput = responseRetrieve.replaceAll("[{}\"]", "");
            String[] parts = cleanInput.split(":");
            String data = "";
            String varName = "";
            try {
                if (parts.length == 2) {
                    String key = parts[0]; // JSON key to read from the response
                    varName = parts[1].trim(); // run-data variable to store the value under

                    ObjectMapper objectMapper = new ObjectMapper();
                    JsonNode rootNode = objectMapper.readTree(response.asString());

                    // Look up the key at the root level
                    JsonNode resultNode = rootNode.path(key);
                    if (!resultNode.isMissingNode()) {
                        data = resultNode.asText(); // This will return the string value
                    }

                    System.out.println("Variable Name" + varName);
                    System.out.println("data: " + data);
                    genLib.insert_run_data(scnId, varName, data, runId);
                }
            } catch (Exception e) {
                System.out.println("Response is null or No data inserted to RUN_TIME_DATA table");
            	e.printStackTrace();
            }           
        }

		// Writes to ./api_mapping/json-files/<SCN_ID>_<STEP_ID>_<product>.json, replacing an
		// earlier file for the step; FileWriter does not create the folder, so a missing folder
		// only prints an IOException.
		String responseBody = response.getBody().asString();

		String folderPath = "./api_mapping/json-files/";
		String fileName = scnId + "_" + stepId + "_" + product + ".json";

		File file = new File(folderPath + fileName);

		try (FileWriter writer = new FileWriter(file)) {
		    writer.write(responseBody);
		    writer.flush();
		    System.out.println("Response saved successfully.");
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    
		System.out.println("Response data saved to: " + folderPath + "/" + fileName);
	    
	    return verificationResult;
	}


	/**
	 * Checks every key without stopping at a failure. status_code is compared as an integer; other
	 * keys are JsonPath expressions compared as text, e.g. {"status_code":200,"data.name":"A"}.
	 * Only the last tag's values stay in responseData.
	 */
	public static boolean verifyApiResponse(Response response, String responseVerifications) throws JsonProcessingException {
		
		ObjectMapper objectMapper = new ObjectMapper();
		Map<String, Object> expectedResponseMap = objectMapper.readValue(responseVerifications,
				new TypeReference<Map<String, Object>>() {
		});

		boolean isVerified = true;

		for (String key : expectedResponseMap.keySet()) {
		    Object expectedValue = expectedResponseMap.get(key);

		    if (key.equals("status_code")) {
		        try {
		            int actualStatusCode = response.getStatusCode();
		            responseData.put("actualStatus", actualStatusCode);
		            responseData.put("expectedStatus", expectedValue.toString());
		            MatcherAssert.assertThat(actualStatusCode, Matchers.equalTo(Integer.parseInt(expectedValue.toString())));
		        } catch (AssertionError failure) {
		        	isVerified = false;
			        System.out.println("Status code verification failed with error: " + failure.getMessage());
		        }
		    } else {
		        try {
		            // A non-JSON body or a JSON null expectation throws here and is counted below
		            // as a failed tag.
		            Object tagValue = response.jsonPath().get(key);
		            String actualValue = tagValue != null ? tagValue.toString() : null;

		            responseData.put("actualValue", actualValue);
		            responseData.put("expectedValue", expectedValue.toString());

                    System.out.println("actualValue: "+ actualValue);
                    System.out.println("expectedValue: "+ expectedValue);
						
					
		            if (actualValue == null) {
		            	isVerified = false;
				        System.out.println("Tag " + key + " is not present in the actual response.");
		            } else {
		                // Compared as text, so an expectation such as 5 or true matches "5" or "true".
		                MatcherAssert.assertThat(actualValue, Matchers.equalTo(expectedValue.toString()));
		            }
		        } catch (Exception | AssertionError e) {
	            	isVerified = false;
			        System.out.println("Tag " + key + " verification failed with error: " + e.getMessage());
		        }
		    }
		}

		return isVerified;
	}
		
	
	/**
	 * The lazy group stops at the first '}}', and quoteReplacement keeps '$' and '\' in values
	 * literal; a name missing from the map throws.
	 */
	public static String replaceVariablesIfPresent(String requestBodyData, Map<String, String> variableMap) {
		    Pattern pattern = Pattern.compile("\\{\\{RD:(.*?)\\}\\}");
		    Matcher matcher = pattern.matcher(requestBodyData);
		    StringBuffer result = new StringBuffer();
		    while (matcher.find()) {
		        String variableName = matcher.group(1);
		        String variableValue = variableMap.get(variableName);
		        if (variableValue != null) {
		            matcher.appendReplacement(result, Matcher.quoteReplacement(variableValue));
		        } else {
		        	throw new RuntimeException("Variable " + variableName + " not found");
		        }
		    }
		    matcher.appendTail(result);
		    return result.toString();
	}
	
	/**
	 * The first pass resolves every "{{...}}" token, including RD and PROP ones, as a property
	 * key, so any key missing from the loaded file throws. prop is only reloaded when the token
	 * names CFPM or ELCM; otherwise the previously loaded file is reused, and if nothing has been
	 * loaded yet the token is not found.
	 */
	public static String prepareApiDetails(String requestBodyData, String testData){
		
		// Example: '{{CFPM_getParty}}' loads the CFPM file and is replaced by that key's value;
		// inserted values are not rescanned in this pass.
		Pattern pattern = Pattern.compile("\\{\\{(.*?)\\}\\}");
        Matcher matcher = pattern.matcher(requestBodyData);
        StringBuffer result = new StringBuffer();
 
        while (matcher.find()) {
            String variableName = matcher.group(1);
            if (variableName.contains("CFPM")) {
                  prop = get_prop("CFPM");
            }else if (variableName.contains("ELCM")) {
                  prop = get_prop("ELCM");
            }
            String variableValue = prop == null ? null : prop.getProperty(variableName);
            if (variableValue != null) {
                matcher.appendReplacement(result, Matcher.quoteReplacement(variableValue));
            } else {
                throw new RuntimeException("Variable " + variableName + " not found");
            }
        }
 
        matcher.appendTail(result);
        
        // Every original token was already replaced, so a remaining {{PROP:...}} came from inside
        // a substituted value; prop is non-null here because that value was read from it.
        if(result.toString().contains("{{PROP:")) {
        	pattern = Pattern.compile("\\{\\{PROP:(.*?)\\}\\}");
	        matcher = pattern.matcher(result.toString());
	        result = new StringBuffer();
	 
	        while (matcher.find()) {
	            String variableName = matcher.group(1);
	            // With testData such as 'Liab_Flow', token appId becomes key CFPM_liab_appId,
	            // which also makes the CFPM file load below.
	            if (variableName.contains("appId")) {
	            	if (testData.toLowerCase().contains("liab")) {
		            	variableName = "CFPM_liab_"+variableName;
		            }
	            }
	            if (variableName.contains("CFPM")) {
	                  prop = get_prop("CFPM");
	            }else if (variableName.contains("ELCM")) {
	                  prop = get_prop("ELCM");
	            }
	            String variableValue = prop.getProperty(variableName);
	            if (variableValue != null) {
	                matcher.appendReplacement(result, Matcher.quoteReplacement(variableValue));
	            } else {
	                throw new RuntimeException("Variable " + variableName + " not found");
	            }
	        }
	 
	        matcher.appendTail(result);
        }
        
        return result.toString();
	}
	
	/**
	 * Stores a fresh Properties in prop and loads the CFPM or ELCM file under the working
	 * directory's api_mapping folder. A missing file is printed and an empty set returned, so each
	 * later lookup fails with 'not found'.
	 */
	public static Properties get_prop(String product) {
		prop = new Properties();
        FileInputStream fis = null;
        try {
            baseDir = System.getProperty("user.dir");
            if(product.contains("CFPM")) {
            	fis = new FileInputStream(baseDir+"/api_mapping/CFPM_API_Details.properties");
            }else if (product.contains("ELCM")) {
            	fis = new FileInputStream(baseDir+"/api_mapping/ELCM_API_Details.properties");
            }
            prop.load(fis);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return prop;
	}


	/**
	 * Each apiRequest installs a new map, so a reference taken earlier keeps the older step's
	 * data.
	 */
	public static Map<String, Object> getResponseData() {

		return responseData;
	}


}
