import java.util.Arrays;
import java.util.Date;

import lordarel.APIClient;

/**
 * Example: java Example ENDPOINT LOGIN PASSWORD. Logs in, adds two questions, posts an answer,
 * prints the active questions and the summary's counts, and prints a single sign-on URL.
 */
public class Example {

	public static void main(String[] args)
	{
		APIClient client = new APIClient(args[0], args[1], args[2]);
		if (!client.Login())
		{
			System.out.println("Login failed: " + client.errorLogin);
			return;
		}
		APIClient.Question rating = client.new Question();
		rating.text = "How likely are you to recommend us?";
		rating.displayType = "Scale";
		rating = client.AddQuestion(rating);
		APIClient.Question comment = client.new Question();
		comment.text = "What could we do better?";
		comment.displayType = "Text";
		comment = client.AddQuestion(comment);

		APIClient.Response score = client.new Response();
		score.questionId = rating.id;
		score.numberInput = 9;
		APIClient.Response remark = client.new Response();
		remark.questionId = comment.id;
		remark.textInput = "Shorter queues";
		APIClient.Answer answer = client.new Answer();
		answer.locationId = "Front desk";
		answer.responses = Arrays.asList(score, remark);
		client.PostAnswer(answer);

		System.out.println("Active questions:");
		for (APIClient.Question question : client.GetQuestions())
			System.out.println("  " + question.ToString());
		APIClient.ResponseSummary summary = client.GetSummary(null);
		System.out.println("Responses: " + summary.responseCount);
		for (APIClient.Summary asked : summary.summary)
			System.out.println("  " + asked.askedQuestion.text + " " + asked.response);

		APIClient.SSOSubUser staff = new APIClient.SSOSubUser();
		staff.userid = "frontdesk1";
		staff.email = "frontdesk1@example.com";
		staff.role = "Manager";
		staff.locations = Arrays.asList("Front desk");
		staff.timeStamp = new Date();
		// The SSO key is the account's own secret; this one is made up for the example.
		System.out.println("Sign-on URL: " + APIClient.GenerateSSOUrl(staff, args[1], "example-sso-key"));
		client.Logout();
	}
}
