/*
 * Bridges NATS subscriptions to server-sent event emitters, keyed by a request uid. At startup one
 * shared socket subscribes to every subject except four excluded ones; each message it receives is
 * stored under a unique millisecond key and pushed to every default subscriber, and a later
 * register call replays stored messages newer than that uid's last recorded update. Dev
 * registrations open a dedicated socket on one subject that feeds only that uid's emitter. A task
 * scheduled every 20 seconds pings idle emitters and prunes stale update times and stored messages
 * that no default subscriber still needs.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.nats.config.NatsConfig;
import com.lanmeren.trinity.streamjob.nats.NatsSocket;
import com.lanmeren.trinity.streamjob.nats.enumobj.Header;
import com.lanmeren.trinity.streamjob.nats.enumobj.Subjects;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.nats.NatsMessageDTO;

import io.nats.client.Message;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
public class StreamNatsService {

    private static final Logger log = LoggerFactory.getLogger(StreamNatsService.class);

    /**
     * Set only after every default subscription is made, so isNatsConnected stays false when init
     * returns early and never reaches the null defaultSocket.
     */
    private boolean isInit;

    private NatsSocket defaultSocket;
    /**
     * Uids registered through register; each receives every message from the shared socket.
     */
    private Set<String> defaultSubscribers = ConcurrentHashMap.newKeySet();
    /**
     * Last time in milliseconds something was sent to each uid. It sets both the replay cutoff and
     * the idle check, and renewUpdateTime only ever moves it forward.
     */
    private Map<String, Long> lastUpdateMap = new ConcurrentHashMap<>();

    /**
     * One dedicated socket per uid for dev registrations; the map size is what the dev cap is
     * checked against.
     */
    private Map<String, NatsSocket> developSubscribers = new ConcurrentHashMap<>();

    /**
     * Emitter per uid, shared by default and dev registrations; both message handlers skip a uid
     * with no entry here.
     */
    private Map<String, SseEmitter> subscribeRelation = new ConcurrentHashMap<>();
    /**
     * Stored messages keyed by receipt time in milliseconds; keys are unique because a taken key
     * is bumped by one.
     */
    private Map<Long, String> storedMessage = new ConcurrentHashMap<>();

    @Autowired
    private NatsConfig natsConfig;

    @PostConstruct
    private void init(){

        if(!natsConfig.isNatsConnected()){
            return;
        }

        defaultSocket = natsConfig.establish();

        if(defaultSocket == null || !defaultSocket.isAlive()){
            return;
        }

        for(Subjects subject : Subjects.values()){
            // These four subjects are never subscribed on the shared socket; every other subject
            // is routed to messageHandle(Message).
            if(subject.equals(Subjects.SDM_ALERT_ALL) || subject.equals(Subjects.SDM_STATUS_BROKER) || subject.equals(Subjects.SDM_TASK_JOB) || subject.equals(Subjects.SDM_API_STATISTIC)){
                continue;
            }

            defaultSocket.subscribe((msg) -> {
                messageHandle(msg);
            }, subject.getSubjectname());
        }

        isInit = true;
    }

    @PreDestroy
    private void preDestroy(){
        // The null check covers an init that returned before creating the default socket. Close
        // failures are only logged, so one failing socket does not stop the rest from closing.
        Stream.concat(Stream.of(defaultSocket), developSubscribers.values().stream()).forEach(socket -> {
            try {
                if(socket != null) socket.close();
            } catch (IOException | InterruptedException | TimeoutException e) {
                log.debug("Failed to close Nats socket: {}", e.getMessage(), e);
            }
        });

        developSubscribers.clear();
    }

    /**
     * Completes each emitter but leaves every map entry in place.
     */
    public void closeAllEmitters() {
        for (SseEmitter emitter : subscribeRelation.values()) {
            emitter.complete();
        }
    }

    public boolean isNatsConnected(){
        return natsConfig.isNatsConnected() && isInit && defaultSocket.isAlive();
    }

    /**
     * The cap decision is left to the config, given the current number of dev sockets.
     */
    public boolean isDevelopCountCapped(){
        return natsConfig.isDevCountCapped(developSubscribers.size());
    }

    /**
     * The new socket replaces the old map entry before the old socket is closed. If establish
     * returns null, the method throws and any existing registration stays as it was.
     */
    public void registerForDev(String requestuid, String subjectName, SseEmitter sseEmitter){

        NatsSocket oldSocket = developSubscribers.get(requestuid);

        NatsSocket socket = natsConfig.establish();

        if(socket == null){
            throw new JCSRuntimeException("Couldn't register due to Nats service connecting error.");
        }

        socket.subscribe((msg) -> {
            messageHandle(requestuid, msg);
        }, subjectName);

        developSubscribers.put(requestuid, socket);
        subscribeRelation.put(requestuid, sseEmitter);

        try {
            // An empty check message confirms the stream is open. A send failure completes the
            // emitter, but the registration and new socket stay in place.
            sseEmitter.send(getMessage("", false, true));
        } catch (IOException | IllegalStateException e) {
            sseEmitter.complete();
        }

        if(oldSocket != null && oldSocket.isAlive()){
            try {
                oldSocket.close();
            } catch (IOException | InterruptedException | TimeoutException e) {
                log.error("Failed to remove previous registered Nats socket.");
            }
        }

        renewUpdateTime(requestuid, System.currentTimeMillis());
    }

    public void unRegisterForDev(String requestuid){

        // A uid with no dev socket is a no-op. The map entries are removed before close, so they
        // are gone even when close throws.
        NatsSocket socket = developSubscribers.get(requestuid);

        if(socket == null){
            return;
        }

        try {
            developSubscribers.remove(requestuid);
            subscribeRelation.remove(requestuid);
            socket.close();
        } catch (IOException | InterruptedException | TimeoutException e) {
            throw new JCSRuntimeException("Failed on closing Nats service connection during unregistering.");
        }
    }


    /**
     * The emitter must be in subscribeRelation before storedMessageHandle runs, because the replay
     * returns early without one. A uid seen for the first time has no last update, so nothing is
     * replayed.
     */
    public void register(String requestuid, SseEmitter sseEmitter){

        defaultSubscribers.add(requestuid);

        subscribeRelation.put(requestuid, sseEmitter);

        storedMessageHandle(requestuid);

        try {
            sseEmitter.send(getMessage("", false, true));
        } catch(IOException | IllegalStateException e) {
            sseEmitter.complete();
        }
        renewUpdateTime(requestuid, System.currentTimeMillis());
    }

    public void unregister(String requestuid){
        // The lastUpdateMap entry is kept, so re-registering within about 20 seconds can replay
        // messages missed in between.
        defaultSubscribers.remove(requestuid);
        subscribeRelation.remove(requestuid);
    }

    public NatsMessageDTO getMessage(String message, boolean isError, boolean isCheck){
        NatsMessageDTO dto = new NatsMessageDTO();
        dto.setMessage(message);
        dto.setErrorFlag(isError);
        dto.setCheckFlag(isCheck);
        return dto;
    }

    private void messageHandle(Message message) {

        String subjectName = message.getHeaders().getFirst(Header.SubjectName.getHeadername());

        // Messages without the subject-name header are dropped before storage, so they are never
        // replayed either.
        if(subjectName == null){
            return;
        }

        String data = new String(message.getData(), StandardCharsets.UTF_8);
        Long current = System.currentTimeMillis();

        // The message is stored before fan-out so that a subscriber re-registering later can
        // replay it. An occupied key is moved forward so that no stored message is replaced.
        while(storedMessage.putIfAbsent(current, data) != null){
            current++;
        }

        Iterator<String> iterator = defaultSubscribers.iterator();

        while(iterator.hasNext()){

            String requestuid = iterator.next();

            SseEmitter sseEmitter = subscribeRelation.get(requestuid);
            if(sseEmitter == null){
                continue;
            }

            try{
                sseEmitter.send(getMessage(data, false, false));
                // The stored key, not the wall clock, becomes the last update. Since replay needs
                // a key strictly greater than it, this message is not sent again on re-register.
                // Example: stored at 1001, lastUpdate 1001, so entry 1001 is skipped.
                renewUpdateTime(requestuid, current);
            }catch (IOException | IllegalStateException e){
                // The uid stays in defaultSubscribers after completion; only unregister removes
                // it.
                sseEmitter.complete();
            }
        }
    }

    /**
     * Dev messages are neither stored nor replayed, only forwarded to this uid's emitter.
     */
    private void messageHandle(String requestuid, Message message) {

        String subjectName = message.getHeaders().getFirst(Header.SubjectName.getHeadername());

        if(subjectName == null){
            return;
        }

        String data = new String(message.getData(), StandardCharsets.UTF_8);

        SseEmitter sseEmitter = subscribeRelation.get(requestuid);
        if(sseEmitter == null){
            return;
        }

        try{
            sseEmitter.send(getMessage(data, false, false));
            renewUpdateTime(requestuid, System.currentTimeMillis());
        }catch (IOException | IllegalStateException e){
            sseEmitter.complete();
        }

    }

    private void storedMessageHandle(String requestuid){

        Long lastUpdate = lastUpdateMap.get(requestuid);
        SseEmitter sseEmitter = subscribeRelation.get(requestuid);

        if(lastUpdate == null || sseEmitter == null){
            return;
        }

        // Works on a snapshot, so messages stored during the replay are not picked up here.
        for(Map.Entry<Long, String> entry : new TreeMap<>(storedMessage).entrySet()){

            // Only messages strictly newer than the subscriber's last update are replayed.
            // A sorted copy is iterated, so replay order is chronological.
            if(lastUpdate >= entry.getKey()){
                continue;
            }

            try{
                sseEmitter.send(getMessage(entry.getValue(), false, false));
            }catch (IOException  | IllegalStateException e){
                sseEmitter.complete();
            }
        }
    }

    /**
     * Keeps the maximum. Example: with 5000 stored, a call with 4000 leaves 5000, and a call with
     * 6000 replaces it.
     */
    private void renewUpdateTime(String requestuid, Long current){
        if(!lastUpdateMap.containsKey(requestuid) || lastUpdateMap.get(requestuid) < current){
            lastUpdateMap.put(requestuid, current);
        }
    }

    /**
     * Runs every 20000 ms, matching the idle threshold below.
     */
    @Scheduled(fixedRate = 20000)
    private void checkEmitterHealth() {

        // send a check message to emitters idle for 20 seconds or more
        long current = System.currentTimeMillis();

        Iterator<Map.Entry<String, SseEmitter>> iRelation = subscribeRelation.entrySet().iterator();

        while (iRelation.hasNext() ) {

            Map.Entry<String, SseEmitter> entry = iRelation.next();
            String requestuid = entry.getKey();
            Long lastUpdateTime = lastUpdateMap.get(requestuid);

            // A uid with no recorded update is always pinged. Example: last update 10000 and
            // current 30000 give exactly 20000, so it is pinged.
            if(lastUpdateTime == null || current - lastUpdateTime >= 20000){
                SseEmitter sseEmitter = entry.getValue();
                try{
                    sseEmitter.send(getMessage("", false, true));
                }catch (IOException | IllegalStateException e){
                    sseEmitter.complete();
                }
            }
        }

        // drop stale update times, then stored messages older than the oldest default subscriber update
        Long oldest = current;

        Iterator<Map.Entry<String, Long>> iUpdateTime = lastUpdateMap.entrySet().iterator();

        while(iUpdateTime.hasNext()){

            Map.Entry<String, Long> entry = iUpdateTime.next();

            // The minimum over default subscribers only, starting at current. With no default
            // subscribers, oldest stays at current and every stored message older than now is
            // removed.
            if(defaultSubscribers.contains(entry.getKey())){
                oldest = oldest > entry.getValue()? entry.getValue(): oldest;
            }

            // Update times of uids that still hold an emitter are kept whatever their age.
            if(subscribeRelation.containsKey(entry.getKey())){
                continue;
            }

            // Strictly over 20000 ms. Example: an entry at 10000 with current 30000 survives, and
            // one at 9999 is removed.
            if((current - entry.getValue()) > 20000){
                iUpdateTime.remove();
            }
        }

        Iterator<Map.Entry<Long, String>> iStoredMessage = storedMessage.entrySet().iterator();

        while(iStoredMessage.hasNext()) {
            Map.Entry<Long, String> entry = iStoredMessage.next();
            // A key equal to oldest is kept. Example: default subscribers last updated at 50000
            // and 62000 give oldest 50000; key 49999 is removed and 50000 stays.
            if(oldest > entry.getKey()){
                iStoredMessage.remove();
            }
        }
    }
}
