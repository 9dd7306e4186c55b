/*
 * A result list with a count that tolerates a missing list; equals compares the lists with their
 * own equals, element by element and in order, on top of the superclass fields.
 */
package de.quavatra.realtime.app.ura.response.data;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * The results of a search. The wire "type" names the subclass.
 */
public class SearchResults<T> extends UraResponseEntity {

    private List<T> resultList;

    public List<T> getResultList() {
        return resultList;
    }

    public void setResultList(List<T> resultList) {
        this.resultList = resultList;
    }

    /**
     * The size of the result list, 0 without a list.
     */
    public int getResultCount() {
        // A null list counts as 0, so a result without a list and one with an empty list report
        // the same count, though equals tells them apart.
        return resultList != null ? resultList.size() : 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        SearchResults<?> searchResults = (SearchResults<?>) other;

        return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(getResultList(), searchResults.getResultList())
                .isEquals();
    }

}
