-- The logistics add-on's own tables (TMS*: transport, TCF*: fleet control), for PostgreSQL.
-- Loaded after the host's stubs/src/main/resources/ddl/host.sql, as one JDBC statement. Names are
-- unquoted. Only the tables and columns that the jobs run so far need; later jobs add theirs.

-- ---------------------------------------------------------------------------------------------
-- TMS: configuration
-- ---------------------------------------------------------------------------------------------

-- TmsConfiguracao: the add-on's settings, one row (CODCONF 1).
-- Repom: CODCLIENTEREP client code, ASSINATURAREP digital signature, AMBIENTEREP P production
-- (anything else: homologation), IMPXMLLOGREP S prints the XML exchanged.
CREATE TABLE TMSCONF (
    CODCONF NUMERIC(10) NOT NULL,
    CODCLIENTEREP VARCHAR(20),
    ASSINATURAREP VARCHAR(100),
    AMBIENTEREP VARCHAR(1) DEFAULT 'H',
    IMPXMLLOGREP VARCHAR(1) DEFAULT 'N',
    AMBIENTEPB VARCHAR(1) DEFAULT 'H',
    USUARIOPB VARCHAR(100),
    SENHAPB VARCHAR(100),
    CODCTABCOINTPB NUMERIC(10),
    CODTIPTITPB NUMERIC(10),
    PRIMARY KEY (CODCONF)
);

-- ---------------------------------------------------------------------------------------------
-- TMS: vehicles
-- ---------------------------------------------------------------------------------------------

-- TmsTipoRodado: wheelset types; TIPRODMDFE is the MDF-e code (01 truck, 02 toco, 03 cavalo
-- mecânico, 04 VAN, 05 utilitário, 06 outros).
CREATE TABLE TMSTIPRD (
    CODTIPRD VARCHAR(10) NOT NULL,
    DESCRICAO VARCHAR(60) NOT NULL,
    TIPRODMDFE VARCHAR(2),
    PRIMARY KEY (CODTIPRD)
);

-- TmsTipoCarroceria: body types; TIPCARMDFE is the MDF-e code (00 não aplicável, 01 aberta,
-- 02 fechada/baú, 03 granelera, 04 porta container, 05 sider).
CREATE TABLE TMSTIPCAR (
    CODTIPCAR NUMERIC(10) NOT NULL,
    DESCRICAO VARCHAR(60) NOT NULL,
    TIPCARMDFE VARCHAR(2),
    PRIMARY KEY (CODTIPCAR)
);

-- TmsHistoricoKm: odometer readings of a vehicle.
CREATE TABLE TMSVEIHKM (
    CODVEICULO NUMERIC(10) NOT NULL,
    SEQUENCIA NUMERIC(10) NOT NULL,
    DHREFERENCIA TIMESTAMP NOT NULL,
    KM NUMERIC(12) NOT NULL,
    PRIMARY KEY (CODVEICULO, SEQUENCIA)
);

-- ---------------------------------------------------------------------------------------------
-- TCF: tyres
-- ---------------------------------------------------------------------------------------------

-- TcfCadastroPneu: a tyre. KMORIG is the KM run in its original life, KMR1 to KMR3 in its first to
-- third retreads, each on tread CODBANDARODORIG / CODBANDAROD1..3. NUNOTACPA / ITEMNFCPA: the
-- purchase invoice item.
CREATE TABLE TCFPNU (
    NUPNEU NUMERIC(10) NOT NULL,
    NUMEROFOGO VARCHAR(20),
    CODPROD NUMERIC(10),
    NUNOTACPA NUMERIC(10),
    ITEMNFCPA NUMERIC(10),
    CODBANDARODORIG NUMERIC(10),
    KMORIG NUMERIC(12),
    CODBANDAROD1 NUMERIC(10),
    KMR1 NUMERIC(12),
    CODBANDAROD2 NUMERIC(10),
    KMR2 NUMERIC(12),
    CODBANDAROD3 NUMERIC(10),
    KMR3 NUMERIC(12),
    PRIMARY KEY (NUPNEU)
);

-- TcfVidasPneu: the lives of a tyre (CODVIDA 1 original, 2 to 4 retreads), with their value and
-- cost per KM.
CREATE TABLE TCFPNUVIDA (
    NUPNEU NUMERIC(10) NOT NULL,
    CODVIDA NUMERIC(2) NOT NULL,
    NUNOTA NUMERIC(10),
    SEQNOTA NUMERIC(10),
    CODBANDAROD NUMERIC(10),
    KM NUMERIC(12),
    KMPREVISTO NUMERIC(12),
    VLRPNEU NUMERIC(15, 2),
    VLRCUSTOKMROD NUMERIC(15, 4),
    VLRCUSTOKMPREV NUMERIC(15, 4),
    PRIMARY KEY (NUPNEU, CODVIDA)
);

-- The KM expected of each tread (banda de rodagem) in each life.
CREATE TABLE TCFBANDAVIDAPNEU (
    CODBANDAROD NUMERIC(10) NOT NULL,
    CODVIDA NUMERIC(2) NOT NULL,
    KMPREVISTO NUMERIC(12),
    PRIMARY KEY (CODBANDAROD, CODVIDA)
);

-- TcfItemPneu: the fire numbers (NUMEROFOGO) of the tyres bought in an invoice item.
CREATE TABLE TCFITEPNU (
    NUNOTA NUMERIC(10) NOT NULL,
    SEQUENCIA NUMERIC(10) NOT NULL,
    NUMEROFOGO VARCHAR(20) NOT NULL,
    CODPROD NUMERIC(10),
    PRIMARY KEY (NUNOTA, SEQUENCIA, NUMEROFOGO)
);
