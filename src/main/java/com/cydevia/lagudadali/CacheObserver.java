package com.cydevia.lagudadali;

/** Observes the download cache on behalf of a screen. */
public interface CacheObserver {
}
