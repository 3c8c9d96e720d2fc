-- Login, users and access rights (part login): the tables that POST /login, the com.lanmeren.ac
-- DAOs and the user, role, group, permission, business entity, domain and audit resources read
-- and write, and the rows to log in on a fresh database (PostgreSQL).

-- Users. Times are written as 'yyyy-MM-dd HH:mm:ss' strings, flags as '1'/'0', usertype 'R' is the
-- root user and 'G' a general one.
CREATE TABLE IF NOT EXISTS trinityuser (
    useruid          varchar(36) PRIMARY KEY,
    userid           varchar(64) NOT NULL UNIQUE,
    username         varchar(128),
    description      varchar(512),
    usertype         char(1),
    password         varchar(1024),
    activate         char(1),
    email            varchar(256),
    mobile           varchar(64),
    defaultlang      varchar(16),
    createduseruid   varchar(36),
    ssoid            varchar(128),
    localaccount     char(1),
    onlyforexecution char(1),
    homedir          varchar(512),
    pwdchangetime    varchar(19),
    xmldata          text,
    lastupdatetime   timestamp DEFAULT now()
);

-- Previous passwords of authentication versions below 2.
CREATE TABLE IF NOT EXISTS trinityuserpwd (
    useruid          varchar(36) NOT NULL,
    lastupdatetime   timestamp NOT NULL,
    password         varchar(4096),
    PRIMARY KEY (useruid, lastupdatetime)
);

CREATE TABLE IF NOT EXISTS role (
    roleuid          varchar(36) PRIMARY KEY,
    rolename         varchar(128),
    description      varchar(512),
    homedir          varchar(512)
);

CREATE TABLE IF NOT EXISTS rolemember (
    roleuid          varchar(36) NOT NULL,
    useruid          varchar(36) NOT NULL,
    lastupdatetime   timestamp DEFAULT now(),
    PRIMARY KEY (roleuid, useruid)
);

CREATE TABLE IF NOT EXISTS usergroup (
    groupuid         varchar(36) PRIMARY KEY,
    groupname        varchar(128),
    description      varchar(512)
);

CREATE TABLE IF NOT EXISTS groupmember (
    groupuid         varchar(36) NOT NULL,
    useruid          varchar(36) NOT NULL,
    PRIMARY KEY (groupuid, useruid)
);

-- Rights of a user, group or role (peopleuid) on an object. AccessRightFactory reloads its cache
-- when the row count or latest lastupdatetime of accessright and rolemember changes.
CREATE TABLE IF NOT EXISTS accessright (
    peopleuid        varchar(36) NOT NULL,
    objectuid        varchar(36) NOT NULL,
    flag1 char(1), flag2 char(1), flag3 char(1), flag4 char(1),
    flag5 char(1), flag6 char(1), flag7 char(1), flag8 char(1),
    lastupdatetime   timestamp DEFAULT now(),
    PRIMARY KEY (peopleuid, objectuid)
);

CREATE SCHEMA IF NOT EXISTS metaman;

CREATE TABLE IF NOT EXISTS metaman.accessright (
    peopleuid        varchar(36) NOT NULL,
    objectuid        varchar(36) NOT NULL,
    peopletype       char(1),
    peoplename       varchar(128),
    viewflag char(1), addflag char(1), deleteflag char(1), modifyflag char(1),
    publishflag char(1), grantflag char(1), importflag char(1), exportflag char(1),
    optflag1 char(1), optflag2 char(1), optflag3 char(1), optflag4 char(1), optflag5 char(1),
    objecttype       varchar(64),
    PRIMARY KEY (peopleuid, objectuid)
);

CREATE TABLE IF NOT EXISTS userpersonalsetting (
    useruid          varchar(36) NOT NULL,
    configname       varchar(128) NOT NULL,
    value            text,
    PRIMARY KEY (useruid, configname)
);

-- Business entities and domains; busentity and busentitycategory come from 10-jobs.sql.
CREATE TABLE IF NOT EXISTS busentityvariable (
    busentityuid     varchar(36) NOT NULL,
    variablename     varchar(128) NOT NULL,
    variablevalue    varchar(2048),
    PRIMARY KEY (busentityuid, variablename)
);

CREATE TABLE IF NOT EXISTS domain (
    domainuid        varchar(36) PRIMARY KEY,
    name             varchar(128),
    description      varchar(512)
);

CREATE TABLE IF NOT EXISTS domainresource (
    domainuid        varchar(36) NOT NULL,
    resourcename     varchar(128) NOT NULL,
    resourcevalue    varchar(2048),
    PRIMARY KEY (domainuid, resourcename)
);

CREATE TABLE IF NOT EXISTS domainvariable (
    domainuid        varchar(36) NOT NULL,
    variablename     varchar(128) NOT NULL,
    variablevalue    varchar(2048),
    PRIMARY KEY (domainuid, variablename)
);

-- Audit log (group 30); the login and credential changes write it too.
CREATE TABLE IF NOT EXISTS auditing (
    auditingid           varchar(36) PRIMARY KEY,
    module               varchar(64),
    userid               varchar(64),
    action               varchar(64),
    targettype           varchar(64),
    parameteruid         varchar(128),
    parameterdescription text,
    level                varchar(16),
    ip                   varchar(64),
    timestamp            timestamp DEFAULT now()
);

