-- Tables of the plugins-export part: plugins and their licences, pluginlets, big-data objects and
-- libraries (PostgreSQL). Columns follow the COLUMN_NAMES and DTOs of the classes that read and write them.

CREATE SCHEMA IF NOT EXISTS help;

-- plugins (group 24)

CREATE TABLE IF NOT EXISTS plugin (
    pluginid               varchar(128),
    PRIMARY KEY (pluginid)
);
ALTER TABLE plugin ADD COLUMN IF NOT EXISTS plugintype             varchar(32);
ALTER TABLE plugin ADD COLUMN IF NOT EXISTS pluginname             varchar(128);
ALTER TABLE plugin ADD COLUMN IF NOT EXISTS classname              varchar(256);
ALTER TABLE plugin ADD COLUMN IF NOT EXISTS jarname                varchar(256);
ALTER TABLE plugin ADD COLUMN IF NOT EXISTS options                text;
ALTER TABLE plugin ADD COLUMN IF NOT EXISTS licensegroup           varchar(256);

CREATE TABLE IF NOT EXISTS pluginlicense (
    pluginid               varchar(128),
    PRIMARY KEY (pluginid)
);
ALTER TABLE pluginlicense ADD COLUMN IF NOT EXISTS licensekey             text;

CREATE TABLE IF NOT EXISTS pluginproperty (
    pluginid               varchar(128),
    property               varchar(128),
    PRIMARY KEY (pluginid, property)
);
ALTER TABLE pluginproperty ADD COLUMN IF NOT EXISTS seq                    integer;
ALTER TABLE pluginproperty ADD COLUMN IF NOT EXISTS defaultvalue           text;
ALTER TABLE pluginproperty ADD COLUMN IF NOT EXISTS options                text;

CREATE TABLE IF NOT EXISTS plugincategory (
    pluginname             varchar(128),
    PRIMARY KEY (pluginname)
);
ALTER TABLE plugincategory ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE plugincategory ADD COLUMN IF NOT EXISTS type                   varchar(32);

CREATE TABLE IF NOT EXISTS plugincategorylist (
    pluginname             varchar(128),
    pluginid               varchar(128),
    PRIMARY KEY (pluginname, pluginid)
);
ALTER TABLE plugincategorylist ADD COLUMN IF NOT EXISTS seq                    integer;

CREATE TABLE IF NOT EXISTS help.pluginhelp (
    pluginid               varchar(128)
);
ALTER TABLE help.pluginhelp ADD COLUMN IF NOT EXISTS pluginname             varchar(128);
ALTER TABLE help.pluginhelp ADD COLUMN IF NOT EXISTS description            varchar(1024);

-- pluginlets (group 24)

CREATE TABLE IF NOT EXISTS pluginlet (
    pluginletuid           varchar(36),
    PRIMARY KEY (pluginletuid)
);
ALTER TABLE pluginlet ADD COLUMN IF NOT EXISTS pluginletname          varchar(256);
ALTER TABLE pluginlet ADD COLUMN IF NOT EXISTS activate               char(1);
ALTER TABLE pluginlet ADD COLUMN IF NOT EXISTS type                   varchar(32);
ALTER TABLE pluginlet ADD COLUMN IF NOT EXISTS incount                integer;
ALTER TABLE pluginlet ADD COLUMN IF NOT EXISTS outcount               integer;
ALTER TABLE pluginlet ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE pluginlet ADD COLUMN IF NOT EXISTS status                 char(1);
ALTER TABLE pluginlet ADD COLUMN IF NOT EXISTS attribute              text;
ALTER TABLE pluginlet ADD COLUMN IF NOT EXISTS pluginletxml           text;
ALTER TABLE pluginlet ADD COLUMN IF NOT EXISTS md5                    varchar(64);

CREATE TABLE IF NOT EXISTS pluginletcategory (
    pluginletcategoryuid   varchar(36),
    PRIMARY KEY (pluginletcategoryuid)
);
ALTER TABLE pluginletcategory ADD COLUMN IF NOT EXISTS pluginletcategoryname  varchar(256);
ALTER TABLE pluginletcategory ADD COLUMN IF NOT EXISTS description            varchar(1024);

CREATE TABLE IF NOT EXISTS pluginletrelation (
    pluginletcategoryuid   varchar(36),
    pluginletuid           varchar(36),
    PRIMARY KEY (pluginletcategoryuid, pluginletuid)
);

CREATE TABLE IF NOT EXISTS pluginletcheckoutstatus (
    pluginletuid           varchar(36),
    PRIMARY KEY (pluginletuid)
);
ALTER TABLE pluginletcheckoutstatus ADD COLUMN IF NOT EXISTS fromip                 varchar(256);
ALTER TABLE pluginletcheckoutstatus ADD COLUMN IF NOT EXISTS checkouttime           varchar(19);
ALTER TABLE pluginletcheckoutstatus ADD COLUMN IF NOT EXISTS checkoutuseruid        varchar(36);
ALTER TABLE pluginletcheckoutstatus ADD COLUMN IF NOT EXISTS comment                text;

