/*
 * Keeps idle StreamCenterConsumer instances in a shared thread-safe queue. getConsumer takes one,
 * or makes a new StreamCenterConsumerImpl when the queue is empty, and returnConsumer puts it back
 * for reuse.
 */
package com.lanmeren.trinity.streamjob.lib;

import com.lanmeren.trinity.streamjob.lib.impl.StreamCenterConsumerImpl;

import java.util.concurrent.ConcurrentLinkedQueue;

public class StreamCenterConsumerPool {

    private static ConcurrentLinkedQueue<StreamCenterConsumer> pool = new ConcurrentLinkedQueue<>();

    public static StreamCenterConsumer getConsumer() throws Exception {

        StreamCenterConsumer consumer = pool.poll();

        if(null == consumer){
            return new StreamCenterConsumerImpl();
        }

        return consumer;
    }

    /**
     * Null is ignored, and nothing is reset on return.
     */
    public static void returnConsumer(StreamCenterConsumer consumer){
        if(null == consumer){
            return;
        }

        pool.offer(consumer);
    }
}
