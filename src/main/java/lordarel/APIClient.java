/*
 * Wraps a JSON-over-HTTPS survey and feedback REST service. Each public request method turns its
 * argument into JSON with the shared Gson instance, sends it through SendAsync (which needs a
 * session) or SendStateLessAsync (which does not), and turns the reply text back into the nested
 * data classes. SendAsync first calls Login, which gets a bearer token through a password grant
 * and keeps it in token and tokenvalid until the expiry the server reports; a 401 reply resets
 * that session through Logout and retries once. Most public methods catch their own exceptions and
 * report failure as null or false, pushing messages onto errorMessage and exceptions onto
 * errorReport. The static Gson must exist before any conversion, so both the constructor and the
 * static GenerateSSOUrl run init while it is still null.
 */
package lordarel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Each instance owns its own session token, two HTTP clients and two error stacks, while gson is
 * one static object shared by every instance and by the static sign-on helpers.
 */
public class APIClient {
	
	/**
	 * Sent as a default header on every request of both clients, and added again on each POST
	 * built in SendAsync.
	 */
	String UserAgent = "LordaRel Customer";
	/**
	 * Base address used unless the constructor receives a non-empty endpoint; every request path
	 * below is appended to it without a separator, so paths start with a slash.
	 */
	String _url = "https://api.getcloudcherry.com";
	/**
	 * Trimmed credentials are kept so Login can silently obtain a new token whenever the previous
	 * one expires or is reset.
	 */
	String username, pass;
	/**
	 * Bearer value placed in the Authorization header by SendAsync; Login sets it and Logout
	 * clears it.
	 */
	String token; 
	/**
	 * Expiry moment of the current token, computed as login time plus expires_in seconds; null
	 * means there is no session, and isConnected compares the current time against it.
	 */
	Calendar tokenvalid;
	/**
	 * Carries the Date serializer and deserializer built in init; stays null until init runs.
	 */
	public static Gson gson  ;
	/**
	 * Both clients get the same default headers and differ only in timeouts: the second fails fast
	 * so CheckAPIStatus can report an unreachable service within a few seconds.
	 */
	CloseableHttpClient httpClient, httpClientAPIStatus;
	
	/**
	 * error_description text of the most recently rejected login; a later successful login does
	 * not clear it.
	 */
	public String errorLogin;
	/**
	 * Timestamped messages from Trace(String); nothing in this class pops or clears it, so it
	 * grows until the caller empties it.
	 */
	public Stack<String> errorMessage ;
	/**
	 * Exceptions passed to Trace(Exception), kept in the order they occurred.
	 */
	public Stack<Exception> errorReport;
	
	/**
	 * login and password must not be null because they are trimmed at once; a null or empty
	 * apiEndPoint keeps the default base address. No network call happens here, since the first
	 * Login runs on the first SendAsync.
	 */
	public APIClient(String apiEndPoint, String login, String password){
		// Only the first instance builds the shared Gson; later instances reuse it.
		if(gson == null)
		{
			init();
		}
		if (apiEndPoint != null && !apiEndPoint.equals(""))
			_url = apiEndPoint;
		
		username = login.trim();
		pass = password.trim();
		
		// These headers are added to every request of both clients, so even GET requests and the
		// form-encoded login carry the JSON Content-Type default.
		Header ContentTypeHeader = new BasicHeader("Content-Type","application/json");
		Header UserAgentHeader= new BasicHeader("User-Agent",UserAgent);
		Header AcceptLanguageHeader = new BasicHeader ("Accept-Language","en-gb");
		Header AcceptEncodingHeader = new BasicHeader("Accept-Encoding","gzip,deflate");
		List<Header> DefaultRequestHeaders = new ArrayList<Header>();
		DefaultRequestHeaders.add(ContentTypeHeader);
		DefaultRequestHeaders.add(UserAgentHeader);
		DefaultRequestHeaders.add(AcceptLanguageHeader);
		DefaultRequestHeaders.add(AcceptEncodingHeader);
		
		// Values are milliseconds: 60000 gives a minute each for connecting, for waiting on a
		// pooled connection and for silence between data packets.
		RequestConfig config = RequestConfig.custom()
		        .setConnectTimeout(60000)
		        .setConnectionRequestTimeout(60000)
		        .setSocketTimeout(60000)
		        .setExpectContinueEnabled(false)
		        .setRedirectsEnabled(true)
		        .build();
		// 3200 ms for each limit, so a status check fails after about three seconds rather than a
		// minute.
		RequestConfig APIStatusconfig = RequestConfig.custom()
		        .setConnectTimeout(3200)
		        .setConnectionRequestTimeout(3200)
		        .setSocketTimeout(3200)
		        .setExpectContinueEnabled(false)
		        .setRedirectsEnabled(true)
		        .build();
		
		httpClient = HttpClients.custom().setDefaultHeaders(DefaultRequestHeaders).setDefaultRequestConfig(config).build();
		httpClientAPIStatus = HttpClients.custom().setDefaultHeaders(DefaultRequestHeaders).setDefaultRequestConfig(APIStatusconfig).build();
		
		errorMessage = new Stack<String>();
		errorReport = new Stack<Exception>();
		
	}
	
	//<<<<REST Request>>>>
	String SendAsync(String uri){
		// A null body makes the request a GET, and the retry count starts at zero.
		return SendAsync(uri,null,0);
	}
	
	String SendAsync(String uri,String jsonBody){
		// A non-null body makes the request a POST; the retry count starts at zero.
		return SendAsync(uri,jsonBody,0);
	}
	
