/*
 * Renders one map tile on a worker thread and streams the compressed image into a pipe whose
 * reading end the caller passes in. The constructor connects a new writing end to that reader. run
 * draws the tile, writes and closes the pipe, and then blocks on the reader's latch, so the thread
 * does not finish until the reading side counts it down. getResult polls a result field every 100
 * ms and ends the process after about three seconds.
 */
package de.dorvolix.dominik.metagermaps;

import android.content.Context;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.mapsforge.map.android.graphics.AndroidTileBitmap;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;

public class RenderJob implements Runnable {
    private final RendererJob job;
    private final DatabaseRenderer renderer;
    private PipedOutputStream os;
    private MetaGerPipedInputStream result;
    private final MetaGerPipedInputStream ins;
    private final Context context;
    private PipedOutputStream outs;

    public RenderJob(RendererJob job, DatabaseRenderer renderer, MetaGerPipedInputStream ins, Context context) {
        this.job = job;
        this.renderer = renderer;
        os = null;
        result = null;
        this.ins = ins;
        this.context = context;
        try {
            // Connecting here, before run starts, lets the reader be handed out as soon as the job
            // exists; if connecting fails, outs and result are left null.
            this.outs = new PipedOutputStream(this.ins);
            result = this.ins;
        } catch (IOException e) {
            outs = null;
        }
    }

    @Override
    public void run() {
        try {
            // The cast expects the renderer to return an Android tile bitmap; compress then writes
            // the encoded image straight into the pipe.
            AndroidTileBitmap tileImage = (AndroidTileBitmap) renderer.executeJob(job);
            tileImage.compress(outs);
            outs.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O failure while writing the tile ends the whole process with status -1.
            System.exit(-1);
        } finally {
            try {
                // Closing the writing end lets the reader reach end of stream after the last byte.
                outs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // Keeps this thread from finishing until the reading side counts the latch down;
                // an interrupt ends the wait early.
                ins.getLatch().await();
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }

    public PipedInputStream getResult() {
        int counter = 0;
        // Checks every 100 ms; after 30 checks, about 3 seconds, with no result the process exits
        // with status -1.
        while (result == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            counter ++;
            // After 3 seconds something has gone wrong while connecting to the Pipe
            if(counter >= 30) {
                System.exit(-1);
            }
        }
        return result;
    }
}
