-- Tables of the flows part (job flows, job DAGs, dependencies, mutexes, schedules) (PostgreSQL).
-- Columns follow the COLUMN_NAMES of the t.db / t.lib.db classes that read and write them.

-- job flows (group 8); jobflow itself comes from 00-start.sql
ALTER TABLE jobflow ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE jobflow ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE jobflow ADD COLUMN IF NOT EXISTS domainuid              varchar(36);
ALTER TABLE jobflow ADD COLUMN IF NOT EXISTS frequencyuid           varchar(36);
ALTER TABLE jobflow ADD COLUMN IF NOT EXISTS categoryuid            varchar(36);
ALTER TABLE jobflow ADD COLUMN IF NOT EXISTS suppressjobdomain      char(1);
ALTER TABLE jobflow ADD COLUMN IF NOT EXISTS bypasserror            char(1);
ALTER TABLE jobflow ADD COLUMN IF NOT EXISTS txdaterule             char(1);
ALTER TABLE jobflow ADD COLUMN IF NOT EXISTS txoffsetday            integer;
ALTER TABLE jobflow ADD COLUMN IF NOT EXISTS status                 char(1);
ALTER TABLE jobflow ADD COLUMN IF NOT EXISTS createuseruid          varchar(36);
ALTER TABLE jobflow ADD COLUMN IF NOT EXISTS xmldata                text;
ALTER TABLE jobflow ADD COLUMN IF NOT EXISTS onlinedatetime         varchar(14);
ALTER TABLE jobflow ADD COLUMN IF NOT EXISTS offlinedatetime        varchar(14);

CREATE TABLE IF NOT EXISTS jobflowmap (
    jobflowuid             varchar(36),
    flowmap                text,
    PRIMARY KEY (jobflowuid)
);

CREATE TABLE IF NOT EXISTS jobflowmask (
    jobflowuid             varchar(36),
    flowmask               text,
    PRIMARY KEY (jobflowuid)
);

CREATE TABLE IF NOT EXISTS jobflowtxdate (
    jobflowuid             varchar(36),
    txdate                 varchar(10),
    lasttaskdate           integer,
    lasttasktime           integer,
    PRIMARY KEY (jobflowuid)
);

CREATE TABLE IF NOT EXISTS jobflowversion (
    jobflowuid             varchar(36),
    flowname               varchar(256),
    description            varchar(1024),
    activate               char(1),
    domainuid              varchar(36),
    frequencyuid           varchar(36),
    categoryuid            varchar(36),
    suppressjobdomain      char(1),
    bypasserror            char(1),
    txdaterule             char(1),
    txoffsetday            integer,
    status                 char(1),
    createuseruid          varchar(36),
    xmldata                text,
    versionid              smallint,
    jobflowversionuid      varchar(36),
    onlinedatetime         varchar(14),
    offlinedatetime        varchar(14),
    PRIMARY KEY (jobflowversionuid)
);

CREATE TABLE IF NOT EXISTS jobflowmapversion (
    jobflowversionuid      varchar(36),
    flowmap                text,
    jobflowuid             varchar(36),
    versionid              smallint
);

CREATE TABLE IF NOT EXISTS jobflowversionhistory (
    jobflowversionuid      varchar(36),
    jobflowuid             varchar(36),
    versionid              smallint,
    checkinuseruid         varchar(36),
    fromip                 varchar(256),
    checkintime            varchar(19),
    comment                varchar(1024)
);

CREATE TABLE IF NOT EXISTS jobflowcheckoutstatus (
    jobflowuid             varchar(36),
    fromip                 varchar(256),
    checkouttime           varchar(19),
    comment                varchar(1024),
    checkoutuseruid        varchar(36),
    PRIMARY KEY (jobflowuid)
);

CREATE TABLE IF NOT EXISTS jobflowexclude (
    jobflowuid             varchar(36),
    excludefrequencyuid    varchar(36)
);

