package de.quavatra.realtime.app.ura.response.data;

/**
 * A message attached to a journey or to one of its elements. On the wire its "type" names the
 * kind without the "Message" suffix (for example "Text" for TextMessage).
 */
public class Message extends UraResponseEntity {

}
