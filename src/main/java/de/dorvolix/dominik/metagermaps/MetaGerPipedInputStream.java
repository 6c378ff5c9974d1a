/*
 * A pipe stream whose close also counts down a one-shot latch, so another thread can wait on
 * getLatch until the reader has closed the stream.
 */
package de.dorvolix.dominik.metagermaps;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.concurrent.CountDownLatch;

class MetaGerPipedInputStream extends PipedInputStream {
    private final CountDownLatch latch;

    public MetaGerPipedInputStream() {
        this.latch = new CountDownLatch(1);
    }

    @Override
    public void close() throws IOException {
        super.close();
        this.latch.countDown();
    }

    public CountDownLatch getLatch() {
        return this.latch;
    }
}
