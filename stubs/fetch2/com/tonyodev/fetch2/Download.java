// Stand-in for the Fetch download library's download, which no registry here serves: one request
// and how far it has got.
package com.tonyodev.fetch2;

public class Download {

    final Request request;
    volatile long downloaded;
    volatile long total = -1;
    volatile boolean cancelled;

    Download(Request request) {
        this.request = request;
    }

    /** Percent done, or -1 while the size is unknown. */
    public int getProgress() {
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }

    public long getTotal() {
        return total;
    }
}
