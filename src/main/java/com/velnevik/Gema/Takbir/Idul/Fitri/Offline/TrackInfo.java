/*
 * Holds three tag strings that the info tasks read and pass to their listeners.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * The tags of an audio file; a field is null when the file has no such tag.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
