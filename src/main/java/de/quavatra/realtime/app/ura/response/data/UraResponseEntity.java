/*
 * Base of the response data types: each carries a type string and the server time of its response,
 * and subclasses extend equals through appendSuper.
 */
package de.quavatra.realtime.app.ura.response.data;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;

public abstract class UraResponseEntity implements Serializable {
    private String type;
    private long currentServerTimeInUnixEpochMillis;

    public long getCurrentServerTimeInUnixEpochMillis() {
        return currentServerTimeInUnixEpochMillis;
    }

    public void setCurrentServerTimeInUnixEpochMillis(long currentServerTimeInUnixEpochMillis) {
        this.currentServerTimeInUnixEpochMillis = currentServerTimeInUnixEpochMillis;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Compares only the runtime class and the server time. The type is left out, so two entities
     * that differ only in their type string are equal here.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else {
            if (o == null || getClass() != o.getClass()) {
                result = false;
            } else {
                UraResponseEntity that = (UraResponseEntity) o;
                result = new EqualsBuilder().append(getCurrentServerTimeInUnixEpochMillis(), that.getCurrentServerTimeInUnixEpochMillis()).isEquals();
            }
        }
        return result;
    }
}
