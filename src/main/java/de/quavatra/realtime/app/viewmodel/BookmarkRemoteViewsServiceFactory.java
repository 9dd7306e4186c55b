/*
 * Supplies the rows of a home-screen widget list from a snapshot of the shared static
 * BookmarkWidgetDataProvider.widgetRows list. The constructor and onDataSetChanged each copy that
 * list, so changes to it reach the widget only when the host asks for a refresh. getViewAt builds
 * every row from the one widget row layout and styles it as header, body or footer by the row's
 * type. It then sets the primary text the same way for all three.
 */
package de.quavatra.realtime.app.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.drawable.ColorHelper;
import de.quavatra.realtime.app.model.WidgetRow;
import de.quavatra.realtime.app.util.BookmarkWidgetDataProvider;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.ArrayList;

public class BookmarkRemoteViewsServiceFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private ArrayList<WidgetRow> dataSet = new ArrayList<>();

    public BookmarkRemoteViewsServiceFactory(Context context, Intent intent) {
        this.context = context;
        // A copy is taken, so later changes to the provider's list do not alter the rows being
        // served. This replaces the empty list from the field initializer.
        this.dataSet = new ArrayList<>(BookmarkWidgetDataProvider.widgetRows);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // The widget host calls this before it asks for rows again, so the new snapshot is in
        // place for the following getCount and getViewAt calls.
        dataSet = new ArrayList<>(BookmarkWidgetDataProvider.widgetRows);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return this.dataSet.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.list_item_widget);

        // A position past the snapshot's end returns the bare layout unstyled instead of throwing.
        if (position < dataSet.size()) {
            WidgetRow item = dataSet.get(position);
            if (item.getType() == WidgetRow.RowType.HEADER) {
                rv = setupHeaderRow(rv);
            } else if (item.getType() == WidgetRow.RowType.BODY) {
                rv = setupBodyRow(rv, item);
            } else {
                rv = setupFooterRow(rv);
            }
            // This runs after the styling branch, so header, body and footer rows all show the
            // item's primary text.
            rv.setTextViewText(R.id.primaryTextView, item.getPrimaryInfo());
        }

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // All row kinds share list_item_widget and differ only in styling, so one view type is
        // enough.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the current snapshot.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private RemoteViews setupHeaderRow(RemoteViews rv) {
        // Setup the header material.
        Resources resources = context.getResources();
        int color = resources.getColor(R.color.primary_dark_branding_color);
        // Header rows show only the primary text, coloured with the dark branding colour.
        rv.setViewVisibility(R.id.iconTextView, View.GONE);
        rv.setViewVisibility(R.id.InfoIcon, View.GONE);
        rv.setViewVisibility(R.id.secondaryTextView, View.GONE);
        rv.setTextColor(R.id.primaryTextView, color);
        return rv;
    }

    private RemoteViews setupBodyRow(RemoteViews rv, WidgetRow item) {
        Resources resources = context.getResources();
        int iconBackgroundColor = resources.getColor(R.color.primary_branding_color);
        // The icon text colour comes from ColorHelper for the branding background, so the two are
        // chosen as a pair.
        int ornamentColor = ColorHelper.getOrnamentColorForBackgroundColor(context, iconBackgroundColor);
        rv.setTextColor(R.id.iconTextView, ornamentColor);
        rv.setInt(R.id.iconTextView, "setBackgroundColor", iconBackgroundColor);
        rv.setViewVisibility(R.id.iconTextView, View.VISIBLE);

        rv.setTextColor(R.id.primaryTextView, Color.BLACK);
        rv.setViewVisibility(R.id.secondaryTextView, View.VISIBLE);

        rv.setTextViewText(R.id.secondaryTextView, item.getSecondaryInfo());
        rv.setTextViewText(R.id.iconTextView, item.getIconText());

        if (item.isInfoIconVisible()) {
            rv.setViewVisibility(R.id.InfoIcon, View.VISIBLE);
        } else {
            // INVISIBLE still takes up the icon's space in the layout, while GONE removes it. Rows
            // without the icon therefore keep its width only when the scheduled/estimated
            // distinction is enabled.
            if (Configuration.getConfiguration().getAppearance()
                    .isDistinctionOfScheduledAndEstimatedDeparturesEnabled()) {
                rv.setViewVisibility(R.id.InfoIcon, View.INVISIBLE);
            } else {
                rv.setViewVisibility(R.id.InfoIcon, View.GONE);
            }
        }
        return rv;
    }

    private RemoteViews setupFooterRow(RemoteViews rv) {
        // Footer rows hide everything except the primary text, which is drawn in dark gray.
        rv.setViewVisibility(R.id.secondaryTextView, View.GONE);
        rv.setViewVisibility(R.id.iconTextView, View.GONE);
        rv.setViewVisibility(R.id.InfoIcon, View.GONE);

        rv.setTextColor(R.id.primaryTextView, Color.DKGRAY);
        return rv;
    }

}
