/*
 * Builds one piece of experiment information, chosen by the output spec's type, and delivers it to
 * the spec's destination: a local file, or the log at debug or info level. The information can be
 * RSpec XML, a list of node client ids, SSH host or login details as text, CSV or JSON, Ansible
 * key material, an Ansible inventory, or Ansible files. executeState first fills a content string
 * in a switch on the type, then hands it on in a switch on the destination. ANSIBLE_ZIP and
 * ANSIBLE_FILES write their own output and return before the destination switch. Any exception
 * inside executeState is logged and turned into FAILED instead of being thrown.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.espec.model.ExperimentInfoOutputSpec;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.SetupSoftwareExperimentJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.AnsibleFileWriter;
import be.zalbera.ilabt.jfed.util.BestNodeLoginFinder;
import be.zalbera.ilabt.jfed.util.KeyUtil;
import be.zalbera.ilabt.jfed.util.library.PublicKeyConvertor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperimentSpecificationOutputState extends State {
	private static final Logger LOG = LoggerFactory.getLogger(ExperimentSpecificationOutputState.class);
	private final static ObjectMapper MAPPER = new ObjectMapper();

	private final SetupSoftwareExperimentJob job;
	private final Experiment experiment;
	private final GeniUserProvider geniUserProvider;
	private final SfaModel sfaModel;
	private final ExperimentInfoOutputSpec outputSpec;

	/**
	 * Forwards BestNodeLoginFinder messages to this class's logger at the matching level.
	 */
	private BestNodeLoginFinder.Feedback feedback = new BestNodeLoginFinder.Feedback() {
		@Override
		public void info(String s) {
			LOG.info(s);
		}

		@Override
		public void error(String s) {
			LOG.error(s);
		}

		@Override
		public void debug(String s) {
			LOG.debug(s);
		}
	};

	protected ExperimentSpecificationOutputState(SetupSoftwareExperimentJob job, GeniUserProvider geniUserProvider, SfaModel sfaModel, ExperimentInfoOutputSpec outputSpec) {
		// The state name shows the file path for LOCAL_FILE and the destination enum otherwise,
		// for example "Outputting experiment info CLIENT_ID_LIST to LOG_INFO".
		super("Outputting experiment info "+outputSpec.getType()+" to "+(
				(outputSpec.getDestination()== ExperimentInfoOutputSpec.ExperimentInfoOutputDestination.LOCAL_FILE) ?
				outputSpec.getDestinationDetail() :
				outputSpec.getDestination()
				));
		this.job = job;
		// executeState reads this experiment, not the job it receives as a parameter.
		this.experiment = job.getExperiment();
		this.geniUserProvider = geniUserProvider;
		this.sfaModel = sfaModel;
		this.outputSpec = outputSpec;

		// Called while the state is built, ahead of executeState, which reads getSlice() in nearly
		// every branch.
		experiment.requireSlice();
	}

	@Nonnull
	@Override
	public ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException {
		// Catches everything, including the IllegalStateException thrown for a missing RSpec, so
		// failures surface as a FAILED status.
		try {
		String content;
		switch (this.outputSpec.getType()) {
			case MANIFEST_RSPEC:
				if (experiment.getSlice().getManifestRspec() == null)
					throw new IllegalStateException("Experiment slice has no manifest RSpec");
				content = experiment.getSlice().getManifestRspec().getRspecXmlString();
				break;
			case REQUEST_RSPEC:
				if (experiment.getSlice().getRequestRspec() == null)
					throw new IllegalStateException("Experiment slice has no request RSpec");
				content = experiment.getSlice().getRequestRspec().getRspecXmlString();
				break;
			case CLIENT_ID_LIST:
				if (experiment.getSlice().getManifestRspec() == null)
					throw new IllegalStateException("Experiment slice has no manifest RSpec");
				content = "";
				// Writes one client id per line, each ending in a newline; a manifest with no
				// nodes gives an empty string.
				for (BasicStringRspec.BasicNodeInfo basicNodeInfo : experiment.getSlice().getManifestRspec().getBasicNodeInfo())
					content += basicNodeInfo.getClientId()+"\n";
				break;
			case SSH_HOST_LIST:
			case SSH_LOGIN_LIST:
			case SSH_INFO_CSV:
			case SSH_INFO_JSON:
				if (experiment.getSlice().getManifestRspec() == null)
					throw new IllegalStateException("Experiment slice has no manifest RSpec");

				content = "";
				List<Map> json = new ArrayList<>();

				// The finder works on a fresh BasicStringRspec parsed from the manifest XML,
				// together with the logged-in user.
				BestNodeLoginFinder finder = new BestNodeLoginFinder(new BasicStringRspec(experiment.getSlice().getManifestRspec().getRspecXmlString()), null, geniUserProvider.getLoggedInGeniUser(), feedback);
				for (RspecNode node: experiment.getSlice().getManifestRspec().getModelRspec(ModelRspecType.BASIC).getNodes()) {
					final BasicStringRspec.LoginService best = finder.findBestLogin(node.getUniqueId());
					// Nodes with no usable login are skipped without a message here, so the output
					// can have fewer entries than the manifest has nodes.
					if (best == null) {
						continue;
					}

					String hostname = best.getHostname();
					// The port is appended only when it is not 22: port 22 gives "node1", port
					// 2222 gives "node1:2222".
					if (best.getPort() != 22) {
						hostname += ":" + best.getPort();
					}

					switch (this.outputSpec.getType()) {
						case SSH_HOST_LIST:
							content += hostname + "\n";
							break;
						case SSH_LOGIN_LIST:
							content += best.getUsername() + "@" + hostname + "\n";
							break;
						case SSH_INFO_CSV:
							// CSV columns: client id, raw hostname, port, username, hostname with
							// port if not 22, user@that, and the node's Ansible groups joined by
							// spaces. There is no header row and no quoting.
							content += node.getClientId() + "," + best.getHostname() + "," +
									"" + best.getPort() + "," + best.getUsername() + "," +
									hostname + "," + best.getUsername() + "@" + hostname + "," +
									String.join(" ", node.getAnsibleGroups()
									)+
									"\n";
							break;
						case SSH_INFO_JSON:
							// Each node gets one map whose values are all strings, the port
							// included. The map has no client id.
							Map<String, String> m = new HashMap<>();
							m.put("hostname", best.getHostname());
							m.put("port", ""+best.getPort());
							m.put("username", best.getUsername());
							m.put("hostname_portifnot22", hostname);
							m.put("user_hostname_portifnot22", best.getUsername() + "@" + hostname);
							json.add(m);
							break;
					}
				}
				// The list is serialised only once, after the loop, with pretty printing; if no
				// node had a login, the output is still a JSON array.
				if (this.outputSpec.getType() == ExperimentInfoOutputSpec.ExperimentInfoOutputType.SSH_INFO_JSON) {
					try {
						content = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(json);
					} catch (JsonProcessingException e) {
						LOG.error("Failed to write SSH INFO JSON", e);
						throw new RuntimeException(e);
					}
				}
				break;
			case ANSIBLE_PRIVATE_KEY:
			case ANSIBLE_PUBLIC_KEY:
				if (experiment.getKeypairs().isEmpty())
					throw new RuntimeException("Experiment has no keypairs that ansible can use.");
				// Takes the first keypair in the map's iteration order, so with several keypairs
				// the choice depends on that order.
				KeyPair ansibleKeyPair = experiment.getKeypairs().values().iterator().next();
				// Placeholder that every inner case overwrites.
				content = "logic error";
				switch (this.outputSpec.getType()) {
					case ANSIBLE_PRIVATE_KEY:
						content = new String(KeyUtil.privateKeyToAnyPem(ansibleKeyPair.getPrivate()));
						break;
					case ANSIBLE_PUBLIC_KEY:
						PublicKeyConvertor publicKeyConvertor = PublicKeyConvertor.fromPublicKey(ansibleKeyPair.getPublic());
						content = publicKeyConvertor.getOpensshFormString();
						break;
				}
				break;
			case ANSIBLE_ZIP:
			case ANSIBLE_FILES:
			case ANSIBLE_INVENTORY:
				// ZIP and FILES write to disk themselves and need LOCAL_FILE; INVENTORY is
				// returned as content and can go to any destination.
				if (this.outputSpec.getType() != ExperimentInfoOutputSpec.ExperimentInfoOutputType.ANSIBLE_INVENTORY && this.outputSpec.getDestination() != ExperimentInfoOutputSpec.ExperimentInfoOutputDestination.LOCAL_FILE) {
					throw new RuntimeException("output with type="+this.outputSpec.getType()+" must have file destination, not "+this.outputSpec.getDestination());
				}
				// The target directory must already exist. This is checked before the writer is
				// built, so nothing is written if it is missing.
				if (this.outputSpec.getType() == ExperimentInfoOutputSpec.ExperimentInfoOutputType.ANSIBLE_FILES && !new File(this.outputSpec.getDestinationDetail()).isDirectory()) {
					throw new RuntimeException("output with type="+this.outputSpec.getType()+" must have existing dir as destination, not \""+this.outputSpec.getDestinationDetail()+"\"");
				}
				if (experiment.getSlice().getManifestRspec() == null)
					throw new IllegalStateException("Experiment slice has no manifest RSpec");
				if (experiment.getKeypairs().isEmpty())
					throw new RuntimeException("Experiment has no keypairs that ansible can use.");
				// Uses the same first-keypair choice as the key outputs above.
				ansibleKeyPair = experiment.getKeypairs().values().iterator().next();

				// The writer gets the manifest, both halves of the keypair, the logged-in user,
				// and the resource name from that user's URN.
				AnsibleFileWriter ansibleFileWriter = AnsibleFileWriter.createWithCopiedPrivateKey(
						new BasicStringRspec(experiment.getSlice().getManifestRspec().getRspecXmlString()),
						ansibleKeyPair.getPrivate(),
						ansibleKeyPair.getPublic(),
						geniUserProvider.getLoggedInGeniUser(),
						null,
						geniUserProvider.getLoggedInGeniUser().getUserUrn().getResourceName()
						);

				content = "logic error";

				switch (this.outputSpec.getType()) {
					case ANSIBLE_INVENTORY:
						content = ansibleFileWriter.getAnsibleHostFileContent();
						break;
					case ANSIBLE_ZIP:
						assert this.outputSpec.getDestinationDetail() != null;
						ansibleFileWriter.writeFilesToZip(new File(this.outputSpec.getDestinationDetail()));
						// This marker is never delivered, because ZIP returns before the
						// destination switch.
						content = "none";
						break;
					case ANSIBLE_FILES:
						try {
							assert this.outputSpec.getDestinationDetail() != null;
							assert new File(this.outputSpec.getDestinationDetail()).isDirectory();
							ansibleFileWriter.writeFilesToDir(new File(this.outputSpec.getDestinationDetail()));
						} catch (IOException e) {
							LOG.error("Failed to write ansible files", e);
							throw new RuntimeException(e);
						}
						content = "none";
						break;
				}

				break;
			default:
				throw new RuntimeException("unhandled switch case");
		}

		// These types have already written their files, so skipping the destination switch avoids
		// overwriting the ZIP path with the content string.
		if (this.outputSpec.getType() == ExperimentInfoOutputSpec.ExperimentInfoOutputType.ANSIBLE_ZIP ||
				this.outputSpec.getType() == ExperimentInfoOutputSpec.ExperimentInfoOutputType.ANSIBLE_FILES) {
			// already handled!
			return ExperimentTaskStatus.SUCCESS;
		}


		switch (this.outputSpec.getDestination()) {
			case LOCAL_FILE:
				LOG.debug("EXPERIMENT INFO OUTPUT type="+this.outputSpec.getType()+" destination="+this.outputSpec.getDestination());

				assert this.outputSpec.getDestinationDetail() != null;
				// A relative path gets a "./" prefix and is then made absolute against the working
				// directory.
				File destFile = new File(makeRelativeToWorkingDir(this.outputSpec.getDestinationDetail()));
				try {
					destFile = destFile.getAbsoluteFile();
					IOUtils.stringToFileWithEx(destFile.getAbsoluteFile(), content);
				} catch (IOException e) {
					LOG.error("Failed to write \""+this.outputSpec.getDestinationDetail()+"\" (resolved to \""+destFile.getPath() + "\")", e);
					// A write failure is reported as FAILED here rather than going through the
					// outer catch.
					return ExperimentTaskStatus.FAILED;
				}
				break;
			case LOG_DEBUG:
				// Logs the header and the content as two separate log lines, so multi-line content
				// stays readable.
				LOG.debug("EXPERIMENT INFO OUTPUT type="+this.outputSpec.getType()+" destination="+this.outputSpec.getDestination()+":");
				LOG.debug(content);
				break;
			case LOG_INFO:
				LOG.info("EXPERIMENT INFO OUTPUT type="+this.outputSpec.getType()+" destination="+this.outputSpec.getDestination()+":");
				LOG.info(content);
				break;
			default:
				throw new RuntimeException("unhandled switch case");
		}

		return ExperimentTaskStatus.SUCCESS;
		} catch (Exception e) {
			LOG.error("Failed to output", e);
			return ExperimentTaskStatus.FAILED;
		}
	}

	@Nonnull
	private String makeRelativeToWorkingDir(@Nonnull  String path) {
		if (path.startsWith("/") || new File(path).isAbsolute())
			return path;
		if (path.startsWith("./"))
			return path;
		return "./"+path;
	}
}
