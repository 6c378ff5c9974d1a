package de.dorvolix.dominik.metagermaps;

interface NetworkStateReceiving {
    // Called when the Internet Connection is lost
    void networkDisabled();
}
