/*
 * One HTTP request: run it blocking with execute, or in the background with enqueue, and stop it
 * with cancel.
 */
package http;

import java.io.IOException;

public interface Call extends Cloneable {

    Response execute() throws IOException;

    void enqueue(Callback responseCallback);

    void cancel();

}