-- Access control store of authentication version 2 (com.lanmeren.ac).
CREATE SCHEMA IF NOT EXISTS ac;

CREATE TABLE IF NOT EXISTS ac.acctcreds (
    useruid          character(36) NOT NULL,
    updatets         timestamp without time zone NOT NULL,
    secret           character varying(4096) NOT NULL,
    CONSTRAINT ac_acctcreds_pk PRIMARY KEY (useruid, updatets)
);

CREATE TABLE IF NOT EXISTS ac.credblklist (
    credblklistuid   bigserial NOT NULL,
    secret           character varying(128) NOT NULL,
    hash             character varying(256) NOT NULL,
    updatets         timestamp without time zone NOT NULL DEFAULT now(),
    description      character varying(255),
    CONSTRAINT ac_credblklist_pk PRIMARY KEY (credblklistuid),
    CONSTRAINT ac_credblklist_secret_key UNIQUE (secret)
);

CREATE TABLE IF NOT EXISTS ac.accessdetails (
    useruid          character(36) NOT NULL,
    accessts         timestamp without time zone,
    lastaccessts     timestamp without time zone,
    locked           smallint NOT NULL DEFAULT 0,
    invalidcredcnt   smallint NOT NULL DEFAULT 0,
    resetcred        smallint NOT NULL DEFAULT 0,
    accesstoken      character varying(4096),
    updatets         timestamp without time zone NOT NULL DEFAULT now(),
    CONSTRAINT ac_accessdetails_pk PRIMARY KEY (useruid)
);

CREATE TABLE IF NOT EXISTS ac.accesssessions (
    useruid          character(36) NOT NULL,
    jti              character(36) NOT NULL,
    revoked          smallint NOT NULL DEFAULT 0,
    accesstoken      character varying(4096),
    updatets         timestamp without time zone NOT NULL DEFAULT now(),
    CONSTRAINT ac_accesssessions_pk PRIMARY KEY (useruid, jti)
);

-- Rows to log in on a fresh database: client_id 7d1b6e2c-4f0a-4c8e-9b35-2a6f1d0e8c47, user admin
-- (root), password Admin#1234 (sent Base64-encoded: QWRtaW4jMTIzNA==).
INSERT INTO disconfig (module, configname, value)
    SELECT 'ac', 'authc.version', '2'
    WHERE NOT EXISTS (SELECT 1 FROM disconfig WHERE module = 'ac' AND configname = 'authc.version');

INSERT INTO ws.client (clientuid, clientname, clientsecret, activate, description, lastupdatetime)
    SELECT '7d1b6e2c-4f0a-4c8e-9b35-2a6f1d0e8c47', 'default', '', '1', 'client of the web service', now()
    WHERE NOT EXISTS (SELECT 1 FROM ws.client WHERE clientuid = '7d1b6e2c-4f0a-4c8e-9b35-2a6f1d0e8c47');

-- The HS512 key of the login token; at least 64 bytes.
INSERT INTO ws.config (configname, value, description)
    SELECT 'jwt.token.secret', 'RVgnnRZDTcmOMnLHv2Mgjb9zno1O8N6TEne6X6wrcFrYkx2U4RbRkUVVb8h/WFMxEahnC25asVAqKnN12ZiTocIv', 'HS512 key of the login token'
    WHERE NOT EXISTS (SELECT 1 FROM ws.config WHERE configname = 'jwt.token.secret');

INSERT INTO role (roleuid, rolename, description, homedir)
    SELECT 'Role1', 'Administrator', 'administrators', '' WHERE NOT EXISTS (SELECT 1 FROM role WHERE roleuid = 'Role1');
INSERT INTO role (roleuid, rolename, description, homedir)
    SELECT 'Role3', 'Operator', 'operators', '' WHERE NOT EXISTS (SELECT 1 FROM role WHERE roleuid = 'Role3');

INSERT INTO trinityuser (useruid, userid, username, description, usertype, password, activate, email, mobile,
        defaultlang, createduseruid, ssoid, localaccount, onlyforexecution, homedir, pwdchangetime, xmldata)
    SELECT '00000000-0000-0000-0000-00000000000a', 'admin', 'Administrator', 'root user', 'R', '', '1', '', '',
        'en', '', '', '1', '0', '', to_char(now(), 'YYYY-MM-DD HH24:MI:SS'), ''
    WHERE NOT EXISTS (SELECT 1 FROM trinityuser WHERE userid = 'admin');

-- Version 2 credentials of admin (PBKDF2, see com.lanmeren.ac.local.V2).
INSERT INTO ac.acctcreds (useruid, updatets, secret)
    SELECT '00000000-0000-0000-0000-00000000000a', now(),
        'v2$20000$4yB+sZvZ1Z46DDTALiHlW+70jZHj6x/ox7LLmndrFFs=$Hk4mcmUOYTMznH8nmJIoe+puOmAv8oZEcCpB167NT0k='
    WHERE NOT EXISTS (SELECT 1 FROM ac.acctcreds WHERE useruid = '00000000-0000-0000-0000-00000000000a');
