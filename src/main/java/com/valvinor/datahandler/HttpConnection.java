package com.valvinor.datahandler;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Runs one HTTP request off the main thread. Method 0 is a GET; any other method POSTs the
 * multipart entity when one is set, else the form data. The handler gets 0 when the request
 * starts, 2 with the response body, or 1 with the error.
 */
public class HttpConnection implements Runnable
{
	public static final int GET = 0;
	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;

	private final Handler handler;
	private MultipartEntity entity = null;
	private int method;
	private String url;
	private String data;

	public HttpConnection()
	{
		this(null);
	}

	public HttpConnection(Handler handler)
	{
		this.handler = handler;
	}

	public void setMultipartEntity(MultipartEntity entity)
	{
		this.entity = entity;
	}

	public void create(int method, String url, String data)
	{
		this.method = method;
		this.url = url;
		this.data = data;
		new Thread(this).start();
	}

	private void send(int what, Object obj)
	{
		if (handler != null)
			handler.obtainMessage(what, obj).sendToTarget();
	}

	@Override
	public void run()
	{
		send(DID_START, null);
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (method != GET)
			{
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStream out;
				if (entity != null)
				{
					connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
					out = connection.getOutputStream();
					entity.writeTo(out);
				}
				else
				{
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					out = connection.getOutputStream();
					out.write((data == null ? "" : data).getBytes("UTF-8"));
				}
				out.close();
			}
			int status = connection.getResponseCode();
			if (status >= 400)
				throw new java.io.IOException("HTTP " + status + " for " + url);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1;)
				body.write(buffer, 0, count);
			in.close();
			connection.disconnect();
			send(DID_SUCCEED, body.toString("UTF-8"));
		}
		catch (Exception e)
		{
			send(DID_ERROR, e);
		}
	}
}
