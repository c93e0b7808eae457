/*
 * Turns milliseconds into a clock string, treating negatives as zero; for example, 3725000 ms
 * gives 1:02:05.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Formats a time in ms as m:ss, or h:mm:ss from an hour on.
 */
public class TimeFormat {
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        return hours > 0 ?
                String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60) :
                String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
