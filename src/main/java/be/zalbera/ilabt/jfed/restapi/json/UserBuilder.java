/*
 * Builds User objects from chained setters or from an existing User, then produces a full User
 * with create() or a reduced one with createMinimized(). The copy constructor turns the User's
 * unmodifiable slice and project lists into fresh ArrayLists, so addSlice and addProject can
 * append to them. The URN-based add methods derive a Slice or Project from the URN's parts. User's
 * constructor copies the lists again, so later builder changes never reach a User that was already
 * created.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = User.class)
public class UserBuilder extends PrimaryIdObjectBuilder<String, User, UserBuilder> {

	private GeniUrn urn;
	private String authorityTld;
	private URL authorityServer;

	private List<Slice> slices;
	private List<Project> projects;

	public UserBuilder() {
	}

	public UserBuilder(User orig) {
		super(orig);
		urn = orig.getUrn();
		authorityTld = orig.getAuthorityTld();
		authorityServer = orig.getAuthorityServer();
		// Copied because User's lists are unmodifiable. Null is kept as null, so an absent list
		// stays absent.
		projects = orig.getProjects() == null ? null : new ArrayList<>(orig.getProjects());
		slices = orig.getSlices() == null ? null : new ArrayList<>(orig.getSlices());
	}

	public UserBuilder setUrn(GeniUrn urn) {
		this.urn = urn;
		return this;
	}

	public UserBuilder setAuthorityTld(String authorityTld) {
		this.authorityTld = authorityTld;
		return this;
	}

	public UserBuilder setAuthorityServer(URL authorityServer) {
		this.authorityServer = authorityServer;
		return this;
	}

	/**
	 * Stores the given list itself, so later addSlice calls append to it, and the list must accept
	 * add.
	 */
	public UserBuilder setSlices(List<Slice> slices) {
		this.slices = slices;
		return this;
	}

	public UserBuilder addSlice(Slice slice) {
		if (slices == null)
			this.slices = new ArrayList<>();
		this.slices.add(slice);
		return this;
	}
	/**
	 * Derives the Slice from the URN: its resource name, its sub-authority name, the URN itself
	 * and no experiment URL. A null URN throws NullPointerException at getResourceName().
	 */
	public UserBuilder addSlice(GeniUrn slice) {
		this.addSlice(new Slice(slice.getResourceName(), slice.getSubAuthName(), slice, null));
		return this;
	}
	/**
	 * Same as the method above, but with the given experiment URL.
	 */
	public UserBuilder addSlice(GeniUrn slice, URL experimentUrl) {
		this.addSlice(new Slice(slice.getResourceName(), slice.getSubAuthName(), slice, experimentUrl));
		return this;
	}

	public UserBuilder setProjects(List<Project> projects) {
		this.projects = projects;
		return this;
	}

	public UserBuilder addProject(Project project) {
		if (projects == null)
			this.projects = new ArrayList<>();
		this.projects.add(project);
		return this;
	}
	/**
	 * Derives a Project from the URN's resource name plus the URN itself. A null URN throws
	 * NullPointerException.
	 */
	public UserBuilder addProject(GeniUrn project) {
		this.addProject(new Project(project.getResourceName(), project));
		return this;
	}

	/**
	 * Uses the inherited id and uri and the inherited non-minimized embedded flag.
	 */
	@Override
	public User create() {
		return new User(id, urn, authorityTld, authorityServer, slices, projects, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
	}

	/**
	 * No FULL shortcut here. Id and uri follow includeId(), the other five properties follow
	 * includeOtherProperties(), and the embedded flag always comes from the minimization.
	 */
	@Override
	public User createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
		return new User(minimization.includeId() ? id : null,
				minimization.includeOtherProperties() ? urn : null,
				minimization.includeOtherProperties() ? authorityTld : null,
				minimization.includeOtherProperties() ? authorityServer : null,
				minimization.includeOtherProperties() ? slices : null,
				minimization.includeOtherProperties() ? projects : null,
				minimization.includeId() ? uri : null,
				minimization.serializeAsEmbeddedObject()
		);
	}


	public GeniUrn getUrn() {
		return urn;
	}

	public String getAuthorityTld() {
		return authorityTld;
	}

	public URL getAuthorityServer() {
		return authorityServer;
	}

	public List<Slice> getSlices() {
		return slices;
	}

	public List<Project> getProjects() {
		return projects;
	}
}