-- job DAGs (group 9); jobdag itself comes from 00-start.sql
ALTER TABLE jobdag ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE jobdag ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE jobdag ADD COLUMN IF NOT EXISTS domainuid              varchar(36);
ALTER TABLE jobdag ADD COLUMN IF NOT EXISTS frequencyuid           varchar(36);
ALTER TABLE jobdag ADD COLUMN IF NOT EXISTS categoryuid            varchar(36);
ALTER TABLE jobdag ADD COLUMN IF NOT EXISTS suppressjobdomain      char(1);
ALTER TABLE jobdag ADD COLUMN IF NOT EXISTS bypasserror            char(1);
ALTER TABLE jobdag ADD COLUMN IF NOT EXISTS txdaterule             char(1);
ALTER TABLE jobdag ADD COLUMN IF NOT EXISTS txoffsetday            integer;
ALTER TABLE jobdag ADD COLUMN IF NOT EXISTS status                 char(1);
ALTER TABLE jobdag ADD COLUMN IF NOT EXISTS createuseruid          varchar(36);
ALTER TABLE jobdag ADD COLUMN IF NOT EXISTS xmldata                text;
ALTER TABLE jobdag ADD COLUMN IF NOT EXISTS onlinedatetime         varchar(14);
ALTER TABLE jobdag ADD COLUMN IF NOT EXISTS offlinedatetime        varchar(14);

CREATE TABLE IF NOT EXISTS jobdagmap (
    jobdaguid              varchar(36),
    dagmap                 text,
    PRIMARY KEY (jobdaguid)
);

CREATE TABLE IF NOT EXISTS jobdagmask (
    jobdaguid              varchar(36),
    dagmask                text,
    PRIMARY KEY (jobdaguid)
);

CREATE TABLE IF NOT EXISTS jobdagtxdate (
    jobdaguid              varchar(36),
    txdate                 varchar(10),
    lasttaskdate           integer,
    lasttasktime           integer,
    PRIMARY KEY (jobdaguid)
);

CREATE TABLE IF NOT EXISTS jobdagversion (
    jobdaguid              varchar(36),
    dagname                varchar(256),
    description            varchar(1024),
    activate               char(1),
    domainuid              varchar(36),
    frequencyuid           varchar(36),
    categoryuid            varchar(36),
    suppressjobdomain      char(1),
    bypasserror            char(1),
    txdaterule             char(1),
    txoffsetday            integer,
    status                 char(1),
    createuseruid          varchar(36),
    xmldata                text,
    versionid              smallint,
    jobdagversionuid       varchar(36),
    onlinedatetime         varchar(14),
    offlinedatetime        varchar(14),
    PRIMARY KEY (jobdagversionuid)
);

CREATE TABLE IF NOT EXISTS jobdagmapversion (
    jobdagversionuid       varchar(36),
    dagmap                 text,
    jobdaguid              varchar(36),
    versionid              smallint
);

CREATE TABLE IF NOT EXISTS jobdagversionhistory (
    jobdagversionuid       varchar(36),
    jobdaguid              varchar(36),
    versionid              smallint,
    checkinuseruid         varchar(36),
    fromip                 varchar(256),
    checkintime            varchar(19),
    comment                varchar(1024)
);

CREATE TABLE IF NOT EXISTS jobdagcheckoutstatus (
    jobdaguid              varchar(36),
    fromip                 varchar(256),
    checkouttime           varchar(19),
    comment                varchar(1024),
    checkoutuseruid        varchar(36),
    PRIMARY KEY (jobdaguid)
);

CREATE TABLE IF NOT EXISTS jobdagexclude (
    jobdaguid              varchar(36),
    excludefrequencyuid    varchar(36)
);

-- dependencies and mutexes (group 10)
CREATE TABLE IF NOT EXISTS jobdependencyrule (
    jobuid                 varchar(36),
    depjobuid              varchar(36),
    activate               char(1),
    description            varchar(1024),
    rule                   text,
    synchronized           char(1),
    major                  char(1),
    PRIMARY KEY (jobuid, depjobuid)
);

CREATE TABLE IF NOT EXISTS mutexcategory (
    mutexcategoryuid       varchar(36),
    mutexcategoryname      varchar(256),
    description            varchar(1024),
    PRIMARY KEY (mutexcategoryuid)
);

