/*
 * Tests for APIClient that run against an ApiServerStandIn. A fresh ApiServerStandIn is started on
 * a free loopback port before each test and stopped after it, so every test begins with no
 * questions, answers, tokens or sessions. The helper methods build questions, responses, answers
 * and location filters through client.new, because those types are inner classes of APIClient.
 * PostSampleAnswers posts the fixed data that the summary, analytics and intersect tests count.
 * Most tests never call Login before their first request, so they rely on the client opening a
 * session itself. Some tests read or clear the server's sessions set directly, either to check the
 * effect of a call or to make the current token invalid.
 */
package lordarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** Each job of APIClient against the API server stand-in, started in-process on a free port. */
class APIClientTest {

	/**
	 * Built anew in Start for every test; tests reach into its sessions set to observe or force
	 * session state.
	 */
	ApiServerStandIn standIn;
	APIClient client;
	/**
	 * Set only by PostSampleAnswers, so any test that reads them must call that first.
	 */
	APIClient.Question rating, comment;

	@BeforeEach
	void Start() throws IOException
	{
		// Port 0 lets the system pick a free port, and Url() reports the chosen one. The login
		// "owner"/"secret" must match the client's credentials below, or every login is refused.
		standIn = new ApiServerStandIn(0, "owner", "secret");
		client = new APIClient(standIn.Url(), "owner", "secret");
	}

	@AfterEach
	void Stop()
	{
		standIn.Stop();
	}

	APIClient.Question Question(String text)
	{
		// An inner-class instance with only text set; id stays unset until AddQuestion returns the
		// server's copy.
		APIClient.Question question = client.new Question();
		question.text = text;
		return question;
	}

	APIClient.Response Response(APIClient.Question question, String textInput, int numberInput)
	{
		APIClient.Response response = client.new Response();
		// Copies the question's id, so the question must already have been added and carry a
		// server-assigned id.
		response.questionId = question.id;
		response.textInput = textInput;
		response.numberInput = numberInput;
		return response;
	}

	APIClient.Answer Answer(String location, APIClient.Response... responses)
	{
		APIClient.Answer answer = client.new Answer();
		answer.locationId = location;
		answer.responses = Arrays.asList(responses);
		return answer;
	}

	APIClient.FilterBy ByLocation(String location)
	{
		APIClient.FilterBy filter = client.new FilterBy();
		filter.location = Collections.singletonList(location);
		return filter;
	}

	/** Two questions, and three answers: two in the Lobby, one on the Terrace. */
	void PostSampleAnswers()
	{
		rating = client.AddQuestion(Question("How was your stay?"));
		comment = client.AddQuestion(Question("Anything to add?"));
		client.PostAnswer(Answer("Lobby", Response(rating, null, 9), Response(comment, "Quiet", 0)));
		client.PostAnswer(Answer("Lobby", Response(rating, null, 9), Response(comment, "Clean", 0)));
		client.PostAnswer(Answer("Terrace", Response(rating, null, 6)));
	}

	/**
	 * Keeps listing order, so assertions on these lists also check the order in which the server
	 * returned the questions.
	 */
	static List<String> Ids(List<APIClient.Question> questions)
	{
		List<String> ids = new ArrayList<String>();
		for (APIClient.Question question : questions)
			ids.add(question.id);
		return ids;
	}

	@Test
	void LoginAndLogoutOpenAndEndTheSession()
	{
		assertTrue(client.Login());
		// One successful login leaves exactly one token on the server, and Logout removes it
		// again.
		assertEquals(1, standIn.sessions.size());
		assertTrue(client.Logout());
		assertTrue(standIn.sessions.isEmpty());

		// Only the password differs from the server's account, so Login returns false and
		// errorLogin holds the error description from the refusal.
		APIClient wrongPassword = new APIClient(standIn.Url(), "owner", "guess");
		assertFalse(wrongPassword.Login());
		assertEquals("The user name or password is incorrect.", wrongPassword.errorLogin);

		// A logout that gets no answer fails without an error of its own.
		assertTrue(client.Login());
		// With the server gone, Logout's request gets no reply; the test checks that this gives
		// false and leaves errorReport empty.
		standIn.Stop();
		assertFalse(client.Logout());
		assertTrue(client.errorReport.isEmpty());
	}

