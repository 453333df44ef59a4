package com.game.life.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtility {

    private Locale locale = Locale.getDefault();
    private SimpleDateFormat dateFormatForToday = new SimpleDateFormat("h:mma", locale);
    private SimpleDateFormat dateFormatNOTForToday = new SimpleDateFormat("d MMM", locale);
    private SimpleDateFormat dateFormatForComparison = new SimpleDateFormat("yyyy-MM-dd", locale);
    private Date today = new Date();

    /*
    * Method to get date in proper format using the timestamp provided
    * */
    public String getDateInString(long timeStamp) {
        String dateInString = "";
        try {


            Date originalDate = new Date(timeStamp);
            // Formatting to "yyyy-MM-dd" and parsing back drops the time of day, so the comparison
            // below is by calendar day only.
            Date conversionDate = dateFormatForComparison.parse(dateFormatForComparison.format(originalDate));
            // Midnight of the day of this call, so an instance kept past midnight compares with
            // the new day.
            today = dateFormatForComparison.parse(dateFormatForComparison.format(new Date()));

            // Only days before today get "d MMM"; today and any later day get the time, e.g.
            // "4:05PM".
            if (conversionDate.compareTo(today) < 0)
                dateInString = dateFormatNOTForToday.format(originalDate);
            else
                dateInString = dateFormatForToday.format(originalDate);

        } catch (Throwable e) {
            System.exit(0);
        }
        return dateInString;
    }

}
