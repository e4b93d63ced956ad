/*
 * Sends one Google Analytics event per calendar day describing the user's learning progress, and
 * remembers the last sending day in private SharedPreferences. sendLearningStatistics reads that
 * day, compares it with today ignoring the time, and on a later day builds the event from the
 * current language, today's date, a per-subject summary string and the total learnt-word count. It
 * then stores today so later calls on the same day send nothing.
 */
package com.mobile.bizo.fiszki;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mobile.bizo.fiszki.data.Subject;

import java.util.Calendar;
import java.util.Map;

public class Statistics {
    private final static String PREFERENCES_NAME = "StatisticsPreferences";
    
    private final static String LAST_SEND_DATE_KEY = "LastSendDate";
    
    private static SharedPreferences getStatisticsSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
    
    private static Calendar getLastSendDate(Context context) {
        SharedPreferences sharedPreferences = getStatisticsSharedPreferences(context);
        
        // A missing or unparseable stored value is caught below and replaced with today, so a
        // fresh install waits until the next day before its first send.
        String stringDate = sharedPreferences.getString(LAST_SEND_DATE_KEY, "null");
        try {
            return CalendarHelper.dateFromString(stringDate);
        } catch(IllegalArgumentException ex) {
            Calendar currentDate = CalendarHelper.getCurrentDate();
            setLastSendDate(context, currentDate);
            return currentDate;
        }
    }
    
    private static void setLastSendDate(Context context, Calendar date) {
        SharedPreferences sharedPreferences = getStatisticsSharedPreferences(context);
        
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(LAST_SEND_DATE_KEY, CalendarHelper.dateAsString(date));
        // commit writes synchronously, so the new date is on disk before the caller continues.
        editor.commit();
    }
    
    public static void sendLearningStatistics(MainActivity activity) {
        
        Calendar lastSendDate = getLastSendDate(activity);
        Calendar currentDate = CalendarHelper.getCurrentDate();
        
        // Only a strictly earlier last-send day triggers sending, which caps it at one event per
        // day.
        if(CalendarHelper.compareDatesWithoutTime(lastSendDate, currentDate) < 0) {
            String category = "Learn" + activity.getCurrentLanguage();
            String action = CalendarHelper.dateAsString(currentDate);
            String label = getAccurateLearnStatisticsString(activity);
            long value = activity.getAllLearntWordsCount();
            
            Tracker tracker = activity.getAnalyticsTracker();
            // Without a tracker nothing is sent, but the date is still saved below, so that day's
            // statistics are skipped rather than retried.
            if(tracker != null) {
                tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
            }
            
            // Saving after the send attempt is what stops repeats on the same day.
            setLastSendDate(activity, currentDate);
        }
    }
    
    /**
     * Builds a nested map-like string of learnt/total counts per level per subject. For subject 1
     * with levels 0 (5 of 20) and 1 (3 of 10) and subject 2 with no levels, the result is
     * "{1={0=5/20,1=3/10},2={}}"; with no subjects at all it is "{}".
     */
    private static String getAccurateLearnStatisticsString(MainActivity activity) {
        StringBuilder accurateLearnStatisticsStringBuilder = new StringBuilder();
        
        accurateLearnStatisticsStringBuilder.append("{");
        for(Map.Entry<Integer, Subject> subjectEntry : activity.getSubjects().entrySet()) {
            accurateLearnStatisticsStringBuilder.append(subjectEntry.getKey());
            accurateLearnStatisticsStringBuilder.append("={");
            for(Map.Entry<Integer, Integer> learntWordsCountEntry : subjectEntry.getValue().getLearntWordsPerLevelCount().entrySet()) {
                int level = learntWordsCountEntry.getKey();
                int maxWordCount = subjectEntry.getValue().getWordsCount(level);
                accurateLearnStatisticsStringBuilder.append(level);
                accurateLearnStatisticsStringBuilder.append("=");
                accurateLearnStatisticsStringBuilder.append(learntWordsCountEntry.getValue());
                accurateLearnStatisticsStringBuilder.append("/");
                accurateLearnStatisticsStringBuilder.append(maxWordCount);
                accurateLearnStatisticsStringBuilder.append(",");
            }
            // Removes the comma after the last level; for a subject with no levels the last
            // character is '{', so nothing is removed.
            if(accurateLearnStatisticsStringBuilder.charAt(accurateLearnStatisticsStringBuilder.length() - 1) == ',')
                accurateLearnStatisticsStringBuilder.deleteCharAt(accurateLearnStatisticsStringBuilder.length() - 1);
            accurateLearnStatisticsStringBuilder.append("},");
        }
        // Removes the comma after the last subject; with no subjects the last character is the
        // opening '{' and stays.
        if(accurateLearnStatisticsStringBuilder.charAt(accurateLearnStatisticsStringBuilder.length() - 1) == ',')
            accurateLearnStatisticsStringBuilder.deleteCharAt(accurateLearnStatisticsStringBuilder.length() - 1);
        accurateLearnStatisticsStringBuilder.append("}");
        
        return accurateLearnStatisticsStringBuilder.toString();
    }
}
