package de.dorvolix.dominik.metagermaps.tiles.download;

/**
 * Listens for the success of a {@link DownloadThread}.
 */
interface SuccessListener {

    /**
     * Informs the listener about the success of a {@link DownloadThread}.
     * @param caller The {@link DownloadThread} that reports its success.
     */
    void reportSuccess(DownloadThread caller);

}
