-- Licences: the JCS licence records that the licence command-line tool (LicenseCmd) imports, cleans and
-- truncates, and the history of those actions. The plugin licence keys are in pluginlicense.
CREATE TABLE IF NOT EXISTS npt001 (
    class1                 varchar(128) NOT NULL,
    class2                 varchar(128) NOT NULL DEFAULT ''
);
ALTER TABLE npt001 ADD COLUMN IF NOT EXISTS licensekey             text;

CREATE TABLE IF NOT EXISTS npt001history (
    hostip                 varchar(64),
    action                 varchar(256),
    createtime             timestamp DEFAULT CURRENT_TIMESTAMP
);
