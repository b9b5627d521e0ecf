package com.cydevia.lagudadali;

/** A track's artist, album and year, as handed to an InfoCallback. */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
