package com.ralmelix.livemark.parse.stage;

import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.parse.ParseError;
import com.ralmelix.livemark.parse.ParseOptions;
import com.ralmelix.livemark.rating.ParseResult;
import com.ralmelix.livemark.tree.node.Node;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Root node of a parse pipeline; process runs the node chain starting from this step against one
 * context.
 */
public class ParseStep extends Node {

    public static final ParseError NOT_ENOUGH_WORDS = new ParseError(0, "Not enough words");

    /**
     * Shared defaults; the no-argument constructor copies them, so later edits to the defaults
     * affect only steps created afterwards.
     */
    private static ParseOptions DEFAULT_OPTIONS = new ParseOptions();


    private ParseOptions options;

    private final static byte[] INDENT = "                          ".getBytes();

    @Override
    public int getType() {
        return 1;
    }

    public static ParseOptions getDefaultOptions() {
        return DEFAULT_OPTIONS;
    }

    public ParseStep() {
        this(DEFAULT_OPTIONS.copy());
    }

    public ParseStep(ParseOptions options) {
        this.options = options;
    }

    public ParseOptions getOptions() {
        return options;
    }

    /**
     * Factory method. Overridden implementations use custom state class
     *
     * @return state which relevant to this pipeline implementation
     */
    public ParseResult newState() {
        return new ParseResult();
    }

    /**
     * Initializes state in the context
     *
     * @param input pipeline context
     */
    protected void initState(ParseContext input) {
        // An existing state is kept, so a caller may supply a custom state before processing.
        if (input.state == null)
            input.state = newState();
    }

    protected void runChain(ParseContext input) {
        Node node = this;

        // Each node returns the next one to run; a null result ends the chain. A failing node ends it
        // too, with its exception as the context's error.
        do {
            try {
                node = node.execute(this, input);
            } catch (Exception ex) {
                input.setError(new ParseError(0, "Error while parsing document: " + ex, ex));
                break;
            }
        } while (node != null);
    }

    public void process(ParseContext input) {
        initState(input);
        runChain(input);
    }

    /**
     * Renders tree in CLI format. Useful for debugging.
     *
     * @param stream output stream where tree should be displayed
     */
    public void printTree(OutputStream stream) {
        printTree(new PrintStream(stream));
    }

    public void printTree(PrintStream stream) {
        printNode(stream, this, 0);
        stream.flush();
    }

    private void printNode(PrintStream stream, Node node, int pos) {
        stream.println(node.toString());

        int count = node.getChildCount();
        // Branches are printed from the highest index down, so the last one drawn is branch 0 and
        // gets "|_".
        int current = node.getChildCount();
        Node branch;
        while (current-- > 0) {
            // column indent
            stream.write(INDENT, 0, count > 1 ? pos + 2 : pos);
            // draw connector only directly under a fork
            if (count > 1)
                stream.print(current > 0 ? "|-" : "|_");
            else
                stream.print("  ");

            // process child trees
            branch = (Node) node.getChild(current);
            // Children go two columns deeper only under a fork; a single child keeps its parent's
            // column.
            printNode(stream, branch, count > 1 ? pos + 2 : pos);
        }

    }
}
