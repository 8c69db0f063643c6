/*
 * Defines the contract for an RSpec held as XML text, as a model, or both. It has accessors for
 * each form per special case, parse-error reporting, a few extracted queries, and a check of
 * whether converting to a model type drops data. LosingDataInfo carries that check's result.
 */
package be.zalbera.ilabt.jfed.rspec.rspec_source;

import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.StringRspec;
import be.zalbera.ilabt.jfed.rspec.model.imutable_impl.ImmutableModelRspec;
import be.zalbera.ilabt.jfed.rspec.parser.RspecCompare;
import be.zalbera.ilabt.jfed.rspec.parser.RspecParseException;
import be.zalbera.ilabt.jfed.rspec.util.ProgressHandler;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface RspecSource {

    boolean isXmlBased();
    @Nullable
    String getRspecXmlString();
    @Nullable
    String getRspecXmlString(@Nonnull ModelRspec.RequestRspecSpecialCases rspecSpecialCase);

    // ModelRspec
    @Nullable
    ModelRspec getMutableModelRspec();
    @Nullable
    ImmutableModelRspec getImmutableModelRspec();

    @Nullable
    ModelRspec getMutableModelRspec(ProgressHandler... progressHandlers);
    @Nullable
    ImmutableModelRspec getImmutableModelRspec(ProgressHandler... progressHandlers);

    boolean isModelRspecAvailable(@Nonnull ModelRspecType modelRspecType);
    /**
     * M is chosen by the caller and should match modelRspecType, since implementations cast the
     * result to M.
     */
    @Nullable
    <M extends ModelRspec> M getModelRspec(@Nonnull ModelRspecType modelRspecType, ProgressHandler... progressHandlers);

    @Nullable
    RspecParseException getLastInvalidRspecException();

    // StringRspec
    @Nullable
    default StringRspec getStringRspec() {
        // Shorthand for the NONE special case.
        return getStringRspec(ModelRspec.RequestRspecSpecialCases.NONE);
    }
    @Nullable
    StringRspec getStringRspec(@Nonnull ModelRspec.RequestRspecSpecialCases rspecSpecialCase);

    
    // handy extracted method
    @Nonnull
    List<GeniUrn> getAllComponentManagerUrns();
    List<BasicStringRspec.BasicNodeInfo> getBasicNodeInfo();

    /**
     * Whether converting this source to the given model type changes the RSpec compared with its
     * original XML.
     */
    boolean isLosingData(ModelRspecType modelRspecType);
    List<RspecCompare.Difference> getLosingDataDifferences(ModelRspecType modelRspecType);

    /**
     * Result of one comparison: a flag plus the differences found. The list may be null when the
     * comparison itself failed.
     */
    class LosingDataInfo{
        private final boolean losingData;
        private final List<RspecCompare.Difference> losingDataDifferences;

        public LosingDataInfo(boolean losingData, List<RspecCompare.Difference> losingDataDifferences) {
            this.losingData = losingData;
            this.losingDataDifferences = losingDataDifferences;
        }

        public boolean isLosingData() {
            return losingData;
        }

        public List<RspecCompare.Difference> getLosingDataDifferences() {
            return losingDataDifferences;
        }
    }
}
