/*
 * Runs blocking HTTP requests that each return the response body as one string, and parses query
 * parameters out of URL strings. The GET and file-upload methods use HttpURLConnection, while the
 * form POST uses the Apache HttpClient with UTF-8 URL-encoded pairs. Each request method rejects
 * an empty URL with IllegalArgumentException and throws a plain Exception carrying the status code
 * on a failing response. GetUrlParaValue looks up one key in the map built by GetParamterFromUrl.
 */
package com.priviren.xunlei_lib.tools;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpHelper {
	/**
	 * 使用HttpURLConnection进行Get请求
	 * @param url
	 * @return
	 * @throws Exception 
	 */
	public String WebRequest_Get(String url) throws Exception{
		InputStream in = null;
		InputStreamReader istr = null;
		BufferedReader br = null;
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException();
		}
		
		StringBuilder sbuilder = new StringBuilder();
		try {
			URL httpUrl = new URL(url);
			HttpURLConnection con = (HttpURLConnection)httpUrl.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("Accept-Charset", "utf-8");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.connect();
			int resultCode = con.getResponseCode();
			// A status of 300 or above aborts before the body is read, so the caller never
			// receives an error page as a result.
			if (resultCode >= 300) {
				throw new Exception("HTTP Reqeust Failed! Response code is:" + resultCode);
			}
			
			in = con.getInputStream();
			istr = new InputStreamReader(in);
			br = new BufferedReader(istr);
			String strLine = null;
			// readLine strips line terminators, so a body of "a\nb" is returned as "ab".
			while(true){
				strLine = br.readLine();
				if (strLine != null ) {
					sbuilder.append(strLine);
				}
				else
				{
					break;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		}
		finally{
			if (in != null) {
				in.close();
			}
			if (istr != null) {
				istr.close();
			}
			if (br != null) {
				br.close();
			}
		}
		
		return sbuilder.toString();
	}
	
	/**
	 * 使用httpClient进行post请求
	 * @param url
	 * @param paramters NameValuePair
	 * @return
	 * @throws Exception 
	 */
	public String HttpClient_Post(String url,List<NameValuePair> paramters) throws Exception{
		InputStream in = null;
		InputStreamReader istr = null;
		BufferedReader br = null;
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException();
		}
		
		StringBuilder sbuilder = new StringBuilder();
		// A new client is built on every call and its connection manager is shut down in finally,
		// so no connection is reused between calls.
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			// The pairs are form-encoded in UTF-8, so [a=1, b="x y"] is sent as "a=1&b=x+y".
			HttpEntity requestEntity = new UrlEncodedFormEntity(paramters,"utf-8");
			httpPost.setEntity(requestEntity);
			HttpResponse  response = httpClient.execute(httpPost);
			int resultCode =  response.getStatusLine().getStatusCode();
			if (resultCode >= 300) {
				throw new Exception("HTTP Reqeust Failed! Response code is:" + resultCode);
			}
			
			HttpEntity retEntity = response.getEntity();
			// A response without an entity returns an empty string rather than null.
			if (retEntity != null) {
				in = retEntity.getContent();
				istr = new InputStreamReader(in);
				br = new BufferedReader(istr);
				String strLine = null;
				while(true){
					strLine = br.readLine();
					if (strLine != null ) {
						sbuilder.append(strLine);
					}
					else
					{
						break;
					}
				}
			}
		} 
		finally{
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
			if (in != null) {
				in.close();
			}
			if (istr != null) {
				istr.close();
			}
			if (br != null) {
				br.close();
			}
		}
		
		return sbuilder.toString();
	}
	
	
	/**
	 * post方式发送文件
	 * @param url 服务器路径
	 * @param filePath 要上传的文件路径
	 * @return
	 * @throws Exception
	 */
	public String WebReqeust_Post(String url,String filePath) throws Exception{
		InputStream in = null;
		InputStream is = null;
		InputStreamReader istr = null;
		BufferedReader br = null;
		OutputStream outs = null;
		DataOutputStream dos = null;
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath)) {
			throw new IllegalArgumentException();
		}
		
		// The boundary must be the same value in the Content-Type header, the part opener and the
		// closing delimiter written below.
		String BOUNDARY =  UUID.randomUUID().toString();  //边界标识   随机生成
		String PREFIX = "--", LINE_END = "\r\n";
		StringBuilder sbuilder = new StringBuilder();
		URL httpUrl = new URL(url);
		try {
			HttpURLConnection con = (HttpURLConnection)httpUrl.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "utf-8");
			con.setRequestProperty("Content-Type", "multipart/form-data;" +"boundary=" + BOUNDARY);
			// On SDK levels above 13 this replaces the Keep-Alive value set just before with
			// close.
			if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) 
			{
				con.setRequestProperty("Connection", "close");
			}
			File file = new File(filePath);
			if (file == null) {
				throw new IllegalArgumentException();
			}
			//上传附件
			outs = con.getOutputStream();
			dos = new DataOutputStream(outs);
			// Builds the header of the only part: "--" plus the boundary, a disposition naming the
			// field "filepath" and the file's own name, a bittorrent content type, then a blank
			// line before the raw bytes.
			sbuilder.append(PREFIX);
			sbuilder.append(BOUNDARY);
			sbuilder.append(LINE_END);
			sbuilder.append("Content-Disposition: form-data; name=\"filepath\"; filename=" + "\"" +file.getName() +"\"" + LINE_END);
			sbuilder.append("Content-Type: application/x-bittorrent;" + LINE_END);
			sbuilder.append(LINE_END);
			// The header is encoded with the platform default charset, which decides how a
			// non-ASCII file name is sent.
			dos.write(sbuilder.toString().getBytes());
			is = new FileInputStream(file);
			byte[] filebytes = new byte[1024 * 8];
			int len = 0;
			// Copies the file in 8 KB chunks and stops when read returns -1 at end of file.
			while ((len = is.read(filebytes)) > 0) {
				dos.write(filebytes, 0, len);
			}
			
			is.close();
			// The CRLF ends the file data, and "--" + boundary + "--" + CRLF closes the multipart
			// body.
			dos.write(LINE_END.getBytes());
			byte[] end_data = (PREFIX+BOUNDARY+PREFIX+LINE_END).getBytes();
			dos.write(end_data);
			dos.flush();
			
			int resultCode = con.getResponseCode();
			// Here only codes above 300 fail, so a status of exactly 300 is read as success.
			if (resultCode > 300) {
				throw new Exception("HTTP Reqeust Failed! Response code is:" + resultCode);
			}
			
			in = con.getInputStream();
			istr = new InputStreamReader(in);
			br = new BufferedReader(istr);
			// A fresh builder replaces the one holding the part header, so the result holds only
			// the response body.
			sbuilder = new StringBuilder();
			String strLine = null;
			while(true){
				strLine = br.readLine();
				if (strLine != null ) {
					sbuilder.append(strLine);
				}
				else
				{
					break;
				}
			}
		}
		finally{
			if (is != null) {
				is.close();
			}
			if (in != null) {
				in.close();
			}
			if (istr != null) {
				istr.close();
			}
			if (br != null) {
				br.close();
			}
			if (dos != null) {
				dos.close();
			}
			if (outs != null) {
				outs.close();
			}
		}
		return sbuilder.toString();
	}
	
	/**
	 * 从URL中解析出所有参数
	 * @param url
	 * @return 参数键值对，URL中没有参数时为null
	 * @throws Exception 
	 */
	public static Map<String, String> GetParamterFromUrl(String url) throws Exception{
		try 
		{
			// Stays null when the URL has no '?', so callers must check for null.
			Map<String, String> keyValue = null;
			// A null URL throws NullPointerException here, which is printed and rethrown. Only the
			// text between the first and any second '?' is parsed, so "p?x=1?y=2" yields only x.
			String[] tempUrl = url.split("[?]");
			if (tempUrl.length > 1) 
			{
				String[] paraLst = tempUrl[1].split("[&]");
				keyValue = new HashMap<String, String>();
				
				for(String temp : paraLst)
				{
					// For "p?a=1&b=&c=2=3" the result is {a=1, c=2}: "b=" splits into one element
					// and is skipped, and only the text before a second '=' is kept. A repeated
					// key keeps its last value, and nothing is URL-decoded.
					String[] values = temp.split("[=]");
					if (values.length > 1) {
						keyValue.put(values[0], values[1]);
					}
				}
			}
			
			return keyValue;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * 从URL中获取对应字段的值
	 * @param url
	 * @param key
	 * @return
	 * @throws Exception 
	 */
	public static String GetUrlParaValue(String url,String key) throws Exception {
		try 
		{	
			// A null or empty URL returns "" before any parsing.
			if (TextUtils.isEmpty(url)) {
				return "";
			}
			
			Map<String, String> keyValue = GetParamterFromUrl(url);
			// A missing query, a missing key and a key with no value all return "", so the caller
			// cannot tell them apart.
			if (keyValue != null && keyValue.containsKey(key)) {
				return keyValue.get(key);
			}
			
			return "";
		} 
		catch (Exception e) 
		{
			throw e;
		}
	}
}
