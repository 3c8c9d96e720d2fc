/*
 * Keeps idle StreamBrokerConsumer instances in a shared thread-safe queue. getConsumer takes one,
 * or makes a new StreamBrokerConsumerImpl when the queue is empty, and returnConsumer puts it back
 * for reuse.
 */
package com.lanmeren.trinity.streamjob.lib;

import com.lanmeren.trinity.streamjob.lib.impl.StreamBrokerConsumerImpl;

import java.util.concurrent.ConcurrentLinkedQueue;

public class StreamBrokerConsumerPool {

    private static ConcurrentLinkedQueue<StreamBrokerConsumer> pool = new ConcurrentLinkedQueue<>();

    public static StreamBrokerConsumer getConsumer() throws Exception {

        StreamBrokerConsumer consumer = pool.poll();

        if(null == consumer){
            return new StreamBrokerConsumerImpl();
        }

        return consumer;
    }

    /**
     * Null is ignored, and nothing is reset on return.
     */
    public static void returnConsumer(StreamBrokerConsumer consumer){
        if(null == consumer){
            return;
        }

        pool.offer(consumer);
    }
}
