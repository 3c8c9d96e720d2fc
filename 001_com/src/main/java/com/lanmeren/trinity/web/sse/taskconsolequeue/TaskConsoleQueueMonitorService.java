/*
 * Pushes task changes to server-sent-event subscribers by polling a change-queue table on a fixed
 * schedule. Callers register and unregister emitters through addEmitter and removeEmitter. Each
 * poll reads the queue rows stamped at or after lastCheckTime and splits them into deleted uids
 * and uids to reload. It loads task records for the uids to reload and sends one combined message
 * to every registered emitter. Emitters are completed after every poll that runs while any are
 * registered, and lastCheckTime carries the window boundary from one poll to the next.
 */
package com.lanmeren.trinity.web.sse.taskconsolequeue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.db.IDBTask;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.model.TaskConsoleQueueDTO;
import com.lanmeren.trinity.web.model.TaskDTO;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyEmitter;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
public class TaskConsoleQueueMonitorService {
    private static final Logger log = LoggerFactory.getLogger(TaskConsoleQueueMonitorService.class);

    /**
     * A concurrent key set, so request threads can register emitters while the scheduler iterates.
     */
    private final Set<SseEmitter> taskEmitters = ConcurrentHashMap.newKeySet();

    /**
     * Lower bound of the next poll window; it starts at construction time, so queue rows written
     * before then are never sent.
     */
    private Timestamp lastCheckTime = new Timestamp(System.currentTimeMillis());

    @Autowired
    private StreamDBUtil dbUtil;

    @Autowired
    private ObjectMapper mapper;

    @Autowired
    private IDBTask dbTask;

    /**
     * Polls the TaskConsoleQueue for changes since the last check and pushes
     * deleted task uids and changed tasks to all registered emitters.
     */
    @Scheduled(fixedRate = 10 * 1000)
    private void checkTaskConsoleQueue() {
        // With no listeners the window still moves forward, so changes made meanwhile are not sent
        // to the next subscriber.
        if (taskEmitters.isEmpty()) {
            lastCheckTime = new Timestamp(System.currentTimeMillis());
            log.debug("No registed emitter, skip check.");
            return;
        }

        // The window is inclusive at its start, so a row stamped exactly at the boundary can
        // appear in two consecutive polls.
        final String sql = "SELECT * FROM TaskConsoleQueue WHERE Stamp >= ?;";
        Set<String> deletedTaskUids = null;
        Set<TaskDTO> tasks = null;
        // Taken before the query, so rows written while the query runs fall into the next window.
        Timestamp checkTime = new Timestamp(System.currentTimeMillis());
        try (Connection connection = ConnectionUtil.getConnection()) {
            List<TaskConsoleQueueDTO> dtos = this.dbUtil.executeSELECT(connection, sql, lastCheckTime).stream()
                    .map(m -> mapper.convertValue(m, TaskConsoleQueueDTO.class))
                    .collect(Collectors.toList());

            // Optype "D" marks a deletion; every other optype counts as a change whose current
            // task record is reloaded.
            deletedTaskUids = dtos.stream().filter(dto -> dto.getOptype().equals("D"))
                    .map(TaskConsoleQueueDTO::getObjid).collect(Collectors.toSet());

            Set<String> taskUids = dtos.stream().filter(dto -> !dto.getOptype().equals("D"))
                    .map(TaskConsoleQueueDTO::getObjid).collect(Collectors.toSet());
            // Skips the task lookup when the window holds only deletions, leaving tasks null.
            if (!taskUids.isEmpty()) {
                tasks = this.dbTask.getRecordsByUids(connection, taskUids).stream().map(m -> mapper.convertValue(m, TaskDTO.class)).collect(Collectors.toSet());
            }
            // Advances only after a successful read; after a failure the next poll reads the same
            // window again.
            lastCheckTime = checkTime;
        } catch (SQLException e) {
            log.error("TaskConsoleQueue check failed with error : {}", e);
        }

        // Both sets are still null after an SQL failure, so the message then comes out empty.
        Map<String, Object> msg = new LinkedHashMap<>();

        if (deletedTaskUids != null && !deletedTaskUids.isEmpty()) {
            msg.put("deleted", deletedTaskUids);
        }

        if (tasks != null && !tasks.isEmpty()) {
            msg.put("tasks", tasks);
        }

        // An empty message ends each emitter without sending data.
        if (msg.isEmpty()) {
            log.debug("No any changed Task.");
            taskEmitters.forEach(ResponseBodyEmitter::complete);
        } else {
            log.debug("Sent changed Tasks : {}", msg);
            for (Iterator<SseEmitter> emitterIte = taskEmitters.iterator(); emitterIte.hasNext(); ) {
                SseEmitter taskEmitter = emitterIte.next();
                try {
                    taskEmitter.send(msg);
                } catch (IOException e) {
                    // The iterator of a concurrent key set supports removal, so a failed emitter
                    // is dropped here; the finally block still completes it.
                    emitterIte.remove();
                } finally {
                    taskEmitter.complete();
                }
            }
        }
    }

    public void addEmitter(SseEmitter emitter) {
        taskEmitters.add(emitter);
    }

    public void removeEmitter(SseEmitter emitter) {
        taskEmitters.remove(emitter);
    }
}
