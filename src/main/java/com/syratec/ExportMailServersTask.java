/*
 * Exports mail servers, with their protocols and each protocol's messages, as one nested JSON
 * document. Inside one transaction it first caches profile row ids against client ids. It then
 * loads the servers, each server's protocols and each protocol's messages, attaching every child
 * to its parent. The cache lets a protocol carry the profile's client_id instead of its row id.
 */
package com.syratec;

import com.syratec.model.AuthenticationType;
import com.syratec.model.MailProtocolType;
import com.syratec.model.MailServer;
import com.syratec.model.MailServerProtocol;
import com.syratec.model.MailServerProtocolMessage;
import com.syratec.model.MailServers;
import com.syratec.model.MessageSeverityType;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ExportMailServersTask extends AbstractTask {

    /**
     * Filled at the start of execute and read by mapToMailServerProtocol, so protocols can only be
     * loaded after this map is filled.
     */
    private Map<Long, String> clientProfilesMap = new HashMap<>();

    private MailServers mailServers = new MailServers();

    public ExportMailServersTask(Supplier<ODBCAccess> databaseAccessSupplier, String filePath) {
        super(databaseAccessSupplier, filePath);
    }

    private MailServer mapToMailServer(ResultSet resultSet) throws Exception {
        var entity = new MailServer();
        entity.setId(DataAccess.getObjectOrNull(resultSet, "id", Long.class));
        entity.setName(resultSet.getString("name"));
        entity.setHost(resultSet.getString("host"));
        entity.setTenantId(DataAccess.getObjectOrNull(resultSet, "tenant_id", Long.class));
        return entity;
    }

    private MailServerProtocol mapToMailServerProtocol(ResultSet resultSet) throws Exception {
        var protocol = new MailServerProtocol();
        protocol.setId(DataAccess.getObjectOrNull(resultSet, "id", Long.class));
        var protocolType = MailProtocolType.fromTypeCode(DataAccess.getObjectOrNull(resultSet, "protocol_type", Integer.class));
        protocol.setProtocol(protocolType);
        var oauthClientProfileId = DataAccess.getObjectOrNull(resultSet, "oauth_client_profile_id", Long.class);
        // A protocol without a profile is left without one. A profile id missing from the cache
        // aborts the export with IllegalStateException, which rolls back the transaction and skips
        // the file write.
        if (oauthClientProfileId != null) {
            var clientId = clientProfilesMap.get(oauthClientProfileId);
            if (clientId == null) {
                throw new IllegalStateException("Client id not found: " + oauthClientProfileId);
            }
            protocol.setOauthClientProfile(clientId);
        }
        return protocol;
    }

    private MailServerProtocolMessage mapToMailServerProtocolMessage(ResultSet resultSet) throws Exception {
        var message = new MailServerProtocolMessage();
        message.setId(DataAccess.getObjectOrNull(resultSet, "id", Long.class));
        message.setMessage(resultSet.getString("message"));
        var messageSeverity = MessageSeverityType.fromTypeCode(DataAccess.getObjectOrNull(resultSet, "severity", Integer.class));
        message.setMessageSeverity(messageSeverity);
        var authenticationType = AuthenticationType.fromTypeCode(DataAccess.getObjectOrNull(resultSet, "authentication_type", Integer.class));
        message.setAuthenticationType(authenticationType);
        // active_from and active_to arrive as epoch seconds from UNIX_TIMESTAMP, and each stays
        // null when its column is null.
        message.setActiveFrom(DataAccess.toInstant(DataAccess.getObjectOrNull(resultSet, "active_from", Long.class)));
        message.setActiveTo(DataAccess.toInstant(DataAccess.getObjectOrNull(resultSet, "active_to", Long.class)));
        return message;
    }

    @Override
    protected void execute() throws Exception {
        executeInTransaction(() -> {
            // The mapper stores each row in the map and returns null, so the returned list of
            // nulls is discarded.
            DataAccess.dbQueryForList("SELECT id, client_id FROM oauth_client_profiles", rs -> {
                var clientId = rs.getString("client_id");
                var id = DataAccess.getObjectOrNull(rs, "id", Long.class);
                clientProfilesMap.put(id, clientId);
                return null;
            });
            var servers = DataAccess.dbQueryForList("SELECT id, name, host, tenant_id FROM mail_servers", this::mapToMailServer);
            servers.forEach(mailServers::addServer);
            var protocols = new ArrayList<MailServerProtocol>();
            // Runs one protocol query per server, bound to that server's id, and also gathers the
            // protocols in a flat list for the message pass.
            for (var server : mailServers.getServers()) {
                var serverProtocols = DataAccess.dbQueryForList("SELECT id, protocol_type, oauth_client_profile_id FROM mail_servers_protocols WHERE server_id = ?",
                        this::mapToMailServerProtocol, server.getId());
                serverProtocols.forEach(server::addProtocol);
                protocols.addAll(serverProtocols);
            }
            for (var protocol : protocols) {
                // Messages come back in ascending active_from order, which is the order in which
                // each protocol receives them.
                var messages = DataAccess.dbQueryForList("SELECT id, authentication_type, message, UNIX_TIMESTAMP(active_from) AS active_from, UNIX_TIMESTAMP(active_to) AS active_to, severity FROM mail_servers_protocols_messages "
                        + "WHERE mail_servers_protocols_id = ? ORDER BY active_from", this::mapToMailServerProtocolMessage, protocol.getId());
                messages.forEach(protocol::addMessage);
            }
            return null;
        });
        // Serialization runs only after executeInTransaction returns, so a failed transaction
        // leaves any existing file untouched.
        Externalization.serialize(this.mailServers, getManifestFilePath());
    }
}
