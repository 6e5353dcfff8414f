-- Stand-in platform tables that given SQL names and no metadata file makes.
CREATE TABLE IF NOT EXISTS T_BOTP_TableDefine (FTableId BIGINT PRIMARY KEY, FEntityNumber VARCHAR(200), FEntityKey VARCHAR(200), FTableName VARCHAR(200));
CREATE TABLE IF NOT EXISTS T_BOTP_BillTracker (FId BIGINT PRIMARY KEY, FSTableId BIGINT, FSBillId BIGINT, FTTableId BIGINT, FTBillId BIGINT);
-- Entity designs: each metadata file's id under the design group of its "group" key.
CREATE TABLE IF NOT EXISTS T_META_ENTITYDESIGN (FID VARCHAR(100) PRIMARY KEY, FNUMBER VARCHAR(100), FPARENTID VARCHAR(100));
