-- Tables of the jdbc adapter, created at its start when missing (bean property "schema").
-- Statements end with a semicolon (none may appear in a comment or a literal).

-- layout.xml rows of XmlDbDao: the roots LO and DV (ELEMENT_PID ROOT_LO and ROOT_DV) and their
-- layout and device children. JSON holds the other values of each element.
CREATE TABLE IF NOT EXISTS LAYOUT_ELEMENT (
	SITE_ID VARCHAR(100) NOT NULL,
	ELEMENT_TP VARCHAR(20) NOT NULL,
	ELEMENT_ID VARCHAR(100) NOT NULL,
	ELEMENT_PID VARCHAR(100) NOT NULL,
	ELEMENT_SEQ INT NOT NULL,
	ELEMENT_NM VARCHAR(200),
	ELEMENT_TEXT VARCHAR(2000),
	JSON VARCHAR,
	PRIMARY KEY (SITE_ID, ELEMENT_ID)
);

-- sitemap.xml rows of XmlDbMenuDao: the site row (ELEMENT_PID ROOT, ELEMENT_ID the site id) and
-- the menus below it, each pointing at its parent through ELEMENT_PID.
CREATE TABLE IF NOT EXISTS SITEMAP_ELEMENT (
	SITE_ID VARCHAR(100) NOT NULL,
	ELEMENT_TP VARCHAR(20) NOT NULL,
	ELEMENT_ID VARCHAR(100) NOT NULL,
	ELEMENT_PID VARCHAR(100) NOT NULL,
	ELEMENT_SEQ INT NOT NULL,
	ELEMENT_NM VARCHAR(200),
	ELEMENT_TEXT VARCHAR(2000),
	JSON VARCHAR,
	PRIMARY KEY (SITE_ID, ELEMENT_ID)
);

-- one row per check of PerformanceRecordService
CREATE TABLE IF NOT EXISTS PERFORMANCE_LOG (
	SERVERID VARCHAR(64) NOT NULL,
	TSDATE CHAR(8) NOT NULL,
	TSTIME CHAR(6) NOT NULL,
	WEBTPS DOUBLE,
	BLDTPS DOUBLE,
	USERCOUNT INT
);

-- administrators of DefaultFrameworkAdminAuthorizer (authorizeBldName system/admin/selectAdmin):
-- ADMIN_PWD is the password itself or its SecurityUtil.digest (SHA-256, lowercase hex)
CREATE TABLE IF NOT EXISTS ADMIN_USER (
	ADMIN_ID VARCHAR(64) PRIMARY KEY,
	ADMIN_PWD VARCHAR(200) NOT NULL
);
