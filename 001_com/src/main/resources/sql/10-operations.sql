-- Tables, views and functions of the operations part (tasks, task console, notifications,
-- system alerts, housekeeping, reports, resource monitoring) (PostgreSQL). Columns follow the
-- COLUMN_NAMES of the t.db / t.lib.db classes that read and write them.

-- tasks and their logs (groups 16, 17)
CREATE TABLE IF NOT EXISTS task (
    taskuid                varchar(36),
    runningcount           integer,
    tasktype               char(1),
    jobandflowuid          varchar(36),
    frequencyuid           varchar(36),
    taskdate               integer,
    tasktime               integer,
    jcsstatus              char(1),
    taskstatus             char(1),
    startdate              integer,
    starttime              integer,
    enddate                integer,
    endtime                integer,
    txdate                 varchar(10),
    bypasserror            char(1),
    rerunstep              integer,
    downstream             char(1),
    reason                 varchar(1024),
    upstreamuid            varchar(36),
    upstreamstatus         char(1),
    flowtaskuid            varchar(36),
    flowuid                varchar(36),
    flowlevel              integer,
    flowdependency         char(1),
    priority               integer,
    timewindowbegin        integer,
    timewindowend          integer,
    externalid             varchar(256),
    woid                   varchar(256),
    upstreamsync           char(1),
    refjobuid              varchar(36),
    confirmjob             char(1),
    xmldata                text,
    PRIMARY KEY (taskuid)
);

CREATE TABLE IF NOT EXISTS tasklog (
    taskuid                varchar(36),
    runningcount           integer,
    tasktype               char(1),
    jobandflowuid          varchar(36),
    frequencyuid           varchar(36),
    taskdate               integer,
    tasktime               integer,
    taskstatus             char(1),
    startdate              integer,
    starttime              integer,
    enddate                integer,
    endtime                integer,
    txdate                 varchar(10),
    bypasserror            char(1),
    reason                 varchar(1024),
    upstreamuid            varchar(36),
    flowtaskuid            varchar(36),
    flowuid                varchar(36),
    flowlevel              integer,
    externalid             varchar(256),
    woid                   varchar(256),
    refjobuid              varchar(36),
    confirmjob             char(1)
);

CREATE TABLE IF NOT EXISTS taskjoblog (
    taskjobloguid          varchar(36),
    taskuid                varchar(36),
    runningcount           integer,
    jobuid                 varchar(36),
    flowuid                varchar(36),
    startdate              integer,
    starttime              integer,
    enddate                integer,
    endtime                integer,
    elapsedtime            integer,
    returncode             integer,
    jobstatus              char(1),
    rerunstep              integer,
    agentuid               varchar(36),
    PRIMARY KEY (taskjobloguid)
);

CREATE TABLE IF NOT EXISTS tasksteplog (
    tasksteploguid         varchar(36),
    taskuid                varchar(36),
    runningcount           integer,
    jobuid                 varchar(36),
    stepuid                varchar(36),
    stepseq                integer,
    startdate              integer,
    starttime              integer,
    enddate                integer,
    endtime                integer,
    elapsedtime            integer,
    returncode             integer,
    stepstatus             char(1),
    xmldata                text,
    PRIMARY KEY (tasksteploguid)
);

-- A step run with its record counts, as the job-control server writes it (JCSWorkerDBUtil,
-- JobDispatcherShareFunction); the DM record and task status reports read it.
CREATE TABLE IF NOT EXISTS taskstepfulllog (
    tasksteploguid         varchar(36),
    taskuid                varchar(36),
    runningcount           integer,
    jobuid                 varchar(36),
    stepuid                varchar(36),
    stepseq                integer,
    startdate              integer,
    starttime              integer,
    enddate                integer,
    endtime                integer,
    elapsedtime            integer,
    returncode             integer,
    stepstatus             char(1),
    recread                bigint,
    recinsert              bigint,
    recupdate              bigint,
    recdelete              bigint,
    recerror1              bigint,
    recerror2              bigint,
    recerror3              bigint,
    PRIMARY KEY (tasksteploguid)
);

CREATE TABLE IF NOT EXISTS taskdependencyrule (
    taskuid                varchar(36),
    depjobuid              varchar(36),
    activate               char(1),
    rule                   text,
    synchronized           char(1),
    major                  char(1),
    rulepass               char(1),
    ruleexplain            text
);

CREATE TABLE IF NOT EXISTS taskstatusreasonhistory (
    seq                    serial,
    taskuid                varchar(36),
    jcsstatus              char(1),
    taskstatus             char(1),
    reason                 varchar(1024),
    stamp                  timestamp
);

CREATE TABLE IF NOT EXISTS taskstatusserverlog (
    uuid                   varchar(36),
    taskrunning            integer,
    taskwaiting            integer,
    tasktotal              integer,
    timestamp              timestamp
);

CREATE TABLE IF NOT EXISTS stepstatistic (
    stepuid                varchar(36),
    mintime                bigint,
    maxtime                bigint,
    avgtime                bigint,
    count                  integer,
    lastupdatetime         timestamp,
    PRIMARY KEY (stepuid)
);

