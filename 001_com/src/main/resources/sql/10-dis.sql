-- Tables of the service servers (com.lanmeren.dis, schedule, bd).

-- schedule.Main: one row per schedule; cronexpression holds one or more Quartz expressions
-- separated by ";", jobtype names the task class in cfg/schedule.properties, and the listener
-- writes starttime, endtime, status and joblog back after each run.
CREATE TABLE IF NOT EXISTS disschedule (
    scheduleuuid    varchar(36) PRIMARY KEY,
    jobname         varchar(128),
    description     varchar(256),
    activate        varchar(1),
    jobgroup        varchar(128),
    cronexpression  varchar(1024),
    jobtype         varchar(64),
    xmldata         text,
    starttime       timestamp,
    endtime         timestamp,
    status          varchar(16),
    joblog          text,
    lastupdatetime  timestamp
);

-- FullTextSearchMain: the step logs whose output is still to be indexed. The trigger queues each
-- output log that is written; the index job removes the uid once the log is indexed.
CREATE TABLE IF NOT EXISTS fulltextsearchqueue (
    tasksteploguid  varchar(36) PRIMARY KEY
);

-- The same definition as in 10-operations.sql, which loads after this file.
CREATE TABLE IF NOT EXISTS taskstepoutputlog (
    tasksteploguid         varchar(36),
    logcontent             bytea,
    PRIMARY KEY (tasksteploguid)
);

CREATE OR REPLACE FUNCTION f_fulltextsearchqueue() RETURNS trigger AS $$
BEGIN
    INSERT INTO fulltextsearchqueue (tasksteploguid) VALUES (NEW.tasksteploguid) ON CONFLICT DO NOTHING;
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS t_fulltextsearchqueue ON taskstepoutputlog;
CREATE TRIGGER t_fulltextsearchqueue AFTER INSERT OR UPDATE ON taskstepoutputlog
    FOR EACH ROW EXECUTE FUNCTION f_fulltextsearchqueue();
