/*
 * Exposes the server's RPC operations as REST endpoints. Each handler forwards its request
 * parameters to the injected TrinityRPCAPI. It then wraps the result in a 200 response, except the
 * two state-change commands, which return the API's SseEmitter directly. All handlers share one
 * error pattern: a failure from the API call is logged and replaced by a 503 with a fixed message,
 * but most handlers first rethrow JCSRuntimeException unchanged. Some endpoints tighten access per
 * method, and the ones that change server or agent state also carry @Auditing metadata. Three
 * handlers HTML-encode the string they get back before returning it.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.TrinityRPCAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.util.Set;

import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Secured("ROLE_USER")
@AuditingType(targetType = "TrinityRPC")
@RestController
@RequestMapping(path = "/trinity-rpc-resource", produces = {"application/json","application/xml"})
public class TrinityRPCResource
{

    private static final Logger log = LoggerFactory.getLogger(TrinityRPCResource.class);

    // Every endpoint delegates to this one API object; the controller keeps no other state between
    // requests.
    @Autowired
    private TrinityRPCAPI rpcAPI;

    // Reading schedule info needs ROLE_ADMIN rather than the class-level ROLE_USER.
    @Secured("ROLE_ADMIN")
    @GetMapping(path = "/visit-schedule-info")
    public ResponseEntity<?> visitScheduleInfo()
    {
        // Any exception from the API call lands in the catch below. JCSRuntimeException is
        // rethrown as is, so it keeps propagating as its own type, and anything else becomes a
        // 503.
        try
        {
            return ResponseEntity.ok(rpcAPI.getScheduleInfo());
        }catch(Exception ex)
        {
            if(ex instanceof JCSRuntimeException)
            {
                throw (JCSRuntimeException)ex;
            }
            // Only the message text is logged, and the original exception is not attached to the
            // ResponseStatusException that replaces it.
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    // Produces server-sent events: the handler returns the emitter the API creates, and events
    // reach the client through it after this method has returned.
    @Auditing(action = Action.ChangeJCSServerMode, level = Level.HIGH,
            parameterUid = "${p1}", parameterDescription = "Change JCSServer Mode")
    @Secured("ROLE_ADMIN")
    @GetMapping(path = "/change-jcsserver-mode", produces = "text/event-stream")
    public SseEmitter changeJCSServerMode(@RequestParam String mode )
    {
        // The try covers only creating and returning the emitter; anything thrown after the
        // return, while events are sent, cannot be caught by this block.
        try
        {
            return rpcAPI.changeJCSServerMode(mode);
        }catch(Exception ex)
        {
            if(ex instanceof JCSRuntimeException)
            {
                throw (JCSRuntimeException)ex;
            }
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    @Auditing(action = Action.SuspendResumeJCSServer, level = Level.HIGH,
            parameterUid = "${p1}", parameterDescription = "Suspend or Resume JCSServer")
    @Secured("ROLE_ADMIN")
    @GetMapping(path = "/suspend-resume-jcsserver", produces = "text/event-stream")
    public SseEmitter suspendResumeJCSServer(@RequestParam String command)
    {
        try
        {
            // Same emitter pattern as changeJCSServerMode; command is forwarded without any check
            // here, so any validation of its value happens inside the API.
            return rpcAPI.suspendResumeJCSServerEmitter(command);
        }catch(Exception ex)
        {
            if(ex instanceof JCSRuntimeException)
            {
                throw (JCSRuntimeException)ex;
            }
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    // All four identifiers are required request parameters; a missing one fails binding with a 400
    // before this body runs.
    @GetMapping(path = "/visit-real-time-log")
    public ResponseEntity<?> visitRealTimeLog(@RequestParam(name = "agentuid") String agentUid,
                                              @RequestParam(name = "taskuid") String taskUid,
                                              @RequestParam(name = "jobuid") String jobuid,
                                              @RequestParam(name = "stepuid") String stepUid)
    {
        try
        {
            // The log text is HTML-escaped with the OWASP encoder before it is returned, so
            // characters such as < and & reach the client as &lt; and &amp;.
            return ResponseEntity.ok(Encode.forHtml(rpcAPI.getRealTimeLog(agentUid, taskUid, jobuid, stepUid)));
        }catch(Exception ex)
        {
            if(ex instanceof JCSRuntimeException)
            {
                throw (JCSRuntimeException)ex;
            }
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    // Mapped to DELETE and limited to ROLE_ADMIN. agentport binds to Integer, so a non-numeric
    // value fails conversion with a 400 before the API is called.
    @Auditing(action = Action.KillAgentProcess, level = Level.HIGH,
            parameterDescription = "AgnetHost=${p1}, AgentPort=${p2}, ProcessID=${p3}")
    @Secured("ROLE_ADMIN")
    @DeleteMapping(path = "/kill-agent-process")
    public ResponseEntity<?> killAgentProcess(@RequestParam(name = "agenthost") String agentHost,
                                              @RequestParam(name = "agentport") Integer agentPort,
                                              @RequestParam(name = "processuid") String processUid)
    {
        try
        {
            // The API's reply is HTML-encoded the same way as the real-time log.
            return ResponseEntity.ok(Encode.forHtml(rpcAPI.killAgentProcess(agentHost,agentPort,processUid)));
        }catch(Exception ex)
        {
            if(ex instanceof JCSRuntimeException)
            {
                throw (JCSRuntimeException)ex;
            }
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    // agentuid may be repeated or comma-separated and is collected into a Set, so
    // agentuid=a1&agentuid=a1 reaches the API as a single element.
    @GetMapping(path = "/visit-resource-monitor-data")
    public ResponseEntity<?> visitResourceMonitorData(@RequestParam(name = "agentuid") Set<String> agentUids)
    {
        try
        {
            return ResponseEntity.ok(rpcAPI.getResourceMonitorData(agentUids));
        }catch(Exception ex)
        {
            if(ex instanceof JCSRuntimeException)
            {
                throw (JCSRuntimeException)ex;
            }
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    // Same Set binding as visitResourceMonitorData; the parameter is required, so a request
    // without agentuid fails with 400.
    @GetMapping(path = "/visit-process-monitor-data")
    public ResponseEntity<?> visitProcessMonitorData(@RequestParam(name = "agentuid") Set<String> agentUids)
    {
        try
        {
            return ResponseEntity.ok(rpcAPI.getProcessMonitorData(agentUids));
        }catch(Exception ex)
        {
            if(ex instanceof JCSRuntimeException)
            {
                throw (JCSRuntimeException)ex;
            }
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    @GetMapping(path = "/visit-data-quality-error-data")
    public ResponseEntity<?> visitDataQualityErrorData(@RequestParam(name = "taskuid") String taskUid,
                                                       @RequestParam(name = "stepuid") String stepUid)
    {
        try
        {
            // Task and step identifiers are forwarded in that order; both are required.
            return ResponseEntity.ok(rpcAPI.getDataQualityErrorData(taskUid, stepUid));
        }catch(Exception ex)
        {
            if(ex instanceof JCSRuntimeException)
            {
                throw (JCSRuntimeException)ex;
            }
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    // Unlike most handlers here, this catch has no JCSRuntimeException branch, so that type too is
    // logged and answered with 503.
    @GetMapping(path = "/visit-agent-max-used-job")
    public ResponseEntity<?> visitAgentMaxUsedJob()
    {
        try
        {
            return ResponseEntity.ok(rpcAPI.getAgentMaxUsedJob());
        }catch(Exception ex)
        {
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    // agentuid is optional here; when it is absent, agentUids is null and null is what
    // getTaskStatusAgentLog receives.
    @GetMapping(path= "/visit-agent-task-status")
    public ResponseEntity<?> visitAgentTaskStatus(@RequestParam(name = "agentuid", required = false) Set<String> agentUids)
    {
        try
        {
            return ResponseEntity.ok(rpcAPI.getTaskStatusAgentLog(agentUids));
        }catch (Exception ex)
        {
            if(ex instanceof JCSRuntimeException)
            {
                throw (JCSRuntimeException)ex;
            }
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    @GetMapping(path = "/visit-server-task-status")
    public ResponseEntity<?> visitServerTaskStatus()
    {
        try
        {
            // Every failure, JCSRuntimeException included, ends as a 503 because the catch has no
            // rethrow branch.
            return ResponseEntity.ok(rpcAPI.getTaskStatusServerLog());
        }catch (Exception ex)
        {
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }
    
    // Guarded by a SpEL check on the authenticated principal rather than a role: only a principal
    // whose usertype equals 'Root' passes. Both name and value are required POST parameters.
    @Auditing(action = Action.ChangeProperties, level = Level.HIGH,
            parameterDescription = "Change server property, [${p1}=${p2}]")
    @PreAuthorize("authentication.principal.usertype == 'Root'")
    @PostMapping(path = "/change-server-property")
    public ResponseEntity<?> changeServerProperty(@RequestParam(name = "propertyname") String propertyName, 
                                               @RequestParam(name = "propertyvalue") String propertyValue)
    {
        try
        {
            // The confirmation string from the API is HTML-encoded; any failure becomes a 503.
            return ResponseEntity.ok(Encode.forHtml(rpcAPI.changeServerProperty(propertyName, propertyValue)));
        }catch(Exception ex)
        {
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    @GetMapping(path="/visit-server-config")
    public ResponseEntity<?> visitServerConfig()
    {
        try
        {
            return ResponseEntity.ok(rpcAPI.getServerConfig());
        }catch(Exception ex)
        {
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    @GetMapping(path = "/visit-standby-server-status")
    public ResponseEntity<?> visitStandbyServerStatus()
    {
        try
        {
            return ResponseEntity.ok(rpcAPI.getStandbyServerStatus());
        }catch(Exception ex)
        {
            if(ex instanceof JCSRuntimeException)
            {
                throw (JCSRuntimeException)ex;
            }
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    @GetMapping(path="/visit-server-time")
    public ResponseEntity<?> visitServerTime()
    {
        try
        {
            return ResponseEntity.ok(rpcAPI.getServerTime());
        }catch(Exception ex)
        {
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    @GetMapping(path = "/visit-server-status")
    public ResponseEntity<?> visitServerStatus()
    {
        try
        {
            return ResponseEntity.ok(rpcAPI.getServerStatus());
        }catch(Exception ex)
        {
            if(ex instanceof JCSRuntimeException)
            {
                throw (JCSRuntimeException)ex;
            }
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    @GetMapping(path = "/visit-server-statistic")
    public ResponseEntity<?> visitServerStatistic()
    {
        try
        {
            return ResponseEntity.ok(rpcAPI.getServerStatistic());
        }catch (Exception ex)
        {
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    // isstandby is optional and binds to a primitive boolean. When the parameter is missing,
    // Spring supplies false, so the call becomes getServerStatus2(false).
    @GetMapping(path = "/visit-server-status2")
    public ResponseEntity<?> visitServerStatus2(@RequestParam(name = "isstandby", required = false) boolean isStandby)
    {
        try
        {
            return ResponseEntity.ok(rpcAPI.getServerStatus2(isStandby));
        }catch(Exception ex)
        {
            if(ex instanceof JCSRuntimeException)
            {
                throw (JCSRuntimeException)ex;
            }
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    @GetMapping(path = "/visit-server-statistic2")
    public ResponseEntity<?> visitServerStatistic2()
    {
        try
        {
            return ResponseEntity.ok(rpcAPI.getServerStatistic2());
        }catch (Exception ex)
        {
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    @GetMapping(path = "/visit-cluster-members")
    public ResponseEntity<?> visitClusterMembers()
    {
        try
        {
            return ResponseEntity.ok(rpcAPI.getClusterMembers());
        }catch(Exception ex)
        {
            if(ex instanceof JCSRuntimeException)
            {
                throw (JCSRuntimeException)ex;
            }
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    // port binds to a primitive int and is required; a missing or non-numeric port fails with 400
    // before the API call, so getServerStatusByIP always gets a number.
    @GetMapping(path = "/visit-server-status-by-ip")
    public ResponseEntity<?> visitServerStatusByIP(@RequestParam String ip, @RequestParam int port)
    {
        try
        {
            return ResponseEntity.ok(rpcAPI.getServerStatusByIP(ip, port));
        }catch(Exception ex)
        {
            if(ex instanceof JCSRuntimeException)
            {
                throw (JCSRuntimeException)ex;
            }
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    // Same ip/port binding as visitServerStatusByIP, but without the JCSRuntimeException branch,
    // so every failure is a 503.
    @GetMapping(path = "/visit-server-statistic-by-ip")
    public ResponseEntity<?> visitServerStatisticByIP(@RequestParam String ip, @RequestParam int port)
    {
        try
        {
            return ResponseEntity.ok(rpcAPI.getServerStatisticByIP(ip, port));
        }catch (Exception ex)
        {
            log.error(ex.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

}
