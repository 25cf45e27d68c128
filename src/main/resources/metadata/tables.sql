-- The stand-in database (H2, see stubs/standin/Sql.java): the tables of the module's own SQL, with
-- only the columns that SQL names. A data file's "@sql" statements fill them, except the tables an
-- entity's metadata names ("table", "entrytables"), which hold its objects (fentryid: an entry row's id).
CREATE TABLE t_gl_voucher (
    fid BIGINT PRIMARY KEY,
    forgid BIGINT DEFAULT 0,
    fbookid BIGINT DEFAULT 0,
    fbooktypeid BIGINT DEFAULT 0,
    fperiodid BIGINT DEFAULT 0,
    fbillstatus VARCHAR(1) DEFAULT 'A',
    fsourcetype VARCHAR(2) DEFAULT '0',
    fmainstatus VARCHAR(1) DEFAULT '0',
    fsuppstatus VARCHAR(1) DEFAULT '0',
    fattachments INT DEFAULT 0
);
CREATE TABLE t_gl_voucherentry (
    fid BIGINT DEFAULT 0,
    fentryid BIGINT DEFAULT 0,
    forgid BIGINT DEFAULT 0,
    fperiodid BIGINT DEFAULT 0,
    faccountid BIGINT DEFAULT 0,
    fassgrpid BIGINT DEFAULT 0,
    flocaldebit NUMERIC(23, 10) DEFAULT 0,
    flocalcredit NUMERIC(23, 10) DEFAULT 0,
    fmaincfitemid BIGINT DEFAULT 0,
    fmaincfassgrpid BIGINT DEFAULT 0,
    fmaincfamount NUMERIC(23, 10) DEFAULT 0,
    fsuppcfitemid BIGINT DEFAULT 0,
    fsuppcfamount NUMERIC(23, 10) DEFAULT 0
);
CREATE TABLE t_gl_cashflow (
    fid BIGINT PRIMARY KEY,
    forgid BIGINT DEFAULT 0,
    fbooktypeid BIGINT DEFAULT 0,
    fcfitemid BIGINT DEFAULT 0,
    fassgrpid BIGINT DEFAULT 0,
    fcurrencyid BIGINT DEFAULT 0,
    fperiodid BIGINT DEFAULT 0,
    fendperiodid BIGINT DEFAULT 0,
    famount NUMERIC(23, 10) DEFAULT 0,
    fyearamount NUMERIC(23, 10) DEFAULT 0,
    fcount INT DEFAULT 0
);
CREATE TABLE t_gl_cashflowitem (
    fid BIGINT PRIMARY KEY,
    fmasterid BIGINT DEFAULT 0
);
CREATE TABLE t_gl_initcashflow (
    fid BIGINT PRIMARY KEY,
    ftabdelete VARCHAR(1) DEFAULT '0'
);
CREATE TABLE t_gl_initacccurrent (
    forgid BIGINT DEFAULT 0,
    fbooktypeid BIGINT DEFAULT 0,
    faccountid BIGINT DEFAULT 0,
    freciprocalrecordid BIGINT DEFAULT 0
);
CREATE TABLE t_bd_accountbooks (
    fid BIGINT PRIMARY KEY,
    fbasecurrencyid BIGINT DEFAULT 0
);
CREATE TABLE t_bd_account (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    faccounttableid BIGINT DEFAULT 0,
    faccounttypeid BIGINT DEFAULT 0,
    fctrlstrategy VARCHAR(1) DEFAULT '',
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    fiscash VARCHAR(1) DEFAULT '0',
    fisbank VARCHAR(1) DEFAULT '0',
    fiscashequivalent VARCHAR(1) DEFAULT '0'
);
CREATE TABLE t_bd_account_u (
    fdataid BIGINT DEFAULT 0,
    fuseorgid BIGINT DEFAULT 0
);
CREATE TABLE t_bd_accounttable (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ''
);
CREATE TABLE t_bd_accounttype (
    fid BIGINT PRIMARY KEY,
    faccounttype VARCHAR(1) DEFAULT ''
);
