// Stand-in for AppAuth's AuthorizationService.TokenResponseCallback (obfuscated name d8.k_2): told on
// the main thread with the token response or the failure.
package d8;

import net.openid.appauth.AuthorizationException;

public interface k_2 {
    void a(v_2 response, AuthorizationException exception);
}
