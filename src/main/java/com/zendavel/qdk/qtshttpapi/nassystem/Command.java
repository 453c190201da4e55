/*
 * Sends one HTTP GET and packs the outcome into a two-element String array: the state code as text
 * at index 0, and the body, the HTTP status or null at index 1. The constructors build the URL by
 * putting "http" in front of the caller's string and store a timeout. execute first checks
 * connectivity unless the static needCheck flag was cleared by needCheckNetwork. It then sends the
 * request with a fresh DefaultHttpClient and maps each failure to a state code. The static
 * needCheck and mXForwardIp values are shared by every instance.
 */
package com.zendavel.qdk.qtshttpapi.nassystem;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Command
{
	/**
	 * Static, so one call to needCheckNetwork changes the check for every Command instance.
	 */
	private static boolean needCheck = true;
	public final static int STATE_RESULT_OK = 1;
	public final static int STATE_RESULT_ERROR = 2;
	public final static int STATE_NETWORK_DISCONNECTED = 3;
	public final static int STATE_CONNECTION_TIMEOUT = 4;
	public final static int STATE_UNEXCEPTED_EXCEPTION = 8;
	/**
	 * When non-empty, sent as the X-Forwarded-For header on every request from any instance.
	 */
	public static String mXForwardIp = "";
	public final static String DEFAULT_COMMAND = "http://127.0.0.1/";

	public final static int DEFAULT_TIMEOUT = 30000;

	private Context context;
	private String command;

	private int timeout;

	public Command(Context context, String command)
	{
		this.timeout = DEFAULT_TIMEOUT;
		this.command = DEFAULT_COMMAND;

		if (context != null)
			this.context = context;

		if (command != null)
			this.command = "http" + command;
	}

	public Command(Context context, String command, int timeout)
	{
		this(context, command);

		// Zero or negative values fall back to 30000 ms rather than disabling the timeout.
		if (timeout > 0)
			this.timeout = timeout;
		else
			this.timeout = DEFAULT_TIMEOUT;
	}

	public String[] execute()
	{
		String[] result;
		// Short-circuit: when needCheck is false the connectivity lookup is skipped entirely.
		if(needCheck && !this.checkNetworkConnected())
		{
			result = new String[2];
			result[0] = String.valueOf(STATE_NETWORK_DISCONNECTED);
			result[1] = null;
		}
		else
		{
			DefaultHttpClient httpClient = null;
			try
			{
				HttpGet httpGet = new HttpGet(this.command);
				// A missing package makes getPackageInfo throw, which lands in the generic catch
				// and yields STATE_UNEXCEPTED_EXCEPTION.
				httpGet.addHeader("User-Agent","QNAP Qmanager for Android " + context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName);
				if(!TextUtils.isEmpty(mXForwardIp))
					httpGet.addHeader("X-Forwarded-For", mXForwardIp);
				HttpParams httpParams = new BasicHttpParams();
				// The same value in milliseconds bounds both connecting and each socket read.
				HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
				HttpConnectionParams.setSoTimeout(httpParams, timeout);
				httpClient = new DefaultHttpClient(httpParams);
				HttpResponse response = httpClient.execute(httpGet);
				// Only exactly 200 is success; any other status, such as 404, yields
				// STATE_RESULT_ERROR with "404" at index 1.
				if(response.getStatusLine().getStatusCode() == 200)
				{
					String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
					result = new String[2];
					result[0] = String.valueOf(STATE_RESULT_OK);
					result[1] = responseStr;
				}
				else
				{
					result = new String[2];
					result[0] = String.valueOf(STATE_RESULT_ERROR);
					result[1] = String.valueOf(response.getStatusLine().getStatusCode());
				}
			}
			catch(ClientProtocolException e)
			{
				// ClientProtocolException is a subclass of IOException, so this catch must stay
				// before the IOException one.
				e.printStackTrace();
				result = new String[2];
				result[0] = String.valueOf(STATE_UNEXCEPTED_EXCEPTION);
				result[1] = null;
			}
			catch(IOException e)
			{
				// Every other I/O failure, not only timeouts, is reported as
				// STATE_CONNECTION_TIMEOUT.
				result = new String[2];
				result[0] = String.valueOf(STATE_CONNECTION_TIMEOUT);
				result[1] = null;
			}
			catch(Exception e)
			{
				result = new String[2];
				result[0] = String.valueOf(STATE_UNEXCEPTED_EXCEPTION);
				result[1] = null;
			}
			finally
			{
				// A new client is built per call, so its connection manager is shut down each time
				// to release its sockets.
				if (httpClient != null)
					httpClient.getConnectionManager().shutdown();
			}
		}

		return result;
	}

	public String getCommand()
	{
		return this.command;
	}

	public void setTimeout(int timeout)
	{
		if(timeout > 0)
			this.timeout = timeout;
		else
			this.timeout = DEFAULT_TIMEOUT;
	}


	public boolean checkNetworkConnected()
	{
		boolean netWorkConnected = false;
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		if(netInfo != null && netInfo.isConnected())
		{
			// The active network counts as connected only when it is non-null and reports
			// isConnected.
			netWorkConnected = netInfo.isConnected();
		}
		return netWorkConnected;
	}

	public static boolean needCheckNetwork(QCL_Server qnapServer){
		// The flag is reset to true on every call, so checking is skipped only while the most
		// recent server passed all three conditions.
		needCheck = true;
		if( qnapServer != null && qnapServer.isTVRemoteByAuto() && QCL_BoxServerUtil.isTASDevice()){
			needCheck = false;
		}
		return needCheck;
	}

}
