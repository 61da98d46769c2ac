// Part of the backend stand-in: the notice lists and details.
package com.belnotro.server;

class NoticeMethods {

    static void register(BackendServer s) {
    }
}
