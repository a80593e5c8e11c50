-- Stand-in for the crawler repository in the crawler's Oracle database, in MariaDB's Oracle mode:
-- only the objects that the PL/SQL block of MailTool.connect calls, and two users for it.
-- Loaded by stubs/start-repository.sh; loading it again is harmless.
SET sql_mode = ORACLE;
CREATE DATABASE IF NOT EXISTS repository;
USE repository;

-- crawler instances and the schema that owns each
CREATE OR REPLACE TABLE WK$INST_LIST (INST_NAME VARCHAR2(1000), INST_SCHEMA VARCHAR2(128));
INSERT INTO WK$INST_LIST VALUES ('MAIL_ARCHIVE', 'crawler');

DELIMITER //
-- the block asks for SYS_CONTEXT('USERENV','SESSION_USER'): the user name of this session
CREATE OR REPLACE FUNCTION SYS_CONTEXT(namespace VARCHAR2, parameter VARCHAR2) RETURN VARCHAR2 AS
BEGIN
  RETURN SUBSTRING_INDEX(USER(), '@', 1);
END;
//
CREATE OR REPLACE PACKAGE WK_ADM AS
  PROCEDURE USE_INSTANCE(inst VARCHAR2);
END;
//
-- the session's crawler instance is kept in @crawler_instance
CREATE OR REPLACE PACKAGE BODY WK_ADM AS
  PROCEDURE USE_INSTANCE(inst VARCHAR2) AS
  BEGIN
    SET @crawler_instance = inst;
  END;
END;
//
-- RAISE is reserved here, hence the quotes; WK_ERR.RAISE still finds it
CREATE OR REPLACE PACKAGE WK_ERR AS
  PROCEDURE "RAISE";
END;
//
-- raises the error that the calling block's handler caught again
CREATE OR REPLACE PACKAGE BODY WK_ERR AS
  PROCEDURE "RAISE" AS
    code INT;
    msg VARCHAR2(512);
  BEGIN
    GET DIAGNOSTICS CONDITION 1 code = MYSQL_ERRNO, msg = MESSAGE_TEXT;
    SIGNAL SQLSTATE '45000' SET MYSQL_ERRNO = code, MESSAGE_TEXT = msg;
  END;
END;
//
DELIMITER ;

-- crawler owns an instance, visitor none
CREATE OR REPLACE USER crawler@localhost IDENTIFIED BY 'crawler-pw';
CREATE OR REPLACE USER visitor@localhost IDENTIFIED BY 'visitor-pw';
GRANT SELECT, EXECUTE ON repository.* TO crawler@localhost, visitor@localhost;
