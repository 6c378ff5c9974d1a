package de.dorvolix.dominik.metagermaps;

public interface AsyncResponse {
    // Receives the result of the update check: true if a newer version exists,
    // false if not, null if the check could not be done
    void processFinish(Boolean newerVersionExists);
}
