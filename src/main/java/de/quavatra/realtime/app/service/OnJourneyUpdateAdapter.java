/*
 * Gives every callback of JourneyUpdateServiceFacade.OnJourneyUpdateListener an empty body. A
 * listener can subclass this class and override only the events it needs, and any callback left
 * alone silently ignores its event.
 */
package de.quavatra.realtime.app.service;

import de.quavatra.realtime.app.delegate.JourneyInstruction;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.response.data.JourneyWrapperResults;

//callback class whose methods are noop, that implements JourneyUpdateServiceFacade.OnJourneyUpdateListener to extend it.
public class OnJourneyUpdateAdapter implements JourneyUpdateServiceFacade.OnJourneyUpdateListener
{
	@Override
	public void onBeginJourneyUpdate(JourneyWrapper journeyWrapper)
	{
		//noop
	}

	@Override
	public void onJourneyUpdate(JourneyWrapper journeyWrapper)
	{
		//noop
	}

	@Override
	public void onEmptyJourneyUpdate(JourneyWrapper journeyWrapper)
	{
		//noop
	}

	@Override
	public void onJourneyUpdateFailWithoutUraServer(JourneyWrapper journeyWrapper)
	{
		//noop
	}

	@Override
	public void onJourneyUpdateFailWithoutInternetConnection(JourneyWrapper journeyWrapper)
	{
		//noop
	}

	@Override
	public void onJourneyUpdateFailUnknownCause(JourneyWrapper journeyWrapper)
	{
		//noop
	}

	@Override
	public void onJourneyUpdateFailGettingPredictions(JourneyWrapper journeyWrapper)
	{
		//noop
	}

	/**
	 * Both the journey and its alternatives are dropped here. A subclass must override this to see
	 * the alternatives at all.
	 */
	@Override
	public void onJourneyAlternativesUpdate(JourneyWrapper journeyWrapper, JourneyWrapperResults alternatives)
	{
		//noop
	}

	/**
	 * Keeps no reference to the given wrapper. A subclass that needs the current active journey
	 * has to override this and store the wrapper itself.
	 */
	@Override
	public void onChangeActiveJourney(JourneyWrapper activeJourneyWrapper)
	{
		//noop
	}

	@Override
	public void onNextInstructionUpdate(JourneyInstruction nextInstruction)
	{
		//noop
	}

	@Override
	public void onJourneyStatusDisturbed(JourneyWrapper journeyWrapper)
	{
		//noop
	}

	@Override
	public void onJourneyStatusUnknownId(JourneyWrapper journeyWrapper)
	{
		//noop
	}
}
