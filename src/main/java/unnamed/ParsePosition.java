package unnamed;

/**
 * Where the XML reader stopped, carried by PositionedException.
 */
public final class ParsePosition {

    private final int position;

    public ParsePosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
