/*
 * Builds a Cucumber-style JSON report in memory and writes it as a one-feature array file under
 * reports/json_files. Calls must follow an order: addScenarioAndTagDetails first, then
 * addStepDetails, which always appends to the latest scenario, then saveJSONReport. A step added
 * before any scenario makes get(-1) throw.
 */
package reusableLibrary;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CucumberJsonGeneration {
	public JsonObject jsonObject = new JsonObject();
	public List<JsonObject> elementList =new ArrayList<JsonObject>();

	
	/**
	 * Overwrites the feature name on every call, so the last featureName wins. At least one tag
	 * argument is needed: an empty varargs array makes tags[0] throw, while a single null gives an
	 * empty tag list.
	 */
	public void addScenarioAndTagDetails(String featureName, String scenarioName, String... tags) {

		// Creating a JSON object to represent the scenario
		JsonObject jsonScenario = new JsonObject();
		JsonArray jsonArray= new JsonArray();
		if (tags[0] != null) {
			for (String tag: tags) {
				JsonObject jsonTag = new JsonObject();
				jsonTag.addProperty("name", tag);
				jsonArray.add(jsonTag);
			}
			
		}
		
		jsonScenario.add("tags", jsonArray);
		jsonScenario.addProperty("id", "");
		jsonScenario.addProperty("name", scenarioName);
		jsonScenario.addProperty("keyword", "Scenario");
		jsonScenario.addProperty("type", "scenario");
		jsonScenario.add("steps", new JsonArray());

		// Add the scenario JSON object to the elements list
		elementList.add(jsonScenario);

		// Updating the main JSON object with the feature details
		jsonObject.addProperty("keyword", "Scenario");
		jsonObject.addProperty("name", featureName);
		jsonObject.addProperty("id", "");
		jsonObject.addProperty("uri", "");

	}
	
	public void addStepDetails(String keyword, String name, String status, long duration, String errorMessage, String location, String output) {
		
		// Creating a JSON object to represent the step
		JsonObject jsonStep = new JsonObject();
		
		jsonStep.add("arguments", new JsonArray());
		jsonStep.addProperty("name", name);
		jsonStep.addProperty("keyword", keyword);
		
		// Add output to the step JSON object
        if (output != null && !output.isEmpty()) {
        	JsonArray jsonOutput = new JsonArray();
        	JsonArray jsonOutputElements =new JsonArray();
            // Output becomes one nested array, e.g. "a\nb" is stored as [["a","b"]].
            String[] lines = output.split("\\n");
            for(String line : lines) {
            	jsonOutputElements.add(line);
            }
        	jsonOutput.add(jsonOutputElements);
            jsonStep.add("output", jsonOutput);
        } 

		// Adding the result to the step JSON object
		JsonObject jsonResult = new JsonObject();
		jsonResult.addProperty("status", status);
		jsonResult.addProperty("duration", duration);

		if (status.equalsIgnoreCase("failed")) {
			jsonResult.addProperty("error_message", errorMessage);
		}
		jsonStep.add("result", jsonResult);

		// Adding the match details to the step JSON object
		JsonObject jsonMatch = new JsonObject();
		// Characters other than letters, digits, '.' and '-' become '_': location "Steps.java:10"
		// with name "Check 200" gives "Steps.java:10_Check_200".
		jsonMatch.addProperty("location", location + "_" + name.replaceAll("[^a-zA-Z0-9.-]", "_"));
		jsonStep.add("match", jsonMatch);

		elementList.get(elementList.size() - 1).getAsJsonArray("steps").add(jsonStep);
	}

		
	/**
	 * The file name carries the current milliseconds, so each save makes a new file unless two
	 * land in the same millisecond; write errors are only printed.
	 */
	public void saveJSONReport() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		
		JsonArray elementsJsonArray = new JsonArray();
        for (JsonObject scenario : elementList) {
        	elementsJsonArray.add(scenario);
        }
        jsonObject.add("elements", elementsJsonArray);
        
		List<JsonObject> fullJsonList = new ArrayList<JsonObject>();
		fullJsonList.add(jsonObject);
		
		// Write formatted JSON to a file
		String json = gson.toJson(fullJsonList);

		File reportDir = new File("reports/json_files");
		if (!reportDir.exists()) {
			reportDir.mkdirs();
		}
		
		String fileName = "cucumber_report_" + System.currentTimeMillis() + ".json";
		File jsonFile = new File(reportDir, fileName);	
		try (FileWriter fileWriter = new FileWriter(jsonFile)) {
		    fileWriter.write(json);
		    fileWriter.flush(); // Ensure data is written
		    System.out.println(" file - "+fileName);
		} catch (IOException e) {
		    e.printStackTrace();
		}

	}


}
