/*
 * Lists factories for every Fedmon object test collection so callers can get fresh collections.
 * The full list has 18 factories for id-bearing collections; the general list holds those 18
 * followed by 7 more specific or incomplete collections, for 25 in all. Each get*Collections
 * method calls create on every factory of its list, so each call yields new collection instances.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.util.jsonld.test.BasicObjectTestCollection;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import java.util.ArrayList;
import java.util.List;

public class FedmonObjectTests {

    /**
     * Calls each full factory in list order and returns one new collection per factory.
     */
    public static List<ObjectWithIdTestCollection> getAllTestFedmonFullObjectCollections() {
        List<ObjectWithIdTestCollection> res = new ArrayList<>();
        for (TestFedmonObjectCollectionFactory<? extends ObjectWithIdTestCollection> f: getAllTestFedmonFullObjectCollectionFactories()) {
            res.add(f.create());
        }
        return res;
    }

    public static List<BasicObjectTestCollection> getAllTestFedmonObjectCollections() {
        List<BasicObjectTestCollection> res = new ArrayList<>();
        for (TestFedmonObjectCollectionFactory<? extends BasicObjectTestCollection> f: getAllTestFedmonObjectCollectionFactories()) {
            res.add(f.create());
        }
        return res;
    }

    /**
     * Creating lazily through a factory means a collection is only built, with its fixture
     * objects, when a caller asks for it.
     */
    public interface TestFedmonObjectCollectionFactory<T extends BasicObjectTestCollection> {
        T create();
    }

    /**
     * Lambdas are used where the constructor needs arguments, such as the boolean flags passed to
     * the testbed, organisation, result, federation, resource class and resource collections; the
     * others use no-argument constructors.
     */
    public static List<TestFedmonObjectCollectionFactory<? extends ObjectWithIdTestCollection>> getAllTestFedmonFullObjectCollectionFactories() {
        List<TestFedmonObjectCollectionFactory<? extends ObjectWithIdTestCollection>> res = new ArrayList<>();

        res.add(() -> new TestbedTestCollection(true));
        res.add(() -> new OrganisationTestCollection(true));
        res.add(ServerTestCollection::new);
        res.add(ServiceTestCollection::new);
        res.add(ProxyTestCollection::new);
        res.add(TestInstancesTestCollection::new);

        res.add(TestDefinitionsTestCollection::new);
        res.add(UserTestCollection::new);
        res.add(FrequencyTestCollection::new);

        res.add(() -> new ResultTestCollection(true));

        res.add(() -> new FederationTestCollection(true));
        res.add(TaskTestCollection::new);

        res.add(TestbedCategoriesTestCollection::new);
        res.add(() -> new ResourceClassTestCollection(true, true, true));
        res.add(() -> new ResourceTestCollection(true, false, true));

        res.add(GuiConfigSetTestCollection::new);
        res.add(LogTestCollection::new);
        res.add(GraphTestCollection::new);

        return res;
    }

    public static List<TestFedmonObjectCollectionFactory<? extends BasicObjectTestCollection>> getAllTestFedmonObjectCollectionFactories() {
        List<TestFedmonObjectCollectionFactory<? extends BasicObjectTestCollection>> res = new ArrayList<>();

        // The full factories come first, so both lists start with the same 18 entries in the same
        // order.
        res.addAll(getAllTestFedmonFullObjectCollectionFactories());

        // add more specific or incomplete ones
        res.add(UserInfoTestCollection::new);
        res.add(AdminTestCollection::new);

        res.add(ServerGlimpseTestCollection::new);
        res.add(ServerGlimpseTestCollection_v1::new);

        res.add(TestInstancesStatisticsTestCollection::new);

        res.add(JFedExperimenterGuiConfigTestCollection::new);

        res.add(TestEmailConfigTestCollection::new);

        return res;
    }
}
