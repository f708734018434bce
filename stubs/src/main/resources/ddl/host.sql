-- Stand-in for the host's database schema (PostgreSQL in place of Oracle): the host's tables that
-- the add-on reads and writes (TSI*, TGF*, TGFNUM), the Oracle built-ins its SQL uses (NVL,
-- nullValue, TRUNC) and the host's key generator STP_KEYGEN_TGFNUM.
-- Loaded before src/main/resources/ddl/logistica.sql, as one JDBC statement: PL/pgSQL bodies are
-- $$-quoted. Names are unquoted (PostgreSQL folds them to lower case). Only the tables and columns
-- that the jobs run so far need; later jobs add theirs.

-- ---------------------------------------------------------------------------------------------
-- Oracle built-ins
-- ---------------------------------------------------------------------------------------------

-- NVL(a, b) / nullValue(a, b): a, or b when a is null. anycompatible takes the pairs the SQL uses
-- (numeric and integer literal, numeric and numeric, varchar and text literal, timestamp and
-- timestamp) and returns their common type.
CREATE OR REPLACE FUNCTION NVL(VALOR anycompatible, PADRAO anycompatible) RETURNS anycompatible AS $$
    SELECT COALESCE(VALOR, PADRAO)
$$ LANGUAGE sql IMMUTABLE;

CREATE OR REPLACE FUNCTION nullValue(VALOR anycompatible, PADRAO anycompatible) RETURNS anycompatible AS $$
    SELECT COALESCE(VALOR, PADRAO)
$$ LANGUAGE sql IMMUTABLE;

-- TRUNC(data): the date at midnight.
CREATE OR REPLACE FUNCTION TRUNC(DATA TIMESTAMP) RETURNS TIMESTAMP AS $$
    SELECT date_trunc('day', DATA)
$$ LANGUAGE sql IMMUTABLE;

-- TRUNC(data, formato): the date cut to the unit of the Oracle format: 'MM' (also 'MON', 'MONTH',
-- 'RM') the first day of the month, 'YYYY' (also 'YEAR', 'YYY', 'YY', 'Y', 'SYYYY') the first day of
-- the year, 'Q' the quarter, 'DD' (also 'DDD', 'J') the day, 'IW' the ISO week (Monday), 'HH'
-- (also 'HH12', 'HH24') the hour, 'MI' the minute.
CREATE OR REPLACE FUNCTION TRUNC(DATA TIMESTAMP, FORMATO TEXT) RETURNS TIMESTAMP AS $$
DECLARE
    V_UNIDADE TEXT;
BEGIN
    IF DATA IS NULL THEN
        RETURN NULL;
    END IF;
    V_UNIDADE := CASE UPPER(TRIM(FORMATO))
        WHEN 'MM' THEN 'month' WHEN 'MON' THEN 'month' WHEN 'MONTH' THEN 'month' WHEN 'RM' THEN 'month'
        WHEN 'YYYY' THEN 'year' WHEN 'YEAR' THEN 'year' WHEN 'YYY' THEN 'year' WHEN 'YY' THEN 'year'
        WHEN 'Y' THEN 'year' WHEN 'SYYYY' THEN 'year'
        WHEN 'Q' THEN 'quarter'
        WHEN 'DD' THEN 'day' WHEN 'DDD' THEN 'day' WHEN 'J' THEN 'day'
        WHEN 'IW' THEN 'week'
        WHEN 'HH' THEN 'hour' WHEN 'HH12' THEN 'hour' WHEN 'HH24' THEN 'hour'
        WHEN 'MI' THEN 'minute'
        ELSE NULL
    END;
    IF V_UNIDADE IS NULL THEN
        RAISE EXCEPTION 'TRUNC: formato de data não suportado: %', FORMATO;
    END IF;
    RETURN date_trunc(V_UNIDADE, DATA);
END;
$$ LANGUAGE plpgsql IMMUTABLE;

-- ---------------------------------------------------------------------------------------------
-- Numbering (TGFNUM) and the key generator
-- ---------------------------------------------------------------------------------------------

