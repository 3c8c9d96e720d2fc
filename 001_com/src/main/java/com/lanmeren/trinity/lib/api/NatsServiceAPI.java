/*
 * Forwards NATS messages on the task status and task record subjects to server-sent-event clients.
 * At startup it builds a URL from the first "NatsService" entry returned by WSServiceAPI,
 * connects, and creates one dispatcher per subject. Each message body is decoded as UTF-8 and
 * pushed to every registered SseEmitter. Controllers register and drop emitters with addEmitter
 * and removeEmitter. The connection, the dispatchers and the last-send time are static, while the
 * emitter set belongs to the bean. A scheduled sweep completes all emitters after more than 15
 * seconds without a send.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.web.model.WSServiceDTO;

import io.nats.client.Connection;
import io.nats.client.Dispatcher;
import io.nats.client.Nats;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
public class NatsServiceAPI {
	protected final Logger log = LoggerFactory.getLogger(NatsServiceAPI.class);

	public static final String TRINITY_JCS_TASK_STATUS = "trinity.jcs.taskstatus";
	public static final String TRINITY_JCS_TASK_RECORD = "trinity.jcs.recinfo";

	/**
	 * Static fields, so they are shared by every instance and are set in initNATS.
	 */
	private static Connection NATS;
	private static Dispatcher TASK_STATUS_DISPATCHER;
	private static Dispatcher TASK_RECORD_DISPATCHER;
	
	/**
	 * A concurrent key set, so dispatcher threads, the scheduler and request threads can add,
	 * remove and iterate at the same time without ConcurrentModificationException.
	 */
	private final Set<SseEmitter> emitters = ConcurrentHashMap.newKeySet();

	/**
	 * Starts at class load and is reset on each send to at least one emitter and on each idle
	 * sweep.
	 */
	private static long LAST_SEND_MESSSAGE_TIME = System.currentTimeMillis();
	
	@Autowired
	private WSServiceAPI wsServiceAPI;
	
	@PostConstruct
	private void initNATS() {
		// The connection must be stored before subscribing. Each subscribe method calls
		// getConnection again, which returns this stored NATS once its status is CONNECTED.
		NATS = getConnection();
		
		TASK_STATUS_DISPATCHER = subscribeTaskStatus();
		TASK_RECORD_DISPATCHER = subscribeTaskRecord();

	}
	
	private Connection getConnection() {
		// Reuses the stored connection only while its status is CONNECTED. Otherwise it builds a
		// new connection and returns it without storing it; only initNATS stores one.
		if (isConnected()) {
			return NATS;
		} else {
			try {
				List<WSServiceDTO> serviceList = wsServiceAPI.getByServiceName("NatsService");
				if (serviceList.size() > 0) {
					WSServiceDTO natsService = serviceList.get(0);
					StringBuilder natsSrv = new StringBuilder();
					natsSrv.append(natsService.getServiceprotocol() + "://");
					natsSrv.append(natsService.getServicehost() + ":");
					natsSrv.append(natsService.getServiceport());
					
					return Nats.connect(natsSrv.toString());
				}
			} catch (SQLException e) {
				// Failures are logged and the method falls through to return null, so startup
				// continues without a NATS connection.
				log.warn(e.getMessage());
			} catch (IOException e) {
				log.warn(e.getMessage());
			} catch (InterruptedException e) {
				log.warn(e.getMessage());
			}
		}
		
		return null;
	}
	
	private Dispatcher subscribeTaskStatus() {
		if (getConnection() != null) {
			
			try {
				// Returns null when a dispatcher for this subject already exists, so the subject
				// is not subscribed twice.
				if(TASK_STATUS_DISPATCHER != null) {
					return null;
				}
				
				// The handler runs on the dispatcher's thread. Both subjects feed the same
				// sendMessage, so clients can only tell status from record messages by the
				// payload.
				Dispatcher d = getConnection().createDispatcher((msg) -> {
					String response = new String(msg.getData(), StandardCharsets.UTF_8);
					sendMessage(response);
				});
				
				d.subscribe(TRINITY_JCS_TASK_STATUS);
				
				return d;
			} catch (IllegalStateException e) {
				log.error(e.getMessage());
			}
		}
		return null;
	}
	
	private Dispatcher subscribeTaskRecord() {
		if (getConnection() != null) {
			try {
				if(TASK_RECORD_DISPATCHER != null) {
					return null;
				}
				
				// Same pattern as the status subscription, applied to the record subject.
				Dispatcher d = getConnection().createDispatcher((msg) -> {
					String response = new String(msg.getData(), StandardCharsets.UTF_8);
					sendMessage(response);
				});
				d.subscribe(TRINITY_JCS_TASK_RECORD);
				
				return d;
			} catch (IllegalStateException e) {
				log.error(e.getMessage());
			}
		}
		return null;
	}
	
    private void sendMessage(String value) {
        // Only send when there are active emitters
        if (!emitters.isEmpty()) {
        	// The time is updated only when at least one emitter exists. Sends to nobody do not
        	// delay the idle sweep.
        	LAST_SEND_MESSSAGE_TIME = System.currentTimeMillis();
        	Iterator<SseEmitter> iterator = emitters.iterator();
        	while(iterator.hasNext()) {
        		SseEmitter emitter = iterator.next();
                try {
                    // send event message
                    emitter.send(value);
                } catch (IOException e) {
                    // drop emitters that can no longer be written to
                	iterator.remove();
                }
        	}
        }
    }
    
	// Runs every 15 seconds; completes all emitters when nothing was sent in that time
	@Scheduled(fixedRate = 15000)
	private void keepServerSideEventAlive() {
		// The gap must be strictly greater than 15000 ms. For example, a last send at 0 checked at
		// exactly 15000 does nothing, but the same send checked at 30000 completes every emitter.
		if(System.currentTimeMillis() - LAST_SEND_MESSSAGE_TIME > 15000L) {
			if (!emitters.isEmpty()) {
	        	Iterator<SseEmitter> iterator = emitters.iterator();
	        	while(iterator.hasNext()) {
	        		SseEmitter emitter = iterator.next();
		        	// Completed emitters are not removed from the set here.
		        	emitter.complete();
	        	}
	        }
			// Reset even when there are no emitters, which starts a new idle window.
			LAST_SEND_MESSSAGE_TIME = System.currentTimeMillis();
		}
	}
	
	public boolean isConnected() {
		if(NATS != null) {
			// Only CONNECTED counts. Any other status, and a null connection, yields false.
			return NATS.getStatus() == Connection.Status.CONNECTED;
		}else {
			return false;
		}
	}

	public void addEmitter(SseEmitter emitter) {
		this.emitters.add(emitter);
	}

	public void removeEmitter(SseEmitter emitter) {
		this.emitters.remove(emitter);
	}
}
