-- Input for the tests (ma.db.script). Passwords: the user name.
INSERT INTO users (username, password, admin, permissions) VALUES
  ('bob', RAWTOHEX(HASH('SHA-256', 'bob')), FALSE, 'g1'),
  ('guest', RAWTOHEX(HASH('SHA-256', 'guest')), FALSE, 'pub');
INSERT INTO users (username, password, homeUrl) VALUES ('carl', RAWTOHEX(HASH('SHA-256', 'carl')), '/home.htm');
INSERT INTO dataSources (id, name, type, enabled, driverClassname, connectionUrl, username, password) VALUES
  (1, 'Virtual', 'VIRTUAL', TRUE, NULL, NULL, NULL, NULL),
  (2, 'Meters', 'SQL', TRUE, 'org.h2.Driver', 'jdbc:h2:mem:meters;DB_CLOSE_DELAY=-1;INIT=CREATE TABLE IF NOT EXISTS meters (name VARCHAR(10), reading INT)\;DELETE FROM meters\;INSERT INTO meters VALUES (''m1'', 5), (''m2'', 7)', 'sa', ''),
  (3, 'Old', 'SQL', FALSE, 'org.h2.Driver', 'jdbc:h2:mem:old', 'sa', '');
INSERT INTO dataPointHierarchy (id, parentId, name) VALUES (1, 0, 'Building'), (2, 1, 'Floor'), (3, 0, 'Empty'), (4, 0, 'Office');
INSERT INTO dataPoints (id, xid, dataSourceId, name, deviceName, pointFolderId, dataTypeId, settable, enabled, unit, readPermission, setPermission) VALUES
  (1, 'DP_TEMP', 1, 'Temp', 'Dev', 2, 3, TRUE, TRUE, 'C', 'g1', ''),
  (2, 'DP_SWITCH', 1, 'Switch', 'Dev', 2, 1, TRUE, TRUE, '', 'g1', ''),
  (3, 'DP_MODE', 1, 'Mode', 'Dev', 1, 2, FALSE, TRUE, '', 'g1', ''),
  (4, 'DP_LABEL', 1, 'Label', 'Dev', 1, 4, FALSE, TRUE, '', 'g1', ''),
  (5, 'DP_CAMERA', 1, 'Camera', 'Dev', 1, 5, FALSE, TRUE, '', 'g1', ''),
  (6, 'DP_OFF', 1, 'Off', 'Dev', 1, 3, FALSE, FALSE, '', 'g1', ''),
  (7, 'DP_ORPHAN', 1, 'Orphan', 'Dev', 99, 3, FALSE, TRUE, '', 'g1', ''),
  (8, 'DP_SECRET', 1, 'Secret', 'Dev', 4, 3, TRUE, TRUE, '', '', ''),
  (9, 'DP_EMPTY', 1, 'Nothing', 'Dev', 4, 3, FALSE, TRUE, '', '', ''),
  (10, 'DP_SETPOINT', 1, 'Setpoint', 'Dev', 2, 3, TRUE, TRUE, 'C', '', 'g1');
-- Temp: 2026-01-01 00:10, 00:50, 01:20, 02:05 and 2026-01-02 01:00 UTC.
INSERT INTO pointValues (dataPointId, dataValue, textValue, ts) VALUES
  (1, 10, NULL, 1767226200000), (1, 20, NULL, 1767228600000), (1, 30, NULL, 1767230400000),
  (1, 40, NULL, 1767233100000), (1, 50, NULL, 1767315600000),
  (2, 0, NULL, 1767226200000), (2, 1, NULL, 1767228600000), (2, 1, NULL, 1767230400000), (2, 0, NULL, 1767233100000),
  (3, 2, NULL, 1767226200000), (4, NULL, 'hello', 1767226200000), (8, 99, NULL, 1767226200000);
CREATE TABLE blobs (data BLOB);
INSERT INTO blobs VALUES (X'aced000574000568656c6c6f');
