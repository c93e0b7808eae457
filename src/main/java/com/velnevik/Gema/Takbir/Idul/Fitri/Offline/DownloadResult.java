/*
 * parse builds a new instance for each line, while empty returns one shared all-zero instance
 * whose public fields are writable, so a change to it is seen by every caller.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * The status line of a SHOUTcast v1 server's /7.html page.
 */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    public int currentListeners;
    /** Non-zero while the stream is up. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The result without any status, the same instance each time. */
    static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * Parses "current,status,peak,max,unique,bitrate,song title"; the title may hold commas.
     * Null when the line does not have that form.
     */
    static DownloadResult parse(String line) {
        // The limit of 7 keeps commas in the title. Example: "3,1,10,100,5,128,Artist - Song,
        // Live" gives seven fields, with the title "Artist - Song, Live"; a line with fewer than
        // six commas gives null.
        String[] fields = line.split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            DownloadResult result = new DownloadResult();
            // Trimming allows spaces around the numbers; any non-number makes parse return null
            // instead of a partial result.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    public String getSongTitle() {
        return songTitle;
    }
}
