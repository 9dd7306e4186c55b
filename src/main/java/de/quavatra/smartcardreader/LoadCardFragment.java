/*
 * Loads value onto an NFC card. When a card with the ISO-DEP technology is discovered, the
 * fragment connects it on a worker thread and hands the typed token to a LoadSocket. It also
 * registers itself as the socket's callback: it sends each command received to the card and
 * returns the card's reply. onAttach stores the host activity and onCreate sets up the NfcHandler,
 * both before onResume uses them. Each onResume registers the fragment with the host, turns on
 * foreground dispatch and handles any intent saved earlier through setIntent; onPause turns
 * dispatch off. isoDep is shared between the worker thread and the socket callbacks.
 */
package de.quavatra.smartcardreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.quavatra.smartcardreader.nfc.NfcHandler;
import de.quavatra.smartcardreader.translator.LocalizingTranslator;
import de.quavatra.smartcardreader.websocket.LoadSocket;
import de.quavatra.smartcardreader.websocket.OnNFCCommandReceived;

import java.io.IOException;

/**
 * Loads stored value onto a card: with a load token typed in, the card held to the phone is
 * connected to the load server, which sends its commands through a {@link LoadSocket}. The
 * server's status messages are listed below the token.
 */
public class LoadCardFragment extends IntentHandlerFragment implements OnNFCCommandReceived {

    /**
     * Set from the context in onAttach, so the host must be an Activity or the cast fails there.
     */
    private Activity parentActivity;
    private NfcHandler nfcHandler;
    private EditText loadToken;
    private TextView loadStatus;
    /**
     * Replaced by each accepted NFC intent; later socket callbacks always talk to the most
     * recently connected card.
     */
    private IsoDep isoDep;

    //if the fragment is not resumed yet, the current intent will be saved here
    private Intent currIntent = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.parentActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nfcHandler = new NfcHandler(parentActivity, new LocalizingTranslator(parentActivity));
        nfcHandler.setup();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load_card, container, false);
        loadToken = (EditText) view.findViewById(R.id.loadToken);
        loadStatus = (TextView) view.findViewById(R.id.loadStatus);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (parentActivity instanceof FragmentChanger) {
            ((FragmentChanger) parentActivity).setFragment(this);
        }
        // A null adapter means foreground dispatch is never toggled, so only intents the host
        // passes on reach this fragment.
        if (nfcHandler.getmNFCAdapter() != null) {
            nfcHandler.setForegroundDispatch(true);
        }
        // A saved start intent is handled only now, when the views and the NfcHandler exist; with
        // none saved, handleIntent returns at once.
        handleIntent(currIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcHandler.getmNFCAdapter() != null) {
            nfcHandler.setForegroundDispatch(false);
        }
    }

    @Override
    public void setIntent(Intent intent) {
        this.currIntent = intent;
    }

    /**
     * Connects the discovered card and starts the load with the token typed in.
     */
    @Override
    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // An ignored intent is not cleared, so a saved one is tried again on the next resume.
        if (tag == null || !NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Log.i(this.getClass().getName(), "Ignoring intent");
            return;
        }
        // Cleared before the load starts, so a later resume does not start the same load a second
        // time.
        currIntent = null;
        isoDep = IsoDep.get(tag);
        // The token is read here on the UI thread, before the worker starts, so the worker never
        // touches the view.
        final String token = loadToken.getText().toString();

        // Connecting the card and the server blocks, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isoDep.connect();
                    LoadSocket loadSocket = new LoadSocket(parentActivity);
                    loadSocket.setNfcCallback(LoadCardFragment.this);
                    loadSocket.sendRequest(token);
                } catch (Exception e) {
                    Log.e(LoadCardFragment.class.getName(), "Error starting the load", e);
                    // Any failure closes the card and shows the message; String.valueOf turns a
                    // null message into the text "null".
                    try {
                        isoDep.close();
                    } catch (IOException closeError) {
                        Log.e(LoadCardFragment.class.getName(), "Error closing tag...", closeError);
                    }
                    showMessage(String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }

    @Override
    public byte[] onNFCCommandReceived(byte[] command) {
        try {
            // The card's reply goes back to the socket; null is returned when the exchange fails.
            return isoDep.transceive(command);
        } catch (IOException e) {
            Log.e(this.getClass().getName(), "IOException while writing IsoDep message...", e);
            return null;
        }
    }

    @Override
    public void onOtherMessageReceived(String message) {
        // Only the exact text "Disco" closes the card; it is then listed like every other message.
        if ("Disco".equals(message)) {
            try {
                isoDep.close();
            } catch (IOException e) {
                Log.e(this.getClass().getName(), "Error closing tag...", e);
            }
        }
        showMessage(message);
    }

    private void showMessage(final String message) {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Appending with a newline keeps earlier statuses, so the field accumulates a log
                // of the whole load.
                loadStatus.append(message + "\n");
            }
        });
    }
}
