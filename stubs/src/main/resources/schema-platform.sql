-- Stand-in platform tables that given SQL names and no metadata file makes.
-- Entity designs: each metadata file's id under the design group of its "group" key.
CREATE TABLE IF NOT EXISTS T_META_ENTITYDESIGN (FID VARCHAR(100) PRIMARY KEY, FNUMBER VARCHAR(100), FPARENTID VARCHAR(100));
