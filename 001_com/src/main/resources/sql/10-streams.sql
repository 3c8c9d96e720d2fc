-- Stream jobs, brokers, clusters, publishing, alerts, notifications (groups 32-35),
-- API gateway and file gateway (groups 36, 37). Column names and types follow the code that
-- reads and writes them (t.streamjob.db, t.lib.db.*Stream*).

CREATE SCHEMA IF NOT EXISTS streamjob;
CREATE SCHEMA IF NOT EXISTS help;

-- stream jobs
CREATE TABLE IF NOT EXISTS streamjob.jobcategory (
    categoryuid varchar(36) PRIMARY KEY,
    parentuid varchar(36),
    categoryname varchar(256) NOT NULL,
    description text,
    activate varchar(1) DEFAULT '1',
    extendattr text,
    lastupdatetime timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS streamjob.streamjob (
    jobuid varchar(36) PRIMARY KEY,
    jobname varchar(256) NOT NULL,
    description text,
    categoryuid varchar(36),
    activate varchar(1) DEFAULT '1',
    encoding varchar(32),
    minmem integer,
    maxmem integer,
    javaoption text,
    joboption text,
    jobxml text,
    extendattr text,
    publishversion integer,
    keepperiod integer,
    checkoutstatus varchar(1),
    scheduleflag varchar(1),
    lastupdatetime timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS streamjob.streamjobversion (
    jobuid varchar(36) NOT NULL,
    version integer NOT NULL,
    jobname varchar(256),
    description text,
    categoryuid varchar(36),
    activate varchar(1),
    encoding varchar(32),
    minmem integer,
    maxmem integer,
    javaoption text,
    joboption text,
    jobxml text,
    extendattr text,
    publishversion integer,
    keepperiod integer,
    checkinip varchar(64),
    checkinuserid varchar(128),
    checkinnote text,
    checkindatetime timestamp DEFAULT now(),
    scheduleflag varchar(1),
    PRIMARY KEY (jobuid, version)
);

CREATE TABLE IF NOT EXISTS streamjob.streamjobcheckoutstatus (
    jobuid varchar(36) PRIMARY KEY,
    checkoutuseruid varchar(36),
    checkoutip varchar(64),
    checkoutnote text,
    checkoutdatetime timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS streamjob.jobruntime (
    jobuid varchar(36) PRIMARY KEY,
    runtimeinstance integer,
    runtimeorder varchar(64)
);

CREATE TABLE IF NOT EXISTS streamjob.plugincategory (
    plugincategoryname varchar(128) PRIMARY KEY,
    activate varchar(1) DEFAULT '1',
    type varchar(32)
);

CREATE TABLE IF NOT EXISTS streamjob.plugin (
    pluginid varchar(64) PRIMARY KEY,
    plugintype varchar(32),
    pluginname varchar(128),
    classname varchar(256),
    jarname varchar(256),
    options text,
    licensegroup varchar(64),
    plugincategoryname varchar(128),
    seq integer
);

CREATE TABLE IF NOT EXISTS streamjob.pluginproperty (
    pluginid varchar(64) NOT NULL,
    property varchar(128) NOT NULL,
    seq integer,
    defaultvalue text,
    options text
);

CREATE TABLE IF NOT EXISTS streamjob.pluginruntimevariable (
    pluginid varchar(64) NOT NULL,
    runtimevariable varchar(128) NOT NULL,
    seq integer,
    options text
);

CREATE TABLE IF NOT EXISTS help.streamjobpluginhelp (
    pluginid varchar(64),
    pluginname varchar(128),
    description text,
    langcode varchar(16)
);

CREATE TABLE IF NOT EXISTS streamjob.streamjobtransformrule (
    rule varchar(128) PRIMARY KEY,
    needargument varchar(1),
    argtemplate text,
    ruledescription text
);

CREATE TABLE IF NOT EXISTS help.streamjobtransformrulehelp (
    rule varchar(128),
    type varchar(64),
    langcode varchar(16),
    needargument varchar(1),
    argtemplate text,
    ruledescription text
);

CREATE OR REPLACE VIEW streamjob.view_categoryfullpath AS
WITH RECURSIVE cp(categoryuid, parentuid, categoryname, categorypath, depth) AS (
    SELECT c.categoryuid, c.parentuid, c.categoryname, CAST(c.categoryname AS text), 1
      FROM streamjob.jobcategory c
     WHERE c.parentuid IS NULL OR c.parentuid = ''
        OR NOT EXISTS (SELECT 1 FROM streamjob.jobcategory p WHERE p.categoryuid = c.parentuid)
    UNION ALL
    SELECT c.categoryuid, c.parentuid, c.categoryname, cp.categorypath || '/' || c.categoryname, cp.depth + 1
      FROM streamjob.jobcategory c JOIN cp ON c.parentuid = cp.categoryuid
     WHERE cp.depth < 64
)
SELECT categoryuid, parentuid, categoryname, categorypath FROM cp;

-- brokers and clusters
CREATE TABLE IF NOT EXISTS streamjob.cluster (
    clusteruid varchar(36) PRIMARY KEY,
    clustername varchar(256) NOT NULL,
    description text,
    maxbrokerinstance integer DEFAULT 0,
    clustertype varchar(32),
    stopexecution varchar(1),
    xmldata text,
    lastupdatetime timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS streamjob.broker (
    brokeruid varchar(36) PRIMARY KEY,
    brokername varchar(256) NOT NULL,
    description text,
    activate varchar(1) DEFAULT '1',
    protocol varchar(16),
    brokerip varchar(256),
    brokerport integer,
    extendattr text,
    clusteruid varchar(36),
    lastupdatetime timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS streamjob.clusterlist (
    clusteruid varchar(36) NOT NULL,
    brokeruid varchar(36) NOT NULL,
    lastupdatetime timestamp DEFAULT now(),
    PRIMARY KEY (clusteruid, brokeruid)
);

CREATE TABLE IF NOT EXISTS streamjob.brokerstatus (
    brokeruid varchar(36) PRIMARY KEY,
    status varchar(32),
    lastupdatetime timestamp DEFAULT now(),
    logcontent text
);

CREATE TABLE IF NOT EXISTS streamjob.brokerstatushistory (
    logid serial PRIMARY KEY,
    brokeruid varchar(36),
    status varchar(32),
    logtime timestamp DEFAULT now(),
    logcontent text
);

CREATE TABLE IF NOT EXISTS streamjob.streamsysteminfo (
    uid varchar(36) PRIMARY KEY,
    type varchar(32),
    status varchar(32),
    host varchar(256),
    port integer
);

CREATE TABLE IF NOT EXISTS streamjob.primarycenterqueue (
    seq serial PRIMARY KEY,
    optype varchar(32),
    optable varchar(128),
    objid varchar(256),
    objid2 varchar(256),
    objid3 varchar(256),
    objid4 varchar(256),
    stamp timestamp DEFAULT now()
);

-- publishing and runtime
CREATE TABLE IF NOT EXISTS streamjob.publishjob (
    jobuid varchar(36) NOT NULL,
    brokeruid varchar(36) NOT NULL,
    version integer,
    type varchar(32),
    stopexecution varchar(1),
    restartoption varchar(32),
    retryinterval integer,
    status varchar(32),
    keepperiod integer,
    lastupdatetime timestamp DEFAULT now(),
    PRIMARY KEY (jobuid, brokeruid)
);

CREATE TABLE IF NOT EXISTS streamjob.publishjobrecord (
    jobuid varchar(36) NOT NULL,
    brokeruid varchar(36) NOT NULL,
    jobname varchar(256),
    description text,
    categoryuid varchar(36),
    activate varchar(1),
    encoding varchar(32),
    minmem integer,
    maxmem integer,
    javaoption text,
    joboption text,
    jobxml text,
    extendattr text,
    publishversion integer,
    keepperiod integer,
    scheduleflag varchar(1),
    PRIMARY KEY (jobuid, brokeruid)
);

CREATE OR REPLACE VIEW streamjob.view_publishjobbasicinfo AS
SELECT p.jobuid, p.version, p.brokeruid, b.brokername, j.jobname, j.categoryuid, c.categoryname, v.categorypath
  FROM streamjob.publishjob p
  LEFT JOIN streamjob.broker b ON b.brokeruid = p.brokeruid
  LEFT JOIN streamjob.streamjob j ON j.jobuid = p.jobuid
  LEFT JOIN streamjob.jobcategory c ON c.categoryuid = j.categoryuid
  LEFT JOIN streamjob.view_categoryfullpath v ON v.categoryuid = j.categoryuid;

CREATE TABLE IF NOT EXISTS streamjob.jobstatus (
    jobuid varchar(36) NOT NULL,
    brokeruid varchar(36) NOT NULL,
    status varchar(32),
    runningversion integer,
    lastupdatetime timestamp DEFAULT now(),
    logcontent text,
    PRIMARY KEY (jobuid, brokeruid)
);

CREATE TABLE IF NOT EXISTS streamjob.jobstatushistory (
    logid serial PRIMARY KEY,
    jobuid varchar(36),
    brokeruid varchar(36),
    status varchar(32),
    logtime timestamp DEFAULT now(),
    logcontent text
);

CREATE TABLE IF NOT EXISTS streamjob.action (
    actionuid varchar(36) PRIMARY KEY,
    jobuid varchar(36),
    brokeruid varchar(36),
    action varchar(32),
    version integer,
    retry integer,
    retrycount integer,
    retryinterval integer,
    lastupdatetime timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS streamjob.actionhistory (
    actionuid varchar(36),
    jobuid varchar(36),
    brokeruid varchar(36),
    action varchar(32),
    result varchar(32),
    resultdetail text,
    version integer,
    retry integer,
    retrycount integer,
    retryinterval integer,
    lastupdatetime timestamp DEFAULT now()
);

-- alerts and notifications
CREATE TABLE IF NOT EXISTS streamjob.jobalert (
    logid serial PRIMARY KEY,
    jobuid varchar(36),
    brokeruid varchar(36),
    alertcontent text,
    alerttype varchar(32),
    dismiss varchar(1) DEFAULT '0',
    alerttime timestamp DEFAULT now(),
    dismissuser varchar(128),
    dismissip varchar(64),
    comment text,
    dismisstime timestamp
);

CREATE TABLE IF NOT EXISTS streamjob.brokeralert (
    logid serial PRIMARY KEY,
    brokeruid varchar(36),
    alertcontent text,
    alerttype varchar(32),
    dismiss varchar(1) DEFAULT '0',
    alerttime timestamp DEFAULT now(),
    dismissuser varchar(128),
    dismissip varchar(64),
    comment text,
    dismisstime timestamp
);

CREATE TABLE IF NOT EXISTS streamjob.systemalert (
    logid serial PRIMARY KEY,
    module varchar(64),
    ip varchar(64),
    alertcontent text,
    alerttype varchar(32),
    dismiss varchar(1) DEFAULT '0',
    alerttime timestamp DEFAULT now(),
    dismissuser varchar(128),
    dismissip varchar(64),
    comment text,
    dismisstime timestamp
);

CREATE TABLE IF NOT EXISTS streamjob.notification (
    notificationuid varchar(36) PRIMARY KEY,
    notificationname varchar(256),
    notificationtype varchar(32),
    notificationtiming varchar(32),
    activate varchar(1) DEFAULT '1',
    description text,
    targetuid varchar(36),
    targettype varchar(32),
    xmldata text,
    lastupdatetime timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS streamjob.notificationlist (
    notificationuid varchar(36) NOT NULL,
    destinationuid varchar(36) NOT NULL,
    destinationtype varchar(32),
    activate varchar(1) DEFAULT '1',
    lastupdatetime timestamp DEFAULT now(),
    PRIMARY KEY (notificationuid, destinationuid)
);

-- API gateway
CREATE TABLE IF NOT EXISTS streamjob.apicategory (
    categoryuid varchar(36) PRIMARY KEY,
    categoryname varchar(256) NOT NULL,
    description text,
    lastupdatetime timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS streamjob.api (
    apiuid varchar(36) PRIMARY KEY,
    apiname varchar(256) NOT NULL UNIQUE,
    categoryuid varchar(36),
    description text,
    endpoint varchar(1024),
    mget varchar(1) DEFAULT '0',
    mpost varchar(1) DEFAULT '0',
    mput varchar(1) DEFAULT '0',
    mpatch varchar(1) DEFAULT '0',
    mdelete varchar(1) DEFAULT '0',
    activate varchar(1) DEFAULT '1',
    xmldata text,
    lastupdatetime timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS streamjob.apiauth (
    authuid varchar(36) PRIMARY KEY,
    authname varchar(256) NOT NULL,
    authtype varchar(32),
    authvalue text,
    authconfig text,
    description text,
    lastupdatetime timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS streamjob.apiauthrelation (
    authuid varchar(36) NOT NULL,
    apiuid varchar(36) NOT NULL,
    activate varchar(1) DEFAULT '1',
    seq integer,
    lastupdatetime timestamp DEFAULT now(),
    PRIMARY KEY (authuid, apiuid)
);

CREATE TABLE IF NOT EXISTS streamjob.publishapi (
    apiuid varchar(36) NOT NULL,
    brokeruid varchar(36) NOT NULL,
    type varchar(32),
    apiinfo text,
    publishstatus varchar(8),
    publishtime timestamp DEFAULT now(),
    PRIMARY KEY (apiuid, brokeruid)
);

CREATE TABLE IF NOT EXISTS streamjob.apiaction (
    actionuid varchar(36) PRIMARY KEY,
    apiuid varchar(36),
    brokeruid varchar(36),
    action varchar(32),
    retry integer,
    retrycount integer,
    retryinterval integer,
    lastupdatetime timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS streamjob.apiactionhistory (
    actionuid varchar(36),
    apiuid varchar(36),
    brokeruid varchar(36),
    action varchar(32),
    result varchar(32),
    resultdetail text,
    retry integer,
    retrycount integer,
    retryinterval integer,
    lastupdatetime timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS streamjob.apistatistic (
    apiuid varchar(36) NOT NULL,
    brokeruid varchar(36) NOT NULL,
    callcount integer DEFAULT 0,
    totalcallcount integer DEFAULT 0,
    avgtime integer DEFAULT 0,
    mintime integer DEFAULT -1,
    maxtime integer DEFAULT 0,
    PRIMARY KEY (apiuid, brokeruid)
);

-- file gateway
CREATE TABLE IF NOT EXISTS streamjob.ftpuser (
    useruid varchar(36) PRIMARY KEY,
    useraccount varchar(128) NOT NULL UNIQUE,
    userpassword text,
    homedirectory text,
    enableflag varchar(1) DEFAULT '1',
    writepermission varchar(1) DEFAULT '0',
    idletime integer,
    uploadrate integer,
    downloadrate integer,
    maxloginnumber integer,
    maxloginperip integer,
    sftpkey text,
    sftpkeytype varchar(32)
);

CREATE TABLE IF NOT EXISTS streamjob.ftpuserdir (
    useruid varchar(36) NOT NULL,
    accessdir text NOT NULL
);

CREATE TABLE IF NOT EXISTS streamjob.ftpuserip (
    useruid varchar(36) NOT NULL,
    accessip varchar(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS streamjob.filereceivelog (
    logid serial PRIMARY KEY,
    filename text,
    filesize bigint,
    receiveip varchar(64),
    receivepath text,
    receivetime timestamp DEFAULT now()
);

-- Ignite cluster sync (t.ignite): changes of the tables in TablePrimaryKeyDictionary are queued in
-- syncqueue by their tg_<table>_sync trigger. The triggers start disabled; IgniteClusterConfig
-- enables them when trinity.webservice.ignite.cluster.activate=1 loads the tables into the cluster.
CREATE TABLE IF NOT EXISTS syncqueue (
    seq serial PRIMARY KEY,
    targettable varchar(128),
    targetuid varchar(256),
    targetop varchar(16),
    lastupdatetime timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS primaryjcsqueue (
    seq serial PRIMARY KEY,
    optype varchar(32),
    optable varchar(128),
    objid varchar(256),
    stamp timestamp DEFAULT now()
);

CREATE OR REPLACE FUNCTION f_syncqueue() RETURNS trigger AS $$
DECLARE
    rec jsonb;
BEGIN
    IF TG_OP = 'DELETE' THEN
        rec := to_jsonb(OLD);
    ELSE
        rec := to_jsonb(NEW);
    END IF;
    INSERT INTO syncqueue (targettable, targetuid, targetop)
    VALUES (TG_TABLE_SCHEMA || '.' || TG_TABLE_NAME, rec ->> TG_ARGV[0], TG_OP);
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;

DO $$
DECLARE
    t record;
BEGIN
    FOR t IN SELECT * FROM (VALUES ('client', 'clientuid'), ('config', 'configname'), ('session', 'sessionuid')) AS v(tab, keycol) LOOP
        IF NOT EXISTS (SELECT 1 FROM pg_trigger WHERE tgname = 'tg_' || t.tab || '_sync') THEN
            EXECUTE format('CREATE TRIGGER %I AFTER INSERT OR UPDATE OR DELETE ON ws.%I FOR EACH ROW EXECUTE FUNCTION f_syncqueue(%L)',
                           'tg_' || t.tab || '_sync', t.tab, t.keycol);
            EXECUTE format('ALTER TABLE ws.%I DISABLE TRIGGER %I', t.tab, 'tg_' || t.tab || '_sync');
        END IF;
    END LOOP;
END;
$$;
