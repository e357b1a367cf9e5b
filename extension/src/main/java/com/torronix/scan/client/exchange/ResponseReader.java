package com.torronix.scan.client.exchange;

import java.io.IOException;

/**
 * Turns a response into the request's value. It throws the response's failure() for a response it
 * does not understand.
 */
public interface ResponseReader<T> {

    T read(HttpResponse2 response) throws IOException;

}