CREATE TABLE IF NOT EXISTS mutex (
    mutexuid               varchar(36),
    mutexname              varchar(256),
    description            varchar(1024),
    activate               char(1),
    PRIMARY KEY (mutexuid)
);

CREATE TABLE IF NOT EXISTS mutexjob (
    mutexuid               varchar(36),
    jobuid                 varchar(36),
    activate               char(1),
    majorjob               char(1),
    PRIMARY KEY (mutexuid, jobuid)
);

CREATE TABLE IF NOT EXISTS mutexrelation (
    mutexcategoryuid       varchar(36),
    mutexuid               varchar(36),
    PRIMARY KEY (mutexcategoryuid, mutexuid)
);

-- schedules (group 11)
CREATE TABLE IF NOT EXISTS frequencycategory (
    freqcategoryuid        varchar(36),
    freqcategoryname       varchar(256),
    description            varchar(1024),
    PRIMARY KEY (freqcategoryuid)
);

CREATE TABLE IF NOT EXISTS frequency (
    frequencyuid           varchar(36),
    frequencyname          varchar(256),
    description            varchar(1024),
    activate               char(1),
    lastcheckdatetime      varchar(14),
    manuallyedit           char(1),
    bywcalendar            char(1),
    wcalendaruid           varchar(36),
    xmldata                text,
    PRIMARY KEY (frequencyuid)
);

CREATE TABLE IF NOT EXISTS frequencylist (
    frequencyuid           varchar(36),
    seq                    integer,
    yearnum                integer,
    monthnum               integer,
    daynum                 integer,
    weekdaynum             integer,
    hour                   integer,
    minute                 integer
);

CREATE TABLE IF NOT EXISTS frequencyrelation (
    freqcategoryuid        varchar(36),
    frequencyuid           varchar(36)
);

CREATE TABLE IF NOT EXISTS excludefrequency (
    excludefrequencyuid    varchar(36),
    excludefrequencyname   varchar(256),
    description            varchar(1024),
    activate               char(1),
    PRIMARY KEY (excludefrequencyuid)
);

CREATE TABLE IF NOT EXISTS excludefrequencylist (
    excludefrequencyuid    varchar(36),
    seq                    integer,
    starttime              bigint,
    endtime                bigint
);

CREATE TABLE IF NOT EXISTS freqexclude (
    frequencyuid           varchar(36),
    excludefrequencyuid    varchar(36)
);

CREATE TABLE IF NOT EXISTS workingcalendar (
    wcalendaruid           varchar(36),
    wcalendarname          varchar(256),
    description            varchar(1024),
    activate               char(1),
    PRIMARY KEY (wcalendaruid)
);

CREATE TABLE IF NOT EXISTS workingcalendarlist (
    wcalendaruid           varchar(36),
    yearnum                integer,
    monthnum               integer,
    daynum                 integer
);

-- The jobs of each flow and DAG, read from their map XML (job uuid, DAG job jobuid).
CREATE OR REPLACE VIEW view_flowmapjob AS
    SELECT m.jobflowuid, CAST(unnest(xpath('//job/@uuid', CAST(m.flowmap AS xml))) AS varchar(36)) AS jobuid
    FROM jobflowmap m WHERE m.flowmap IS NOT NULL AND m.flowmap <> '';

CREATE OR REPLACE VIEW view_dagmapjob AS
    SELECT m.jobdaguid, CAST(unnest(xpath('//job/@jobuid', CAST(m.dagmap AS xml))) AS varchar(36)) AS jobuid
    FROM jobdagmap m WHERE m.dagmap IS NOT NULL AND m.dagmap <> '';

-- Mutexes with the category each one stands in.
CREATE OR REPLACE VIEW view_mutexrelation AS
    SELECT m.mutexuid, m.mutexname, m.description, m.activate, r.mutexcategoryuid, c.mutexcategoryname
    FROM mutex m LEFT JOIN mutexrelation r ON r.mutexuid = m.mutexuid
    LEFT JOIN mutexcategory c ON c.mutexcategoryuid = r.mutexcategoryuid;
