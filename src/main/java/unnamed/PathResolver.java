package unnamed;

/**
 * Resolves a sprite source to the path of its image.
 */
public final class PathResolver {
    private final Object source;

    public PathResolver(Object source) {
        this.source = source;
    }

    public String resolve() {
        return new ResourcePath(0, String.valueOf(this.source)).toString();
    }
}
