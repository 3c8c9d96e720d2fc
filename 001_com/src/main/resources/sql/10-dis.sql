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

-- DataSafetyServer: the encryption, masking and token classes that its rules look up by name,
-- and the tokens it hands out.
CREATE TABLE IF NOT EXISTS encryptclass (
    name            varchar(128) PRIMARY KEY,
    algorithm       varchar(16),
    key             varchar(256),
    description     varchar(256)
);

CREATE TABLE IF NOT EXISTS maskclass (
    name            varchar(128) PRIMARY KEY,
    pattern         varchar(256),
    symbol          varchar(16),
    description     varchar(256)
);

CREATE TABLE IF NOT EXISTS tokenclass (
    name            varchar(128) PRIMARY KEY,
    pattern         varchar(256),
    checksumrule    varchar(32),
    tokenmethod     varchar(32),
    description     varchar(256)
);

CREATE TABLE IF NOT EXISTS token (
    id              varchar(36) PRIMARY KEY,
    tokenclassname  varchar(128),
    tokenbefore     varchar(1024),
    tokenafter      varchar(1024),
    mapid           integer,
    stamp           timestamp
);

-- The address that DataSafetyServer serves tcpmsg on.
INSERT INTO disconfig (module, configname, value) VALUES ('server', 'serverIP', '127.0.0.1') ON CONFLICT DO NOTHING;
INSERT INTO disconfig (module, configname, value) VALUES ('dataprotection', 'brokerPort', '18201') ON CONFLICT DO NOTHING;

-- The licence rows that dis.license.LicenseRegister writes carry the instance they belong to.
ALTER TABLE disconfig ADD COLUMN IF NOT EXISTS instance varchar(128);
