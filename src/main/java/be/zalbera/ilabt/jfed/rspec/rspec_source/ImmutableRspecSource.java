/*
 * Holds one RSpec either as XML text or as a model, and derives the other form lazily on demand,
 * caching each result. Model requests go through getModelRspec, which reuses the cached immutable
 * model, copies it into the requested model type, or parses the stored XML with StaxRspecParser
 * and caches an immutable copy of the result. XML requests go through getStringRspec, which
 * renders the immutable model for each special case and memoizes the string. A failed parse is
 * remembered, so later model requests return null without parsing again. The losing-data checks
 * compare a parsed model's rendering with the original XML.
 */
package be.zalbera.ilabt.jfed.rspec.rspec_source;

import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.SliverType;
import be.zalbera.ilabt.jfed.rspec.model.StringRspec;
import be.zalbera.ilabt.jfed.rspec.model.imutable_impl.ImmutableModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.imutable_impl.ImmutableRspecFactory;
import be.zalbera.ilabt.jfed.rspec.parser.RspecCompare;
import be.zalbera.ilabt.jfed.rspec.parser.RspecParseException;
import be.zalbera.ilabt.jfed.rspec.parser.StaxRspecParser;
import be.zalbera.ilabt.jfed.rspec.util.ProgressHandler;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ImmutableRspecSource implements RspecSource {
    private final static Logger LOG = LoggerFactory.getLogger(ImmutableRspecSource.class);
    
    /**
     * XML for each special case. An XML-based source starts with only the NONE entry, and
     * getStringRspec fills in other cases by rendering the model. EnumMap iterates keys in enum
     * declaration order, which decides which string parseStringToModelRspec falls back to.
     */
    protected final Map<ModelRspec.RequestRspecSpecialCases, StringRspec> stringRspecBySpecialCase = new EnumMap<>(ModelRspec.RequestRspecSpecialCases.class);
    /**
     * Lazily filled cache of the model form. Model-based sources set it at construction; XML-based
     * sources set it after the first successful parse.
     */
    @Nullable
    protected ImmutableModelRspec immutableModelRspec = null;
    /**
     * True when the source was built from XML. Only then does getLosingDataInfo compare a parsed
     * model with the original text.
     */
    protected final boolean isXmlBased;
    /**
     * Model type that getMutableModelRspec hands out.
     */
    @Nonnull
    private final ModelRspecType defaultMutableModelRspecType;

    /**
     * Copy constructor. An XML-based original contributes its NONE string; otherwise its immutable
     * model is copied through the immutable factory. In both cases the mutable default is BASIC.
     */
    protected ImmutableRspecSource(@Nonnull RspecSource orig){
        if (orig.isXmlBased()){
            stringRspecBySpecialCase.put(ModelRspec.RequestRspecSpecialCases.NONE, orig.getStringRspec());
            isXmlBased=true;
            defaultMutableModelRspecType = ModelRspecType.BASIC;
        } else {
            ImmutableModelRspec origModelRspec = orig.getImmutableModelRspec();
            assert origModelRspec != null;
            immutableModelRspec = ImmutableRspecFactory.getInstance().copyModelRspec(origModelRspec, null);
            defaultMutableModelRspecType = ModelRspecType.BASIC; // choose default
            isXmlBased=false;
        }
    }

    protected ImmutableRspecSource(@Nonnull StringRspec stringRspec) {
        this(stringRspec, ModelRspecType.BASIC);
    }

    protected ImmutableRspecSource(@Nonnull StringRspec stringRspec, @Nonnull ModelRspecType defaultMutableModelRspecType) {
        assert stringRspec != null;
        stringRspecBySpecialCase.put(ModelRspec.RequestRspecSpecialCases.NONE, stringRspec);
        isXmlBased=true;
        this.defaultMutableModelRspecType = defaultMutableModelRspecType;
    }
    
    /**
     * The mutable default follows the given model's type, so getMutableModelRspec yields the same
     * kind of model that was passed in.
     */
    protected ImmutableRspecSource(@Nonnull ModelRspec modelRspec) {
        assert modelRspec != null;
        immutableModelRspec = ImmutableRspecFactory.getInstance().copyModelRspec(modelRspec,null);
        defaultMutableModelRspecType = modelRspec.getModelRspecType();
        isXmlBased=false;
    }

    public ImmutableRspecSource(@Nonnull String xmlRspecString, @Nonnull ModelRspecType defaultMutableModelRspecType) {
        this(new StringRspec(xmlRspecString), defaultMutableModelRspecType);
    }

    @Override
    public boolean isXmlBased() {
        return isXmlBased;
    }

    @Override
    @Nullable
    public String getRspecXmlString() {
        return getRspecXmlString(ModelRspec.RequestRspecSpecialCases.NONE);
    }

    @Override
    @Nullable
    public String getRspecXmlString(@Nonnull ModelRspec.RequestRspecSpecialCases rspecSpecialCase){
        StringRspec stringRspec = getStringRspec(rspecSpecialCase);
        if (stringRspec!=null)
            return stringRspec.getXmlString();
        return null;
    }
    
    /**
     * Never cleared in this class. Once set, getModelRspec stops parsing and returns null for
     * every request except an already cached immutable model.
     */
    protected boolean parseFailed = false; // ModelRspec parse of string failed?
    
    /**
     * Renders a model as GENI v3 XML for one special case. getStringRspec uses it to fill the
     * string cache, and subclasses may override it.
     */
    @Nonnull
    protected String modelToString(@Nonnull ModelRspec modelRspec, @Nonnull ModelRspec.RequestRspecSpecialCases rspecSpecialCase){
        assert modelRspec!=null;
        return modelRspec.toGeni3Rspec(rspecSpecialCase);
    }

    @Nullable
    @Override
    public ModelRspec getMutableModelRspec(){
        // Parses or copies into the default mutable type without progress reporting.
        return getModelRspec(defaultMutableModelRspecType, (ProgressHandler[]) null);
    }
    
    @Nullable
    @Override
    public ImmutableModelRspec getImmutableModelRspec(){
        // Memoizes the immutable model. After a failed parse, repeated calls return null quickly
        // because getModelRspec checks parseFailed before parsing.
        if (immutableModelRspec==null)
            immutableModelRspec = getImmutableModelRspec((ProgressHandler[]) null);
        return immutableModelRspec;
    }

    @Nullable
    @Override
    public ModelRspec getMutableModelRspec(ProgressHandler... progressHandlers){
        return getModelRspec(defaultMutableModelRspecType,progressHandlers);
    }

    @Nullable
    @Override
    public ImmutableModelRspec getImmutableModelRspec(ProgressHandler... progressHandlers){
        if (immutableModelRspec==null)
            immutableModelRspec = getModelRspec(ModelRspecType.IMMUTABLE, (ProgressHandler[]) null);
        return immutableModelRspec;
    }

    @Override
    public boolean isModelRspecAvailable(@Nonnull ModelRspecType modelRspecType){
        // Reports only on the immutable cache. Other types count as unavailable even though
        // getModelRspec could produce them from the cache.
        return modelRspecType == ModelRspecType.IMMUTABLE && immutableModelRspec!=null;
    }


    @Nullable
    @Override
    public <M extends ModelRspec> M getModelRspec(@Nonnull ModelRspecType modelRspecType, ProgressHandler... progressHandlers) {
        // Fast path: the cached immutable model is returned as-is.
        if (immutableModelRspec!=null && modelRspecType==ModelRspecType.IMMUTABLE)
            return (M) immutableModelRspec;
        if (parseFailed)
            return null;

        // Any other type is built by that type's factory from the cached immutable model, so the
        // XML is not parsed again.
        if (immutableModelRspec != null)
            return (M) RspecFactoryFactory.getRspecFactoryInstance(modelRspecType).copyModelRspec(immutableModelRspec, null);

        try {
            // Example: a first request for BASIC parses to BASIC and returns that model. It also
            // caches an immutable copy, so a later IMMUTABLE request hits the fast path.
            @Nullable ModelRspec res = parseStringToModelRspec(modelRspecType, progressHandlers);
            // A null parser result leaves the cache empty and is returned as null without setting
            // parseFailed.
            if (res!=null && immutableModelRspec == null){
                assert res.getModelRspecType() == modelRspecType;
                if (modelRspecType == ModelRspecType.IMMUTABLE)
                    immutableModelRspec = (ImmutableModelRspec) res;
                else
                    immutableModelRspec = ImmutableRspecFactory.getInstance().copyModelRspec(res, null);
                assert immutableModelRspec.getModelRspecType() == ModelRspecType.IMMUTABLE;
            }
            return (M) res;
        } catch (RspecParseException e) {
            // The exception is kept for getLastInvalidRspecException, and parseFailed blocks
            // further parse attempts.
            lastInvalidRspecException = e;
            LOG.warn("RSpec String parse failed. Will not return ModelRspec", e);
            parseFailed = true;
            return null;
        }
    }
    
    @Nullable
    private ModelRspec parseStringToModelRspec(@Nonnull ModelRspecType modelRspecType, ProgressHandler... progressHandlers) throws RspecParseException {
        @Nullable StringRspec stringRspec = null;
        // Prefers the NONE string. Otherwise it takes any stored special-case string, the first in
        // enum order. With no strings stored it asks getStringRspec, which renders from the model.
        if (stringRspecBySpecialCase.containsKey(ModelRspec.RequestRspecSpecialCases.NONE))
            stringRspec = stringRspecBySpecialCase.get(ModelRspec.RequestRspecSpecialCases.NONE);
        else if (!stringRspecBySpecialCase.isEmpty())
            stringRspec = stringRspecBySpecialCase.get(stringRspecBySpecialCase.keySet().iterator().next());
        else
            stringRspec = getStringRspec();
        
        if (stringRspec==null){
            return null;
        }
        
        String xmlString = stringRspec.getXmlString();
        
        // Two replacements are needed for the opening tag. The first handles the SFA-typed tag,
        // including its type attribute; the second handles any other RSpec opening tag. The
        // closing tag is lowercased to match, and the network wrapper tags are removed.
        if (xmlString.contains("<RSpec")){
            LOG.debug("HACK: rewriting received planetlab manifest XML to make it parsable xml");
            // HACK: planetlab manifests have wrong XML, needs rewriting to be parsable
            xmlString = xmlString.replace("<RSpec type=\"SFA\"", "<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" type=\"manifest\"");
            xmlString = xmlString.replace("<RSpec ", "<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" type=\"manifest\"");
            xmlString = xmlString.replace("</RSpec>", "</rspec>");
            
            xmlString = xmlString.replace("<network name=\"ple\">", "");
            xmlString = xmlString.replace("</network>", "");
            
            LOG.debug("HACK: rewritten xml: "+xmlString);
        }
        
        RspecFactory factory;
        factory = RspecFactoryFactory.getRspecFactoryInstance(modelRspecType);
        // This assert checks the requested type's factory before it is swapped for BASIC in the
        // immutable case.
        assert factory.getModelRspecType() == modelRspecType;
        // parse to basic model when the modeltype must be immutable
        // it will be converted to immutable after parsing
        if (modelRspecType == ModelRspecType.IMMUTABLE)
            factory = RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.BASIC);

        StaxRspecParser parser = new StaxRspecParser(xmlString, factory);
        // Null handler arrays and null entries are skipped, so callers may pass
        // (ProgressHandler[]) null.
        if (progressHandlers != null) {
            for (ProgressHandler handler : progressHandlers) {
                if (handler != null) {
                    parser.addProgressHandler(handler);
                }
            }
        }

        @Nullable ModelRspec res = parser.call();
        
        // Converts the BASIC parse result into the immutable type. This keeps getModelRspec's
        // assertion that the result's type matches the requested type.
        if (res!=null && modelRspecType == ModelRspecType.IMMUTABLE){
            res = RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.IMMUTABLE).copyModelRspec(res, null);
        }
        return res;
    }
    
    private RspecParseException lastInvalidRspecException=null;
    @Nullable
    @Override
    public RspecParseException getLastInvalidRspecException(){
        return lastInvalidRspecException;
    }

    @Nullable
    @Override
    public StringRspec getStringRspec(){
        return getStringRspec(ModelRspec.RequestRspecSpecialCases.NONE);
    }

    @Nullable
    @Override
    public StringRspec getStringRspec(@Nonnull ModelRspec.RequestRspecSpecialCases rspecSpecialCase){
        // Cache hit for this special case. For XML-based sources the NONE entry is the original
        // text, not a rendering.
        if (stringRspecBySpecialCase.containsKey(rspecSpecialCase))
            return stringRspecBySpecialCase.get(rspecSpecialCase);
        
        // Otherwise it renders from the immutable model, which may trigger a parse. A null model
        // yields null and nothing is cached.
        ModelRspec modelRspec = getImmutableModelRspec();
        if (modelRspec==null)
            return null;
        
        String rspecXml = modelToString(modelRspec, rspecSpecialCase);
        StringRspec stringRspec = new StringRspec(rspecXml);
        // Memoized, so each special case is rendered at most once.
        stringRspecBySpecialCase.put(rspecSpecialCase, stringRspec);
        return stringRspec;
    }


    /**
     * Gets all the ComponentManager URNs that occur in the RSpec
     */
    @Nonnull
    @Override
    public List<GeniUrn> getAllComponentManagerUrns() { 
        // Model path: the component manager URNs come from the model, plus openflow component
        // managers read from the XML text.
        ModelRspec model = getImmutableModelRspec();
        if (model!=null) {
            List<GeniUrn> res = model.getAllComponentManagerUrns();

            StringRspec stringRspec = getStringRspec();
            // Without XML the model's URNs are dropped and an empty list is returned.
            if (stringRspec==null)
                return Collections.emptyList();

            // openflow component managers are taken from the XML string, not from the model
            assert stringRspec.isWellFormed();
            for (String urnString : StringRspec.parseOpenflowComponentManagers(stringRspec.getXmlString())){
                GeniUrn geniUrn = GeniUrn.parse(urnString);
                // Unparsable URN strings are logged and skipped, so one bad URN does not fail the
                // whole call.
                if (geniUrn!=null)
                    res.add(geniUrn);
                else
                    LOG.warn("Could not parse openflowComponentManager-urn {}", urnString);
            }

            return res;
        }
        
        // Fallback when no model is available: URNs are extracted straight from well-formed XML.
        // Missing or malformed XML gives an empty list, never null.
        StringRspec stringRspec = getStringRspec();
        if (stringRspec==null || !stringRspec.isWellFormed())
            return Collections.emptyList();
            
        List<GeniUrn> res = new ArrayList<>();

        for (String urnString : stringRspec.getAllComponentManagerUrns()){
            GeniUrn geniUrn = GeniUrn.parse(urnString);
            if (geniUrn!=null)
                res.add(geniUrn);
            else
                LOG.warn("Could not parse openflowComponentManager-urn {}", urnString);
        }
        
        return res;
    }

    @Override
    public List<BasicStringRspec.BasicNodeInfo> getBasicNodeInfo(){
        ModelRspec model = getImmutableModelRspec();
        if (model!=null){
            List<BasicStringRspec.BasicNodeInfo> res = new ArrayList<>();

            // Each model node becomes a BasicNodeInfo with its sliver type names. A missing
            // component id or component manager id becomes a null string.
            List<? extends RspecNode> modelNodes = model.getNodes();
            for (RspecNode node : modelNodes){
                List<String> sliverTypeNames = new ArrayList<>();
                for (SliverType sliverType : node.getSliverTypes())
                    sliverTypeNames.add(sliverType.getName());
                BasicStringRspec.BasicNodeInfo ni = new BasicStringRspec.BasicNodeInfo(node.getClientId(),
                        node.getComponentId() == null ? null : node.getComponentId().toString(),
                        node.getComponentManagerId() == null ? null : node.getComponentManagerId().toString(),
                        node.getAvailable(), node.getExclusive(), sliverTypeNames, node.getAnsibleGroups());
                res.add(ni);
            }

            return res;
        }

        //--- fall back to the StringRspec method

        StringRspec stringRspec = getStringRspec();
        LOG.debug("The RSpec could not be parsed using ModelRspec, will try StringRspec method.");
        if (stringRspec!=null && stringRspec.isWellFormed())
            return stringRspec.getBasicNodeInfo();

        LOG.warn("The RSpec could not be parsed using any method. Will return null.");
        return null;
    }

    /**
     * Per-type memo of comparison results. Null outcomes are not stored, so they are recomputed on
     * the next call.
     */
    private final Map<ModelRspecType, LosingDataInfo> losingDataInfoMap = new HashMap<>();

    @Nullable
    private LosingDataInfo getLosingDataInfo(ModelRspecType modelRspecType){
        // A model-based source has no original XML to compare against, so it reports no info.
        if (!isXmlBased)
            return null;

        if (!losingDataInfoMap.containsKey(modelRspecType)){

            // Parses or copies into the requested type; the result is then rendered back to GENI
            // v3 XML and compared with the original text.
            ModelRspec modelRspec = getModelRspec(modelRspecType);

            String stringRspec = getRspecXmlString();

            if (modelRspec==null || stringRspec==null)
                return null;

            LosingDataInfo losingDataInfo;

            RspecCompare compareWithOrig;
            try {
                compareWithOrig = new RspecCompare(modelRspec.toGeni3Rspec(), stringRspec, "the converted RSpec", "the original RSpec");
                // isEqual returning false means the round trip changed something, and
                // getDifferences lists what changed.
                losingDataInfo = new LosingDataInfo(! compareWithOrig.isEqual(), compareWithOrig.getDifferences());
            } catch (XMLStreamException ex){
                LOG.error("Exception while using RspecCompare at end of parse. location="+ RspecParseException.locationToString(ex.getLocation()), ex);
                losingDataInfo = new LosingDataInfo(true, null);
            } catch (AssertionError | Exception ex){
                LOG.error("Exception while using RspecCompare at end of parse. location=unknown", ex);
                losingDataInfo = new LosingDataInfo(true, null);
            }

            losingDataInfoMap.put(modelRspecType, losingDataInfo);
        }

        return losingDataInfoMap.get(modelRspecType);
    }

    @Override
    public boolean isLosingData(ModelRspecType modelRspecType){
        LosingDataInfo losingDataInfo = getLosingDataInfo(modelRspecType);

        // Null info, from a model-based source or a missing model or XML, counts as not losing
        // data.
        return losingDataInfo != null && losingDataInfo.isLosingData();
    }

    @Override
    public List<RspecCompare.Difference> getLosingDataDifferences(ModelRspecType modelRspecType) {
        LosingDataInfo losingDataInfo = getLosingDataInfo(modelRspecType);
        if (losingDataInfo!=null)
            return losingDataInfo.getLosingDataDifferences();

        // Null when no comparison could be made.
        return null;
    }

}
