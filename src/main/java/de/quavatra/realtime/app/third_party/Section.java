package de.quavatra.realtime.app.third_party;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A section of a {@link SectionedRecyclerViewAdapter}. Its rows are, in this order: the header,
 * the content items, a loading or failed row while the section is in that state, a message row
 * and the footer. The content items are shown in every state, so item i of a section is always
 * the row right after the header plus i.
 * <p>
 * A layout id of 0 means the section has no such row. Changing the state, footer or message of a
 * section that belongs to an adapter makes the adapter refresh its rows.
 */
public abstract class Section {

    public enum State {LOADING, LOADED, FAILED}

    private State state = State.LOADED;

    private final int headerResourceId;
    private final int footerResourceId;
    private final int itemResourceId;
    private final int loadingResourceId;
    private final int failedResourceId;
    private final int messageResourceId;

    private final boolean hasHeader;
    private boolean hasFooter;
    private boolean hasMessage;

    /**
     * Set by the adapter when the section is added, cleared when it is removed.
     */
    private String tag;
    private SectionedRecyclerViewAdapter adapter;
    private int viewTypeBase;

    public Section(int headerResourceId, int footerResourceId, int itemResourceId, int loadingResourceId,
                   int failedResourceId, int messageResourceId) {
        this.headerResourceId = headerResourceId;
        this.footerResourceId = footerResourceId;
        this.itemResourceId = itemResourceId;
        this.loadingResourceId = loadingResourceId;
        this.failedResourceId = failedResourceId;
        this.messageResourceId = messageResourceId;
        this.hasHeader = headerResourceId != 0;
        this.hasFooter = footerResourceId != 0;
        this.hasMessage = messageResourceId != 0;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        if (this.state != state) {
            this.state = state;
            notifyAdapter();
        }
    }

    public boolean hasHeader() {
        return hasHeader;
    }

    public boolean hasFooter() {
        return hasFooter;
    }

    public void setHasFooter(boolean hasFooter) {
        if (this.hasFooter != hasFooter) {
            this.hasFooter = hasFooter;
            notifyAdapter();
        }
    }

    public boolean hasMessage() {
        return hasMessage;
    }

    public void setHasMessage(boolean hasMessage) {
        if (this.hasMessage != hasMessage) {
            this.hasMessage = hasMessage;
            notifyAdapter();
        }
    }

    /**
     * @return the tag the section was added to its adapter with
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return the number of content items of the section
     */
    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /**
     * @param position the index of the content item within the section
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new EmptyViewHolder(view);
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new EmptyViewHolder(view);
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getLoadingViewHolder(View view) {
        return new EmptyViewHolder(view);
    }

    public void onBindLoadingViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFailedViewHolder(View view) {
        return new EmptyViewHolder(view);
    }

    public void onBindFailedViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getMessageViewHolder(View view) {
        return new EmptyViewHolder(view);
    }

    public void onBindMessageViewHolder(RecyclerView.ViewHolder holder) {
    }

    /**
     * @return the number of rows of the section
     */
    int getSectionItemsTotal() {
        return (hasHeader ? 1 : 0) + getContentItemsTotal() + (hasStateRow() ? 1 : 0)
                + (hasMessage ? 1 : 0) + (hasFooter ? 1 : 0);
    }

    /**
     * @return whether a loading or failed row is shown
     */
    boolean hasStateRow() {
        return state == State.LOADING && loadingResourceId != 0 || state == State.FAILED && failedResourceId != 0;
    }

    int getHeaderResourceId() {
        return headerResourceId;
    }

    int getFooterResourceId() {
        return footerResourceId;
    }

    int getItemResourceId() {
        return itemResourceId;
    }

    int getLoadingResourceId() {
        return loadingResourceId;
    }

    int getFailedResourceId() {
        return failedResourceId;
    }

    int getMessageResourceId() {
        return messageResourceId;
    }

    int getViewTypeBase() {
        return viewTypeBase;
    }

    void attach(SectionedRecyclerViewAdapter adapter, String tag, int viewTypeBase) {
        this.adapter = adapter;
        this.tag = tag;
        this.viewTypeBase = viewTypeBase;
    }

    void detach() {
        this.adapter = null;
    }

    private void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Holder of a row that binds nothing.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View view) {
            super(view);
        }
    }
}
