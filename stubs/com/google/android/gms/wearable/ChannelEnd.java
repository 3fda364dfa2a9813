// Part of the Wearable stand-in: one end of an in-process channel, reading one pipe and writing
// the other.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.io.OutputStream;

final class ChannelEnd implements Channel {
    private final String nodeId;
    private final String path;
    private final BytePipe in;
    private final BytePipe out;

    ChannelEnd(String nodeId, String path, BytePipe in, BytePipe out) {
        this.nodeId = nodeId;
        this.path = path;
        this.in = in;
        this.out = out;
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public PendingResult<GetInputStreamResult> getInputStream(GoogleApiClient client) {
        // Always succeeds here and ignores the client; in Play Services this result can fail.
        return new PendingResult<GetInputStreamResult>(new GetInputStreamResult() {
            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }

            @Override
            public InputStream getInputStream() {
                return in.input;
            }
        });
    }

    @Override
    public PendingResult<GetOutputStreamResult> getOutputStream(GoogleApiClient client) {
        return new PendingResult<GetOutputStreamResult>(new GetOutputStreamResult() {
            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }

            @Override
            public OutputStream getOutputStream() {
                return out.output;
            }
        });
    }

    @Override
    public PendingResult<Status> close(GoogleApiClient client) {
        in.closeReader();
        out.closeWriter();
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }
}
