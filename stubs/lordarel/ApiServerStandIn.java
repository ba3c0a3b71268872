// Stand-in for the hosted survey API server, which cannot be reached here. It serves the paths
// that APIClient calls for one account, keeps that account's data in memory and computes every
// answer from it. The tests start it in-process; main starts it on a port for the example.
package lordarel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ApiServerStandIn implements HttpHandler {

	static final int TokenLifetimeSeconds = 3600;

	final HttpServer server;
	final String login, password;
	final Set<String> sessions = new HashSet<String>();
	final Map<String, APIClient.Question> questions = new LinkedHashMap<String, APIClient.Question>();
	final List<APIClient.Answer> answers = new ArrayList<APIClient.Answer>();
	final Map<String, APIClient.SurveyToken> surveyTokens = new LinkedHashMap<String, APIClient.SurveyToken>();
	APIClient.UserSettings settings;
	final Gson gson;

	/** Serves the account login/password at http://localhost:port; port 0 takes a free one. */
	public ApiServerStandIn(int port, String login, String password) throws IOException
	{
		if (APIClient.gson == null)
			APIClient.init();
		gson = APIClient.gson;
		this.login = login;
		this.password = password;
		settings = New(APIClient.UserSettings.class);
		settings.user = login;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException
	{
		ApiServerStandIn standIn = new ApiServerStandIn(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("API server stand-in listening at " + standIn.Url());
	}

	public String Url()
	{
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void Stop()
	{
		server.stop(0);
	}

	/** A reply other than 200, with its body. */
	static class Refused extends RuntimeException {
		final int status;

		Refused(int status, String body)
		{
			super(body);
			this.status = status;
		}
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		byte[] content;
		try
		{
			Object result = Route(exchange);
			if (result instanceof byte[])
			{
				content = (byte[]) result;
				exchange.getResponseHeaders().set("Content-Type", "image/png");
			}
			else
			{
				content = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			}
		}
		catch (Refused ex)
		{
			status = ex.status;
			content = ex.getMessage().getBytes(StandardCharsets.UTF_8);
		}
		catch (Exception ex)
		{
			status = 500;
			content = String.valueOf(ex).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, content.length);
		exchange.getResponseBody().write(content);
		exchange.close();
	}

	Object Route(HttpExchange exchange) throws Exception
	{
		String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
		String route = path.toLowerCase();
		String[] parts = path.split("/");
		String id = parts[parts.length - 1];
		String body = exchange.getRequestMethod().equalsIgnoreCase("POST")
				? EntityUtils.toString(new InputStreamEntity(exchange.getRequestBody()), Consts.UTF_8) : null;

		if (route.equals("/api/logintoken"))
			return Login(body);
		if (route.equals("/api/status"))
			return true;
		if (route.startsWith("/api/surveybytoken/"))
			return SurveyByToken(exchange, route, id, body);

		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String token = authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
		if (!sessions.contains(token))
			throw new Refused(401, "Authorization has been denied for this request.");
		if (route.equals("/api/account/logout"))
		{
			sessions.remove(token);
			return true;
		}

		if (route.equals("/api/questions"))
			return questions.values();
		if (route.equals("/api/questions/active"))
			return ActiveQuestions();
		if (route.equals("/api/questions/add"))
		{
			APIClient.Question question = gson.fromJson(body, APIClient.Question.class);
			question.id = UUID.randomUUID().toString();
			question.user = login;
			questions.put(question.id, question);
			return question;
		}
		if (route.startsWith("/api/questions/update/"))
			return Replace(questions, id, gson.fromJson(body, APIClient.Question.class));
		if (route.startsWith("/api/questions/delete/"))
			return questions.remove(id) != null;

		if (route.equals("/api/settings"))
			return settings;
		if (route.equals("/api/settings/update"))
			return settings = gson.fromJson(body, APIClient.UserSettings.class);

		if (route.equals("/api/answers/add"))
			return Store(gson.fromJson(body, APIClient.Answer.class));
		if (route.equals("/api/answers"))
			return Matching(body);
		if (route.equals("/api/summary"))
		{
			APIClient.ResponseSummary summary = New(APIClient.ResponseSummary.class);
			List<APIClient.Answer> matching = Matching(body);
			summary.responseCount = matching.size();
			summary.summary = Summarize(matching);
			return summary;
		}
		if (route.equals("/api/analyticsbylocation"))
			return AnalyticsByLocation(Matching(body));
		if (route.startsWith("/api/answers/compare/") && parts.length == 6)
			return Compare(Matching(body), parts[4], parts[5]);

		if (route.equals("/api/surveytoken") && body == null)
			return surveyTokens.values();
		if (route.equals("/api/surveytoken"))
		{
			APIClient.SurveyToken surveyToken = gson.fromJson(body, APIClient.SurveyToken.class);
			surveyToken.id = UUID.randomUUID().toString();
			surveyTokens.put(surveyToken.id, surveyToken);
			return surveyToken;
		}
		if (route.startsWith("/api/surveytoken/update/"))
			return Replace(surveyTokens, id, gson.fromJson(body, APIClient.SurveyToken.class));
		if (route.startsWith("/api/surveytoken/delete/"))
			return surveyTokens.remove(id) != null;

		throw new Refused(404, "No such path: " + path);
	}

	/** The password grant: a new token for the stand-in's account, or 400 with the error. */
	Object Login(String body)
	{
		Map<String, String> form = new HashMap<String, String>();
		for (NameValuePair field : URLEncodedUtils.parse(body, Consts.UTF_8))
			form.put(field.getName(), field.getValue());
		if (!"password".equals(form.get("grant_type")) || !login.equals(form.get("username"))
				|| !password.equals(form.get("password")))
		{
			APIClient.LoginError error = New(APIClient.LoginError.class);
			error.error = "invalid_grant";
			error.error_description = "The user name or password is incorrect.";
			throw new Refused(400, gson.toJson(error));
		}
		APIClient.BearerToken token = New(APIClient.BearerToken.class);
		token.access_token = UUID.randomUUID().toString();
		token.token_type = "bearer";
		token.expires_in = TokenLifetimeSeconds;
		token.userName = login;
		sessions.add(token.access_token);
		return token;
	}

	/** Token surveys need no login: the survey, an answer to it, or its address as a QR code. */
	Object SurveyByToken(HttpExchange exchange, String route, String id, String body) throws Exception
	{
		APIClient.SurveyToken surveyToken = surveyTokens.get(id);
		if (surveyToken == null)
			throw new Refused(404, "No such survey token: " + id);
		if (route.startsWith("/api/surveybytoken/qr/"))
		{
			String address = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/api/SurveyByToken/" + id;
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(address, BarcodeFormat.QR_CODE, 200, 200), "PNG", png);
			return png.toByteArray();
		}
		if (body != null)
		{
			APIClient.Answer answer = gson.fromJson(body, APIClient.Answer.class);
			answer.locationId = surveyToken.location;
			return Store(answer);
		}
		// The survey's look comes from the fields that it shares by name with the settings.
		APIClient.TokenSurvey survey = gson.fromJson(gson.toJson(settings), APIClient.TokenSurvey.class);
		survey.questions = ActiveQuestions();
		survey.preFill = surveyToken.preFill;
		return survey;
	}

	List<APIClient.Question> ActiveQuestions()
	{
		List<APIClient.Question> active = new ArrayList<APIClient.Question>();
		for (APIClient.Question question : questions.values())
			if (!question.isRetired)
				active.add(question);
		return active;
	}

	<T> T Replace(Map<String, T> items, String id, T item)
	{
		if (!items.containsKey(id))
			throw new Refused(404, "No such id: " + id);
		items.put(id, item);
		return item;
	}

	APIClient.Answer Store(APIClient.Answer answer)
	{
		answer.id = UUID.randomUUID().toString();
		answer.user = login;
		if (answer.responseDateTime == null)
			answer.responseDateTime = new Date();
		if (answer.responses == null)
			answer.responses = new ArrayList<APIClient.Response>();
		answers.add(answer);
		return answer;
	}

	/** The answers that the posted FilterBy takes by location and date; all of them for a GET. */
	List<APIClient.Answer> Matching(String body)
	{
		APIClient.FilterBy filter = body == null ? null : gson.fromJson(body, APIClient.FilterBy.class);
		List<APIClient.Answer> matching = new ArrayList<APIClient.Answer>();
		for (APIClient.Answer answer : answers)
			if (filter == null || (filter.location == null || filter.location.isEmpty() || filter.location.contains(answer.locationId))
					&& (filter.afterdate == null || answer.responseDateTime.after(filter.afterdate))
					&& (filter.beforedate == null || answer.responseDateTime.before(filter.beforedate)))
				matching.add(answer);
		return matching;
	}

	/** A Summary per question answered, counting each answer given. */
	List<APIClient.Summary> Summarize(List<APIClient.Answer> matching)
	{
		Map<String, APIClient.Summary> summaries = new LinkedHashMap<String, APIClient.Summary>();
		for (APIClient.Answer answer : matching)
			for (APIClient.Response response : answer.responses)
			{
				APIClient.Summary summary = summaries.computeIfAbsent(response.questionId, questionId -> {
					APIClient.Summary created = New(APIClient.Summary.class);
					created.askedQuestion = questions.get(questionId);
					created.response = new LinkedHashMap<String, Integer>();
					return created;
				});
				summary.response.merge(Given(response), 1, Integer::sum);
			}
		return new ArrayList<APIClient.Summary>(summaries.values());
	}

	Map<String, APIClient.AnalyticsSummary> AnalyticsByLocation(List<APIClient.Answer> matching)
	{
		Map<String, List<APIClient.Answer>> byLocation = new LinkedHashMap<String, List<APIClient.Answer>>();
		for (APIClient.Answer answer : matching)
			byLocation.computeIfAbsent(answer.locationId, location -> new ArrayList<APIClient.Answer>()).add(answer);
		Map<String, APIClient.AnalyticsSummary> analytics = new LinkedHashMap<String, APIClient.AnalyticsSummary>();
		for (Map.Entry<String, List<APIClient.Answer>> location : byLocation.entrySet())
		{
			APIClient.AnalyticsSummary summary = New(APIClient.AnalyticsSummary.class);
			summary.locationName = location.getKey();
			summary.totalResponses = location.getValue().size();
			summary.locationSummary = Summarize(location.getValue());
			analytics.put(location.getKey(), summary);
		}
		return analytics;
	}

	/** For each answer given to question1, the answers given to question2 in the same responses. */
	Map<String, APIClient.SummaryLite> Compare(List<APIClient.Answer> matching, String question1, String question2)
	{
		Map<String, APIClient.SummaryLite> crossed = new LinkedHashMap<String, APIClient.SummaryLite>();
		for (APIClient.Answer answer : matching)
		{
			APIClient.Response first = Find(answer, question1), second = Find(answer, question2);
			if (first == null || second == null)
				continue;
			APIClient.SummaryLite summary = crossed.computeIfAbsent(Given(first), given -> {
				APIClient.SummaryLite created = New(APIClient.SummaryLite.class);
				created.askedQuestion = question2;
				created.response = new LinkedHashMap<String, Integer>();
				return created;
			});
			summary.response.merge(Given(second), 1, Integer::sum);
		}
		return crossed;
	}

	static APIClient.Response Find(APIClient.Answer answer, String questionId)
	{
		for (APIClient.Response response : answer.responses)
			if (questionId.equals(response.questionId))
				return response;
		return null;
	}

	/** The answer given: its text, or its number where there is no text. */
	static String Given(APIClient.Response response)
	{
		return response.textInput != null ? response.textInput : String.valueOf(response.numberInput);
	}

	/** The model classes are inner classes of APIClient, so Gson builds them without an outer client. */
	<T> T New(Class<T> type)
	{
		return gson.fromJson("{}", type);
	}
}
