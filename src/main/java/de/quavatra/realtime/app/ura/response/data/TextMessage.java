/*
 * A message holding one text, set through either constructor or the setter; equals adds the text
 * to the superclass comparison.
 */
package de.quavatra.realtime.app.ura.response.data;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class TextMessage extends Message {

    private String text;

    public TextMessage() {

    }

    /**
     * Null is accepted, and two messages with null text are equal when their superclass fields
     * agree.
     */
    public TextMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        TextMessage textMessage = (TextMessage) other;

        return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(getText(), textMessage.getText())
                .isEquals();
    }

}
