// Part of the backend stand-in: express companies, parcels and routes.
package com.belnotro.server;

class ExpressMethods {

    static void register(BackendServer s) {
    }
}
