// Part of the backend stand-in: gym slots and bookings, and the public services' queries.
package com.belnotro.server;

class GymMethods {

    static void register(BackendServer s) {
    }
}
