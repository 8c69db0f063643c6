/*
 * Forwards ANTLR tree-walk events to GTSListener callbacks, choosing the callback by rule index. A
 * tree walker calls enterRule and exitRule on each context; listeners that are not a GTSListener
 * get nothing. dispatch casts this context to the GTSParser context class of its rule. Each
 * generated context must therefore extend this class and report the rule index that matches its
 * own class.
 */
package be.zalbera.ilabt.jfed.gts_reader;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * Base of the GTSParser rule contexts (grammar option contextSuperClass). The parser is generated
 * without a listener, so that GTSListener/GTSBaseListener stay the only copies; this class does the
 * enter/exit dispatch to a GTSListener that the generated contexts would otherwise do.
 */
public class GTSRuleContext extends ParserRuleContext {

    /**
     * Both constructors only pass through to ParserRuleContext; the second links the context to
     * its parent and the invoking state.
     */
    public GTSRuleContext() {
    }

    public GTSRuleContext(ParserRuleContext parent, int invokingStateNumber) {
        super(parent, invokingStateNumber);
    }

    @Override
    public void enterRule(ParseTreeListener listener) {
        // instanceof is false for null, so a null listener is ignored instead of failing.
        if (listener instanceof GTSListener)
            dispatch((GTSListener) listener, true);
    }

    @Override
    public void exitRule(ParseTreeListener listener) {
        if (listener instanceof GTSListener)
            dispatch((GTSListener) listener, false);
    }

    /**
     * enter chooses the enterX callback over exitX. A context whose rule index does not match its
     * class fails here with a ClassCastException.
     */
    private void dispatch(GTSListener l, boolean enter) {
        // The generated contexts override getRuleIndex; the ANTLR base returns -1, which falls
        // through to default.
        switch (getRuleIndex()) {
            case GTSParser.RULE_id:
                if (enter) l.enterId((GTSParser.IdContext) this); else l.exitId((GTSParser.IdContext) this);
                break;
            case GTSParser.RULE_property:
                if (enter) l.enterProperty((GTSParser.PropertyContext) this); else l.exitProperty((GTSParser.PropertyContext) this);
                break;
            case GTSParser.RULE_port:
                if (enter) l.enterPort((GTSParser.PortContext) this); else l.exitPort((GTSParser.PortContext) this);
                break;
            case GTSParser.RULE_atomic:
                if (enter) l.enterAtomic((GTSParser.AtomicContext) this); else l.exitAtomic((GTSParser.AtomicContext) this);
                break;
            case GTSParser.RULE_composite:
                if (enter) l.enterComposite((GTSParser.CompositeContext) this); else l.exitComposite((GTSParser.CompositeContext) this);
                break;
            case GTSParser.RULE_element:
                if (enter) l.enterElement((GTSParser.ElementContext) this); else l.exitElement((GTSParser.ElementContext) this);
                break;
            case GTSParser.RULE_adjacency:
                if (enter) l.enterAdjacency((GTSParser.AdjacencyContext) this); else l.exitAdjacency((GTSParser.AdjacencyContext) this);
                break;
            case GTSParser.RULE_portName:
                if (enter) l.enterPortName((GTSParser.PortNameContext) this); else l.exitPortName((GTSParser.PortNameContext) this);
                break;
            case GTSParser.RULE_hostId:
                if (enter) l.enterHostId((GTSParser.HostIdContext) this); else l.exitHostId((GTSParser.HostIdContext) this);
                break;
            case GTSParser.RULE_portId:
                if (enter) l.enterPortId((GTSParser.PortIdContext) this); else l.exitPortId((GTSParser.PortIdContext) this);
                break;
            case GTSParser.RULE_value:
                if (enter) l.enterValue((GTSParser.ValueContext) this); else l.exitValue((GTSParser.ValueContext) this);
                break;
            // Rules not listed here, and the -1 of a plain context, fire no callback.
            default:
        }
    }
}
