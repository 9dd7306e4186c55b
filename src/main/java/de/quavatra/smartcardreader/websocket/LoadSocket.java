/*
 * Relays smart card commands between a WebSocket server and the NFC side of the app. sendRequest
 * builds a wss URL from the stored server preference and opens a TLS connection that trusts the
 * certificates in a bundled PKCS12 keystore. It then registers a listener and sends a JSON login
 * with the password and the load token. Each later text message is either passed on as is, when it
 * contains a brace, or parsed as a list of byte values, handed to the callback and answered with
 * the callback's bytes. setNfcCallback must be called before sendRequest, since the listener calls
 * the callback directly.
 */
package de.quavatra.smartcardreader.websocket;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import de.quavatra.smartcardreader.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class LoadSocket{

    /**
     * Connection timeout in milliseconds for opening the socket.
     */
    private static final int TIMEOUT = 7000;
    private Activity parentActivity;
    private OnNFCCommandReceived nfcCallback;


    //-------public methods-------------

    public LoadSocket(Activity parentActivity){
        this.parentActivity = parentActivity;
    }

    public void setNfcCallback(OnNFCCommandReceived nfcCallback){
        this.nfcCallback=nfcCallback;
    }

    public void sendRequest(final String loadToken) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(parentActivity);
        String serverIp = sharedPref.getString("svload_server", "");

        String server = "wss://" + serverIp + "/svload";
        String password = sharedPref.getString("svload_password", "");
        // connect blocks on the calling thread until the handshake finishes or the timeout passes.
        WebSocket ws = connect(server);


        // The listener is registered before the login text below is sent, so it is in place for
        // the server's reply.
        ws.addListener(new WebSocketAdapter() {


            @Override
            public void onTextMessage(WebSocket websocket, final String message) {
                Log.e(getClass().getName(), message);
                if(message.contains("{")) {
                    nfcCallback.onOtherMessageReceived(message);
                }else {
                    // Brackets and commas are the separators, so "[0, 164, 4]" gives the tokens
                    // "0", " 164" and " 4". After trimming and the cast to byte these become 0,
                    // -92 and 4, so values from 0 to 255 and from -128 to 127 both fit. A
                    // non-numeric token throws NumberFormatException.
                    StringTokenizer st = new StringTokenizer(message, "[,]");
                    byte[] command = new byte[st.countTokens()];
                    for (int i = 0; i < command.length; i++) {
                        command[i] = (byte) Integer.parseInt(st.nextToken().trim());
                    }
                    byte[] response = nfcCallback.onNFCCommandReceived(command);
                    Log.e(getClass().getName(), Arrays.toString(response));
                    // Arrays.toString answers in the same bracketed format but with signed values,
                    // so the bytes 0x90 0x00 are sent as "[-112, 0]".
                    websocket.sendText(Arrays.toString(response));
                }
            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                // A fixed marker text tells the callback that the connection has closed, whichever
                // side closed it.
                nfcCallback.onOtherMessageReceived("Disco");

            }
        });

        ws.sendText("{\"pass\": \"" + escapeJson(password) + "\",\"loadToken\": \"" + escapeJson(loadToken) +"\"}");
    }

    //-------private methods-------------

    // escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again: a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private WebSocket connect(String server) {
        try {
            // The keystore serves only as a trust store: its certificates are the accepted server
            // anchors, and since the key managers passed to sc.init are null, no client key is
            // offered.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");

            InputStream keyStoreStream = parentActivity.getResources().openRawResource(R.raw.keystore);
            try {
                keyStore.load(keyStoreStream, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                // Closing in finally releases the resource stream even when loading fails.
                keyStoreStream.close();
            }
            TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), new SecureRandom());

            SSLSocketFactory factory = sc.getSocketFactory();
            // permessage-deflate asks the server to compress frames.
            return new WebSocketFactory().setSSLSocketFactory(factory).setVerifyHostname(false).setConnectionTimeout(TIMEOUT).createSocket(server).addExtension("permessage-deflate").connect();
        } catch (Exception e) {
            // Checked exceptions from the keystore and TLS setup reach the caller of sendRequest
            // without being wrapped.
            throw sneakyThrow(e);
        }
    }

    // rethrows the original exception unchanged, even if it is checked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
