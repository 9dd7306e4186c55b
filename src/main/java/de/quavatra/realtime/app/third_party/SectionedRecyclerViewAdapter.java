package de.quavatra.realtime.app.third_party;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A RecyclerView adapter that shows a list of {@link Section}s one after the other. Each section
 * is added with a tag, by which its position in the adapter can be found.
 * <p>
 * Every section has its own view types, so a row is always created and bound by the section it
 * belongs to: the view type is the section's base plus the kind of row.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_FOOTER = 1;
    private static final int VIEW_TYPE_ITEM = 2;
    private static final int VIEW_TYPE_LOADING = 3;
    private static final int VIEW_TYPE_FAILED = 4;
    private static final int VIEW_TYPE_MESSAGE = 5;
    private static final int VIEW_TYPE_QTY = 6;

    protected final List<Section> sections = new ArrayList<>();

    /**
     * The view type base of the next section added.
     */
    private int nextViewTypeBase = 0;

    /**
     * Adds a section at the given section position.
     *
     * @param position the index among the sections
     * @param tag      the tag to find the section by
     * @param section  the section
     */
    public void addSection(int position, String tag, Section section) {
        section.attach(this, tag, nextViewTypeBase);
        nextViewTypeBase += VIEW_TYPE_QTY;
        sections.add(position, section);
    }

    /**
     * Removes the section at the given section position.
     */
    public void removeSection(int position) {
        sections.remove(position).detach();
    }

    /**
     * Moves a section from one section position to another by exchanging the two, as the near-me
     * stop provider reports its moves (it swaps the two entries of its list).
     */
    public void moveSection(int fromPosition, int toPosition) {
        Collections.swap(sections, fromPosition, toPosition);
    }

    /**
     * @param tag the tag of the section
     * @return the adapter position of the section's header, or -1 if no section with that tag
     * has a header
     */
    public int getSectionHeaderAbsolutePosition(String tag) {
        int position = 0;
        for (Section section : sections) {
            if (section.getTag().equals(tag)) {
                return section.hasHeader() ? position : -1;
            }
            position += section.getSectionItemsTotal();
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int sectionStart = 0;
        for (Section section : sections) {
            int sectionTotal = section.getSectionItemsTotal();
            if (position < sectionStart + sectionTotal) {
                return section.getViewTypeBase() + getRowKind(section, position - sectionStart);
            }
            sectionStart += sectionTotal;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = getSectionForViewType(viewType);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType % VIEW_TYPE_QTY) {
            case VIEW_TYPE_HEADER:
                return section.getHeaderViewHolder(inflate(inflater, section.getHeaderResourceId(), parent));
            case VIEW_TYPE_FOOTER:
                return section.getFooterViewHolder(inflate(inflater, section.getFooterResourceId(), parent));
            case VIEW_TYPE_LOADING:
                return section.getLoadingViewHolder(inflate(inflater, section.getLoadingResourceId(), parent));
            case VIEW_TYPE_FAILED:
                return section.getFailedViewHolder(inflate(inflater, section.getFailedResourceId(), parent));
            case VIEW_TYPE_MESSAGE:
                return section.getMessageViewHolder(inflate(inflater, section.getMessageResourceId(), parent));
            default:
                return section.getItemViewHolder(inflate(inflater, section.getItemResourceId(), parent));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int sectionStart = 0;
        for (Section section : sections) {
            int sectionTotal = section.getSectionItemsTotal();
            if (position < sectionStart + sectionTotal) {
                int positionInSection = position - sectionStart;
                switch (getRowKind(section, positionInSection)) {
                    case VIEW_TYPE_HEADER:
                        section.onBindHeaderViewHolder(holder);
                        break;
                    case VIEW_TYPE_FOOTER:
                        section.onBindFooterViewHolder(holder);
                        break;
                    case VIEW_TYPE_LOADING:
                        section.onBindLoadingViewHolder(holder);
                        break;
                    case VIEW_TYPE_FAILED:
                        section.onBindFailedViewHolder(holder);
                        break;
                    case VIEW_TYPE_MESSAGE:
                        section.onBindMessageViewHolder(holder);
                        break;
                    default:
                        section.onBindItemViewHolder(holder, positionInSection - (section.hasHeader() ? 1 : 0));
                        break;
                }
                return;
            }
            sectionStart += sectionTotal;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /**
     * Tells which kind of row of the section is at the position within the section: header,
     * content items, loading or failed row, message, footer.
     */
    private static int getRowKind(Section section, int positionInSection) {
        int index = positionInSection;
        if (section.hasHeader()) {
            if (index == 0) {
                return VIEW_TYPE_HEADER;
            }
            index--;
        }
        if (index < section.getContentItemsTotal()) {
            return VIEW_TYPE_ITEM;
        }
        index -= section.getContentItemsTotal();
        if (section.hasStateRow()) {
            if (index == 0) {
                return section.getState() == Section.State.LOADING ? VIEW_TYPE_LOADING : VIEW_TYPE_FAILED;
            }
            index--;
        }
        if (section.hasMessage() && index == 0) {
            return VIEW_TYPE_MESSAGE;
        }
        return VIEW_TYPE_FOOTER;
    }

    private Section getSectionForViewType(int viewType) {
        int viewTypeBase = viewType - viewType % VIEW_TYPE_QTY;
        for (Section section : sections) {
            if (section.getViewTypeBase() == viewTypeBase) {
                return section;
            }
        }
        throw new IllegalArgumentException("No section for view type " + viewType);
    }

    private static View inflate(LayoutInflater inflater, int layoutResourceId, ViewGroup parent) {
        return inflater.inflate(layoutResourceId, parent, false);
    }
}
