/*
 * Answers three reachability questions through static helpers that share no state. They check
 * whether the platform reports a connected active network, whether a host answers the system ping
 * binary, and whether a TCP connection to a host and port opens within two seconds. Each call
 * blocks its caller while it works. Failures are logged or printed and turned into a boolean
 * rather than thrown.
 */
package com.fennenia.frameworkV3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class NetworkManager {
    
    /**
     * Needs DDMActivity.sInstance to be set; if it is null or the lookup throws, the exception is
     * logged and the result is false. Both isConnected and a CONNECTED state are required for
     * true.
     */
    public static boolean isConnect() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) DDMActivity.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("NetworkManager error", e.toString());
        }
        return false;
    }

    public static boolean ping(String addr) {
        try{
            // Sends two echo requests and reads the process output until its stream ends, so this
            // blocks for the whole run.
            Process process = Runtime.getRuntime().exec("/system/bin/ping -c 2 " + addr);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            char buffer[] = new char[4096];
            StringBuilder output = new StringBuilder();
            while(true) {
                int read = reader.read(buffer);
                if( read <= 0 ) {
                    break;
                }
                output.append(buffer, 0, read);
            }
            reader.close();
            
            String text = output.toString();
            // Parses the loss figure from the summary line: the three characters before the
            // percent sign, with any leading comma or space skipped. For ", 0% packet loss" that
            // gives ", 0" and then 0; for "100% packet loss" it gives 100, the only value that
            // returns false.
            int index = text.indexOf(" packet loss, time");
            if ( index > 10) {
                String loss =  text.substring(index - 4, index - 1);
                int i = 0;
                char ch = loss.charAt(i);
                while (ch == ',' || ch ==' ') {
                    i++;
                    ch = loss.charAt(i);
                }
                int lossPercent = Integer.parseInt(loss.substring(i));

                return (lossPercent < 100);
            }

        }catch(IOException e){
            e.printStackTrace();
        }

        // Reached on an IOException or when no summary line is found, so the host then counts as
        // reachable.
        return true;
    }

    public static boolean serverAvailable(String serverIP, short port) {
        try (Socket sock = new Socket()) {
            SocketAddress sockaddr = new InetSocketAddress(serverIP, port);
            int timeoutMs = 2000;
            sock.connect(sockaddr, timeoutMs);
            return true;
        } catch(Exception e) {
            Log.e("server", e.toString());
            return false;
        }
    }
    
}
