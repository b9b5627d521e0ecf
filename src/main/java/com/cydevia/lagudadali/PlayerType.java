package com.cydevia.lagudadali;

/** How the player gets a remote track. */
public enum PlayerType {
    STREAM
}
