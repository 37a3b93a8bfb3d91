/*
 * Runs the multiple-choice test attached to a lesson, one question at a time, then scores it.
 * onCreate reads the lesson index, collects the answer radio buttons answer_1, answer_2 and so on
 * until one is missing, and starts at question 0. The next button stores the checked choice's
 * index in result and moves on only when something is checked. After the last question,
 * ShowResults counts correct answers, sums each chosen answer's points and finds the most repeated
 * non-empty repeat value. It then shows the outcome by test type and posts an HTML summary in the
 * background. The complete button marks the lesson completed, closes, and opens MainActivity with
 * one of two actions.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.Analytics;
import com.bralezo.ecommerce.affiliates.MainActivity;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.backend.BackEndApi;
import com.bralezo.ecommerce.affiliates.model.Lesson;
import com.bralezo.ecommerce.affiliates.model.Test;
import com.bralezo.ecommerce.affiliates.model.UserData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TestActivity extends AppCompatActivity {

    private int currentQuestion = 0;
    private Test test;
    private TextView questionUI;
    private Button nextQuestionButton;
    private RadioGroup answersGroup;
    private View questionContainer;
    private View resultsContainer;
    private int lessonIndex;
    private ArrayList<RadioButton> answersUI = new ArrayList<>();
    private Handler progressBarHandler = new Handler();
    private ProgressBar progressBar;
    /**
     * One chosen answer index per question, in question order.
     */
    private List<Integer> result = new ArrayList<>();
    private int points = 0;
    /**
     * Counts how often each repeat value was chosen across all answers.
     */
    private Hashtable<String, Integer> repeatedValues = new Hashtable<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_test_text);

        questionContainer = findViewById(R.id.question);
        resultsContainer = findViewById(R.id.test_results_container);
        questionContainer.setVisibility(View.GONE);
        resultsContainer.setVisibility(View.GONE);

        // The extra must have been put as an Integer; any other type fails the cast, and a missing
        // extra fails on unboxing.
        lessonIndex = (Integer) getIntent().getSerializableExtra("lessonIndex");
        // The test comes from GetLessonsByUIMode(0), while other lookups use GetLessons() with the
        // same index, so both lists must hold this lesson at that position.
        test = UserData.Instance().GetLessonsByUIMode(0).get(lessonIndex).getTest();

        questionUI = findViewById(R.id.question_statement);
        nextQuestionButton = findViewById(R.id.next_question);
        nextQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NextQuestion();
            }
        });
        answersGroup = findViewById(R.id.radio_group);
        progressBar = findViewById(R.id.progress_bar);
        // The loop stops at the first answer_N with no matching view, so the layout's buttons must
        // be numbered without gaps.
        int i = 1;
        RadioButton answer;
        do {
            answer = findViewById(getResources().getIdentifier("answer_" + i, "id", getPackageName()));
            if(answer != null) answersUI.add(answer);
            i++;
        }while(answer != null);

        Button completeBtn = findViewById(R.id.go_now_button);
        // The layout's label is kept when the configured text is empty.
        if(!test.GetCompleteBtnText().isEmpty()) completeBtn.setText(test.GetCompleteBtnText());
        completeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Lesson lesson =  UserData.Instance().GetLessons().get(lessonIndex);

                // Completion is saved only for an unlocked lesson, and only once.
                if(!UserData.Instance().IsLessonLocked(lessonIndex, UserData.UIMode.ALL)) {
                    if (!UserData.Instance().LessonCompleted(lesson.getId()))
                        UserData.Instance().SaveLessonCompleted(lesson.getId(), true);
                }
                // finish() only schedules closing, so the rest of this handler still runs.
                finish();

                if(UserData.Instance().getProfile().Completed()) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.setAction("SendTestResult");
                    int index = lessonIndex;
                    // Moves to the next lesson unless this one is last; with 3 lessons, index 1
                    // becomes 2 and index 2 stays 2.
                    if(index + 1 < UserData.Instance().GetLessons().size()) index++;
                    intent.putExtra("lessonId", index);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.setAction("ShowProfile");
                    startActivity(intent);
                }
            }
        });
        StartTest();
    }

    private void StartTest()
    {
        questionContainer.setVisibility(View.VISIBLE);
        resultsContainer.setVisibility(View.GONE);
        // result is not cleared here, so a test is expected to run once per activity.
        currentQuestion = 0;
        Analytics.LessonView( UserData.Instance().GetLessons().get(lessonIndex).getId());

        UpdateQuestion();
    }

    private void NextQuestion()
    {
        // With nothing checked, the click does nothing and the same question stays.
        if(CheckAnswer()) {
            currentQuestion++;
            if (currentQuestion < test.GetQuestions().size()) {
                UpdateQuestion();
            } else {
                ShowResults();
            }
        }
    }

    private boolean CheckAnswer()
    {
        boolean answered = false;
        Test.Question q = test.GetQuestions().get(currentQuestion);
        ArrayList<String> answers = q.GetAnswers();
        for(int i = 0; i < answersUI.size(); i++)
        {
            // Only buttons shown for this question are read; hidden extra buttons are ignored.
            if(i < answers.size()) {
                if (answersUI.get(i).isChecked()) {
                    // Inserting at currentQuestion appends, because the list holds exactly one
                    // entry per earlier question.
                    result.add(currentQuestion, i);
                    answered = true;
                }
            }
        }
        return answered;
    }

    private void UpdateQuestion()
    {
        Test.Question q = test.GetQuestions().get(currentQuestion);
        questionUI.setText(q.GetQuestion());

        // The label is never reset, since the test only moves forward.
        if(currentQuestion == test.GetQuestions().size() - 1){
            nextQuestionButton.setText("TERMINAR");
        }

        // Progress counts answered questions: with 4 questions, index 1 gives 25 and the last
        // gives 75. It reaches 100 only in ShowResults.
        int progress = (int)(currentQuestion*1.0/test.GetQuestions().size() * 100);
        progressBarHandler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
            }
        });

        // Clearing first keeps the previous question's choice from carrying over.
        answersGroup.clearCheck();
        ArrayList<String> answers = q.GetAnswers();
        for(int i = 0; i < answersUI.size(); i++)
        {
            if(i < answers.size()){
                answersUI.get(i).setVisibility(View.VISIBLE);
                answersUI.get(i).setText(answers.get(i));
            }
            else answersUI.get(i).setVisibility(View.GONE);
        }
    }

    private void ShowResults(){
        questionContainer.setVisibility(View.GONE);
        resultsContainer.setVisibility(View.VISIBLE);
        int numQuestionCorrect = 0;

        String profile = "";
        int max = 0;

        // The summary starts with the text from Utils.GetMailAndProfileAnswer, and each question
        // and its chosen answer is appended as HTML.
        String testResult = Utils.GetMailAndProfileAnswer();

        for(int i = 0; i < test.GetQuestions().size(); i++) { //display results
            // Per-question result views are optional; ids that do not resolve give null and are
            // skipped.
            TextView text = resultsContainer.findViewById(getResources().getIdentifier("resultTextQuestion_" + (i+1), "id", getPackageName()));
            ImageView img = resultsContainer.findViewById(getResources().getIdentifier("resultQuestion_" + (i+1), "id", getPackageName()));

            if (text != null) text.setVisibility(View.VISIBLE);
            if (img != null) img.setVisibility(View.VISIBLE);

            if (result.get(i) == test.GetQuestions().get(i).GetCorrectAnswer()) {
                numQuestionCorrect++;
                if (img != null) img.setImageResource(R.drawable.ic_check_24dp);
            } else {
                if (img != null) img.setImageResource(R.drawable.ic_wrong_24dp);
            }

            //points
            points += (test.GetQuestions().get(i).GetPoints().get(result.get(i)));

            //repeat
                String rValue =  test.GetQuestions().get(i).GetRepeatValues().get(result.get(i));
            // Answers with an empty repeat value do not count toward the profile.
            if(!rValue.isEmpty()){
                int count = 0;

                if (repeatedValues.containsKey(rValue)) count = repeatedValues.get(rValue);

                count++;

                repeatedValues.put(rValue, count);

                // Strict > keeps the first value to reach the highest count. For choices A, B, A,
                // B the counts reach 1, 1, 2, 2 and the profile stays A.
                if (count > max) {
                    max = count;
                    profile = rValue;
                }
            }

            testResult += "<b>" + test.GetQuestions().get(i).GetQuestion() +"</b><br>" + test.GetQuestions().get(i).GetAnswers().get(result.get(i)) + "<br>";
        }

        // The percentage of correct answers, for example 3 of 4 gives 75.
        int progress = (int)(numQuestionCorrect*1.0/test.GetQuestions().size() * 100);
        // profile is empty when no chosen answer had a repeat value.
        if(test.SendFeedback()) {
            UserData.Instance().getProfile().AddTestResult(UserData.Instance().GetLessonsByUIMode(0).get(lessonIndex).getId(), profile);
        }

        ProgressBar resultProgressBar = findViewById(R.id.test_results_progressbar);
        TextView progressBarText = findViewById(R.id.test_progressbar_text);
        TextView resultText = findViewById(R.id.test_result_points);

        // For any other type, the result views keep their layout defaults.
        switch (test.GetType()) {
            case "solution":
                findViewById(R.id.test_result_solution_container).setVisibility(View.VISIBLE);
                findViewById(R.id.test_result_points).setVisibility(View.GONE);
                resultProgressBar.setProgress(progress);
                progressBarText.setText("" + progress + "%");
                break;
            case "points":
                findViewById(R.id.test_result_solution_container).setVisibility(View.GONE);
                findViewById(R.id.test_result_points).setVisibility(View.VISIBLE);
                resultProgressBar.setProgress(points);
                String output = String.format(getString(R.string.test_result_points), points);
                resultText = findViewById(R.id.test_result_points);
                resultText.setText(output);
                progressBarText.setText("" + points);
                break;
            case "repeat":
                findViewById(R.id.test_result_solution_container).setVisibility(View.GONE);
                findViewById(R.id.test_result_points).setVisibility(View.VISIBLE);
                resultProgressBar.setVisibility(View.GONE);
                progressBarText.setVisibility(View.GONE);
                // The "repeat" type shows a fixed string resource, not the computed profile.
                resultText.setText(Html.fromHtml(getString(R.string.test_result_repeat)));
                break;
        }
        TextView text = findViewById(R.id.test_result_message);
        // The configured message is rendered as HTML.
        text.setText(Html.fromHtml(test.GetMessage()));

        final String testData = testResult;

        // The upload runs off the main thread, so the results screen is not blocked while it
        // posts.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                BackEndApi.PostAppData(testData, "Test");
            }
        });
    }
}
