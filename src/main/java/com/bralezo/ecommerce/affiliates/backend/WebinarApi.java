package com.bralezo.ecommerce.affiliates.backend;

import android.os.StrictMode;

import com.bralezo.ecommerce.affiliates.Log;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.model.UserData;

import java.io.BufferedReader;
import java.io.IOError;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps two form-encoded POST calls to the webinar service. It caches each webinar's schedules in
 * static maps keyed by webinar id, and GetWebinarDate fetches an id only when it is not cached
 * yet.
 */
public class WebinarApi
{
	// Webinar api request webinar date service url template
	private static final String WEBINAR_API_REQUEST_URL = "https://webinarjam.genndi.com/api/everwebinar/webinar";
	// Webinar api request webinar date service post data template
	private static final String REQUEST_TEMPLATE = "api_key=%s&webinar_id=%s&timezone=%s&real_dates=1";

	// Webinar api register webinar service url template
	private static final String WEBINAR_API_REGISTER_URL = "https://webinarjam.genndi.com/api/everwebinar/register";
	// Webinar api register webinar service post data template
	private static final String REGISTER_TEMPLATE = "api_key=%s&webinar_id=%s&first_name=%s&email=%s&schedule=%s&timezone=%s";

	// Just in time registration type text
	private static final String WEBINAR_JUST_IN_TIME = "jot";

	private static final String JSO_SCHEDULE = "schedule";
	private static final String JSO_DATE = "date";

	// Training webinar date format
	public static final String FULL_DATE_FORMAT = "EEEE dd MMM hh:mm a";

	// Data format patterns
	private static final String PATTERN_CERTAIN_DATE = "E, dd MMM hh:mm a";
	/**
	 * Matches text such as "Every Mon, 07:00 PM". The literal words must appear exactly.
	 */
	private static final String PATTERN_CERTAIN_DAY = "'Every 'E, hh:mm a";
	/**
	 * Matches text such as "Every Day, 07:00 PM".
	 */
	private static final String PATTERN_EVERY_DAY = "'Every Day,' hh:mm a";

	// Hash maps to save webinar schedules
	private static HashMap<String, HashMap<String, String>> schedules = new HashMap<String, HashMap<String, String>>();
	/**
	 * Keeps schedule ids in the order the API returned them, because HashMap has no order.
	 * GetScheduleFromIndex and the arrays from GetWebinarDatesFromAPI index through this list, so
	 * both maps are always written together.
	 */
	private static HashMap<String, ArrayList<String>> schedulesIdxOrder = new HashMap<String, ArrayList<String>>();

