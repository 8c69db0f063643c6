package be.zalbera.ilabt.jfed.gts_reader;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link GTSParser}.
 */
public interface GTSListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link GTSParser#id}.
	 * @param ctx the parse tree
	 */
	void enterId(GTSParser.IdContext ctx);
	/**
	 * Exit a parse tree produced by {@link GTSParser#id}.
	 * @param ctx the parse tree
	 */
	void exitId(GTSParser.IdContext ctx);
	/**
	 * Enter a parse tree produced by {@link GTSParser#property}.
	 * @param ctx the parse tree
	 */
	void enterProperty(GTSParser.PropertyContext ctx);
	/**
	 * Exit a parse tree produced by {@link GTSParser#property}.
	 * @param ctx the parse tree
	 */
	void exitProperty(GTSParser.PropertyContext ctx);
	/**
	 * Enter a parse tree produced by {@link GTSParser#port}.
	 * @param ctx the parse tree
	 */
	void enterPort(GTSParser.PortContext ctx);
	/**
	 * Exit a parse tree produced by {@link GTSParser#port}.
	 * @param ctx the parse tree
	 */
	void exitPort(GTSParser.PortContext ctx);
	/**
	 * Enter a parse tree produced by {@link GTSParser#atomic}.
	 * @param ctx the parse tree
	 */
	void enterAtomic(GTSParser.AtomicContext ctx);
	/**
	 * Exit a parse tree produced by {@link GTSParser#atomic}.
	 * @param ctx the parse tree
	 */
	void exitAtomic(GTSParser.AtomicContext ctx);
	/**
	 * Enter a parse tree produced by {@link GTSParser#composite}.
	 * @param ctx the parse tree
	 */
	void enterComposite(GTSParser.CompositeContext ctx);
	/**
	 * Exit a parse tree produced by {@link GTSParser#composite}.
	 * @param ctx the parse tree
	 */
	void exitComposite(GTSParser.CompositeContext ctx);
	/**
	 * Enter a parse tree produced by {@link GTSParser#element}.
	 * @param ctx the parse tree
	 */
	void enterElement(GTSParser.ElementContext ctx);
	/**
	 * Exit a parse tree produced by {@link GTSParser#element}.
	 * @param ctx the parse tree
	 */
	void exitElement(GTSParser.ElementContext ctx);
	/**
	 * Enter a parse tree produced by {@link GTSParser#adjacency}.
	 * @param ctx the parse tree
	 */
	void enterAdjacency(GTSParser.AdjacencyContext ctx);
	/**
	 * Exit a parse tree produced by {@link GTSParser#adjacency}.
	 * @param ctx the parse tree
	 */
	void exitAdjacency(GTSParser.AdjacencyContext ctx);
	/**
	 * Enter a parse tree produced by {@link GTSParser#portName}.
	 * @param ctx the parse tree
	 */
	void enterPortName(GTSParser.PortNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link GTSParser#portName}.
	 * @param ctx the parse tree
	 */
	void exitPortName(GTSParser.PortNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link GTSParser#hostId}.
	 * @param ctx the parse tree
	 */
	void enterHostId(GTSParser.HostIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link GTSParser#hostId}.
	 * @param ctx the parse tree
	 */
	void exitHostId(GTSParser.HostIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link GTSParser#portId}.
	 * @param ctx the parse tree
	 */
	void enterPortId(GTSParser.PortIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link GTSParser#portId}.
	 * @param ctx the parse tree
	 */
	void exitPortId(GTSParser.PortIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link GTSParser#value}.
	 * @param ctx the parse tree
	 */
	void enterValue(GTSParser.ValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link GTSParser#value}.
	 * @param ctx the parse tree
	 */
	void exitValue(GTSParser.ValueContext ctx);
}
