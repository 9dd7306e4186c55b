/*
 * Search results whose list holds Location objects, adding no members.
 */
package de.quavatra.realtime.app.ura.response.data;

public class LocationResults extends SearchResults<Location> {

}
