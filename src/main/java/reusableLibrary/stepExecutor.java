/*
 * Runs the rows of a scenario's step ResultSet in order, handing each one to
 * actionKeyword.step_by_step_executor and reporting its outcome both to the Extent report and to
 * the CucumberJsonGeneration collector. The cursor is rewound to the first row and then walked
 * with next(). A flag kept across iterations stops execution after a hard failure, so the
 * remaining rows are only logged as skipped. Outcomes are classified by the markers "SUCCESS:",
 * "SOFTFAIL:" and "FAIL:" in the returned text, and screenshots come from util.captureScreenshot.
 * The caller gets the text of the last recorded failure, or an empty string.
 */
package reusableLibrary;

import com.aventstack.extentreports.MediaEntityBuilder;
import com.aventstack.extentreports.Status;
import com.aventstack.extentreports.markuputils.ExtentColor;
import com.aventstack.extentreports.markuputils.MarkupHelper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;
import org.openqa.selenium.WebDriver;

public class stepExecutor {
    
    
    /**
     * Performs the actual work of every step that is not skipped.
     */
    actionKeyword keywordLib = new actionKeyword();
    util utilLib = new util();

       
    //this method is used to execute each step one by one and decides to skip or execute the step depending on 
    //'skip_step' filed value
    public String stepExecution(WebDriver driver, ResultSet step, CucumberJsonGeneration cucumberjsonGen, String env, Integer windowCount){
        // Stays empty when every step passes or is skipped, and is overwritten by each soft or
        // hard failure, so a second failure replaces the first.
        String errorMessage = "";
        String screenCapturePath="";
        String seqNumber="";
        // Set only when a step actually runs. Skipped rows and rows that throw report 0 instead.
        long stepTime = 0;
        String plain_text_message="";
        // True until a hard failure or an exception. Once false, every later row takes the
        // skip-logging branch instead of being executed.
        boolean continueFlag=true;
        String screenshotLevel = configReader.prop.getProperty("screenshotlevel").toString();
        generic_library genericLib = new generic_library();
                        
        try {
            // The do-while below reads the current row before calling next(), so this rewind is
            // what makes the first row run. An SQLException here is only printed, and the loop is
            // still attempted.
            step.first();
            System.out.println(step.getString("SCN_ID"));
            ExtentFactory.getInstance().getExtent().info(MarkupHelper.createLabel("<b><i>Executing Scenario Step --> <i><b>"+step.getString("SCN_ID"), ExtentColor.GREEN));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        
        try {
            //Step execution starts 
                        do{
                            // Wrapping each row keeps one failing step from ending the loop and
                            // turns it into a reported hard failure.
                            try {
                            screenCapturePath = "";
                            String scn_id=step.getString("SCN_ID");
                            String seq_no=step.getString("STEP_SEQUENCE");                         
                            ResultSet apiResultSet=null;
                            String env_l=env.toString();
                            String datafiled=step.getString("DATA").toString();
                            // DATA must be a JSON object keyed by environment name. A parse error
                            // lands in the catch below as a hard failure.
                            JSONObject dataObject=new JSONObject(datafiled);
                            // Picks this environment's entry. For example, {"qa":"john"} gives
                            // "john" with env "qa" and "" with env "prod".
                            String value=dataObject.optString(env_l,"");

                            if (continueFlag) 
                            {
                                System.out.println("Executing - "+step.getString("SCN_ID") + " - " + step.getString("FUNC_NAME") + " - " + step.getString("SCREEN_NAME")  + " - "  + step.getString("STEP_SEQUENCE") + ". " + step.getString("STEP_DESCRIPTION") + " , " + value);
                                if(value == null) {System.out.println("No test data available");}
                                String stepResult;
                                //If skip_step is 'y' then skip the execution of current step
                                if(step.getString("SKIP_STEP").equalsIgnoreCase("y")){
                                    stepResult="STEP SKIPPED : "+step.getString("SCN_ID");
                                    cucumberjsonGen.addStepDetails(step.getString("KEYWORD"), step.getString("STEP_DESCRIPTION"),
                                    "Skipped",0L,"",scn_id,stepResult);
                                    ExtentFactory.getInstance().getExtent().log(Status.SKIP, stepResult + "\n");
                                 }
                                 else{
                                            //Executing step starts 
                                        long stepStartTime = System.currentTimeMillis();
                                        // API steps first load their own rows by scenario id and
                                        // sequence, rewound to the first row. Every other keyword
                                        // passes a null apiResultSet.
                                        if (step.getString("KEYWORD").equalsIgnoreCase("api")){
                                            apiResultSet=genericLib.get_api_steps(scn_id,seq_no);
                                            apiResultSet.first();
                                            stepResult = keywordLib.step_by_step_executor(driver,step, apiResultSet, env_l, windowCount);
                                        } else {
                                            stepResult = keywordLib.step_by_step_executor(driver,step, apiResultSet, env_l, windowCount);
                                        }
                                        // For example, a 250 ms step gives 250 × 1000000 =
                                        // 250000000 in stepTime.
                                        long stepEndTime = System.currentTimeMillis();
                                        //converting millisec to nanosec 
                                         stepTime = (stepEndTime - stepStartTime)*1000000;
                                        //Executing step ends
                                }
                                //Taking & embedding screenshot to extent report based on SKIP_SS value
                                if(step.getString("SKIP_SS").equalsIgnoreCase("n")){
                                        // Only SKIP_SS "n" captures here, including for rows
                                        // skipped by SKIP_STEP. Because screenCapturePath is
                                        // cleared at the top of each row, a pass never reuses the
                                        // previous step's image.
                                        seqNumber=step.getString("STEP_SEQUENCE");                                        
                                        screenCapturePath=util.captureScreenshot(driver, scn_id, seqNumber);
                                    }  
                                // The order of checks matters. A "SOFTFAIL:" text also contains
                                // "FAIL:", so it must be tested before the hard-failure branch,
                                // and any text containing "SUCCESS:" wins over both. A result with
                                // none of the markers is neither logged nor added to the JSON.
                                if (stepResult.contains("SUCCESS:")) {
                                        if (screenCapturePath != null && !screenCapturePath.isEmpty()) {
                                            ExtentFactory.getInstance().getExtent().log(Status.PASS, String.join("<br/>", stepResult.split("\n"))).
                                            pass(MediaEntityBuilder.createScreenCaptureFromPath(screenCapturePath).build());
                                        } else {
                                            ExtentFactory.getInstance().getExtent().log(Status.PASS, String.join("<br/>", stepResult.split("\n")));
                                        }
                                        cucumberjsonGen.addStepDetails(step.getString("KEYWORD"), step.getString("STEP_DESCRIPTION"),
                                        "Passed",stepTime,"",scn_id,stepResult);
                                    }
                                                                        
                                    else if (stepResult.contains("SOFTFAIL:")) { 
                                        // A soft failure always attaches a fresh screenshot
                                        // whatever SKIP_SS says and records the message, but
                                        // leaves continueFlag true so the following steps still
                                        // run.
                                        seqNumber = step.getString("STEP_SEQUENCE");
                                        String failureHeading = "(Soft Assertion Failure) Scenario failed at step " + seqNumber + "\n";
                                        plain_text_message=failureHeading+stepResult+ "\n";
                                        ExtentFactory.getInstance().getExtent()
                                        .log(Status.FAIL, String.join("<br/>", stepResult.split("\n")))
                                        .fail(MediaEntityBuilder.createScreenCaptureFromPath(util.captureScreenshot(driver, scn_id, seqNumber)).build());
                                        cucumberjsonGen.addStepDetails(step.getString("KEYWORD"), step.getString("STEP_DESCRIPTION"),
                                        "Failed",stepTime,plain_text_message,scn_id,"");
                                        errorMessage=plain_text_message;
                                    
                                    } else if (stepResult.contains("FAIL:")) {                                    
                                        // A hard failure is reported like a soft one, plus a red
                                        // label, and then clears continueFlag. That makes every
                                        // remaining row be logged as skipped.
                                        seqNumber = step.getString("STEP_SEQUENCE");                                    
                                        String failureHeading = "(Hard Assertion Failure) Scenario failed at step " + seqNumber + "\n";
                                        plain_text_message=failureHeading+stepResult+ "\n";
                                        ExtentFactory.getInstance().getExtent()
                                        .log(Status.FAIL, MarkupHelper.createLabel("Step Failure -- :( ", ExtentColor.RED))
                                        .log(Status.FAIL, String.join("<br/>", stepResult.split("\n")))
                                        .fail(MediaEntityBuilder.createScreenCaptureFromPath(util.captureScreenshot(driver, scn_id, seqNumber)).build());
                                        cucumberjsonGen.addStepDetails(step.getString("KEYWORD"), step.getString("STEP_DESCRIPTION"),
                                        "Failed",stepTime,plain_text_message,scn_id,"");
                                        errorMessage=plain_text_message;
                                        continueFlag = false;
                                    }

                                    
                            }else{
                                    //Log step status if current step gets skipped
                                    String stepResult = "STEP - '" + step.getString("STEP_SEQUENCE") + " :  SKIPPED DUE TO HARD FAILURE IN THE PREVIOUS STEP : " + seqNumber;
                                    // seqNumber still holds the failing step's sequence here,
                                    // because only the executing branches assign it.
                                    cucumberjsonGen.addStepDetails(step.getString("KEYWORD"), step.getString("STEP_DESCRIPTION"),
                                    "Skipped",0L,"",scn_id,stepResult);
                                    ExtentFactory.getInstance().getExtent().log(Status.SKIP, stepResult + "\n");
                            }
                            } catch (Exception e) {
                                // A step that throws is reported as a hard failure, so the later steps are reported as skipped
                                seqNumber = step.getString("STEP_SEQUENCE");
                                // The exception's toString text becomes the failure message, and
                                // the duration is reported as 0.
                                plain_text_message = "(Hard Assertion Failure) Scenario failed at step " + seqNumber + "\n" + e + "\n";
                                ExtentFactory.getInstance().getExtent().log(Status.FAIL, plain_text_message);
                                // If these getString calls throw too, the exception escapes to the
                                // outer catch and the loop stops.
                                cucumberjsonGen.addStepDetails(step.getString("KEYWORD"), step.getString("STEP_DESCRIPTION"),
                                "Failed",0L,plain_text_message,step.getString("SCN_ID"),"");
                                errorMessage=plain_text_message;
                                continueFlag = false;
                            }
                        
                        } while (step.next());
                        //Step execution ends
            } catch (Exception e) {
                // Reached when next() or the per-row catch throws. The loop ends, the exception is
                // printed, and whatever errorMessage holds is returned.
                System.out.println(e);
            }


        return errorMessage;
    }
}
