/*
 * Gathers Jackson deserializer classes that read links to Fedmon objects, one subclass per linked
 * type. Each has a no-argument constructor, so @JsonDeserialize can name it directly. Every
 * subclass only fixes the constructor arguments of a generic JsonLdObjectLinkDeserializer base:
 * the shared metadata, the id class, the object class, its builder class, a lower-case name and
 * the type name. LinkDeserializer subclasses read one link and LinkListDeserializer subclasses
 * read a list of them. The metadata comes from getJsonLdObjectsMetaData, which loads it for the
 * package of Testbed on first use and then reuses it.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkDeserializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * See JsonLdObjectLinkDeserializers.
 * This does the same for objects that are part of the Fedmon Spec
 * Deserializers for linked objects that are linked in a "full" way.
 * So with '@type' and '@id' fields instead of just an '@id' field and a parameter with a string key.
 */
public class FedmonFullObjectLinkDeserializers {
    private final static Logger LOG = LoggerFactory.getLogger(FedmonFullObjectLinkDeserializers.class);

    /**
     * Stays null until the first deserializer in this class is constructed. After that it holds
     * the metadata for the package of Testbed.
     */
    private static JsonLdObjectsMetaData instance=null;
    /**
     * Loads the metadata on the first call and returns the stored instance on every later call, so
     * all the subclasses below share one metadata object.
     */
    private static JsonLdObjectsMetaData getJsonLdObjectsMetaData() {
        if (instance==null)
            instance = JsonLdObjectsMetaData.getInstance(Testbed.class.getPackage().getName()); 
        return instance;
    }

    /**
     * Private so that only the nested classes are used; the outer class holds nothing but the
     * shared metadata.
     */
    private FedmonFullObjectLinkDeserializers() {
        //private utility constructor
    }

    /**
     * The Class arguments must name the same types as the generic parameters: String id,
     * ResourceClass object, ResourceClassBuilder builder. The two strings give the lower-case name
     * and the type name of the linked object.
     */
    public static class ResourceClassListDeserializer extends JsonLdObjectLinkDeserializer.LinkListDeserializer<String, ResourceClass, ResourceClassBuilder> {
        public ResourceClassListDeserializer() {
            super(getJsonLdObjectsMetaData(), String.class, ResourceClass.class, ResourceClassBuilder.class, "resourceclass", "ResourceClass");
        }
    }
    /**
     * Resource links carry Integer ids, so Integer.class is passed to match the first type
     * parameter.
     */
    public static class ResourceListDeserializer extends JsonLdObjectLinkDeserializer.LinkListDeserializer<Integer, Resource, ResourceBuilder> {
        public ResourceListDeserializer() {
            super(getJsonLdObjectsMetaData(), Integer.class, Resource.class, ResourceBuilder.class, "resource", "Resource");
        }
    }
    /**
     * TestbedCategory is keyed by Integer. Its lower-case name, "testbedcategory", is the type
     * name with the case folded and no separator.
     */
    public static class TestbedCategoryListDeserializer extends JsonLdObjectLinkDeserializer.LinkListDeserializer<Integer, TestbedCategory, TestbedCategoryBuilder> {
        public TestbedCategoryListDeserializer() {
            super(getJsonLdObjectsMetaData(), Integer.class, TestbedCategory.class, TestbedCategoryBuilder.class, "testbedcategory", "TestbedCategory");
        }
    }
    public static class ProxyListDeserializer extends JsonLdObjectLinkDeserializer.LinkListDeserializer<Integer, Proxy, ProxyBuilder> {
        public ProxyListDeserializer() {
            super(getJsonLdObjectsMetaData(), Integer.class, Proxy.class, ProxyBuilder.class, "proxy", "Proxy");
        }
    }
    public static class ServerListDeserializer extends JsonLdObjectLinkDeserializer.LinkListDeserializer<Integer, Server, ServerBuilder> {
        public ServerListDeserializer() {
            super(getJsonLdObjectsMetaData(), Integer.class, Server.class, ServerBuilder.class, "server", "Server");
        }
    }
    /**
     * Testbed is keyed by String, like ResourceClass, Organisation, User and TestDefinition.
     */
    public static class TestbedListDeserializer extends JsonLdObjectLinkDeserializer.LinkListDeserializer<String, Testbed, TestbedBuilder> {
        public TestbedListDeserializer() {
            super(getJsonLdObjectsMetaData(), String.class, Testbed.class, TestbedBuilder.class, "testbed", "Testbed");
        }
    }
    public static class OrganisationListDeserializer extends JsonLdObjectLinkDeserializer.LinkListDeserializer<String, Organisation, OrganisationBuilder> {
        public OrganisationListDeserializer() {
            super(getJsonLdObjectsMetaData(), String.class, Organisation.class, OrganisationBuilder.class, "organisation", "Organisation");
        }
    }



