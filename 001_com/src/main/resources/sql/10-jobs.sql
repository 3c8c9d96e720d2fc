-- Tables of the jobs part: job categories and groups, jobs, job steps and their versions (PostgreSQL).
-- Columns follow the COLUMN_NAMES of the t.db / t.lib.db classes that read and write them. Each table is
-- made sure of column by column, so a table that another file creates first gets the rest here.

CREATE SCHEMA IF NOT EXISTS help;

-- job categories and groups (group 5)

CREATE TABLE IF NOT EXISTS jobcategory (
    categoryuid            varchar(36),
    PRIMARY KEY (categoryuid)
);
ALTER TABLE jobcategory ADD COLUMN IF NOT EXISTS categoryname           varchar(256);
ALTER TABLE jobcategory ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE jobcategory ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE jobcategory ADD COLUMN IF NOT EXISTS xmldata                text;

CREATE TABLE IF NOT EXISTS jobcategoryvariable (
    categoryuid            varchar(36),
    variablename           varchar(256),
    PRIMARY KEY (categoryuid, variablename)
);
ALTER TABLE jobcategoryvariable ADD COLUMN IF NOT EXISTS variablevalue          varchar(2048);

CREATE TABLE IF NOT EXISTS jobgroup (
    jobgroupuid            varchar(36),
    PRIMARY KEY (jobgroupuid)
);
ALTER TABLE jobgroup ADD COLUMN IF NOT EXISTS jobgroupname           varchar(256);
ALTER TABLE jobgroup ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE jobgroup ADD COLUMN IF NOT EXISTS busentityuid           varchar(36);

CREATE TABLE IF NOT EXISTS jobgrouplist (
    jobgroupuid            varchar(36),
    jobuid                 varchar(36),
    PRIMARY KEY (jobgroupuid, jobuid)
);

-- jobs (group 6); job itself comes from 00-start.sql

ALTER TABLE job ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE job ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE job ADD COLUMN IF NOT EXISTS domainuid              varchar(36);
ALTER TABLE job ADD COLUMN IF NOT EXISTS categoryuid            varchar(36);
ALTER TABLE job ADD COLUMN IF NOT EXISTS agentuid               varchar(36);
ALTER TABLE job ADD COLUMN IF NOT EXISTS frequencyuid           varchar(36);
ALTER TABLE job ADD COLUMN IF NOT EXISTS filesourceuid          varchar(36);
ALTER TABLE job ADD COLUMN IF NOT EXISTS jobtype                varchar(8);
ALTER TABLE job ADD COLUMN IF NOT EXISTS retry                  char(1);
ALTER TABLE job ADD COLUMN IF NOT EXISTS retryinterval          integer;
ALTER TABLE job ADD COLUMN IF NOT EXISTS maxretrytime           integer;
ALTER TABLE job ADD COLUMN IF NOT EXISTS retrymode              char(1);
ALTER TABLE job ADD COLUMN IF NOT EXISTS bypasserror            char(1);
ALTER TABLE job ADD COLUMN IF NOT EXISTS priority               integer;
ALTER TABLE job ADD COLUMN IF NOT EXISTS timewindowbegin        integer;
ALTER TABLE job ADD COLUMN IF NOT EXISTS timewindowend          integer;
ALTER TABLE job ADD COLUMN IF NOT EXISTS txdaterule             char(1);
ALTER TABLE job ADD COLUMN IF NOT EXISTS txoffsetday            integer;
ALTER TABLE job ADD COLUMN IF NOT EXISTS status                 char(1);
ALTER TABLE job ADD COLUMN IF NOT EXISTS createuseruid          varchar(36);
ALTER TABLE job ADD COLUMN IF NOT EXISTS xmldata                text;
ALTER TABLE job ADD COLUMN IF NOT EXISTS criticaljob            char(1);
ALTER TABLE job ADD COLUMN IF NOT EXISTS onlinedatetime         varchar(14);
ALTER TABLE job ADD COLUMN IF NOT EXISTS offlinedatetime        varchar(14);
ALTER TABLE job ADD COLUMN IF NOT EXISTS refjobuid              varchar(36);

