/*
 * Reads login parameters given at startup and turns them into a login set up, and when possible
 * unlocked, on the shared UserLoginModelManager. handleParameters always tries a certificate URI
 * first, then a Base64 certificate string, then a cached file found by hash; the last two are
 * skipped once LoginResult says a login is defined. tryLoginWithUri and tryLoginWithString choose
 * the PlanetLab model when the content starts with "fed4fire" and the key/certificate model
 * otherwise, hand the source to that model and mark the result. handleParameters then logs in
 * directly, or after unlocking with the "password" parameter, and records success in the same
 * LoginResult.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ext_requests;

import be.zalbera.ilabt.jfed.ApplicationParametersModule;
import be.zalbera.ilabt.jfed.experimenter_gui.login.URLLogin;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.PlanetlabUserLoginModel;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.UserLoginModelManager;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles command line parameters that are passed the first time a login is established
 */
public class FirstLoginParametersHandler implements ParameterHandler<FirstLoginParametersHandler.LoginResult> {

	private static final Logger LOG = LoggerFactory.getLogger(FirstLoginParametersHandler.class);
	
	/**
	 * A URI with this scheme, or with no scheme at all, is read as a local file; any other scheme
	 * is opened as a URL.
	 */
	private static final String SCHEME_FILE = "file";
	
	private final UserLoginModelManager userLoginModelManager;
	private final Provider<Stage> parentStageProvider;
	private final ApplicationParametersModule.ApplicationParameters applicationParameters;
	
	@Inject
	public FirstLoginParametersHandler(UserLoginModelManager userLoginModelManager,
									@Named("parentStage") Provider<Stage> parentStageProvider,
									ApplicationParametersModule.ApplicationParameters applicationParameters) {
		this.userLoginModelManager = userLoginModelManager;
		this.parentStageProvider = parentStageProvider;
		this.applicationParameters = applicationParameters;
	}

	/**
	 * Mutable outcome shared by handleParameters and both try methods: isPlanetLab picks which
	 * model is configured and unlocked, loginDefined makes later parameter sources skip, and
	 * loggedIn is set only right after userLoginModelManager.login() runs.
	 */
	public static class LoginResult {
		private boolean isPlanetLab = false;
		private boolean loginDefined = false;
		private boolean loggedIn = false;
		
		public boolean isPlanetLab() {
			return isPlanetLab;
		}
		public boolean isLoginDefined() {
			return loginDefined;
		}
		/**
		 * Whether or not this jFed instance is logged in with valid login credentials
		 */
		public boolean isLoggedIn() {
			return loggedIn;
		}
		public void setLoggedIn(boolean loggedIn) {
			this.loggedIn = loggedIn;
		}
		public void setIsPlanetLab(boolean isPlanetLab) {
			this.isPlanetLab = isPlanetLab;
		}
		public void setLoginDefined(boolean loginDefined) {
			this.loginDefined = loginDefined;
		}
	}
	
