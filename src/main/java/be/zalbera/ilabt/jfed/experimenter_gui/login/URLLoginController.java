/*
 * Drives a WebView login page and captures a PEM certificate from it. Capture happens when a
 * loaded page's text starts with a PEM header, or, when the location equals GENI_DOWNLOAD_URL,
 * through a separate HTTP POST. The constructor installs this controller's CookieManager as the
 * JVM-wide default CookieHandler, so the WebView's cookies land in it and can be copied into that
 * POST and saved to preferences. setStage must be called before a certificate can arrive, because
 * processCertificate stores the text and closes the stage.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.login;

import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.controlsfx.dialog.ExceptionDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLLoginController {
	private final static Logger LOG = LoggerFactory.getLogger(URLLoginController.class);
	public final static String GENI_DOWNLOAD_URL = "https://portal.geni.net/secure/kmcert.php";
	public final static String FED4FIRE_DOWNLOAD_URL = "https://authority.testbed.example/getsslcert_jfed.php3";
	protected final static URI GENI_URI = URI.create("https://portal.geni.net/");

	@FXML
	private WebView loginWebView;

	@FXML
	private HBox loadingHBox;

	@FXML
	private ProgressBar loadingProgressBar;

	@FXML
	private Label loadingLabel;


	private final JFedGuiPreferences preferences;
	/**
	 * Null arguments give an in-memory cookie store and the accept-original-server policy.
	 */
	private final CookieManager manager = new CookieManager(null, null);
	private Stage stage = null;
	private String result = null;
	
	@Inject
	URLLoginController(JFedGuiPreferences preferences) {
		this.preferences = preferences;
		// This replaces the default handler for the whole JVM, not just for this WebView.
		CookieHandler.setDefault(manager);
		
	}

	@FXML
	public void initialize() {
		loadingProgressBar.progressProperty().bind(loginWebView.getEngine().getLoadWorker().progressProperty());
		loadingHBox.visibleProperty().bind(loginWebView.getEngine().getLoadWorker().runningProperty());

		// Replays the cookie saved by processCertificate as a Set-Cookie header for GENI_URI, so
		// it is sent to that site again.
		if (preferences.containsPreference(GuiPreferenceKey.PREF_GENI_LOGIN_COOKIE)) {
			try {
				final String cookie = preferences.getString(GuiPreferenceKey.PREF_GENI_LOGIN_COOKIE);
				CookieHandler.getDefault().put(GENI_URI, Collections.singletonMap("Set-Cookie", Collections.singletonList(cookie)));
			} catch (IOException e) {
				LOG.error("Error while setting Geni cookie", e);
			}
		}

		// JavaScript confirm() returns true only when YES is chosen; closing the alert counts as
		// false.
		loginWebView.getEngine().setConfirmHandler(param -> new Alert(Alert.AlertType.CONFIRMATION, param, ButtonType.YES, ButtonType.NO).showAndWait()
				.filter(buttonType -> buttonType == ButtonType.YES)
				.isPresent());

		loginWebView.getEngine().setOnAlert(event -> new Alert(Alert.AlertType.WARNING, event.getData()).show());

		loginWebView.getEngine().setOnError(error -> {
			LOG.info("Received ERROR from webview: {}", error.getMessage(), error.getException());

			final ExceptionDialog proxyAlert = new ExceptionDialog(error.getException());
			proxyAlert.setHeaderText("Error while retrieving login web page");
			proxyAlert.setContentText("jFed could not load the login web page. Please check whether your browser proxy settings are valid, and try again.");
			proxyAlert.showAndWait();
		});
		
		// An invalidation listener: it rereads the current exception and ignores the change when
		// the exception was cleared to null.
		loginWebView.getEngine().getLoadWorker().exceptionProperty().addListener(observable -> {
			final Throwable exception = loginWebView.getEngine().getLoadWorker().getException();
			if (exception == null)
				return;
			LOG.warn("Login webview has error: {}", exception.getMessage(), exception);
			
			final ExceptionDialog proxyAlert = new ExceptionDialog(exception);
			proxyAlert.setHeaderText("Error while retrieving login web page");
			proxyAlert.setContentText("jFed could not load the login web page.\n\nProbably you have a proxy server enabled in any of your browsers, which blocks some of the ports needed. Can you try to turn off the proxy server and try again?");
			proxyAlert.showAndWait();
		});

		loadingLabel.textProperty().bind(loginWebView.getEngine().getLoadWorker().messageProperty());

		// Every new document is inspected; a page whose full text starts with -----BEGIN is taken
		// as a certificate served directly by the site.
		loginWebView.getEngine().documentProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				final String text = (String)loginWebView.getEngine().executeScript("document.documentElement.outerText");
				if (text != null && text.startsWith("-----BEGIN")) {
					processCertificate(text);
				}
			}
		});

		// Exact string match only; a location with a different query or a trailing slash does not
		// trigger the download.
		loginWebView.getEngine().locationProperty().addListener((observable, oldValue, newValue) -> {
			if (Objects.equals(newValue, GENI_DOWNLOAD_URL)) {
				final String geniCert = downloadGeniCert();
				if (geniCert != null) {
					processCertificate(geniCert);
				} else {
					LOG.warn("Downloading GENI certificate failed");
				}
			}
		});
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	/**
	 * Posts download=y with the WebView's cookies, so the request carries the browser session.
	 * Returns null on a non-200 status, a declared empty body, or an IOException; a body of
	 * unknown (negative) length is still read. The connection manager is shut down on every path.
	 */
	@Nullable
	private String downloadGeniCert() {
		final DefaultHttpClient client = new DefaultHttpClient();
		try {
			client.setCookieStore(createApacheCookieStore());
			final HttpPost downloadPost = new HttpPost(GENI_DOWNLOAD_URL);
			final List<NameValuePair> nvps = new ArrayList<>();
			nvps.add(new BasicNameValuePair("download", "y"));
			downloadPost.setEntity(new UrlEncodedFormEntity(nvps));

			final HttpResponse response = client.execute(downloadPost);
			if (response.getStatusLine().getStatusCode() != 200)
				return null;

			if (response.getEntity().getContentLength() == 0)
				return null;

			return EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			LOG.error("Error while downloading GENI certificate", e);
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Copies every cookie in the WebView store, from all domains, keeping name, value, domain,
	 * path, comment, secure flag and version.
	 */
	@Nonnull
	private BasicCookieStore createApacheCookieStore() {
		final BasicCookieStore cookieStore = new BasicCookieStore();

		for (HttpCookie httpCookie : manager.getCookieStore().getCookies()) {
			final BasicClientCookie cookie = new BasicClientCookie(httpCookie.getName(), httpCookie.getValue());
			cookie.setDomain(httpCookie.getDomain());
			cookie.setPath(httpCookie.getPath());
			cookie.setComment(httpCookie.getComment());
			cookie.setSecure(httpCookie.getSecure());
			cookie.setVersion(httpCookie.getVersion());
			cookieStore.addCookie(cookie);
		}

		return cookieStore;
	}

	/**
	 * Keeps the first _saml_idp cookie for GENI_URI, in HttpCookie.toString form, for initialize
	 * to replay next time. Closing the stage returns control to URLLoginDialog.showDialog.
	 */
	private void processCertificate(String certificate) {
		result = certificate;

		manager.getCookieStore().get(GENI_URI)
				.stream()
				.filter(cookie1 -> Objects.equals(cookie1.getName(), "_saml_idp"))
				.findFirst()
				.ifPresent(cookie -> preferences.setString(GuiPreferenceKey.PREF_GENI_LOGIN_COOKIE, cookie.toString()));

		stage.close();
	}

	public void loadUrl(String initialUrl) {
		loginWebView.getEngine().load(initialUrl);
	}

	/**
	 * Null until a certificate has been processed.
	 */
	public String getResult() {
		return result;
	}
}