CREATE TABLE IF NOT EXISTS jobvariable (
    jobuid                 varchar(36),
    variablename           varchar(256),
    PRIMARY KEY (jobuid, variablename)
);
ALTER TABLE jobvariable ADD COLUMN IF NOT EXISTS variablevalue          varchar(2048);

CREATE TABLE IF NOT EXISTS jobtxdate (
    jobuid                 varchar(36),
    PRIMARY KEY (jobuid)
);
ALTER TABLE jobtxdate ADD COLUMN IF NOT EXISTS txdate                 varchar(10);
ALTER TABLE jobtxdate ADD COLUMN IF NOT EXISTS lasttaskdate           integer;
ALTER TABLE jobtxdate ADD COLUMN IF NOT EXISTS lasttasktime           integer;

CREATE TABLE IF NOT EXISTS jobstream (
    jobuid                 varchar(36),
    streamjobuid           varchar(36),
    PRIMARY KEY (jobuid, streamjobuid)
);
ALTER TABLE jobstream ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE jobstream ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE jobstream ADD COLUMN IF NOT EXISTS synchronized           char(1);
ALTER TABLE jobstream ADD COLUMN IF NOT EXISTS onlyforactivejob       char(1);
ALTER TABLE jobstream ADD COLUMN IF NOT EXISTS onlyforlastjob         char(1);

CREATE TABLE IF NOT EXISTS jobsourcemetatable (
    jobuid                 varchar(36),
    metatableuid           varchar(36),
    PRIMARY KEY (jobuid, metatableuid)
);
ALTER TABLE jobsourcemetatable ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE jobsourcemetatable ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE jobsourcemetatable ADD COLUMN IF NOT EXISTS type                   varchar(8);

CREATE TABLE IF NOT EXISTS jobtargetmetatable (
    jobuid                 varchar(36),
    metatableuid           varchar(36),
    PRIMARY KEY (jobuid, metatableuid)
);
ALTER TABLE jobtargetmetatable ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE jobtargetmetatable ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE jobtargetmetatable ADD COLUMN IF NOT EXISTS updatetxdateflag       char(1);
ALTER TABLE jobtargetmetatable ADD COLUMN IF NOT EXISTS type                   varchar(8);

CREATE TABLE IF NOT EXISTS jobcheckoutstatus (
    jobuid                 varchar(36),
    PRIMARY KEY (jobuid)
);
ALTER TABLE jobcheckoutstatus ADD COLUMN IF NOT EXISTS fromip                 varchar(256);
ALTER TABLE jobcheckoutstatus ADD COLUMN IF NOT EXISTS checkouttime           varchar(19);
ALTER TABLE jobcheckoutstatus ADD COLUMN IF NOT EXISTS comment                text;
ALTER TABLE jobcheckoutstatus ADD COLUMN IF NOT EXISTS checkoutuseruid        varchar(36);

CREATE TABLE IF NOT EXISTS jobnote (
    jobuid                 varchar(36),
    PRIMARY KEY (jobuid)
);
ALTER TABLE jobnote ADD COLUMN IF NOT EXISTS jobnote                text;

CREATE TABLE IF NOT EXISTS jobowner (
    jobuid                 varchar(36),
    ownerid                varchar(36),
    PRIMARY KEY (jobuid, ownerid)
);

CREATE TABLE IF NOT EXISTS jobalert (
    jobuid                 varchar(36),
    PRIMARY KEY (jobuid)
);
ALTER TABLE jobalert ADD COLUMN IF NOT EXISTS checkmode              char(1);
ALTER TABLE jobalert ADD COLUMN IF NOT EXISTS startintime            varchar(8);
ALTER TABLE jobalert ADD COLUMN IF NOT EXISTS finishintime           varchar(8);
ALTER TABLE jobalert ADD COLUMN IF NOT EXISTS avgtime                integer;

CREATE TABLE IF NOT EXISTS jobexecution (
    jobuid                 varchar(36)
);
ALTER TABLE jobexecution ADD COLUMN IF NOT EXISTS wcalendaruid           varchar(36);
ALTER TABLE jobexecution ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE jobexecution ADD COLUMN IF NOT EXISTS applydaterule          text;
ALTER TABLE jobexecution ADD COLUMN IF NOT EXISTS executiontype          char(1);
ALTER TABLE jobexecution ADD COLUMN IF NOT EXISTS applytimerule          text;
ALTER TABLE jobexecution ADD COLUMN IF NOT EXISTS lastcheckdatetime      varchar(19);
ALTER TABLE jobexecution ADD COLUMN IF NOT EXISTS holidayuid             varchar(36);
ALTER TABLE jobexecution ADD COLUMN IF NOT EXISTS conflictrule           char(1);

