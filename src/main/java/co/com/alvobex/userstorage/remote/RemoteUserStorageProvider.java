/*
 * Checks users against a remote HTTP service instead of keeping them locally. Looking a user up by
 * username or storage id sends a GET to the endpoint plus the username with no password header.
 * Checking a password sends the same request with the password in a "password" header. Both paths
 * go through remoteAccepts, where only status 200 counts as acceptance. No user data is kept: each
 * successful lookup builds a new adapter that holds only the username, and lookup by email always
 * returns null.
 */
package co.com.alvobex.userstorage.remote;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.keycloak.component.ComponentModel;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.credential.UserCredentialManager;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.storage.StorageId;
import org.keycloak.storage.UserStorageProvider;
import org.keycloak.storage.adapter.AbstractUserAdapter;
import org.keycloak.storage.user.UserLookupProvider;

/**
 * Users of the remote service: GET endPoint/username answers 200 for a known user, and with a
 * password header only for its password.
 */
public class RemoteUserStorageProvider implements UserStorageProvider, UserLookupProvider, CredentialInputValidator {
    protected final KeycloakSession session;
    protected final ComponentModel model;
    protected final String endPoint;

    public RemoteUserStorageProvider(KeycloakSession session, ComponentModel model, String endPoint) {
        this.session = session;
        this.model = model;
        this.endPoint = endPoint;
    }

    /**
     * A null password means only that the user exists is checked. getResponseCode sends the
     * request, and any status other than 200 yields false.
     */
    protected boolean remoteAccepts(String username, String password) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endPoint + "/" + username).openConnection();
            if(password != null) {
                connection.setRequestProperty("password", password);
            }
            return connection.getResponseCode() == 200;
        } catch (IOException e) {
            // The overridden interface methods declare no checked exceptions, so a connection
            // failure surfaces as an IllegalStateException rather than as a missing user.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public UserModel getUserByUsername(RealmModel realm, String username) {
        // The anonymous adapter answers only the username it was looked up with.
        return !remoteAccepts(username, null) ? null : new AbstractUserAdapter(session, realm, model) {
            @Override
            public String getUsername() {
                return username;
            }
            @Override
            public UserCredentialManager credentialManager() {
                return new UserCredentialManager(session, realm, this);
            }
        };
    }

    @Override
    public UserModel getUserById(RealmModel realm, String id) {
        // externalId takes the external part of the storage id, which is the username here, so
        // lookup by id repeats the remote existence check.
        return getUserByUsername(realm, StorageId.externalId(id));
    }

    @Override
    public UserModel getUserByEmail(RealmModel realm, String email) {
        return null;
    }

    @Override
    public boolean supportsCredentialType(String credentialType) {
        return UserCredentialModel.PASSWORD.equals(credentialType);
    }

    @Override
    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        // Every user counts as configured for passwords, without asking the remote service.
        return supportsCredentialType(credentialType);
    }

    @Override
    public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
        // The challenge response is the typed password, and a 200 reply means it matches.
        return remoteAccepts(user.getUsername(), input.getChallengeResponse());
    }

    @Override
    public void close() { }
}
