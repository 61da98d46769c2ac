// Part of the backend stand-in: rooms and repairs.
package com.belnotro.server;

class RepairMethods {

    static void register(BackendServer s) {
    }
}