CREATE TABLE IF NOT EXISTS jobexclude (
    jobuid                 varchar(36)
);
ALTER TABLE jobexclude ADD COLUMN IF NOT EXISTS excludefrequencyuid    varchar(36);

CREATE TABLE IF NOT EXISTS jobdeplist (
    jobuid                 varchar(36),
    PRIMARY KEY (jobuid)
);
ALTER TABLE jobdeplist ADD COLUMN IF NOT EXISTS dependlist             text;

-- versions of a job

CREATE TABLE IF NOT EXISTS jobversion (
    jobuid                 varchar(36)
);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS versionid              smallint;
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS jobname                varchar(256);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS domainuid              varchar(36);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS categoryuid            varchar(36);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS agentuid               varchar(36);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS frequencyuid           varchar(36);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS filesourceuid          varchar(36);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS jobtype                varchar(8);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS retry                  char(1);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS retryinterval          integer;
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS maxretrytime           integer;
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS retrymode              char(1);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS bypasserror            char(1);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS priority               integer;
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS timewindowbegin        integer;
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS timewindowend          integer;
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS txdaterule             char(1);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS txoffsetday            integer;
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS status                 char(1);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS createuseruid          varchar(36);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS xmldata                text;
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS criticaljob            char(1);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS jobversionuid          varchar(36);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS onlinedatetime         varchar(14);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS offlinedatetime        varchar(14);
ALTER TABLE jobversion ADD COLUMN IF NOT EXISTS refjobuid              varchar(36);

CREATE TABLE IF NOT EXISTS jobversionhistory (
    jobuid                 varchar(36)
);
ALTER TABLE jobversionhistory ADD COLUMN IF NOT EXISTS versionid              smallint;
ALTER TABLE jobversionhistory ADD COLUMN IF NOT EXISTS checkinuseruid         varchar(36);
ALTER TABLE jobversionhistory ADD COLUMN IF NOT EXISTS fromip                 varchar(256);
ALTER TABLE jobversionhistory ADD COLUMN IF NOT EXISTS checkintime            varchar(19);
ALTER TABLE jobversionhistory ADD COLUMN IF NOT EXISTS comment                text;
ALTER TABLE jobversionhistory ADD COLUMN IF NOT EXISTS jobversionuid          varchar(36);

CREATE TABLE IF NOT EXISTS jobvariableversion (
    jobversionuid          varchar(36)
);
ALTER TABLE jobvariableversion ADD COLUMN IF NOT EXISTS jobuid                 varchar(36);
ALTER TABLE jobvariableversion ADD COLUMN IF NOT EXISTS variablename           varchar(256);
ALTER TABLE jobvariableversion ADD COLUMN IF NOT EXISTS variablevalue          varchar(2048);

CREATE TABLE IF NOT EXISTS jobstreamversion (
    jobstreamversionuid    varchar(36)
);
ALTER TABLE jobstreamversion ADD COLUMN IF NOT EXISTS streamjobuid           varchar(36);
ALTER TABLE jobstreamversion ADD COLUMN IF NOT EXISTS jobversionuid          varchar(36);
ALTER TABLE jobstreamversion ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE jobstreamversion ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE jobstreamversion ADD COLUMN IF NOT EXISTS synchronized           char(1);
ALTER TABLE jobstreamversion ADD COLUMN IF NOT EXISTS onlyforactivejob       char(1);
ALTER TABLE jobstreamversion ADD COLUMN IF NOT EXISTS onlyforlastjob         char(1);

CREATE TABLE IF NOT EXISTS jobsourcemetatableversion (
    metatableuid           varchar(36)
);
ALTER TABLE jobsourcemetatableversion ADD COLUMN IF NOT EXISTS jobsrcmetatableversionuid varchar(36);
ALTER TABLE jobsourcemetatableversion ADD COLUMN IF NOT EXISTS jobversionuid          varchar(36);
ALTER TABLE jobsourcemetatableversion ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE jobsourcemetatableversion ADD COLUMN IF NOT EXISTS description            varchar(1024);

