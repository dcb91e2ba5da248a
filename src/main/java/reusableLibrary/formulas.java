/*
 * Does date arithmetic on 'Month day, year' strings and generates random numbers. main is a
 * scratch run that parses sample 'FORM:name(args)' strings, exercises caldate and passes a parsed
 * name and parameters to keywordLib.formulacalc.
 */
package reusableLibrary;

import java.time.LocalDate;
import java.time.Month;
import java.util.Arrays;

public class formulas {
	dbRepository dbRepo =new dbRepository();
	static actionKeyword keywordLib=new actionKeyword();
	
	
	public static void main(String[] action) throws Exception {
		formulas form=new formulas();
		
		String sdate="November 11, 2019";
		// The text before the comma gives its letters to the month and its digits to the day.
		// Month.valueOf needs a full English month name, so an abbreviation such as 'Nov' throws.
		int dbmonth = Month.valueOf(sdate.split(",")[0].replaceAll("[^A-Za-z]+", "").trim().toUpperCase()).getValue();
		int dbdate = Integer.valueOf(sdate.split(",")[0].replaceAll("[^0-9]+", "").trim());
		int dbyear = Integer.valueOf(sdate.split(",")[1].trim());
		System.out.println(dbyear+"/"+dbmonth+"/"+dbdate);
		
		LocalDate date = LocalDate.of(dbyear,dbmonth,dbdate);
        // Offsets apply years, then months, then days. A month shift that lands past a month's end
        // is clamped to that month's last day.
        date=date.plusYears(-1).plusMonths(-1).plusDays(-12);
        System.out.println(date);
        
 
        String calcinpt="FORM:caldate(VAR:brdate,0,-1,+1)";
        String a=calcinpt.split("FORM:")[1].split("\\(")[0];
        String b=calcinpt.split("FORM:")[1].split("\\(")[1].split("\\)")[0];
        String[] c=b.split(",");
        
        System.out.println(a+" | "+b+" | "+Arrays.toString(c));

        
        String t="VAR:a|b|c";
        String res="";
        String[] e=t.split("\\|");
        int l = e.length;
        System.out.println(Arrays.toString(e));
        for(int i=0; i<l; i++) {
        	if(i< (l-1)) {
        		res+=e[i]+"|";
        	}
        	else {
        		res+=e[i];
        	}
        }
        
        System.out.println("parameter string: "+res);
        System.out.println("Array: "+Arrays.toString(e));

        form.caldate(new String[] {"October 14, 2019","-1","-1","-10"});
        
        String[] parameters=null;
        String inpt1="FORM:caldate(October 14, 2019|0|-1|+1)";
        String name=inpt1.split("FORM:")[1].split("\\(")[0];
        
        // Parameters here are separated by '|' so that the comma inside the date stays in one
        // item: October 14, 2019 | 0 | -1 | +1. With no bracket, parameters stays null and null is
        // passed on.
        if(inpt1.contains("(")|inpt1.contains(")")) {
        	parameters=inpt1.split("FORM:")[1].split("\\(")[1].split("\\)")[0].split("\\|");
        }
        else {
        	System.out.println("No Parameters Found...");
        }
        System.out.println(parameters);
        keywordLib.formulacalc(name,parameters);
        
        glnum();

        
	}
	
	public  String caldate(String[] c) {
		String date=sdate(c[0]);
		String years=c[1];
		String months=c[2];
		String days=c[3];
		
		// sdate returns year-month-day
		String year=date.split("-")[0];
		String mon=date.split("-")[1];
		String day=date.split("-")[2];
		
		
        // Long.parseLong accepts a leading '+'. For October 14 with -1,-1,-10, the date moves back
        // a year, then to September 14, then to September 4. The result is zero-padded ISO
        // yyyy-MM-dd.
        LocalDate newdate = LocalDate.of(Integer.parseInt(year),Integer.parseInt(mon),Integer.parseInt(day))
        		.plusYears(Long.parseLong(years)).plusMonths(Long.parseLong(months)).plusDays(Long.parseLong(days));
        System.out.println("Calculated Date: "+newdate);
        return newdate.toString();

	}
	
	public String sdate(String sdate) {
		int dbmonth = Month.valueOf(sdate.split(",")[0].replaceAll("[^A-Za-z]+", "").trim().toUpperCase()).getValue();
		int dbdate = Integer.valueOf(sdate.split(",")[0].replaceAll("[^0-9]+", "").trim());
		int dbyear = Integer.valueOf(sdate.split(",")[1].trim());
		// Month and day are not zero-padded, so October 4 becomes year-10-4, which caldate splits
		// on '-'.
		String date=dbyear+"-"+dbmonth+"-"+dbdate;
		System.out.println("Converted Date: "+date);
        return date;
	}
	
	public String totAmtVal(String amt, String to, String from){
		
		
		return "";
	}
	
	public String randno() {
		// Math.random is in [0,1), so the truncated result ranges from 10000 to 199999999.
		return String.valueOf((int)(Math.random()*199990000.0+10000.0));
	}
	
	public static String glnum() {
		String rannum="TGL_";
		rannum+=String.valueOf((int)(Math.random()*199990000.0+10000.0));
		System.out.println("generate num:"+rannum);
		return rannum;
	}
}
