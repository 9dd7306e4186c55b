/*
 * Reads a card over NFC and shows it in three sections, general info, events and contracts, each
 * with a header and a plain LinearLayout of rows. A LimaArrayListDataPump fills three lists of
 * string pairs that back three LimaArrayAdapters, and fillView inflates every adapter row straight
 * into its section. onCreate builds the translator and NfcHandler from the attached activity.
 * onResume requests write storage permission if needed, turns on foreground dispatch, redraws the
 * kept model and handles a stored intent once. Sharing writes the model as XML to a cache file and
 * sends it through a FileProvider content URI.
 */
package de.quavatra.smartcardreader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.quavatra.smartcardreader.backend.model.datamodels.LimaSmartCardDataModel;
import de.quavatra.smartcardreader.backend.persistance.ConvertToXml;
import de.quavatra.smartcardreader.backend.reader.LimaIsoDepReader;
import de.quavatra.smartcardreader.backend.reader.SmartCardReader;
import de.quavatra.smartcardreader.limacardreaderview.LimaArrayAdapter;
import de.quavatra.smartcardreader.limacardreaderview.LimaArrayListDataPump;
import de.quavatra.smartcardreader.nfc.NfcHandler;
import de.quavatra.smartcardreader.settings.SettingsActivity;
import de.quavatra.smartcardreader.translator.LocalizingTranslator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for reading Lima-Smartcards.
 */
@SuppressWarnings("checkstyle:MagicNumber")
public class CardreaderFragment2 extends IntentHandlerFragment {

    /**
     * Bundle key for the card data model; the translator uses the key below.
     */
    public static String limaScDataObjectId = "LIMA_SC_DATA_OBJECT";

    public static String limaScLocTrans = "LIMA_SC_LOCALIZING_TRANSLATOR";
    /**
     * Null when no activity was attached at onCreate; onResume then skips all NFC work.
     */
    private NfcHandler nfcHandler;
    private Activity parentActivity;
    /**
     * Made fresh in onCreate; onViewStateRestored may replace it with the one from the bundle.
     */
    private LocalizingTranslator translator;
    /**
     * Replaced on every read attempt: a failed read sets it to null, so shareXmlFile then logs and
     * returns, while the screen keeps the old rows.
     */
    private LimaSmartCardDataModel mLimaSmartCardDataModel;

    private int clickCounter = 0;
    private boolean clickResetterRunning = false;

    //if no NFC tab is on the top of the app, the current intent will be saved here
    private Intent currIntent = null;

    private LoadCardFragment loadCardFragment;

    private DevReaderFragment devReaderFragment;

    /**
     * Non-null only once onCreateView has run; handleIntent uses it to tell whether the views
     * exist yet.
     */
    private View mMainEmptyView;

    /**
     * Each section holds its own header_text and list_content children, so those ids are looked up
     * inside the section and not in the root.
     */
    private LinearLayout mGeneralInfoLinearLayout;
    private LinearLayout mEventLinearLayout;
    private LinearLayout mContractLinearLayout;
    private TextView mGeneralInfoHeader;
    private TextView mEventHeader;
    private TextView mContractHeader;
    private LinearLayout mGeneralInfoListContent;
    private LinearLayout mEventListContent;
    private LinearLayout mContractListContent;

    /**
     * Backing lists that the adapters wrap; the pump fills these same objects, so the adapter
     * counts follow them.
     */
    private List<Pair<String, String>> mGeneralInfoItems = new ArrayList<>();
    private List<Pair<String, String>> mEventItems = new ArrayList<>();
    private List<Pair<String, String>> mContractItems = new ArrayList<>();

    private ArrayAdapter<Pair<String, String>> mGeneralInfoAdapter;
    private ArrayAdapter<Pair<String, String>> mEventAdapter;
    private ArrayAdapter<Pair<String, String>> mContractAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.parentActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Unlike the restore path, this always builds a new translator when an activity is
        // attached.
        super.onCreate(savedInstanceState);