CREATE TABLE IF NOT EXISTS jobtargetmetatableversion (
    jobtarmetatableversionuid varchar(36)
);
ALTER TABLE jobtargetmetatableversion ADD COLUMN IF NOT EXISTS metatableuid           varchar(36);
ALTER TABLE jobtargetmetatableversion ADD COLUMN IF NOT EXISTS jobversionuid          varchar(36);
ALTER TABLE jobtargetmetatableversion ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE jobtargetmetatableversion ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE jobtargetmetatableversion ADD COLUMN IF NOT EXISTS updatetxdateflag       char(1);

CREATE TABLE IF NOT EXISTS jobalertversion (
    jobversionuid          varchar(36)
);
ALTER TABLE jobalertversion ADD COLUMN IF NOT EXISTS jobuid                 varchar(36);
ALTER TABLE jobalertversion ADD COLUMN IF NOT EXISTS checkmode              char(1);
ALTER TABLE jobalertversion ADD COLUMN IF NOT EXISTS startintime            varchar(8);
ALTER TABLE jobalertversion ADD COLUMN IF NOT EXISTS finishintime           varchar(8);
ALTER TABLE jobalertversion ADD COLUMN IF NOT EXISTS avgtime                integer;

CREATE TABLE IF NOT EXISTS jobexecutionversion (
    jobversionuid          varchar(36)
);
ALTER TABLE jobexecutionversion ADD COLUMN IF NOT EXISTS jobuid                 varchar(36);
ALTER TABLE jobexecutionversion ADD COLUMN IF NOT EXISTS wcalendaruid           varchar(36);
ALTER TABLE jobexecutionversion ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE jobexecutionversion ADD COLUMN IF NOT EXISTS applydaterule          text;
ALTER TABLE jobexecutionversion ADD COLUMN IF NOT EXISTS executiontype          char(1);
ALTER TABLE jobexecutionversion ADD COLUMN IF NOT EXISTS applytimerule          text;
ALTER TABLE jobexecutionversion ADD COLUMN IF NOT EXISTS holidayuid             varchar(36);
ALTER TABLE jobexecutionversion ADD COLUMN IF NOT EXISTS conflictrule           char(1);

CREATE TABLE IF NOT EXISTS jobdependencyruleversion (
    jobdepruleversionuid   varchar(36)
);
ALTER TABLE jobdependencyruleversion ADD COLUMN IF NOT EXISTS depjobuid              varchar(36);
ALTER TABLE jobdependencyruleversion ADD COLUMN IF NOT EXISTS jobversionuid          varchar(36);
ALTER TABLE jobdependencyruleversion ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE jobdependencyruleversion ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE jobdependencyruleversion ADD COLUMN IF NOT EXISTS rule                   text;
ALTER TABLE jobdependencyruleversion ADD COLUMN IF NOT EXISTS synchronized           char(1);
ALTER TABLE jobdependencyruleversion ADD COLUMN IF NOT EXISTS major                  char(1);

-- job steps (group 7); jobstep itself comes from 00-start.sql

ALTER TABLE jobstep ADD COLUMN IF NOT EXISTS stepseq                integer;
ALTER TABLE jobstep ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE jobstep ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE jobstep ADD COLUMN IF NOT EXISTS steptype               varchar(8);
ALTER TABLE jobstep ADD COLUMN IF NOT EXISTS successrule            char(1);
ALTER TABLE jobstep ADD COLUMN IF NOT EXISTS successvalue1          integer;
ALTER TABLE jobstep ADD COLUMN IF NOT EXISTS successvalue2          integer;
ALTER TABLE jobstep ADD COLUMN IF NOT EXISTS xmldata                text;
ALTER TABLE jobstep ADD COLUMN IF NOT EXISTS stepuid                varchar(36);

CREATE TABLE IF NOT EXISTS jobstepdm (
    stepuid                varchar(36),
    PRIMARY KEY (stepuid)
);
ALTER TABLE jobstepdm ADD COLUMN IF NOT EXISTS zipflag                char(1);
ALTER TABLE jobstepdm ADD COLUMN IF NOT EXISTS xmldata                text;

