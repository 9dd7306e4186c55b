/*
 * Holds one step of route guidance: the instruction text, its length, position and time, and the
 * heading and turn of the step. Numeric fields start at MAX_VALUE, and equals adds every field to
 * the class and server time check of UraResponseEntity.
 */
package de.quavatra.realtime.app.ura.response.data;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class RouteInstruction extends UraResponseEntity {
    private String instruction;
    /**
     * Length, azimuth and turn angle default to Double.MAX_VALUE, and position and time to
     * Integer.MAX_VALUE, so an instruction that never had them set differs from one set to 0.
     */
    private double length = Double.MAX_VALUE;
    private int position = Integer.MAX_VALUE;
    private int time = Integer.MAX_VALUE;
    private String lengthCaption;
    private String earthDirection;
    private double azimuth = Double.MAX_VALUE;
    private String turnType;
    private double turnAngle = Double.MAX_VALUE;

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getLengthCaption() {
        return lengthCaption;
    }

    public void setLengthCaption(String lengthCaption) {
        this.lengthCaption = lengthCaption;
    }

    public String getEarthDirection() {
        return earthDirection;
    }

    public void setEarthDirection(String earthDirection) {
        this.earthDirection = earthDirection;
    }

    public double getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(double azimuth) {
        this.azimuth = azimuth;
    }

    public String getTurnType() {
        return turnType;
    }

    public void setTurnType(String turnType) {
        this.turnType = turnType;
    }

    public double getTurnAngle() {
        return turnAngle;
    }

    public void setTurnAngle(double turnAngle) {
        this.turnAngle = turnAngle;
    }

    /**
     * The doubles are compared through EqualsBuilder, which uses Double.doubleToLongBits. NaN
     * matches NaN, but 0.0 and -0.0 count as different, so an azimuth of -0.0 never equals one of
     * 0.0.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else {
            if (!(o == null || getClass() != o.getClass())) {
                RouteInstruction other = (RouteInstruction) o;
                // The superclass part compares only the runtime class and server time, so two
                // instructions from responses with different server times are unequal even when
                // every field here matches.
                result = new EqualsBuilder().appendSuper(super.equals(o))
                        .append(getInstruction(), other.getInstruction())
                        .append(getLengthCaption(), other.getLengthCaption())
                        .append(getEarthDirection(), other.getEarthDirection())
                        .append(getTurnType(), other.getTurnType())
                        .append(getLength(), other.getLength())
                        .append(getPosition(), other.getPosition())
                        .append(getTime(), other.getTime())
                        .append(getAzimuth(), other.getAzimuth())
                        .append(getTurnAngle(), other.getTurnAngle())
                        .isEquals();
            }
        }
        return result;
    }
}
