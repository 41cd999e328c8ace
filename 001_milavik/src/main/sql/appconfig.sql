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
