/*
 * Resolves BelletoSdk.SERVERS_DEFAULT by DNS off the main thread, then stores the resolved address
 * through BelletoUtils.saveIp on the UI thread.
 */
package com.belleto.sdk.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class GetIpAddress extends AsyncTask<Void, Void, Void> {

    private Context context;
    private static final String TAG = "GetIpAddress";

    private String ip = "";

    public GetIpAddress(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            InetAddress address = InetAddress.getByName(BelletoSdk.SERVERS_DEFAULT);
            ip = address.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // Any failure leaves ip empty, so saveIp returns false and keeps the stored and
            // in-memory IP as they were.
            ip = "";
        } catch (Exception e) {
            ip = "";
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        BelletoUtils.saveIp(context, ip);
    }
}
