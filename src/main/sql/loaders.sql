-- Job definitions for the database loaders, with the stored procedures they call.
-- SQLDatabaseLoader and ContactDatabaseLoader call the sp_* procedures, JD4DatabaseLoader the jd_* ones.
-- A step's ConfigInfo is its configuration text in UTF-16LE; StepType 2 is a task step, any other a job step.

CREATE TABLE IF NOT EXISTS de_job (
	ID			INT				NOT NULL PRIMARY KEY,
	Name		VARCHAR(128)	NOT NULL UNIQUE,
	Description	VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS de_task (
	ID			INT				NOT NULL PRIMARY KEY,
	Name		VARCHAR(128)	NOT NULL,
	ClassName	VARCHAR(255),
	ProgramID	VARCHAR(128)
);
CREATE TABLE IF NOT EXISTS de_processstep (
	ID			INT				NOT NULL PRIMARY KEY,
	JobID		INT				NOT NULL,
	StepType	INT				NOT NULL,
	TaskOrJobID	INT				NOT NULL,
	InitialStep	INT				NOT NULL DEFAULT 0,
	ConfigInfo	BLOB
);
CREATE TABLE IF NOT EXISTS de_link (
	StepID		INT				NOT NULL,
	LinkKey		VARCHAR(64)		NOT NULL,
	Operator	VARCHAR(8)		NOT NULL,
	ReturnCode	INT				NOT NULL,
	NextStepID	INT,
	PRIMARY KEY (StepID, LinkKey)
);

DELIMITER //
DROP PROCEDURE IF EXISTS sp_getJobByName //
CREATE PROCEDURE sp_getJobByName(IN pName VARCHAR(128))
BEGIN
	SELECT ID, Name, Description FROM de_job WHERE Name = pName;
END //
DROP PROCEDURE IF EXISTS sp_getJobByID //
CREATE PROCEDURE sp_getJobByID(IN pID INT)
BEGIN
	SELECT ID, Name, Description FROM de_job WHERE ID = pID;
END //
DROP PROCEDURE IF EXISTS sp_getProcessStepsForJob //
CREATE PROCEDURE sp_getProcessStepsForJob(IN pJobID INT)
BEGIN
	SELECT s.ID, s.StepType, s.TaskOrJobID, s.InitialStep, s.ConfigInfo, t.ProgramID, t.ClassName
		FROM de_processstep s LEFT JOIN de_task t ON s.StepType = 2 AND t.ID = s.TaskOrJobID
		WHERE s.JobID = pJobID ORDER BY s.ID;
END //
DROP PROCEDURE IF EXISTS sp_getProcessStepLinks //
CREATE PROCEDURE sp_getProcessStepLinks(IN pStepID INT)
BEGIN
	SELECT LinkKey, Operator, ReturnCode, NextStepID FROM de_link WHERE StepID = pStepID;
END //
DROP PROCEDURE IF EXISTS sp_getTaskByID //
CREATE PROCEDURE sp_getTaskByID(IN pID INT)
BEGIN
	SELECT ID, Name, ClassName, ProgramID FROM de_task WHERE ID = pID;
END //
DELIMITER ;

-- D_DbJob: sets //request/loadedBy to "database", then (on return code 0) //request/step2 to "done".
REPLACE INTO de_job VALUES (9001, 'D_DbJob', 'Shipped job of the database loaders');
REPLACE INTO de_task VALUES (9001, 'SetNodeValue', 'com.milavik.de.contact.tasks.SetNodeValue', NULL);
REPLACE INTO de_processstep VALUES (9001, 9001, 2, 9001, 1, CAST(CONVERT('<config><initNode><sourceNode>//request/loadedBy</sourceNode><valueNode>database</valueNode></initNode></config>' USING utf16le) AS BINARY));
REPLACE INTO de_processstep VALUES (9002, 9001, 2, 9001, 0, CAST(CONVERT('<config><initNode><sourceNode>//request/step2</sourceNode><valueNode>done</valueNode></initNode></config>' USING utf16le) AS BINARY));
REPLACE INTO de_link VALUES (9001, 'Next', '=', 0, 9002);

-- JD4 job designer tables: a step names its task and class itself.
CREATE TABLE IF NOT EXISTS jd_job (
	ID			INT				NOT NULL PRIMARY KEY,
	Name		VARCHAR(128)	NOT NULL UNIQUE
);
CREATE TABLE IF NOT EXISTS jd_task (
	ID			INT				NOT NULL PRIMARY KEY,
	Name		VARCHAR(128)	NOT NULL
);
CREATE TABLE IF NOT EXISTS jd_processstep (
	ID			INT				NOT NULL PRIMARY KEY,
	JobID		INT				NOT NULL,
	StepType	INT				NOT NULL,
	InitialStep	INT				NOT NULL DEFAULT 0,
	Name		VARCHAR(128)	NOT NULL,
	JobSet		VARCHAR(128)	NOT NULL DEFAULT '',
	ConfigInfo	BLOB,
	ProgramID	VARCHAR(128),
	ClassName	VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS jd_link (
	StepID		INT				NOT NULL,
	LinkKey		VARCHAR(64)		NOT NULL,
	Operator	VARCHAR(8)		NOT NULL,
	ReturnCode	INT				NOT NULL,
	NextStepID	INT,
	PRIMARY KEY (StepID, LinkKey)
);

DELIMITER //
DROP PROCEDURE IF EXISTS jd_getJobByName //
CREATE PROCEDURE jd_getJobByName(IN pName VARCHAR(128))
BEGIN
	SELECT ID, Name FROM jd_job WHERE Name = pName;
END //
DROP PROCEDURE IF EXISTS jd_getJobByID //
CREATE PROCEDURE jd_getJobByID(IN pID VARCHAR(16))
BEGIN
	SELECT ID, Name FROM jd_job WHERE ID = pID;
END //
DROP PROCEDURE IF EXISTS jd_getProcessStepsForJob //
CREATE PROCEDURE jd_getProcessStepsForJob(IN pJobID VARCHAR(16))
BEGIN
	SELECT ID, StepType, InitialStep, Name, JobSet, ConfigInfo, ProgramID, ClassName
		FROM jd_processstep WHERE JobID = pJobID ORDER BY ID;
END //
DROP PROCEDURE IF EXISTS jd_getProcessStepLinks //
CREATE PROCEDURE jd_getProcessStepLinks(IN pStepID VARCHAR(16))
BEGIN
	SELECT LinkKey, Operator, ReturnCode, NextStepID FROM jd_link WHERE StepID = pStepID;
END //
DROP PROCEDURE IF EXISTS jd_getTaskByID //
CREATE PROCEDURE jd_getTaskByID(IN pID VARCHAR(16))
BEGIN
	SELECT ID, Name FROM jd_task WHERE ID = pID;
END //
DELIMITER ;

-- D_Jd4Job: sets //request/loadedBy to "jd4", then (on return code 0) //request/step2 to "done".
REPLACE INTO jd_job VALUES (9001, 'D_Jd4Job');
REPLACE INTO jd_task VALUES (9001, 'SetNodeValue');
REPLACE INTO jd_processstep VALUES (9001, 9001, 2, 1, 'SetNodeValue', '', CAST(CONVERT('<config><initNode><sourceNode>//request/loadedBy</sourceNode><valueNode>jd4</valueNode></initNode></config>' USING utf16le) AS BINARY), NULL, 'com.milavik.de.contact.tasks.SetNodeValue');
REPLACE INTO jd_processstep VALUES (9002, 9001, 2, 0, 'SetNodeValue', '', CAST(CONVERT('<config><initNode><sourceNode>//request/step2</sourceNode><valueNode>done</valueNode></initNode></config>' USING utf16le) AS BINARY), NULL, 'com.milavik.de.contact.tasks.SetNodeValue');
REPLACE INTO jd_link VALUES (9001, 'Next', '=', 0, 9002);
