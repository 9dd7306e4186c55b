package de.quavatra.realtime.app.ura.response.data;

public class Poi extends Location {

    private String name;

    public Poi() {
        // The type string is the simple class name, "Poi".
        setType(Poi.class.getSimpleName());
    }

    @Override
    public String getDescription() {
        // The description is the name, and it is null until set.
        return getName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
