/*
 * Collects the fields of a User through chained setters and adders, and create() passes all seven
 * fields to the User constructor in one call. The copy constructor starts from an existing User so
 * a caller can change only some fields. It copies that User's slice and project lists into new
 * ArrayLists, so later adds on the builder do not reach the original's lists. The add methods
 * create a list only when none is set, so a builder with nothing added yields null lists rather
 * than empty ones. The annotation links this builder to User for the JsonLdObjects machinery.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JsonLdObjects;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@JsonLdObjects.JsonLdObjectBuilderInfo(objectClass = User.class)
public class UserBuilder implements JsonLdObjects.BasicLdObjectBuilder<User> {

    private String name;
    private GeniUrn urn;
    private String authorityTld;
    private URL authorityServer;
    private List<Slice> slices;
    private List<Project> projects;
    private URI uri;

    public UserBuilder() {
        //Default empty constructor
    }

    public UserBuilder(User orig) {
        this.name = orig.getName();
        this.urn = orig.getUrn();
        this.authorityTld = orig.getAuthorityTld();
        this.authorityServer = orig.getAuthorityServer();
        // A null list stays null instead of becoming empty, so the copy keeps the difference
        // between an absent list and an empty one.
        this.projects = orig.getProjects() == null ? null : new ArrayList<>(orig.getProjects());
        this.slices = orig.getSlices() == null ? null : new ArrayList<>(orig.getSlices());
        this.uri = orig.getUri();
    }

    public UserBuilder setName(String name) {
        this.name = name;
        return this;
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
     * The list is stored as given, not copied, and later addSlice calls append to that same list.
     * Passing a fixed-size list such as one from Arrays.asList therefore makes a later addSlice
     * throw UnsupportedOperationException.
     */
    public UserBuilder setSlices(List<Slice> slices) {
        this.slices = slices;
        return this;
    }

    public UserBuilder addSlice(Slice slice) {
        if (this.slices == null) {
            this.slices = new ArrayList<>();
        }
        this.slices.add(slice);
        return this;
    }

    /**
     * The Slice takes its name from the URN's resource name and its second value from the
     * sub-authority name, with a null experiment URL.
     */
    public UserBuilder addSlice(GeniUrn slice) {
        this.addSlice(new Slice(slice.getResourceName(), slice.getSubAuthName(), slice, null));
        return this;
    }

    /**
     * Same as the one-argument form, but the Slice also carries the given experiment URL.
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
        if (this.projects == null) {
            this.projects = new ArrayList<>();
        }
        this.projects.add(project);
        return this;
    }

    /**
     * The Project's name is the URN's resource name, and the URN itself is kept alongside it.
     */
    public UserBuilder addProject(GeniUrn project) {
        this.addProject(new Project(project.getResourceName(), project));
        return this;
    }

    public UserBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    @Override
    public User create() {
        return new User(name, urn, authorityTld, authorityServer, slices, projects, uri);
    }

    public String getName() {
        return name;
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

    public URI getUri() {
        return uri;
    }
}
