/*
 * Shows a web login in its own Stage and captures a PEM certificate from it. The WebView loads the
 * start URL, and the certificate becomes the result in one of two cases: a loaded page's text
 * begins with "-----BEGIN", or the browser navigates to the portal download URL. For the download
 * URL the certificate is fetched by a separate form POST through Apache HttpClient. That request
 * carries the cookies the WebView collected in a CookieManager installed as the JVM-wide default.
 * showDialog blocks until the stage closes and returns the captured text or null. Static helpers
 * name a cache file after the MD5 hex of the certificate text under the user data directory, and
 * write the text to it as UTF-8.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.login;

import be.zalbera.ilabt.jfed.experimenter_gui.debug.LogViewer;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import com.google.common.io.Files;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLLogin extends BorderPane {

	private static final Logger LOG = LoggerFactory.getLogger(URLLogin.class);

	public static final String GENI_DOWNLOAD_URL = "https://portal.geni.net/secure/kmcert.php";

	public static final String LOGIN_CERTS_DIR = "login-certs";

	private final Provider<LogViewer> logviewerProvider;

	private final Stage stage = new Stage();

	@FXML
	private WebView loginWebView;

	@FXML
	private HBox loadingHBox;

	@FXML
	private ProgressBar loadingProgressBar;

	@FXML
	private Label loadingLabel;

	/**
	 * Once installed as the default handler, this collects the cookies of the web login;
	 * createApacheCookieStore copies them for the download request.
	 */
	private final CookieManager manager = new CookieManager();

	/**
	 * Null until processCertificate stores a certificate; showDialog returns whatever is here when
	 * the stage closes.
	 */
	private String result = null;

	private final static Charset UTF8_CHARSET = Charset.forName("UTF-8");

	public URLLogin(String initialUrl, Provider<LogViewer> logviewerProvider) {
		this.logviewerProvider = logviewerProvider;

		stage.setTitle("JFed login: fetch certificate");
		StageUtils.setJFedStageIcons(stage);

		// The @FXML fields are filled by this call, so the bindings and listeners below must come
		// after it.
		FXMLUtil.injectFXML(this);

		// enable cookies
		CookieHandler.setDefault(manager);

		// show progress in loginWebView
		loadingProgressBar.progressProperty().bind(loginWebView.getEngine().getLoadWorker().progressProperty());
		// The loading bar shows only while the load worker runs, and its progress and message text
		// are bound to the same worker.
		loadingHBox.visibleProperty().bind(loginWebView.getEngine().getLoadWorker().runningProperty());
		loadingLabel.textProperty().bind(loginWebView.getEngine().getLoadWorker().messageProperty());

		// process confirm()
		loginWebView.getEngine().setConfirmHandler( param -> new Alert(Alert.AlertType.CONFIRMATION, param).showAndWait().filter( buttonType -> buttonType == ButtonType.OK).isPresent() );

		// process alert()
		loginWebView.getEngine().setOnAlert( text -> new Alert(Alert.AlertType.WARNING, text.getData()).show() );

		// process javascript error
		loginWebView.getEngine().setOnError( error -> {
			LOG.info("Received ERROR from webview: {}", error.getMessage(), error.getException());
			JFDialogs.create()
					.title("Error during web-login")
					.showException(error.getException());
		});

		// process page-load error
		loginWebView.getEngine().getLoadWorker().exceptionProperty().addListener((observable1) -> {
			// The exception property is also invalidated when it is cleared, so a null value is
			// ignored.
			Throwable e = loginWebView.getEngine().getLoadWorker().getException();
			if (e == null)
				return;
			LOG.warn("Login webview has error: {}", e.getMessage(), e);
			JFDialogs.create()
					.title("Error in webpage")
					.message("jFed encountered an error while loading the login-webpage: "+e.getMessage())
					.showException(e);
		});

		// Each new non-null document is read as its rendered text through a script call. A page
		// whose text starts with the PEM header is taken whole as the certificate.
		loginWebView.getEngine().documentProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				// read the text content of the loaded page
				String cert = (String) loginWebView.getEngine().executeScript("document.documentElement.outerText");
				if (cert != null && cert.startsWith("-----BEGIN")) {
					// this looks like a certificate page
					processCertificate(cert);
				}
			}
		});

		// Reaching the download URL starts a separate HTTP download instead of using the WebView's
		// own page. A null download only logs a warning and leaves the dialog open.
		loginWebView.getEngine().locationProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// if the GENI portal wants to redirect to download cert, do it programmatically
				if (newValue.equals(GENI_DOWNLOAD_URL)) {
					String cert = downloadGeniCert();
					if (cert!=null) {
						processCertificate(cert);
					} else {
						LOG.warn("Downloading GENI certificate failed");
					}
				}
			}
		});

		loginWebView.getEngine().load(initialUrl);

	}

	@Nullable
	private String downloadGeniCert() {
		// Returns the response body as a string, or null when an IOException occurs; the
		// connection manager is shut down in both cases.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			client.setCookieStore(createApacheCookieStore());
			HttpPost downloadPost = new HttpPost(GENI_DOWNLOAD_URL);
			List<NameValuePair> nvps = new ArrayList<>();
			// The request body is the URL-encoded form field download=y.
			nvps.add(new BasicNameValuePair("download", "y"));
			downloadPost.setEntity(new UrlEncodedFormEntity(nvps));
			HttpResponse response = client.execute(downloadPost);
			return EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			LOG.error("Error while downloading GENI certificate", e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	@Nonnull
	private BasicCookieStore createApacheCookieStore() {
		BasicCookieStore cookieStore = new BasicCookieStore();

		// Each JDK HttpCookie is copied field by field into an Apache cookie: name, value, domain,
		// path, comment, secure flag and version. This lets the POST carry the session cookies of
		// the web login.
		List<HttpCookie> cookies = manager.getCookieStore().getCookies();
		for (HttpCookie httpCookie : cookies) {
			BasicClientCookie cookie = new BasicClientCookie(httpCookie.getName(), httpCookie.getValue());
			cookie.setDomain(httpCookie.getDomain());
			cookie.setPath(httpCookie.getPath());
			cookie.setComment(httpCookie.getComment());
			cookie.setSecure(httpCookie.getSecure());
			cookie.setVersion(httpCookie.getVersion());
			cookieStore.addCookie(cookie);
		}

		return cookieStore;
	}

	private void processCertificate(String certificate) {
		// Closing the stage makes showAndWait in showDialog return, with this certificate as its
		// result.
		result = certificate;
		stage.close();
	}

	public static File createFileForLoginCertificate(String certificate) {
		// The name depends only on the text. The MD5 hex digest is 32 lowercase hex characters, so
		// a certificate maps to a file like <32 hex chars>.pem under login-certs. The directory is
		// created if missing, but the file itself is not written here.
		String certmd5 = DigestUtils.md5Hex(certificate);
		File certDir = getLoginCertificateCacheDir();
		if (!certDir.exists())
			certDir.mkdirs();
		return getLoginCertificateFile(certmd5);
	}

	public static boolean saveCertificate(File certFile, String certificate) {
		// Returns false only when opening or writing the file throws IOException;
		// try-with-resources closes the writer either way.
		try (final BufferedWriter writer = Files.newWriter(certFile, UTF8_CHARSET)) {
			writer.write(certificate);
		} catch (IOException e) {
			LOG.error("Could not write certificate to file {}", certFile, e);
			return false;
		}
		return true;
	}

	@Nonnull
	private static File getLoginCertificateCacheDir() {
		return new File(JFedUtils.getUserDataDirectoryFile(), LOGIN_CERTS_DIR);
	}

	public static File getLoginCertificateFile(String certmd5) {
		return new File(getLoginCertificateCacheDir(), certmd5 + ".pem");
	}

	/**
	 * show the stage (which is a modal dialog)
	 * This returns only after user closes dialog (by succesfull load or window close)
	 *
	 * @return the certificate as PEM as returned by the GUI or null if closed without
	 */
	public String showDialog() {
		// A new Scene wraps this pane on each call. Ctrl+F10 opens the log viewer, taken from the
		// provider each time the keys are pressed.
		Scene scene = new Scene(this);

		scene.getAccelerators().put( new KeyCodeCombination( KeyCode.F10, KeyCodeCombination.CONTROL_DOWN ),
				() -> logviewerProvider.get().show());

		stage.setScene(scene);
		// Blocks until the stage closes, either through processCertificate or because the user
		// closed the window.
		stage.showAndWait();

		return result;
	}
}
