/*
 * Stands in for the server's licence (entitlement) service that the extension's HttpEntitlementService calls:
 *   GET /entitlements/maven-extension
 * It always refuses and never issues a token: 403 with Content-Type text/vnd.gradle.client-not-accepted-reason, whose
 * text the client's ErrorResponseParser reads and shows as the reason. Every other path under /entitlements/ gets the
 * same refusal.
 */
package com.torronix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class LicenceRefusal {

    static void refuse(HttpExchange exchange) throws IOException {
        StandInServer.readBody(exchange);
        System.out.println("Refused licence request " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        StandInServer.reply(exchange, 403, "text/vnd.gradle.client-not-accepted-reason; charset=utf-8",
            "This stand-in server grants no licence: features that need one stay disabled.");
    }

    private LicenceRefusal() {
    }
}
