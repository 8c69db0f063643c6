/*
 * Checks whether a login certificate passed as a parameter belongs to the user who is already
 * logged in. handleParameters takes the certificate from a Base64 string or from a URL, and the
 * URL's contents win when both succeed. deriveUserUrnFromCertificate loads it into the provided
 * UserLoginModelManager to get its user URN, which is compared with the logged-in GeniUser's URN.
 * The result is false only when a user is logged in under a URN that does not equal the derived
 * one; no certificate, or no logged-in user, gives true.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ext_requests;

import be.zalbera.ilabt.jfed.ApplicationParametersModule;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.UserLoginModelManager;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginValidationParameterHandler implements ParameterHandler<Boolean> {
	
	private static final Logger LOG = LoggerFactory.getLogger(LoginValidationParameterHandler.class);
	
	private final GeniUserProvider geniUserProvider;
	private final Provider<UserLoginModelManager> userLoginModelManagerProvider;
	private final ApplicationParametersModule.ApplicationParameters applicationParameters;
	
	@Inject
	public LoginValidationParameterHandler(
			GeniUserProvider geniUserProvider,
			Provider<UserLoginModelManager> userLoginModelManagerProvider,
			ApplicationParametersModule.ApplicationParameters applicationParameters) {
		this.geniUserProvider = geniUserProvider;
		this.userLoginModelManagerProvider = userLoginModelManagerProvider;
		this.applicationParameters = applicationParameters;
	}
	
	@Override
	public Boolean handleParameters() {
		final Map<String, String> parameters = applicationParameters.getParameters();
		
		String loginCertificate = null;
		
		if (parameters.containsKey("login-certificate-string")) {
			String loginCertificateString = parameters.get("login-certificate-string");
			LOG.info("Found login-certificate string in parameters. size={}", loginCertificateString.length());

			try {
				byte[] decodedLoginCertificate = DatatypeConverter.parseBase64Binary(loginCertificateString);
				loginCertificate = new String(decodedLoginCertificate);
			} catch (IllegalArgumentException ex) {
				LOG.warn("Could not Base64-decode login-certificate-string. Ignoring!", ex);
			}
		}

		// The URL is read with the default charset and overwrites any string decoded above. It
		// must be an absolute URL: a bare path such as "certs/a.pem" throws MalformedURLException,
		// which is only logged.
		if (parameters.containsKey("login-certificate")) {
			try {
				final URL loginCertificateLocation = new URL(parameters.get("login-certificate"));
				loginCertificate = IOUtils.urlToString(loginCertificateLocation, Charset.defaultCharset());
			} catch (MalformedURLException ex) {
				LOG.error("Could not parse provided login certificate location", ex);
			} catch (IOException ex) {
				LOG.error("Could not fetch the login certificate", ex);
			}
		}
		
		if (loginCertificate != null) {
			GeniUrn newUserUrn = deriveUserUrnFromCertificate(loginCertificate);
			
			// A null URN from a certificate that could not be loaded never equals the logged-in
			// URN, so it also returns false. Example: a logged-in user under URN A with a
			// certificate for URN B gives false, and the same certificate with nobody logged in
			// gives true.
			if (geniUserProvider.isUserLoggedIn() && !geniUserProvider.getLoggedInGeniUser().getUserUrn().equals(newUserUrn)) {
				LOG.error("Got an URI with different login credentials ({}) than the user currently logged in ({})", newUserUrn, geniUserProvider.getLoggedInGeniUser().getUserUrn());
				return false;
			} else {
				LOG.info("Got an URI with same login credentials as currently logged in user ({})", newUserUrn);
				return true;
			}
		} else {
			LOG.debug("Got an URI without login information.");
			return true;
		}
	}

	/**
	 * The manager from the provider is reset before the certificate is loaded into it. Null is
	 * returned when the model rejects the certificate; "fed4fire" at the start selects the
	 * PlanetLab model, as it does in FirstLoginParametersHandler.
	 */
	private GeniUrn deriveUserUrnFromCertificate(String certificate) {
		final UserLoginModelManager userLoginModelManager = userLoginModelManagerProvider.get();
		userLoginModelManager.reset();
		
		boolean isPlanetLab = certificate.startsWith("fed4fire");
		
		if (isPlanetLab) {
			userLoginModelManager.setUserLoginModelType(UserLoginModelManager.UserLoginModelType.PLANETLAB);
			try {
				userLoginModelManager.getPlanetlabUserLoginModel().setSshPrivateKeyString(certificate);
				return userLoginModelManager.getPlanetlabUserLoginModel().getUserUrn();
			} catch (InvalidLoginException e) {
				LOG.error("Could not properly load the provided planetlab-string into jFed", e);
				return null;
			}
		} else {
			userLoginModelManager.setUserLoginModelType(UserLoginModelManager.UserLoginModelType.KEY_CERT_INTERNAL_INFO);
			try {
				userLoginModelManager.getKeyCertUserLoginModel().setKeyCertPemString(certificate);
				return userLoginModelManager.getKeyCertUserLoginModel().getUserUrn();
			} catch (InvalidLoginException e) {
				LOG.error("Could not properly load the provided key-certificate-pair-string into jFed", e);
				return null;
			}
		}
	}
}
