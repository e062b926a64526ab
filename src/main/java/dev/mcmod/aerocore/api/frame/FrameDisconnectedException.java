package dev.mcmod.aerocore.api.frame;

/**
 * The frame falls into pieces that nothing holds in relation to one another, so
 * it has no answer and says so.
 */
public final class FrameDisconnectedException extends IllegalStateException {

    /**
     * A node id in the frame's own numbering, not a position in the solver's ordering.
     */
    private final int node;

    public FrameDisconnectedException(final int node) {
        super("\u7bc0\u9ede " + node + " \u6c92\u63a5\u4e0a (node " + node + " is not joined to the rest of the frame)");
        this.node = node;
    }

    /** @return a node that is not joined to the rest of the frame */
    public int node() {
        return node;
    }
}
