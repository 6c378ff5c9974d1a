package de.dorvolix.dominik.metagermaps;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Work queue of the TileRenderer's executor: render jobs wait here and are handed out
 * first in, first out.
 */
class FIFOBlockingDeque<T> extends LinkedBlockingDeque<T> {
}