-- Uids that a session's quick query picked (TaskAPI.getTasksByJobAndFlowUids).
CREATE TABLE IF NOT EXISTS quickquery (
    uuid                   varchar(36),
    sessionuid             varchar(36)
);

-- When the schedule last looked at each frequency and job execution ('yyyy-MM-dd HH:mm'); the
-- job-control server writes them, the task console resets them.
CREATE TABLE IF NOT EXISTS frequencyschedule (
    frequencyuid           varchar(36) PRIMARY KEY,
    lastcheckdatetime      varchar(19)
);

CREATE TABLE IF NOT EXISTS jobexecutionschedule (
    jobuid                 varchar(36) PRIMARY KEY,
    lastcheckdatetime      varchar(19),
    lastdonedatetime       varchar(19)
);

CREATE TABLE IF NOT EXISTS taskconsolequeue (
    objid                  varchar(36),
    optype                 char(1),
    stamp                  timestamp
);

-- server settings (group 19): the step kinds and options in use, and the operation mode
CREATE TABLE IF NOT EXISTS functionsetting (
    stepextcmd             char(1),
    stepdm                 char(1),
    steprdm                char(1),
    stepemail              char(1),
    stepftp                char(1),
    steptdscript           char(1),
    stepsqlscript          char(1),
    stepbigdata            char(1),
    stepother1             char(1),
    stepother2             char(1),
    stepother3             char(1),
    stepother4             char(1),
    stepother5             char(1),
    optionusealiasonly     char(1),
    option1                char(1),
    option2                char(1),
    option3                char(1),
    option4                char(1),
    option5                char(1)
);

CREATE TABLE IF NOT EXISTS opmode (
    lastupdatetime         varchar(19),
    opmode                 varchar(16),
    status                 varchar(4)
);

-- notifications and system alerts (group 20)
CREATE TABLE IF NOT EXISTS notification (
    notificationuid        varchar(36),
    notificationname       varchar(256),
    description            varchar(1024),
    targetuid              varchar(36),
    notificationtype       char(1),
    notificationtiming     char(1),
    targettype             char(1),
    attachlog              char(1),
    xmldata                text,
    PRIMARY KEY (notificationuid)
);

CREATE TABLE IF NOT EXISTS notificationlist (
    notificationuid        varchar(36),
    destinationuid         varchar(36),
    destinationtype        char(1),
    activate               char(1),
    notificationtype       char(1)
);

CREATE TABLE IF NOT EXISTS systemalert (
    alertuid               varchar(36),
    module                 varchar(64),
    ip                     varchar(64),
    content                text,
    logtime                timestamp,
    dismisstime            timestamp,
    dismiss                char(1),
    dismissuser            varchar(36),
    dismissip              varchar(64),
    comment                varchar(1024),
    PRIMARY KEY (alertuid)
);

-- housekeeping (group 21)
CREATE TABLE IF NOT EXISTS housekeepingrule (
    hkruleuid              varchar(36),
    name                   varchar(256),
    description            varchar(1024),
    activate               char(1),
    type                   varchar(16),
    value                  integer,
    PRIMARY KEY (hkruleuid)
);

CREATE TABLE IF NOT EXISTS housekeepinglist (
    hkruleuid              varchar(36),
    targetobjectuid        varchar(36),
    targetobjecttype       char(1),
    activate               char(1)
);

-- resource monitoring (group 27)
CREATE TABLE IF NOT EXISTS monitorconfig (
    uid                    varchar(36),
    resourcemonitor        boolean,
    processmonitor         boolean,
    xml                    text,
    PRIMARY KEY (uid)
);

CREATE TABLE IF NOT EXISTS monitorcpu (
    cpuuid                 varchar(36),
    deviceuid              varchar(36),
    cpuname                varchar(256),
    minused                bigint,
    maxused                bigint,
    avgused                bigint,
    time                   timestamp,
    flag                   char(1)
);

CREATE TABLE IF NOT EXISTS monitordisk (
    diskuid                varchar(36),
    deviceuid              varchar(36),
    filesystem             varchar(256),
    size                   bigint,
    minused                bigint,
    maxused                bigint,
    avgused                bigint,
    minavail               bigint,
    maxavail               bigint,
    avgavail               bigint,
    minusedpercent         bigint,
    maxusedpercent         bigint,
    avgusedpercent         bigint,
    type                   varchar(16),
    time                   timestamp,
    flag                   char(1)
);

CREATE TABLE IF NOT EXISTS monitormem (
    memuid                 varchar(36),
    deviceuid              varchar(36),
    size                   bigint,
    minused                bigint,
    maxused                bigint,
    avgused                bigint,
    minavail               bigint,
    maxavail               bigint,
    avgavail               bigint,
    minusedpercent         bigint,
    maxusedpercent         bigint,
    avgusedpercent         bigint,
    time                   timestamp,
    flag                   char(1)
);

