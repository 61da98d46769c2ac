// Part of the backend stand-in: visitor bookings and their passes.
package com.belnotro.server;

class VisitorMethods {

    static void register(BackendServer s) {
    }
}
