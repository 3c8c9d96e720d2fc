/*
 * Updates the activate or synchronized flag of a task dependency rule, identified by a task uid
 * and a dependent job uid. Each method checks the flag value first and then both uids, throwing
 * JCSRuntimeException on any failure. It then runs the update on its own connection from
 * ConnectionUtil and returns the task uid.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBTaskDependencyRule;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskDependencyRuleAPI{

    @Autowired
    private IDBTaskDependencyRule dbTaskDependencyRule;

    /**
     * Only these exact strings are accepted; "4" or " 1" are rejected.
     */
    private final Set<String> synchronizedValueSet = new HashSet<>(Arrays.asList("0", "1", "2", "3"));

    public String changeActivate(String taskUid, String depJobUid, String activate) throws SQLException {
        // A null activate fails both equals checks and is rejected like any other value.
        if(!"1".equals(activate) && !"0".equals(activate)){
            throw new JCSRuntimeException("Invalid value of activate : " + activate);
        }

        if(!StrUtil.checkUUID(taskUid) || !StrUtil.checkUUID(depJobUid)){
            throw new JCSRuntimeException("Invalid value of taskuid : " + taskUid + ", or depjobuid : " + depJobUid);
        }

        try(Connection connection = ConnectionUtil.getConnection()){
            dbTaskDependencyRule.changeActivate(connection, taskUid, depJobUid, activate);
            return taskUid;
        }
    }

    public String changeSynchronized(String taskUid, String depJobUid, String synchronize) throws SQLException {

        // HashSet.contains(null) is false, so null is rejected. The value is checked before the
        // uids, so a bad value is reported even when a uid is also bad.
        if(!synchronizedValueSet.contains(synchronize))
            throw new JCSRuntimeException("Unsupproted value of synchronized : " + synchronize);

        if(!StrUtil.checkUUID(taskUid) || !StrUtil.checkUUID(depJobUid)){
            throw new JCSRuntimeException("Invalid value of taskuid : " + taskUid + ", or depjobuid : " + depJobUid);
        }

        try(Connection connection = ConnectionUtil.getConnection()){
            dbTaskDependencyRule.changeSynchronized(connection, taskUid, depJobUid, synchronize);
            return taskUid;
        }
    }
}
