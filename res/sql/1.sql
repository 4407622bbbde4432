CREATE TABLE db_version (version INT NOT NULL);
