-- The service servers that the web service calls over tcprpc: their address (server/serverIP) and
-- ports (<module>/serverPort), read by UIAPSession ("uiap": JFDServerMain) and RpcSessionUtil
-- ("dmdebug": DMDebugServer). They point at this machine.
INSERT INTO disconfig (module, configname, value) VALUES ('server', 'serverIP', '127.0.0.1') ON CONFLICT DO NOTHING;
INSERT INTO disconfig (module, configname, value) VALUES ('uiap', 'serverPort', '19001') ON CONFLICT DO NOTHING;
INSERT INTO disconfig (module, configname, value) VALUES ('dmdebug', 'serverPort', '18083') ON CONFLICT DO NOTHING;

-- The help documents of the resources (/resdoc-help-resource, IDBResDocHelp); ResDoc comes with
-- 10-jobs.sql.
CREATE SCHEMA IF NOT EXISTS help;
CREATE TABLE IF NOT EXISTS help.resdochelp (
    module                 varchar(30)
);
ALTER TABLE help.resdochelp ADD COLUMN IF NOT EXISTS resname                varchar(256);
ALTER TABLE help.resdochelp ADD COLUMN IF NOT EXISTS langcode               varchar(16);
ALTER TABLE help.resdochelp ADD COLUMN IF NOT EXISTS document               text;