CREATE TABLE IF NOT EXISTS pluginletversion (
    pluginletversionuid    varchar(36),
    PRIMARY KEY (pluginletversionuid)
);
ALTER TABLE pluginletversion ADD COLUMN IF NOT EXISTS versionid              smallint;
ALTER TABLE pluginletversion ADD COLUMN IF NOT EXISTS pluginletuid           varchar(36);
ALTER TABLE pluginletversion ADD COLUMN IF NOT EXISTS pluginletname          varchar(256);
ALTER TABLE pluginletversion ADD COLUMN IF NOT EXISTS type                   varchar(32);
ALTER TABLE pluginletversion ADD COLUMN IF NOT EXISTS incount                integer;
ALTER TABLE pluginletversion ADD COLUMN IF NOT EXISTS outcount               integer;
ALTER TABLE pluginletversion ADD COLUMN IF NOT EXISTS description            varchar(1024);
ALTER TABLE pluginletversion ADD COLUMN IF NOT EXISTS status                 char(1);
ALTER TABLE pluginletversion ADD COLUMN IF NOT EXISTS attribute              text;
ALTER TABLE pluginletversion ADD COLUMN IF NOT EXISTS pluginletxml           text;
ALTER TABLE pluginletversion ADD COLUMN IF NOT EXISTS md5                    varchar(64);

CREATE TABLE IF NOT EXISTS pluginletversionhistory (
    pluginletversionuid    varchar(36)
);
ALTER TABLE pluginletversionhistory ADD COLUMN IF NOT EXISTS versionid              smallint;
ALTER TABLE pluginletversionhistory ADD COLUMN IF NOT EXISTS pluginletuid           varchar(36);
ALTER TABLE pluginletversionhistory ADD COLUMN IF NOT EXISTS checkinuseruid         varchar(36);
ALTER TABLE pluginletversionhistory ADD COLUMN IF NOT EXISTS fromip                 varchar(256);
ALTER TABLE pluginletversionhistory ADD COLUMN IF NOT EXISTS checkintime            varchar(19);
ALTER TABLE pluginletversionhistory ADD COLUMN IF NOT EXISTS comment                text;

-- big-data objects and libraries (group 25)

CREATE TABLE IF NOT EXISTS bdlib (
    bdlibid                varchar(128),
    PRIMARY KEY (bdlibid)
);
ALTER TABLE bdlib ADD COLUMN IF NOT EXISTS bdtype                 varchar(32);
ALTER TABLE bdlib ADD COLUMN IF NOT EXISTS bdversion              varchar(32);
ALTER TABLE bdlib ADD COLUMN IF NOT EXISTS bdlibtype              varchar(32);
ALTER TABLE bdlib ADD COLUMN IF NOT EXISTS bdlibname              varchar(256);
ALTER TABLE bdlib ADD COLUMN IF NOT EXISTS bdlibjar               varchar(256);
ALTER TABLE bdlib ADD COLUMN IF NOT EXISTS bdlibpath              varchar(256);

CREATE TABLE IF NOT EXISTS bdobj (
    bdobjid                varchar(128),
    PRIMARY KEY (bdobjid)
);
ALTER TABLE bdobj ADD COLUMN IF NOT EXISTS bdtype                 varchar(32);
ALTER TABLE bdobj ADD COLUMN IF NOT EXISTS bdobjtype              varchar(32);
ALTER TABLE bdobj ADD COLUMN IF NOT EXISTS bdobjname              varchar(256);
ALTER TABLE bdobj ADD COLUMN IF NOT EXISTS bdobjclass             varchar(256);
ALTER TABLE bdobj ADD COLUMN IF NOT EXISTS bdobjjar               varchar(256);

CREATE TABLE IF NOT EXISTS bdobjlib (
    bdobjid                varchar(128),
    bdlibid                varchar(128),
    PRIMARY KEY (bdobjid, bdlibid)
);

CREATE TABLE IF NOT EXISTS bdobjjob (
    bdjobid                varchar(128),
    PRIMARY KEY (bdjobid)
);
ALTER TABLE bdobjjob ADD COLUMN IF NOT EXISTS bdjobname              varchar(256);
ALTER TABLE bdobjjob ADD COLUMN IF NOT EXISTS bdjobcategory          varchar(128);

CREATE TABLE IF NOT EXISTS bdjobprop (
    bdjobid                varchar(128)
);
ALTER TABLE bdjobprop ADD COLUMN IF NOT EXISTS bdjobpropseq           integer;
ALTER TABLE bdjobprop ADD COLUMN IF NOT EXISTS bdjobpropopt1          varchar(256);
ALTER TABLE bdjobprop ADD COLUMN IF NOT EXISTS bdjobpropopt2          varchar(256);
ALTER TABLE bdjobprop ADD COLUMN IF NOT EXISTS bdjobpropname          varchar(256);
ALTER TABLE bdjobprop ADD COLUMN IF NOT EXISTS bdjobpropvalue         varchar(256);

-- Export/import, pluginlets and jobs read the options of the one functionsetting row (the table comes
-- from 10-operations.sql): every step kind on, every option off.
INSERT INTO functionsetting (stepextcmd, stepdm, steprdm, stepemail, stepftp, steptdscript, stepsqlscript, stepbigdata,
        stepother1, stepother2, stepother3, stepother4, stepother5, optionusealiasonly, option1, option2, option3, option4, option5)
    SELECT '1', '1', '1', '1', '1', '1', '1', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'
    WHERE NOT EXISTS (SELECT 1 FROM functionsetting);

-- Jobs made without a domain stand in the domain "default" (JobAPI); an import looks it up by name
-- (ImportUtil.domainIsExist), so it ships as a row of the domain table of 10-login.sql.
INSERT INTO domain (domainuid, name, description) VALUES ('default', 'Default', '') ON CONFLICT DO NOTHING;
