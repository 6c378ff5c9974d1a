/*
 * Checked exception with a message, thrown when a tile database query returns no usable row.
 */
package de.dorvolix.dominik.metagermaps.exceptions;

public class MissingDataException extends Exception {
    public MissingDataException(String msg) {
        super(msg);
    }
}
