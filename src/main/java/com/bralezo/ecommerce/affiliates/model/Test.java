/*
 * Builds a quiz from JSON. The constructor reads the message, type, button text and feedback flag,
 * turns each entry of the questions array into a Question, and copies the test-level repeat
 * values. Each Question pairs its points and repeat values with its answers by index. Getters
 * return the stored lists themselves, and any field the JSON did not fill keeps its default or
 * stays null.
 */
package com.bralezo.ecommerce.affiliates.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Test
{

	//Data keys
	private static class Keys
	{
		public static final String MESSAGE = "message";
		public static final String TYPE = "type";
		public static final String QUESTIONS = "questionsData";
		public static final String QUESTION = "question";
		public static final String COMPLETE_BTN_TEXT = "completeBtnText";
		public static final String SEND_FEEDBACK = "sendFeedback";
		public static final String ANSWERS = "answers";
		public static final String SOLUTION = "solution";
		public static final String POINTS = "points";
		public static final String REPEAT_VALUES = "repeatValues";
		public static final String REPEAT_VALUES_DATA = "repeatValuesData";
	}

	/**
	 * These are the possible values for the test type, but the constructor stores whatever text
	 * arrives without checking it against them.
	 */
	public static class Type
	{
		public static final String POINTS = "points";
		public static final String SOLUTION = "solution";
		public static final String REPEAT = "repeat";
	}

	//
	//  Exam Question
	//
	public class Question
	{
		private String question = "";
		private ArrayList<String> answers;
		private ArrayList<Integer> points;
		/**
		 * -1 means the JSON gave no usable solution index.
		 */
		private int solution = -1;
		private ArrayList<String> repeatValues;


		public Question(JSONObject questionData)
		{
			question = questionData.optString(Keys.QUESTION, "");

			// Without "answers", the question gets no answers.
			JSONArray answersData = questionData.optJSONArray(Keys.ANSWERS);
			if (answersData == null) answersData = new JSONArray();

			if (answersData != null)
			{

				answers = new ArrayList<String>();

				for (int i = 0; i < answersData.length(); i++)
				{
					try
					{
						answers.add(answersData.getString(i));
					}
					catch (Exception ex) {}
				}
			}

			JSONArray pointsData = questionData.optJSONArray(Keys.POINTS);

			points = new ArrayList<Integer>();

			// The loop runs over the answer count, not the points count. With no "points" array,
			// each answer gets 0, so three answers give [0,0,0]. A missing or non-integer entry
			// throws at that index and is skipped, so the list can end up shorter than answers.
			for (int i = 0; i < answersData.length(); i++)
			{
				try
				{
					if (pointsData != null)
					{
						points.add(pointsData.getInt(i));
					}
					else
					{
						points.add(0);
					}
				}
				catch (Exception ex) {}
			}

			solution = questionData.optInt(Keys.SOLUTION, -1);

			JSONArray repeatValuesData = questionData.optJSONArray(Keys.REPEAT_VALUES);

			repeatValues = new ArrayList<String>();

			// This uses the same index pairing as points. With no array, each answer gets an empty
			// string; a missing entry is skipped.
			for (int i = 0; i < answersData.length(); i++)
			{
				try
				{
					if (repeatValuesData != null)
					{
						repeatValues.add(repeatValuesData.getString(i));
					}
					else
					{
						repeatValues.add("");
					}
				}
				catch (Exception ex) {}
			}

		}


		public String GetQuestion()
		{
			return question;
		}


		public ArrayList<String> GetAnswers()
		{
			return answers;
		}

		public ArrayList<Integer> GetPoints()
		{
			return points;
		}

		public int GetCorrectAnswer()
		{
			return solution;
		}

		public ArrayList<String> GetRepeatValues()
		{
			return repeatValues;
		}

	}

	private ArrayList<Question> questions;
	private String message;
	private String type;
	private String completeBtnText = "";
	private Boolean sendFeedback = false;
	private ArrayList<String> repeatValues;

	//Create new Test json data
	public Test(JSONObject test)
	{
		// A null argument fails on the first call and the catch swallows it. That leaves message,
		// type, questions and repeatValues null, completeBtnText "" and sendFeedback false.
		try
		{
			message = test.optString(Keys.MESSAGE, "");
			type = test.optString(Keys.TYPE, "");

			completeBtnText = test.optString(Keys.COMPLETE_BTN_TEXT);
			sendFeedback = test.optBoolean(Keys.SEND_FEEDBACK, false);

			// getJSONArray throws when "questionsData" is absent, so questions and repeatValues
			// stay null while message and type are already set.
			JSONArray testData = test.getJSONArray(Keys.QUESTIONS);

			if (testData != null)
			{
				questions = new ArrayList<Question>();

				for (int i = 0; i < testData.length(); i++)
				{
					// An entry that is not a JSON object throws here, so questions keeps only the
					// earlier entries and repeatValues stays null.
					Question q = new Question(testData.getJSONObject(i));
					questions.add(q);
				}
			}

			// This array is also required: without it, the questions are kept but repeatValues
			// stays null.
			JSONArray repeatValuesData = test.getJSONArray(Keys.REPEAT_VALUES_DATA);

			if (repeatValuesData != null)
			{
				repeatValues = new ArrayList<String>();

				for (int i = 0; i < repeatValuesData.length(); i++)
				{
					repeatValues.add(repeatValuesData.getString(i));
				}
			}
		}
		catch (Exception ex)
		{
		}

	}


	public ArrayList<Question> GetQuestions()
	{
		return questions;
	}

	public String GetMessage()
	{
		return message;
	}

	public String GetType()
	{
		return type;
	}

	public ArrayList<String> GetRepeatValues()
	{
		return repeatValues;
	}

	public String GetCompleteBtnText()
	{
		return completeBtnText;
	}

	public Boolean SendFeedback()
	{
		return sendFeedback;
	}
}
