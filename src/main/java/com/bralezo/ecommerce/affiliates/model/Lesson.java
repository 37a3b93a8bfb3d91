package com.bralezo.ecommerce.affiliates.model;

import com.bralezo.ecommerce.affiliates.Log;
import com.bralezo.ecommerce.affiliates.attachmentviewer.model.MediaAttachment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lesson parsed from JSON. "locked" is the configured flag, while isLocked() evaluates the stored
 * conditions at call time.
 */
public class Lesson
{
	public static class Category
	{
		public static final String HEADER = "header";
		public static final String VIDEO = "video";
		public static final String SLIDE_SHOW = "slideshow";
		public static final String TEXT = "text";
		public static final String WEBINAR = "webinar";
		public static final String TEST = "test";
		public static final String VIDEO_BUTTON = "videoButton";
	}

	public static class LockReason
	{
		public static final String PROFILE = "profile";
		public static final String LESSON = "lesson";
		public static final String DATE = "date";
		private static final String TIME = "time";
	}

	/**
	 * Static counter shared by every lesson parsed in the process. It is never reset. The
	 * no-argument constructor does not count, so its lessons keep number 0.
	 */
	private static int lessonCount = 0;
	String title = "";
	String description = "";
	String id = "";
	String category = "";
	int numSlides = 0;
	int lessonNumber = 0;
	boolean locked = false;
	String actionURL = "";
	String buyButton = "";
	String pushContent = "";
	Test test = null;

	private List<String> lockConditions = new ArrayList<String>();
	private Hashtable<String, String> lockData = new Hashtable<String, String>();

	public Lesson(JSONObject lessonData) throws JSONException
	{
		title = lessonData.optString("title", "");
		description = lessonData.optString("description", "");
		id = lessonData.optString("id", "");
		category = lessonData.optString("category", "");
		actionURL = lessonData.optString("actionUrl", "");
		buyButton = lessonData.optString("buyBtn", "");
		pushContent = lessonData.optString("pushContent", "");
		String numSlidesAux = lessonData.optString("numSlides", "0");

		if (category.equals(Lesson.Category.SLIDE_SHOW))
		{
			// Read only for slideshows. A non-numeric value throws NumberFormatException out of
			// the constructor.
			numSlides = Integer.parseInt(numSlidesAux);
		}

		if (!lessonData.optString("locked", "").isEmpty())
		{
			String isLockedStr = lessonData.getString("locked");
			// Only "true", in any case, locks the lesson.
			locked = Boolean.parseBoolean(isLockedStr);

			if (locked)
			{
				// getJSONObject throws JSONException when the settings are absent, so a locked
				// lesson must carry them.
				JSONObject jsLockData = lessonData.getJSONObject("lessonLockSettings");

				if (jsLockData != null)
				{

					try
					{
						// Get and map the lock data.
						JSONArray conditions = jsLockData.getJSONArray("lockedBy");
						for (int i = 0; i < conditions.length(); i++)
						{
							String condition = (String)conditions.get(i);

							// If the type is profile, store the type; else, store the specific data for the lock.
							if (condition.equals(LockReason.PROFILE))
							{
								lockConditions.add(condition);
							}
							else
							{
								// We use the "lock_" string to retrieve the condition's argument from the lesson's JSONObject
								// If the argument exists, then the lesson is locked by it.

								String key = "lock_" + condition;
								// Every argument is stored under "lock_<condition>", which is
								// where getLockedDate, getLessonLockId and getLessonLockTime read
								// it. An empty argument drops the condition.
								String value = jsLockData.optString(key, ""); // Retrieve the condition's argument value from the JSONObject

								// If the lesson is locked by the current condition check, store it.
								if (!value.isEmpty())
								{
									lockConditions.add(condition);
									lockData.put(key, value);
								}
							}
						}
					}
					catch (Exception ex)
					{
						// Assume the lesson is unlocked if any error occurs.
						locked = false;

						// The exception still reaches the caller, so no Lesson is built.
						throw ex;
					}
				}

				// If the lesson does not contain any lock conditions, assume it is unlocked.
				if (lockConditions.size() == 0)
				{
					locked = false;
				}
			}

		}

		// Counts only lessons whose lock data parsed.
		lessonCount++;

		lessonNumber = lessonCount;

		//Parse test
		//Has test data
		if (category.equals(Category.TEST))
		{
			test = new Test(lessonData.optJSONObject("test"));
		}

		Log.Debug("Category: " + category + " title: " + title + " description: " + description + " Id: " + id + " numSlides: " + numSlides);
	}