	/**
	 * Returns the parsed response. Returns null when the request throws or the status is not 200,
	 * so callers must handle null.
	 */
	private static JSONObject RequestWebinarInfo(String webinar)
	{
		JSONObject result = null;

		// Allow network access on the calling thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// The relaxed policy stays on this thread after the call returns.
		StrictMode.setThreadPolicy(policy);

		try
		{
			// Get the api key from user profile properties
			String apiKey = UserData.Instance().GetConfigOptionString("WEBINAPP", "apiKey");

			// Time zone needed to get the correct time from the web service
			SimpleDateFormat sdf = new SimpleDateFormat("z", Locale.getDefault());
			// The formatter uses its own default zone, so the calendar's GMT zone does not change
			// the text. The value is the device zone's short name, form-encoded.
			String gmt = URLEncoder.encode(sdf.format(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime()), "UTF-8");

			// Format the post data string to send to the service
			String requestBody = String.format(REQUEST_TEMPLATE, apiKey, webinar, gmt);

			URL requestUrl = new URL(WEBINAR_API_REQUEST_URL);
			HttpsURLConnection requestConnection = (HttpsURLConnection) requestUrl.openConnection();
			requestConnection.setConnectTimeout(5000);
			requestConnection.setDoInput(true);
			requestConnection.setDoOutput(true);
			requestConnection.setRequestMethod("POST");

			// Get the post data
			byte[] data = Utils.S2B(requestBody);
			// getOutputStream opens the connection, so the body is already sent when connect()
			// runs.
			requestConnection.getOutputStream().write(data);
			requestConnection.getOutputStream().flush();
			requestConnection.connect();
			int responseCode = requestConnection.getResponseCode();
			requestConnection.getResponseMessage();

			// Any other status leaves result null and the body unread.
			if (responseCode == HttpsURLConnection.HTTP_OK)
			{
				// Success request
				// Use the string builder for save the response stream
				BufferedReader br = new BufferedReader(new InputStreamReader(requestConnection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null)
				{
					// Lines are rejoined with "\n". JSON parsing ignores whitespace between
					// tokens.
					sb.append(line + "\n");
				}
				br.close();

				try
				{
					// Parse string to json
					result = new JSONObject(sb.toString());
				}
				catch (IOError ex)
				{
					// A malformed body raises JSONException, which the outer handler catches, so
					// the result is also null.
					Log.Error("Error parsing webinar request ", ex);
				}
			}

			// Close the connection
			requestConnection.disconnect();
		}
		catch (Exception ex)
		{
			Log.Error("Request Webinar error: ", ex);
		}
		return result;
	}

	/**
	 * Registers the profile's "name" and "mail" for one schedule. Returns true whenever the status
	 * is 200, even if reading the reply fails afterwards.
	 */
	public static boolean RegisterWebinar(String webinarID, String schedule)
	{
		int responseCode = 0;
		try
		{
			//TimeZone
			SimpleDateFormat sdf = new SimpleDateFormat("z", Locale.getDefault());
			String gmt = URLEncoder.encode(sdf.format(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime()), "UTF-8");

			// Get the api key from user profile properties
			String apiKey = UserData.Instance().GetConfigOptionString("WEBINAPP", "apiKey");

			String requestBody = String.format(REGISTER_TEMPLATE, apiKey, webinarID,
					URLEncoder.encode(UserData.Instance().getProfile().getProperty("name"), "UTF-8"), URLEncoder.encode(UserData.Instance().getProfile().getProperty("mail"), "UTF-8"), schedule, gmt);

			// Just in time webinars also ask for the real dates
			if (schedule.equals(WEBINAR_JUST_IN_TIME))
			{
				// Only the "jot" schedule asks for real dates.
				requestBody += "&real_dates=1";
			}

			URL requestUrl = new URL(WEBINAR_API_REGISTER_URL);
			HttpsURLConnection requestConnection = (HttpsURLConnection) requestUrl.openConnection();
			requestConnection.setConnectTimeout(5000);
			requestConnection.setDoInput(true);
			requestConnection.setDoOutput(true);

			byte[] data = Utils.S2B(requestBody);
			requestConnection.setRequestMethod("POST");
			requestConnection.getOutputStream().write(data);
			requestConnection.getOutputStream().flush();
			requestConnection.connect();

			responseCode = requestConnection.getResponseCode();
			requestConnection.getResponseMessage();

			if (responseCode == HttpsURLConnection.HTTP_OK)
			{
				// Success request
				// Use the string builder for save the response stream
				BufferedReader br = new BufferedReader(new InputStreamReader(requestConnection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				br.close();

				try
				{
					// Parse string to json
					JSONObject jso = new JSONObject(sb.toString()).getJSONObject("user");
					String url = jso.getString("live_room_url");
					String replayUrl = jso.getString("replay_room_url");
					// Save webinar url to user profile properties
					UserData.Instance().SaveWebinarUrl(webinarID, url);
					UserData.Instance().SaveReplayUrl(webinarID, replayUrl);

					Calendar date = GetWebinarDate(webinarID, schedule);
					Log.Debug("WEBINAR CALENDAR " + (date != null ? date.getTime().toString() : null));
					long timestamp = date != null ? date.getTimeInMillis() : 0;

					if (timestamp != 0)
					{
						// Save webinar timestamp to user profile properties
						UserData.Instance().SaveWebinarTimestamp(webinarID, timestamp);
					}
				}
				catch (IOError ex)
				{
					Log.Error("Error parsing webinar request ", ex);
				}
			}
			// Close the connection
			requestConnection.disconnect();
		}
		catch (Exception ex)
		{
			Log.Error("Webinar Register error ", ex);
		}

		return (responseCode == HttpsURLConnection.HTTP_OK);
	}

	// Use the schedules hash map for get the real date of just in time webinar type. Time zone is included.

	public static Calendar GetWebinarDate(String pWebinarId, String pSchedule)
	{
		// A failed fetch leaves no entry for this id. The lookup below then throws, and null is
		// returned.
		if (!schedules.containsKey(pWebinarId))
		{
			GetWebinarDatesFromAPI(pWebinarId);
		}

		Calendar nextWebinarDate = null;

		try
		{
			DateFormat df = new SimpleDateFormat(PATTERN_CERTAIN_DATE, Locale.ENGLISH);
			String nextWebinarDateString = "";

			// Stops at the first id equal to pSchedule. When none matches, the string stays empty
			// and the parse below fails.
			for (int i = 0; nextWebinarDateString.equals("") && i < schedules.get(pWebinarId).size(); i++)
			{
				String idx = schedulesIdxOrder.get(pWebinarId).get(i);
				if (idx.equals(pSchedule))
				{
					nextWebinarDateString = schedules.get(pWebinarId).get(idx);
				}
			}

			// This is set before parsing, but an unmatched or non-date schedule returns null.
			nextWebinarDate = Calendar.getInstance();
			Calendar aux = Calendar.getInstance();

			// Only hour and minute are kept. The date is today, moved to tomorrow when that time
			// is not in the future. For example, at 18:30 a schedule at 18:30 gives tomorrow, and
			// a schedule at 18:31 gives today.
			aux.setTime(df.parse(nextWebinarDateString));
			nextWebinarDate.set(Calendar.HOUR_OF_DAY, aux.get(Calendar.HOUR_OF_DAY));
			nextWebinarDate.set(Calendar.MINUTE, aux.get(Calendar.MINUTE));
			nextWebinarDate.set(Calendar.SECOND, 0);

			//Check if must add extra day
			int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			int currentMinutes = Calendar.getInstance().get(Calendar.MINUTE);
			int scheduleHour = nextWebinarDate.get(Calendar.HOUR_OF_DAY);
			int scheduleMinutes = nextWebinarDate.get(Calendar.MINUTE);

			if (currentHour >= scheduleHour)
			{
				if (currentHour != scheduleHour || currentMinutes >= scheduleMinutes)
				{
					nextWebinarDate.add(Calendar.DATE, 1);
				}
			}

		}
		catch (Exception ex) { nextWebinarDate = null; }

		return nextWebinarDate;
	}

	/**
	 * Returns one Calendar per distinct schedule id, in API order. An entry is null when no
	 * pattern matches its text. The whole result is null when the request or JSON fails, and then
	 * the cache is left unchanged.
	 */
	public static Calendar[] GetWebinarDatesFromAPI(String pWebinarId)
	{
		Calendar[] result = null;

		JSONObject object = RequestWebinarInfo(pWebinarId);

		try
		{
			JSONObject webinar = object.getJSONObject("webinar");
			JSONArray jsaSchedules = webinar.getJSONArray("schedules");

			HashMap<String, String> apiSchedules = new HashMap<String, String>();
			ArrayList<String> idxOrder = new ArrayList<String>();

			for (int i = 0; i < jsaSchedules.length(); i++)
			{
				String idx = jsaSchedules.getJSONObject(i).getString(JSO_SCHEDULE);
				String date = jsaSchedules.getJSONObject(i).getString(JSO_DATE);
				// For duplicate schedule ids the first date wins.
				if (!idxOrder.contains(idx))
				{
					idxOrder.add(idx);
					apiSchedules.put(idx, date);
				}
			}

			// Replaces any earlier cache for this webinar.
			schedules.put(pWebinarId, apiSchedules);
			schedulesIdxOrder.put(pWebinarId, idxOrder);

			int length = schedules.get(pWebinarId).size();

			Calendar[] dates = new Calendar[length];

			for (int i = 0; i < length; i++)
			{
				String idx = schedulesIdxOrder.get(pWebinarId).get(i);
				// Patterns are tried from most to least specific: fixed date, then weekly, then
				// daily.
				Calendar calendar = parseDeterminedDate(schedules.get(pWebinarId).get(idx));
				if (calendar == null)
				{
					calendar = parseDayOfWeek(schedules.get(pWebinarId).get(idx));
				}
				if (calendar == null)
				{
					calendar = parseEveryDay(schedules.get(pWebinarId).get(idx));
				}
				dates[i] = calendar;
			}
			result = dates;
		}
		catch (Exception ex)
		{
			Log.Error("Error dates from api", ex);
		}

		return result;
	}

	/**
	 * Returns "" for a webinar never fetched. The index must fall inside the last fetched list,
	 * otherwise IndexOutOfBoundsException is thrown.
	 */
	public static String GetScheduleFromIndex(String pWebinarId, int index)
	{
		String schedule = "";

		if (schedules.containsKey(pWebinarId))
		{
			schedule = schedulesIdxOrder.get(pWebinarId).get(index);
		}

		return schedule;
	}

	private static Calendar parseDeterminedDate(String date)
	{
		return parseDate(date, PATTERN_CERTAIN_DATE);
	}

	private static Calendar parseDayOfWeek(String date)
	{
		Calendar calendar = parseDate(date, PATTERN_CERTAIN_DAY);

		if (calendar != null)
		{
			// Moves the parsed weekday and time into the current month and week. The moment is
			// pushed one week later when it is earlier in the year than now, or the same day at an
			// equal or earlier hour and minute.
			calendar.set(Calendar.WEEK_OF_MONTH, Calendar.getInstance().get(Calendar.WEEK_OF_MONTH));
			calendar.set(Calendar.MONTH, Calendar.getInstance().get(Calendar.MONTH));

			//Check if must add extra week
			int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			int currentMinutes = Calendar.getInstance().get(Calendar.MINUTE);
			int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			int scheduleHour = calendar.get(Calendar.HOUR_OF_DAY);
			int scheduleMinutes = calendar.get(Calendar.MINUTE);
			int scheduleDay = calendar.get(Calendar.DAY_OF_YEAR);

			if (currentDay >= scheduleDay)
			{
				if (currentDay != scheduleDay || currentHour >= scheduleHour)
				{
					if (currentDay != scheduleDay || currentHour != scheduleHour || currentMinutes >= scheduleMinutes)
					{
						calendar.add(Calendar.WEEK_OF_MONTH, 1);
					}
				}
			}
		}

		return calendar;

	}

	private static Calendar parseEveryDay(String date)
	{
		Calendar calendar = parseDate(date, PATTERN_EVERY_DAY);

		if (calendar != null)
		{
			// Puts the daily time on today and adds a day once that minute has been reached.
			calendar.set(Calendar.DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));

			//Check if must add extra day
			int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			int currentMinutes = Calendar.getInstance().get(Calendar.MINUTE);
			int scheduleHour = calendar.get(Calendar.HOUR_OF_DAY);
			int scheduleMinutes = calendar.get(Calendar.MINUTE);

			if (currentHour >= scheduleHour)
			{
				if (currentHour != scheduleHour || currentMinutes >= scheduleMinutes)
				{
					calendar.add(Calendar.DAY_OF_YEAR, 1);
				}
			}
		}

		return calendar;
	}

	/**
	 * Returns null when the text does not match the pattern. The text carries no year, so the
	 * current year is forced. Locale.ENGLISH keeps day and month names matching regardless of the
	 * device language.
	 */
	private static Calendar parseDate(String date, String pattern)
	{
		Calendar aux = null;

		try // Validate the parse date to calendar object, if not, return null
		{
			DateFormat df = new SimpleDateFormat(pattern, Locale.ENGLISH);
			Date dt = df.parse(date);
			aux = Calendar.getInstance();
			aux.setTime(dt);
			aux.set(Calendar.SECOND, 0);
			aux.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
		}
		catch (Exception ex) {}

		return aux;
	}
}
