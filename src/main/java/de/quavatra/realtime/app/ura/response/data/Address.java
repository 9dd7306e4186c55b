/*
 * An address location whose description is built from street name, street number, zip code and
 * city, while country and state are left out of the text and only compared in equals. The
 * constructor fixes the type string, getDescription joins the parts in two levels through join,
 * and equals adds the six address fields to the superclass comparison.
 */
package de.quavatra.realtime.app.ura.response.data;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class Address extends Location {

    private String country;
    private String state;
    private String zipCode;
    private String city;
    private String streetName;
    private String streetNumber;

    public Address() {
        // The type string is the simple class name, "Address".
        setType(Address.class.getSimpleName());
    }

    /**
     * "street number, zip city", leaving out the parts that are null or empty. Never null: an
     * address without any of these parts gives "".
     */
    @Override
    public String getDescription() {
        // Each level goes through join, so a missing part also drops its separator: streetName
        // "A", streetNumber null, zipCode "1" and city "B" give street "A", place "1 B" and the
        // result "A, 1 B".
        String street = join(" ", getStreetName(), getStreetNumber());
        String place = join(" ", getZipCode(), getCity());
        return join(", ", street, place);
    }

    /**
     * Null and "" count alike as a missing part; since the result is "" rather than null, the
     * outer call in getDescription also drops an empty street or place without leaving a stray ",
     * ".
     */
    private static String join(String separator, String first, String second) {
        boolean hasFirst = first != null && !first.isEmpty();
        boolean hasSecond = second != null && !second.isEmpty();
        if (hasFirst && hasSecond) {
            return first + separator + second;
        }
        if (hasFirst) {
            return first;
        }
        if (hasSecond) {
            return second;
        }
        return "";
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        Address address = (Address) other;

        // Equal only for the exact same class with matching superclass fields and all six address
        // fields, so two addresses with the same description can still differ by country or state.
        return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(getCountry(), address.getCountry())
                .append(getState(), address.getState())
                .append(getZipCode(), address.getZipCode())
                .append(getCity(), address.getCity())
                .append(getStreetName(), address.getStreetName())
                .append(getStreetNumber(), address.getStreetNumber())
                .isEquals();
    }

}
