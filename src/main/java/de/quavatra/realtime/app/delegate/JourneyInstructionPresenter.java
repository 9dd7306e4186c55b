package de.quavatra.realtime.app.delegate;

import android.content.Context;

/**
 * This {@link JourneyInstructionPresenter} class is an abstraction for
 * activity instances to handle journey planning and the on-the-train
 * experience.
 */
public abstract class JourneyInstructionPresenter {

    /**
     * The {@link Context} for the activity implementing this class.
     */
    protected Context context;

    /**
     * Preparing the next journey which is maybe not in progress now.
     * 
     * @param journeyInstruction
     *            The journey instruction for the next trigger.
     */
    public abstract void onTriggerNextJourneyStart(
            JourneyInstruction journeyInstruction);

    /**
     * Dispatches a journey instruction to the handler matching its type.
     * 
     * @param journeyInstruction
     *            The journey instruction for the next trigger.
     */
    public void onTriggerInstruction(final JourneyInstruction journeyInstruction) {
        // Switching on a null type throws a NullPointerException, so every instruction passed here
        // needs a type set. onTriggerNextJourneyStart is not reached from this dispatch. A new
        // enum constant needs its own case here, or it is dropped without any callback.
        switch (journeyInstruction.getType()) {
        case JOURNEY_START:
            onJourneyStartImminent(journeyInstruction);
            break;
        case BOARDING:
            onBoardingImminent(journeyInstruction);
            break;
        case DISEMBARK:
            onExitImminent(journeyInstruction);
            break;
        case DONE:
            onJourneyTerminated(journeyInstruction);
            break;
        case UPDATE:
            onJourneyElementActive(journeyInstruction);
            break;
        case TRANSFER:
            onTransferImminent(journeyInstruction);
            break;
        // UNDEFINED and any other type without a case end here and are ignored silently.
        default:
            break;
        }
    }

    /**
     * The event of the passenger arriving at the starting station of the
     * <code>nextElement</code>.
     * 
     * @param journeyInstruction
     *            The journey instruction for the next trigger.
     */
    protected abstract void onJourneyStartImminent(
            JourneyInstruction journeyInstruction);

    /**
     * The event of the passenger boarding either a ship, airplane, bus, car,
     * tram, or train.
     * 
     * @param journeyInstruction
     *            The journey instruction for the next trigger.
     */
    protected abstract void onBoardingImminent(
            JourneyInstruction journeyInstruction);

    /**
     * The event of the passenger disembarking either a ship, airplane, bus,
     * car, tram, or train.
     * 
     * @param journeyInstruction
     *            The journey instruction for the next trigger.
     */
    protected abstract void onExitImminent(
            JourneyInstruction journeyInstruction);

    /**
     * Transferring journey elements.
     * 
     * @param journeyInstruction
     *            The journey instruction for the next trigger.
     */
    protected abstract void onTransferImminent(
            JourneyInstruction journeyInstruction);

    /**
     * The event of the passenger arriving at the final destination of the
     * journey.
     * 
     * @param journeyInstruction
     *            The journey instruction for the next trigger.
     */
    protected abstract void onJourneyTerminated(
            JourneyInstruction journeyInstruction);

    /**
     * Periodic updates of the current journey element.
     * 
     * @param journeyInstruction
     *            The journey instruction for the next trigger.
     */
    protected abstract void onJourneyElementActive(
            JourneyInstruction journeyInstruction);
}