	@Override
	public LoginResult handleParameters() {
		final Map<String, String> params = applicationParameters.getParameters();
		
		LOG.debug("Handling FirstLoginParameters");

		LoginResult result = new LoginResult();

		// A URI that fails to parse is only logged and leaves result untouched, so the string and
		// hash parameters still get their turn.
		if (params.containsKey("login-certificate")) {
			String loginCertificateLocation = params.get("login-certificate");
			LOG.info("Found login-certificate in parameters. URI={}", loginCertificateLocation);
			
			try {
				final URI uri = new URI(loginCertificateLocation);
				tryLoginWithUri(uri, result);
				
			} catch (URISyntaxException ex) {
				LOG.error("Could not parse provided login certificate location", ex);
			}
		}

		if (params.containsKey("login-certificate-string")) {
			// Runs only when no earlier source defined a login, so login-certificate takes
			// precedence over this parameter when both are given.
			if (! result.isLoginDefined()) {
				String loginCertificateString = params.get("login-certificate-string");
				LOG.info("Found login-certificate string in parameters. size={}", loginCertificateString.length());
				
				try {
					// Bad Base64 input lands in the catch below and leaves no login defined; the
					// decoded bytes become text in the platform default charset.
					byte[] decodedLoginCertificate = DatatypeConverter.parseBase64Binary(loginCertificateString);
					String decodedLoginCertificateString = new String(decodedLoginCertificate);

					LOG.trace(
							"Base64-decoded login certificate (size={})",
							decodedLoginCertificateString.length()
					);
					tryLoginWithString(decodedLoginCertificateString, result);
				} catch (IllegalArgumentException ex) {
					LOG.warn("Could not Base64-decode login-certificate-string", ex);
				}
			} else {
				LOG.warn("Already logged in! Not processing login certificate string-parameter!");
			}
		}
		
		if (params.containsKey("login-hash")) {
			if (! result.isLoginDefined()) {
				// The hash selects a cached certificate file through URLLogin; only an existing
				// file is used, and it goes through the same file path in tryLoginWithUri as a
				// login-certificate URI without a scheme.
				final File loginCertFile = URLLogin.getLoginCertificateFile(params.get("login-hash"));
				if (loginCertFile.exists()) {
					LOG.info("Found cached certificate with hash {}", params.get("login-hash"));
					tryLoginWithUri(loginCertFile.toURI(), result);
				} else {
					LOG.info("Could not find cached login certificate with hash {}", params.get("login-hash"));
				}
			} else {
				LOG.warn("Already logged in! Not processing login hash-parameter!");
			}
		}
		
		// The type chosen by the try methods decides which model is unlocked. If a password is
		// required but the "password" parameter is missing or rejected, login() is never called
		// and loggedIn stays false.
		if (result.isLoginDefined()) {
			if (!result.isPlanetLab()) {
				if (!userLoginModelManager.getKeyCertUserLoginModel().isPasswordRequired()) {
					userLoginModelManager.login();
					result.setLoggedIn(true);
				} else {
					if (params.containsKey("password")) {
						if (userLoginModelManager.getKeyCertUserLoginModel().unlock(params.get("password"))) {
							userLoginModelManager.login();
							result.setLoggedIn(true);
						} else {
							LOG.debug("Could not login with provided password");
						}
					}
				}
			} else {
				// A PlanetLab login must first fetch its certificate from the authority, and only
				// when the model reports it is ready. A failed fetch shows an error dialog over
				// the parent stage and leaves the result not logged in.
				if (userLoginModelManager.getPlanetlabUserLoginModel().isReadyToFetchCertificate()) {
					try {
						userLoginModelManager.getPlanetlabUserLoginModel().fetchCertificate();
						if (!userLoginModelManager.getPlanetlabUserLoginModel().isPasswordRequired()) {
							userLoginModelManager.login();
							result.setLoggedIn(true);
						} else {
							if (params.containsKey("password")) {
								if (userLoginModelManager.getPlanetlabUserLoginModel().unlock(params.get("password"))) {
									userLoginModelManager.login();
									result.setLoggedIn(true);
								} else {
									LOG.debug("Could not login with provided password");
								}
							}
						}
					} catch (PlanetlabUserLoginModel.CertificateFetchException ex) {
						JFDialogs.create().owner(parentStageProvider.get()).message("jFed could not fetch the user certificate from the authority. Contact support for more information.").masthead("Login Failed").title("Login Failed").showException(ex);
					}
				}
			}
		}
		
		return result;
	}

