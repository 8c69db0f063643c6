/*
 * Carries four lists of testbed criteria and turns them into query parameters for a Fedmon
 * request. The constructor replaces each null list with an empty one, so the hasXFilter checks and
 * addToUriParameters treat an empty list as no filter on that criterion. addToUriParameters adds
 * one comma-joined parameter per non-empty list. getIdClass and getObjectClass tell the client
 * that results are Testbed objects keyed by String.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.http.client.utils.URIBuilder;

/**
 * Filtering of the testbeds to return.
 */
public class TestbedFilter implements FedmonWebApiClient.FedmonFilter<String, Testbed> {
    /**
     * Each list is kept as passed, not copied, so later changes to the caller's list show through
     * in the filter.
     */
    protected final List<String> id;
    protected final List<String> urn;
    protected final List<String> geniId;
    protected final List<String> category;

    
    public TestbedFilter(List<String> id,  List<String> urn, List<String> geniId, List<String> category ) {
        this.id = emptyListIfNull(id);
        this.urn = emptyListIfNull(urn);
        this.geniId = emptyListIfNull(geniId);
        this.category = emptyListIfNull(category);
    }

    /** a list with IDs of testbeds to return */
    public List<String> getId() {
        return id;
    }
    
    
    public List<String> getUrn() {
        return urn;
    }

    public List<String> getGeniId() {
        return geniId;
    }

    public List<String> getCategory() {
        return category;
    }

    
    public boolean hasIdFilter() {
        return !id.isEmpty();
    }

    public boolean hasUrnFilter() {
        return !urn.isEmpty();
    }

    public boolean hasGeniIdFilter() {
        return !geniId.isEmpty();
    }

    public boolean hasCategoryFilter() {
        return !category.isEmpty();
    }
    
    /**
     * Adds parameters in the order urn, id, geni_name, category and skips empty lists; geniId is
     * sent under the name geni_name. With urn = [a, b] and every other list empty, only urn=a,b is
     * added.
     */
    @Nonnull
    @Override
    public URIBuilder addToUriParameters(@Nonnull URIBuilder builder) {
        if (urn != null && !urn.isEmpty()) {
            builder = builder.addParameter("urn", asArg(urn));
        }
        
        if (id != null && !id.isEmpty()) {
            builder = builder.addParameter("id", asArg(id));
        }

        if (geniId != null && !geniId.isEmpty()) {
            builder = builder.addParameter("geni_name", asArg(geniId));
        }

        if (category != null && !category.isEmpty()) {
            builder = builder.addParameter("category", asArg(category));
        }
        return builder;
    }

    /**
     * Returns the shared immutable Collections.emptyList() for null, and otherwise the very same
     * list.
     */
    protected static <T> List<T> emptyListIfNull(List<T> o) {
        if (o == null)
            return Collections.emptyList();
        return o;
    }
    /**
     * Joins the elements' string forms with commas and no spaces, so [3, 7] becomes "3,7". It
     * returns null for a null or empty list, though addToUriParameters only calls it with a
     * non-empty one.
     */
    private static String asArg(List<?> l){
        if (l==null || l.isEmpty())
            return null;
        String res = "";
        for (int i=0; i<l.size(); i++){
            if (i>0) res+=",";
            res+=l.get(i)+"";
        }
        return res;
    }
    
    @Override
    @Nonnull
    public Class<String> getIdClass() {
        return String.class;
    }

    @Override
    @Nonnull
    public Class<Testbed> getObjectClass() {
        return Testbed.class;
    }
}
