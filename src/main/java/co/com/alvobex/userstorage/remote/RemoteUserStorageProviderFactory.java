/*
 * Builds Keycloak user storage providers that talk to a remote service at one configured endpoint
 * URI. The admin form is rendered from the property list returned by getConfigProperties. When the
 * component is saved, validateConfiguration rejects a missing or empty endpoint. Each call to
 * create then passes the stored endpoint string to a new RemoteUserStorageProvider.
 */
package co.com.alvobex.userstorage.remote;

import java.util.List;

import org.keycloak.component.ComponentModel;
import org.keycloak.component.ComponentValidationException;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;
import org.keycloak.storage.UserStorageProviderFactory;

/**
 * Factory to create usages by the Storage provider
 */
public class RemoteUserStorageProviderFactory implements UserStorageProviderFactory<RemoteUserStorageProvider> {
    /**
     * Returned by getId, so this display name is also the provider id; renaming it changes that
     * id.
     */
    public static final String PROVIDER_NAME               = "Alvobex User NuevaWeb API Provider";
    public static final String PROP_REMOTE_SERVICE_ENDPOINT_NAME  = "remote_service_endpoint";
    public static final String PROP_REMOTE_SERVICE_ENDPOINT_LABEL  = "User Federation Remote Provider URI";
    public static final String PROP_REMOTE_SERVICE_ENDPOINT_TEXT  = "URI where the system will try to validate and retrieve user information";

    public RemoteUserStorageProviderFactory() { }

    @Override
    public RemoteUserStorageProvider create(KeycloakSession session, ComponentModel model) {
        // Only the first value stored under the endpoint key is passed on.
        return new RemoteUserStorageProvider(session, model, model.getConfig().getFirst( PROP_REMOTE_SERVICE_ENDPOINT_NAME ) );
    }

    @Override
    public String getId() {
        return PROVIDER_NAME;
    }

    protected static final List<ProviderConfigProperty> configMetadata;

    static {
        // Built once when the class loads; getConfigProperties hands back this same shared list on
        // every call.
        configMetadata = ProviderConfigurationBuilder.create()
                .property()
                .name( PROP_REMOTE_SERVICE_ENDPOINT_NAME )
                .type(ProviderConfigProperty.STRING_TYPE)
                .label( PROP_REMOTE_SERVICE_ENDPOINT_LABEL )
                .helpText(PROP_REMOTE_SERVICE_ENDPOINT_TEXT)
                .add()
                .build();
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return configMetadata;
    }

    @Override
    public void validateConfiguration(KeycloakSession session, RealmModel realm, ComponentModel config) throws ComponentValidationException {

        String endPoint = config.getConfig().getFirst( PROP_REMOTE_SERVICE_ENDPOINT_NAME );
        // Both an unset property (null) and a blank field ("") fail here, but a whitespace-only
        // value such as " " passes, because isEmpty checks only the length.
        if(endPoint == null || endPoint.isEmpty()) {
            throw new ComponentValidationException( PROP_REMOTE_SERVICE_ENDPOINT_LABEL + " is required");
        }
    }

}
