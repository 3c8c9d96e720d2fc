/*
 * Keeps a JetStream stream's subject list in step with what a caller needs:
 * createStreamOrUpdateSubjects looks the stream up, creates it when absent, and otherwise merges
 * in missing subjects and updates the stream only when the list grew, printing the resulting
 * StreamInfo to standard output after either change.
 */
package com.lanmeren.trinity.nats;

import io.nats.client.JetStreamApiException;
import io.nats.client.JetStreamManagement;
import io.nats.client.api.StorageType;
import io.nats.client.api.StreamConfiguration;
import io.nats.client.api.StreamInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * JetStream stream helpers shared by NatsJsBase and JetstreamMonitor.
 */
public class NatsJsUtils {

    private NatsJsUtils() {
    }

    /**
     * Creates the stream with the given subjects, or, when it exists, adds the subjects it doesn't
     * have yet. Returns the stream's info after the change.
     */
    public static StreamInfo createStreamOrUpdateSubjects(JetStreamManagement jsm, String streamName,
            StorageType storageType, String... subjects) throws IOException, JetStreamApiException {
        // A null result is taken to mean no stream of that name exists yet.
        StreamInfo si = new NatsJsBase().getStreamInfo(jsm, streamName);
        if (si == null) {
            StreamConfiguration sc = StreamConfiguration.builder()
                    .name(streamName)
                    .storageType(storageType)
                    .subjects(subjects)
                    .build();
            si = jsm.addStream(sc);
            printStreamInfo(si);
            return si;
        }

        StreamConfiguration sc = si.getConfiguration();
        List<String> merged = new ArrayList<>(sc.getSubjects());
        boolean changed = false;
        for (String subject : subjects) {
            // Null and already present subjects are skipped; existing subjects keep their order
            // and new ones follow in argument order, so [a.>] plus (a.>, b.>) gives [a.>, b.>].
            if (subject != null && !merged.contains(subject)) {
                merged.add(subject);
                changed = true;
            }
        }
        if (changed) {
            // builder(sc) copies the current configuration and only the subjects are replaced;
            // storageType is used only when the stream is created.
            si = jsm.updateStream(StreamConfiguration.builder(sc).subjects(merged).build());
            printStreamInfo(si);
        }
        return si;
    }

    public static void printStreamInfo(StreamInfo si) {
        if (si == null) {
            System.out.println("StreamInfo: null");
            return;
        }
        StreamConfiguration sc = si.getConfiguration();
        System.out.println("StreamInfo: name=" + sc.getName() + ", subjects=" + sc.getSubjects() + ", storage="
                + sc.getStorageType() + ", messages=" + si.getStreamState().getMsgCount() + ", created="
                + si.getCreateTime());
    }
}
