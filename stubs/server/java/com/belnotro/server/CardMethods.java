// Part of the backend stand-in: card recharge orders and records.
package com.belnotro.server;

class CardMethods {

    static void register(BackendServer s) {
    }
}
