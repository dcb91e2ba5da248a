/*
 * Builds HTML reports from every JSON file in reports/json_files, the folder saveJSONReport writes
 * to, and rewrites the overview page. It relabels features as scenarios, trims the navbar and
 * first carousel slide, links scenario IDs to per-scenario HTML files and replaces JSON file names
 * with scenario names.
 */
package reusableLibrary;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.masterthought.cucumber.Configuration;
import net.masterthought.cucumber.ReportBuilder;
import net.masterthought.cucumber.json.support.Status;
import net.masterthought.cucumber.presentation.PresentationMode;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class CucumberReportGeneration {

    public static void generateCucumberReport() throws IOException {
        File reportOutputDirectory = new File("./reports");

        List<String> jsonFiles = new ArrayList<>();
        File folder = new File("./reports/json_files");
        // The folder must exist: listFiles returns null otherwise and the loop below throws.
        File[] listOfFiles = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
        
        for (File file : listOfFiles) {
            jsonFiles.add(file.getAbsolutePath());
        }

        String buildNumber = "1";
        String projectName = "CFPM Automation Project";
        Configuration configuration = new Configuration(reportOutputDirectory, projectName);
        
        configuration.addPresentationModes(PresentationMode.RUN_WITH_JENKINS);
        configuration.setNotFailingStatuses(Collections.singleton(Status.SKIPPED));
        configuration.setBuildNumber(buildNumber);
        configuration.addClassifications("Suite", driverTest.tagRun);
        configuration.addClassifications("Platform", System.getProperty("os.name"));
        configuration.addClassifications("Browser", "Chrome");
        configuration.addClassifications("Executed on Machine", System.getProperty("user.name"));
        List<String> classificationFiles = new ArrayList<>();
        configuration.addClassificationFiles(classificationFiles);

        configuration.addPresentationModes(PresentationMode.PARALLEL_TESTING);

        configuration.setQualifier("cucumber-report-1", "First report");
        
        ReportBuilder reportBuilder = new ReportBuilder(jsonFiles, configuration);
        reportBuilder.generateReports();

        try {
            TimeUnit.SECONDS.sleep(3);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String overviewDashboardPath = "./reports/cucumber-html-reports/" + "overview-features.html";

        // Each replace needs an exact match in the generated page, or it changes nothing; the
        // title text depends on build number "1" set above.
        String updatedHtml = FileUtils.readFileToString(new File(overviewDashboardPath), StandardCharsets.UTF_8).replace(
                "<title>Cucumber Reports (no 1) - Features Overview</title>",
                "<title>Execution Report Overview</title>").replace("<p class=\"navbar-text navbar-left\">Cucumber Report</p>",
                        "<p class=\"navbar-text navbar-left\">Execution Report</p>").replace("<a href=\"overview-features.html\">Features</a>",
                                "<a href=\"overview-features.html\">Scenarios</a>").replace("<h2>Features Statistics</h2>",
                                        "<h2>Scenarios Statistics</h2>").replace(
                                                "<p>The following graphs show passing and failing statistics for features</p>",
                                                "<p>The following graphs show passing and failing statistics for scenarios</p>").replace(
                                                        "<th colspan=\"3\">Scenarios</th>", "<th colspan=\"3\">Scenarios Status</th>").replace(
                                                                "<th colspan=\"2\">Features</th>", "<th colspan=\"2\"></th>").replace("<th>Feature</th>",
                                                                        "<th>Scenario ID</th>");

        Document doc = Jsoup.parse(updatedHtml);

        // Remove navbar right items
        doc.select("ul.nav.navbar-nav.navbar-right li").remove();

        // Remove the active carousel indicator and renumber the remaining ones
        doc.select("ol.carousel-indicators li.active").remove();
        // After the active indicator is removed the rest are renumbered from 0. The page needs at
        // least two carousel items, as first() on an empty selection returns null.
        Elements carouselIndicators = doc.select("ol.carousel-indicators li");
        for (int i = 0; i < carouselIndicators.size(); i++) {
            carouselIndicators.get(i).attr("data-slide-to", String.valueOf(i));
        }

        // Remove first active item
        doc.select("div.carousel-inner div.item.active").first().remove();

        // Set first item as active
        doc.select("div.carousel-inner div.item").first().addClass("active");

        // Replace scenario paths with actual .html files if they exist
        String html = doc.toString();

        File htmlDir = new File("./reports/cucumber-html-reports/scenario_wise_reports/");
        File[] htmlFiles = htmlDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".html"));
        Set<String> missingFileIds = new HashSet<>();

        if (htmlFiles != null) {
            // Each tag cell's link text is taken as a scenario ID and linked to the first file
            // whose name starts with "<ID>_"; "SCN01" matches "SCN01_login.html" but not
            // "SCN010_x.html". Unmatched cells stay as they were.
            Pattern scenarioPathPattern = Pattern.compile("<td class=\"tagname\"><a href=\"(.*?)\">(.*?)</a></td>");
            Matcher matcher = scenarioPathPattern.matcher(html);
            StringBuffer sb = new StringBuffer();

            while (matcher.find()) {
                String scenarioId = matcher.group(2);

                String matchedFile = null;

                for (File htmlFile : htmlFiles) {
                    // Strips only the last extension.
                    String htmlFileNameWithoutExt = htmlFile.getName().replaceFirst("[.][^.]+$", "");
                    if (htmlFileNameWithoutExt.startsWith(scenarioId + "_")) {
                        matchedFile = "./scenario_wise_reports/" + htmlFile.getName();
                        break;
                    }
                }

                if (matchedFile != null) {
                    matcher.appendReplacement(sb,
                            Matcher.quoteReplacement("<td class=\"tagname\"><a href=\"" + matchedFile + "\">" + scenarioId + "</a></td>"));
                } else {
                    missingFileIds.add(scenarioId);
                    // Leave original if no match found
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(0)));
                }
            }
            matcher.appendTail(sb);
            html = sb.toString();
        }

        // Every occurrence of a JSON file's base name in the page becomes its first scenario's
        // name; unreadable files are logged and skipped, and the result overwrites the overview
        // page.
        if (listOfFiles != null) {
            for (File jsonFile : listOfFiles) {
                try {
                    String jsonContent = FileUtils.readFileToString(jsonFile, StandardCharsets.UTF_8);
                    JsonArray jsonArray = JsonParser.parseString(jsonContent).getAsJsonArray();
                    if (jsonArray.size() > 0) {
                        JsonElement firstElement = jsonArray.get(0);
                        JsonArray elementsArray = firstElement.getAsJsonObject().getAsJsonArray("elements");
                        if (elementsArray != null && elementsArray.size() > 0) {
                            String scenarioName = elementsArray.get(0).getAsJsonObject().get("name").getAsString();
                            String fileNameWithoutExt = jsonFile.getName().replace(".json", "");
                            html = html.replace(fileNameWithoutExt, scenarioName);
                        }
                    }
                } catch (Exception e) {
                    System.err.println("Failed to read or parse JSON: " + jsonFile.getName());
                    e.printStackTrace();
                }
            }
        }

        // Write final modified HTML
        FileUtils.writeStringToFile(new File(overviewDashboardPath), html, StandardCharsets.UTF_8);

        // Each ID without a matching HTML file is listed once.
        if (!missingFileIds.isEmpty()) {
            System.out.println("⚠️ Missing HTML files for these scenario IDs:");
            for (String id : missingFileIds) {
                System.out.println(" - " + id);
            }
        }
    }


}