-- One numbering per file (ARQUIVO: the table, or the document's file), company and series.
CREATE TABLE TGFNUM (
    ARQUIVO VARCHAR(30) NOT NULL,
    CODEMP NUMERIC(10) NOT NULL,
    SERIE VARCHAR(3) DEFAULT ' ' NOT NULL,
    ULTCOD NUMERIC(20) DEFAULT 0 NOT NULL,
    AUTOMATICO VARCHAR(1) DEFAULT 'S',
    PRIMARY KEY (ARQUIVO, CODEMP, SERIE)
);

-- STP_KEYGEN_TGFNUM(ARQUIVO, CODEMP, TABELA, CAMPO, DSYNC, OUT ULTCOD), called as
-- {call STP_KEYGEN_TGFNUM(?, ?, ?, ?, ?, ?)}: the next number of the numbering ARQUIVO of company
-- CODEMP (series ' '). The TGFNUM row is inserted when missing. When TABELA.CAMPO names an existing
-- numeric column, the number also stays above the highest value already there, so rows loaded by
-- SQL don't collide with generated keys. DSYNC (1 on a synchronised database) changes nothing here.
CREATE OR REPLACE FUNCTION STP_KEYGEN_TGFNUM(P_ARQUIVO VARCHAR, P_CODEMP NUMERIC, P_TABELA VARCHAR,
        P_CAMPO VARCHAR, P_DSYNC NUMERIC, OUT P_ULTCOD NUMERIC) AS $$
DECLARE
    V_CODEMP NUMERIC := COALESCE(P_CODEMP, 1);
    V_MAIOR NUMERIC := 0;
BEGIN
    IF P_ARQUIVO IS NULL THEN
        RAISE EXCEPTION 'STP_KEYGEN_TGFNUM: arquivo da numeração não informado.';
    END IF;

    IF P_TABELA IS NOT NULL AND P_CAMPO IS NOT NULL AND EXISTS (
            SELECT 1 FROM information_schema.columns C
             WHERE C.table_schema = current_schema()
               AND C.table_name = LOWER(P_TABELA)
               AND C.column_name = LOWER(P_CAMPO)
               AND C.data_type IN ('numeric', 'integer', 'bigint', 'smallint')) THEN
        EXECUTE format('SELECT MAX(%I) FROM %I', LOWER(P_CAMPO), LOWER(P_TABELA)) INTO V_MAIOR;
    END IF;

    INSERT INTO TGFNUM (ARQUIVO, CODEMP, SERIE, ULTCOD, AUTOMATICO)
    VALUES (P_ARQUIVO, V_CODEMP, ' ', 0, 'S')
    ON CONFLICT (ARQUIVO, CODEMP, SERIE) DO NOTHING;

    UPDATE TGFNUM
       SET ULTCOD = GREATEST(COALESCE(ULTCOD, 0), COALESCE(V_MAIOR, 0)) + 1
     WHERE ARQUIVO = P_ARQUIVO AND CODEMP = V_CODEMP AND SERIE = ' '
    RETURNING ULTCOD INTO P_ULTCOD;
END;
$$ LANGUAGE plpgsql;

-- ---------------------------------------------------------------------------------------------
-- System: parameters, users
-- ---------------------------------------------------------------------------------------------

-- ParametroSistema: the system parameters (CODUSU 0) and the users' own ones. TIPO names the column
-- that holds the value: T TEXTO, I INTEIRO, L LOGICO (S/N), D DATA.
CREATE TABLE TSIPAR (
    CHAVE VARCHAR(30) NOT NULL,
    CODUSU NUMERIC(10) DEFAULT 0 NOT NULL,
    DESCRICAO VARCHAR(100),
    TIPO VARCHAR(1) NOT NULL,
    TEXTO VARCHAR,
    INTEIRO NUMERIC(20),
    LOGICO VARCHAR(1),
    DATA TIMESTAMP,
    PRIMARY KEY (CHAVE, CODUSU)
);

-- Usuario.
CREATE TABLE TSIUSU (
    CODUSU NUMERIC(10) NOT NULL,
    NOMEUSU VARCHAR(50) NOT NULL,
    CODEMP NUMERIC(10),
    CODGRUPO NUMERIC(10),
    PRIMARY KEY (CODUSU)
);

-- The host's own user SUP, as every host database has it: the scheduled jobs and the runner's
-- logged-in user run as it.
INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODGRUPO) VALUES (0, 'SUP', NULL, 0);

