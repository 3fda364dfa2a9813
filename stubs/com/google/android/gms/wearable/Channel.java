// Stand-in for Play Services' wearable Channel: one end of a two-way byte channel between nodes.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lacks Play Services' file transfer and listener methods.
 */
public interface Channel {
    /** The id of the node at the other end. */
    String getNodeId();

    String getPath();

    PendingResult<GetInputStreamResult> getInputStream(GoogleApiClient client);

    PendingResult<GetOutputStreamResult> getOutputStream(GoogleApiClient client);

    PendingResult<Status> close(GoogleApiClient client);

    interface GetInputStreamResult extends Result {
        InputStream getInputStream();
    }

    interface GetOutputStreamResult extends Result {
        OutputStream getOutputStream();
    }
}
