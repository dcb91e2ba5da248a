/*
 * Helpers for the step runner. They build a "method:annotation" label from a reflected step
 * method, save a driver screenshot into a per-scenario folder under the Cucumber HTML report and
 * return a path relative to that report, and apply a highlight style to a page element through
 * JavaScript. getScenarioDetails keeps its result in the instance field mthname, so a util
 * instance carries the last label it built.
 */
package reusableLibrary;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class util {
    
    /**
     * Persists between calls. If getName throws, the label from an earlier call, or null, is
     * returned.
     */
    String mthname;
    public String getScenarioDetails(Method mth)
    {
        
        try {
            
            // Assigned before the annotation lookup, so a method with no annotations throws at
            // index 0, and the plain name is returned.
            mthname=mth.getName();            
            // Only the first annotation describes the step
            Annotation annotation = mth.getAnnotations()[0];
            String annotationText = annotation.toString();
            // Strips the package prefix, so "@io.cucumber.java.en.Given(...)" becomes
            // "Given(...)".
            annotationText=annotationText.replace("@io.cucumber.java.en.","");
            mthname+=":"+annotationText;
        } catch (Exception e) {
            System.out.println(e);
        }
        return mthname;
        
    }
    
    /**
     * The driver must implement TakesScreenshot, otherwise the cast throws ClassCastException.
     * Copy errors propagate as IOException.
     */
    public static String captureScreenshot(WebDriver driver, String scenarioName, String stepSeq) throws IOException {
        // Take screenshot
        File src = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
        // Embedding screenshots in subfolder named as Scenario Name
        String baseDir = "./reports/cucumber-html-reports/scenario_wise_reports/embeddings";
        String scenarioDir = baseDir + "/" + scenarioName;
        new File(scenarioDir).mkdirs(); // Create directory if it doesn't exist

        // The millisecond timestamp keeps repeated captures of the same step from overwriting each
        // other.
        String fileName = scenarioName + "_" + stepSeq + "_" + System.currentTimeMillis() + ".png";
        File destFile = new File(scenarioDir, fileName);
        FileUtils.copyFile(src, destFile);
        // Replaces the absolute prefix of baseDir with .\embeddings so the path resolves from the
        // report folder. The rest keeps the platform separator, for example
        // .\embeddings/SCN_1/SCN_1_3_<millis>.png.
        return destFile.getAbsolutePath().replace(new File(baseDir).getAbsolutePath(), ".\\embeddings");
    }
    
    /**
     * Replaces the element's whole inline style with a yellow background, an orange border and
     * black text. The earlier style is not restored.
     */
    public void hilite(WebDriver driver, WebElement element) throws InterruptedException{
        
        
       
        JavascriptExecutor js = (JavascriptExecutor) driver;
        
        String bgcolor = element.getCssValue("background");        
        js.executeScript("arguments[0].setAttribute('style'," + "'background: #FFFF00 !important; border: 2px solid #FFA000 !important; color: #000000 !important;');",element);
    }
    
    
     /**
      * Applies the same highlight as hilite but swallows every exception, so a stale element or a
      * failing script leaves the page unchanged without any error.
      */
     public void hilitebr(WebDriver driver, WebElement element) throws InterruptedException{
        
       try {
            JavascriptExecutor js = (JavascriptExecutor) driver;
            String bgcolor = element.getCssValue("background");
            js.executeScript("arguments[0].setAttribute('style'," + "'background: #FFFF00 !important; border: 2px solid #FFA000 !important; color: #000000 !important;');",element);
	} catch (Exception e) {
	}
    }
}
