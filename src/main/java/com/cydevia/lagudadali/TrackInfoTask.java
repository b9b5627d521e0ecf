package com.cydevia.lagudadali;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that look up a track's information in the background. The listener gets the
 * result on the main thread, unless the task was cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface InfoListener {
        void onCompleted(StreamMetadata metadata);
    }

    private final InfoListener listener;

    protected TrackInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (listener != null) listener.onCompleted(metadata);
    }

    /**
     * Reads the tags of the retriever's data source: "artist - title" as now playing and the
     * bitrate in kbps. A file with neither title nor artist gives StreamMetadata.empty().
     */
    static StreamMetadata fromTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        boolean hasTitle = title != null && title.trim().length() > 0;
        boolean hasArtist = artist != null && artist.trim().length() > 0;
        if (!hasTitle && !hasArtist) return StreamMetadata.empty();

        StreamMetadata metadata = new StreamMetadata();
        if (hasTitle && hasArtist) {
            metadata.nowPlaying = artist.trim() + " - " + title.trim();
        }
        else {
            metadata.nowPlaying = hasTitle ? title.trim() : artist.trim();
        }
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        try {
            if (bitrate != null) metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        } catch (NumberFormatException e) {
            // No usable bitrate: it stays 0.
        }
        return metadata;
    }
}
