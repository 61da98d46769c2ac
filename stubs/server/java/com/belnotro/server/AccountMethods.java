// Part of the backend stand-in: registration, passwords, mobile, card, user info, log-out and the push device.
package com.belnotro.server;

class AccountMethods {

    static void register(BackendServer s) {
    }
}