CREATE TABLE IF NOT EXISTS monitorprocess (
    uid                    varchar(36),
    deviceuid              varchar(36),
    processid              varchar(36),
    starttime              bigint,
    state                  char(1),
    processname            varchar(256),
    parentid               varchar(36),
    minrss                 bigint,
    maxrss                 bigint,
    avgrss                 bigint,
    time                   timestamp,
    stepid                 varchar(36),
    flag                   char(1)
);

-- The task console's queue: every change of a task row, read by TaskConsoleQueueMonitorService;
-- the job-control server drops entries older than two minutes.
CREATE OR REPLACE FUNCTION f_taskconsolequeue() RETURNS trigger AS $$
BEGIN
    IF TG_OP = 'DELETE' THEN
        INSERT INTO taskconsolequeue (objid, optype, stamp) VALUES (OLD.taskuid, 'D', now());
        RETURN OLD;
    END IF;
    INSERT INTO taskconsolequeue (objid, optype, stamp) VALUES (NEW.taskuid, substr(TG_OP, 1, 1), now());
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS t_taskconsolequeue ON task;
CREATE TRIGGER t_taskconsolequeue AFTER INSERT OR UPDATE OR DELETE ON task
    FOR EACH ROW EXECUTE FUNCTION f_taskconsolequeue();

-- Task date (yyyyMMdd) and time (HHmmss) as a timestamp.
CREATE OR REPLACE FUNCTION f_convertdate(taskdate integer, tasktime integer) RETURNS timestamp AS $$
    SELECT to_timestamp(lpad(taskdate::text, 8, '0') || lpad(tasktime::text, 6, '0'), 'YYYYMMDDHH24MISS')::timestamp;
$$ LANGUAGE sql IMMUTABLE;

-- Seconds from start (yyyyMMdd, HHmmss) to end; null while either is missing.
CREATE OR REPLACE FUNCTION f_getelapsetime(startdate integer, starttime integer, enddate integer, endtime integer)
    RETURNS integer AS $$
    SELECT CAST(EXTRACT(EPOCH FROM
        to_timestamp(lpad(enddate::text, 8, '0') || lpad(endtime::text, 6, '0'), 'YYYYMMDDHH24MISS')
        - to_timestamp(lpad(startdate::text, 8, '0') || lpad(starttime::text, 6, '0'), 'YYYYMMDDHH24MISS')) AS integer);
$$ LANGUAGE sql IMMUTABLE;

-- A step log with the names of its job, step, category and business entity (tables of the jobs
-- part).
CREATE OR REPLACE VIEW view_tasksteplog AS
    SELECT l.tasksteploguid, l.taskuid, l.runningcount, l.jobuid, l.stepuid, l.stepseq, l.startdate,
        l.starttime, l.enddate, l.endtime, l.elapsedtime, l.returncode, l.stepstatus, l.xmldata,
        j.jobname, s.stepname, c.categoryname, b.busentityname
    FROM tasksteplog l
    LEFT JOIN job j ON j.jobuid = l.jobuid
    LEFT JOIN jobstep s ON s.stepuid = l.stepuid
    LEFT JOIN jobcategory c ON c.categoryuid = j.categoryuid
    LEFT JOIN busentitycategory bc ON bc.categoryuid = j.categoryuid
    LEFT JOIN busentity b ON b.busentityuid = bc.busentityuid;

-- The step log with the step's output.
CREATE OR REPLACE VIEW view_taskstepfulllog AS
    SELECT v.*, o.logcontent
    FROM view_tasksteplog v LEFT JOIN taskstepoutputlog o ON o.tasksteploguid = v.tasksteploguid;


-- The job-control server that TrinityRPCAPI commands runs on this machine.
INSERT INTO trinityconfig (versionid, dualservermode, primaryhost, primaryport, authmode, metaautocompare,
        metacomparetime, pwdenforce, ssl)
    SELECT '5.0.0', '0', '127.0.0.1', 9191, '0', '0', 0, '0', false WHERE NOT EXISTS (SELECT 1 FROM trinityconfig);

-- Task events come from the NATS server on this machine.
INSERT INTO ws.service (servicename, serviceprotocol, servicehost, serviceport, description)
    SELECT 'NatsService', 'nats', '127.0.0.1', 4222, 'Task events'
    WHERE NOT EXISTS (SELECT 1 FROM ws.service WHERE servicename = 'NatsService');

-- Dependency rules (sql/10-flows.sql) with the names of the job depended on
-- (DBJobDependencyRule.getRecordsByJob); here, since job names come with sql/10-jobs.sql.
CREATE OR REPLACE VIEW view_jobdependencyrule AS
    SELECT r.jobuid, r.depjobuid, r.rule, r.activate, r.description, c.categoryname, j.jobname, b.busentityname
    FROM jobdependencyrule r
    LEFT JOIN job j ON j.jobuid = r.depjobuid
    LEFT JOIN jobcategory c ON c.categoryuid = j.categoryuid
    LEFT JOIN busentitycategory bc ON bc.categoryuid = j.categoryuid
    LEFT JOIN busentity b ON b.busentityuid = bc.busentityuid;
