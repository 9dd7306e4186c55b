package de.quavatra.realtime.app.util.configuration;

import de.quavatra.realtime.app.application.RealtimeApp;

/**
 * A sub-modality, named by its full name "modality/submodality" (e.g. "bus/localBus"), the form
 * in which modal types arrive from the server. Its image and color take precedence over those of
 * the modality.
 */
public class SubModalities implements ConfigEntity {

    private String fullName;
    private String imageSrc;
    private String color;

    public String getFullName() {
        return fullName;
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
     * Looks up the string resource modality_<modality>_<submodality>, both parts converted as in
     * Modalities.convertModalityNameToStandardResourceName. Example: "bus" and "localBus" give
     * modality_bus_local_bus. Returns "" when no such string resource exists.
     */
    public static String getLocalizedSubmodalityName(String modality, String submodality) {

        String resourceKeyForSubmodality = Modalities.MODALITY
                + Modalities.convertModalityNameToStandardResourceName(modality) + "_"
                + Modalities.convertModalityNameToStandardResourceName(submodality);

        String packageName = RealtimeApp.getRealtimeApp().getPackageName();
        int identifier = RealtimeApp.getRealtimeApp().getResources().getIdentifier(resourceKeyForSubmodality, "string", packageName);

        if (identifier != 0) {
            return RealtimeApp.getRealtimeApp().getString(identifier);
        } else {
            return "";
        }
    }
}