        if (parentActivity != null) {
            translator = new LocalizingTranslator(parentActivity);
            nfcHandler = new NfcHandler(parentActivity, translator);
            nfcHandler.setup();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        View rootView = inflater.inflate(R.layout.activity_cardreader, container, false);

        mMainEmptyView = rootView.findViewById(R.id.mainEmptyView);

        mGeneralInfoLinearLayout = (LinearLayout) rootView.findViewById(R.id.generalInfo);
        // The same child ids repeat in each section, so lookup is scoped to the section layout.
        mGeneralInfoHeader = (TextView) mGeneralInfoLinearLayout.findViewById(R.id.header_text);
        mGeneralInfoListContent = (LinearLayout) mGeneralInfoLinearLayout
                .findViewById(R.id.list_content);
        mEventLinearLayout = (LinearLayout) rootView.findViewById(R.id.events);
        mEventHeader = (TextView) mEventLinearLayout.findViewById(R.id.header_text);
        mEventListContent = (LinearLayout) mEventLinearLayout.findViewById(R.id.list_content);
        mContractLinearLayout = (LinearLayout) rootView.findViewById(R.id.contracts);
        mContractHeader = (TextView) mContractLinearLayout.findViewById(R.id.header_text);
        mContractListContent = (LinearLayout) mContractLinearLayout.findViewById(R.id.list_content);

        // The adapters must exist before fillView below runs, and all three sections start hidden.
        initLists();

        // When the instance keeps its model, as on return from the back stack, the view is filled
        // at once; after a recreation the model only arrives in onViewStateRestored, and onResume
        // draws it.
        if (mLimaSmartCardDataModel != null) {
            fillView(mLimaSmartCardDataModel);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clear all menu items in order to avoid duplicate menu items
        menu.clear();

        inflater.inflate(R.menu.menu_cardreader, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the three menu ids and returns true for each; any other item goes to the
        // superclass.
        if (item.getItemId() == R.id.save_xml) {
            shareXmlFile();
            return true;
        } else if (item.getItemId() == R.id.load_smartcard) {
            FragmentManager fragmentManager = ((AppCompatActivity) parentActivity)
                    .getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            loadCardFragment = new LoadCardFragment();
            fragmentTransaction.replace(R.id.fragment_container, loadCardFragment);
            // Adding the replace to the back stack lets Back return to this fragment.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            return true;
        } else if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(parentActivity, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the current card data and translator
        savedInstanceState.putParcelable(limaScDataObjectId, mLimaSmartCardDataModel);
        savedInstanceState.putParcelable(limaScLocTrans, translator);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restore state members from saved instance
        if (savedInstanceState != null) {
            mLimaSmartCardDataModel = savedInstanceState.getParcelable(limaScDataObjectId);
            translator = savedInstanceState.getParcelable(limaScLocTrans);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume; request code 1815 is passed back to the host activity's
        // permission callback, and the cast needs the context to be an Activity.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission
                .WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) getContext(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1815);
        }
        if (nfcHandler != null) {
            // Tells a FragmentChanger host that this fragment is the current one.
            if (parentActivity instanceof FragmentChanger) {
                ((FragmentChanger) parentActivity).setFragment(this);
            }
            // Foreground dispatch is only enabled when the device reports an NFC adapter.
            if (nfcHandler.getmNFCAdapter() != null) {
                nfcHandler.setForegroundDispatch(true);
            }

            // Redraws the kept model first, then handles any intent stored by setIntent once.
            fillView(mLimaSmartCardDataModel);
            handleIntent(currIntent);
            currIntent = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcHandler != null && nfcHandler.getmNFCAdapter() != null) {
            nfcHandler.setForegroundDispatch(false);
        }

    }

    @Override
    public void setIntent(Intent currIntent) {
        // The stored intent is handled once by the next onResume and then cleared.
        this.currIntent = currIntent;
    }

    /**
     * Reads the smartcard from a discovered NFC tag intent and shows its data.
     *
     * @param intent which was detected
     */
    @Override
    public void handleIntent(Intent intent) {
        // A null intent does nothing; with no activity, the intent is only logged.
        if (intent != null) {
            if (parentActivity == null) {
                Log.w(this.getClass().getName(), "Received intent, but no activity bound");
            } else {
                Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
                Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                // Only ACTION_TECH_DISCOVERED intents that carry a Tag extra are read.
                if (tagFromIntent == null
                        || !intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                    Log.i(this.getClass().getName(), "Ignoring intent");
                    return;
                }

                // A fresh reader is made for each intent, and its model is taken after
                // readDataFromNfcTag returns.
                SmartCardReader smartCardReader = new LimaIsoDepReader();

                smartCardReader.readDataFromNfcTag(tagFromIntent);

                // obtain datamodel from smartcardreader
                mLimaSmartCardDataModel = (LimaSmartCardDataModel) smartCardReader
                        .getSmartCardDataModel();

                if (mLimaSmartCardDataModel == null) {
                    // if smartcard could not be read
                    Toast.makeText(parentActivity, translator.getLocalizedString(R.string.readFail),
                            Toast.LENGTH_LONG).show();
                } else {
                    // if smartcard was read successfully
                    Toast.makeText(parentActivity,
                            translator.getLocalizedString(R.string.readSuccess), Toast.LENGTH_LONG)
                            .show();

                    // Before onCreateView, drawing is skipped; onCreateView or onResume draws the
                    // stored model later.
                    if (mMainEmptyView != null) {
                        // initialize list items with current datamodel data
                        fillView(mLimaSmartCardDataModel);
                    }
                }
            }
        }
    }

    /**
     * Writes the model as XML to a "card"-prefixed temp file in the external cache and starts
     * ACTION_SEND with it directly, with no chooser. An IOException is printed, and nothing is
     * sent.
     */
    private void shareXmlFile() {
        if (mLimaSmartCardDataModel == null) {
            Log.e(this.getClass().getName(), "mLimaSmartCardDataModel is null");
            return;
        }
        File tempFile;
        try {
            tempFile = File.createTempFile("card",
                    ".xml", parentActivity.getExternalCacheDir());
            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            try {
                byte[] xmlAsByteArray = ConvertToXml
                        .fromLimaSCDataModel(mLimaSmartCardDataModel).getBytes();
                fileOutputStream.write(xmlAsByteArray);
                fileOutputStream.flush();
            } finally {
                // Closing in finally frees the stream even if the conversion or the write throws.
                fileOutputStream.close();
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // getUriForFile throws IllegalArgumentException unless a FileProvider with this
            // authority is declared and covers the external cache directory.
            Uri uri = FileProvider.getUriForFile(parentActivity,
                    "de.quavatra.smartcardreader.provider", tempFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("application/xml");

            startActivity(shareIntent);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides all three sections until data arrives, and wraps each backing list in an adapter that
     * uses the custom_listview_item row with text1.
     */
    private void initLists() {
        mEventLinearLayout.setVisibility(View.GONE);
        mEventAdapter = new LimaArrayAdapter(parentActivity,
                R.layout.custom_listview_item,
                R.id.text1,
                mEventItems);

        mGeneralInfoLinearLayout.setVisibility(View.GONE);
        mGeneralInfoAdapter = new LimaArrayAdapter(parentActivity,
                R.layout.custom_listview_item,
                R.id.text1,
                mGeneralInfoItems);

        mContractLinearLayout.setVisibility(View.GONE);
        mContractAdapter = new LimaArrayAdapter(parentActivity,
                R.layout.custom_listview_item,
                R.id.text1,
                mContractItems);
    }

    /**
     * Shows the three sections, sets their headers, refills the backing lists through the pump,
     * and rebuilds each section's rows. Fewer than 8 contracts or 3 event logs only shows a
     * warning toast, and the data still renders.
     */
    private void fillView(final LimaSmartCardDataModel dataModel) {

        //no Datamodel available - do nothing
        if (parentActivity == null || dataModel == null) {
            return;
        }

        //if datamodel is too uncomplete log errors
        if (dataModel.getContracts().size() < 8 || dataModel.getEventLogs().size() < 3) {
            Toast.makeText(parentActivity,
                    translator.getLocalizedString(R.string.readFailWrongData),
                    Toast.LENGTH_LONG).show();
            Log.e(this.getClass().getName(), "Error, data not complete");
        }

        //make whole ui visible
        mGeneralInfoLinearLayout.setVisibility(View.VISIBLE);
        mEventLinearLayout.setVisibility(View.VISIBLE);
        mContractLinearLayout.setVisibility(View.VISIBLE);
        mMainEmptyView.setVisibility(View.INVISIBLE);
        // The second call wins, so the empty view takes no space.
        mMainEmptyView.setVisibility(View.GONE);

        // add data to lists
        LimaArrayListDataPump pump = new LimaArrayListDataPump(translator);

        mGeneralInfoHeader.setText(translator.getLocalizedString(R.string.holderInformation));
        mEventHeader.setText(translator.getLocalizedString(R.string.events));
        mContractHeader.setText(translator.getLocalizedString(R.string.contracts));

        // Fills the three backing lists, and the adapters read their counts from them afterwards.
        pump.populateLists(dataModel, mGeneralInfoItems, mEventItems, mContractItems);

        // clear the list contents
        mGeneralInfoListContent.removeAllViews();
        mEventListContent.removeAllViews();
        mContractListContent.removeAllViews();

        // add adapter elements
        for (int i = 0; i < mGeneralInfoAdapter.getCount(); i++) {
            // Each row is made with no recycled view and added to a LinearLayout rather than a
            // ListView, so every row is laid out at once.
            View listViewElem = mGeneralInfoAdapter.getView(i, null, mGeneralInfoListContent);
            mGeneralInfoListContent.addView(listViewElem);
        }

        for (int i = 0; i < mEventAdapter.getCount(); i++) {
            View listViewElem = mEventAdapter.getView(i, null, mEventListContent);
            mEventListContent.addView(listViewElem);
        }

        for (int i = 0; i < mContractAdapter.getCount(); i++) {
            View listViewElem = mContractAdapter.getView(i, null, mContractListContent);
            mContractListContent.addView(listViewElem);
        }
    }
}