-- ---------------------------------------------------------------------------------------------
-- Places and partners
-- ---------------------------------------------------------------------------------------------

-- UnidadeFederativa: UF is the state's abbreviation.
CREATE TABLE TSIUFS (
    CODUF NUMERIC(10) NOT NULL,
    UF VARCHAR(2) NOT NULL,
    DESCRICAO VARCHAR(40),
    PRIMARY KEY (CODUF)
);

-- Cidade: UF holds the CODUF of its state.
CREATE TABLE TSICID (
    CODCID NUMERIC(10) NOT NULL,
    NOMECID VARCHAR(60) NOT NULL,
    UF NUMERIC(10),
    PRIMARY KEY (CODCID)
);

-- Parceiro.
CREATE TABLE TGFPAR (
    CODPARC NUMERIC(10) NOT NULL,
    NOMEPARC VARCHAR(100) NOT NULL,
    RAZAOSOCIAL VARCHAR(100),
    TIPPESSOA VARCHAR(1),
    CGC_CPF VARCHAR(14),
    IDENTINSCESTAD VARCHAR(20),
    CODCID NUMERIC(10),
    ATIVO VARCHAR(1) DEFAULT 'S',
    PRIMARY KEY (CODPARC)
);

-- ---------------------------------------------------------------------------------------------
-- Vehicles and invoices
-- ---------------------------------------------------------------------------------------------

-- Veiculo. CODTIPRD / CODTIPCAR: the add-on's wheelset and body types (TMSTIPRD, TMSTIPCAR);
-- TIPOROD / TIPOCAR: their MDF-e codes, which VeiculoListener fills; KMATUAL: the odometer.
CREATE TABLE TGFVEI (
    CODVEICULO NUMERIC(10) NOT NULL,
    PLACA VARCHAR(8),
    MARCAMODELO VARCHAR(60),
    ATIVO VARCHAR(1) DEFAULT 'S',
    CODTIPRD VARCHAR(10),
    CODTIPCAR NUMERIC(10),
    TIPOROD VARCHAR(2),
    TIPOCAR VARCHAR(2),
    KMATUAL NUMERIC(12),
    PRIMARY KEY (CODVEICULO)
);

-- ItemNota: one item of an invoice (NUNOTA).
CREATE TABLE TGFITE (
    NUNOTA NUMERIC(10) NOT NULL,
    SEQUENCIA NUMERIC(10) NOT NULL,
    CODPROD NUMERIC(10),
    QTDNEG NUMERIC(15, 4) DEFAULT 0,
    VLRUNIT NUMERIC(15, 4) DEFAULT 0,
    VLRTOT NUMERIC(15, 2) DEFAULT 0,
    VLRDESC NUMERIC(15, 2) DEFAULT 0,
    PRIMARY KEY (NUNOTA, SEQUENCIA)
);

-- ---------------------------------------------------------------------------------------------
-- BI: gadgets and dashboards
-- ---------------------------------------------------------------------------------------------

-- Gadget: CONFIG is the gadget's XML configuration. Keys above 1,000,000,000 are the add-ons'
-- internal components.
CREATE TABLE TSIGDG (
    NUGDG NUMERIC(10) NOT NULL,
    TITULO VARCHAR(100) NOT NULL,
    DESCRICAO VARCHAR(4000),
    ATIVO VARCHAR(1) DEFAULT 'S',
    CONFIG TEXT,
    CODUSUINC NUMERIC(10),
    CODUSU NUMERIC(10),
    DHALTER TIMESTAMP,
    PRIMARY KEY (NUGDG)
);

-- Dashboard: LAYOUT is the dashboard's XML layout (which gadgets, where).
CREATE TABLE TSIDSB (
    NUDSB NUMERIC(10) NOT NULL,
    TITULO VARCHAR(100) NOT NULL,
    DESCRICAO VARCHAR(4000),
    GRUPO VARCHAR(60),
    LAYOUT TEXT,
    CODUSUINC NUMERIC(10),
    CODUSU NUMERIC(10),
    DHALTER TIMESTAMP,
    PRIMARY KEY (NUDSB)
);