	/**
	 * Returns the reply body for a 200 and null for every other status or failure. jsonBody
	 * selects the verb: non-null is POSTed as UTF-8 JSON, null is sent as a GET. count records
	 * retries after a 401, and only a call with count 0 retries, so at most two attempts are made.
	 */
	String SendAsync(String uri,String jsonBody,int count){
		// Login returns at once while the token is unexpired, so a login request is made only on
		// the first call, after expiry, or after a 401 reset.
		boolean isConnected = Login();
		if(!isConnected) return null;
		HttpPost Postmethod = null;
		HttpGet Getmethod = null;
		
        try {
            Header useragent = new BasicHeader("User-Agent",UserAgent);
            // Built after Login so it carries the token of the session that was just confirmed or
            // renewed.
            Header Accesstoken = new BasicHeader("Authorization", "Bearer "+ token);
            HttpResponse response;
            
            if (jsonBody != null)
            {
                Postmethod = new HttpPost(_url + uri);
                Postmethod.addHeader(useragent);
                Postmethod.addHeader(Accesstoken);
                Postmethod.addHeader("content-type", "application/json");
                Postmethod.setEntity(new StringEntity(jsonBody,Consts.UTF_8));
                response = httpClient.execute(Postmethod);
            }
            else
            {
                Getmethod = new HttpGet(_url + uri);
                Getmethod.addHeader(Accesstoken);
                response = httpClient.execute(Getmethod);
                
            }
             int statusCode = response.getStatusLine().getStatusCode();
             if(statusCode == 200)
             {
            	 // The body is read completely here, before the finally block aborts the request,
            	 // so the abort cannot cut off the returned text.
            	 return EntityUtils.toString(response.getEntity());
             }
             else if (statusCode == 401)
            {
            	Trace("Unauthorized : " + uri);
            	// The rejected reply gives its connection back before the calls below need one.
            	EntityUtils.consume(response.getEntity());
                // Logout clears the token and its expiry, so the retry's Login has to request a
                // new token. A rejected logout call does not start another logout.
                if (!uri.equals("/api/account/logout"))
                	Logout();
                // retry once after the session has been reset
                if (count < 1)
                	return SendAsync(uri, jsonBody, count + 1);
                // The retried call has already returned its own result above, so this line is
                // reached only when the retry is not allowed, that is when count is already 1.
                return null;
            }
            else if (statusCode == 408)
            {
            	// A 408 is traced and then falls through to the final null without a retry; any
            	// other non-200 status also returns null, with nothing traced.
            	Trace("Request Timed Out: " + uri);
            }
        } catch (SocketException ex)
        {
        	// Handled like the general case below: the message is traced and null returned, so
        	// callers see a dropped connection as an empty result.
        	if (ex!=null)
        		Trace(ex.getMessage());
            return null;
        } catch (Exception ex)
        {
        	if (ex!=null)
        		Trace(ex.getMessage());
            return null;
        }
        catch (Throwable e) {
        	// Catching Throwable also turns Errors raised during the request into a null result
        	// instead of letting them reach the caller.
        	if (e!=null)
        		Trace(e.getMessage());
        	return null;
		} 
        finally {
        	// The finally block runs on every path, including the returns above, and abort shuts
        	// down whatever connection the request still holds, so an unread reply does not keep a
        	// pooled connection busy.
        	if(Postmethod !=null)
        	{
        		Postmethod.abort();
        	}
        	if(Getmethod !=null)
        	{
        		Getmethod.abort();
        	}
		}
        return null;
	}
	
	//Stateless Async post
	String SendStateLessAsync(String uri){
		// A null body makes the request a GET.
		return SendStateLessAsync(uri,null,0);
	}
	
	String SendStateLessAsync(String uri,String jsonBody){
		return SendStateLessAsync(uri,jsonBody,0);
	}
	
	/**
	 * Sends the request without calling Login and without an Authorization header, so it suits
	 * endpoints addressed only by a survey token. Returns the body for a 200 and null for every
	 * other status or failure, with no retry.
	 */
	String SendStateLessAsync(String uri,String jsonBody,int count){
		HttpPost Postmethod = null;
		HttpGet Getmethod = null;
        try {
            
            HttpResponse response;
            
            if (jsonBody != null)
            {
            	Postmethod = new HttpPost(_url + uri);
                // No User-Agent is added per request here, but the client's default header still
                // supplies one.
                Postmethod.addHeader("content-type", "application/json");
                Postmethod.setEntity(new StringEntity(jsonBody,Consts.UTF_8));
                response = httpClient.execute(Postmethod);
            }
            else
            {
            	Getmethod = new HttpGet(_url + uri);
            	response = httpClient.execute(Getmethod);
                
            }
             int statusCode = response.getStatusLine().getStatusCode();
             if(response != null && statusCode == 200)
             {
            	 return EntityUtils.toString(response.getEntity());
             }
            else if (statusCode == 401)
            {	
            	// A 401 returns null straight away; with no session there is nothing to reset or
            	// retry.
            	return null;
            }
        } catch (Exception ex)
        {
        	if (ex!=null)
        	Trace(ex.getMessage());
            return null;
        }
         finally {
        	if(Postmethod !=null)
        	{
        		Postmethod.abort();
        	}
        	if(Getmethod !=null)
        	{
        		Getmethod.abort();
        	}
		}
        return null;
	}
	
	/**
	 * Builds the shared Gson with a custom Date format for both directions; calling it again
	 * replaces the existing instance for every client.
	 */
	public static void init()
	{
			JsonSerializer<Date> Dateser = new JsonSerializer<Date>()
		{
			// Writes the date in UTC with milliseconds and a numeric zero offset, so a moment at
			// 10:20:30.123 UTC comes out ending in T10:20:30.123+00:00.
			public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
				if (src != null)
				{
					// A new formatter is made per call because SimpleDateFormat keeps mutable
					// state and is not thread-safe.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
					TimeZone tz = TimeZone.getTimeZone("UTC");
					df.setTimeZone(tz);
					String output = df.format(src);
					// The z pattern prints the zone name UTC, which is swapped for the numeric
					// offset so the text ends like ...T10:20:30.123+00:00.
					String result = output.replaceAll("UTC", "+00:00");
					return new JsonPrimitive(result);
				}
				return null;
			  }
		};
		
