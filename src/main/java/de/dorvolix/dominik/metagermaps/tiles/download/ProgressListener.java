package de.dorvolix.dominik.metagermaps.tiles.download;

/**
 * Listens for the progress of a {@link DownloadThread}.
 */
interface ProgressListener {

    /**
     * Informs the listener about the progress of a {@link DownloadThread}.
     * @param caller The {@link DownloadThread} that reports its progress.
     */
    void reportProgress(DownloadThread caller);

}
