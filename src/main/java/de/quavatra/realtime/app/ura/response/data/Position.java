package de.quavatra.realtime.app.ura.response.data;

/**
 * A location given only by its coordinates, for example a point picked on the map. Its
 * description is the inherited coordinate text.
 */
public class Position extends Location {

    public Position() {
        // The type string is the simple class name, "Position".
        setType(Position.class.getSimpleName());
    }

}