		JsonDeserializer<Date> Datedeser = new JsonDeserializer<Date>()
		{
			// Accepts three shapes: text ending in Z, text ending in a six-character offset such
			// as +05:30, and text with no offset. The first two are rewritten into a form the z
			// pattern parses; the third is read as local time.
			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
			{
				 // df needs milliseconds and a zone; df1 stops at the seconds and, used with a
				 // ParsePosition, reads just the leading date and time and ignores whatever
				 // follows.
				 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
				 SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	             String input = "";
	             if (json != null)
	             {
	                 input = json.getAsString();
	                 if (!input.endsWith("Z"))
	                 {
	                	 // Text that starts with a date and time and does not end in an offset is read in
	                	 // the default time zone, and a fraction after the seconds is ignored. Text with an
	                	 // offset goes on to the fallback below.
	                	 ParsePosition position = new ParsePosition(0);
	                	 Date local = df1.parse(input, position);
	                	 // The sixth character from the end is a sign only when the text ends in
	                	 // an offset: for ...30.123+05:30 it is '+', so that text goes on to the
	                	 // fallback, while for ...20:30.123 it is a digit and the local reading is
	                	 // returned.
	                	 if (local != null && "+-".indexOf(input.charAt(input.length() - 6)) < 0)
	                	 	return local;
	                	 int inset = 6;
	                	 // Inserts GMT before the offset so the z pattern accepts it as a general
	                	 // time zone: ...30.123+05:30 becomes ...30.123GMT+05:30.
	                	 input = input.substring(0, input.length() - inset) + "GMT" + input.substring(input.length() - inset, input.length());
	                 }
	                 else
	                 {
	                     // The trailing Z becomes a zero offset, so ...30.123Z is parsed as
	                     // ...30.123GMT-00:00, that is UTC.
	                     input = input.substring(0, input.length() - 1) + "GMT-00:00";
	                 }
	                 try
	                 {
	                	// The fallback pattern requires milliseconds, so offset text without a
	                	// fraction fails here and yields null rather than an exception.
	                	return df.parse(input);
	                 }
	                 catch (ParseException e)
	                 {
	                    	return null;
	                 }
	             }
	             return null;
			}
		};
		//Create Gson Object..
		gson = new GsonBuilder().registerTypeAdapter(Date.class, Dateser).registerTypeAdapter(Date.class, Datedeser).create(); 
	}
	
	
	/**
	 * Returns true when the stored token is still valid or a new one is obtained. Returns false
	 * when the server rejects the credentials, when the reply has no usable token, or when any
	 * exception occurs, which is recorded on errorReport.
	 */
	public boolean Login(){
		HttpPost method = null;
		try
		{
			String responseBodyAsText = null;
			if(isConnected()) return true;
			String uri = (_url + "/api/logintoken");
			if (_url.startsWith("http://") && !(_url.contains("localhost")))
				uri = _url.replace("http://", "https://") + "/api/logintoken";
			method = new HttpPost(uri);
			List <NameValuePair> params = new ArrayList<NameValuePair>();
			// The token request is form-encoded in UTF-8 rather than JSON, carrying a password
			// grant with the stored credentials.
			params.add(new BasicNameValuePair("grant_type", "password"));
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", pass));
			method.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
			HttpResponse response = httpClient.execute(method);
			int statusCode = response.getStatusLine().getStatusCode();
			 if(statusCode == 200)
			 {
				 responseBodyAsText = EntityUtils.toString(response.getEntity());
			 }
			else{
				
				 // A failed reply is parsed only when it mentions error_description; otherwise
				 // responseBodyAsText stays null, Gson turns that null into a null token, and the
				 // method returns false below.
				 String error = EntityUtils.toString(response.getEntity()); 
				if(error.contains("error_description"))
				{
					LoginError e = gson.fromJson(error, LoginError.class);
					errorLogin = e.error_description;
					return false;
				}
			}
			
			BearerToken logintoken = gson.fromJson(responseBodyAsText,BearerToken.class);
			if(logintoken != null)
			{
				// A reply without an access token counts as a failed login, and the previous token
				// and expiry are left untouched.
				if(logintoken.access_token == null || logintoken.access_token.equals(""))
				{
					return false;
				}
				Calendar calendar = Calendar.getInstance();
				// expires_in counts seconds from now: a value of 3600 places the expiry an hour
				// ahead, while 0 makes the token look expired at once, so the next request logs in
				// again.
				calendar.add(Calendar.SECOND, logintoken.expires_in);
				token = logintoken.access_token;
				tokenvalid = calendar;
			}
			else
				return false;
		}
		catch(Exception ex){
			Trace(ex);
			return false;
		}
		finally{
			// The token text has already been read, so aborting only releases the connection.
			if(method != null)
				method.abort();
		}
		return true;
	}
	
	//check if the token is still valid
	private boolean isConnected(){
		Calendar CurrentDate = Calendar.getInstance();
		if(tokenvalid != null && CurrentDate.compareTo(tokenvalid)<0 )
		{
			return true;
		}
		else
			return false;
	}
	
	 //Ends your session
	public boolean Logout(){
		// With no valid session nothing is sent and the logout counts as done.
		if(!isConnected()) return true;
		try
		{
			String uri = "/api/account/logout";
			// SendAsync's Login succeeds from the still-valid token, then sends an authorized GET.
			// If that GET gets a 401, SendAsync does not start another logout for this path but
			// retries once with the same token.
			String responseBodyAsText = SendAsync(uri,null,0);
			if (responseBodyAsText != null && !(responseBodyAsText.equals("")))
			{
				token =null;
				tokenvalid = null;
				return true;
			}
		}
		catch(Exception ex){
					Trace(ex);
		}
		// Every path past the first check clears the session, even when the server did not
		// confirm; the false result only reports that missing confirmation, and the next request
		// logs in afresh.
		token =null;
		tokenvalid = null;
		return false;
	}
	
	
	/// <summary>
    /// Get only active questions by default
    /// </summary>
    /// <returns>Questions</returns>
    public List<Question> GetQuestions()
    {
           return GetQuestions(true);
    }

    /**
     * active is unboxed inside the try, so a null argument raises an exception that is traced and
     * returns null. true fetches /api/questions/active/ and false fetches /api/questions/.
     */
    public List<Question> GetQuestions (Boolean active)
    {
    	try   
    	{
           String uri = "/api/questions/";
           if (active)
           {
        	   uri += "active/";
           }
           String responseBodyAsText = SendAsync(uri);
           if (responseBodyAsText != null && !(responseBodyAsText.equals("")))
           {
        	   // The TypeToken keeps the generic element type, so Gson builds Question objects
        	   // instead of generic maps.
        	   java.lang.reflect.Type collectionType = new com.google.gson.reflect.TypeToken<Collection<Question>>(){}.getType();
        	   return gson.fromJson(responseBodyAsText,collectionType);
           }
    	}
    	catch (Exception ex)
         {
    		Trace(ex);
         }
    	return null;
    }

    //add question
    public Question AddQuestion(Question q)
    {
    	try  
    	{
    		String uri  = "/api/questions/add";
    		String json = gson.toJson(q);
    		String responseBodyAsText = SendAsync(uri,json);
    		if (responseBodyAsText != null && !(responseBodyAsText.equals("")))
            {
               return  gson.fromJson(responseBodyAsText,Question .class);//Deserilze the object
            }
    	}
    	catch(Exception ex){
    			Trace(ex);
    	}
		return null;
    }

    //delete question
    public boolean DeleteQuestion(String id)
	{
		try 
		{
			String uri = "/api/questions/delete/"+ id;
			String responseBodyAsText = SendAsync(uri);
		   if (responseBodyAsText != null && !(responseBodyAsText.equals("")))
           {
        		if(responseBodyAsText.equals("true"))
        		return true;
           }
		}
		catch(Exception ex){
			Trace(ex);
		}
		return false;
	}

   /// pass full question object. do not forget to add ID 
   //if question id not fulfilled - returns null object
   public Question UpdateQuestion(Question q)
	{
	   // q must not be null, since its id is read outside the try; an empty or null id returns
	   // null without any request.
	   if (q.id != null && !(q.id.equals("")))
		 {
			  try 
			  {
			   String uri  = "/api/questions/update/" + q.id;
			   String json = gson.toJson(q);
			   String responseBodyAsText = SendAsync(uri, json);
			   if (responseBodyAsText != null && !(responseBodyAsText.equals("")))
	            {
					return gson.fromJson(responseBodyAsText,Question .class);
	            }
			  }
			  catch(Exception ex)
			  {
					Trace(ex); 
			  }
		  }
	      return null;
	}
	
   //returns entire user settings object that includes locations
	  public UserSettings GetSettings()
	  {
		  try
		  {
			  String uri = "/api/settings";
			  String responseBodyAsText  = SendAsync(uri);
			  if (responseBodyAsText != null && !(responseBodyAsText.equals("")))
	            {
				  return gson.fromJson(responseBodyAsText, UserSettings.class);//Deserilze the object
	            }
		  }
		  catch(Exception ex){
			  Trace(ex);
		  }
		  return null;
	  }
	
	   //Pass full object
	  public UserSettings UpdateSettings(UserSettings q)
	   {
		  try
		  {
			  String uri  = "/api/settings/update";
			  String json = gson.toJson(q);
			  String responseBodyAsText = SendAsync(uri,json);
			  if (responseBodyAsText != null && !(responseBodyAsText.equals("")))
			  {
				  return gson.fromJson(responseBodyAsText, UserSettings.class);
			  }
		  }
		  catch(Exception ex){
			  Trace(ex);
		  }
	      return null;
	   }

	 //returns answers based on given filter
	 //filter can be null, this gets you all responses
	   public List<Answer> GetAnswers(FilterBy filter)
	   {
	      try
	      {
	    	 String filterJSON = null;
	         if (filter != null)
	         {
	        	  filterJSON = gson.toJson(filter);
	         }
	         String uri  = "/api/answers";
	      	 String responseBodyAsText = SendAsync(uri, filterJSON);
	      	 if (responseBodyAsText != null && !(responseBodyAsText.equals("")))
             {
	      		java.lang.reflect.Type collectionType = new com.google.gson.reflect.TypeToken<Collection<Answer>>(){}.getType();
	      		return gson.fromJson(responseBodyAsText, collectionType);
             }
	      }
	      catch(Exception ex){
	      		Trace(ex);
	      }
	      return null;
	   }

	   
	   public Answer PostAnswer(Answer a)
	   {
	      try
	      {
	    	 String uri = "/api/answers/add";
	         String json = gson.toJson(a);
	      	 String responseBodyAsText  = SendAsync(uri,json);
	      	 
	      	 if (responseBodyAsText != null && !(responseBodyAsText.equals("")))
             {
	      		  return gson.fromJson(responseBodyAsText,Answer .class);//Deserilze the object
             }
	      }
	      catch(Exception ex){
	      		  Trace(ex);
	      }
	      return null;
	   }

	   /// Returns the response summary for the given filter
	   public ResponseSummary GetSummary(FilterBy filter)
	   {
		   try
		   {
	    	   String uri  = "/api/summary";
	    	   String filterJSON = null;
	    	   if (filter != null)
	    	   {
	    		   filterJSON  = gson.toJson(filter);
	    	   }
	    	   String responseBodyAsText = SendAsync(uri,filterJSON);
	    	   if (responseBodyAsText != null && !(responseBodyAsText.equals("")))
	           {
	    		   return gson.fromJson(responseBodyAsText, ResponseSummary.class);
	           }
	       }
		   catch(Exception ex){
			   Trace(ex);
		   }
	       return null;
	   }
       
	  /**
	   * The reply is read as a JSON object whose keys become the map keys, each value a
	   * per-location summary.
	   */
	  public Map<String, AnalyticsSummary> GetAnalyticsByLocation(FilterBy filter) {
		try {
				String uri = "/api/analyticsbylocation";
			String filterJSON = null;
			if (filter != null) {
				filterJSON = gson.toJson(filter);
			}
			String responseBodyAsText = SendAsync(uri, filterJSON);
			if (responseBodyAsText != null && !(responseBodyAsText.equals(""))) {
				java.lang.reflect.Type collectionType = new com.google.gson.reflect.TypeToken<	Map<String, AnalyticsSummary>>() {}.getType();
				return gson.fromJson(responseBodyAsText, collectionType);
			}
		} catch (Exception ex) {
			Trace(ex);
		}
		return null;
	}
	   
	/**
	 * Both ids are put into the path in the order given, and the optional filter again switches
	 * the request to a POST.
	 */
	public Map<String, SummaryLite> IntersectQuestions(FilterBy filter,
			String questionid1, String questionid2) {
		try {

			String uri = "/api/answers/compare/" + questionid1 + "/"+ questionid2;
			String filterJSON = null;
			if (filter != null)
				filterJSON = gson.toJson(filter);
			String responseBodyAsText = SendAsync(uri, filterJSON);
			if (responseBodyAsText != null && !(responseBodyAsText.equals("")))
			{
				java.lang.reflect.Type collectionType = new com.google.gson.reflect.TypeToken< Map<String, SummaryLite>>() {}.getType();
				return gson.fromJson(responseBodyAsText, collectionType);
			}

		} catch (Exception ex) {
				Trace(ex);
		}
		return null;
	}
	
	
	// tries up to four times to download the content at the given url
	public byte[] DownloadContent(String url)
	{
		try
		{
	        int retrycount = 1;
		    while (retrycount < 5)
		    {
		        HttpResponse response=null;
		       HttpGet Getmethod = new HttpGet(url);
		        try
		        {
		        	response = httpClient.execute(Getmethod);
		        }
		        catch(Exception e)
		        {
		        }
	
		        int statusCode = response != null ? response.getStatusLine().getStatusCode() : 0;
		        if (statusCode == 200 && response != null)
		        {
		        	// If reading the body throws, the outer catch records it and ends all
		        	// remaining attempts at once.
		        	byte[] content = EntityUtils.toByteArray(response.getEntity());
		            // A 200 with an empty body counts as a failure and is retried; after the
		            // fourth failed attempt the loop ends with null.
		            if (content.length != 0)
			           return content;
		        }
		        // Only failed attempts are aborted; a successful one has already returned its
		        // bytes.
		        Getmethod.abort();
		        retrycount++;
		    }
		}
		catch(Exception ex)
        {
			Trace(ex);
        }
	    return null;
	}
	
	
	// note the authorization header is not used
	 public boolean CheckAPIStatus()
	   {
		try
		{
	    	HttpGet Getmethod = new HttpGet(_url + "/api/status");

	    	HttpResponse response = httpClientAPIStatus.execute(Getmethod);
	        int statusCode = response.getStatusLine().getStatusCode();
	        // The request is aborted as soon as the status code is known, since the body is never
	        // read.
	        Getmethod.abort();
	        if (statusCode  == 200 && response != null)
            {
	        		return true;
            }
	    }
		catch (Exception ex)
		{
			Trace(ex);
		}
	    return false;
	   }
	 
	 
	
	/**
	 * Static so it can run without any client instance, which is why it builds the Gson itself
	 * when missing. Returns null when token generation fails or any exception occurs, recording
	 * nothing because there are no instance error stacks.
	 */
	public static String GenerateSSOUrl(SSOSubUser subuser, String account,String ssokey)
	   {
		try {
			if (gson == null) {
				init();
			}

			String json = gson.toJson(subuser);
			String token = GetSSOToken(json, account, ssokey);
			if (token == null || token.equals("")) {
				return null;
			}
			// The host is fixed here rather than taken from _url, so a custom endpoint does not
			// change this address; account is inserted unencoded while the token is already
			// URL-encoded.
			String signOnURL = "https://api.getcloudcherry.com/#/login?sso="
					+ account + "&ssotoken=" + token;

			return signOnURL;
		} catch (Exception ex) {
			return null;

		}
	}
	
	/**
	 * Derives a key from HMAC-SHA256 of ssokey keyed by account, encrypts the JSON with AES in CBC
	 * mode under a random text IV, then joins a prefix, the IV text and the Base64 ciphertext into
	 * one URL-encoded string. Any failure becomes null through the catch.
	 */
	private static String GetSSOToken(String json, String account, String ssokey)
			throws SignatureException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IOException, JsonIOException,
			NoSuchProviderException {
		try {
			// getBytes uses the platform default charset, so account and ssokey must encode the
			// same way on every machine that checks the token.
			SecretKeySpec signingKey = new SecretKeySpec(account.getBytes(),
					"HmacSHA256");
			Mac mac = Mac.getInstance("HmacSHA256");

			mac.init(signingKey);

			byte[] salt = mac.doFinal(ssokey.getBytes());
			// The 32-byte HMAC becomes 44 Base64 characters; the first 16 of them, taken as bytes,
			// form the 128-bit AES key.
			String rawHMAC = Base64.getEncoder().encodeToString(salt);

			// 128 bit IV key generation
			SecureRandom random = new SecureRandom();
			// 130 random bits printed in base 32 give at most 26 digits, and the first 16
			// characters become the IV, one byte each.
			String iv = new BigInteger(130, random).toString(32)
					.substring(0, 16);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			byte[] saltedHash = new byte[16];
			System.arraycopy(rawHMAC.getBytes(), 0, saltedHash, 0,16);

			SecretKeySpec secretKeySpec = new SecretKeySpec(saltedHash,"AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());

			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);

			cipherOutputStream.write(json.getBytes());
			cipherOutputStream.flush();
			// Closing the stream makes the cipher finish and write the last padded block, so the
			// bytes must be taken only after close.
			cipherOutputStream.close();
			byte[] encryptedBytes = outputStream.toByteArray();
			String encryptedString = Base64.getEncoder().encodeToString(encryptedBytes);

			// The IV text travels in the clear ahead of the ciphertext so the receiver can split
			// off the first 16 characters. Plus and equals signs are replaced, so Base64 text such
			// as ab+c== becomes ab*c!! before URL encoding.
			String completeToken = ("sso-" + iv + encryptedString).replace('+', '*').replace('=', '!');
			// The second argument names the charset; an unsupported name would raise an exception
			// that the catch turns into null.
			return URLEncoder.encode(completeToken,"ASCII");
		} catch (Exception ex) {
			return null;
		}

	}
	
	
	/// <summary>
    /// Align this with your own logging system
    /// </summary>
    /// <param name="message">Plain trace message</param>
    void Trace(String message)
    {
       if (message != null && !message.equals(""))
       {
    	   DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
    	   java.util.Date date = new java.util.Date();
    	   message = dateFormat.format(date) + " " + message;
		   errorMessage.add(message);
       }
    }
    
    //Trace exception
    void Trace(Exception ex)
    {
    	errorReport.add(ex);
    }
    
    /////<<<< Survey Navigator >>>>>
    
    /// <summary>
    /// returns all of the user's survey tokens
    /// </summary>
    /// <returns></returns>
    public List<SurveyToken> GetSurveyTokens()
    {
       try
       {
           String uri = "/api/surveytoken";
           String responseBodyAsText = SendAsync(uri);
           if (responseBodyAsText == null || responseBodyAsText.equals(""))
               return null;
           else {
        	   java.lang.reflect.Type collectionType = new com.google.gson.reflect.TypeToken<Collection<SurveyToken>>(){}.getType();
        	   return gson.fromJson(responseBodyAsText,collectionType);
           }
       }
       catch (Exception ex)
       {
           Trace(ex);
       }
       return null;
    }

    //add a new survey token
    public SurveyToken AddSurveyToken(SurveyToken token)
    {
       try
       {
           String uri = "/api/surveytoken";
           String json = gson.toJson(token);
           String responseBodyAsText = SendAsync(uri, json);
           if (responseBodyAsText == null || responseBodyAsText.equals(""))
               return null;
           else
               return gson.fromJson(responseBodyAsText, SurveyToken.class);
       }
       catch(Exception ex)
       {
           Trace(ex);
       }
       return null;
    }

    //delete a survey based on ID
    public boolean DeleteSurveyToken(String id)
    {
       try
       {
           String uri = "/api/surveytoken/delete/" + id;
           String responseBodyAsText = SendAsync(uri);
           if (responseBodyAsText != null && !(responseBodyAsText.equals("")))
           {
               if (responseBodyAsText.equals("true"))
                   return true;
           }

       }
       catch(Exception ex)
       {
          Trace(ex);
          return false;
       }
       return false;
    }

    //pass full survey token object. do not forget to send over ID 
    //if ID not fulfilled - returns null object
    public SurveyToken UpdateSurveyToken(SurveyToken token)
    {
        if (token.id != null && !token.id.equals(""))
        {
            try
            {
                String uri = "/api/surveytoken/update/" + token.id;
                String json = gson.toJson(token);
                String responseBodyAsText = SendAsync(uri, json);
                if (responseBodyAsText == null || responseBodyAsText.equals(""))
                    return null;
                else
                    return gson.fromJson(responseBodyAsText, SurveyToken.class);
            }
            catch(Exception ex)
            {
            		Trace(ex);
            }
        }
        return null;
    }

    //Gets the survey (with questions) for the given token
    public TokenSurvey GetTokenSurvey(String token)
    {
       try
       {
           String uri = "/api/SurveyByToken/" + token;
           String responseBodyAsText = SendStateLessAsync(uri);
           if (responseBodyAsText == null || responseBodyAsText.equals(""))
               return null;
           else
        	   return gson.fromJson(responseBodyAsText, TokenSurvey.class);
       }
       catch(Exception ex)
       {
       		Trace(ex);
       }
       return null;
    }

    //Post your survey for a given token
    public Answer PostSurveyByTokenResponse(String token,Answer a)
    {
       try
       {
           String uri = "/api/surveybytoken/" + token;
           String json = gson.toJson(a);
           String responseBodyAsText = SendStateLessAsync(uri,json);
           if (responseBodyAsText == null || responseBodyAsText.equals(""))
               return null;
           else
        	   return gson.fromJson(responseBodyAsText,Answer.class);
       }
       catch(Exception ex)
       {
    	   Trace(ex);
       }
       return null;
    }

    /**
    * Download the QR code as byte array
    * @param token survey token
    * @return QR code image
    */
    public byte[] DownloadQRToken(String token)
    {
       return DownloadContent(_url + "/api/SurveyByToken/QR/" + token);
    }
    
     //<< Protocol Emulators >>>>
	 public class Question
	   {
	       public String id;
	       public String user;
	       public String setName;
	       public int sequence;
	       public String text;
	       public String displayType;
	       public List<String> multiSelect;
	       public boolean staffFill; //shows up only on staff app
	       public String locationSpecific ;// "none", "question_only", "description_only", "both"
	       public List<String> displayLocation; //List of location ID's
	       public double userWeight;//raw weight
	       public double cdmWeight;//raw weight

	       public String displayStyle;
	       public boolean endOfSurvey;//survey completes hereby
	       public String endOfSurveyMessage;//message to show when the survey completes. applicable only if end of survey is true
	       
	       public FilterBy conditionalFilter; //filter based on multiple other questions and their anwers
	       
	       public String PresentationMode;
	       
	       public String analyticsTag;//binds categorized analytics per tag (only one category per question)
	       
	       public boolean isRequired;//user has to answer this question before moving ahead during a survey
	       public List<String> questionTags;
	       
	       
	       @Deprecated public String conditionalToQuestion;
	       @Deprecated public List<String> conditionalAnswerCheck;
	       @Deprecated public int conditionalNumber;
	 
	       public Date goodAfter;//this question is good to show only post this date
	       public Date goodBefore;//this question can only be answered before this date
	       public Date timeOfDayAfter;// good to show only post particular time of day - note only time is applicable
	       public Date timeOfDayBefore;// good to show only before particular time of day - note only time is applicable
	       
	       public boolean isRetired;
	       public String note;        //make a note about an question for your own reference
	       
	       public String backgroundURL;//background image URL for the question
	       public String disclaimerText;
	       public String validationRegex;//regex validation rule for the response
	       

	       /**
	        * Builds text such as q1: Rate us (Scale) followed by a space, from an id of q1, text
	        * Rate us and displayType Scale.
	        */
	       public String ToString()
	       {
	           return id + ": " + text + " (" + displayType + ") ";
	       }
	   }

	    /**
	     * Reply type of GetSummary; the nested lists and objects are filled by Gson from the same
	     * JSON document.
	     */
	    public class ResponseSummary
	   {
	       public List<Summary> summary; //Each question summary
	       public int weightedScore;
	       public int responseCount;
	       public List<String> assortedWordCloud; //Word Cloud []
	       public List<String> tags;
	       public boolean cdmToken;
	       public AnalyticsOutputRATER cdmAnalytics;
	       public NPS netPromoter;
	   }


	   /**
	    * Gson fills only the coefficients and means from the reply; CalcCDM must be called
	    * afterwards to fill cdmScore and the derived lists.
	    */
	   public class AnalyticsOutputRATER
	   {
	       public double realiabilityCoefficent;
	       public double assuranceCoefficent;
	       public double tangibilityCoefficent;
	       public double empathyCoefficent;
	       public double responsivenessCoefficent;
	       public double interceptCoefficent;
	       public double realiabilityMean;
	       public double assuranceMean;
	       public double tangibilityMean;
	       public double empathyMean;
	       public double responsivenessMean;
	       public double overallMean;
	       public double cdmScore;//calculated
	       public List<Double> score;//weighted score over each CONSTR
	       public List<Double> normalizedWeights;
	       public List<Double> normalizedPerformance;
	       public List<Double> normalizedScore;
	      
	       /**
	        * With every coefficient 0.2, every mean 4 and an intercept of 0.5, each score is 0.8,
	        * their sum is 4.0 and cdmScore is 4.5. Each normalized weight is then 0.2, each
	        * normalized performance 0.8 and each normalized score 0.2.
	        */
	       public void CalcCDM()
	       {
	          score = Arrays.asList(realiabilityCoefficent * realiabilityMean, assuranceCoefficent * assuranceMean, tangibilityCoefficent * tangibilityMean, empathyCoefficent * empathyMean, responsivenessCoefficent * responsivenessMean);
	          cdmScore = interceptCoefficent + Sum(score);
	           
	          // When cdmScore is exactly zero the three normalized lists keep whatever values they
	          // had before.
	          if (cdmScore != 0)
	          {
	              double CoefficentSum = realiabilityCoefficent + assuranceCoefficent + tangibilityCoefficent + 
	                   empathyCoefficent + responsivenessCoefficent;
	              
	              normalizedWeights = Arrays.asList(realiabilityCoefficent / CoefficentSum, assuranceCoefficent / CoefficentSum, 
	                  tangibilityCoefficent / CoefficentSum, empathyCoefficent / CoefficentSum, 
	                  responsivenessCoefficent / CoefficentSum);
	 
	              // Dividing by 5 maps means on a 1 to 5 scale onto 0.2 to 1; this list has six
	              // entries because it also holds overallMean, while the other lists have five.
	              normalizedPerformance = Arrays.asList(realiabilityMean / 5, assuranceMean / 5, tangibilityMean / 5, empathyMean / 5,
	                  responsivenessMean / 5, overallMean / 5);
	              normalizedScore = new ArrayList<Double>();
	              // Each score is divided by the total of all five, so the entries sum to 1; a
	              // zero total produces NaN or Infinity in double arithmetic rather than an
	              // exception.
	              for (Double d : score)
	            	  normalizedScore.add(d/Sum(score));
	              
	          }
	       }
	       
	        /**
	         * Adds the values in order; an empty list gives 0.
	         */
	        private double Sum(List<Double> values) {
	               double sum =0;
	               for (Double d : values)
	            	   sum += d;
	               return sum;
			}
	   }



	   /**
	    * Value type of the map returned by GetAnalyticsByLocation, one entry per location key.
	    */
	   public class AnalyticsSummary
	   {
	       public String locationName;
	       public List<Integer> perDayResponseCount;
	       public int mdm;
	       public String cdmToken; //a string to handle when CDM score is missing.
	       public int totalResponses;
	       public List<Summary> locationSummary; //average per question
	       public List<String> locationTags;
	       public List<String> wordCloud;
	       public String liked;
	       public String disliked;
	       public NPS netPromoter;
	       public Map<String,String> npsAnalytics;
	       public List<Comment> latestComments;
	   }

	   public class Comment
	   {
	       public String id; //answer ID
	       public Date timeStamp;
	       public String location;
	       public String comments;
	       public int rating;
	   }

	   public class NPS
	   {
	       public String questionID;
	       public String questionText;
	       public int promoters;
	       public int passive;
	       public int detractors;
	       public int netPromoters;
	   }

	   /**
	    * Pairs a location name with a cdm value and the coefficient breakdown behind it.
	    */
	   public class AnalyticsSummaryCDM
	   {
	       public String locationName;
	       public int cdm; 
	       public AnalyticsOutputRATER cdmBreakup;
	   }

	   /**
	    * One entry of ResponseSummary.summary and AnalyticsSummary.locationSummary; response maps
	    * each answer option to its count.
	    */
	   public class Summary
	   {
	       public Question askedQuestion;
	       public Map<String,Integer> response; //or text
	       public Map<Date,Double> ratingTrend; //Summary trend
	   }

	   /**
	    * Value type of IntersectQuestions, where the question is given by its text alone.
	    */
	   public class SummaryLite
	   {
	       public String askedQuestion;
	       public Map<String,Integer> response;
	   }

	   /**
	    * Sent by PostAnswer and PostSurveyByTokenResponse and returned by GetAnswers;
	    * responseDateTime uses the custom Date format.
	    */
	   public class Answer
	   {
	       public String id;
	    		public String user;
	       public String locationId;//location answer captured at
	       public Date responseDateTime;
	       public List<Response> responses;
	       public boolean archived;
	       public String notes;
	   }

	   /**
	    * One answered question; also used as prefill data in SurveyToken and TokenSurvey.
	    */
	   public class Response
	   {
	       public String questionId;
	       public String questionText;
	       public String textInput;
	       public int numberInput;

	   }


	   /**
	    * Sent whole by UpdateSettings and returned by GetSettings; settings fields left null in an
	    * update are still written to the JSON only if Gson's null handling is enabled, which init
	    * does not do.
	    */
	   public class UserSettings
	   {
	    		public String id;
	       public String user;
	       public String logoURL;
	       public String backgroundURL;
	       public String businessName;
	       public String businessTagline;
	       public String colorCode1;//button selection
	       public String colorCode2;//text button (complements color 1)
	       public String colorCode3;
	       public List<String> locations;//given location IDs
	       public List<String> locationLogo;
	       public List<Location> locationList;
	       public String businessType;
	       public String businessCountry;
	       public String businessCity;
	       public String businessURL;
	       public String businessPhone;
	       public String welcomeText;
	       public String welcomeImage;
	       public String thankyouText;
	       public String thankyouImage;	
	       public String disclaimerText;
	       public String npsRange;
	       public String publicFeedKey;
	       public boolean dailySummary;
	       public boolean monthlySummary;
	       public boolean weeklySummary;
	       public List<String> reportRecipients; //send to these email
	       public List<Notification> notifications;
	       public List<String> wordCloudExclude;
	       //outgoing integrations
	       public String mailChimpAPIKey;
	       public String mailChimpListName;
	       public String nexmoAPIKey; //for sms
	       public String nexmoAPISecret;
	       public String ssoAPIKey;
	       
	   }

	    public class Location
	   {
	       public String name;
	       public String address;
	       public String logoURL;
	       public String backgroundURL;
	       public String group;//group this location is part of 
	       public List<String> tags;
	       public String colorCode1;//button selection
	       public String colorCode2;//text button (complements color 1)
	       public String colorCode3;
	       public String welcomeText;
	       public String thankyouText;
	   }

	   public class Notification
	   {
	       public String questionId;
	       public String questionText;
	       public List<String> answers; //selected answers
	       public int numberAnswer;
	       public String email;
	       public List<String> additionalRecipients;//multiple additional recipients
	       public String mode;//emailNow, emailDaily, emailWeekly
	       public List<Integer> days;//trigger on given days
	       public List<String> location;//trigger on given locations
	       public List<String> onlyQuestions;//trigger only on given set of questions
	       public String messageSubject;
	       public String messageContent;
	   }

	    /**
	     * Any non-null filter is serialized as the request body, which turns GetAnswers,
	     * GetSummary, GetAnalyticsByLocation and IntersectQuestions into POST requests.
	     */
	    public class FilterBy
	   {
	       public List<String> location;
	       public Date afterdate;
	       public Date beforedate;
	       public List<FilterByQuestions> filterquestions;
	       public boolean archived;
	       public List<Integer> days;
	       public Date aftertime;//use only time part here (24 hour format)
	       public Date beforetime;
	   }

	   /**
	    * Field names keep their capitals, so the JSON properties are QuestionId, AnswerCheck and
	    * Number.
	    */
	   public class FilterByQuestions
	   {
	       public String QuestionId;
	       public List<String> AnswerCheck;
	       public int Number; //numerical rating

	   }

	   /**
	    * Read from the login reply; Login uses only access_token and expires_in, and the other
	    * fields are parsed but not kept.
	    */
	   class BearerToken
	   { 
		   public String access_token;		   	
		   public String token_type;
		   public int expires_in;
		   public String userName; 
		   public String email;
		   public String primaryRole;
		   public String managedBy;
	   }
	   
	   /**
	    * Parsed from a rejected login reply; only error_description is copied into errorLogin.
	    */
	   class LoginError {
		   public String error;
		   public String error_description;
	}

	   /**
	    * Sent by AddSurveyToken and UpdateSurveyToken and returned by GetSurveyTokens; validTill
	    * uses the custom Date format.
	    */
	   public class SurveyToken
	   {
	       public String id;
	       public String user;//user ID reference
	       public String note;//make a note about this token
	       public List<Response> preFill;
	       public String preFillViaAPICallBack;
	       public Date validTill;
	       public int validUses;
	       public String location;
	       public boolean isEmailed;
	       public boolean isPrinted;
	       public String rewardCode;
	       public String emailQuestion;
	       public String cityQuestion;
	       public String stateQuestion;
	       public String countryQuestion;
	       public String regionQuestion;
	       //sampling rules
	       public boolean samplingMode;
	       public int perSamplePresent;
	      
	       public MicroCampaign campaign;
	   }


	   public class MicroCampaign
	   {
	       public boolean isActive;//enable or disable a micro-campaign
	       public String logoURL;
	       public String backgroundColor;//FFFFFF
	       public int backgroundOpacity;
	       public int horizontalOffset;
	       public String preferredFont;//Arial
	       public String fontColor;//F050B0
	       public String fontStyle;//italics, bold
	       public String titleBarText;
	       public String selectionAlgo;
	       public int keepAlive;
	       public int coolDownPeriod;
	       public int click;
	       public int waitSeconds;
	       public String grepURL;
	       public int scrollPercent;
	       public boolean onExitDetect;
	       public boolean onExitDetectModal;
	       
	       //Geography target
	       public List<String> city;
	       public List<String> state; 
	       public List<String> country;
	       public List<String> region;
	       
	       public String lastSeenQuestion;
	       public String urlQuestion;
	       public String browserQuestion;
	   }

	   /**
	    * Reply of GetTokenSurvey, carrying the survey's appearance, its questions and any
	    * prefilled responses.
	    */
	   public class TokenSurvey
	   {
	       public String logoURL;
	       public String backgroundURL;
	       public String businessName;
	       public String businessCountry;
	       public String businessTagline;
	       public String colorCode1;
	       public String colorCode2;
	       public String colorCode3;
	       public String welcomeText;
	       public String welcomeImage;
	       public String thankyouText;
	       public String thankyouImage;	
	       public String disclaimerText;
	       public List<Question> questions;
	       public List<Response> preFill;
	       public String ack;
	   }
	   
	    /**
	     * The only static nested class here, so it can be created without a client instance,
	     * matching the static GenerateSSOUrl that serializes it.
	     */
	    public static class SSOSubUser 
	    {
	    			public Date timeStamp;
	    			public String userid;
	    			public String email;
	    			public String role;
	    			public List<String> locations;
	    }
}
