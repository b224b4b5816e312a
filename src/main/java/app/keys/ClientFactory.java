/*
 * Declares an abstract builder step whose subclasses create a ServiceClient from a context,
 * looper, settings, options, and the connection and failure listeners.
 */
package app.keys;

import common.ClientBuilderBase;
import common.DataHolder;

import android.content.Context;
import android.os.Looper;

import api.ConnectionListener;
import api.FailureListener;
import api.ServiceClient;

public abstract class ClientFactory extends ClientBuilderBase {

    public abstract ServiceClient createClient(Context context, Looper looper, DataHolder settings, Object options, ConnectionListener connectionListener, FailureListener failureListener);
}
