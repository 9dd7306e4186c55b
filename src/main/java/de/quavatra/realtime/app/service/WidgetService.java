/*
 * Android binds this service to fill the bookmark widget's list, and the factory it returns builds
 * the rows.
 */
package de.quavatra.realtime.app.service;

import android.content.Intent;
import android.widget.RemoteViewsService;

import de.quavatra.realtime.app.viewmodel.BookmarkRemoteViewsServiceFactory;

/**
 * Supplies the rows of the bookmark widget's list.
 */
public class WidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Each call creates a new factory and passes it the intent that bound the service.
		return new BookmarkRemoteViewsServiceFactory(getApplicationContext(), intent);
	}
}
