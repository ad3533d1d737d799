// Stand-in for AppAuth's AuthorizationServiceConfiguration.RetrieveConfigurationCallback (obfuscated
// name d8.h_2): told on the main thread with the configuration or the failure.
package d8;

import net.openid.appauth.AuthorizationException;

public interface h_2 {
    void b(l_2 configuration, AuthorizationException exception);
}