    /**
     * Single-link counterpart of ResourceClassListDeserializer, built with the same six arguments.
     * ResourceClass, Resource, TestbedCategory, Proxy, Server, Testbed, Organisation and Service
     * each get both a single and a list form here.
     */
    public static class ResourceClassDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<String, ResourceClass, ResourceClassBuilder> {
        public ResourceClassDeserializer() {
            super(getJsonLdObjectsMetaData(), String.class, ResourceClass.class, ResourceClassBuilder.class, "resourceclass", "ResourceClass");
        }
    }
    public static class ResourceDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Integer, Resource, ResourceBuilder> {
        public ResourceDeserializer() {
            super(getJsonLdObjectsMetaData(), Integer.class, Resource.class, ResourceBuilder.class, "resource", "Resource");
        }
    }
    public static class TestbedCategoryDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Integer, TestbedCategory, TestbedCategoryBuilder> {
        public TestbedCategoryDeserializer() {
            super(getJsonLdObjectsMetaData(), Integer.class, TestbedCategory.class, TestbedCategoryBuilder.class, "testbedcategory", "TestbedCategory");
        }
    }
    public static class ProxyDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Integer, Proxy, ProxyBuilder> {
        public ProxyDeserializer() {
            super(getJsonLdObjectsMetaData(), Integer.class, Proxy.class, ProxyBuilder.class, "proxy", "Proxy");
        }
    }
    public static class ServerDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Integer, Server, ServerBuilder> {
        public ServerDeserializer() {
            super(getJsonLdObjectsMetaData(), Integer.class, Server.class, ServerBuilder.class, "server", "Server");
        }
    }
    public static class OrganisationDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<String, Organisation, OrganisationBuilder> {
        public OrganisationDeserializer() {
            super(getJsonLdObjectsMetaData(), String.class, Organisation.class, OrganisationBuilder.class, "organisation", "Organisation");
        }
    }
    /**
     * Result and Task are the only types here with Long ids. Like Frequency, User, TestInstance
     * and TestDefinition, they have only a single-link deserializer in this class.
     */
    public static class ResultDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Long, Result, ResultBuilder> {
        public ResultDeserializer() {
            super(getJsonLdObjectsMetaData(), Long.class, Result.class, ResultBuilder.class, "result", "Result");
        }
    }
    public static class TaskDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Long, Task, TaskBuilder> {
        public TaskDeserializer() {
            super(getJsonLdObjectsMetaData(), Long.class, Task.class, TaskBuilder.class, "task", "Task");
        }
    }
    public static class FrequencyDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Integer, Frequency, FrequencyBuilder> {
        public FrequencyDeserializer() {
            super(getJsonLdObjectsMetaData(), Integer.class, Frequency.class, FrequencyBuilder.class, "frequency", "Frequency");
        }
    }
    public static class UserDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<String, User, UserBuilder> {
        public UserDeserializer() {
            super(getJsonLdObjectsMetaData(), String.class, User.class, UserBuilder.class, "user", "User");
        }
    }
    /**
     * Named by Graph.getTestInstance. Its Integer id type matches what Graph.getTestInstanceId
     * returns.
     */
    public static class TestInstanceDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Integer, TestInstance, TestInstanceBuilder> {
        public TestInstanceDeserializer() {
            super(getJsonLdObjectsMetaData(), Integer.class, TestInstance.class, TestInstanceBuilder.class, "testinstance", "TestInstance");
        }
    }
    /**
     * Named by Graph.getTestDefinition. Its String id type matches Graph.getTestDefinitionId.
     */
    public static class TestDefinitionDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<String, TestDefinition, TestDefinitionBuilder> {
        public TestDefinitionDeserializer() {
            super(getJsonLdObjectsMetaData(), String.class, TestDefinition.class, TestDefinitionBuilder.class, "testdefinition", "TestDefinition");
        }
    }
    public static class TestbedDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<String, Testbed, TestbedBuilder> {
        public TestbedDeserializer() {
            super(getJsonLdObjectsMetaData(), String.class, Testbed.class, TestbedBuilder.class, "testbed", "Testbed");
        }
    }
    public static class ServiceDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Integer, Service, ServiceBuilder> {
        public ServiceDeserializer() {
            super(getJsonLdObjectsMetaData(), Integer.class, Service.class, ServiceBuilder.class, "service", "Service");
        }
    }

    /**
     * List form for Service, declared apart from the other list deserializers but built with the
     * same arguments as ServiceDeserializer.
     */
    public static class ServiceListDeserializer extends JsonLdObjectLinkDeserializer.LinkListDeserializer<Integer, Service, ServiceBuilder> {
        public ServiceListDeserializer() {
            super(getJsonLdObjectsMetaData(), Integer.class, Service.class, ServiceBuilder.class, "service", "Service");
        }
    }


    /**
     * Takes no object type, only the metadata. It fetches that by calling
     * JsonLdObjectsMetaData.getInstance directly with the same package name, not through the
     * stored instance.
     */
    public static class AnyFedmonObjectDeserializer extends JsonLdObjectLinkDeserializer.AnyObjectDeserializer {
        public AnyFedmonObjectDeserializer() {
            super(JsonLdObjectsMetaData.getInstance(Testbed.class.getPackage().getName()));
        }
    }
    
    
}
