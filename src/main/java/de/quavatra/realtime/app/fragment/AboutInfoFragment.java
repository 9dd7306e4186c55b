/*
 * Shows a list of about entries in a RecyclerView. The list passed to newInstance is stored as a
 * parcelable array list in the fragment arguments, read back in onCreate and handed to the inner
 * adapter when the view is created. Each row shows a logo looked up by drawable name, which opens
 * the entry's URL when tapped if one is set. It also shows a header with the entry's name and the
 * entry's text rendered as HTML in a WebView.
 */
package de.quavatra.realtime.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.model.AboutInfoElement;
import de.quavatra.realtime.app.util.Log;

import java.util.ArrayList;

/**
 * This fragment is responsible for displaying a list of about information entries
 */
public class AboutInfoFragment extends Fragment {
    private static final String TAG = AboutInfoFragment.class.getSimpleName();

    /**
     * Built from TAG, which is the simple class name, so the key reads
     * "AboutInfoFragment.ARGUMENT_KEY_INFO_LIST".
     */
    private static final String ARGUMENT_KEY_INFO_LIST = TAG + ".ARGUMENT_KEY_INFO_LIST";

    private RecyclerView root;
    private ArrayList<AboutInfoElement> infoList;

    /**
     * The list goes into the arguments bundle rather than a field because the framework keeps
     * arguments when it recreates the fragment.
     */
    public static AboutInfoFragment newInstance(ArrayList<AboutInfoElement> infoList) {
        if (Log.V) {Log.v(TAG, "newInstance()");}

        AboutInfoFragment fragment = new AboutInfoFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList(ARGUMENT_KEY_INFO_LIST, infoList);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This needs the fragment to have been created through newInstance; otherwise
        // getArguments() returns null and this line throws.
        infoList = getArguments().getParcelableArrayList(ARGUMENT_KEY_INFO_LIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout's root view is cast to RecyclerView, so fragment_about_info must have a
        // RecyclerView as its root element.
        root = (RecyclerView) inflater.inflate(R.layout.fragment_about_info, container, false);

        setupRecyclerView();

        return root;
    }

    private void setupRecyclerView(){
        CompanyInfoRecyclerAdapter adapter = new CompanyInfoRecyclerAdapter(infoList);
        root.setNestedScrollingEnabled(false);
        root.setAdapter(adapter);
        root.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Binds each AboutInfoElement to a row inflated from list_item_about. It holds the same list
     * reference the fragment passes in, so that list's size drives getItemCount.
     */
    class CompanyInfoRecyclerAdapter extends RecyclerView.Adapter<CompanyInfoRecyclerAdapter.AboutInfoViewHolder>{

        private ArrayList<AboutInfoElement> infoList;

        CompanyInfoRecyclerAdapter(ArrayList<AboutInfoElement> infoList){
            this.infoList = infoList;
        }

        @Override
        public AboutInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_about, parent, false);
            return new AboutInfoViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AboutInfoViewHolder holder, int position) {
            // The context is taken from the logo view so the click listener below can start an
            // activity without going through the fragment.
            final Context context = holder.logo.getContext();
            final AboutInfoElement info = infoList.get(position);

            // The drawable is resolved by name at runtime; for example, image name "logo" looks up
            // "drawable/logo". A missing drawable yields id 0.
            int drawableResourceId = context.getResources().getIdentifier("drawable/" + info.getImageName(), null, context.getPackageName());
            holder.logo.setImageResource(drawableResourceId);

            holder.logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String urlString = info.getUrl();

                    // A null or empty URL makes the logo tap do nothing. Otherwise an ACTION_VIEW
                    // intent lets the system choose an app for the URI, for example a browser for
                    // an http link.
                    if (urlString != null && !urlString.isEmpty()){
                        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                        launchIntent.setData(Uri.parse(urlString));
                        context.startActivity(launchIntent);
                    }
                }
            });

            holder.aboutInfoHeader.setText(info.getName());
            String raw = info.getText();
            // The regex \n matches a newline character, so each line break becomes an HTML break
            // tag before loading; for example "a\nb" becomes "a</br>b".
            String data = raw.replaceAll("\\n", "</br>");
            // The MIME type names the UTF-8 charset so that characters outside ASCII in the text
            // are decoded correctly.
            holder.aboutInfoText.loadData(data, "text/html; charset=UTF-8", "UTF-8");
        }

        @Override
        public int getItemCount() {
            return infoList.size();
        }

        /**
         * Looks up the three row views once per inflated row, so onBindViewHolder only has to set
         * their content.
         */
        class AboutInfoViewHolder extends RecyclerView.ViewHolder {
            final ImageButton logo;
            final TextView aboutInfoHeader;
            final WebView aboutInfoText;

            AboutInfoViewHolder(View view) {
                super(view);

                logo = (ImageButton) view.findViewById(R.id.homepageButton);
                aboutInfoHeader = (TextView) view.findViewById(R.id.companyHeader);
                aboutInfoText = (WebView) view.findViewById(R.id.companyTextView);

                aboutInfoText.getSettings();
                // A color with alpha 0 is fully transparent, which lets the row's background show
                // through the WebView.
                aboutInfoText.setBackgroundColor(0x00000000);
            }
        }
    }
}
