/*
 * Runs the factory and provider end to end against a local Node stub service on port 8089, after
 * first checking that a configuration without an endpoint is rejected.
 */
package co.com.alvobex.userstorage.remote;

import org.keycloak.component.ComponentModel;
import org.keycloak.component.ComponentValidationException;
import org.keycloak.models.UserCredentialModel;

public class RemoteUserStorageProviderTest {
    public void testFactoryLooksUpAndChecksRemoteUsers() throws Exception {
        var factory = new RemoteUserStorageProviderFactory();
        var model = new ComponentModel();
        try {
            // The model has no endpoint yet, so validation is expected to throw.
            factory.validateConfiguration(null, null, model);
            assert false : "empty endpoint accepted";
        } catch (ComponentValidationException expected) { }
        model.put(RemoteUserStorageProviderFactory.PROP_REMOTE_SERVICE_ENDPOINT_NAME, "http://localhost:8089");
        var service = new ProcessBuilder("node", "stubs/remote-user-service.js").start();
        try {
            // This blocks until the stub writes its first byte to stdout, which is taken as the
            // sign that it is ready.
            service.getInputStream().read();
            var provider = factory.create(null, model);
            var user = provider.getUserByUsername(null, "ana");
            assert user.getUsername().equals("ana");
            assert provider.isValid(null, user, UserCredentialModel.password("ana-secret"));
            // The test expects the stub to reject another user's password.
            assert !provider.isValid(null, user, UserCredentialModel.password("luis-secret"));
            assert provider.getUserByUsername(null, "nobody") == null;
        } finally {
            // Runs even when an assertion fails, so the stub process never outlives the test.
            service.destroy();
        }
    }
}
