package com.cydevia.lagudadali;

/** How the player gets a remote track: streamed, or downloaded first. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
