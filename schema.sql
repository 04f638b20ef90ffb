-- Tables of the OAuth configuration tool, for MariaDB. Loading it again keeps existing rows.

CREATE TABLE IF NOT EXISTS oauth_client_profiles (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    client_id VARCHAR(255),
    token_url VARCHAR(1024),
    authorization_url VARCHAR(1024),
    metadata_url VARCHAR(1024)
);

-- vault_id is the secret_vault row of the credential. There is no foreign key, so one DELETE can
-- remove both rows.
CREATE TABLE IF NOT EXISTS oauth_client_credentials (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    client_profile_id BIGINT NOT NULL,
    version INT NOT NULL DEFAULT 0,
    strategy VARCHAR(64) NOT NULL,
    vault_id BIGINT,
    tenant_id BIGINT
);

-- One data key a domain (a tenant, or NULL for the main vault), encrypted under the master key.
CREATE TABLE IF NOT EXISTS data_key (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    domain_fk BIGINT,
    key_ciphertext TEXT NOT NULL
);

-- Secrets, encrypted under the data key of their domain.
CREATE TABLE IF NOT EXISTS secret_vault (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    domain_fk BIGINT,
    secret MEDIUMTEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS mail_servers (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    host VARCHAR(255) NOT NULL,
    tenant_id BIGINT
);

CREATE TABLE IF NOT EXISTS mail_servers_protocols (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    server_id BIGINT NOT NULL,
    protocol_type INT NOT NULL,
    oauth_client_profile_id BIGINT,
    FOREIGN KEY (server_id) REFERENCES mail_servers (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS mail_servers_protocols_messages (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    mail_servers_protocols_id BIGINT NOT NULL,
    authentication_type INT NOT NULL,
    message TEXT,
    active_from DATETIME,
    active_to DATETIME,
    severity INT NOT NULL,
    FOREIGN KEY (mail_servers_protocols_id) REFERENCES mail_servers_protocols (id) ON DELETE CASCADE
);