CREATE TABLE IF NOT EXISTS jobstepversion (
    jobstepversionuid      varchar(36)
);
ALTER TABLE jobstepversion ADD COLUMN IF NOT EXISTS jobversionuid          varchar(36);
ALTER TABLE jobstepversion ADD COLUMN IF NOT EXISTS stepuid                varchar(36);
ALTER TABLE jobstepversion ADD COLUMN IF NOT EXISTS stepseq                integer;
ALTER TABLE jobstepversion ADD COLUMN IF NOT EXISTS stepname               varchar(256);
ALTER TABLE jobstepversion ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE jobstepversion ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE jobstepversion ADD COLUMN IF NOT EXISTS steptype               varchar(8);
ALTER TABLE jobstepversion ADD COLUMN IF NOT EXISTS successrule            char(1);
ALTER TABLE jobstepversion ADD COLUMN IF NOT EXISTS successvalue1          integer;
ALTER TABLE jobstepversion ADD COLUMN IF NOT EXISTS successvalue2          integer;
ALTER TABLE jobstepversion ADD COLUMN IF NOT EXISTS xmldata                text;

CREATE TABLE IF NOT EXISTS jobstepdmversion (
    jobstepversionuid      varchar(36)
);
ALTER TABLE jobstepdmversion ADD COLUMN IF NOT EXISTS zipflag                char(1);
ALTER TABLE jobstepdmversion ADD COLUMN IF NOT EXISTS xmldata                text;

CREATE TABLE IF NOT EXISTS transformrule (
    rule                   varchar(256),
    PRIMARY KEY (rule)
);
ALTER TABLE transformrule ADD COLUMN IF NOT EXISTS needargument           char(1);
ALTER TABLE transformrule ADD COLUMN IF NOT EXISTS argtemplate            text;
ALTER TABLE transformrule ADD COLUMN IF NOT EXISTS ruledescription        text;

CREATE TABLE IF NOT EXISTS help.transformrulehelp (
    rule                   varchar(256),
    langcode               varchar(16),
    PRIMARY KEY (rule, langcode)
);
ALTER TABLE help.transformrulehelp ADD COLUMN IF NOT EXISTS needargument           char(1);
ALTER TABLE help.transformrulehelp ADD COLUMN IF NOT EXISTS argtemplate            text;
ALTER TABLE help.transformrulehelp ADD COLUMN IF NOT EXISTS ruledescription        text;

-- CDS jobs and the UI resource texts

CREATE TABLE IF NOT EXISTS cdsjob (
    jobuid                 varchar(36),
    PRIMARY KEY (jobuid)
);
ALTER TABLE cdsjob ADD COLUMN IF NOT EXISTS jobname                varchar(256);
ALTER TABLE cdsjob ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE cdsjob ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE cdsjob ADD COLUMN IF NOT EXISTS categoryuid            varchar(36);
ALTER TABLE cdsjob ADD COLUMN IF NOT EXISTS status                 char(1);
ALTER TABLE cdsjob ADD COLUMN IF NOT EXISTS createuseruid          varchar(36);
ALTER TABLE cdsjob ADD COLUMN IF NOT EXISTS xmldata                text;
ALTER TABLE cdsjob ADD COLUMN IF NOT EXISTS dmconfig               text;

CREATE TABLE IF NOT EXISTS cdsjobversion (
    jobuid                 varchar(36)
);
ALTER TABLE cdsjobversion ADD COLUMN IF NOT EXISTS versionid              smallint;
ALTER TABLE cdsjobversion ADD COLUMN IF NOT EXISTS jobname                varchar(256);
ALTER TABLE cdsjobversion ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE cdsjobversion ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE cdsjobversion ADD COLUMN IF NOT EXISTS categoryuid            varchar(36);
ALTER TABLE cdsjobversion ADD COLUMN IF NOT EXISTS status                 char(1);
ALTER TABLE cdsjobversion ADD COLUMN IF NOT EXISTS createuseruid          varchar(36);
ALTER TABLE cdsjobversion ADD COLUMN IF NOT EXISTS xmldata                text;
ALTER TABLE cdsjobversion ADD COLUMN IF NOT EXISTS dmconfig               text;
ALTER TABLE cdsjobversion ADD COLUMN IF NOT EXISTS jobversionuid          varchar(36);

