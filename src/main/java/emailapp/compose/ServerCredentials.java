/*
 * Builds a host and user pair, replacing an empty value with a resource message and trimming the
 * others.
 */
package emailapp.compose;

import emailapp.cache.ResourceManager;
import emailapp.util.EmailUtils;

final class ServerCredentials {

    String host, user;

    public ServerCredentials(String hostname, String username) {
        host = (EmailUtils.isEmpty(hostname) ?
                        ResourceManager.getMessage(311) :
                        hostname.trim());
        user = (EmailUtils.isEmpty(username) ?
                        ResourceManager.getMessage(310) :
                        username.trim());
    }
}
