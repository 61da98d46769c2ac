// Part of the backend stand-in: meal bookings.
package com.belnotro.server;

class DiningMethods {

    static void register(BackendServer s) {
    }
}
