/*
 * Reads and writes stop point rows and a base version row through the Android ContentResolver,
 * turning cursor rows into UraStopInformationResponse objects and those objects back into
 * ContentValues. Every public method first checks the context through hasContext; without one,
 * queries return null and writes do nothing. A data refresh is meant to run in order:
 * beginUpdateTransaction sets the in-progress flag and marks every stop point obsolete;
 * addStopPoint then updates or inserts each incoming stop with the flag cleared;
 * endUpdateTransaction deletes the rows still marked, stores the new base version and clears the
 * in-progress flag.
 */
package de.quavatra.realtime.app.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class StaticMapDataFacadeSync
	{
	private static final String TAG = StaticMapDataFacadeSync.class
			.getName();

	private final Context context;

	/**
	 * Positions of the columns in rows returned with StaticMapData.URA_DATA_PROJECTION;
	 * responseFromCursor reads by position, so these must follow that projection's order.
	 */
	private static final int NAME_COLUMN_INDEX = 0;
	private static final int ID_COLUMN_INDEX = 1;
	private static final int TYPE_COLUMN_INDEX = 2;
	private static final int CODE1_COLUMN_INDEX = 3;
	private static final int CODE2_COLUMN_INDEX = 4;
	private static final int TOWARDS_COLUMN_INDEX = 5;
	private static final int INDICATOR_COLUMN_INDEX = 6;
	private static final int STATE_COLUMN_INDEX = 7;
	private static final int LATITUDE_COLUMN_INDEX = 8;
	private static final int LONGITUDE_COLUMN_INDEX = 9;

	/**
	 * Position of the last update value in rows returned with
	 * StaticMapData.BASE_VERSION_PROJECTION, read by getTimeStamp, while getBaseVersion reads
	 * position 0.
	 */
	private static final int LAST_UPDATE_COLUMN_INDEX = 1;

	private static final String ID_SELECTION = "id = ?";
	/**
	 * Matches the rows that setAllStopPointsToObsolete marked and that addStopPoint has not
	 * written again since.
	 */
	private static final String IS_OBSOLETE_SELECTION = "is_obsolete = 1";

	private static final String LATITUDE_ORDER = "latitude DESC";
	/**
	 * BETWEEN includes both bounds, so a stop lying exactly on an edge of the box is returned.
	 */
	private static final String REGION_SELECTION =
		"latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?";

	private static final String[] IS_OBSOLETE_PROJECTION =
		{"is_obsolete"};

	public StaticMapDataFacadeSync(final Context context)
		{
		this.context = context;
		}

	/**
	 * Returns null without a context, and an empty collection when the provider gives no cursor or
	 * no rows; results run from north to south because of LATITUDE_ORDER.
	 */
	public Collection<UraStopInformationResponse> queryRegion(
			final double minLat,
			final double maxLat,
			final double minLongitude,
			final double maxLongitude)
		{
		if (Log.D)
			{
			Log.d(TAG, "queryRegion()");
			}
		Collection<UraStopInformationResponse> result = null;
		if (hasContext())
			{
			final LinkedList<UraStopInformationResponse> data = 
				new LinkedList<UraStopInformationResponse>();
			final Cursor cursor =
				this.context.getContentResolver().query(
						StaticMapData.STOP_POINTS_CONTENT_URI,
						StaticMapData.URA_DATA_PROJECTION,
						REGION_SELECTION,
						new String[] {Double.valueOf(minLat).toString(),
								Double.valueOf(maxLat).toString(),
								Double.valueOf(minLongitude).toString(),
								Double.valueOf(maxLongitude).toString()},
						LATITUDE_ORDER);
			if (cursor != null)
				{
				// On an empty cursor, moveToFirst leaves it after the last row, so the loop body
				// never runs.
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
					{
					data.add(responseFromCursor(cursor));
					cursor.moveToNext();
					}
				cursor.close();
				}
			result = data;
			}
		return result;
		}

	public List<UraStopInformationResponse> queryString(
			final String queryString)
		{
		if (Log.D)
			{
			Log.d(TAG, "queryString() - queryString: " + queryString);
			}
		ArrayList<UraStopInformationResponse> data = null;
		if (hasContext())
			{
			// The query text is placed inside a quoted SQL literal, so each single quote is
			// doubled; for example O'Neil becomes O''Neil.
			final String selectionString =
				queryString.replace("'", "''");
			final String selectionClause =
				"name LIKE '%" + selectionString + "%'";
			final Cursor cursor =
				this.context.getContentResolver().query(
						StaticMapData.STOP_POINTS_CONTENT_URI,
						StaticMapData.URA_DATA_PROJECTION,
						selectionClause,
						null,
						"name ASC, towards ASC");
			// Sized to the row count so adding the rows never has to grow the list.
			data = new ArrayList<UraStopInformationResponse>(
					cursor != null ? cursor.getCount() : 0);
			if (cursor != null)
				{
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
					{
					data.add(responseFromCursor(cursor));
					cursor.moveToNext();
					}
				cursor.close();
				}
			// names starting with the query come first, then alphabetical order
			Collections.sort(data,
					new Comparator<UraStopInformationResponse>()
						{
						public int compare(UraStopInformationResponse lhs,
								UraStopInformationResponse rhs)
							{
							boolean lhsHasPrefix = beginsWithPrefix(
									lhs.getStopPointName(), queryString);
							boolean rhsHasPrefix = beginsWithPrefix(
									rhs.getStopPointName(), queryString);
							// For the query "park", "Parkway" comes before "Alder Park", and two
							// names in the same group are ordered by case-sensitive compareTo.
							// Collections.sort is stable, so rows with identical names keep the
							// towards order the provider returned.
							if (lhsHasPrefix == rhsHasPrefix)
								{
								return lhs.getStopPointName().compareTo(
										rhs.getStopPointName());
								}
							else
								{
								return lhsHasPrefix ? -1 : 1;
								}
							}

						private boolean beginsWithPrefix(
							final String text,
							final String prefix)
							{
							// Both strings are lowercased with the same default locale, so the
							// prefix test ignores case.
							Locale defaultLocale = Locale.getDefault();
							if (text.toLowerCase(defaultLocale).startsWith(
									prefix.toLowerCase(defaultLocale), 0))
								{
								return true;
								}
							return false;
							}
						});
			}
		return data;
		}

	/**
	 * Returns the value at position 0 of the first base version row, or null when there is no
	 * context, no cursor or no row.
	 */
	public String getBaseVersion()
		{
		if (Log.D)
			{
			Log.d(TAG, "getBaseVersion()");
			}
		String baseVersion = null;
		if (hasContext())
			{
			Cursor cursor = this.context.getContentResolver().query(
					StaticMapData.BASE_VERSIONS_CONTENT_URI,
					StaticMapData.BASE_VERSION_PROJECTION,
					null,
					null,
					null);
			if (cursor != null)
				{
				if (cursor.moveToFirst())
					{
					baseVersion = cursor.getString(0);
					}
				cursor.close();
				}
			}
		return baseVersion;
		}

	/**
	 * Runs the same query as getBaseVersion but reads the last update value from the first row;
	 * null in the same cases.
	 */
	public Long getTimeStamp()
		{
		if (Log.D)
			{
			Log.d(TAG, "getTimeStamp()");
			}
		Long timeStamp = null;
		if (hasContext())
			{
			Cursor cursor =
				this.context.getContentResolver().query(
						StaticMapData.BASE_VERSIONS_CONTENT_URI,
						StaticMapData.BASE_VERSION_PROJECTION,
						null,
						null,
						null);
			if (cursor != null)
				{
				if (cursor.moveToFirst())
					{
					timeStamp = Long.valueOf(cursor.getLong(LAST_UPDATE_COLUMN_INDEX));
					}
				cursor.close();
				}
			}
		return timeStamp;
		}

	/**
	 * The count is above zero only while marked rows remain, meaning an update has begun and some
	 * stops have not been added again or deleted yet.
	 */
	public Boolean containsObsoleteStopPoints()
		{
		if (Log.D)
			{
			Log.d(TAG, "containsObsoleteStopPoints()");
			}
		Boolean containsObsoleteStopPoints = null;
		if (hasContext())
			{
			final Cursor cursor =
				this.context.getContentResolver().query(
						StaticMapData.STOP_POINTS_CONTENT_URI,
						IS_OBSOLETE_PROJECTION,
						IS_OBSOLETE_SELECTION,
						null,
						null);
			containsObsoleteStopPoints =
				Boolean.valueOf(cursor.getCount() > 0);
			cursor.close();
			}
		return containsObsoleteStopPoints;
		}

	/**
	 * The null selection applies the update to every base version row; the value is milliseconds
	 * since the epoch.
	 */
	public void setLastUpdateToNow()
		{
		if (Log.D)
			{
			Log.d(TAG, "setLastUpdateToNow()");
			}
		if (hasContext())
			{
			final ContentValues values = new ContentValues();
			values.put("last_update",
					Long.valueOf(System.currentTimeMillis()));
			this.context.getContentResolver().update(
					StaticMapData.BASE_VERSIONS_CONTENT_URI,
					values,
					null,
					null);
			}
		}

	/**
	 * Setting the flag before marking every row obsolete means a reader can see that the table is
	 * being changed while rows await replacement.
	 */
	public void beginUpdateTransaction()
		{
		if (Log.D)
			{
			Log.d(TAG, "beginUpdateTransaction()");
			}
		setUpdateInProgress(true);
		setAllStopPointsToObsolete();
		}

	private void setUpdateInProgress(final boolean updateInProgress)
		{
		if (Log.D)
			{
			Log.d(TAG, "setUpdateInProgress()");
			}
		if (hasContext())
			{
			final ContentValues values = new ContentValues();
			values.put("update_in_progress",
					Boolean.valueOf(updateInProgress));
			this.context.getContentResolver().update(
					StaticMapData.BASE_VERSIONS_CONTENT_URI,
					values,
					null,
					null);
			}
		}

	private void setAllStopPointsToObsolete()
		{
		if (Log.D)
			{
			Log.d(TAG, "setAllStopPointsToObsolete()");
			}
		if (hasContext())
			{
			final ContentValues values = new ContentValues();
			values.put("is_obsolete", Long.valueOf(1));
			this.context.getContentResolver().update(
					StaticMapData.STOP_POINTS_CONTENT_URI,
					values,
					null,
					null);
			}
		}

	/**
	 * The lookup returns null without a context, and then nothing is written. The choice between
	 * update and insert is made on the stop id, so a stop seen again clears its obsolete mark
	 * instead of becoming a duplicate row.
	 */
	public void addStopPoint(final UraStopInformationResponse stopInformation)
		{
		if (Log.V)
			{
			Log.v(TAG, "addStopPoint()");
			}
		final Boolean containsStopPoint =
			containsStopPoint(stopInformation);
		if (hasContext() && containsStopPoint != null)
			{
			if (containsStopPoint.booleanValue())
				{
				updateStopPoint(stopInformation);
				}
			else
				{
				insertStopPoint(stopInformation);
				}
			}
		}

	private Boolean containsStopPoint(
		final UraStopInformationResponse stopInformation)
		{
		if (Log.V)
			{
			Log.v(TAG, "containsStopPoint()");
			}
		Boolean hasStopPoint = null;
		if (hasContext())
			{
			final Cursor cursor =
				this.context.getContentResolver().query(
						StaticMapData.STOP_POINTS_CONTENT_URI,
						StaticMapData.URA_DATA_PROJECTION,
						ID_SELECTION,
						new String[] {stopInformation.getStopId()},
						"name ASC, towards ASC");
			hasStopPoint = Boolean.valueOf(cursor.getCount() > 0);
			cursor.close();
			}
		return hasStopPoint;
		}

	/**
	 * Overwrites every field of the rows with this id and sets is_obsolete to 0.
	 */
	private void updateStopPoint(
		final UraStopInformationResponse stopInformation)
		{
		if (Log.V)
			{
			Log.v(TAG, "updateStopPoint()");
			}
		if (hasContext())
			{
			final ContentValues values =
				nonObsoleteContentValuesFromStopInfo(stopInformation);
			this.context.getContentResolver().update(
					StaticMapData.STOP_POINTS_CONTENT_URI,
					values,
					ID_SELECTION,
					new String[] {stopInformation.getStopId()});
			}
		}

	private void insertStopPoint(
		final UraStopInformationResponse stopInformation)
		{
		if (Log.V)
			{
			Log.v(TAG, "insertStopPoint()");
			}
		if (hasContext())
			{
			final ContentValues values =
				nonObsoleteContentValuesFromStopInfo(stopInformation);
			this.context.getContentResolver().insert(
					StaticMapData.STOP_POINTS_CONTENT_URI,
					values);
			}
		}

	/**
	 * Deleting comes first so that only stops added since beginUpdateTransaction remain when the
	 * new version is recorded and the in-progress flag is cleared.
	 */
	public void endUpdateTransaction(final String baseVersion)
		{
		if (Log.D)
			{
			Log.d(TAG, "endUpdateTransaction()");
			}
		deleteObsoleteStopPoints();
		setBaseVersion(baseVersion);
		setUpdateInProgress(false);
		}

	private void deleteObsoleteStopPoints()
		{
		if (Log.D)
			{
			Log.d(TAG, "deleteObsoleteStopPoints()");
			}
		if (hasContext())
			{
			this.context.getContentResolver().delete(
					StaticMapData.STOP_POINTS_CONTENT_URI,
					IS_OBSOLETE_SELECTION,
					null);
			}
		}

	/**
	 * Writes the version into the name column of every base version row.
	 */
	private void setBaseVersion(final String baseVersion)
		{
		if (Log.D)
			{
			Log.d(TAG, "setBaseVersion() - baseVersion: " + baseVersion);
			}
		if (hasContext())
			{
			final ContentValues values = new ContentValues();
			values.put("name",
					baseVersion);
			this.context.getContentResolver().update(
					StaticMapData.BASE_VERSIONS_CONTENT_URI,
					values,
					null,
					null);
			}
		}

	/**
	 * Reads the row the cursor is on now; the caller has to position the cursor and advance it.
	 */
	private static
		UraStopInformationResponse
		responseFromCursor(final Cursor cursor)
		{
		if (Log.V)
			{
			Log.v(TAG, "UraStopInformationResponse()");
			}
		final UraStopInformationResponse stopInformation =
			new UraStopInformationResponse();
		stopInformation.setStopPointName(cursor
				.getString(NAME_COLUMN_INDEX));
		stopInformation.setStopId(cursor.getString(ID_COLUMN_INDEX));
		stopInformation.setStopPointType(cursor
				.getString(TYPE_COLUMN_INDEX));
		stopInformation.setStopCode1(cursor
				.getString(CODE1_COLUMN_INDEX));
		stopInformation.setStopCode2(cursor
				.getString(CODE2_COLUMN_INDEX));
		stopInformation.setTowards(cursor
				.getString(TOWARDS_COLUMN_INDEX));
		stopInformation.setStopPointIndicator(cursor
				.getString(INDICATOR_COLUMN_INDEX));
		stopInformation.setStopPointState(cursor
				.getInt(STATE_COLUMN_INDEX));
		stopInformation.setLatitude(cursor
				.getDouble(LATITUDE_COLUMN_INDEX));
		stopInformation.setLongitude(cursor
				.getDouble(LONGITUDE_COLUMN_INDEX));
		return stopInformation;
		}

	/**
	 * Clearing is_obsolete is what lets a written row survive deleteObsoleteStopPoints.
	 */
	private static
		ContentValues
		nonObsoleteContentValuesFromStopInfo(
				final UraStopInformationResponse stopInformation)
		{
		if (Log.V)
			{
			Log.v(TAG, "nonObsoleteContentValuesFromStopInfo()");
			}
		final ContentValues values =
			contentValuesFromStopInfo(stopInformation);
		values.put("is_obsolete", Long.valueOf(0));
		return values;
		}

	private static
		ContentValues
		contentValuesFromStopInfo(
				final UraStopInformationResponse stopInformation)
		{
		if (Log.V)
			{
			Log.v(TAG, "contentValuesFromStopInfo()");
			}
		// Capacity 11 covers the ten stop fields set here plus the is_obsolete value added by
		// nonObsoleteContentValuesFromStopInfo.
		final ContentValues values = new ContentValues(11);
		values.put("name",
				stopInformation.getStopPointName());
		values.put("id",
				stopInformation.getStopId());
		values.put("type",
				stopInformation.getStopPointType());
		values.put("code1", stopInformation
				.getStopCode1());
		values.put("code2", stopInformation
				.getStopCode2());
		values.put("towards", stopInformation
				.getTowards());
		values.put("indicator", stopInformation
				.getStopPointIndicator());
		values.put("state", Integer
				.valueOf(stopInformation.getStopPointState()));
		values.put("latitude", Double
				.valueOf(stopInformation.getLatitude()));
		values.put("longitude", Double
				.valueOf(stopInformation.getLongitude()));
		return values;
		}

	/**
	 * Returns the first row matching the id, or null when nothing matches. String.valueOf turns a
	 * null id into the text "null".
	 */
	public UraStopInformationResponse getStopInfo(final String id)
		{
		if (Log.V)
			{
			Log.v(TAG, "getStopInfo() - stopId: " + id);
			}
		UraStopInformationResponse info = null;
		if (hasContext())
			{
			final Cursor cursor =
				this.context.getContentResolver().query(
						StaticMapData.STOP_POINTS_CONTENT_URI,
						StaticMapData.URA_DATA_PROJECTION,
						ID_SELECTION,
						new String[] {String.valueOf(id)},
						"name ASC, towards ASC");
			if (cursor != null)
				{
				cursor.moveToFirst();
				if (!cursor.isAfterLast())
					{
					info = responseFromCursor(cursor);
					}
				cursor.close();
				}
			}
		return info;
		}

	/**
	 * Returns null without a context and 0 when the provider returns no cursor; the null
	 * projection asks for all columns.
	 */
	public Integer getStopInfoCount()
		{
		if (Log.V)
			{
			Log.v(TAG, "getStopInfoCount()");
			}

		Integer count = null;
		if (hasContext())
			{
			final Cursor cursor =
				this.context.getContentResolver().query(
						StaticMapData.STOP_POINTS_CONTENT_URI,
						null,
						null,
						null,
						"name ASC, towards ASC");
			if (cursor != null)
				{
				count = Integer.valueOf(cursor.getCount());
				cursor.close();
				}
			else
				{
				count = Integer.valueOf(0);
				}
			}
		return count;
		}

	public ArrayList<UraStopInformationResponse> getAllStopPoints()
		{
		if (Log.V)
			{
			Log.v(TAG, "getAllStopPoints()");
			}
		ArrayList<UraStopInformationResponse> stopPoints = null;
		if (hasContext())
			{
			stopPoints = new ArrayList<UraStopInformationResponse>();
			final Cursor cursor =
				this.context.getContentResolver().query(
						StaticMapData.STOP_POINTS_CONTENT_URI,
						StaticMapData.URA_DATA_PROJECTION,
						null,
						null,
						null);
			// The do-while loop reads a row before it tests for one, so an empty cursor has to be
			// excluded first.
			if (cursor != null && cursor.getCount() != 0)
				{
				cursor.moveToFirst();
				do
					{
					stopPoints.add(responseFromCursor(cursor));
					} while (cursor.moveToNext());
				}
			if (cursor != null)
				{
				cursor.close();
				}
			}
		return stopPoints;
		}

	/**
	 * The context field is final, so this result stays the same for the life of the object; a
	 * missing context is logged as a warning on every call.
	 */
	private boolean hasContext()
		{
		final boolean hasContext = this.context != null;
		if (Log.V)
			{
			Log.v(TAG, "hasContext(): " + hasContext);
			}
		if (!hasContext && Log.W)
			{
			Log.w(TAG,
					"hasContext() - Facade does not have a valid context.");
			}
		return hasContext;
		}
	}
