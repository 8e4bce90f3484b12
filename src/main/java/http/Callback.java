/*
 * Receives an enqueued Call's outcome: onFailure with the IOException, or onResponse with the
 * Response.
 */
package http;

import java.io.IOException;

public interface Callback {
    void onFailure(Call call, IOException e);
    void onResponse(Call call, Response response);
}
