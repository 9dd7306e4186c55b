/*
 * Maps modality names to app-level facts. isIndividual classifies a modality by substring match
 * against three fixed names. getLocalizedModalityName turns a name into a resource key by calling
 * getResourceKeyForModality, which relies on convertModalityNameToStandardResourceName. It then
 * resolves that key against the application's string resources. The instance fields hold a name,
 * an image source and a colour for one modality, with plain accessors.
 */
package de.quavatra.realtime.app.util.configuration;

import de.quavatra.realtime.app.application.RealtimeApp;

public class Modalities implements ConfigEntity {

    public static final String MODALITY = "modality_";
    public static final String MODALITY_INDIVIDUAL_WALK = "walk";
    public static final String MODALITY_INDIVIDUAL_CYCLE = "cycle";
    public static final String MODALITY_INDIVIDUAL_CAR = "self-drive-car";
    private String name;
    private String imageSrc;
    private String color;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public void setImageSrc(String imageSrc) {
        this.imageSrc = imageSrc;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Matches on contains, not equality, so any name holding "walk", "cycle" or "self-drive-car"
     * counts as individual, such as "walk-fast". A null argument throws a NullPointerException.
     */
    public static boolean isIndividual(String modality) {
        return modality.contains(MODALITY_INDIVIDUAL_CAR)
                || modality.contains(MODALITY_INDIVIDUAL_CYCLE)
                || modality.contains(MODALITY_INDIVIDUAL_WALK);
    }

    /**
     * Looks the key up among the app's "string" resources. getIdentifier returns 0 when no such
     * resource exists, and in that case an empty string is returned instead of throwing.
     */
    public static String getLocalizedModalityName(String modality) {

        String resourceKeyForModality = getResourceKeyForModality(modality);

        String packageName = RealtimeApp.getRealtimeApp().getPackageName();
        int identifier = RealtimeApp.getRealtimeApp().getResources().getIdentifier(resourceKeyForModality, "string", packageName);

        if (identifier != 0) {
            return RealtimeApp.getRealtimeApp().getString(identifier);
        } else {
            return "";
        }
    }

    /**
     * Builds the lookup key by putting the prefix before the normalised name, e.g. "LightRail"
     * becomes "modality_light_rail".
     */
    private static String getResourceKeyForModality(String modality) {

        String standardName = convertModalityNameToStandardResourceName(modality);

        // "Default" always maps to the key modality_default.
        if (modality.equals("Default")) {
            standardName = "default";
        }

        return MODALITY + standardName;
    }

    /**
     * Replaces hyphens with underscores and inserts an underscore before each uppercase letter
     * that is not leading or already preceded by one. The result is lowercased.
     */
    public static String convertModalityNameToStandardResourceName(String modality) {

        String resourceName;

        resourceName = modality.replaceAll("-", "_");

        // Walks backwards so earlier indices stay valid: "LightRail" and "Light-Rail" give
        // "light_rail", "Bus" gives "bus".
        for (int i = resourceName.length() - 1; i > 0; i--) {
            if (Character.isUpperCase(resourceName.charAt(i)) && resourceName.charAt(i - 1) != '_') {
                resourceName = resourceName.substring(0, i) + "_" + resourceName.substring(i);
            }
        }
        return resourceName.toLowerCase();
    }
}
