// Part of the backend stand-in: showings, seats and posters.
package com.belnotro.server;

class CinemaMethods {

    static void register(BackendServer s) {
    }
}
