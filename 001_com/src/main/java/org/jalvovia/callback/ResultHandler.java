/*
 * Callback contract receiving string codes with a task, or a response.
 */
package org.jalvovia.callback;

import org.jalvovia.client.response.Response;

public interface ResultHandler {

    void process(Iterable<String> codes, Runnable runnable);

    void handle(Response response);
}
