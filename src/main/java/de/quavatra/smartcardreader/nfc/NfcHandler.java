/*
 * Lets an activity receive NFC tag-discovered intents while it is in the foreground, limited to
 * cards that offer both IsoDep and NfcB. setup() fetches the default adapter and builds the
 * pending intent, filter and tech list, so it must run before setForegroundDispatch, which would
 * otherwise use null fields. Enabling first checks that NFC is switched on and, if it is not,
 * shows a dialog that leads to the settings screen. The context is cast to Activity, so it must be
 * one.
 */
package de.quavatra.smartcardreader.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import de.quavatra.smartcardreader.R;
import de.quavatra.smartcardreader.translator.LocalizingTranslator;

public class NfcHandler {
    private Context context;
    private NfcAdapter mNFCAdapter;
    private LocalizingTranslator translator;
    private PendingIntent mPendingIntent;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;

    public NfcAdapter getmNFCAdapter() {
        return mNFCAdapter;
    }

    //-------public methods-------------

    public void setForegroundDispatch(boolean enable){
        if(enable){
            checkNFCEnabled();
            // Dispatch is enabled even while the dialog from checkNFCEnabled is still showing,
            // because show() does not block.
            mNFCAdapter.enableForegroundDispatch((Activity) context,mPendingIntent,mFilters,mTechLists);
        }
        else{
            mNFCAdapter.disableForegroundDispatch((Activity) context);
        }
    }

    public NfcHandler(Context context, LocalizingTranslator translator){
        this.context=context;
        this.translator = translator;
    }

    public void setup() {
        // On devices without NFC this returns null, and the later calls on the adapter would
        // throw.
        mNFCAdapter = NfcAdapter.getDefaultAdapter(context);
        setupNFCIntents();
    }

    //-------private methods-------------
    private void setupNFCIntents(){
        // Targets the context's own activity class with SINGLE_TOP, so a detected tag goes to the
        // running instance instead of starting a new one.
        mPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        mFilters = new IntentFilter[] {
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
        };
        // Every tech in one inner array must be present on the tag, so a card that offers only
        // IsoDep or only NfcB is not dispatched.
        mTechLists = new String[][] { new String[] { IsoDep.class.getName(), NfcB.class.getName() } };
    }

    private void checkNFCEnabled(){
        if(!mNFCAdapter.isEnabled()){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(android.R.string.dialog_alert_title);
            alertDialog.setMessage(translator.getLocalizedString(R.string.msgNfcOn));

            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dedicated NFC settings action exists from API 16 on; older releases fall
                    // back to the wireless settings screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        context.startActivity(intent);
                    }
                }
            });

            alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });

            // The dialog closes only through OK or Cancel, not through the back button or an
            // outside touch.
            alertDialog.setCancelable(false);

            alertDialog.show();
        }
    }
}
