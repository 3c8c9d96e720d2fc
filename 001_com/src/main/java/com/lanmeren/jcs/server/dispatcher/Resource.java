package com.lanmeren.jcs.server.dispatcher;

import java.util.concurrent.Semaphore;

/**
 * Extends Semaphore but caches the permits number. The cached permits may not
 * be the same as the actual number of available permits.
 */
class Resource extends Semaphore {

    private static final long serialVersionUID = 1L;
    private int permits;

    public Resource() {
        super(0);
    }

    public Resource(int permits) {
        super(permits);
        this.permits = permits;
    }

    /**
     * Adjusts the semaphore by the difference from the cached count. Going from 5 to 3 calls
     * reducePermits(2); going from 5 to 8 calls release(3). An unchanged value does nothing.
     */
    public void setPermits(int permits) {
        int difference = permits - this.permits;
        if (difference > 0) {
            release(difference);
        } else if (difference < 0) {
            // reducePermits does not block, so available permits can drop below zero until holders
            // release.
            reducePermits(difference * (-1));
        } else
            return;
        this.permits = permits;
        return;
    }

    public int getPermits() {
        return permits;
    }
}
