-- Stand-in for the remote server's data, loaded into MariaDB by start-server: the login sa,
-- master.sysconfigures with the server version number (config 122) and the sample database pubs2.
CREATE USER IF NOT EXISTS 'sa'@'localhost' IDENTIFIED BY 'omnipass';
CREATE USER IF NOT EXISTS 'sa'@'127.0.0.1' IDENTIFIED BY 'omnipass';
GRANT ALL ON *.* TO 'sa'@'localhost';
GRANT ALL ON *.* TO 'sa'@'127.0.0.1';

DROP DATABASE IF EXISTS master;
CREATE DATABASE master;
CREATE TABLE master.sysconfigures (config INT NOT NULL, value INT NOT NULL);
INSERT INTO master.sysconfigures VALUES (122, 1503);

DROP DATABASE IF EXISTS pubs2;
CREATE DATABASE pubs2;
USE pubs2;
CREATE TABLE authors (au_id VARCHAR(11) PRIMARY KEY, au_lname VARCHAR(40) NOT NULL);
CREATE TABLE titles (title_id VARCHAR(6) PRIMARY KEY, title VARCHAR(80) NOT NULL);
CREATE TABLE titleauthor (
    au_id VARCHAR(11) NOT NULL,
    title_id VARCHAR(6) NOT NULL,
    PRIMARY KEY (au_id, title_id),
    INDEX titleidind (title_id),
    FOREIGN KEY (au_id) REFERENCES authors (au_id),
    FOREIGN KEY (title_id) REFERENCES titles (title_id)
);
