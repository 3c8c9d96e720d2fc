-- Repository tables that the web service's start reads and writes (PostgreSQL).
-- The files of this folder are loaded in name order into a fresh database; the later ones add
-- the tables of each part, and columns to these, with IF NOT EXISTS.

CREATE SCHEMA IF NOT EXISTS ws;

-- InstanceManager: one row per listener (http and https) of each running instance.
CREATE TABLE IF NOT EXISTS ws.instance (
    instanceuid     varchar(36) PRIMARY KEY,
    instanceurl     varchar(512),
    since           timestamp,
    lastupdatetime  timestamp,
    mode            varchar(16),
    clustergroup    varchar(128),
    status          varchar(16)
);

-- WSServiceAPI inserts by position: name, protocol, host, port, description.
CREATE TABLE IF NOT EXISTS ws.service (
    servicename     varchar(64) NOT NULL,
    serviceprotocol varchar(16) NOT NULL,
    servicehost     varchar(256),
    serviceport     integer,
    description     varchar(256),
    PRIMARY KEY (servicename, serviceprotocol)
);

CREATE TABLE IF NOT EXISTS ws.client (
    clientuid       varchar(36) PRIMARY KEY,
    clientname      varchar(128),
    clientsecret    varchar(256),
    activate        char(1),
    description     varchar(256),
    lastupdatetime  timestamp
);

CREATE TABLE IF NOT EXISTS ws.session (
    sessionuid      varchar(36) PRIMARY KEY,
    userid          varchar(64),
    fromip          varchar(64),
    clientuid       varchar(36),
    application     varchar(128),
    useragent       varchar(512),
    issuedate       timestamp,
    lastaccess      timestamp
);

-- ConfigManager: jwt.token.secret, session.expire.time, data.synchronize.rate.
CREATE TABLE IF NOT EXISTS ws.config (
    configname      varchar(128) PRIMARY KEY,
    value           varchar(1024),
    description     varchar(256)
);

-- DBMetaDataHandler reads the sizes of these name columns at start.
CREATE TABLE IF NOT EXISTS job (
    jobuid          varchar(36) PRIMARY KEY,
    jobname         varchar(50)
);

CREATE TABLE IF NOT EXISTS jobstep (
    jobuid          varchar(36) NOT NULL,
    stepname        varchar(32)
);

CREATE TABLE IF NOT EXISTS jobflow (
    jobflowuid      varchar(36) PRIMARY KEY,
    flowname        varchar(32)
);

CREATE TABLE IF NOT EXISTS jobdag (
    jobdaguid       varchar(36) PRIMARY KEY,
    dagname         varchar(32)
);

-- Settings of the servers, by module and name.
CREATE TABLE IF NOT EXISTS disconfig (
    module          varchar(64) NOT NULL,
    configname      varchar(128) NOT NULL,
    value           varchar(2048),
    PRIMARY KEY (module, configname)
);

-- One row: the job-control server's addresses, mail, login and password rules.
CREATE TABLE IF NOT EXISTS trinityconfig (
    versionid             varchar(16),
    dualservermode        char(1),
    primaryhost           varchar(256),
    primaryport           integer,
    standbyhost           varchar(256),
    standbyport           integer,
    smtpserver            varchar(256),
    smtpuser              varchar(256),
    smtppassword          varchar(256),
    authmode              char(1),
    ldapserver            varchar(256),
    defaultdomain         varchar(256),
    metaautocompare       char(1),
    metacomparetime       integer,
    metadocumenttype      varchar(16),
    metacomparekeepperiod integer,
    pwdenforce            char(1),
    pwdlevel              varchar(16),
    pwdminlen             integer,
    pwdcycle              integer,
    pwdexpireday          integer,
    ssl                   boolean
);
