package com.app.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.app.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

final class PackageValidator {
	private Context context;
	private boolean valid = false;
	SharedPreferences prefs;
	private int versionCode=-1;
	
	public PackageValidator(Context appContext) {
		if (appContext == null)
			return;
		context = appContext.getApplicationContext();
		int i = Build.VERSION.SDK_INT;
		if (i >= 11) 
			prefs = context.getSharedPreferences("nibiru_sdk", 4);
		else 
			prefs = context.getSharedPreferences("nibiru_sdk", 0);	
	}

	private static String extractModulus(byte[] sig) {
		String strP;
		if (sig == null) {
			strP = null;
			return strP;
		}
		try {
			InputStream inputStream = new ByteArrayInputStream(sig);
			X509Certificate certificate = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(inputStream);
			PublicKey publicKey = certificate.getPublicKey();
			strP = publicKey.toString();

			// Cut the modulus text out of the key's string form
			String[] str = strP.split("modulus");
			if (str.length > 1) {
				strP = str[1];
				strP = strP.replace("\\n", "");
				int offset = 1;
				String strRet = strP.substring(offset);
				strRet = strRet.trim();
				strP = strRet;
				String[] strArr = strP.split("public");
				strP = strArr[0];
				strP = strP.replace("\\n", "");
				strP = strP.replace(",", "");
				strP = strP.trim();
			}
		} catch (CertificateException e) {
			strP = null;
			e.printStackTrace();
			Logger.error(e.toString());
		}

		return strP;
	}

	private boolean validatePackage(PackageInfo packageInfo) {
		if (packageInfo == null) {
			valid = false;
			return valid;
		}
		versionCode = packageInfo.versionCode;
		try {
			String sigMod = extractModulus(packageInfo.signatures[0].toByteArray());
			 String vs = Util.hash(sigMod);
			if ((vs == null)
					|| (!vs.equals("413e35df915ee8544609b85cab6fb4d8"))) {
				boolean keyFileFound = true;
				if (!context.getPackageName().startsWith("com.nibiru"))
				{
					String pkg = packageInfo.packageName;
					File f = new File(Environment.getExternalStorageDirectory() + "/usr/data/" + pkg + "/" + vs);
					keyFileFound = f.exists();
				}
				if (keyFileFound && vs.equals("922169d4a8d08ca1b6a7d392bbdd6863")) {
					valid=true;
					 Log.w("GAMEPAD SDK", "PASS VALIDATION SERVICE:  00");
					 return valid;
				}
				Log.e("GAMEPAD SDK", "NO PASS VALIDATION SERVICE: 0 "
						+ packageInfo.packageName + ":" + vs);
				valid = false;
				return valid;
			}
			valid = true;
			Log.i("GAMEPAD SDK", "PASS VALIDATION SERVICE: 0");
			return valid;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("GAMEPAD SDK", "NO PASS VALIDATION SERVICE: 1");
			valid = false;
		}
		return valid;
	}

	/** True while the bound service has not passed validation. */
	final boolean isExpired() {
		return !valid;
	}

	public final String getSignatureHash(String pkgName) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
			String sigMod = extractModulus(packageInfo.signatures[0].toByteArray());
			return Util.hash(sigMod);
		} catch (Exception e) {
		}
		return null;
	}

	public final boolean validateService(ServiceUnit serviceUnit) {
		if (serviceUnit != null) {
			if (serviceUnit.packageName == null) {
				return false;
			}
			try {
				PackageManager packageManager = context.getPackageManager();
				String packageName = serviceUnit.packageName;
				int i = PackageManager.GET_SIGNATURES;
				PackageInfo info = packageManager.getPackageInfo(packageName, i);
				boolean validated=validatePackage(info);
				serviceUnit.versionCode =versionCode;
				return validated;
			} catch (PackageManager.NameNotFoundException e) {
				String tag = Logger.TAG;
				StringBuilder builder = new StringBuilder(String.valueOf(serviceUnit.packageName));
				String str = builder.append(" can't find").toString();
				Log.w(tag, str);
				return false;
			}
		}
		return false;
	}

	final int requestValidation(ServiceUnit serviceUnit) {
		String pkgNameService;
		String pkgNameGame, signatureHashService, signatureHashGame;
		NetworkInfo activeNetworkInfo = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		boolean connected = activeNetworkInfo != null
				&& activeNetworkInfo.isConnected();
		if (connected && context != null) {
			if (serviceUnit == null)
				return -1;
			pkgNameService = serviceUnit.packageName;
			signatureHashService = this.getSignatureHash(serviceUnit.packageName);
			pkgNameGame = context.getPackageName();
			signatureHashGame = this.getSignatureHash(pkgNameGame);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(
					"http://sdk-validation.example:8080/sdk/ctr/validateSDKAction"
					);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("servicename", serviceUnit.serviceName));
			params.add(new BasicNameValuePair("servicepkg", pkgNameService));
			params.add(new BasicNameValuePair("servicekey", signatureHashService));
			params.add(new BasicNameValuePair("gamepkg", pkgNameGame));
			params.add(new BasicNameValuePair("gamekey", signatureHashGame));
			params.add(new BasicNameValuePair("model", Build.MODEL));
			params.add(new BasicNameValuePair("nibirusdk", "260"));
			params.add(new BasicNameValuePair("sysversion", ""+Build.VERSION.SDK_INT));
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			int resultCode = 200;
			try {
				httpClient.getParams().setIntParameter(
						HttpConnectionParams.SO_TIMEOUT, 10000);
				httpClient.getParams().setIntParameter(
						HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
				HttpResponse response = httpClient.execute(httpPost);
				resultCode = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				if (entity != null && resultCode == 200) {
					String string = EntityUtils.toString(entity);
					if (string != null) {
						if (string.equals("0")) {
							SharedPreferences.Editor editor = null;
							String item = pkgNameService + "#"
									+ signatureHashService;
							String list = prefs.getString("passlist", "");
							list = list + item + "|";
							editor = prefs.edit();
							if (editor != null)
								editor.putString("passlist", list);
							editor.apply();
							return 0;
						}
						return 2;
					}
				} else {
					resultCode = -1;
				}
			} catch (ClientProtocolException e) {
				resultCode = 900;
			} catch (ConnectTimeoutException e) {
				resultCode = 901;
			} catch (InterruptedIOException e) {
				resultCode = 902;
			} catch (IOException e) {
				resultCode = 903;
			} catch (Exception e) {
				resultCode = -1;
			}
			Log.w("GAMEPAD SDK VALIDATE", "STATUS: " + resultCode);
			return -1;
		}
		return -1;
	}
}
