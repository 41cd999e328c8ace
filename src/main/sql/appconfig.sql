-- Config of the WebSrvXMLDBConfig servlet (DBConfigShell): the rows of the servlet's dataGroupId.
-- config_type 'application' rows form the app config, 'client' rows the client config
-- (cfg_key "client.key" for one client, "key" for all).
CREATE TABLE IF NOT EXISTS appconfig (
	data_group_id	VARCHAR(64)		NOT NULL,
	config_type		VARCHAR(16)		NOT NULL,
	cfg_key			VARCHAR(255)	NOT NULL,
	cfg_value		TEXT,
	PRIMARY KEY (data_group_id, config_type, cfg_key)
);

-- The app config of the WebSrvXMLDBConfig servlet (web.xml: dataGroupId WebSrvXMLDBConfig).
REPLACE INTO appconfig (data_group_id, config_type, cfg_key, cfg_value) VALUES
	('WebSrvXMLDBConfig', 'application', 'STARTDE', 'Yes'),
	('WebSrvXMLDBConfig', 'application', 'STARTNETSERVER', 'No'),
	('WebSrvXMLDBConfig', 'application', 'DECONFIG', 'src/main/webapp/WEB-INF/de/config.xml'),
	('WebSrvXMLDBConfig', 'application', 'DEFAULT_CLIENT', 'de'),
	('WebSrvXMLDBConfig', 'application', 'STORESESSIONS', 'Yes'),
	('WebSrvXMLDBConfig', 'application', 'ConfigSource', 'db');
