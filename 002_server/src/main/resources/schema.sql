CREATE TABLE IF NOT EXISTS tb_evps_center (
    center_id       VARCHAR(10)  NOT NULL PRIMARY KEY,
    center_nm       VARCHAR(100) NOT NULL,
    ip_address      VARCHAR(40)  NOT NULL,
    use_yn          CHAR(1)      NOT NULL DEFAULT 'Y',
    comm_state      CHAR(1)      NOT NULL DEFAULT '0',
    conn_dt         TIMESTAMP,
    disconn_dt      TIMESTAMP,
    last_comm_dt    TIMESTAMP
);

CREATE TABLE IF NOT EXISTS tb_evps_comm_hs (
    hs_dt           TIMESTAMP    NOT NULL DEFAULT now(),
    center_id       VARCHAR(10)  NOT NULL,
    comm_sts        CHAR(1)      NOT NULL,
    op_code         VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS tb_evps_service (
    service_id      VARCHAR(19)  NOT NULL PRIMARY KEY,
    clct_dt         TIMESTAMP,
    ev_no           VARCHAR(10),
    cur_lat         DOUBLE PRECISION,
    cur_lng         DOUBLE PRECISION,
    service_nm      VARCHAR(100),
    arr_lat         DOUBLE PRECISION,
    arr_lng         DOUBLE PRECISION,
    arr_tm          INTEGER,
    veh_len         INTEGER,
    ocr_no          VARCHAR(20),
    ocr_type        VARCHAR(20),
    service_dist    INTEGER,
    cur_spd         INTEGER,
    status_cd       INTEGER,
    upd_dt          TIMESTAMP    NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS tb_evps_route (
    service_id      VARCHAR(19)  NOT NULL,
    seq_no          INTEGER      NOT NULL,
    lat             DOUBLE PRECISION,
    lng             DOUBLE PRECISION
);

CREATE TABLE IF NOT EXISTS tb_evps_node (
    service_id      VARCHAR(19)  NOT NULL,
    seq_no          INTEGER      NOT NULL,
    node_id         BIGINT       NOT NULL,
    node_nm         VARCHAR(100),
    lat             DOUBLE PRECISION,
    lng             DOUBLE PRECISION
);

CREATE TABLE IF NOT EXISTS tb_evps_phase (
    service_id      VARCHAR(19)  NOT NULL,
    seq_no          INTEGER      NOT NULL,
    node_id         BIGINT       NOT NULL,
    ring            INTEGER,
    phase_no        INTEGER,
    plan_class      INTEGER,
    flow_no         INTEGER,
    head_lat        DOUBLE PRECISION,
    head_lng        DOUBLE PRECISION,
    mid_lat         DOUBLE PRECISION,
    mid_lng         DOUBLE PRECISION,
    end_lat         DOUBLE PRECISION,
    end_lng         DOUBLE PRECISION,
    head_angle      INTEGER,
    end_angle       INTEGER
);

CREATE TABLE IF NOT EXISTS tb_evps_signal (
    clct_dt         TIMESTAMP    NOT NULL DEFAULT now(),
    service_id      VARCHAR(19)  NOT NULL,
    node_id         BIGINT       NOT NULL,
    seq_no          INTEGER,
    rem_dist        INTEGER,
    state           INTEGER,
    plan_class      INTEGER,
    a_ring_phase    INTEGER,
    b_ring_phase    INTEGER,
    hold_phase      INTEGER
);

CREATE TABLE IF NOT EXISTS tb_evps_signal_curr (LIKE tb_evps_signal INCLUDING DEFAULTS, PRIMARY KEY (service_id, node_id));

CREATE TABLE IF NOT EXISTS tb_evps_event (
    clct_dt         TIMESTAMP,
    service_id      VARCHAR(19)  NOT NULL,
    event_cd        INTEGER      NOT NULL,
    ev_no           VARCHAR(10),
    cur_lat         DOUBLE PRECISION,
    cur_lng         DOUBLE PRECISION,
    cur_spd         INTEGER,
    rem_dist        INTEGER
);

CREATE TABLE IF NOT EXISTS tb_evps_event_curr (LIKE tb_evps_event INCLUDING DEFAULTS, PRIMARY KEY (service_id));

CREATE TABLE IF NOT EXISTS tb_unit_syst (
    process_id      VARCHAR(30)  NOT NULL PRIMARY KEY,
    proc_state      CHAR(1)      NOT NULL DEFAULT '0',
    start_dt        TIMESTAMP,
    stop_dt         TIMESTAMP,
    upd_dt          TIMESTAMP
);

INSERT INTO tb_evps_center (center_id, center_nm, ip_address, use_yn)
    VALUES ('186', '지역센터 186', '127.0.0.1', 'Y') ON CONFLICT (center_id) DO NOTHING;

INSERT INTO tb_unit_syst (process_id) VALUES ('evps-comm-server') ON CONFLICT (process_id) DO NOTHING;
