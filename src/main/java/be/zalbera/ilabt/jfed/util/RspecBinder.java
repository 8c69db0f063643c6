/*
 * Binds every node without a component manager in a request RSpec to a given component manager id,
 * and adds that id's URN to the links of each such node. The RSpec text comes back unchanged when
 * the target is null or blank, the RSpec is null, the model is null, the parse reports data loss,
 * or the target does not parse as a URN. Messages go out through the three consumers. The model is
 * serialized again as a GENI v3 RSpec only when at least one node was bound.
 */
package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicRspecNode;
import be.zalbera.ilabt.jfed.rspec.parser.RspecCompare;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RspecBinder {
	/**
	 * The class has only static methods, so it is never instantiated.
	 */
	private RspecBinder() {
	}
	//TODO Refactor so the notify/gui controls are seperated from other code
	public static String bindUnboundTo(@Nonnull Consumer<String> warn,
	                                   @Nonnull Consumer<String> warnWithCode, @Nonnull Consumer<String> note,
	                                   @Nullable String rspec, @Nullable String targetComponentManagerId) {
		if (targetComponentManagerId==null) {
			return rspec;
		}
		if (targetComponentManagerId.trim().isEmpty()) {
			return rspec;
		}


		if (rspec == null) {
			return rspec;
		}

		RequestRspecSource requestRspecSource = new RequestRspecSource(rspec, ModelRspecType.BASIC);
		BasicModelRspec model = (BasicModelRspec)requestRspecSource.getModelRspec(ModelRspecType.BASIC);
		if (model == null) {
			warn.accept("Could not parse provided RSpec. Will not try to bind unbound nodes.");
			return rspec;
		}
		//TODO is this check needed? In what cases could this fail at this point..
		if (requestRspecSource.isLosingData(ModelRspecType.BASIC)) {
			//TODO display and clean these differences
			List<RspecCompare.Difference> diffs = requestRspecSource.getLosingDataDifferences(ModelRspecType.BASIC);
			warn.accept("Something is wrong in RSpec. Because of this, the unbound nodes cannot be bound without losing data. Will not bind nodes. Differences:");
			for (RspecCompare.Difference diff : diffs) {
				// Each difference is sent through the code-styled warning channel in its string
				// form.
				warnWithCode.accept(""+diff);
			}
			return rspec;
		}

		//validate name
		if (GeniUrn.parse(targetComponentManagerId)==null) {
			warn.accept("The configured target for unbound nodes (\"fixed_rspec_bind_unbound_to\" option) is not a valid URN (and not \"auto\"): \""+targetComponentManagerId+"\". Will not bind nodes.");
			return rspec;
		}
		note.accept("Will bind unbound nodes to: \""+targetComponentManagerId+"\"");

		GeniUrn targetComponentManagerIdUrn = GeniUrn.parse(targetComponentManagerId);
		// This holds because the same string already parsed to a non-null URN in the check above.
		assert targetComponentManagerIdUrn != null; //already tested

		boolean boundUnboundNodes = false;
		for (BasicRspecNode node : model.getNodes()) {
			// Nodes that already name a component manager are left as they are.
			if (node.getComponentManagerId()==null) {
				node.setComponentManagerId(targetComponentManagerId);
				boundUnboundNodes = true;
				//also add cm to the node's links
				node.getLinks().stream().filter((link) -> ! (link.getComponentManagerUrns().contains(targetComponentManagerIdUrn)) ).forEach((BasicRspecLink link) -> link.getComponentManagerUrns().add(targetComponentManagerIdUrn));
			}
		}

		if (boundUnboundNodes) {
			return model.toGeni3Rspec();
		}
		// When no node was bound, the original text is returned rather than a re-serialized copy.
		return rspec;
	}

}