	@Test
	void RejectedTokenLogsInAgainAndRetriesOnce()
	{
		// No Login first: this call must open the session that the next line then invalidates by
		// clearing the server's token set.
		client.AddQuestion(Question("Still there?"));
		standIn.sessions.clear();
		// The logout of the rejected token is rejected too, and must not hold up the retry.
		assertEquals(1, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> client.GetQuestions(false)).size());
		// Exactly one session afterwards means the client logged in again and the retried
		// GetQuestions used the new token; the one question added above gives the size of 1.
		assertEquals(1, standIn.sessions.size());
	}

	@Test
	void CheckAPIStatusTellsWhetherTheServerIsUp()
	{
		// More calls than the status client's pool has connections: each must give its own back.
		for (int i = 0; i < 4; i++)
			assertTrue(client.CheckAPIStatus());
		standIn.Stop();
		// Once the server is stopped, CheckAPIStatus gives false rather than throwing.
		assertFalse(client.CheckAPIStatus());
	}

	@Test
	void QuestionsAreAddedListedUpdatedAndDeleted()
	{
		APIClient.Question kept = client.AddQuestion(Question("How was your stay?"));
		APIClient.Question retired = Question("Old question");
		retired.isRetired = true;
		retired = client.AddQuestion(retired);
		// GetQuestions() lists only questions that are not retired, while GetQuestions(false) also
		// lists retired ones, in the order they were added.
		assertEquals(Arrays.asList(kept.id), Ids(client.GetQuestions()));
		assertEquals(Arrays.asList(kept.id, retired.id), Ids(client.GetQuestions(false)));

		kept.text = "How was your visit?";
		// UpdateQuestion returns the stored question, and the change is visible in the next
		// listing; an empty id gives null.
		assertEquals("How was your visit?", client.UpdateQuestion(kept).text);
		assertEquals("How was your visit?", client.GetQuestions().get(0).text);
		APIClient.Question noId = Question("No id");
		noId.id = "";
		assertNull(client.UpdateQuestion(noId));

		assertTrue(client.DeleteQuestion(kept.id));
		// A second delete of the same id gives false, because the question is already gone.
		assertFalse(client.DeleteQuestion(kept.id));
		assertEquals(Arrays.asList(retired.id), Ids(client.GetQuestions(false)));
	}

	@Test
	void SettingsAreStored()
	{
		APIClient.UserSettings settings = client.GetSettings();
		settings.businessName = "Harbour Hotel";
		settings.locations = Arrays.asList("Lobby", "Terrace");
		client.UpdateSettings(settings);
		// A round trip through the server: read, change, store, read again.
		APIClient.UserSettings stored = client.GetSettings();
		assertEquals("Harbour Hotel", stored.businessName);
		assertEquals(Arrays.asList("Lobby", "Terrace"), stored.locations);
	}

	@Test
	void AnswersAreListedAllOrByLocation()
	{
		PostSampleAnswers();
		// A null filter gives all three sample answers; the Terrace filter gives only the answer
		// rated 6.
		assertEquals(3, client.GetAnswers(null).size());
		List<APIClient.Answer> terrace = client.GetAnswers(ByLocation("Terrace"));
		assertEquals(1, terrace.size());
		assertEquals(6, terrace.get(0).responses.get(0).numberInput);
	}

	@Test
	void SummaryCountsTheAnswersPerQuestion()
	{
		PostSampleAnswers();
		APIClient.ResponseSummary summary = client.GetSummary(null);
		// Worked through the sample data: three answers give a count of 3. The rating question is
		// listed first because it is answered first. Its ratings 9, 9 and 6 are counted under
		// string keys as {"9": 2, "6": 1}.
		assertEquals(3, summary.responseCount);
		assertEquals(rating.text, summary.summary.get(0).askedQuestion.text);
		Map<String, Integer> ratings = new HashMap<String, Integer>();
		ratings.put("9", 2);
		ratings.put("6", 1);
		assertEquals(ratings, summary.summary.get(0).response);
		assertEquals(1, client.GetSummary(ByLocation("Terrace")).responseCount);
	}

	@Test
	void AnalyticsByLocationGivesEachLocationItsTotal()
	{
		PostSampleAnswers();
		Map<String, APIClient.AnalyticsSummary> analytics = client.GetAnalyticsByLocation(null);
		// The two Lobby answers and the one Terrace answer give totals of 2 and 1.
		assertEquals(2, analytics.get("Lobby").totalResponses);
		assertEquals(1, analytics.get("Terrace").totalResponses);
	}

	@Test
	void IntersectQuestionsCrossesTwoQuestionsAnswers()
	{
		PostSampleAnswers();
		Map<String, APIClient.SummaryLite> crossed = client.IntersectQuestions(null, rating.id, comment.id);
		Map<String, Integer> comments = new HashMap<String, Integer>();
		comments.put("Quiet", 1);
		comments.put("Clean", 1);
		// Only the two Lobby answers hold both questions, and both rate 9, so the only key is "9".
		// Under it the comment answers are counted as Quiet 1 and Clean 1; the Terrace answer has
		// no comment and is left out.
		assertEquals(Collections.singleton("9"), crossed.keySet());
		assertEquals(comments, crossed.get("9").response);
	}

	@Test
	void SurveyTokensAreAddedListedUpdatedAndDeleted()
	{
		APIClient.SurveyToken token = client.new SurveyToken();
		token.location = "Lobby";
		token = client.AddSurveyToken(token);
		// The id assigned by AddSurveyToken is the one the listing returns.
		assertEquals(token.id, client.GetSurveyTokens().get(0).id);
		token.note = "printed on the receipt";
		client.UpdateSurveyToken(token);
		assertEquals("printed on the receipt", client.GetSurveyTokens().get(0).note);
		assertTrue(client.DeleteSurveyToken(token.id));
		assertTrue(client.GetSurveyTokens().isEmpty());
	}

	@Test
	void TokenSurveyIsFetchedAndAnsweredWithoutLogin()
	{
		APIClient.Question question = client.AddQuestion(Question("How was your stay?"));
		APIClient.SurveyToken token = client.new SurveyToken();
		token.location = "Kiosk";
		token = client.AddSurveyToken(token);

		// This client's credentials would be refused, yet the token calls below succeed, because
		// the server answers survey-token paths before it checks authorization.
		APIClient visitor = new APIClient(standIn.Url(), "visitor", "none");
		APIClient.TokenSurvey survey = visitor.GetTokenSurvey(token.id);
		assertEquals(Arrays.asList(question.id), Ids(survey.questions));
		// The answer is posted without a location and comes back with the token's location, Kiosk.
		// The owner's location filter then finds it under that same id.
		APIClient.Answer posted = visitor.PostSurveyByTokenResponse(token.id, Answer(null, Response(question, "Fine", 0)));
		assertEquals("Kiosk", posted.locationId);
		assertEquals(posted.id, client.GetAnswers(ByLocation("Kiosk")).get(0).id);
		assertNull(visitor.GetTokenSurvey("unknown"));
	}

	@Test
	void DownloadQRTokenGivesTheSurveyAddress() throws Exception
	{
		APIClient.SurveyToken token = client.AddSurveyToken(client.new SurveyToken());
		byte[] png = client.DownloadQRToken(token.id);
		// The PNG bytes are decoded with ZXing, and the text must be the survey-token address on
		// this server.
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))));
		assertEquals(standIn.Url() + "/api/SurveyByToken/" + token.id, new QRCodeReader().decode(bitmap).getText());
		// Failed attempts give their connections back, so a missing code fails fast and the client still works.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			assertNull(client.DownloadQRToken("unknown"));
			assertNotNull(client.DownloadQRToken(token.id));
		});
	}

	@Test
	void GenerateSSOUrlEncryptsTheSubUser() throws Exception
	{
		APIClient.SSOSubUser user = new APIClient.SSOSubUser();
		user.userid = "frontdesk1";
		user.role = "Manager";
		user.locations = Arrays.asList("Lobby");
		user.timeStamp = new Date(1425205230123L);
		String url = APIClient.GenerateSSOUrl(user, "harbour", "sso-secret");
		assertTrue(url.contains("#/login?sso=harbour&ssotoken=sso-"));

		// Takes the text after "ssotoken=" (9 characters) and URL-decodes it. It then maps '*'
		// back to '+' and '!' back to '=' to get standard Base64.
		String token = URLDecoder.decode(url.substring(url.indexOf("ssotoken=") + 9), "ASCII").replace('*', '+').replace('!', '=');
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("harbour".getBytes(), "HmacSHA256"));
		// The test rebuilds the key independently. It takes the HMAC-SHA256 of the SSO key, keyed
		// with the account name, and Base64-encodes it (32 bytes give 44 characters). The first 16
		// bytes of that text form an AES-128 key.
		byte[] key = Arrays.copyOf(Base64.getEncoder().encodeToString(mac.doFinal("sso-secret".getBytes())).getBytes(), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Token layout: characters 0–3 are "sso-", characters 4–19 are the 16-byte IV as text, and
		// the rest is the Base64 ciphertext.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(token.substring(4, 20).getBytes()));
		String json = new String(cipher.doFinal(Base64.getDecoder().decode(token.substring(20))));
		// The decrypted text must equal the shared gson's JSON for the user. The next line pins
		// the date format: milliseconds, plus a numeric offset instead of Z.
		assertEquals(APIClient.gson.toJson(user), json);
		assertTrue(json.contains("\"timeStamp\":\"2015-03-01T10:20:30.123+00:00\""));
	}

	@Test
	void DatesWithAnOffsetOrZGiveThatInstant()
	{
		TimeZone defaultZone = TimeZone.getDefault();
		// A zone of +05:30 makes the difference between offset-less and offset-carrying dates
		// visible; finally restores the default so other tests are not affected.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try
		{
			Date instant = new Date(1425205230123L); // 2015-03-01T10:20:30.123Z
			assertEquals(instant, APIClient.gson.fromJson(APIClient.gson.toJson(instant), Date.class));
			// 15:50:30.123 at +05:30 is 10:20:30.123Z, the same instant as above.
			assertEquals(instant, APIClient.gson.fromJson("\"2015-03-01T15:50:30.123+05:30\"", Date.class));
			assertEquals(instant, APIClient.gson.fromJson("\"2015-03-01T10:20:30.123Z\"", Date.class));
			// Without an offset the default zone applies: 10:20:30 in Kolkata is 04:50:30 UTC.
			assertEquals(new Date(1425185430000L), APIClient.gson.fromJson("\"2015-03-01T10:20:30\"", Date.class));
			// Compares whole seconds only (1425185430123 / 1000 = 1425185430), so the test accepts
			// the .123 fraction being kept or dropped.
			assertEquals(1425185430L, APIClient.gson.fromJson("\"2015-03-01T10:20:30.123\"", Date.class).getTime() / 1000);
		}
		finally
		{
			TimeZone.setDefault(defaultZone);
		}
	}

	@Test
	void CalcCDMAddsTheInterceptToTheWeightedMeans()
	{
		APIClient.AnalyticsOutputRATER rater = client.new AnalyticsOutputRATER();
		// The expected values fit these rules: each score is coefficient × mean (0.2 × 4 = 0.8),
		// and cdmScore is the sum of the scores plus the intercept (5 × 0.8 + 0.5 = 4.5). They
		// also fit each weight and score divided by its total: 0.2 / 1.0 and 0.8 / 4.0, both 0.2.
		rater.realiabilityCoefficent = rater.assuranceCoefficent = rater.tangibilityCoefficent = 0.2;
		rater.empathyCoefficent = rater.responsivenessCoefficent = 0.2;
		rater.realiabilityMean = rater.assuranceMean = rater.tangibilityMean = rater.empathyMean = rater.responsivenessMean = 4;
		rater.interceptCoefficent = 0.5;
		rater.CalcCDM();
		assertEquals(4.5, rater.cdmScore, 1e-9);
		for (int i = 0; i < 5; i++)
		{
			assertEquals(0.8, rater.score.get(i), 1e-9);
			assertEquals(0.2, rater.normalizedWeights.get(i), 1e-9);
			assertEquals(0.2, rater.normalizedScore.get(i), 1e-9);
		}
	}
}