CREATE TABLE IF NOT EXISTS resdoc (
    module                 varchar(30)
);
ALTER TABLE resdoc ADD COLUMN IF NOT EXISTS resname                varchar(256);
ALTER TABLE resdoc ADD COLUMN IF NOT EXISTS langcode               varchar(16);
ALTER TABLE resdoc ADD COLUMN IF NOT EXISTS document               text;

-- The business entities that categories belong to (the login part's users see them too).
CREATE TABLE IF NOT EXISTS busentity (
    busentityuid     varchar(36) PRIMARY KEY,
    busentityname    varchar(128),
    description      varchar(512),
    xmldata          text
);

CREATE TABLE IF NOT EXISTS busentitycategory (
    busentityuid     varchar(36) NOT NULL,
    categoryuid      varchar(36) NOT NULL,
    PRIMARY KEY (busentityuid, categoryuid)
);

-- Each category with the business entity it belongs to (DBJobCategory, DBBusEntityCategory, DBJob).
CREATE OR REPLACE VIEW view_busentitycategory AS
    SELECT b.busentityuid, b.busentityname, c.categoryuid, c.categoryname, c.description, c.activate, c.xmldata
    FROM jobcategory c
        JOIN busentitycategory bc ON bc.categoryuid = c.categoryuid
        JOIN busentity b ON b.busentityuid = bc.busentityuid;

-- The job streams with the names of what they start: a job, a flow or a DAG (ViewJobStreamAPI,
-- DBJobStream).
CREATE OR REPLACE VIEW view_jobstream AS
    SELECT s.jobuid AS parentjobuid, s.streamjobuid, s.activate, s.description, s.synchronized,
        s.onlyforactivejob, s.onlyforlastjob, c.categoryname,
        COALESCE(j.jobname, f.flowname, d.dagname) AS streamjobname, b.busentityname
    FROM jobstream s
        LEFT JOIN job j ON j.jobuid = s.streamjobuid
        LEFT JOIN jobflow f ON f.jobflowuid = s.streamjobuid
        LEFT JOIN jobdag d ON d.jobdaguid = s.streamjobuid
        LEFT JOIN jobcategory c ON c.categoryuid = COALESCE(j.categoryuid, f.categoryuid, d.categoryuid)
        LEFT JOIN busentitycategory bc ON bc.categoryuid = c.categoryuid
        LEFT JOIN busentity b ON b.busentityuid = bc.busentityuid;

-- The same streams seen from what they start: the upstream job, flow or DAG (J, F or D), its name
-- and transaction date (DBJobStream.getUpStreamJobs, DBTask).
CREATE OR REPLACE VIEW view_jobupstream AS
    SELECT s.jobuid AS parentjobuid, s.streamjobuid, s.activate, s.description, c.categoryname,
        COALESCE(j.jobname, f.flowname, d.dagname) AS upstreamjobname, b.busentityname,
        COALESCE(jt.txdate, ft.txdate, dt.txdate) AS txdate,
        CASE WHEN j.jobuid IS NOT NULL THEN 'J' WHEN f.jobflowuid IS NOT NULL THEN 'F'
            WHEN d.jobdaguid IS NOT NULL THEN 'D' END AS upstreamtype
    FROM jobstream s
        LEFT JOIN job j ON j.jobuid = s.jobuid
        LEFT JOIN jobflow f ON f.jobflowuid = s.jobuid
        LEFT JOIN jobdag d ON d.jobdaguid = s.jobuid
        LEFT JOIN jobcategory c ON c.categoryuid = COALESCE(j.categoryuid, f.categoryuid, d.categoryuid)
        LEFT JOIN busentitycategory bc ON bc.categoryuid = c.categoryuid
        LEFT JOIN busentity b ON b.busentityuid = bc.busentityuid
        LEFT JOIN jobtxdate jt ON jt.jobuid = s.jobuid
        LEFT JOIN jobflowtxdate ft ON ft.jobflowuid = s.jobuid
        LEFT JOIN jobdagtxdate dt ON dt.jobdaguid = s.jobuid;