	public Lesson()
	{
		category = Lesson.Category.HEADER;
	}

	public String getTitle()
	{
		return title;
	}

	public String getThumbUrl()
	{
		return "http://storage.googleapis.com/tarkincommerce/hotmart/verticals/fotografia/images/" + id + "_thumbnail.jpg";
	}


	public String getPosterUrl()
	{
		return "http://storage.googleapis.com/tarkincommerce/hotmart/verticals/fotografia/images/" + id + "_poster.jpg";
	}


	public String getDescription()
	{
		return description;
	}

	public String getId()
	{
		return id;
	}

	public String getCategory()
	{
		return category;
	}

	public String getNumber()
	{
		return "#" + lessonNumber;
	}

	public boolean isLockedByConfig()
	{
		return locked;
	}

	public String getLockedDate()
	{
		return lockData.get("lock_date");
	}


	///
	/// Returns the id of the lesson that must be viewed beforehand.
	///
	public String getLessonLockId()
	{
		return lockData.get("lock_lesson");
	}

	public String getBuyButtonAction()
	{
		return buyButton;
	}

	public String getPushContent()
	{
		return pushContent;
	}

	public Test getTest()
	{
		return test;
	}

	///
	/// Returns the necessary lock time to view the required lesson, if any.
	///
	public long getLessonLockTime()
	{
		int minutes = 0;

		for (String key : lockData.keySet())
		{
			if (key.equals("lock_time"))
			{
				// The value is in minutes, e.g. "90" gives 5,400,000 ms.
				minutes = Integer.parseInt(lockData.get(key));
				break;
			}
		}

		return minutes * 60000L; // Return milliseconds from minutes.
	}

	public String getActionURL()
	{
		return actionURL;
	}

	public String getLockedReason()
	{
		String reason = "";

		// The first condition that currently holds wins, in lockedBy order. An empty result means
		// unlocked.
		for (int i = 0; i < lockConditions.size(); i++)
		{
			// Check specific condition types
			if (CheckCondition(lockConditions.get(i)))
			{
				reason = lockConditions.get(i);
				break;
			}
		}

		return reason;
	}

	public boolean isLocked()
	{
		return !getLockedReason().isEmpty();
	}

	public ArrayList<MediaAttachment> getSlides()
	{
		ArrayList<MediaAttachment> slides = new ArrayList<MediaAttachment>();

		for (int i = 1; i <= numSlides; i++)
		{
			String url = "http://storage.googleapis.com/tarkincommerce/hotmart/verticals/fotografia/images/" + id + "_" + i + ".jpg";

			slides.add(new MediaAttachment(url, MediaAttachment.MIME_PATTERN_IMAGE, null, ""));
		}

		return slides;
	}

	/**
	 * Any condition not matched below, such as "time", never locks.
	 */
	private boolean CheckCondition(String condition)
	{
		boolean locked = false;

		if (condition.equals(LockReason.PROFILE))
		{
			// Locked until the profile is completed
			if (!UserData.Instance().getProfile().Completed())
			{
				locked = true;
			}
			else
			{
				locked = false;
			}
		}
		else if (condition.equals(LockReason.DATE))
		{
			// Check against current time
			Calendar current = Calendar.getInstance();
			Calendar lockedDate = Calendar.getInstance();
			// hh is the hour 1–12, read together with AM/PM. A missing or unparseable date leaves
			// the lesson unlocked.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH);

			try
			{
				lockedDate.setTime(sdf.parse(lockData.get("lock_date")));

				// If the currentDate is before the unlockedDate, then the lesson is still locked.
				if (current.getTimeInMillis() < lockedDate.getTimeInMillis())
				{
					locked = true;
				}
			}
			catch (Exception e) {}
		}
		else if (condition.equals(LockReason.LESSON))
		{
			// Get the lesson that must be viewed beforehand.
			String lessonLockId = lockData.get("lock_lesson");
			// An unknown required lesson does not lock.
			if (UserData.Instance().LessonExists(lessonLockId))
			{
				// Get the time when the required lesson was viewed.
				long viewDate = UserData.Instance().GetVideoDateTime(lessonLockId);
				// -1 is treated as not viewed yet.
				if (viewDate == -1)
				{
					locked = true;
				}
				else
				{
					// Remaining lock time in milliseconds since the required lesson was viewed.
					long timeMillis = getLessonLockTime() - (new Date().getTime() - viewDate);

					if (timeMillis > 0)
					{
						locked = true;
					}
				}
			}
		}

		return locked;
	}
}
