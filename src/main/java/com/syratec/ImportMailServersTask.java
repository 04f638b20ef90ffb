/*
 * Replaces mail server definitions from a manifest file, writing each server, its protocols and
 * their messages into three linked tables. execute first loads every existing OAuth client profile
 * into a map from client_id to row id. Then, for each server, it deletes any row with the same
 * name, host and tenant before inserting it afresh. saveMailServer, saveProtocol and
 * saveProtocolMessage nest in that order, each passing the generated id of the row it just
 * inserted to the next level down. All database work runs inside one executeInTransaction call,
 * and a missing name, a missing host or an unknown client profile aborts it by throwing.
 */
package com.syratec;

import com.syratec.model.MailServer;
import com.syratec.model.MailServerProtocol;
import com.syratec.model.MailServerProtocolMessage;
import com.syratec.model.MailServers;
import com.re.common.ODBCAccess;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public class ImportMailServersTask extends AbstractTask {

    /**
     * Filled in execute before any server is saved; saveProtocol relies on it to turn a profile's
     * client_id into the oauth_client_profiles row id.
     */
    private Map<String, Long> clientProfilesMap = new HashMap<>();
    private MailServers mailServers;

    public ImportMailServersTask(Supplier<ODBCAccess> dbAccessSource, String manifestFilePath) {
        super(dbAccessSource, manifestFilePath);
    }

    private void saveProtocolMessage(Long protocolId, MailServerProtocolMessage mailServerProtocolMessage) throws Exception {
        // Times are passed as epoch seconds and converted by FROM_UNIXTIME in SQL. Because
        // getEpochSecond is called on both, each message needs non-null active-from and active-to
        // values.
        DataAccess.dbUpdate("INSERT INTO mail_servers_protocols_messages(" +
                     "mail_servers_protocols_id, " +
                     "authentication_type, " +
                     "message, " +
                     "active_from, " +
                     "active_to, " +
                     "severity" +
                 ") VALUES(?, ?, ?, FROM_UNIXTIME(?), FROM_UNIXTIME(?), ?)",
                 protocolId,
                 mailServerProtocolMessage.getAuthenticationType().getTypeCode(),
                 mailServerProtocolMessage.getMessage(),
                 mailServerProtocolMessage.getActiveFrom().getEpochSecond(),
                 mailServerProtocolMessage.getActiveTo().getEpochSecond(),
                 mailServerProtocolMessage.getMessageSeverity().getTypeCode());
    }

    private void saveProtocol(Long serverId, MailServerProtocol mailServerProtocol) throws Exception {
        Long oauthClientProfileId = null;
        String oauthClientProfile = mailServerProtocol.getOauthClientProfile();
        // A null or empty profile name leaves oauthClientProfileId null, so the protocol is stored
        // without a client profile; a non-empty name absent from the map throws instead.
        if(oauthClientProfile != null && !oauthClientProfile.isEmpty()) {
            oauthClientProfileId = clientProfilesMap.get(oauthClientProfile);
            if(oauthClientProfileId == null) {
                throw new IllegalArgumentException("Client profiles not found: " + oauthClientProfile);
            }
        }
        DataAccess.dbUpdate("INSERT INTO mail_servers_protocols(" +
                     "server_id, " +
                     "protocol_type, " +
                     "oauth_client_profile_id" +
                 ") VALUES(?, ?, ?)",
                 serverId,
                 mailServerProtocol.getProtocol().getTypeCode(),
                 oauthClientProfileId);
        // Read straight after the insert so that the messages saved below link to this protocol
        // row.
        Long protocolId = DataAccess.getLastInsertId();
        for(MailServerProtocolMessage mailServerProtocolMessage : mailServerProtocol.getMessages()) {
            saveProtocolMessage(protocolId, mailServerProtocolMessage);
        }
    }

    private void saveMailServer(MailServer mailServer) throws Exception {
        DataAccess.dbUpdate("INSERT INTO mail_servers(" +
                     "name, " +
                     "host, " +
                     "tenant_id" +
                 ") VALUES(?, ?, ?)",
                 mailServer.getName(),
                 mailServer.getHost(),
                 mailServer.getTenantId());
        // Read straight after the insert so that each protocol saved below links to this server
        // row.
        Long serverId = DataAccess.getLastInsertId();
        for(MailServerProtocol mailServerProtocol : mailServer.getProtocols()) {
            saveProtocol(serverId, mailServerProtocol);
        }
    }

    @Override
    protected void execute() throws Exception {
        this.mailServers = Externalization.deserialize(MailServers.class, getManifestFilePath());
        executeInTransaction(() -> {
            // The row mapper returns null and is used only for its side effect of filling
            // clientProfilesMap. If two rows shared a client_id, the later one read would win.
            DataAccess.dbQueryForList("SELECT id, client_id FROM oauth_client_profiles",
                           rs -> {
                               String clientId = rs.getString("client_id");
                               Long clientProfileId = DataAccess.getObjectOrNull(rs, "id", Long.class);
                               clientProfilesMap.put(clientId, clientProfileId);
                               return null;
                           });
            for(MailServer mailServer : mailServers.getServers()) {
                if(mailServer.getName() == null) {
                    throw new NullPointerException("Mail server must have name");
                }
                if(mailServer.getHost() == null) {
                    throw new NullPointerException("Mail server must have host");
                }
                // A null tenant is mapped to -1 on both sides of the comparison, so a server with
                // no tenant matches stored rows whose tenant_id is NULL. For example, name "mx",
                // host "h" and tenant null deletes the row stored as (mx, h, NULL). Deleting first
                // means rerunning the same manifest replaces the server row rather than adding
                // another.
                DataAccess.dbUpdate("DELETE FROM mail_servers WHERE name = ? AND host = ? AND COALESCE(tenant_id, -1) = ?",
                         mailServer.getName(), mailServer.getHost(), Optional.ofNullable(mailServer.getTenantId()).orElse(-1L));
                saveMailServer(mailServer);
            }
            return null;
        });
    }
}