	private boolean tryLoginWithUri(URI uri, LoginResult result) {
		if (uri.getScheme() == null || uri.getScheme().equals(SCHEME_FILE)) {
			File loginCertificateFile = uri.getScheme() == null ? new File(uri.getPath()) : new File(uri);
			try {
				// If reading fails, isPlanetLab keeps whatever value it already had, and the file
				// is still handed to a model below.
				String fileContents = IOUtils.fileToString(loginCertificateFile);
				// The whole file is read, but only its prefix decides the type.
				result.setIsPlanetLab(fileContents.startsWith("fed4fire"));
			} catch (IOException ex) {
				LOG.warn("Could not detect the type of login file: error reading provided file", ex);
			}
			
			if (! result.isPlanetLab()) {
				try {
					userLoginModelManager.setUserLoginModelType(UserLoginModelManager.UserLoginModelType.KEY_CERT_INTERNAL_INFO);
					userLoginModelManager.getKeyCertUserLoginModel().setKeyCertPemFile(loginCertificateFile);
					// loginDefined is set only after the model accepted the file and the manager
					// was saved; an InvalidLoginException from either leaves it false and returns
					// false.
					userLoginModelManager.save();
					result.setLoginDefined(true);
					return true;
				} catch (InvalidLoginException e) {
					LOG.error("Could not properly load the provided key-certificate-pair into jFed", e);
					return false;
				}
			} else {
				try {
					userLoginModelManager.setUserLoginModelType(UserLoginModelManager.UserLoginModelType.PLANETLAB);
					userLoginModelManager.getPlanetlabUserLoginModel().setSshPrivateKeyFile(loginCertificateFile);
					userLoginModelManager.save();
					result.setLoginDefined(true);
					return true;
				} catch (InvalidLoginException e) {
					LOG.error("Could not properly load the provided planetlab login file into jFed", e);
					return false;
				}
			}
		} else {
			// scheme is not file:, assume it's part of a web server
			
			URL url;
			try {
				url = uri.toURL();
			} catch (MalformedURLException e) {
				LOG.error("Got an illegal URL, cannot continue", e);
				return false;
			}
			
			try {
				final URLConnection conn = url.openConnection();
				// Only the first line is read to detect the type, and try-with-resources closes
				// the reader. An empty response gives a null line, which counts as a
				// key/certificate login.
				try (final BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
					final String firstLine = br.readLine();

					result.setIsPlanetLab(firstLine != null && firstLine.startsWith("fed4fire"));
				}
			} catch (IOException ex) {
				LOG.warn("Could not detect the type of login file: error reading provided url", ex);
			}
			
			// As in the file branch, a read failure still falls through to configuring a model
			// with the URL.
			if (!result.isPlanetLab()) {
				try {
					userLoginModelManager.setUserLoginModelType(UserLoginModelManager.UserLoginModelType.KEY_CERT_INTERNAL_INFO);
					userLoginModelManager.getKeyCertUserLoginModel().setKeyCertPemUrl(url);
					userLoginModelManager.save();
					result.setLoginDefined(true);
					return true;
				} catch (InvalidLoginException e) {
					LOG.error("Could not properly load the provided key-certificate-pair into jFed", e);
					return false;
				}
			} else {
				try {
					userLoginModelManager.setUserLoginModelType(UserLoginModelManager.UserLoginModelType.PLANETLAB);
					userLoginModelManager.getPlanetlabUserLoginModel().setSshPrivateKeyUrl(url);
					userLoginModelManager.save();
					result.setLoginDefined(true);
					return true;
				} catch (InvalidLoginException e) {
					LOG.error("Could not properly load the provided planetlab-string into jFed", e);
					return false;
				}
			}
		}
	}

	/**
	 * Unlike tryLoginWithUri, a successful load is not saved here. The model type is switched
	 * before the string is checked, so on InvalidLoginException the manager's load() is called
	 * before false is returned.
	 */
	private boolean tryLoginWithString(String loginString, LoginResult result) {
		result.setIsPlanetLab(loginString.startsWith("fed4fire"));
		
		if (! result.isPlanetLab()) {
			userLoginModelManager.setUserLoginModelType(UserLoginModelManager.UserLoginModelType.KEY_CERT_INTERNAL_INFO);
			try {
				userLoginModelManager.getKeyCertUserLoginModel().setKeyCertPemString(loginString);
				result.setLoginDefined(true);
				return true;
			} catch (InvalidLoginException e) {
				LOG.error("Could not properly load the provided key-certificate-pair-string into jFed", e);
				userLoginModelManager.load();
				return false;
			}
		} else {
			userLoginModelManager.setUserLoginModelType(UserLoginModelManager.UserLoginModelType.PLANETLAB);
			try {
				userLoginModelManager.getPlanetlabUserLoginModel().setSshPrivateKeyString(loginString);
				result.setLoginDefined(true);
				return true;
			} catch (InvalidLoginException e) {
				LOG.error("Could not properly load the provided planetlab-string into jFed", e);
				userLoginModelManager.load();
				return false;
			}
		}
	}

}
