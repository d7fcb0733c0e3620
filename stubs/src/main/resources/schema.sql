-- Stand-in for the host platform (stubs/: no registry serves it). The host's tables.
CREATE TABLE IF NOT EXISTS users (
    id INT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(40) NOT NULL UNIQUE,
    password VARCHAR(255) NOT NULL,
    admin BOOLEAN DEFAULT FALSE NOT NULL,
    disabled BOOLEAN DEFAULT FALSE NOT NULL,
    permissions VARCHAR(255) DEFAULT '' NOT NULL,
    homeUrl VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS dataSources (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(40) NOT NULL,
    type VARCHAR(40) NOT NULL,
    enabled BOOLEAN DEFAULT TRUE NOT NULL,
    driverClassname VARCHAR(255),
    connectionUrl VARCHAR(255),
    username VARCHAR(40),
    password VARCHAR(40)
);
CREATE TABLE IF NOT EXISTS dataPointHierarchy (
    id INT PRIMARY KEY,
    parentId INT DEFAULT 0 NOT NULL,
    name VARCHAR(100) NOT NULL
);
CREATE TABLE IF NOT EXISTS dataPoints (
    id INT AUTO_INCREMENT PRIMARY KEY,
    xid VARCHAR(50) NOT NULL UNIQUE,
    dataSourceId INT NOT NULL REFERENCES dataSources(id),
    name VARCHAR(255) NOT NULL,
    deviceName VARCHAR(255) DEFAULT '' NOT NULL,
    pointFolderId INT DEFAULT 0 NOT NULL,
    dataTypeId INT NOT NULL,
    settable BOOLEAN DEFAULT FALSE NOT NULL,
    enabled BOOLEAN DEFAULT TRUE NOT NULL,
    unit VARCHAR(20) DEFAULT '' NOT NULL,
    readPermission VARCHAR(255) DEFAULT '' NOT NULL,
    setPermission VARCHAR(255) DEFAULT '' NOT NULL
);
CREATE TABLE IF NOT EXISTS pointValues (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    dataPointId INT NOT NULL REFERENCES dataPoints(id),
    dataValue DOUBLE,
    textValue VARCHAR(255),
    ts BIGINT NOT NULL
);
