/*
 * Reads a track's tags from an address on a background thread with MediaMetadataRetriever and
 * converts them with fromTags; any RuntimeException from opening or reading the source gives
 * StreamMetadata.empty() instead.
 */
package com.cydevia.lagudadali;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of the file at an address. */
public class UrlInfoTask extends TrackInfoTask<String> {

    public UrlInfoTask(InfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return fromTags(retriever);
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            // Runs on both the success and failure paths, so the retriever is always released.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }
}
