package actions;

/** The connection pool's reference to its forwarder, held in f. */
public final class ForwarderAction extends E2.h_2 {
    public final int kind;

    public ForwarderAction(int kind, Object forwarder) {
        super(forwarder);
        this.kind = kind;
    }
}
