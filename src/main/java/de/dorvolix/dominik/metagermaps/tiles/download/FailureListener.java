package de.dorvolix.dominik.metagermaps.tiles.download;

/**
 * Listens for failures of a {@link DownloadThread}.
 */
interface FailureListener {

    /**
     * Informs the listener about a failure of a {@link DownloadThread}.
     * @param caller The {@link DownloadThread} that caused the failure.
     */
    void reportFailure(DownloadThread caller);

}
