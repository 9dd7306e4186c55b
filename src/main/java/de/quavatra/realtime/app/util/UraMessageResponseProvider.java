/*
 * Subscribes to a message query through a UraAppClient and keeps the received flexible messages in
 * two lists: queued ones whose start time lies ahead, and displayed ones that have started and not
 * yet expired. Each incoming message is merged by uuid. A pass then moves started messages into
 * display, drops expired ones, sorts by priority and tells the listener when anything moved. That
 * pass reposts itself every second on the Handler's thread once startMaintainingMessages or a new
 * message has run it.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;
import android.os.Handler;

import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.ura.response.UraFlexibleMessageResponse;
import de.quavatra.realtime.app.ura.response.UraResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UraMessageResponseProvider implements UraAppClientListener {

  private static final String TAG = UraMessageResponseProvider.class.getSimpleName();


  private UraQuery query = null;

  /**
   * Created with the constructing thread's Looper, so the maintenance pass and its reposts run on
   * that thread.
   */
  private final Handler maintainMessagesHandler = new Handler();

  private boolean receivedMessageFromServer = false;

  private UraAppClient uraClient = null;

  /**
   * Removals work on new copies rather than on the list being iterated, so no list changes during
   * its own loop.
   */
  private ArrayList<UraFlexibleMessageResponse> queuedMessages = new ArrayList<UraFlexibleMessageResponse>();
  private ArrayList<UraFlexibleMessageResponse> displayedMessages = new ArrayList<UraFlexibleMessageResponse>();

  private UraMessageResponseProviderListener listener = null;

  private Context context = null;

  // ======================================================================
  // Constructor
  // ======================================================================

  public UraMessageResponseProvider(Context context) {
    this.context = context;
  }

  // ======================================================================
  // Maintaining
  // ======================================================================

  public void startMaintainingMessages() {
    // Removing pending callbacks first keeps repeated start calls from stacking extra one-second
    // loops.
    stopMaintainingMessages();
    maintainMessagesHandler.postDelayed(repeatMaintainingMessagesRunnable, 1000);
  }

  public void stopMaintainingMessages() {
    try {
      maintainMessagesHandler.removeCallbacks(repeatMaintainingMessagesRunnable);
    } catch (Exception e) {
      if (Log.E) Log.e(TAG, "stopMaintainingMessages()", e);
    }
  }

  /**
   * Merges one message by uuid: an identical copy already queued or displayed is ignored, while a
   * copy with the same uuid but other content is removed and the new one is queued. Example: if
   * displayed message A changes content, the old A leaves display and the new A goes through the
   * queue again.
   */
  private void addMessage(UraFlexibleMessageResponse message) {
    ArrayList<UraFlexibleMessageResponse> newQueuedMessages = new ArrayList<UraFlexibleMessageResponse>(queuedMessages);
    boolean processed = false;
    for (UraFlexibleMessageResponse queuedMessage : queuedMessages) {
      if (queuedMessage.getMessageUuid().equals(message.getMessageUuid())) {
        if (!queuedMessage.equals(message)) {
          // added message has same uuid as a queued message but differs in content, so queued version will be removed from queued message list
          newQueuedMessages.remove(queuedMessage);
        } else {
          processed = true;
        }
        break;
      }
    }

    ArrayList<UraFlexibleMessageResponse> newDisplayedMessages = new ArrayList<UraFlexibleMessageResponse>(displayedMessages);
    for (UraFlexibleMessageResponse displayedMessage : displayedMessages) {
      if (displayedMessage.getMessageUuid().equals(message.getMessageUuid())) {
        if (!displayedMessage.equals(message)) {
          // added message has same uuid as a displayed message but differs in content, so displayed version will be removed from displayed message list
          newDisplayedMessages.remove(displayedMessage);
        } else {
          processed = true;
        }
        break;
      }
    }
    queuedMessages = newQueuedMessages;
    displayedMessages = newDisplayedMessages;

    // New or changed messages run a pass at once, so one whose start time has passed is shown
    // without waiting a second; that pass also posts another delayed run.
    if (!processed) {
      queuedMessages.add(message);
      updateMessageQueues();
    }

  }

  private void updateMessageQueues() {
    ArrayList<UraFlexibleMessageResponse> newQueuedMessages = new ArrayList<UraFlexibleMessageResponse>(queuedMessages);
    boolean queuesChanged = false;
    for (UraFlexibleMessageResponse queuedMessage : queuedMessages) {
      // Each started message moves into display; one that has already expired moves and is removed
      // again in the same pass.
      if (queuedMessage.getStartTime() <= System.currentTimeMillis()) {
        // message can be displayed now
        displayedMessages.add(queuedMessage);
        newQueuedMessages.remove(queuedMessage);
        queuesChanged = true;
      }
    }
    queuedMessages.clear();
    queuedMessages.addAll(newQueuedMessages);

    ArrayList<UraFlexibleMessageResponse> newDisplayedMessages = new ArrayList<UraFlexibleMessageResponse>(displayedMessages);
    for (UraFlexibleMessageResponse displayedMessage : displayedMessages) {
      if (displayedMessage.getExpireTime() <= System.currentTimeMillis()) {
        // message has expired and will be removed from displayedMessages
        newDisplayedMessages.remove(displayedMessage);
        queuesChanged = true;
      }
    }
    displayedMessages = newDisplayedMessages;
    
    // Sorted on every pass, whether or not anything changed.
    Collections.sort(displayedMessages, new MessagePriorityComparator());
    
    // The listener hears only about messages entering display or expiring; a replacement removed
    // in addMessage is reported only if the same pass moves or expires something.
    if (queuesChanged && listener != null) {
      listener.onUpdateDisplayedMessages();
    }

    // Reposting here keeps the once-a-second loop running after each run.
    maintainMessagesHandler.postDelayed(repeatMaintainingMessagesRunnable, 1000);
  }

  private final Runnable repeatMaintainingMessagesRunnable = new Runnable() {

    @Override
    public void run() {
      updateMessageQueues();
    }

  };

  class MessagePriorityComparator implements Comparator<UraFlexibleMessageResponse> {

    @Override
    public int compare(UraFlexibleMessageResponse lhs, UraFlexibleMessageResponse rhs) {
      // Higher priority first: for priorities 2 and 5, compare returns 5 - 2 = 3, so the
      // priority-5 message sorts ahead.
      return rhs.getMessagePriority() - lhs.getMessagePriority();
    }

  }


  // ======================================================================
  // Updates
  // ======================================================================
  
  public void startServerUpdates() {
    receivedMessageFromServer = false;
    // The client is built only once; every call sets the current query again and subscribes, so
    // a start after stopServerUpdates resumes the messages.
    if (uraClient == null) {
      uraClient = new UraAppClient(context);
      uraClient.setListener(this);
    }
    uraClient.setQuery(query, new UraAppClient.OnQueryListener() {
      public void onReadyToStartQuery() {
        uraClient.startSubscribingToQuery();
      }
    });
  }

  
  public void stopServerUpdates() {
    if (uraClient != null) {
      uraClient.stopQuery();
    }
  }

  // ======================================================================
  // UraAppClient interface
  // ======================================================================

  @Override
  public void onReceiveUraResponse(UraResponse response) {
    // Only flexible message responses are merged; other response types are dropped.
    if (response.getResponseType() == UraResponse.FLEXIBLE_MESSAGE_RESPONSE) {
      if (!receivedMessageFromServer) {
        receivedMessageFromServer = true;
      }
      addMessage((UraFlexibleMessageResponse) response);
    }
  }


  @Override
  public void onReceiveEmptyUraResponse() {
    // Calls the listener without a null check, so setListener must be called before server updates
    // start; the same holds for the two failure callbacks below.
    listener.onReceiveEmptyMessageList();
  }


  @Override
  public void onFinishProcessingUraQuery() {
    if (Log.D) Log.d(TAG, "onFinishProcessingUraQuery()");
  }


  @Override
  public void onFailWithoutUraServer() {
    //Wird nicht verwendet.
  }


  @Override
  public void onFailWithoutInternetConnection() {
    //Wird nicht verwendet.
  }


  @Override
  public void onFailGettingResponse() {
    listener.onFailGettingResponse();
  }


  @Override
  public void onFailWithUnknownException(Exception e) {
      listener.onFailWithUnknownException(e);
  }


  // ======================================================================
  // Getter / setter
  // ======================================================================

  public UraQuery getQuery() {
    return query;
  }

  public void setQuery(UraQuery query) {
    this.query = query;
  }

  public UraMessageResponseProviderListener getListener() {
    return listener;
  }

  public void setListener(UraMessageResponseProviderListener listener) {
    this.listener = listener;
  }

  /**
   * Read-only view of the list held at call time; because each pass replaces the list with a new
   * one, a view kept from an earlier call can fall behind.
   */
  public List<UraFlexibleMessageResponse> getDisplayedMessages() {
    return Collections.unmodifiableList(displayedMessages);
  }
  
  /**
   * Works only after startServerUpdates has created the client; before that uraClient is null.
   */
  public String getLastRequestResponseInformation() {
    return uraClient.getLastRequestResponseInformation();
  }

}
