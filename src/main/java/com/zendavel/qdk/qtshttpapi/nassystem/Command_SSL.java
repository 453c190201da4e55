/*
 * Sends one HTTPS GET through HttpsURLConnection and returns the same two-element String array as
 * the plain HTTP command, adding STATE_LOGIN_CERTIFICATE_EXCEPTION for certificate failures.
 * Before connecting, execute passes each connection to setConnectionInfo, which hands the static
 * serverId and isSslCertificatePass to HttpRequestSSLUtil. The class is also an X509TrustManager
 * whose server check delegates to the system trust manager. allowAllSSL installs it as the
 * process-wide default trust manager for HttpsURLConnection. The context, trust manager array,
 * serverId, isSslCertificatePass, mXForwardIp and needCheck are static, so every instance shares
 * them.
 */
package com.zendavel.qdk.qtshttpapi.nassystem;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Command_SSL implements X509TrustManager
{
	/**
	 * Static and shared with every instance; only needCheckNetwork changes it.
	 */
	private static boolean needCheck = true;
	public final static int STATE_RESULT_OK = 1;
	public final static int STATE_RESULT_ERROR = 2;
	public final static int STATE_NETWORK_DISCONNECTED = 3;
	public final static int STATE_CONNECTION_TIMEOUT = 4;
	public final static int STATE_UNEXCEPTED_EXCEPTION = 8;
	/**
	 * Reported when the TLS handshake fails or the host name is not verified, so callers can tell
	 * certificate problems apart from timeouts.
	 */
	public final static int STATE_LOGIN_CERTIFICATE_EXCEPTION = 16;
	public static String mXForwardIp = "";
	public final static String DEFAULT_COMMANDSSL = "https://127.0.0.1/";

	public final static int DEFAULT_TIMEOUT = 30000;

	/**
	 * Built once, on the first allowAllSSL call, around the instance that made that call.
	 */
	private static TrustManager[] trustManager;
	/**
	 * Empty array returned as the accepted issuers.
	 */
	private final static X509Certificate[] _AcceptedIssuers = new X509Certificate[]{};
	/**
	 * Static, yet the constructor assigns it through this, so each construction with a non-null
	 * context replaces the context used by all instances.
	 */
	private static Context context;
	/**
	 * Read by every execute call and passed to setConnectionInfo together with serverId.
	 */
	public static boolean isSslCertificatePass = false;

	private String commandssl;
	private int timeout;
	public static String serverId = "";

	public Command_SSL(Context context, String commandssl)
	{
		this.timeout = DEFAULT_TIMEOUT;
		this.commandssl = DEFAULT_COMMANDSSL;

		if (context != null)
			this.context = context;

		if (commandssl != null)
			this.commandssl = "https" + commandssl;
	}

	public Command_SSL(Context context, String commandssl, int timeout)
	{
		this(context, commandssl);

		if (timeout > 0)
			this.timeout = timeout;
		else
			this.timeout = DEFAULT_TIMEOUT;
	}

	/**
	 * Makes one blocking request, so it must run off the main thread.
	 */
	public String[] execute()
	{
		String commandssl = this.commandssl;
		String[] result;
		if(needCheck && !this.checkNetworkConnected())
		{
			result = new String[2];
			result[0] = String.valueOf(Command_SSL.STATE_NETWORK_DISCONNECTED);
			result[1] = null;
		}
		else
		{
			HttpsURLConnection httpsConn = null;

			try
			{
				PackageInfo packageInfo = null;
				// A missing package only drops the User-Agent header and does not fail the
				// request.
				try {
					packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				URL url = new URL(commandssl);
				httpsConn = (HttpsURLConnection) url.openConnection();

				// Runs before connect so that the settings from HttpRequestSSLUtil apply to the
				// handshake; a null context is passed here.
				setConnectionInfo(httpsConn, serverId, isSslCertificatePass, null);

				if(!TextUtils.isEmpty(mXForwardIp))
					httpsConn.setRequestProperty("X-Forwarded-For", mXForwardIp);

				// No caching, we want the real thing
				httpsConn.setUseCaches(false);

				// We only receive data
				httpsConn.setDoOutput(false);
				httpsConn.setDoInput(true);

				httpsConn.setRequestMethod("GET");

				httpsConn.setConnectTimeout(timeout);
				// Connect and read timeouts use the same value in milliseconds.
				httpsConn.setReadTimeout(timeout);

				if(packageInfo != null)
					httpsConn.setRequestProperty("User-Agent","QNAP Qmanager for Android " + packageInfo.versionName);

				// Handshake errors surface here or at getResponseCode and are sorted by the catch
				// blocks below.
				httpsConn.connect();


				// Only exactly 200 counts as success; other codes, such as 401, return "401" at
				// index 1 with STATE_RESULT_ERROR.
				if(httpsConn.getResponseCode() == 200)
				{
					BufferedReader reader =
							new BufferedReader(new InputStreamReader(httpsConn.getInputStream()));

					String line = new String();
					StringBuilder responseStrBuilder = new StringBuilder();



					try
					{
						// readLine drops line terminators, so each line gets "\n" appended: CRLF
						// bodies become LF, and a non-empty body always ends with a newline.
						while ((line = reader.readLine()) != null)
						{
							responseStrBuilder.append(line + "\n");
						}
					}
					finally
					{
						// Closed in finally so the stream is released even if a read throws
						// midway.
						reader.close();
					}

					result = new String[2];
					result[0] = String.valueOf(STATE_RESULT_OK);
					result[1] = responseStrBuilder.toString();
				}
				else
				{
					result = new String[2];
					result[0] = String.valueOf(STATE_RESULT_ERROR);
					result[1] = String.valueOf(httpsConn.getResponseCode());
				}
			}
			catch(MalformedURLException e)
			{
				result = new String[2];
				result[0] = String.valueOf(STATE_UNEXCEPTED_EXCEPTION);
				result[1] = null;

				e.printStackTrace();
			}
			catch(SSLHandshakeException e)
			{
				result = new String[2];
				result[0] = String.valueOf(STATE_LOGIN_CERTIFICATE_EXCEPTION);
				result[1] = null;

				e.printStackTrace();
				DebugLog.log(e);
			}
			catch(IOException e)
			{
				// An I/O failure whose message contains "was not verified" is also treated as a
				// certificate failure (16); any other I/O failure becomes STATE_CONNECTION_TIMEOUT
				// (4).
				if  (e.getMessage() != null && e.getMessage().contains("was not verified"))
				{
					result = new String[2];
					result[0] = String.valueOf(STATE_LOGIN_CERTIFICATE_EXCEPTION);
					result[1] = null;
				}
				else
				{
					result = new String[2];
					result[0] = String.valueOf(STATE_CONNECTION_TIMEOUT);
					result[1] = null;
				}

				e.printStackTrace();
			}
			finally
			{
				// Runs on success and on every caught failure, so the connection is released in
				// each of those paths.
				if (httpsConn != null)
					httpsConn.disconnect();
			}
		}
		return result;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
	/**
	 * The server chain is accepted only when the platform's system trust manager accepts it;
	 * otherwise its CertificateException propagates.
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		HttpRequestSSLUtil.systemTrustManager().checkServerTrusted(chain, authType);
	}
	/**
	 * Runs the server check with the auth type "UNKNOWN" and turns the exception into false.
	 */
	public boolean isServerTrusted(X509Certificate[] cert){try {checkServerTrusted(cert, "UNKNOWN"); return true;} catch (CertificateException e) {return false;}}
	public boolean isClientTrusted(X509Certificate[] cert){return true;}
	public X509Certificate[] getAcceptedIssuers(){return _AcceptedIssuers;}

	/**
	 * Changes process-wide defaults, so every HttpsURLConnection opened afterwards, including
	 * those in other code, uses this verifier and socket factory.
	 */
	public void allowAllSSL() {
		final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier(){
			// The wrapper forwards to whatever verifier was the default when this method ran.
			public boolean verify(String hostname, SSLSession session) {return defaultHostnameVerifier.verify(hostname, session);}
		});

		SSLContext context = null;

		// Only the first call creates the array, so later calls reuse the first instance as the
		// trust manager.
		if (trustManager == null)
		{
			trustManager = new TrustManager[] { this };
		}

		try
		{
			context = SSLContext.getInstance("TLS");
			context.init(null, trustManager, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

		// The context comes from "TLS" initialised with no key managers and this class as the
		// trust manager.
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	public String getCommand()
	{
		return this.commandssl;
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
		// Uses the static context, i.e. the one from the most recently constructed instance that
		// was given a non-null context.
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		if(netInfo != null && netInfo.isConnected())
		{
			netWorkConnected = netInfo.isConnected();
		}
		return netWorkConnected;
	}

	/**
	 * Every exception from HttpRequestSSLUtil is logged and swallowed, so the connection goes
	 * ahead with its existing settings.
	 */
	public static void setConnectionInfo(HttpsURLConnection httpsConn, String serverUniqueID, boolean isAllowCertificate, Context context)
	{
		try
		{
			DebugLog.log(" 0205 setConnectionHostnameVerifier called");
			DebugLog.log("serverId = " + serverUniqueID + ", allow = " +isAllowCertificate);
			new HttpRequestSSLUtil(context, serverUniqueID, isAllowCertificate).setConnectionInfo(httpsConn);
		} catch(Exception e)
		{
			DebugLog.log(e);
		}
	}

	public static boolean needCheckNetwork(QCL_Server qnapServer){
		// Reset to true on each call; checking is turned off only for a server that is auto
		// TV-remote on a TAS device.
		needCheck = true;
		if( qnapServer != null && qnapServer.isTVRemoteByAuto() && QCL_BoxServerUtil.isTASDevice()){
			needCheck = false;
		}
		return needCheck;
	}
}
