-- Connections, connection libraries, file sources, agents, aliases, metadata and metaman
-- (part "connections"). Column names follow the DB classes in t.lib.db and t.db.

-- Connections: the settings of a kind are props of xmldata (see lib.api.ConnectionAPI).
CREATE TABLE IF NOT EXISTS connection (
    connectionuid    varchar(36) PRIMARY KEY,
    connectionname   varchar(256) NOT NULL UNIQUE,
    description      text,
    connectiontype   varchar(32) NOT NULL,
    xmldata          text,
    lastupdatetime   timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS connectioncategory (
    conncategoryuid  varchar(36) PRIMARY KEY,
    conncategoryname varchar(256) NOT NULL UNIQUE,
    description      text
);

CREATE TABLE IF NOT EXISTS connectionrelation (
    conncategoryuid  varchar(36) NOT NULL,
    connectionuid    varchar(36) NOT NULL,
    PRIMARY KEY (conncategoryuid, connectionuid)
);

CREATE OR REPLACE VIEW view_connection AS
    SELECT c.connectionuid, c.connectionname, c.connectiontype, c.description,
           r.conncategoryuid, g.conncategoryname
    FROM connection c
    LEFT JOIN connectionrelation r ON r.connectionuid = c.connectionuid
    LEFT JOIN connectioncategory g ON g.conncategoryuid = r.conncategoryuid;

-- Libraries (JDBC drivers, big-data and NoSQL helpers) by catalog and name.
CREATE TABLE IF NOT EXISTS connectionlibref (
    catalog          varchar(64) NOT NULL,
    libname          varchar(256) NOT NULL,
    libpath          text,
    libtype          varchar(64),
    PRIMARY KEY (catalog, libname)
);

-- File sources and the files their jobs receive.
CREATE TABLE IF NOT EXISTS filesource (
    filesourceuid    varchar(36) PRIMARY KEY,
    filesourcename   varchar(256) NOT NULL UNIQUE,
    description      text,
    filetrigger      varchar(1),
    receivedir       text,
    targetdir        text,
    completedir      text,
    corruptdir       text,
    duplicatedir     text,
    errordir         text,
    filename         text,
    pattern          varchar(1),
    startposition    integer,
    endposition      integer,
    filetype         varchar(1),
    minfile          integer,
    maxfile          integer,
    timeout          integer,
    checkduplicate   varchar(1),
    filterduplicate  varchar(1),
    checkrow         varchar(1),
    bypasszero       varchar(1),
    ftpget           varchar(1),
    xmldata          text
);

CREATE TABLE IF NOT EXISTS filesourcecategory (
    fscategoryuid    varchar(36) PRIMARY KEY,
    fscategoryname   varchar(256) NOT NULL UNIQUE,
    description      text
);

CREATE TABLE IF NOT EXISTS filesourcerelation (
    fscategoryuid    varchar(36) NOT NULL,
    filesourceuid    varchar(36) NOT NULL,
    PRIMARY KEY (fscategoryuid, filesourceuid)
);

CREATE TABLE IF NOT EXISTS receivefilelog (
    receivefileloguid    varchar(36) PRIMARY KEY,
    taskuid              varchar(36),
    jobuid               varchar(36),
    receivefilename      text,
    filesourceuid        varchar(36),
    filesize             bigint,
    filecreateddatetime  varchar(32),
    filereceiveddatetime varchar(32),
    recordcount          bigint,
    filestatus           varchar(32),
    currentpath          text,
    controlfilename      text
);

CREATE OR REPLACE VIEW view_receivefilelog AS
    SELECT l.*, f.filesourcename FROM receivefilelog l LEFT JOIN filesource f ON f.filesourceuid = l.filesourceuid;

-- JCS agents, virtual agents, what the agents report, and the log of agent updates.
CREATE TABLE IF NOT EXISTS jcsagent (
    agentuid         varchar(36) PRIMARY KEY,
    agentname        varchar(256) NOT NULL UNIQUE,
    description      text,
    activate         varchar(1),
    host             varchar(256),
    port             integer,
    maximumjob       integer,
    ostype           varchar(32),
    osname           varchar(256),
    agentstatus      varchar(32),
    xmldata          text,
    ssl              boolean NOT NULL DEFAULT false
);

CREATE TABLE IF NOT EXISTS jcsvirtualagent (
    virtualagentuid  varchar(36) PRIMARY KEY,
    virtualagentname varchar(256) NOT NULL UNIQUE,
    description      text,
    activate         varchar(1),
    maximumjob       integer,
    mode             varchar(32),
    xmldata          text
);

CREATE TABLE IF NOT EXISTS jcsvirtualagentlist (
    virtualagentuid  varchar(36) NOT NULL,
    agentuid         varchar(36) NOT NULL,
    description      text,
    activate         varchar(1),
    seq              integer,
    PRIMARY KEY (virtualagentuid, agentuid)
);

CREATE TABLE IF NOT EXISTS jcsagentinfo (
    agentuid         varchar(36) PRIMARY KEY,
    lastupdatetime   timestamp DEFAULT now(),
    agentversion     varchar(64),
    infotext         text
);

CREATE TABLE IF NOT EXISTS jcsagentupdatelog (
    agentuid         varchar(36) NOT NULL,
    status           varchar(32),
    timestamp        timestamp NOT NULL DEFAULT now(),
    log              text
);

CREATE TABLE IF NOT EXISTS taskstatusagentlog (
    uuid             varchar(36) PRIMARY KEY,
    agentuid         varchar(36),
    taskrunning      integer,
    taskwaiting      integer,
    timestamp        bigint
);

-- Aliases ($name) of connections, agents, file sources... under a business entity (parentuid).
CREATE TABLE IF NOT EXISTS objectalias (
    parentuid        varchar(36) NOT NULL,
    aliasname        varchar(256) NOT NULL,
    aliastype        varchar(32),
    objectuid        varchar(36),
    description      text,
    lastupdatetime   timestamp DEFAULT now(),
    PRIMARY KEY (parentuid, aliasname)
);

-- Metadata: registered databases, their tables and layouts, and what watches them.
CREATE TABLE IF NOT EXISTS metadatabase (
    metadatabaseuid  varchar(36) PRIMARY KEY,
    metadatabasename varchar(256) NOT NULL UNIQUE,
    description      text,
    databasetype     varchar(32),
    xmldata          text,
    lastupdatetime   timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS metadatabasenotify (
    metadatabaseuid  varchar(36) NOT NULL,
    recipienttype    varchar(32) NOT NULL,
    recipient        varchar(256) NOT NULL,
    activate         varchar(1),
    lastupdatetime   timestamp DEFAULT now(),
    PRIMARY KEY (metadatabaseuid, recipienttype, recipient)
);

CREATE TABLE IF NOT EXISTS metatable (
    metatableuid     varchar(36) PRIMARY KEY,
    metatablename    varchar(256) NOT NULL,
    metadatabaseuid  varchar(36),
    description      text,
    tabletype        varchar(32),
    versionnumber    integer,
    xmldata          text,
    updatetime       varchar(32)
);

CREATE TABLE IF NOT EXISTS metatablelayout (
    metatableuid     varchar(36) NOT NULL,
    layoutname       varchar(256) NOT NULL,
    description      text,
    layoutseq        integer,
    layouttype       varchar(32),
    dbtype           varchar(128),
    keycol           varchar(1),
    minlength        integer,
    maxlength        integer,
    nullable         varchar(1),
    scale            integer,
    fixedlength      varchar(1),
    xmldata          text,
    PRIMARY KEY (metatableuid, layoutname)
);

CREATE TABLE IF NOT EXISTS metatablelayouthistory (
    metatableuid     varchar(36) NOT NULL,
    version          integer NOT NULL,
    layoutname       varchar(256) NOT NULL,
    description      text,
    layoutseq        integer,
    layouttype       varchar(32),
    dbtype           varchar(128),
    keycol           varchar(1),
    minlength        integer,
    maxlength        integer,
    nullable         varchar(1),
    scale            integer,
    fixedlength      varchar(1),
    xmldata          text,
    PRIMARY KEY (metatableuid, version, layoutname)
);

CREATE TABLE IF NOT EXISTS metalookuptable (
    lookuptableuid   varchar(36) PRIMARY KEY,
    lookuptablename  varchar(256) NOT NULL,
    metadatabaseuid  varchar(36),
    description      text,
    lookuptabletype  varchar(32),
    versionnumber    integer,
    xmldata          text,
    lastupdatetime   timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS metatableschedule (
    metatableuid     varchar(36) NOT NULL,
    jobname          varchar(256) NOT NULL,
    description      text,
    activate         varchar(1),
    jobgroup         varchar(256),
    cronexpression   varchar(128),
    jobtype          varchar(32),
    xmldata          text,
    PRIMARY KEY (metatableuid, jobname)
);

CREATE TABLE IF NOT EXISTS metatabletxdate (
    metatableuid     varchar(36) NOT NULL,
    txdate           varchar(32) NOT NULL,
    PRIMARY KEY (metatableuid, txdate)
);

CREATE TABLE IF NOT EXISTS metareportnotificationlist (
    destinationuid   varchar(36) PRIMARY KEY,
    destinationtype  varchar(32),
    activate         varchar(1)
);

CREATE TABLE IF NOT EXISTS metarelation (
    metarelationuid  varchar(36) PRIMARY KEY,
    metarelationtype varchar(32),
    jobstepuid       varchar(36),
    connectionhash   varchar(128),
    sourceuid        varchar(36),
    sourcetype       varchar(32),
    sourcename       text,
    targetuid        varchar(36),
    targettype       varchar(32),
    targetname       text,
    status           varchar(32)
);

CREATE TABLE IF NOT EXISTS metarelationmapping (
    metarelationuid  varchar(36) NOT NULL,
    mappingseq       integer NOT NULL,
    sourcelayout     text,
    sourceseq        integer,
    sourcexml        text,
    targetlayout     text,
    targetseq        integer,
    targetxml        text,
    PRIMARY KEY (metarelationuid, mappingseq)
);

-- Metaman: collections of instances (databases...), their entities (tables) and attributes.
CREATE SCHEMA IF NOT EXISTS metaman;

CREATE TABLE IF NOT EXISTS metaman.metacollection (
    collectionuuid   varchar(36) PRIMARY KEY,
    collectionname   varchar(256) NOT NULL,
    secondname       varchar(256),
    description      text,
    extendattribute  text
);

CREATE TABLE IF NOT EXISTS metaman.metainstance (
    instanceuuid     varchar(36) PRIMARY KEY,
    collectionuuid   varchar(36),
    instancetype     varchar(32),
    instancename     varchar(256) NOT NULL,
    secondname       varchar(256),
    description      text,
    audocompare      varchar(1),
    physicalname     varchar(256),
    status           varchar(32),
    extendattribute  text
);

CREATE TABLE IF NOT EXISTS metaman.metaentity (
    entityuuid       varchar(36) PRIMARY KEY,
    instanceuuid     varchar(36),
    entityname       varchar(256) NOT NULL,
    secondname       varchar(256),
    description      text,
    entitytype       varchar(32),
    ddl              text,
    status           varchar(32),
    extendattribute  text,
    lastupdated      varchar(32)
);

CREATE TABLE IF NOT EXISTS metaman.metaentityversion (
    entityuuid       varchar(36) NOT NULL,
    version          integer NOT NULL,
    instanceuuid     varchar(36),
    entityname       varchar(256),
    secondname       varchar(256),
    description      text,
    entitytype       varchar(32),
    ddl              text,
    extendattribute  text,
    PRIMARY KEY (entityuuid, version)
);

CREATE TABLE IF NOT EXISTS metaman.metaattribute (
    entityuuid       varchar(36) NOT NULL,
    sequence         integer NOT NULL,
    attributename    varchar(256),
    secondname       varchar(256),
    description      text,
    attributetype    varchar(32),
    physicaltype     varchar(128),
    key              varchar(1),
    nullable         varchar(1),
    size             integer,
    decimaldigit     integer,
    defaultvalue     text,
    ordinalposition  integer,
    autoincrement    varchar(1),
    remark           text,
    fixedlength      varchar(1),
    extendattribute  text,
    PRIMARY KEY (entityuuid, sequence)
);

CREATE TABLE IF NOT EXISTS metaman.metaattributeversion (
    entityuuid       varchar(36) NOT NULL,
    version          integer NOT NULL,
    sequence         integer NOT NULL,
    attributename    varchar(256),
    secondname       varchar(256),
    description      text,
    attributetype    varchar(32),
    physicaltype     varchar(128),
    key              varchar(1),
    nullable         varchar(1),
    size             integer,
    decimaldigit     integer,
    defaultvalue     text,
    ordinalposition  integer,
    autoincrement    varchar(1),
    remark           text,
    extendattribute  text,
    PRIMARY KEY (entityuuid, version, sequence)
);

-- Metaman diagrams, lineage, relations and business rules, with the columns that removing an
-- entity or an instance reads and deletes by.
CREATE TABLE IF NOT EXISTS metaman.metaentitylineage (
    sourceentityuuid varchar(36),
    targetentityuuid varchar(36)
);

CREATE TABLE IF NOT EXISTS metaman.metaentityrelation (
    integrityuuid    varchar(36) PRIMARY KEY,
    parententityuuid varchar(36),
    childentityuuid  varchar(36)
);

CREATE TABLE IF NOT EXISTS metaman.metaentityrelationmapping (
    integrityuuid    varchar(36)
);

CREATE TABLE IF NOT EXISTS metaman.metaermodeldiagram (
    diagramuuid      varchar(36) PRIMARY KEY,
    instanceuuid     varchar(36),
    diagramname      varchar(256),
    secondname       varchar(256),
    description      text
);

CREATE TABLE IF NOT EXISTS metaman.metaermodel (
    diagramuuid      varchar(36),
    entityuuid       varchar(36),
    type             varchar(32)
);

CREATE TABLE IF NOT EXISTS metaman.nodedata (
    nodeuuid         varchar(36)
);

CREATE TABLE IF NOT EXISTS metaman.metabusrule (
    instanceuuid     varchar(36)
);

CREATE TABLE IF NOT EXISTS metaman.metabusruleversion (
    instanceuuid     varchar(36)
);

CREATE TABLE IF NOT EXISTS metaman.metabusruletometa (
    entityuuid       varchar(36)
);

CREATE TABLE IF NOT EXISTS metaman.metabusruletometaversion (
    entityuuid       varchar(36)
);
