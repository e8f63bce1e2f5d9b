/*
 * Robolectric shadows that replace three host-dependent calls: ImageView.setImageURI, OkHttp's
 * platform trust-manager lookup and the Qiniu DNS local-address lookup. Each nested class is bound
 * to its target by @Implements, and only its @Implementation method takes the real method's place.
 * Everything else in the target classes runs unchanged.
 */
package com.bellerio.fangsgou;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

import java.security.KeyStore;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * What the host (Robolectric on SDK 35, JDK 17, no route out) lacks for the served libraries, set
 * for every test in robolectric.properties (one sandbox for all, as the stand-in server needs).
 */
public class HostShadows {
	/**
	 * Robolectric's SDK 35 ImageDecoder cannot read a file Uri, so ImageView.setImageURI throws there;
	 * this decodes the file as ImageView did before ImageDecoder.
	 */
	@Implements(ImageView.class)
	public static class FileUriImageView extends ShadowView {
		@RealObject
		private ImageView imageView;

		@Implementation
		protected void setImageURI(Uri uri) {
			// Drawable.createFromPath returns null for a file it cannot decode, so a bad path
			// clears the image instead of throwing. A null Uri clears the image as well.
			imageView.setImageDrawable(uri == null ? null : Drawable.createFromPath(uri.getPath()));
		}
	}

	/**
	 * OkHttp 3.2 (under the Qiniu SDK) takes Robolectric for an Android device and cannot find the
	 * trust manager inside Robolectric's Conscrypt: it gets the platform's default one.
	 */
	@Implements(className = "okhttp3.internal.Platform$Android", isInAndroidSdk = false)
	public static class OkHttpPlatform {
		@Implementation
		public X509TrustManager trustManager(SSLSocketFactory factory) throws Exception {
			// Initialising with a null KeyStore loads the JDK's default trusted certificates. The
			// factory argument is ignored, so every socket factory gets the same default manager.
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init((KeyStore) null);
			// The cast assumes that the first manager of the default algorithm is an X509 one. It
			// throws ClassCastException otherwise.
			return (X509TrustManager) trust.getTrustManagers()[0];
		}
	}

	/**
	 * The Qiniu SDK's DNS asks for the local address by connecting a UDP socket to an outside
	 * server, which throws on a host without a route out: the address is the loopback one here.
	 */
	@Implements(className = "com.qiniu.android.dns.Network", isInAndroidSdk = false)
	public static class LocalNetwork {
		@Implementation
		public static String getIp() {
			// Every caller gets the loopback address, whatever the host's real interfaces are.
			return "127.0.0.1";
		}
	}
}
