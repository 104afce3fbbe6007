// Stand-in for LogEntries' AndroidLogger (remote log service, not served): writes each message to the
// local Android log instead of sending it to LogEntries.
package com.logentries.logger;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public class AndroidLogger {
    private static final String TAG = "LogEntries";

    private AndroidLogger() {
    }

    public static AndroidLogger createInstance(Context context, boolean useHttpPost, boolean useSsl,
                                               boolean isUsingDataHub, String dataHubAddress, int dataHubPort,
                                               String token, boolean logHostName) throws IOException {
        if (token == null || token.isEmpty()) {
            throw new IOException("LogEntries token is empty");
        }
        return new AndroidLogger();
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
