/*
 * Constants only: each address is built at class load by appending a path to URL.URL_BASE_PHP.
 */
package config;

import com.torbedor.iReader.app.URL;

/** Addresses of the in-app pages the reader opens. */
public final class UrlConfig {

    /** The VIP membership page. */
    public static final String URL_VIP = URL.URL_BASE_PHP + "/zyuc/vip/index";

    private UrlConfig() {
    }
}
